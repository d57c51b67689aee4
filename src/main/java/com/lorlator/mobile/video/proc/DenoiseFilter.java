package com.lorlator.mobile.video.proc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;

// Non-local-means denoising on the Y plane: DenoiseYPatchNlmES3 combines the weight
// textures rendered into mFrameBuffers, DenoiseSingleFrameNlmES3 works on a single frame.
/**
 * Wraps six denoise shader programs and draws with whichever one adjust() last selected. It also
 * owns two framebuffers and five float textures sized to the output.
 *
 * Level 18 is where Android added the OpenGL ES 3.0 API, which the "#version 300 es" shaders below
 * require.
 *
 * TargetApi only silences lint about API 18 calls. The runtime guard is the SDK check in
 * isEnvSatisfied.
 *
 * GLES30 exists only from API 18. TargetApi silences lint but adds no runtime check, so this
 * filter must only be created on API 18 or later with an OpenGL ES 3.0 context. All shaders here
 * use "#version 300 es" and fail to compile on an ES 2.0 context.
 *
 * The shaders declare "#version 300 es", which needs an OpenGL ES 3.0 context; Android offers that
 * from API level 18.
 *
 * Requires API 18. DenoiseYTwoFrameNlmES3 repeats this check at runtime in isEnvSatisfied, so on
 * older systems it reports an unsatisfied environment.
 *
 * GLES30 exists only from API level 18, so this filter and its inner pass need at least that
 * level.
 *
 * GLES30 is available only from API level 18.
 *
 * TargetApi only silences lint about API 18 calls. Nothing in this class stops it from running on
 * an older device, so isEnvSatisfied is the real gate.
 *
 * API level 18 is required because the inner filter uses GLES30 and a fragment shader with four
 * layout-qualified outputs, and both need an OpenGL ES 3.0 context.
 *
 * Denoise filter whose single-frame work is done by the inner class. It owns the intermediate
 * framebuffers and the strength h that the inner passes read directly.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DenoiseFilter extends FilterEffectBaseES3 {
    // filtering strength passed to the weight shaders
    /**
     * Squared filtering strength, in the units the weight shader's uniform h expects.
     *
     * Strength shared by the spatial and temporal weight passes. The shader divides by it, so it
     * must be positive; zero divides by zero and a negative value makes the exponent positive,
     * pushing weights above 1.
     *
     * Filter strength used by the weight shader. Larger values give larger weights, and it must
     * stay positive.
     */
    private float h;
    /**
     * Noise standard deviation, in the same 8-bit units the weight shader measures patch
     * differences in. It is read only when the inner filter is constructed, so changing it later
     * leaves h as it was.
     */
    private float gauss_sd = 3.0f;
    private FilterEffectBase[] mPrograms = null;
    /**
     * Starts on program 1 (DenoiseYPatchNlmES3) until adjust() picks another.
     */
    private int mProgramIndex = 1;
    private GlInfoBase mGlInfo = null;

    // frame buffers and their textures
    /**
     * Null until allocated, and the inner filter's constructor resets both arrays to null again.
     *
     * onDraw renders into mFrameBuffers[0] through four draw buffers, then samples
     * mFrameBufferTextures[0..3]: the first three as weight images, the fourth as the half result.
     *
     * Index 0 is the framebuffer the weight pass renders into. Its textures, in the next field,
     * are sampled by the colour-sum pass.
     */
    private int[] mFrameBuffers = null;
    private int[] mFrameBufferTextures = null;
    private boolean mBufferCreateStatus;



    /**
     * h is derived from gauss_sd in tiers. The default of 3 falls in [0, 7), so h = 3 * 1.5 = 4.5
     * before squaring.
     */
    public DenoiseFilter() {
        mFilterType = 101;
        // The filtering strength h is scaled from the noise standard deviation.
        if (gauss_sd < 0)
            h = gauss_sd;
        else if (gauss_sd < 7 && gauss_sd >= 0)
            h = gauss_sd * 1.5f;
        else if (gauss_sd < 9 && gauss_sd >= 7)
            h = gauss_sd * 1.4f;
        else if (gauss_sd < 19 && gauss_sd >= 9)
            h = gauss_sd * 1.3f;
        else if (gauss_sd < 28 && gauss_sd >= 19)
            h = gauss_sd * 1.1f;
        else
            h = gauss_sd;

        // Squaring makes h non-negative even on the negative branch. The default gives 4.5 * 4.5 =
        // 20.25. A gauss_sd of 0 gives h = 0.
        h = h * h;

        try {
            // Programs are only constructed here. Their GL setup waits for onInit(), when a
            // context exists.
            createPrograms();
        } catch (Exception e) {
            Log.e("preproc", "Failed to create programs in DenoiseFilter");
            e.printStackTrace();
        }
    }


    /**
     * Returns false on any GL failure. The result is kept in mBufferCreateStatus, which
     * onInitialized() checks.
     */
    private boolean createBuffers(int frameWidth, int frameHeight) {
        boolean rc;

        try {
            if (mFrameBuffers == null) {
                mFrameBuffers = new int[2];
            }

            if (mFrameBufferTextures == null) {
                mFrameBufferTextures = new int[5];
            }

        } catch (Exception e) {
            mFrameBuffers = null;
            mFrameBufferTextures = null;
            rc = false;
            Log.e("preproc", "Failed to allocate buffer in createBuffers in DenoiseFilter");
            return rc;
        }

        // -1 marks ids that were never generated, so destroyBuffers() only deletes ids that glGen
        // actually filled in.
        mFrameBuffers[0] = mFrameBuffers[1] = -1;

        mFrameBufferTextures[0] = mFrameBufferTextures[1] = -1;
        mFrameBufferTextures[2] = mFrameBufferTextures[3] = -1;
        mFrameBufferTextures[4] = -1;

        // Clears any pending error so the next check reports only glGenFramebuffers.
        GLES30.glGetError();

        GLES30.glGenFramebuffers(2, mFrameBuffers, 0);
        if (GLES30.glGetError() != 0) {
            Log.e("preproc", "Failed to generate framebuffer by calling glGenFrameBuffers in DenoiseFilter");
            rc = false;
            return rc;
        }


        GLES30.glGenTextures(5, mFrameBufferTextures, 0);
        if (GLES30.glGetError() != 0) {
            Log.e("preproc", "Failed to generate texture id by calling glGenTextures in DenoiseFilter");
            rc = false;
            return rc;
        }

        // The first framebuffer gets four float color attachments, the second one gets one.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffers[0]);

        // The first framebuffer needs four color attachments, which is why isEnvSatisfied()
        // demands at least 4.
        for (int i=0; i<4; i++) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            // RGBA32F costs 16 bytes per texel. At 1280x720 that is 14,745,600 bytes per texture
            // and 73,728,000 bytes for all five.
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F, frameWidth, frameHeight, 0, GLES30.GL_RGBA, GLES30.GL_FLOAT, null);
            // NEAREST is required because 32-bit float textures are not filterable in core OpenGL
            // ES 3.0.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            // Mirrored repeat makes neighbour reads past an edge reflect back into the frame
            // instead of wrapping to the opposite side.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_MIRRORED_REPEAT);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_MIRRORED_REPEAT);
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0+i, GLES30.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);

        }

        // Float color attachments may not be renderable on every device, and the completeness
        // check is where that shows up.
        if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("preproc", "There is a problem with the FBO Denoise in using Y TwoFrameDenoise");
            rc = false;
            return rc;
        }

        // The second framebuffer has a single attachment, texture 4, at attachment 0.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffers[1]);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mFrameBufferTextures[4]);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F, frameWidth, frameHeight, 0, GLES30.GL_RGBA, GLES30.GL_FLOAT, null);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_MIRRORED_REPEAT);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_MIRRORED_REPEAT);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mFrameBufferTextures[4], 0);

        if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("preproc", "There is a problem with the FBO used for the two frame Denoise");
            rc = false;
            return rc;
        }

        // Unbinds both objects so later drawing does not render into these buffers by accident.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

        return true;

    }



    /**
     * Does nothing when the arrays are null, so it can run before the first createBuffers(). Both
     * arrays end up null, so the next createBuffers() allocates fresh ones.
     */
    private void destroyBuffers() {
        // Clears earlier errors so the check at the end reports only errors from the deletes.
        GLES30.glGetError();

        if (mFrameBufferTextures != null) {
            for (int i=0; i < mFrameBufferTextures.length; i++) {
                // Passing offset i deletes just the one id stored at index i.
                if (mFrameBufferTextures[i] >= 0)
                    GLES30.glDeleteTextures(1, mFrameBufferTextures, i);
            }
        }
        mFrameBufferTextures = null;

        if (mFrameBuffers != null) {
            for (int i=0; i < mFrameBuffers.length; i++) {
                if (mFrameBuffers[i] >= 0)
                    GLES30.glDeleteFramebuffers(1, mFrameBuffers, i);
            }
        }
        mFrameBuffers = null;

        if (GLES30.glGetError() != 0)
            Log.e("preproc", "Opengl Error when destroying buffers in DenoiseFilter");

    }

    /**
     * Refuses to run twice, so existing programs are never overwritten without being destroyed.
     */
    private boolean createPrograms() {
        boolean rc = true;
        if (mPrograms != null) {
            Log.e("preproc", "Programs already exist in DenoiseFilter.createPrograms()");
            return false;
        }

        try {
            // The array index is the value adjust() accepts. The six entries are single frame (0),
            // Y patch (1), two-frame (2, 3) and three-frame (4, 5), each built with argument 5 or
            // 9.
            mPrograms = new FilterEffectBase[6];

            mPrograms[0] = new DenoiseSingleFrameNlmES3();
            mPrograms[1] = new DenoiseYPatchNlmES3();
            mPrograms[2] = new DenoiseYTwoFrameNlmES3(5);
            mPrograms[3] = new DenoiseYTwoFrameNlmES3(9);
            mPrograms[4] = new DenoiseYThreeFrameNlmES3(5);
            mPrograms[5] = new DenoiseYThreeFrameNlmES3(9);

        } catch (Exception e) {
            rc = false;
            Log.e("preproc", "Error when creating programs in Denoise.createPrograms()");
        }
        return rc;
    }


    /**
     * Each program is destroyed before its slot is cleared. If destroy() throws, the loop stops
     * and mPrograms stays non-null.
     */
    private void deletePrograms() {
        if (mPrograms != null) {
            try {
                for (int i = 0; i < mPrograms.length; i++) {
                    if (mPrograms[i] != null) {
                        mPrograms[i].destroy();
                        mPrograms[i] = null;
                    }
                }
                mPrograms = null;
            } catch (Exception e) {
                Log.e("preproc", "Exception when calling deletePrograms in DenoiseFilter");
            }

        }
    }

    /**
     * The glInfo kept here is the only value onInit() later passes to the programs, so this must
     * run before onInit().
     */
    @Override
    protected boolean isEnvSatisfied(GlInfoBase glInfo) {
        mGlInfo = glInfo;
        // GL 3 and API 18 match the GLES30 calls and the @TargetApi level. Four color attachments
        // match the first framebuffer.
        if (glInfo.getGlVersion() < 3 ||
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                glInfo.getMaxNumOfColorAttachment() < 4) {
            return false;
        }
        return true;
    }

    /**
     * Initializes every program that was constructed. A program that fails here is dropped in
     * onInitialized().
     */
    @Override
    public void onInit() {
        super.onInit();
        if (mPrograms != null) {
            for (int i=0;i<mPrograms.length; i++) {
                if (mPrograms[i] != null) {
                    mPrograms[i].init(mGlInfo);
                }
            }
        }
    }


    /**
     * The filter counts as initialized only if all six programs initialized and the framebuffers
     * were created. One failure disables the whole filter, while the failed program's slot is
     * cleared.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        if (mPrograms != null) {
            for (int i=0;i<mPrograms.length; i++) {
                if (mPrograms[i] == null || !mPrograms[i].isInitialized() ) {
                    if (mPrograms[i] != null) {
                        mPrograms[i].destroy();
                        mPrograms[i] = null;
                    }
                    mIsInitialized = false;
                    Log.e("preproc", "Failed to create the " + i + "th filter");
                }
            }
        } else {
            mIsInitialized = false;
        }

        // mBufferCreateStatus is only set in onOutputSizeChanged(), so it stays false until an
        // output size has arrived.
        if (!mBufferCreateStatus) {
            mIsInitialized = false;
            Log.e("preproc", "Failed to create fbo");
        }

        if (mIsInitialized) {
            // Success is logged at error level like the failures.
            Log.e("preproc", "Denoise Filter created successfully");
        } else {
            Log.e("preproc", "Failed to create denoise filter");
        }
    }

    /**
     * Programs are released first, then the framebuffers and textures.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        deletePrograms();
        destroyBuffers();
    }



    /**
     * Any size change rebuilds all five float textures at the new size. The old ones are deleted
     * first so they are not leaked.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        Log.i("preproc", "In filter DenoiseYThreeFrameNlmES3 width=" + width + ", height=" + height);
        destroyBuffers();
        mBufferCreateStatus = createBuffers(width, height);

        // Every remaining program gets the new size, not only the selected one, so switching index
        // later needs no resize.
        for (int i=0; i<mPrograms.length; i++) {
            if (mPrograms[i] != null)
                mPrograms[i].onOutputSizeChanged(width, height);
        }

    }




    /**
     * Lint's WrongCall flags direct calls to onDraw. Here the call is a deliberate delegation to
     * the selected program.
     */
    @SuppressLint("WrongCall")
    @Override
    public void onDraw (final int[] textureId, final int frameBuffer)
{   mPrograms[mProgramIndex].onDraw(textureId, frameBuffer);
    }

    /**
     * Accepts only this filter's own type 101 and indices 0 to 5, matching the six slots made in
     * createPrograms(). The new index applies from the next onDraw().
     */
    @Override
    public boolean adjust(final int filterType, final int index) {
        boolean rc = false;
        if (filterType != 101) {
            Log.e("preproc", "Filter type is not correct in DenoiseFilter");
            return rc;
        }
        if (index < 0 || index >= 6) {
            Log.e("preproc", "Index is not correct in DenoiseFilter");
            return rc;
        }
        mProgramIndex = index;
        Log.i("preproc", "use the " + index + "th denoise filter");
        return true;
    }



    /**
     * Input and output report the same format value, so this filter leaves the format unchanged.
     */
    @Override
    public int getInputFormat() {
        return 4;
    }

    @Override
    public int getOutPutFormat() {
        return 4;
    }

    // Non-local-means luma denoiser working on three frames; needs GLES 3 and four color attachments.
    /**
     * Three-frame non-local-means denoise on the Y channel, together with the
     * GLSL shader sources it uses.
     *
     * Non-local-means stage on the Y plane. It builds the programs that weigh the current
     * frame against itself and against the two previous frames, and looks up their
     * attribute and uniform locations.
     *
     * Three-program denoiser. Each frame it computes spatial weights, then temporal weights against
     * two earlier frames, then a weighted color sum into the caller's framebuffer.
     */
    private class DenoiseYThreeFrameNlmES3 extends FilterEffectBaseES3 {
        public static final String Denoise_Ysequence_Ext_Fragment_Shader ="#version 300 es \n"
                + "precision highp float;"
                + "in vec2 texCoordinate;"
                + "in vec4 xCoordinate;"
                + "in vec4 yCoordinate;"

                + "uniform float h;"
                + "uniform sampler2D orgTex;"
                + "uniform sampler2D framePrev1;"
                + "uniform sampler2D framePrev2;"

                + "layout(location = 0) out vec4 fragColor;"

                + "void main() {"
                +"    float x02 = xCoordinate.x;"
                +"    float x01 = xCoordinate.y;"
                +"    float x   = texCoordinate.x;"
                +"    float x1  = xCoordinate.z;"
                +"    float x2  = xCoordinate.w;"
                +"    float y02 = yCoordinate.x;"
                +"    float y01 = yCoordinate.y;"
                +"    float y   = texCoordinate.y;"
                +"    float y1  = yCoordinate.z;"
                +"    float y2  = yCoordinate.w;"

                +"    float c22 = texture(orgTex, vec2(x01, y01)).x;"
                +"    float c23 = texture(orgTex, vec2(x  , y01)).x;"
                +"    float c24 = texture(orgTex, vec2(x1 , y01)).x;"
                +"    float c32 = texture(orgTex, vec2(x01, y  )).x;"
                +"    float c33 = texture(orgTex, vec2(x  , y  )).x;"
                +"    float c34 = texture(orgTex, vec2(x1 , y  )).x;"
                +"    float c42 = texture(orgTex, vec2(x01, y1 )).x;"
                +"    float c43 = texture(orgTex, vec2(x  , y1 )).x;"
                +"    float c44 = texture(orgTex, vec2(x1 , y1 )).x;"
                +"                                                              "

                +"    float f11 = texture(framePrev1, vec2(x02, y02)).x;"
                +"    float f12 = texture(framePrev1, vec2(x01, y02)).x;"
                +"    float f13 = texture(framePrev1, vec2(x,   y02)).x;"
                +"    float f14 = texture(framePrev1, vec2(x1,  y02)).x;"
                +"    float f15 = texture(framePrev1, vec2(x2,  y02)).x;"
                +"    float f21 = texture(framePrev1, vec2(x02, y01)).x;"
                +"    float f22 = texture(framePrev1, vec2(x01, y01)).x;"
                +"    float f23 = texture(framePrev1, vec2(x,   y01)).x;"
                +"    float f24 = texture(framePrev1, vec2(x1,  y01)).x;"
                +"    float f25 = texture(framePrev1, vec2(x2,  y01)).x;"
                +"    float f31 = texture(framePrev1, vec2(x02, y)).x;"
                +"    float f32 = texture(framePrev1, vec2(x01, y)).x;"
                +"    float f33 = texture(framePrev1, vec2(x,   y)).x;"
                +"    float f34 = texture(framePrev1, vec2(x1,  y)).x;"
                +"    float f35 = texture(framePrev1, vec2(x2,  y)).x;"
                +"    float f41 = texture(framePrev1, vec2(x02, y1)).x;"
                +"    float f42 = texture(framePrev1, vec2(x01, y1)).x;"
                +"    float f43 = texture(framePrev1, vec2(x,   y1)).x;"
                +"    float f44 = texture(framePrev1, vec2(x1,  y1)).x;"
                +"    float f45 = texture(framePrev1, vec2(x2,  y1)).x;"
                +"    float f51 = texture(framePrev1, vec2(x02, y2)).x;"
                +"    float f52 = texture(framePrev1, vec2(x01, y2)).x;"
                +"    float f53 = texture(framePrev1, vec2(x,   y2)).x;"
                +"    float f54 = texture(framePrev1, vec2(x1,  y2)).x;"
                +"    float f55 = texture(framePrev1, vec2(x2,  y2)).x;"
                +"                                                                  "

                +"    float weight_sum = 0.0, weight_max = 100.0;"
                +"    float color_sum = 0.0;"
                +"    float weight;"
                +"    float gauss_color_coeff = -65025.0/(81.0 * h) ;"
                +"                                                       "
                + "weight  = abs(c22 - f11) + abs(c23 - f12) + abs(c24 - f13);"
                +"    weight += abs(c32 - f21) + abs(c33 - f22) + abs(c34 - f23);"
                +"    weight += abs(c42 - f31) + abs(c43 - f32) + abs(c44 - f33);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f22 * weight;"
                +"    weight_max = weight;"

                +"                                                       "
                +"    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);"
                +"    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);"
                +"    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f23 * weight;"
                +"    weight_max = max(weight_max, weight);"
                +""
                +"                                             "
                +"    weight  = abs(c22 - f13) + abs(c23 - f14) + abs(c24 - f15);"
                +"    weight += abs(c32 - f23) + abs(c33 - f24) + abs(c34 - f25);"
                +"    weight += abs(c42 - f33) + abs(c43 - f34) + abs(c44 - f35);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f24 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);"
                +"    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);"
                +"    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f32 * weight;"
                +"    weight_max = max(weight_max, weight);"
                +""
                +"                                             "
                +"    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);"
                +"    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);"
                +"    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f33 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);"
                +"    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);"
                +"    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f34 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f31) + abs(c23 - f32) + abs(c24 - f33);"
                +"    weight += abs(c32 - f41) + abs(c33 - f42) + abs(c34 - f43);"
                +"    weight += abs(c42 - f51) + abs(c43 - f52) + abs(c44 - f53);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f42 * weight;"
                +"    weight_max = max(weight_max, weight);"
                +""
                +"    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);"
                +"    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);"
                +"    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f43 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f33) + abs(c23 - f34) + abs(c24 - f35);"
                +"    weight += abs(c32 - f43) + abs(c33 - f44) + abs(c34 - f45);"
                +"    weight += abs(c42 - f53) + abs(c43 - f54) + abs(c44 - f55);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f44 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"         "
                +""
                +"    f11 = texture(framePrev2, vec2(x02, y02)).x;"
                +"    f12 = texture(framePrev2, vec2(x01, y02)).x;"
                +"    f13 = texture(framePrev2, vec2(x,   y02)).x;"
                +"    f14 = texture(framePrev2, vec2(x1,  y02)).x;"
                +"    f15 = texture(framePrev2, vec2(x2,  y02)).x;"
                +"    f21 = texture(framePrev2, vec2(x02, y01)).x;"
                +"    f22 = texture(framePrev2, vec2(x01, y01)).x;"
                +"    f23 = texture(framePrev2, vec2(x,   y01)).x;"
                +"    f24 = texture(framePrev2, vec2(x1,  y01)).x;"
                +"    f25 = texture(framePrev2, vec2(x2,  y01)).x;"
                +"    f31 = texture(framePrev2, vec2(x02, y)).x;"
                +"    f32 = texture(framePrev2, vec2(x01, y)).x;"
                +"    f33 = texture(framePrev2, vec2(x,   y)).x;"
                +"    f34 = texture(framePrev2, vec2(x1,  y)).x;"
                +"    f35 = texture(framePrev2, vec2(x2,  y)).x;"
                +"    f41 = texture(framePrev2, vec2(x02, y1)).x;"
                +"    f42 = texture(framePrev2, vec2(x01, y1)).x;"
                +"    f43 = texture(framePrev2, vec2(x,   y1)).x;"
                +"    f44 = texture(framePrev2, vec2(x1,  y1)).x;"
                +"    f45 = texture(framePrev2, vec2(x2,  y1)).x;"
                +"    f51 = texture(framePrev2, vec2(x02, y2)).x;"
                +"    f52 = texture(framePrev2, vec2(x01, y2)).x;"
                +"    f53 = texture(framePrev2, vec2(x,   y2)).x;"
                +"    f54 = texture(framePrev2, vec2(x1,  y2)).x;"
                +"    f55 = texture(framePrev2, vec2(x2,  y2)).x;"
                +"                                                                  "

                + "weight  = abs(c22 - f11) + abs(c23 - f12) + abs(c24 - f13);"
                +"    weight += abs(c32 - f21) + abs(c33 - f22) + abs(c34 - f23);"
                +"    weight += abs(c42 - f31) + abs(c43 - f32) + abs(c44 - f33);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f22 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"                                                       "
                +"    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);"
                +"    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);"
                +"    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f23 * weight;"
                +"    weight_max = max(weight_max, weight);"
                +""
                +"                                             "
                +"    weight  = abs(c22 - f13) + abs(c23 - f14) + abs(c24 - f15);"
                +"    weight += abs(c32 - f23) + abs(c33 - f24) + abs(c34 - f25);"
                +"    weight += abs(c42 - f33) + abs(c43 - f34) + abs(c44 - f35);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f24 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);"
                +"    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);"
                +"    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f32 * weight;"
                +"    weight_max = max(weight_max, weight);"
                +""
                +"                                             "
                +"    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);"
                +"    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);"
                +"    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f33 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);"
                +"    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);"
                +"    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f34 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f31) + abs(c23 - f32) + abs(c24 - f33);"
                +"    weight += abs(c32 - f41) + abs(c33 - f42) + abs(c34 - f43);"
                +"    weight += abs(c42 - f51) + abs(c43 - f52) + abs(c44 - f53);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f42 * weight;"
                +"    weight_max = max(weight_max, weight);"
                +""
                +"    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);"
                +"    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);"
                +"    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f43 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"    "
                +"    weight  = abs(c22 - f33) + abs(c23 - f34) + abs(c24 - f35);"
                +"    weight += abs(c32 - f43) + abs(c33 - f44) + abs(c34 - f45);"
                +"    weight += abs(c42 - f53) + abs(c43 - f54) + abs(c44 - f55);"
                +"    weight = exp(weight * weight * gauss_color_coeff);"
                +"    weight_sum += weight;"
                +"    color_sum += f44 * weight;"
                +"    weight_max = max(weight_max, weight);"

                +"        "
                +"    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);"
                +"}";

        /**
         * Stores numNei and derives h from gauss_sd. The weight shader's search window has its
         * offsets, up to two pixels, written into its code, so numNei does not resize it.
         */
        public DenoiseYThreeFrameNlmES3(int numNei) {
            this.mNumNeighbors = numNei;
            this.mFilterType = 101;
            int[] tmp = null;

            // Creating this filter clears the enclosing filter's framebuffer arrays. Anything that
            // draws through them must allocate them after this constructor runs.
            DenoiseFilter.this.mFrameBuffers = tmp;
            DenoiseFilter.this.mFrameBufferTextures = tmp;
            // Strength scales with the noise level in bands: below 7 by 1.5, from 7 to below 9 by
            // 1.4, from 9 to below 19 by 1.3, from 19 to below 28 by 1.1, and by 1 at 28 or more.
            // A negative value also lands in the last branch and becomes positive after the
            // squaring below. The product jumps at band edges: 6.9 gives 10.35, but 7.0 gives 9.8.
            if (gauss_sd >= 0.0f && gauss_sd < 7.0f) {
                h = 1.5f * gauss_sd;
            } else if (gauss_sd >= 7.0f && gauss_sd < 9.0f) {
                h = 1.4f * gauss_sd;
            } else if (gauss_sd >= 9.0f && gauss_sd < 19.0f) {
                h = 1.3f * gauss_sd;
            } else if (gauss_sd >= 19.0f && gauss_sd < 28.0f) {
                h = 1.1f * gauss_sd;
            } else {
                h  = gauss_sd;
            }
            // The shader divides by h and multiplies by a squared patch distance, so h is kept
            // squared. The default sd of 3 gives 4.5 and then 20.25. h must be nonzero because the
            // shader divides by it, and here that holds only while gauss_sd is nonzero.
            h = h * h;
            Log.e("preproc", "Created DenoiseYThreeFrameNlmES3");
        }


        /**
         * Builds the 21 sample positions of a 5x5 window with its four corners dropped, two
         * positions per vec4. This keeps the shader at 11 varyings, within the 15 vectors OpenGL
         * ES 3.0 guarantees. Rows y-2 and y+2 hold three positions (x-1 to x+1), and the other
         * rows hold five (x-2 to x+2). They are stored in raster order: 01.xy, 01.zw and 02.xy for
         * row y-2, then 02.zw through 04.zw for row y-1, and so on. 11.zw is filler. The fragment
         * shader depends on this exact order. width and height are pixel sizes and must be
         * non-zero. Near the border the offsets leave [0,1], so the result there depends on the
         * textures' wrap mode. The #version line must keep its trailing newline because a
         * directive runs to the end of its line; the other statements work on one line.
         */
        public static final String Denoise_Ysequence_Vertex_Shader = "#version 300 es\n" +
                "in vec4 position;\n" +
                "in vec4 inputTextureCoordinate;\n" +
                "uniform int width;" +
                "uniform int height;" +
                "out vec4 textureCoordinate01;" +
                "out vec4 textureCoordinate02;" +
                "out vec4 textureCoordinate03;" +
                "out vec4 textureCoordinate04;" +
                "out vec4 textureCoordinate05;" +
                "out vec4 textureCoordinate06;" +
                "out vec4 textureCoordinate07;" +
                "out vec4 textureCoordinate08;" +
                "out vec4 textureCoordinate09;" +
                "out vec4 textureCoordinate10;" +
                "out vec4 textureCoordinate11;" +
                "void main() {" +
                "  gl_Position = position;" +
                "  float widthFactor = 1.0 / float(width);" +
                "  float heightFactor = 1.0 / float(height);" +
                "  float x = inputTextureCoordinate.x;" +
                "  float y = inputTextureCoordinate.y;" +
                "  float y01 = y - heightFactor;" +
                "  float y02 = y - 2.0 * heightFactor;" +
                "  float y1 = y + heightFactor;" +
                "  float y2 = y + 2.0 * heightFactor;" +
                "  float x01 = x - widthFactor;" +
                "  float x02 = x - 2.0 * widthFactor;" +
                "  float x1 = x + widthFactor;" +
                "  float x2 = x + 2.0 * widthFactor;" +
                "  textureCoordinate01 = vec4(x01, y02, x, y02);" +
                "  textureCoordinate02 = vec4(x1, y02, x02, y01);" +
                "  textureCoordinate03 = vec4(x01, y01, x, y01);" +
                "  textureCoordinate04 = vec4(x1, y01, x2, y01);" +
                "  textureCoordinate05 = vec4(x02, y, x01, y);" +
                "  textureCoordinate06 = vec4(x, y, x1, y);" +
                "  textureCoordinate07 = vec4(x2, y, x02, y1);" +
                "  textureCoordinate08 = vec4(x01, y1, x, y1);" +
                "  textureCoordinate09 = vec4(x1, y1, x2, y1);" +
                "  textureCoordinate10 = vec4(x01, y2, x, y2);" +
                "  textureCoordinate11 = vec4(x1, y2, 0.0, 0.0);" +
                "}";

        /**
         * Alternative vertex stage that gives the ±1 and ±2 texel offsets as two vec4s plus the
         * centre coordinate, three varyings in all. Its outputs do not match the inputs of
         * Denoise_Ysequence_Fragment_Shader. It links only with a fragment shader that declares
         * texCoordinate, xCoordinate and yCoordinate.
         */
        public static final String Denoise_Ysequence_Ext_Vertex_Shader = "#version 300 es\n" +
                "in vec4 position;\n" +
                "in vec4 inputTextureCoordinate;\n" +
                "uniform int width;" +
                "uniform int height;" +
                "out vec2 texCoordinate;" +
                "out vec4 xCoordinate;" +
                "out vec4 yCoordinate;" +
                "void main() {" +
                "  gl_Position = position;" +
                "  float widthFactor = 1.0 / float(width);" +
                "  float heightFactor = 1.0 / float(height);" +
                "  float x = inputTextureCoordinate.x;" +
                "  float y = inputTextureCoordinate.y;" +
                "  yCoordinate = vec4(y - 2.0 * heightFactor, y - heightFactor, y + heightFactor, y + 2.0 * heightFactor);" +
                "  xCoordinate = vec4(x - 2.0 * widthFactor, x - widthFactor, x + widthFactor, x + 2.0 * widthFactor);" +
                "  texCoordinate = inputTextureCoordinate.xy;" + "}";

        public static final String Denoise_Ysequence_Fragment_Shader = "#version 300 es \n" +
                "precision highp float;" +
                "in vec4 textureCoordinate01;" +
                "in vec4 textureCoordinate02;" +
                "in vec4 textureCoordinate03;" +
                "in vec4 textureCoordinate04;" +
                "in vec4 textureCoordinate05;" +
                "in vec4 textureCoordinate06;" +
                "in vec4 textureCoordinate07;" +
                "in vec4 textureCoordinate08;" +
                "in vec4 textureCoordinate09;" +
                "in vec4 textureCoordinate10;" +
                "in vec4 textureCoordinate11;" +
                "uniform float h;" +
                "uniform sampler2D orgTex;" +
                "uniform sampler2D framePrev1;" +
                "uniform sampler2D framePrev2;" +
                "layout(location = 0) out vec4 fragColor;" +
                "void main() {" +
                "    float c22 = texture(orgTex, textureCoordinate03.xy).x;" +
                "    float c23 = texture(orgTex, textureCoordinate03.zw).x;" +
                "    float c24 = texture(orgTex, textureCoordinate04.xy).x;" +
                "    float c32 = texture(orgTex, textureCoordinate05.zw).x;" +
                "    float c33 = texture(orgTex, textureCoordinate06.xy).x;" +
                "    float c34 = texture(orgTex, textureCoordinate06.zw).x;" +
                "    float c42 = texture(orgTex, textureCoordinate08.xy).x;" +
                "    float c43 = texture(orgTex, textureCoordinate08.zw).x;" +
                "    float c44 = texture(orgTex, textureCoordinate09.xy).x;" +
                "                                                              float f12 = texture(framePrev1, textureCoordinate01.xy).x;" +
                "    float f13 = texture(framePrev1, textureCoordinate01.zw).x;" +
                "    float f14 = texture(framePrev1, textureCoordinate02.xy).x;" +
                "    float f21 = texture(framePrev1, textureCoordinate02.zw).x;" +
                "    float f22 = texture(framePrev1, textureCoordinate03.xy).x;" +
                "    float f23 = texture(framePrev1, textureCoordinate03.zw).x;" +
                "    float f24 = texture(framePrev1, textureCoordinate04.xy).x;" +
                "    float f25 = texture(framePrev1, textureCoordinate04.zw).x;" +
                "    float f31 = texture(framePrev1, textureCoordinate05.xy).x;" +
                "    float f32 = texture(framePrev1, textureCoordinate05.zw).x;" +
                "    float f33 = texture(framePrev1, textureCoordinate06.xy).x;" +
                "    float f34 = texture(framePrev1, textureCoordinate06.zw).x;" +
                "    float f35 = texture(framePrev1, textureCoordinate07.xy).x;" +
                "    float f41 = texture(framePrev1, textureCoordinate07.zw).x;" +
                "    float f42 = texture(framePrev1, textureCoordinate08.xy).x;" +
                "    float f43 = texture(framePrev1, textureCoordinate08.zw).x;" +
                "    float f44 = texture(framePrev1, textureCoordinate09.xy).x;" +
                "    float f45 = texture(framePrev1, textureCoordinate09.zw).x;" +
                "    float f52 = texture(framePrev1, textureCoordinate10.xy).x;" +
                "    float f53 = texture(framePrev1, textureCoordinate10.zw).x;" +
                "    float f54 = texture(framePrev1, textureCoordinate11.xy).x;" +
                "                                                                  float weight_sum = 0.0, weight_max = 100.0;" +
                "    float color_sum = 0.0;" +
                "    float weight;" +
                "    float gauss_color_coeff = -65025.0/(81.0 * h) ;" +
                "                                                       weight  = abs(c22 - f22); weight += abs(c23 - f23); weight += abs(c24 - f24);" +
                "    weight += abs(c32 - f32); weight += abs(c33 - f33); weight += abs(c34 - f34);" +
                "    weight += abs(c42 - f42); weight += abs(c43 - f43); weight += abs(c44 - f44);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f33 * weight;" +
                "    weight_max = weight;" +
                "        weight  = abs(c22 - f12); weight += abs(c23 - f13); weight += abs(c24 - f14);" +
                "    weight += abs(c32 - f22); weight += abs(c33 - f23); weight += abs(c34 - f24);" +
                "    weight += abs(c42 - f32); weight += abs(c43 - f33); weight += abs(c44 - f34);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f23 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "        weight  = abs(c22 - f32); weight += abs(c23 - f33); weight += abs(c24 - f34);" +
                "    weight += abs(c32 - f42); weight += abs(c33 - f43); weight += abs(c34 - f44);" +
                "    weight += abs(c42 - f52); weight += abs(c43 - f53); weight += abs(c44 - f54);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f43 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "       weight  = abs(c22 - f21); weight += abs(c23 - f22); weight += abs(c24 - f23);" +
                "    weight += abs(c32 - f31); weight += abs(c33 - f32); weight += abs(c34 - f33);" +
                "    weight += abs(c42 - f41); weight += abs(c43 - f42); weight += abs(c44 - f43);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f32 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "         weight  = abs(c22 - f23); weight += abs(c23 - f24); weight += abs(c24 - f25);" +
                "    weight += abs(c32 - f33); weight += abs(c33 - f34); weight += abs(c34 - f35);" +
                "    weight += abs(c42 - f43); weight += abs(c43 - f44); weight += abs(c44 - f45);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f34 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "              f12 = texture(framePrev2, textureCoordinate01.xy).x;" +
                "    f13 = texture(framePrev2, textureCoordinate01.zw).x;" +
                "    f14 = texture(framePrev2, textureCoordinate02.xy).x;" +
                "    f21 = texture(framePrev2, textureCoordinate02.zw).x;" +
                "    f22 = texture(framePrev2, textureCoordinate03.xy).x;" +
                "    f23 = texture(framePrev2, textureCoordinate03.zw).x;" +
                "    f24 = texture(framePrev2, textureCoordinate04.xy).x;" +
                "    f25 = texture(framePrev2, textureCoordinate04.zw).x;" +
                "    f31 = texture(framePrev2, textureCoordinate05.xy).x;" +
                "    f32 = texture(framePrev2, textureCoordinate05.zw).x;" +
                "    f33 = texture(framePrev2, textureCoordinate06.xy).x;" +
                "    f34 = texture(framePrev2, textureCoordinate06.zw).x;" +
                "    f35 = texture(framePrev2, textureCoordinate07.xy).x;" +
                "    f41 = texture(framePrev2, textureCoordinate07.zw).x;" +
                "    f42 = texture(framePrev2, textureCoordinate08.xy).x;" +
                "    f43 = texture(framePrev2, textureCoordinate08.zw).x;" +
                "    f44 = texture(framePrev2, textureCoordinate09.xy).x;" +
                "    f45 = texture(framePrev2, textureCoordinate09.zw).x;" +
                "    f52 = texture(framePrev2, textureCoordinate10.xy).x;" +
                "    f53 = texture(framePrev2, textureCoordinate10.zw).x;" +
                "    f54 = texture(framePrev2, textureCoordinate11.xy).x;" +
                "    weight  = abs(c22 - f22); weight += abs(c23 - f23); weight += abs(c24 - f24);" +
                "    weight += abs(c32 - f32); weight += abs(c33 - f33); weight += abs(c34 - f34);" +
                "    weight += abs(c42 - f42); weight += abs(c43 - f43); weight += abs(c44 - f44);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f33 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "        weight  = abs(c22 - f12); weight += abs(c23 - f13); weight += abs(c24 - f14);" +
                "    weight += abs(c32 - f22); weight += abs(c33 - f23); weight += abs(c34 - f24);" +
                "    weight += abs(c42 - f32); weight += abs(c43 - f33); weight += abs(c44 - f34);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f23 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "        weight  = abs(c22 - f32); weight += abs(c23 - f33); weight += abs(c24 - f34);" +
                "    weight += abs(c32 - f42); weight += abs(c33 - f43); weight += abs(c34 - f44);" +
                "    weight += abs(c42 - f52); weight += abs(c43 - f53); weight += abs(c44 - f54);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f43 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "       weight  = abs(c22 - f21); weight += abs(c23 - f22); weight += abs(c24 - f23);" +
                "    weight += abs(c32 - f31); weight += abs(c33 - f32); weight += abs(c34 - f33);" +
                "    weight += abs(c42 - f41); weight += abs(c43 - f42); weight += abs(c44 - f43);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f32 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "         weight  = abs(c22 - f23); weight += abs(c23 - f24); weight += abs(c24 - f25);" +
                "    weight += abs(c32 - f33); weight += abs(c33 - f34); weight += abs(c34 - f35);" +
                "    weight += abs(c42 - f43); weight += abs(c43 - f44); weight += abs(c44 - f45);" +
                "    weight = exp(weight * weight * gauss_color_coeff);" +
                "    weight_sum += weight;" +
                "    color_sum += f34 * weight;" +
                "    weight_max = max(weight_max, weight);" +
                "        fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);" +
                "}";

        /**
         * Texel-step coordinates for the spatial pass. coord1 holds x-2, x-1, x, x+1, and coord2
         * holds x+2 followed by y-2, y-1, y, so the fragment shader can reach rows y-2 to y only.
         * (coord1.z, coord2.w) is the pixel itself. The uniforms are named imageWidth and
         * imageHeight, not width and height as in the sequence shaders, so callers must set them
         * by these names.
         */
        public static final String NLM_COLOR_SUM_VERTEX_SHADER_STR =
                                           "#version 300 es \n"
                                         + "in vec4 position;\n"
                                         + "in vec4 inputTextureCoordinate;\n"
                                         + "uniform int imageWidth; \n"
                                         + "uniform int imageHeight; \n"
                                         + "out vec4 coord1;\n"
                                         + "out vec4 coord2;\n"
                                         + "void main()                                                                    \n"
                                         + "{                                                                              \n"
                                         + "    gl_Position = position;                                                    \n"
                                         + "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n"
                                         + "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n"
                                         + "    coord1 = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor, "
                                         + "                inputTextureCoordinate.x - imageWidthFactor, "
                                         + "                inputTextureCoordinate.x, "
                                         + "                inputTextureCoordinate.x + imageWidthFactor);"
                                         + "    coord2 = vec4(inputTextureCoordinate.x + 2.0 * imageWidthFactor, "
                                         + "                inputTextureCoordinate.y - 2.0 * imageHeightFactor, "
                                         + "                inputTextureCoordinate.y - imageHeightFactor, "
                                         + "                inputTextureCoordinate.y);"
                                         + "}";
        public static final String NLM_COLOR_SUM_FRAG_SHADER_STR =
                "#version 300 es                                                                              \n"
              + "precision highp float;                                                                       \n"
              + "in vec4 coord1;                                                                              \n"
              + "in vec4 coord2;                                                                              \n"
              + "uniform sampler2D inputImageTexture;                                                         \n"
              + "uniform sampler2D weightTexture1;                                                            \n"
              + "uniform sampler2D weightTexture2;                                                            \n"
              + "uniform sampler2D weightTexture3;                                                            \n"
              + "uniform sampler2D rbResult;                                                                  \n"
              + "uniform sampler2D rbSequence;"
              + "layout(location=0) out vec4 outColor;                                                        \n"
              + "void main() {                                                                                \n"
              + "  float weight_sum = 0.0;                                                                    \n"
              + "  float color_sum = 0.0;                                                                     \n"
              + "  vec4 weight1, weight2, weight3;                                                            \n"
              + "  weight1.x = texture(weightTexture3, vec2(coord1.x, coord2.y)).a;                           \n"
              + "  weight1.y = texture(weightTexture3, vec2(coord1.y, coord2.y)).b;                           \n"
              + "  weight1.z = texture(weightTexture3, vec2(coord1.z, coord2.y)).g;                           \n"
              + "  weight1.w = texture(weightTexture3, vec2(coord1.w, coord2.y)).r;                           \n"
              + "  weight2.x = texture(weightTexture2, vec2(coord2.x, coord2.y)).a;                           \n"
              + "  weight2.y = texture(weightTexture2, vec2(coord1.x, coord2.z)).b;                           \n"
              + "  weight2.z = texture(weightTexture2, vec2(coord1.y, coord2.z)).g;                           \n"
              + "  weight2.w = texture(weightTexture2, vec2(coord1.z, coord2.z)).r;                           \n"
              + "  weight3.x = texture(weightTexture1, vec2(coord1.w, coord2.z)).a;                           \n"
              + "  weight3.y = texture(weightTexture1, vec2(coord2.x, coord2.z)).b;                           \n"
              + "  weight3.z = texture(weightTexture1, vec2(coord1.x, coord2.w)).g;                           \n"
              + "  weight3.w = texture(weightTexture1, vec2(coord1.y, coord2.w)).r;                           \n"
              + "                                                                                             \n"
              + "  vec4 illum1, illum2, illum3;                                                               \n"
              + "  illum1.x = texture(inputImageTexture, vec2(coord1.x, coord2.y)).x;                         \n"
              + "  illum1.y = texture(inputImageTexture, vec2(coord1.y, coord2.y)).x;                         \n"
              + "  illum1.z = texture(inputImageTexture, vec2(coord1.z, coord2.y)).x;                         \n"
              + "  illum1.w = texture(inputImageTexture, vec2(coord1.w, coord2.y)).x;                         \n"
              + "  illum2.x = texture(inputImageTexture, vec2(coord2.x, coord2.y)).x;                         \n"
              + "  illum2.y = texture(inputImageTexture, vec2(coord1.x, coord2.z)).x;                         \n"
              + "  illum2.z = texture(inputImageTexture, vec2(coord1.y, coord2.z)).x;                         \n"
              + "  illum2.w = texture(inputImageTexture, vec2(coord1.z, coord2.z)).x;                         \n"
              + "  illum3.x = texture(inputImageTexture, vec2(coord1.w, coord2.z)).x;                         \n"
              + "  illum3.y = texture(inputImageTexture, vec2(coord2.x, coord2.z)).x;                         \n"
              + "  illum3.z = texture(inputImageTexture, vec2(coord1.x, coord2.w)).x;                         \n"
              + "  illum3.w = texture(inputImageTexture, vec2(coord1.y, coord2.w)).x;                         \n"
              + "                                                                                             \n"
              + "  weight_sum  = weight1.x + weight1.y + weight1.z + weight1.w;                               \n"
              + "  weight_sum += weight2.x + weight2.y + weight2.z + weight2.w;                               \n"
              + "  weight_sum += weight3.x + weight3.y + weight3.z + weight3.w;                               \n"
              + "  color_sum  = dot(weight1, illum1);                                                         \n"
              + "  color_sum += dot(weight2, illum2);                                                         \n"
              + "  color_sum += dot(weight3, illum3);                                                         \n"
              + "  vec4 w = texture(rbResult, vec2(coord1.z, coord2.w));                                      \n"
              + "  color_sum += w.x;                                                                          \n"
              + "  weight_sum += w.y;                                                                         \n"
              + "  vec4 seqRes = texture(rbSequence, vec2(coord1.z, coord2.w));                               \n"
              + "  color_sum += seqRes.y;                                                                     \n"
              + "  weight_sum += seqRes.x;                                                                    \n"
              + "  float wmax14 = max(max(weight1.x, weight1.y), max(weight1.z, weight1.w));                  \n"
              + "  float wmax58 = max(max(weight2.x, weight2.y), max(weight2.z, weight2.w));                  \n"
              + "  float wmax92 = max(max(weight3.x, weight3.y), max(weight3.z, weight3.w));                  \n"
              + "  float wmax = max(max(wmax14, wmax58), max(wmax92, w.z));                                   \n"
              + "  wmax = max(wmax, seqRes.z);                                                                \n"
              + "  wmax = weight_sum < 1e-8 ? (wmax + 1.0) / 2.0 : wmax;                                      \n"
              + "  weight_sum += wmax;                                                                        \n"
              + "  color_sum  += texture(inputImageTexture, vec2(coord1.z, coord2.w)).x * wmax ;              \n"
              + "  float YAv = color_sum / weight_sum;                                                        \n"
              + "                                                                                             \n"
              + "  outColor = vec4(YAv, YAv, YAv, YAv);                                        \t\t       \n"
              + "}                                                                                            \n";

        /**
         * Chooses the sequence-weight variant in onInit: 5 builds the five-shift program and any
         * other value builds the nine-shift one. It is read only there, so changing it after
         * onInit does not change a built program.
         */
        private int mNumNeighbors = 5;
        public static final String NLM_WEIGHT_FRAG_SHADER_STR =
                "#version 300 es                                                                              \t\n" +
                        "precision highp float;                                                                    \t\n" +
                        "uniform sampler2D inputImageTexture;                                                          \n" +
                        "uniform float h;                                                                              \n" +
                        "in vec4 xyCoordLeftHalf;                                                                      \n" +
                        "in vec4 xCoordRightHalf;                                                                      \n" +
                        "in vec4 yCoordRightHalf;                                                                      \n" +
                        "layout(location=0) out vec4 outColor1;                                                        \n" +
                        "layout(location=1) out vec4 outColor2;                                                        \n" +
                        "layout(location=2) out vec4 outColor3;                                                        \n" +
                        "layout(location=3) out vec4 outColor4;                                                        \n" +
                        "void main() {                                                                                 \n" +
                        "  float gauss_color_coeff = -65025.0/(81.0 * h) ;                                             \n" +
                        "                                                                                              \n" +
                        "  float e33 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e34 = texture(inputImageTexture, vec2(xCoordRightHalf.x, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e35 = texture(inputImageTexture, vec2(xCoordRightHalf.y, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e36 = texture(inputImageTexture, vec2(xCoordRightHalf.z, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e37 = texture(inputImageTexture, vec2(xCoordRightHalf.w, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e41 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.x)).x;       \n" +
                        "  float e42 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.x)).x;       \n" +
                        "  float e43 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.x)).x;       \n" +
                        "  float e44 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.x)).x;       \n" +
                        "  float e45 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.x)).x;       \n" +
                        "  float e46 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.x)).x;       \n" +
                        "  float e47 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.x)).x;       \n" +
                        "  float e51 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.y)).x;       \n" +
                        "  float e52 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.y)).x;       \n" +
                        "  float e53 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.y)).x;       \n" +
                        "  float e54 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.y)).x;       \n" +
                        "  float e55 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.y)).x;       \n" +
                        "  float e56 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.y)).x;       \n" +
                        "  float e57 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.y)).x;       \n" +
                        "  float e61 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.z)).x;       \n" +
                        "  float e62 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.z)).x;       \n" +
                        "  float e63 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.z)).x;       \n" +
                        "  float e64 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.z)).x;       \n" +
                        "  float e65 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.z)).x;       \n" +
                        "  float e66 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.z)).x;       \n" +
                        "  float e67 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.z)).x;       \n" +
                        "  float e71 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.w)).x;       \n" +
                        "  float e72 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.w)).x;       \n" +
                        "  float e73 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.w)).x;       \n" +
                        "  float e74 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.w)).x;       \n" +
                        "  float e75 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.w)).x;       \n" +
                        "  float e76 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.w)).x;       \n" +
                        "  float e77 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.w)).x;       \n" +
                        "                                                                                              \n" +
                        "  float weight_sum = 0.0, weight_max = 0.0;                                                   \n" +
                        "  float color_sum = 0.0;                                                                      \n" +
                        "  float weight;                                                                               \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e34);                                                                   \n" +
                        "  weight += abs(e34 - e35);                                                                   \n" +
                        "  weight += abs(e35 - e36);                                                                   \n" +
                        "  weight += abs(e43 - e44);                                                                   \n" +
                        "  weight += abs(e44 - e45);                                                                   \n" +
                        "  weight += abs(e45 - e46);                                                                   \n" +
                        "  weight += abs(e53 - e54);                                                                   \n" +
                        "  weight += abs(e54 - e55);                                                                   \n" +
                        "  weight += abs(e55 - e56);                                                                   \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor1.r = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e45 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e35);                                                                  \n" +
                        "  weight += abs(e34 - e36);                                                                  \n" +
                        "  weight += abs(e35 - e37);                                                                  \n" +
                        "  weight += abs(e43 - e45);                                                                  \n" +
                        "  weight += abs(e44 - e46);                                                                  \n" +
                        "  weight += abs(e45 - e47);                                                                  \n" +
                        "  weight += abs(e53 - e55);                                                                  \n" +
                        "  weight += abs(e54 - e56);                                                                  \n" +
                        "  weight += abs(e55 - e57);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                        "  outColor1.g = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e46 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e41);                                                                  \n" +
                        "  weight += abs(e34 - e42);                                                                  \n" +
                        "  weight += abs(e35 - e43);                                                                  \n" +
                        "  weight += abs(e43 - e51);                                                                  \n" +
                        "  weight += abs(e44 - e52);                                                                  \n" +
                        "  weight += abs(e45 - e53);                                                                  \n" +
                        "  weight += abs(e53 - e61);                                                                  \n" +
                        "  weight += abs(e54 - e62);                                                                  \n" +
                        "  weight += abs(e55 - e63);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                        "  outColor1.b = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e52 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e42);                                                                  \n" +
                        "  weight += abs(e34 - e43);                                                                  \n" +
                        "  weight += abs(e35 - e44);                                                                  \n" +
                        "  weight += abs(e43 - e52);                                                                  \n" +
                        "  weight += abs(e44 - e53);                                                                  \n" +
                        "  weight += abs(e45 - e54);                                                                  \n" +
                        "  weight += abs(e53 - e62);                                                                  \n" +
                        "  weight += abs(e54 - e63);                                                                  \n" +
                        "  weight += abs(e55 - e64);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor1.a = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e53 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e43);                                                                  \n" +
                        "  weight += abs(e34 - e44);                                                                  \n" +
                        "  weight += abs(e35 - e45);                                                                  \n" +
                        "  weight += abs(e43 - e53);                                                                  \n" +
                        "  weight += abs(e44 - e54);                                                                  \n" +
                        "  weight += abs(e45 - e55);                                                                  \n" +
                        "  weight += abs(e53 - e63);                                                                  \n" +
                        "  weight += abs(e54 - e64);                                                                  \n" +
                        "  weight += abs(e55 - e65);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor2.r = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e54 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e44);                                                                  \n" +
                        "  weight += abs(e34 - e45);                                                                  \n" +
                        "  weight += abs(e35 - e46);                                                                  \n" +
                        "  weight += abs(e43 - e54);                                                                  \n" +
                        "  weight += abs(e44 - e55);                                                                  \n" +
                        "  weight += abs(e45 - e56);                                                                  \n" +
                        "  weight += abs(e53 - e64);                                                                  \n" +
                        "  weight += abs(e54 - e65);                                                                  \n" +
                        "  weight += abs(e55 - e66);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor2.g = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e55 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e45);                                                                  \n" +
                        "  weight += abs(e34 - e46);                                                                  \n" +
                        "  weight += abs(e35 - e47);                                                                  \n" +
                        "  weight += abs(e43 - e55);                                                                  \n" +
                        "  weight += abs(e44 - e56);                                                                  \n" +
                        "  weight += abs(e45 - e57);                                                                  \n" +
                        "  weight += abs(e53 - e65);                                                                  \n" +
                        "  weight += abs(e54 - e66);                                                                  \n" +
                        "  weight += abs(e55 - e67);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor2.b = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e56 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e51);                                                                  \n" +
                        "  weight += abs(e34 - e52);                                                                  \n" +
                        "  weight += abs(e35 - e53);                                                                  \n" +
                        "  weight += abs(e43 - e61);                                                                  \n" +
                        "  weight += abs(e44 - e62);                                                                  \n" +
                        "  weight += abs(e45 - e63);                                                                  \n" +
                        "  weight += abs(e53 - e71);                                                                  \n" +
                        "  weight += abs(e54 - e72);                                                                  \n" +
                        "  weight += abs(e55 - e73);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor2.a = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e62 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e52);                                                                  \n" +
                        "  weight += abs(e34 - e53);                                                                  \n" +
                        "  weight += abs(e35 - e54);                                                                  \n" +
                        "  weight += abs(e43 - e62);                                                                  \n" +
                        "  weight += abs(e44 - e63);                                                                  \n" +
                        "  weight += abs(e45 - e64);                                                                  \n" +
                        "  weight += abs(e53 - e72);                                                                  \n" +
                        "  weight += abs(e54 - e73);                                                                  \n" +
                        "  weight += abs(e55 - e74);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                        "  outColor3.r = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e63 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e53);                                                                  \n" +
                        "  weight += abs(e34 - e54);                                                                  \n" +
                        "  weight += abs(e35 - e55);                                                                  \n" +
                        "  weight += abs(e43 - e63);                                                                  \n" +
                        "  weight += abs(e44 - e64);                                                                  \n" +
                        "  weight += abs(e45 - e65);                                                                  \n" +
                        "  weight += abs(e53 - e73);                                                                  \n" +
                        "  weight += abs(e54 - e74);                                                                  \n" +
                        "  weight += abs(e55 - e75);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                        "  outColor3.g = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e64 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e54);                                                                  \n" +
                        "  weight += abs(e34 - e55);                                                                  \n" +
                        "  weight += abs(e35 - e56);                                                                  \n" +
                        "  weight += abs(e43 - e64);                                                                  \n" +
                        "  weight += abs(e44 - e65);                                                                  \n" +
                        "  weight += abs(e45 - e66);                                                                  \n" +
                        "  weight += abs(e53 - e74);                                                                  \n" +
                        "  weight += abs(e54 - e75);                                                                  \n" +
                        "  weight += abs(e55 - e76);                                                                  \n" +
                        "  weight = exp( weight * weight * gauss_color_coeff);              \n" +
                        "  outColor3.b = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e65 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e55);                                                                  \n" +
                        "  weight += abs(e34 - e56);                                                                  \n" +
                        "  weight += abs(e35 - e57);                                                                  \n" +
                        "  weight += abs(e43 - e65);                                                                  \n" +
                        "  weight += abs(e44 - e66);                                                                  \n" +
                        "  weight += abs(e45 - e67);                                                                  \n" +
                        "  weight += abs(e53 - e75);                                                                  \n" +
                        "  weight += abs(e54 - e76);                                                                  \n" +
                        "  weight += abs(e55 - e77);                                                                  \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor3.a = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e66 * weight;                                                                  \n" +
                        "  float wmax1 = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));            \n" +
                        "  float wmax2 = max(max(outColor2.x, outColor2.y), max(outColor2.z, outColor2.w));            \n" +
                        "  float wmax3 = max(max(outColor3.x, outColor3.y), max(outColor3.z, outColor3.w));            \n" +
                        "  float wmax = max(wmax1, max(wmax2, wmax3));                                                 \n" +
                        "  outColor4 = vec4(color_sum, weight_sum, wmax, 1.0);                                         \n" +
                        "}                                                                                             \n";

        /**
         * Computes the sample coordinates once per vertex so the fragment shader does no offset
         * arithmetic. One texel is 1/imageWidth by 1/imageHeight, so both uniforms must hold the
         * input size in pixels and be nonzero. xyCoordLeftHalf holds columns x-3, x-2 and x-1 plus
         * row y-1. xCoordRightHalf holds columns x to x+3, and yCoordRightHalf holds rows y to
         * y+3. Rows above y-1 are never needed because no candidate lies above the center. The
         * offsets are linear in the coordinate, so interpolating them across the quad gives exact
         * per-fragment values. Near the image border the coordinates leave 0..1, and what is
         * sampled there depends on the texture's wrap mode. The pieces after the opening lines
         * carry no newline; GLSL does not need one, but a // comment added inside them would
         * swallow the rest of main.
         */
        public static final String NLM_WEIGHT_VERTEX_SHADER_STR =
                "#version 300 es \n" +
                        "in vec4 position;\n" +
                        "in vec4 inputTextureCoordinate;\n" +
                        "uniform int imageWidth; \n" +
                        "uniform int imageHeight; \n" +
                        "out vec4 xyCoordLeftHalf;\n" +
                        "out vec4 xCoordRightHalf;\n" +
                        "out vec4 yCoordRightHalf;\n" +
                        "void main()                                                                    \n" +
                        "{                                                                              \n" +
                        "    gl_Position = position;                                                    \n" +
                        "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                        "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                        "    xyCoordLeftHalf = vec4(inputTextureCoordinate.x - 3.0 * imageWidthFactor,                          " +
                        "inputTextureCoordinate.x - 2.0 * imageWidthFactor,                          " +
                        "inputTextureCoordinate.x - imageWidthFactor,                          " +
                        "inputTextureCoordinate.y - imageHeightFactor);   " +
                        "xCoordRightHalf = vec4(inputTextureCoordinate.x,                         " +
                        "inputTextureCoordinate.x + imageWidthFactor,                         " +
                        "inputTextureCoordinate.x + 2.0 * imageWidthFactor,                         " +
                        "inputTextureCoordinate.x + 3.0 * imageWidthFactor);   " +
                        "yCoordRightHalf = vec4(inputTextureCoordinate.y,                         " +
                        "inputTextureCoordinate.y + imageHeightFactor,                         " +
                        "inputTextureCoordinate.y + 2.0 * imageHeightFactor,                         " +
                        "inputTextureCoordinate.y + 3.0 * imageHeightFactor);" +
                        "}";
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextueCoordLoc;
        private int mGLColorSumProgId;
        /**
         * Location of the rbResult sampler, looked up in onInit.
         */
        private int mGLColorSumUniformHalfResLoc;
        private int mGLColorSumUniformImheightLoc;
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformOrgTexTopLoc;  /* uniform for original input */
        /**
         * Location of the rbSequence sampler, looked up in onInit.
         */
        private int mGLColorSumUniformSeqResLoc;
        private int mGLColorSumUniformWgtTex1Loc;
        private int mGLColorSumUniformWgtTex2Loc;
        private int mGLColorSumUniformWgtTex3Loc;

        private int mGLSeqWeightAttribPositionLoc;
        private int mGLSeqWeightAttribTextureCoordLoc;
        /**
         * Location fields shared by both sequence-weight variants. They are valid only when
         * mGLSeqWeightProgId is positive.
         */
        private int mGLSeqWeightProgId;
        private int mGLSeqWeightUniformHLoc;
        private int mGLSeqWeightUniformImHeightLoc;
        private int mGLSeqWeightUniformImWidthLoc;
        private int mGLSeqWeightUniformOrgTextureLoc;
        private int mGLSeqWeightUniformPrevTexture1Loc;
        private int mGLSeqWeightUniformPrevTexture2Loc;

        /**
         * Ids from loadProgram. A value of 0 or less means the build failed and the matching
         * location fields were not set.
         */
        private int mGLWeightProgId;
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformTextureBottomLoc;
        private int mGLWeightUniformImwidthLoc;
        private int mGLWeightUniformImheightLoc;
        private int mGLWeightUniformHLoc;

        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;

        /**
         * Defaults to five neighbors, matching the 5x5 search window of the weight shader.
         */
        public DenoiseYThreeFrameNlmES3() {
            this(5);
        }

        @Override
        protected boolean isEnvSatisfied(GlInfoBase glInfo) {
            // Three conditions must all hold. GLES 3 is needed because the shaders declare
            // #version 300 es, and API 18 is the first Android level with the GLES 3 bindings. At
            // least four color attachments are needed because the weight shader writes to
            // locations 0 through 3. Returns false if any of the three falls short.
            if (glInfo.getGlVersion() >= 3 && Build.VERSION.SDK_INT >= 18 && glInfo.getMaxNumOfColorAttachment() >= 4)
                return true;
            return false;
        }

        private static final String TAG = "preproc";

        /**
         * Must run on a thread with a current OpenGL ES 3.0 context, because loadProgram and every
         * GLES30 call here act on that context. super.onInit() runs first, then the three programs
         * are built. Each program's locations are looked up only after its id is checked. The
         * gathering program consumes the outputs of the other two, so all three must exist before
         * any frame is drawn.
         */
        @Override
        public void onInit() {
            super.onInit();
            mGLWeightProgId = loadProgram(
                    "#version 300 es" +
                            " \n" +
                            "in vec4 position;\n" +
                            "in vec4 inputTextureCoordinate;\n" +
                            "uniform int imageWidth; \n" +
                            "uniform int imageHeight; \n" +
                            "out vec4 xyCoordLeftHalf;\n" +
                            "out vec4 xCoordRightHalf;\n" +
                            "out vec4 yCoordRightHalf;\n" +
                            "void main()                                                                    \n" +
                            "{                                                                              \n" +
                            "    gl_Position = position;                                                    \n" +
                            "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                            "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                            "    xyCoordLeftHalf = vec4(inputTextureCoordinate.x - 3.0 * imageWidthFactor," +
                            "                          inputTextureCoordinate.x - 2.0 * imageWidthFactor," +
                            "                          inputTextureCoordinate.x - imageWidthFactor," +
                            "                          inputTextureCoordinate.y - imageHeightFactor);" +
                            "   xCoordRightHalf = vec4(inputTextureCoordinate.x," +
                            "                         inputTextureCoordinate.x + imageWidthFactor," +
                            "                         inputTextureCoordinate.x + 2.0 * imageWidthFactor," +
                            "                         inputTextureCoordinate.x + 3.0 * imageWidthFactor);" +
                            "   yCoordRightHalf = vec4(inputTextureCoordinate.y," +
                            "                         inputTextureCoordinate.y + imageHeightFactor," +
                            "                         inputTextureCoordinate.y + 2.0 * imageHeightFactor," +
                            "                         inputTextureCoordinate.y + 3.0 * imageHeightFactor);" +
                            "}",

                    "#version 300 es                                                                              \t\n" +
                            "precision highp float;                                                                    \t\n" +
                            "uniform sampler2D inputImageTexture;                                                          \n" +
                            "uniform float h;                                                                              \n" +
                            "in vec4 xyCoordLeftHalf;                                                                      \n" +
                            "in vec4 xCoordRightHalf;                                                                      \n" +
                            "in vec4 yCoordRightHalf;                                                                      \n" +
                            "layout(location=0) out vec4 outColor1;                                                        \n" +
                            "layout(location=1) out vec4 outColor2;                                                        \n" +
                            "layout(location=2) out vec4 outColor3;                                                        \n" +
                            "layout(location=3) out vec4 outColor4;                                                        \n" +
                            "void main() {                                                                                 \n" +
                            "  float gauss_color_coeff = -65025.0/(81.0 * h) ;                                             \n" +
                            "                                                                                              \n" +
                            "  float e33 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, xyCoordLeftHalf.w)).x;       \n" +
                            "  float e34 = texture(inputImageTexture, vec2(xCoordRightHalf.x, xyCoordLeftHalf.w)).x;       \n" +
                            "  float e35 = texture(inputImageTexture, vec2(xCoordRightHalf.y, xyCoordLeftHalf.w)).x;       \n" +
                            "  float e36 = texture(inputImageTexture, vec2(xCoordRightHalf.z, xyCoordLeftHalf.w)).x;       \n" +
                            "  float e37 = texture(inputImageTexture, vec2(xCoordRightHalf.w, xyCoordLeftHalf.w)).x;       \n" +
                            "  float e41 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.x)).x;       \n" +
                            "  float e42 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.x)).x;       \n" +
                            "  float e43 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.x)).x;       \n" +
                            "  float e44 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.x)).x;       \n" +
                            "  float e45 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.x)).x;       \n" +
                            "  float e46 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.x)).x;       \n" +
                            "  float e47 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.x)).x;       \n" +
                            "  float e51 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.y)).x;       \n" +
                            "  float e52 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.y)).x;       \n" +
                            "  float e53 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.y)).x;       \n" +
                            "  float e54 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.y)).x;       \n" +
                            "  float e55 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.y)).x;       \n" +
                            "  float e56 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.y)).x;       \n" +
                            "  float e57 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.y)).x;       \n" +
                            "  float e61 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.z)).x;       \n" +
                            "  float e62 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.z)).x;       \n" +
                            "  float e63 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.z)).x;       \n" +
                            "  float e64 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.z)).x;       \n" +
                            "  float e65 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.z)).x;       \n" +
                            "  float e66 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.z)).x;       \n" +
                            "  float e67 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.z)).x;       \n" +
                            "  float e71 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.w)).x;       \n" +
                            "  float e72 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.w)).x;       \n" +
                            "  float e73 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.w)).x;       \n" +
                            "  float e74 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.w)).x;       \n" +
                            "  float e75 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.w)).x;       \n" +
                            "  float e76 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.w)).x;       \n" +
                            "  float e77 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.w)).x;       \n" +
                            "                                                                                              \n" +
                            "  float weight_sum = 0.0, weight_max = 0.0;                                                   \n" +
                            "  float color_sum = 0.0;                                                                      \n" +
                            "  float weight;                                                                               \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e34);                                                                   \n" +
                            "  weight += abs(e34 - e35);                                                                   \n" +
                            "  weight += abs(e35 - e36);                                                                   \n" +
                            "  weight += abs(e43 - e44);                                                                   \n" +
                            "  weight += abs(e44 - e45);                                                                   \n" +
                            "  weight += abs(e45 - e46);                                                                   \n" +
                            "  weight += abs(e53 - e54);                                                                   \n" +
                            "  weight += abs(e54 - e55);                                                                   \n" +
                            "  weight += abs(e55 - e56);                                                                   \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                            "  outColor1.r = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e45 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e35);                                                                  \n" +
                            "  weight += abs(e34 - e36);                                                                  \n" +
                            "  weight += abs(e35 - e37);                                                                  \n" +
                            "  weight += abs(e43 - e45);                                                                  \n" +
                            "  weight += abs(e44 - e46);                                                                  \n" +
                            "  weight += abs(e45 - e47);                                                                  \n" +
                            "  weight += abs(e53 - e55);                                                                  \n" +
                            "  weight += abs(e54 - e56);                                                                  \n" +
                            "  weight += abs(e55 - e57);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                            "  outColor1.g = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e46 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e41);                                                                  \n" +
                            "  weight += abs(e34 - e42);                                                                  \n" +
                            "  weight += abs(e35 - e43);                                                                  \n" +
                            "  weight += abs(e43 - e51);                                                                  \n" +
                            "  weight += abs(e44 - e52);                                                                  \n" +
                            "  weight += abs(e45 - e53);                                                                  \n" +
                            "  weight += abs(e53 - e61);                                                                  \n" +
                            "  weight += abs(e54 - e62);                                                                  \n" +
                            "  weight += abs(e55 - e63);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                            "  outColor1.b = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e52 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e42);                                                                  \n" +
                            "  weight += abs(e34 - e43);                                                                  \n" +
                            "  weight += abs(e35 - e44);                                                                  \n" +
                            "  weight += abs(e43 - e52);                                                                  \n" +
                            "  weight += abs(e44 - e53);                                                                  \n" +
                            "  weight += abs(e45 - e54);                                                                  \n" +
                            "  weight += abs(e53 - e62);                                                                  \n" +
                            "  weight += abs(e54 - e63);                                                                  \n" +
                            "  weight += abs(e55 - e64);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                            "  outColor1.a = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e53 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e43);                                                                  \n" +
                            "  weight += abs(e34 - e44);                                                                  \n" +
                            "  weight += abs(e35 - e45);                                                                  \n" +
                            "  weight += abs(e43 - e53);                                                                  \n" +
                            "  weight += abs(e44 - e54);                                                                  \n" +
                            "  weight += abs(e45 - e55);                                                                  \n" +
                            "  weight += abs(e53 - e63);                                                                  \n" +
                            "  weight += abs(e54 - e64);                                                                  \n" +
                            "  weight += abs(e55 - e65);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                            "  outColor2.r = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e54 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e44);                                                                  \n" +
                            "  weight += abs(e34 - e45);                                                                  \n" +
                            "  weight += abs(e35 - e46);                                                                  \n" +
                            "  weight += abs(e43 - e54);                                                                  \n" +
                            "  weight += abs(e44 - e55);                                                                  \n" +
                            "  weight += abs(e45 - e56);                                                                  \n" +
                            "  weight += abs(e53 - e64);                                                                  \n" +
                            "  weight += abs(e54 - e65);                                                                  \n" +
                            "  weight += abs(e55 - e66);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                            "  outColor2.g = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e55 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e45);                                                                  \n" +
                            "  weight += abs(e34 - e46);                                                                  \n" +
                            "  weight += abs(e35 - e47);                                                                  \n" +
                            "  weight += abs(e43 - e55);                                                                  \n" +
                            "  weight += abs(e44 - e56);                                                                  \n" +
                            "  weight += abs(e45 - e57);                                                                  \n" +
                            "  weight += abs(e53 - e65);                                                                  \n" +
                            "  weight += abs(e54 - e66);                                                                  \n" +
                            "  weight += abs(e55 - e67);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                            "  outColor2.b = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e56 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e51);                                                                  \n" +
                            "  weight += abs(e34 - e52);                                                                  \n" +
                            "  weight += abs(e35 - e53);                                                                  \n" +
                            "  weight += abs(e43 - e61);                                                                  \n" +
                            "  weight += abs(e44 - e62);                                                                  \n" +
                            "  weight += abs(e45 - e63);                                                                  \n" +
                            "  weight += abs(e53 - e71);                                                                  \n" +
                            "  weight += abs(e54 - e72);                                                                  \n" +
                            "  weight += abs(e55 - e73);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                            "  outColor2.a = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e62 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e52);                                                                  \n" +
                            "  weight += abs(e34 - e53);                                                                  \n" +
                            "  weight += abs(e35 - e54);                                                                  \n" +
                            "  weight += abs(e43 - e62);                                                                  \n" +
                            "  weight += abs(e44 - e63);                                                                  \n" +
                            "  weight += abs(e45 - e64);                                                                  \n" +
                            "  weight += abs(e53 - e72);                                                                  \n" +
                            "  weight += abs(e54 - e73);                                                                  \n" +
                            "  weight += abs(e55 - e74);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                            "  outColor3.r = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e63 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e53);                                                                  \n" +
                            "  weight += abs(e34 - e54);                                                                  \n" +
                            "  weight += abs(e35 - e55);                                                                  \n" +
                            "  weight += abs(e43 - e63);                                                                  \n" +
                            "  weight += abs(e44 - e64);                                                                  \n" +
                            "  weight += abs(e45 - e65);                                                                  \n" +
                            "  weight += abs(e53 - e73);                                                                  \n" +
                            "  weight += abs(e54 - e74);                                                                  \n" +
                            "  weight += abs(e55 - e75);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                            "  outColor3.g = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e64 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e54);                                                                  \n" +
                            "  weight += abs(e34 - e55);                                                                  \n" +
                            "  weight += abs(e35 - e56);                                                                  \n" +
                            "  weight += abs(e43 - e64);                                                                  \n" +
                            "  weight += abs(e44 - e65);                                                                  \n" +
                            "  weight += abs(e45 - e66);                                                                  \n" +
                            "  weight += abs(e53 - e74);                                                                  \n" +
                            "  weight += abs(e54 - e75);                                                                  \n" +
                            "  weight += abs(e55 - e76);                                                                  \n" +
                            "  weight = exp( weight * weight * gauss_color_coeff);              \n" +
                            "  outColor3.b = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e65 * weight;                                                                  \n" +
                            "                                                                                              \n" +
                            "  weight  = abs(e33 - e55);                                                                  \n" +
                            "  weight += abs(e34 - e56);                                                                  \n" +
                            "  weight += abs(e35 - e57);                                                                  \n" +
                            "  weight += abs(e43 - e65);                                                                  \n" +
                            "  weight += abs(e44 - e66);                                                                  \n" +
                            "  weight += abs(e45 - e67);                                                                  \n" +
                            "  weight += abs(e53 - e75);                                                                  \n" +
                            "  weight += abs(e54 - e76);                                                                  \n" +
                            "  weight += abs(e55 - e77);                                                                  \n" +
                            "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                            "  outColor3.a = weight;                                                                       \n" +
                            "  weight_sum += weight;                                                                       \n" +
                            "  color_sum += e66 * weight;                                                                  \n" +
                            "  float wmax1 = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));            \n" +
                            "  float wmax2 = max(max(outColor2.x, outColor2.y), max(outColor2.z, outColor2.w));            \n" +
                            "  float wmax3 = max(max(outColor3.x, outColor3.y), max(outColor3.z, outColor3.w));            \n" +
                            "  float wmax = max(wmax1, max(wmax2, wmax3));                                                 \n" +
                            "  outColor4 = vec4(color_sum, weight_sum, wmax, 1.0);                                         \n" +
                            "}                                                                                             \n"
            );

            // A non-positive id is treated as a failed build. The locations are then not looked up
            // and keep their previous values, which are 0 on the first call and 0 is a real
            // location to GL. The weight program must not be drawn with after this error.
            if (mGLWeightProgId <= 0) {
                Log.e(TAG, "WeightProgId error");
            } else {
                // Attribute names shared by all three programs. A program whose shader drops one
                // returns -1 here.
                mGLWeightAttribPositionLoc = GLES30.glGetAttribLocation(mGLWeightProgId, "position");
                mGLWeightAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLWeightProgId, "inputTextureCoordinate");
                mGLWeightUniformTextureLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "inputImageTexture");
                // imageWidth and imageHeight are ints in the shader, so they must be set with
                // glUniform1i, because a float setter raises GL_INVALID_OPERATION. They must be
                // nonzero: the shader divides 1.0 by them. With width 640, one step is 1/640 =
                // 0.0015625, so x - 3 texels is x - 0.0046875.
                mGLWeightUniformImwidthLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageWidth");
                mGLWeightUniformImheightLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageHeight");
                // h is a float uniform and must be positive. It sets how fast weights fall with
                // patch distance (see the weight shader).
                mGLWeightUniformHLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "h");
            }

            mGLColorSumProgId = loadProgram(
                    "#version 300 es" +
                            " \n" +
                            "in vec4 position;\n" +
                            "in vec4 inputTextureCoordinate;\n" +
                            "uniform int imageWidth; \n" +
                            "uniform int imageHeight; \n" +
                            "out vec4 coord1;\n" +
                            "out vec4 coord2;\n" +
                            "void main()                                                                    \n" +
                            "{                                                                              \n" +
                            "    gl_Position = position;                                                    \n" +
                            "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                            "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                            "    coord1 = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor," +
                            "                 inputTextureCoordinate.x - imageWidthFactor," +
                            "                 inputTextureCoordinate.x," +
                            "                 inputTextureCoordinate.x + imageWidthFactor);" +
                            "    coord2 = vec4(inputTextureCoordinate.x + 2.0 * imageWidthFactor," +
                            "                 inputTextureCoordinate.y - 2.0 * imageHeightFactor," +
                            "                 inputTextureCoordinate.y - imageHeightFactor," +
                            "                 inputTextureCoordinate.y);" +
                            "}",

                    "#version 300 es                                                                              \n" +
                            "precision highp float;                                                                       \n" +
                            "in vec4 coord1;                                                                              \n" +
                            "in vec4 coord2;                                                                              \n" +
                            "uniform sampler2D inputImageTexture;                                                         \n" +
                            "uniform sampler2D weightTexture1;                                                            \n" +
                            "uniform sampler2D weightTexture2;                                                            \n" +
                            "uniform sampler2D weightTexture3;                                                            \n" +
                            "uniform sampler2D rbResult;                                                                  \n" +
                            "uniform sampler2D rbSequence;" +
                            "layout(location=0) out vec4 outColor;                                                        \n" +
                            "void main() {                                                                                \n" +
                            "  float weight_sum = 0.0;                                                                    \n" +
                            "  float color_sum = 0.0;                                                                     \n" +
                            "  vec4 weight1, weight2, weight3;                                                            \n" +
                            "  weight1.x = texture(weightTexture3, vec2(coord1.x, coord2.y)).a;                           \n" +
                            "  weight1.y = texture(weightTexture3, vec2(coord1.y, coord2.y)).b;                           \n" +
                            "  weight1.z = texture(weightTexture3, vec2(coord1.z, coord2.y)).g;                           \n" +
                            "  weight1.w = texture(weightTexture3, vec2(coord1.w, coord2.y)).r;                           \n" +
                            "  weight2.x = texture(weightTexture2, vec2(coord2.x, coord2.y)).a;                           \n" +
                            "  weight2.y = texture(weightTexture2, vec2(coord1.x, coord2.z)).b;                           \n" +
                            "  weight2.z = texture(weightTexture2, vec2(coord1.y, coord2.z)).g;                           \n" +
                            "  weight2.w = texture(weightTexture2, vec2(coord1.z, coord2.z)).r;                           \n" +
                            "  weight3.x = texture(weightTexture1, vec2(coord1.w, coord2.z)).a;                           \n" +
                            "  weight3.y = texture(weightTexture1, vec2(coord2.x, coord2.z)).b;                           \n" +
                            "  weight3.z = texture(weightTexture1, vec2(coord1.x, coord2.w)).g;                           \n" +
                            "  weight3.w = texture(weightTexture1, vec2(coord1.y, coord2.w)).r;                           \n" +
                            "                                                                                             \n" +
                            "  vec4 illum1, illum2, illum3;                                                               \n" +
                            "  illum1.x = texture(inputImageTexture, vec2(coord1.x, coord2.y)).x;                         \n" +
                            "  illum1.y = texture(inputImageTexture, vec2(coord1.y, coord2.y)).x;                         \n" +
                            "  illum1.z = texture(inputImageTexture, vec2(coord1.z, coord2.y)).x;                         \n" +
                            "  illum1.w = texture(inputImageTexture, vec2(coord1.w, coord2.y)).x;                         \n" +
                            "  illum2.x = texture(inputImageTexture, vec2(coord2.x, coord2.y)).x;                         \n" +
                            "  illum2.y = texture(inputImageTexture, vec2(coord1.x, coord2.z)).x;                         \n" +
                            "  illum2.z = texture(inputImageTexture, vec2(coord1.y, coord2.z)).x;                         \n" +
                            "  illum2.w = texture(inputImageTexture, vec2(coord1.z, coord2.z)).x;                         \n" +
                            "  illum3.x = texture(inputImageTexture, vec2(coord1.w, coord2.z)).x;                         \n" +
                            "  illum3.y = texture(inputImageTexture, vec2(coord2.x, coord2.z)).x;                         \n" +
                            "  illum3.z = texture(inputImageTexture, vec2(coord1.x, coord2.w)).x;                         \n" +
                            "  illum3.w = texture(inputImageTexture, vec2(coord1.y, coord2.w)).x;                         \n" +
                            "                                                                                             \n" +
                            "  weight_sum  = weight1.x + weight1.y + weight1.z + weight1.w;                               \n" +
                            "  weight_sum += weight2.x + weight2.y + weight2.z + weight2.w;                               \n" +
                            "  weight_sum += weight3.x + weight3.y + weight3.z + weight3.w;                               \n" +
                            "  color_sum  = dot(weight1, illum1);                                                         \n" +
                            "  color_sum += dot(weight2, illum2);                                                         \n" +
                            "  color_sum += dot(weight3, illum3);                                                         \n" +
                            "  vec4 w = texture(rbResult, vec2(coord1.z, coord2.w));                                      \n" +
                            "  color_sum += w.x;                                                                          \n" +
                            "  weight_sum += w.y;                                                                         \n" +
                            "  vec4 seqRes = texture(rbSequence, vec2(coord1.z, coord2.w));                               \n" +
                            "  color_sum += seqRes.y;                                                                     \n" +
                            "  weight_sum += seqRes.x;                                                                    \n" +
                            "  float wmax14 = max(max(weight1.x, weight1.y), max(weight1.z, weight1.w));                  \n" +
                            "  float wmax58 = max(max(weight2.x, weight2.y), max(weight2.z, weight2.w));                  \n" +
                            "  float wmax92 = max(max(weight3.x, weight3.y), max(weight3.z, weight3.w));                  \n" +
                            "  float wmax = max(max(wmax14, wmax58), max(wmax92, w.z));                                   \n" +
                            "  wmax = max(wmax, seqRes.z);                                                                \n" +
                            "  wmax = weight_sum < 1e-8 ? (wmax + 1.0) / 2.0 : wmax;                                      \n" +
                            "  weight_sum += wmax;                                                                        \n" +
                            "  color_sum  += texture(inputImageTexture, vec2(coord1.z, coord2.w)).x * wmax ;              \n" +
                            "  float YAv = color_sum / weight_sum;                                                        \n" +
                            "                                                                                             \n" +
                            "  outColor = vec4(YAv, YAv, YAv, YAv);                                        \t\t       \n" +
                            "}                                                                                            \n"
            );

            // Same failure rule as the weight program. The gathering locations stay at their
            // previous values when the build fails.
            if (mGLColorSumProgId <= 0) {
                Log.e(TAG, "ColorSumProgId error");
            } else {
                mGLColorSumAttribPositionLoc = GLES30.glGetAttribLocation(mGLColorSumProgId, "position");
                mGLColorSumAttribTextueCoordLoc = GLES30.glGetAttribLocation(mGLColorSumProgId, "inputTextureCoordinate");
                // This sampler supplies both the neighbor lumas paired with the gathered weights
                // and the center luma. It must be the same image the weight pass read, so each
                // weight is paired with the luma it was computed from.
                mGLColorSumUniformOrgTexTopLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "inputImageTexture");
                // weightTexture1 must hold outColor1 of the weight pass: shifts (+1, 0), (+2, 0),
                // (-2, +1) and (-1, +1) in r, g, b and a.
                mGLColorSumUniformWgtTex1Loc = GLES30.glGetUniformLocation(mGLColorSumProgId, "weightTexture1");
                // weightTexture2 must hold outColor2: shifts (0, +1), (+1, +1), (+2, +1) and (-2,
                // +2) in r, g, b and a.
                mGLColorSumUniformWgtTex2Loc = GLES30.glGetUniformLocation(mGLColorSumProgId, "weightTexture2");
                // weightTexture3 must hold outColor3: shifts (-1, +2), (0, +2), (+1, +2) and (+2,
                // +2) in r, g, b and a.
                mGLColorSumUniformWgtTex3Loc = GLES30.glGetUniformLocation(mGLColorSumProgId, "weightTexture3");
                // Sets the ±1 and ±2 texel steps used to read the neighbor weights. It must equal
                // the size of the weight textures, or the reads land between texels and pick up
                // weights that do not point at this pixel.
                mGLColorSumUniformImwidthLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageWidth");
                mGLColorSumUniformImheightLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageHeight");
                // Location of the rbResult sampler, which must hold the weight pass's fourth
                // output. It is read only at this pixel, as (color sum, weight sum, max weight).
                mGLColorSumUniformHalfResLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "rbResult");
                // Location of the rbSequence sampler, which must hold the sequence-weight output.
                // It is read only at this pixel, as (weight sum, color sum, max weight), the
                // reverse of rbResult in its first two components.
                mGLColorSumUniformSeqResLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "rbSequence");
            }
            // mNumNeighbors is 5 and nothing in this file assigns it, so the five-shift program is
            // the one built. The other branch runs only if the field holds a different value when
            // onInit runs. Both programs declare the same attribute and uniform names, which the
            // single set of lookups after this branch depends on.
            if (mNumNeighbors == 5) {
                mGLSeqWeightProgId = loadProgram(
                        "#version 300 es\n" +
                        "in vec4 position;\n" +
                        "in vec4 inputTextureCoordinate;\n" +
                        "uniform int width;" +
                        "uniform int height;" +
                        "out vec4 textureCoordinate01;" +
                        "out vec4 textureCoordinate02;" +
                        "out vec4 textureCoordinate03;" +
                        "out vec4 textureCoordinate04;" +
                        "out vec4 textureCoordinate05;" +
                        "out vec4 textureCoordinate06;" +
                        "out vec4 textureCoordinate07;" +
                        "out vec4 textureCoordinate08;" +
                        "out vec4 textureCoordinate09;" +
                        "out vec4 textureCoordinate10;" +
                        "out vec4 textureCoordinate11;" +
                        "void main() {" +
                        "  gl_Position = position;" +
                        "  float widthFactor = 1.0 / float(width);" +
                        "  float heightFactor = 1.0 / float(height);" +
                        "  float x = inputTextureCoordinate.x;" +
                        "  float y = inputTextureCoordinate.y;" +
                        "  float y01 = y - heightFactor;" +
                        "  float y02 = y - 2.0 * heightFactor;" +
                        "  float y1 = y + heightFactor;" +
                        "  float y2 = y + 2.0 * heightFactor;" +
                        "  float x01 = x - widthFactor;" +
                        "  float x02 = x - 2.0 * widthFactor;" +
                        "  float x1 = x + widthFactor;" +
                        "  float x2 = x + 2.0 * widthFactor;" +
                        "  textureCoordinate01 = vec4(x01, y02, x, y02);" +
                        "  textureCoordinate02 = vec4(x1, y02, x02, y01);" +
                        "  textureCoordinate03 = vec4(x01, y01, x, y01);" +
                        "  textureCoordinate04 = vec4(x1, y01, x2, y01);" +
                        "  textureCoordinate05 = vec4(x02, y, x01, y);" +
                        "  textureCoordinate06 = vec4(x, y, x1, y);" +
                        "  textureCoordinate07 = vec4(x2, y, x02, y1);" +
                        "  textureCoordinate08 = vec4(x01, y1, x, y1);" +
                        "  textureCoordinate09 = vec4(x1, y1, x2, y1);" +
                        "  textureCoordinate10 = vec4(x01, y2, x, y2);" +
                        "  textureCoordinate11 = vec4(x1, y2, 0.0, 0.0);" +
                        "}",
                        "#version 300 es \n" +
                                "precision highp float;" +
                                "in vec4 textureCoordinate01;" +
                                "in vec4 textureCoordinate02;" +
                                "in vec4 textureCoordinate03;" +
                                "in vec4 textureCoordinate04;" +
                                "in vec4 textureCoordinate05;" +
                                "in vec4 textureCoordinate06;" +
                                "in vec4 textureCoordinate07;" +
                                "in vec4 textureCoordinate08;" +
                                "in vec4 textureCoordinate09;" +
                                "in vec4 textureCoordinate10;" +
                                "in vec4 textureCoordinate11;" +
                                "uniform float h;" +
                                "uniform sampler2D orgTex;" +
                                "uniform sampler2D framePrev1;" +
                                "uniform sampler2D framePrev2;" +
                                "layout(location = 0) out vec4 fragColor;" +
                                "void main() {" +
                                "    float c22 = texture(orgTex, textureCoordinate03.xy).x;" +
                                "    float c23 = texture(orgTex, textureCoordinate03.zw).x;" +
                                "    float c24 = texture(orgTex, textureCoordinate04.xy).x;" +
                                "    float c32 = texture(orgTex, textureCoordinate05.zw).x;" +
                                "    float c33 = texture(orgTex, textureCoordinate06.xy).x;" +
                                "    float c34 = texture(orgTex, textureCoordinate06.zw).x;" +
                                "    float c42 = texture(orgTex, textureCoordinate08.xy).x;" +
                                "    float c43 = texture(orgTex, textureCoordinate08.zw).x;" +
                                "    float c44 = texture(orgTex, textureCoordinate09.xy).x;" +
                                "                                                          " +
                                "    float f12 = texture(framePrev1, textureCoordinate01.xy).x;" +
                                "    float f13 = texture(framePrev1, textureCoordinate01.zw).x;" +
                                "    float f14 = texture(framePrev1, textureCoordinate02.xy).x;" +
                                "    float f21 = texture(framePrev1, textureCoordinate02.zw).x;" +
                                "    float f22 = texture(framePrev1, textureCoordinate03.xy).x;" +
                                "    float f23 = texture(framePrev1, textureCoordinate03.zw).x;" +
                                "    float f24 = texture(framePrev1, textureCoordinate04.xy).x;" +
                                "    float f25 = texture(framePrev1, textureCoordinate04.zw).x;" +
                                "    float f31 = texture(framePrev1, textureCoordinate05.xy).x;" +
                                "    float f32 = texture(framePrev1, textureCoordinate05.zw).x;" +
                                "    float f33 = texture(framePrev1, textureCoordinate06.xy).x;" +
                                "    float f34 = texture(framePrev1, textureCoordinate06.zw).x;" +
                                "    float f35 = texture(framePrev1, textureCoordinate07.xy).x;" +
                                "    float f41 = texture(framePrev1, textureCoordinate07.zw).x;" +
                                "    float f42 = texture(framePrev1, textureCoordinate08.xy).x;" +
                                "    float f43 = texture(framePrev1, textureCoordinate08.zw).x;" +
                                "    float f44 = texture(framePrev1, textureCoordinate09.xy).x;" +
                                "    float f45 = texture(framePrev1, textureCoordinate09.zw).x;" +
                                "    float f52 = texture(framePrev1, textureCoordinate10.xy).x;" +
                                "    float f53 = texture(framePrev1, textureCoordinate10.zw).x;" +
                                "    float f54 = texture(framePrev1, textureCoordinate11.xy).x;" +
                                "                                                              " +
                                "    float weight_sum = 0.0, weight_max = 100.0;" +
                                "    float color_sum = 0.0;" +
                                "    float weight;" +
                                "    float gauss_color_coeff = -65025.0/(81.0 * h) ;" +
                                "                                                   " +
                                "    weight  = abs(c22 - f22); weight += abs(c23 - f23); weight += abs(c24 - f24);" +
                                "    weight += abs(c32 - f32); weight += abs(c33 - f33); weight += abs(c34 - f34);" +
                                "    weight += abs(c42 - f42); weight += abs(c43 - f43); weight += abs(c44 - f44);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f33 * weight;" +
                                "    weight_max = weight;" +
                                "    " +
                                "    weight  = abs(c22 - f12); weight += abs(c23 - f13); weight += abs(c24 - f14);" +
                                "    weight += abs(c32 - f22); weight += abs(c33 - f23); weight += abs(c34 - f24);" +
                                "    weight += abs(c42 - f32); weight += abs(c43 - f33); weight += abs(c44 - f34);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f23 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "    weight  = abs(c22 - f32); weight += abs(c23 - f33); weight += abs(c24 - f34);" +
                                "    weight += abs(c32 - f42); weight += abs(c33 - f43); weight += abs(c34 - f44);" +
                                "    weight += abs(c42 - f52); weight += abs(c43 - f53); weight += abs(c44 - f54);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f43 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "   weight  = abs(c22 - f21); weight += abs(c23 - f22); weight += abs(c24 - f23);" +
                                "    weight += abs(c32 - f31); weight += abs(c33 - f32); weight += abs(c34 - f33);" +
                                "    weight += abs(c42 - f41); weight += abs(c43 - f42); weight += abs(c44 - f43);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f32 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "     " +
                                "    weight  = abs(c22 - f23); weight += abs(c23 - f24); weight += abs(c24 - f25);" +
                                "    weight += abs(c32 - f33); weight += abs(c33 - f34); weight += abs(c34 - f35);" +
                                "    weight += abs(c42 - f43); weight += abs(c43 - f44); weight += abs(c44 - f45);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f34 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "          " +
                                "    f12 = texture(framePrev2, textureCoordinate01.xy).x;" +
                                "    f13 = texture(framePrev2, textureCoordinate01.zw).x;" +
                                "    f14 = texture(framePrev2, textureCoordinate02.xy).x;" +
                                "    f21 = texture(framePrev2, textureCoordinate02.zw).x;" +
                                "    f22 = texture(framePrev2, textureCoordinate03.xy).x;" +
                                "    f23 = texture(framePrev2, textureCoordinate03.zw).x;" +
                                "    f24 = texture(framePrev2, textureCoordinate04.xy).x;" +
                                "    f25 = texture(framePrev2, textureCoordinate04.zw).x;" +
                                "    f31 = texture(framePrev2, textureCoordinate05.xy).x;" +
                                "    f32 = texture(framePrev2, textureCoordinate05.zw).x;" +
                                "    f33 = texture(framePrev2, textureCoordinate06.xy).x;" +
                                "    f34 = texture(framePrev2, textureCoordinate06.zw).x;" +
                                "    f35 = texture(framePrev2, textureCoordinate07.xy).x;" +
                                "    f41 = texture(framePrev2, textureCoordinate07.zw).x;" +
                                "    f42 = texture(framePrev2, textureCoordinate08.xy).x;" +
                                "    f43 = texture(framePrev2, textureCoordinate08.zw).x;" +
                                "    f44 = texture(framePrev2, textureCoordinate09.xy).x;" +
                                "    f45 = texture(framePrev2, textureCoordinate09.zw).x;" +
                                "    f52 = texture(framePrev2, textureCoordinate10.xy).x;" +
                                "    f53 = texture(framePrev2, textureCoordinate10.zw).x;" +
                                "    f54 = texture(framePrev2, textureCoordinate11.xy).x;" +
                                "    weight  = abs(c22 - f22); weight += abs(c23 - f23); weight += abs(c24 - f24);" +
                                "    weight += abs(c32 - f32); weight += abs(c33 - f33); weight += abs(c34 - f34);" +
                                "    weight += abs(c42 - f42); weight += abs(c43 - f43); weight += abs(c44 - f44);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f33 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "    weight  = abs(c22 - f12); weight += abs(c23 - f13); weight += abs(c24 - f14);" +
                                "    weight += abs(c32 - f22); weight += abs(c33 - f23); weight += abs(c34 - f24);" +
                                "    weight += abs(c42 - f32); weight += abs(c43 - f33); weight += abs(c44 - f34);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f23 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "    weight  = abs(c22 - f32); weight += abs(c23 - f33); weight += abs(c24 - f34);" +
                                "    weight += abs(c32 - f42); weight += abs(c33 - f43); weight += abs(c34 - f44);" +
                                "    weight += abs(c42 - f52); weight += abs(c43 - f53); weight += abs(c44 - f54);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f43 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "   weight  = abs(c22 - f21); weight += abs(c23 - f22); weight += abs(c24 - f23);" +
                                "    weight += abs(c32 - f31); weight += abs(c33 - f32); weight += abs(c34 - f33);" +
                                "    weight += abs(c42 - f41); weight += abs(c43 - f42); weight += abs(c44 - f43);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f32 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "     " +
                                "    weight  = abs(c22 - f23); weight += abs(c23 - f24); weight += abs(c24 - f25);" +
                                "    weight += abs(c32 - f33); weight += abs(c33 - f34); weight += abs(c34 - f35);" +
                                "    weight += abs(c42 - f43); weight += abs(c43 - f44); weight += abs(c44 - f45);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f34 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);" +
                                "}"
                );
            } else {
                // Nine-shift variant. The current 3x3 patch is compared with previous-frame
                // patches at every shift in -1..+1 on both axes, with centers f22 through f44, so
                // all 25 samples of the 5x5 neighborhood are read from each previous frame. Here
                // the vertex stage passes only the center plus four x and four y positions, and
                // the fragment stage assembles the 25 sample positions itself. Frame order,
                // coefficient and output layout are the same as in the five-shift program, but
                // there are 18 weights, so weight_sum reaches 18.
                mGLSeqWeightProgId = loadProgram(
                        "#version 300 es\n" +
                        "in vec4 position;\n" +
                        "in vec4 inputTextureCoordinate;\n" +
                        "uniform int width;" +
                        "uniform int height;" +
                        "out vec2 texCoordinate;" +
                        "out vec4 xCoordinate;" +
                        "out vec4 yCoordinate;" +
                        "void main() {" +
                        "  gl_Position = position;" +
                        "  float widthFactor = 1.0 / float(width);" +
                        "  float heightFactor = 1.0 / float(height);" +
                        "  float x = inputTextureCoordinate.x;" +
                        "  float y = inputTextureCoordinate.y;" +
                        "  yCoordinate = vec4(y - 2.0 * heightFactor, y - heightFactor, y + heightFactor, y + 2.0 * heightFactor);" +
                        "  xCoordinate = vec4(x - 2.0 * widthFactor, x - widthFactor, x + widthFactor, x + 2.0 * widthFactor);" +
                        "  texCoordinate = inputTextureCoordinate.xy;" +
                        "}",
                        "#version 300 es \n" +
                                "precision highp float;" +
                                "in vec2 texCoordinate;" +
                                "in vec4 xCoordinate;" +
                                "in vec4 yCoordinate;" +
                                "uniform float h;" +
                                "uniform sampler2D orgTex;" +
                                "uniform sampler2D framePrev1;" +
                                "uniform sampler2D framePrev2;" +
                                "layout(location = 0) out vec4 fragColor;" +
                                "void main() {" +
                                "    float x02 = xCoordinate.x;" +
                                "    float x01 = xCoordinate.y;" +
                                "    float x   = texCoordinate.x;" +
                                "    float x1  = xCoordinate.z;" +
                                "    float x2  = xCoordinate.w;" +
                                "    float y02 = yCoordinate.x;" +
                                "    float y01 = yCoordinate.y;" +
                                "    float y   = texCoordinate.y;" +
                                "    float y1  = yCoordinate.z;" +
                                "    float y2  = yCoordinate.w;" +
                                "    float c22 = texture(orgTex, vec2(x01, y01)).x;" +
                                "    float c23 = texture(orgTex, vec2(x  , y01)).x;" +
                                "    float c24 = texture(orgTex, vec2(x1 , y01)).x;" +
                                "    float c32 = texture(orgTex, vec2(x01, y  )).x;" +
                                "    float c33 = texture(orgTex, vec2(x  , y  )).x;" +
                                "    float c34 = texture(orgTex, vec2(x1 , y  )).x;" +
                                "    float c42 = texture(orgTex, vec2(x01, y1 )).x;" +
                                "    float c43 = texture(orgTex, vec2(x  , y1 )).x;" +
                                "    float c44 = texture(orgTex, vec2(x1 , y1 )).x;" +
                                "                                                          " +
                                "    float f11 = texture(framePrev1, vec2(x02, y02)).x;" +
                                "    float f12 = texture(framePrev1, vec2(x01, y02)).x;" +
                                "    float f13 = texture(framePrev1, vec2(x,   y02)).x;" +
                                "    float f14 = texture(framePrev1, vec2(x1,  y02)).x;" +
                                "    float f15 = texture(framePrev1, vec2(x2,  y02)).x;" +
                                "    float f21 = texture(framePrev1, vec2(x02, y01)).x;" +
                                "    float f22 = texture(framePrev1, vec2(x01, y01)).x;" +
                                "    float f23 = texture(framePrev1, vec2(x,   y01)).x;" +
                                "    float f24 = texture(framePrev1, vec2(x1,  y01)).x;" +
                                "    float f25 = texture(framePrev1, vec2(x2,  y01)).x;" +
                                "    float f31 = texture(framePrev1, vec2(x02, y)).x;" +
                                "    float f32 = texture(framePrev1, vec2(x01, y)).x;" +
                                "    float f33 = texture(framePrev1, vec2(x,   y)).x;" +
                                "    float f34 = texture(framePrev1, vec2(x1,  y)).x;" +
                                "    float f35 = texture(framePrev1, vec2(x2,  y)).x;" +
                                "    float f41 = texture(framePrev1, vec2(x02, y1)).x;" +
                                "    float f42 = texture(framePrev1, vec2(x01, y1)).x;" +
                                "    float f43 = texture(framePrev1, vec2(x,   y1)).x;" +
                                "    float f44 = texture(framePrev1, vec2(x1,  y1)).x;" +
                                "    float f45 = texture(framePrev1, vec2(x2,  y1)).x;" +
                                "    float f51 = texture(framePrev1, vec2(x02, y2)).x;" +
                                "    float f52 = texture(framePrev1, vec2(x01, y2)).x;" +
                                "    float f53 = texture(framePrev1, vec2(x,   y2)).x;" +
                                "    float f54 = texture(framePrev1, vec2(x1,  y2)).x;" +
                                "    float f55 = texture(framePrev1, vec2(x2,  y2)).x;" +
                                "                                                              " +
                                "    float weight_sum = 0.0, weight_max = 100.0;" +
                                "    float color_sum = 0.0;" +
                                "    float weight;" +
                                "    float gauss_color_coeff = -65025.0/(81.0 * h) ;" +
                                "                                                   " +
                                "    weight  = abs(c22 - f11) + abs(c23 - f12) + abs(c24 - f13);" +
                                "    weight += abs(c32 - f21) + abs(c33 - f22) + abs(c34 - f23);" +
                                "    weight += abs(c42 - f31) + abs(c43 - f32) + abs(c44 - f33);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f22 * weight;" +
                                "    weight_max = weight;" +
                                "                                                   " +
                                "    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);" +
                                "    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);" +
                                "    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f23 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "                                         " +
                                "    weight  = abs(c22 - f13) + abs(c23 - f14) + abs(c24 - f15);" +
                                "    weight += abs(c32 - f23) + abs(c33 - f24) + abs(c34 - f25);" +
                                "    weight += abs(c42 - f33) + abs(c43 - f34) + abs(c44 - f35);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f24 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "   weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);" +
                                "    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);" +
                                "    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f32 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "                                         " +
                                "    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);" +
                                "    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);" +
                                "    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f33 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "     " +
                                "    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);" +
                                "    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);" +
                                "    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f34 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "           " +
                                "  weight  = abs(c22 - f31) + abs(c23 - f32) + abs(c24 - f33);" +
                                "    weight += abs(c32 - f41) + abs(c33 - f42) + abs(c34 - f43);" +
                                "    weight += abs(c42 - f51) + abs(c43 - f52) + abs(c44 - f53);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f42 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);" +
                                "    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);" +
                                "    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f43 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "      " +
                                "   weight  = abs(c22 - f33) + abs(c23 - f34) + abs(c24 - f35);" +
                                "    weight += abs(c32 - f43) + abs(c33 - f44) + abs(c34 - f45);" +
                                "    weight += abs(c42 - f53) + abs(c43 - f54) + abs(c44 - f55);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f44 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "          " +
                                "    f11 = texture(framePrev2, vec2(x02, y02)).x;" +
                                "    f12 = texture(framePrev2, vec2(x01, y02)).x;" +
                                "    f13 = texture(framePrev2, vec2(x,   y02)).x;" +
                                "    f14 = texture(framePrev2, vec2(x1,  y02)).x;" +
                                "    f15 = texture(framePrev2, vec2(x2,  y02)).x;" +
                                "    f21 = texture(framePrev2, vec2(x02, y01)).x;" +
                                "    f22 = texture(framePrev2, vec2(x01, y01)).x;" +
                                "    f23 = texture(framePrev2, vec2(x,   y01)).x;" +
                                "    f24 = texture(framePrev2, vec2(x1,  y01)).x;" +
                                "    f25 = texture(framePrev2, vec2(x2,  y01)).x;" +
                                "    f31 = texture(framePrev2, vec2(x02, y)).x;" +
                                "    f32 = texture(framePrev2, vec2(x01, y)).x;" +
                                "    f33 = texture(framePrev2, vec2(x,   y)).x;" +
                                "    f34 = texture(framePrev2, vec2(x1,  y)).x;" +
                                "    f35 = texture(framePrev2, vec2(x2,  y)).x;" +
                                "    f41 = texture(framePrev2, vec2(x02, y1)).x;" +
                                "    f42 = texture(framePrev2, vec2(x01, y1)).x;" +
                                "    f43 = texture(framePrev2, vec2(x,   y1)).x;" +
                                "    f44 = texture(framePrev2, vec2(x1,  y1)).x;" +
                                "    f45 = texture(framePrev2, vec2(x2,  y1)).x;" +
                                "    f51 = texture(framePrev2, vec2(x02, y2)).x;" +
                                "    f52 = texture(framePrev2, vec2(x01, y2)).x;" +
                                "    f53 = texture(framePrev2, vec2(x,   y2)).x;" +
                                "    f54 = texture(framePrev2, vec2(x1,  y2)).x;" +
                                "    f55 = texture(framePrev2, vec2(x2,  y2)).x;" +
                                "                                                              " +
                                "    weight  = abs(c22 - f11) + abs(c23 - f12) + abs(c24 - f13);" +
                                "    weight += abs(c32 - f21) + abs(c33 - f22) + abs(c34 - f23);" +
                                "    weight += abs(c42 - f31) + abs(c43 - f32) + abs(c44 - f33);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f22 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "                                                   " +
                                "    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);" +
                                "    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);" +
                                "    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f23 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "                                         " +
                                "    weight  = abs(c22 - f13) + abs(c23 - f14) + abs(c24 - f15);" +
                                "    weight += abs(c32 - f23) + abs(c33 - f24) + abs(c34 - f25);" +
                                "    weight += abs(c42 - f33) + abs(c43 - f34) + abs(c44 - f35);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f24 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "   weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);" +
                                "    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);" +
                                "    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f32 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "                                         " +
                                "    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);" +
                                "    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);" +
                                "    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f33 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "     " +
                                "    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);" +
                                "    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);" +
                                "    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f34 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "           " +
                                "  weight  = abs(c22 - f31) + abs(c23 - f32) + abs(c24 - f33);" +
                                "    weight += abs(c32 - f41) + abs(c33 - f42) + abs(c34 - f43);" +
                                "    weight += abs(c42 - f51) + abs(c43 - f52) + abs(c44 - f53);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f42 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);" +
                                "    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);" +
                                "    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f43 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "      " +
                                "   weight  = abs(c22 - f33) + abs(c23 - f34) + abs(c24 - f35);" +
                                "    weight += abs(c32 - f43) + abs(c33 - f44) + abs(c34 - f45);" +
                                "    weight += abs(c42 - f53) + abs(c43 - f54) + abs(c44 - f55);" +
                                "    weight = exp(weight * weight * gauss_color_coeff);" +
                                "    weight_sum += weight;" +
                                "    color_sum += f44 * weight;" +
                                "    weight_max = max(weight_max, weight);" +
                                "    " +
                                "    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);" +
                                "}"
                );
            }
            // Same failure rule, whichever variant was built.
            if (mGLSeqWeightProgId <= 0) {
                Log.e(TAG, "Error occured when loading Sequence weight program");
            } else {
                // One set of lookups serves both variants because both declare these exact names.
                // Renaming an input or uniform in one variant alone makes glGetAttribLocation or
                // glGetUniformLocation return -1 for it.
                mGLSeqWeightAttribPositionLoc = GLES30.glGetAttribLocation(mGLSeqWeightProgId, "position");
                mGLSeqWeightAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLSeqWeightProgId, "inputTextureCoordinate");
                // These uniforms are named width and height here, in both variants, not imageWidth
                // and imageHeight as in the other two programs. They are ints, set with
                // glUniform1i, and must be nonzero.
                mGLSeqWeightUniformImWidthLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "width");
                mGLSeqWeightUniformImHeightLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "height");
                // Separate from the weight program's h. Both values must be positive for weights
                // to stay in (0, 1].
                mGLSeqWeightUniformHLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "h");
                // orgTex is the current frame. Its 3x3 patch is the reference for all temporal
                // comparisons.
                mGLSeqWeightUniformOrgTextureLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "orgTex");
                // framePrev1 is compared first. Its five or nine weights come before framePrev2's
                // in the sums, though order does not change the totals.
                mGLSeqWeightUniformPrevTexture1Loc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "framePrev1");
                // framePrev2 is read into the same local variables after framePrev1's comparisons
                // are done, so those comparisons must stay ahead of this reload.
                mGLSeqWeightUniformPrevTexture2Loc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "framePrev2");
            }
        }


    @Override
    public void onInitialized()
    {
      // If any program failed to build, all three are dropped together, so the filter never runs
      // with only some of its passes.
      if(mGLWeightProgId < 0 || mGLColorSumProgId < 0 || mGLSeqWeightProgId < 0)
      {
        deleteProgram();
        mIsInitialized = false;
      }
      else
      {
        // A location of -1 means the name was not found in the linked program, including an unused
        // input removed by the compiler. The framebuffer textures are checked here as well because
        // pass 3 samples them unconditionally.
        if(mGLWeightAttribPositionLoc < 0 || mGLWeightAttribTextureCoordLoc < 0 ||
          mGLWeightUniformTextureLoc < 0 || mGLWeightUniformImwidthLoc < 0 ||
          mGLWeightUniformImheightLoc < 0 || mGLWeightUniformHLoc < 0 ||
          mGLColorSumAttribPositionLoc < 0 || mGLColorSumAttribTextueCoordLoc < 0 ||
          mGLColorSumUniformOrgTexTopLoc < 0 || mGLColorSumUniformWgtTex1Loc < 0 ||
          mGLColorSumUniformWgtTex2Loc < 0 || mGLColorSumUniformWgtTex3Loc < 0 ||
          mGLColorSumUniformImwidthLoc < 0 || mGLColorSumUniformImheightLoc < 0 ||
          mGLColorSumUniformHalfResLoc < 0 || mGLSeqWeightAttribPositionLoc < 0 ||
          mGLSeqWeightAttribTextureCoordLoc < 0 || mGLSeqWeightUniformImWidthLoc < 0 ||
          mGLSeqWeightUniformImHeightLoc < 0 || mGLSeqWeightUniformHLoc < 0 ||
          mGLSeqWeightUniformOrgTextureLoc < 0 || mGLSeqWeightUniformPrevTexture1Loc < 0 ||
          mGLSeqWeightUniformPrevTexture2Loc < 0 || DenoiseFilter.this.mFrameBufferTextures == null)
        {
          Log.e("preproc", "location of weight shader in DenoiseYThreeFrameNlmES3:" + mGLWeightAttribPositionLoc + ", " + mGLWeightAttribTextureCoordLoc + ", " +
                  mGLWeightUniformTextureLoc + ", " + mGLWeightUniformTextureBottomLoc + ", " + mGLWeightUniformImwidthLoc + ", " +
                  mGLWeightUniformImheightLoc + ", " + mGLWeightUniformHLoc);
          Log.e("preproc", "location of color sum shader in DenoiseYThreeFrameNlmES3:" + mGLColorSumAttribPositionLoc + ", " + mGLColorSumAttribTextueCoordLoc + ", " +
                  mGLColorSumUniformOrgTexTopLoc + "," + mGLColorSumUniformWgtTex1Loc + ", " +
                  mGLColorSumUniformWgtTex2Loc + ", " + mGLColorSumUniformWgtTex3Loc + ", " +
                  mGLColorSumUniformImwidthLoc + ", " + mGLColorSumUniformImheightLoc + ", " + mGLColorSumUniformHalfResLoc);
          Log.e("preproc", "location of seq weight shader in DenoiseYThreeFrameNlmES3:" + mGLSeqWeightAttribPositionLoc + ", " + mGLSeqWeightAttribTextureCoordLoc +
                  ", " + mGLSeqWeightUniformImWidthLoc + ", " + mGLColorSumUniformImheightLoc + ", " + mGLSeqWeightUniformHLoc + ", " + mGLSeqWeightUniformOrgTextureLoc + ", " +
                  mGLSeqWeightUniformPrevTexture1Loc + ", " + mGLSeqWeightUniformPrevTexture2Loc);
          // This method only ever clears mIsInitialized; success depends on the value it already
          // holds from the base class.
          mIsInitialized = false;
        }

      }
      if(mIsInitialized)
      {
        Log.e("preproc", "DenoiseYThreeFrameNlmES3 created successfully");
      }
      else {
        Log.e("preproc", "Failed to create DenoiseYThreeFrameNlmES3");
      }
    }

    /**
     * Ids of 0 or below are not valid program names and are skipped. Resetting to -1 makes a
     * second call do nothing and makes the check in onInitialized treat the programs as missing.
     */
    private void deleteProgram()
    {
      if(mGLWeightProgId > 0)
      {
        GLES30.glDeleteProgram(mGLWeightProgId);
      }
      mGLWeightProgId = -1;
      if(mGLColorSumProgId > 0)
      {
        GLES30.glDeleteProgram(mGLColorSumProgId);
      }
      mGLColorSumProgId = -1;
      if(mGLSeqWeightProgId > 0)
      {
        GLES30.glDeleteProgram(mGLSeqWeightProgId);
      }
      mGLSeqWeightProgId = -1;
    }

    @Override
    public void onDestroy()
    {
      // The base class is torn down first, then the three programs this class owns.
      super.onDestroy();
      deleteProgram();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
      super.onOutputSizeChanged(width, height);
      Log.e("preproc", "In filter DenoiseYThreeFrameNlmES3" + " width=" + width + ", height=" + height);
    }

    @Override
    public void onDraw(int[] textureId, int frameBufferId) {
      // pass 1: spatial weights into four color attachments
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[0]);
      // The same array is reused by passes 2 and 3 with a count of 1, which selects only
      // attachment 0.
      int[] DrawBuffers = {GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_COLOR_ATTACHMENT1, GLES30.GL_COLOR_ATTACHMENT2, GLES30.GL_COLOR_ATTACHMENT3};
      GLES30.glDrawBuffers(4, DrawBuffers, 0);
      GLES30.glViewport(0, 0,mOutputWidth,mOutputHeight);
      GLES30.glUseProgram(mGLWeightProgId);
      // This clear color is also used by the clear in pass 2, which does not set its own.
      GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

      // glVertexAttribPointer reads from the buffer's current position, so each pass rewinds both
      // buffers before handing them over.
      mGLCubeBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
      GLES30.glEnableVertexAttribArray(mGLWeightAttribPositionLoc);
      mGLTextureBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
      GLES30.glEnableVertexAttribArray(mGLWeightAttribTextureCoordLoc);
      // When textureId[0] is -1, the sampler uniform and the texture on unit 0 keep whatever was
      // last set.
      if(textureId[0] != -1){
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
        GLES30.glUniform1i(mGLWeightUniformTextureLoc, 0);
      }
      // Sizes go in as ints and the shaders divide by them to get one texel step. For example, a
      // width of 640 gives a step of 1/640 = 0.0015625.
      GLES30.glUniform1i(mGLWeightUniformImwidthLoc, mOutputWidth);
      GLES30.glUniform1i(mGLWeightUniformImheightLoc, mOutputHeight);
      GLES30.glUniform1f(mGLWeightUniformHLoc, DenoiseFilter.this.h);
      GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);

      // pass 2: temporal weights against the previous frames
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[1]);
      GLES30.glUseProgram(mGLSeqWeightProgId);
      GLES30.glDrawBuffers(1, DrawBuffers, 0);
      GLES30.glViewport(0, 0,mOutputWidth,mOutputHeight);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
      mGLCubeBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLSeqWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
      GLES30.glEnableVertexAttribArray(mGLSeqWeightAttribPositionLoc);
      mGLTextureBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLSeqWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
      GLES30.glEnableVertexAttribArray(mGLSeqWeightAttribTextureCoordLoc);
      // textureId needs at least three entries: the current frame at index 0 and the two earlier
      // frames at 1 and 2.
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[1]);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[2]);
      GLES30.glUniform1i(mGLSeqWeightUniformOrgTextureLoc, 0);
      GLES30.glUniform1i(mGLSeqWeightUniformPrevTexture1Loc, 1);
      GLES30.glUniform1i(mGLSeqWeightUniformPrevTexture2Loc, 2);
      GLES30.glUniform1i(mGLSeqWeightUniformImWidthLoc, mOutputWidth);
      GLES30.glUniform1i(mGLSeqWeightUniformImHeightLoc, mOutputHeight);
      GLES30.glUniform1f(mGLSeqWeightUniformHLoc, DenoiseFilter.this.h);
      GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);

      // pass 3: weighted color sum into the target framebuffer
      GLES30.glFinish();
      // frameBufferId receives the final image. Passes 1 and 2 only write into the shared
      // framebuffers.
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);
      GLES30.glUseProgram(mGLColorSumProgId);
      GLES30.glDrawBuffers(1, DrawBuffers, 0);
      GLES30.glViewport(0, 0,mOutputWidth,mOutputHeight);
      GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
      mGLCubeBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLColorSumAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
      GLES30.glEnableVertexAttribArray(mGLColorSumAttribPositionLoc);
      mGLTextureBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLColorSumAttribTextueCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
      GLES30.glEnableVertexAttribArray(mGLColorSumAttribTextueCoordLoc);

      GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
      GLES30.glUniform1i(mGLColorSumUniformOrgTexTopLoc, 0);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
      // mFrameBufferTextures needs at least five entries, bound to units 1 to 5 and read by this
      // pass.
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[0]);
      GLES30.glUniform1i(mGLColorSumUniformWgtTex1Loc, 1);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[1]);
      GLES30.glUniform1i(mGLColorSumUniformWgtTex2Loc, 2);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[2]);
      GLES30.glUniform1i(mGLColorSumUniformWgtTex3Loc, 3);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[3]);
      GLES30.glUniform1i(mGLColorSumUniformHalfResLoc, 4);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE5);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[4]);
      GLES30.glUniform1i(mGLColorSumUniformSeqResLoc, 5);

      GLES30.glUniform1i(mGLColorSumUniformImwidthLoc, mOutputWidth);
      GLES30.glUniform1i(mGLColorSumUniformImheightLoc, mOutputHeight);
      GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
      GLES30.glDisableVertexAttribArray(mGLColorSumAttribPositionLoc);
      GLES30.glDisableVertexAttribArray(mGLColorSumAttribTextueCoordLoc);
      // This only unbinds unit 5, the active one. Units 0 to 4 stay bound after the call.
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
      // Blocks until the result is fully written, so the caller receives a finished frame.
      GLES30.glFinish();
    }

    @Override
    public int getInputFormat() {
      return 4;
    }

    @Override
    public int getOutPutFormat() {
      return 4;
    }

    @Override
    public boolean adjust(int type, int index) {
      return false;
    }

    }

    // Private Class for Y Denoise using two-frame nlm
    /**
     * Holds the shader sources for a two-frame variant. It compares the current frame with one
     * earlier frame.
     *
     * Shader sources for a two-frame non-local-means luminance denoising pass
     * and for the pass that sums the weighted colours.
     *
     * Two-frame non-local-means denoise of the value in the input's first channel. It weighs a 5x5
     * window in the current frame and a small search window in the previous frame. Three programs
     * share the work: a spatial weight pass, a sequence (temporal) weight pass, and a colour-sum
     * pass. The colour-sum pass samples both other passes' outputs, so both must have rendered for
     * the same frame before it draws.
     *
     * Two-frame NLM denoise on the Y channel: weights from the current frame,
     * weights against the previous frame, then a weighted average of intensities.
     */
    private class DenoiseYTwoFrameNlmES3 extends FilterEffectBaseES3 {
    /**
     * Passes neighbor coordinates at -2, -1, +1 and +2 texels on each axis so the fragment shader
     * need not compute them. For example, with width 640 and x = 0.5, xCoordinate is (0.496875,
     * 0.4984375, 0.5015625, 0.503125). width and height must be nonzero.
     */
    public static final String Denoise_Ysequence_Ext_Vertex_Shader =
      "#version 300 es\n" +
          "in vec4 position;\n" +
          "in vec4 inputTextureCoordinate;\n" +
          "uniform int width;" +
          "uniform int height;" +
          "out vec2 texCoordinate;" +
          "out vec4 xCoordinate;"+
          "out vec4 yCoordinate;"+
          "void main() {"+
          "  gl_Position = position;"+
          "  float widthFactor = 1.0 / float(width);"+
          "  float heightFactor = 1.0 / float(height);"+
          "  float x = inputTextureCoordinate.x;"+
          "  float y = inputTextureCoordinate.y;"+
          "  yCoordinate = vec4(y - 2.0 * heightFactor, y - heightFactor, y + heightFactor, y + 2.0 * heightFactor);"+
          "  xCoordinate = vec4(x - 2.0 * widthFactor, x - widthFactor, x + widthFactor, x + 2.0 * widthFactor);"+
          "  texCoordinate = inputTextureCoordinate.xy;"+
          "}";

    /**
     * Compares the 3x3 patch of orgTex around the pixel with nine 3x3 patches of framePrev1,
     * centered on each pixel of the surrounding 3x3 block; this is why a 5x5 area of framePrev1 is
     * sampled. Each weight is exp(d * d * gauss_color_coeff), where d is the sum of nine absolute
     * differences, and it scales the center of the matching earlier patch. For example, with h =
     * 10 the coefficient is -65025 / 810 ≈ -80.28, and d = 0.1 gives exp(-0.803) ≈ 0.45. For
     * positive h each weight lies in (0, 1], so weight_sum stays within [0, 9]. The starting
     * weight_max of 100.0 is overwritten by the first weight and never reaches the output. The
     * output holds the weight sum in x, the weighted color sum in y, the largest weight in z, and
     * 1.0 in w.
     */
    public static final String Denoise_Ysequence_Ext_Fragment_Shader =
          "#version 300 es \n" +
          "precision highp float;" +
          "in vec2 texCoordinate;" +
          "in vec4 xCoordinate;" +
          "in vec4 yCoordinate;" +
          "uniform float h;"+
          "uniform sampler2D orgTex;" +
          "uniform sampler2D framePrev1;"+
          "layout(location = 0) out vec4 fragColor;"+
          "void main() {" +

          "    float x02 = xCoordinate.x;" +
          "    float x01 = xCoordinate.y;" +
          "    float x   = texCoordinate.x;" +
          "    float x1  = xCoordinate.z;" +
          "    float x2  = xCoordinate.w;" +
          "    float y02 = yCoordinate.x;" +
          "    float y01 = yCoordinate.y;" +
          "    float y   = texCoordinate.y;" +
          "    float y1  = yCoordinate.z;" +
          "    float y2  = yCoordinate.w;" +

          "    float c22 = texture(orgTex, vec2(x01, y01)).x;" +
          "    float c23 = texture(orgTex, vec2(x  , y01)).x;" +
          "    float c24 = texture(orgTex, vec2(x1 , y01)).x;" +

          "    float c32 = texture(orgTex, vec2(x01, y  )).x;" +
          "    float c33 = texture(orgTex, vec2(x  , y  )).x;" +
          "    float c34 = texture(orgTex, vec2(x1 , y  )).x;" +

          "    float c42 = texture(orgTex, vec2(x01, y1 )).x;" +
          "    float c43 = texture(orgTex, vec2(x  , y1 )).x;" +
          "    float c44 = texture(orgTex, vec2(x1 , y1 )).x;" +

          "    float f11 = texture(framePrev1, vec2(x02, y02)).x;" +
          "    float f12 = texture(framePrev1, vec2(x01, y02)).x;" +
          "    float f13 = texture(framePrev1, vec2(x,   y02)).x;" +
          "    float f14 = texture(framePrev1, vec2(x1,  y02)).x;" +
          "    float f15 = texture(framePrev1, vec2(x2,  y02)).x;" +

          "    float f21 = texture(framePrev1, vec2(x02, y01)).x;" +
          "    float f22 = texture(framePrev1, vec2(x01, y01)).x;" +
          "    float f23 = texture(framePrev1, vec2(x,   y01)).x;" +
          "    float f24 = texture(framePrev1, vec2(x1,  y01)).x;" +
          "    float f25 = texture(framePrev1, vec2(x2,  y01)).x;" +

          "    float f31 = texture(framePrev1, vec2(x02, y)).x;" +
          "    float f32 = texture(framePrev1, vec2(x01, y)).x;" +
          "    float f33 = texture(framePrev1, vec2(x,   y)).x;" +
          "    float f34 = texture(framePrev1, vec2(x1,  y)).x;" +
          "    float f35 = texture(framePrev1, vec2(x2,  y)).x;" +

          "    float f41 = texture(framePrev1, vec2(x02, y1)).x;" +
          "    float f42 = texture(framePrev1, vec2(x01, y1)).x;" +
          "    float f43 = texture(framePrev1, vec2(x,   y1)).x;" +
          "    float f44 = texture(framePrev1, vec2(x1,  y1)).x;" +
          "    float f45 = texture(framePrev1, vec2(x2,  y1)).x;" +

          "    float f51 = texture(framePrev1, vec2(x02, y2)).x;" +
          "    float f52 = texture(framePrev1, vec2(x01, y2)).x;" +
          "    float f53 = texture(framePrev1, vec2(x,   y2)).x;" +
          "    float f54 = texture(framePrev1, vec2(x1,  y2)).x;" +
          "    float f55 = texture(framePrev1, vec2(x2,  y2)).x;" +

          "    float weight_sum = 0.0, weight_max = 100.0;" +
          "    float color_sum = 0.0;" +
          "    float weight;" +                                                                              //   f11 f12 f13 f14 f15
          "    float gauss_color_coeff = -65025.0/(81.0 * h) ;" +                                         //   f21 f22 f23 f24 f25
                                                                                                            //   f31 f32 f33 f34 f35
          "    weight  = abs(c22 - f11) + abs(c23 - f12) + abs(c24 - f13);" +                                //	 f41 f42 f43 f44 f45
          "    weight += abs(c32 - f21) + abs(c33 - f22) + abs(c34 - f23);" +                                //   f51 f52 f53 f54 f55
          "    weight += abs(c42 - f31) + abs(c43 - f32) + abs(c44 - f33);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f22 * weight;" +
          "    weight_max = weight;" +

          "    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);" +
          "    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);" +
          "    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f23 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f13) + abs(c23 - f14) + abs(c24 - f15);" +
          "    weight += abs(c32 - f23) + abs(c33 - f24) + abs(c34 - f25);" +
          "    weight += abs(c42 - f33) + abs(c43 - f34) + abs(c44 - f35);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f24 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);" +
          "    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);" +
          "    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f32 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);" +
          "    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);" +
          "    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f33 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);" +
          "    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);" +
          "    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f34 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f31) + abs(c23 - f32) + abs(c24 - f33);" +
          "    weight += abs(c32 - f41) + abs(c33 - f42) + abs(c34 - f43);" +
          "    weight += abs(c42 - f51) + abs(c43 - f52) + abs(c44 - f53);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f42 * weight;" +
          "    weight_max = max(weight_max, weight);" +


          "    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);" +
          "    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);" +
          "    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f43 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f33) + abs(c23 - f34) + abs(c24 - f35);" +
          "    weight += abs(c32 - f43) + abs(c33 - f44) + abs(c34 - f45);" +
          "    weight += abs(c42 - f53) + abs(c43 - f54) + abs(c44 - f55);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f44 * weight;" +
          "    weight_max = max(weight_max, weight);" +
          "    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);" +
          "}";

		/**
		 * This shader precomputes the 21 texel coordinates used by the two-frame pass. Rows y-2
		 * and y+2 take columns -1..+1, and rows y-1, y and y+1 take columns -2..+2. Two
		 * coordinates share each vec4, so eleven outputs suffice, which stays within the 15
		 * varying vectors OpenGL ES 3.0 guarantees; the unused half of textureCoordinate11 is
		 * zero. The pairs do not follow rows, for example textureCoordinate02 holds (x+1, y-2) and
		 * (x-2, y-1), so the fragment shader's reads must match this layout exactly. width and
		 * height are in pixels and must be non-zero. One step is 1/width, which is 0.0015625 for
		 * width 640.
		 */
		public static final String Denoise_Ysequence_Vertex_Shader = "#version 300 es\n"
		                + "in vec4 position;\n"
		                + "in vec4 inputTextureCoordinate;\n"
				        + "uniform int width;"
				        + "uniform int height;"
		                + "out vec4 textureCoordinate01;"
		                + "out vec4 textureCoordinate02;"
		                + "out vec4 textureCoordinate03;"
		                + "out vec4 textureCoordinate04;"
		                + "out vec4 textureCoordinate05;"
		                + "out vec4 textureCoordinate06;"
		                + "out vec4 textureCoordinate07;"
		                + "out vec4 textureCoordinate08;"
		                + "out vec4 textureCoordinate09;"
		                + "out vec4 textureCoordinate10;"
		                + "out vec4 textureCoordinate11;"
				        + "void main() {"
		                + "  gl_Position = position;"
				        + "  float widthFactor = 1.0 / float(width);"
				        + "  float heightFactor = 1.0 / float(height);"
				        + "  float x = inputTextureCoordinate.x;"
				        + "  float y = inputTextureCoordinate.y;"
				        + "  float y01 = y - heightFactor;"
				        + "  float y02 = y - 2.0 * heightFactor;"
				        + "  float y1 = y + heightFactor;"
				        + "  float y2 = y + 2.0 * heightFactor;"
				        + "  float x01 = x - widthFactor;"
				        + "  float x02 = x - 2.0 * widthFactor;"
				        + "  float x1 = x + widthFactor;"
				        + "  float x2 = x + 2.0 * widthFactor;"
                        + "  textureCoordinate01 = vec4(x01, y02, x, y02);"
				        + "  textureCoordinate02 = vec4(x1, y02, x02, y01);"
				        + "  textureCoordinate03 = vec4(x01, y01, x, y01);"
				        + "  textureCoordinate04 = vec4(x1, y01, x2, y01);"
                        + "  textureCoordinate05 = vec4(x02, y, x01, y);"
				        + "  textureCoordinate06 = vec4(x, y, x1, y);"
				        + "  textureCoordinate07 = vec4(x2, y, x02, y1);"
                        + "  textureCoordinate08 = vec4(x01, y1, x, y1);"
				        + "  textureCoordinate09 = vec4(x1, y1, x2, y1);"
                        + "  textureCoordinate10 = vec4(x01, y2, x, y2);"
				        + "  textureCoordinate11 = vec4(x1, y2, 0.0, 0.0);"
		                + "}";

		/**
		 * This shader compares the current frame's 3x3 luminance patch (c22..c44, centre c33) with
		 * five patches of the previous frame. The previous-frame samples are named f<row><col>,
		 * with rows and columns 1..5 for offsets -2..+2, so f33 is the same pixel. The five
		 * patches are unshifted and shifted one texel up, down, left and right. The distance d is
		 * the sum of nine absolute differences. The weight is exp(-d*d*65025/(81*h)). Since
		 * 65025/81 = (255/9)^2, this equals exp(-(255*d/9)^2 / h). For example, every texel off by
		 * 1/255 gives d = 9/255 and a weight of exp(-1/h), about 0.905 at h = 10. h must be
		 * positive: zero divides by zero, and a negative h makes weights grow with distance. Each
		 * weight lies between 0 and 1, so weight_sum can reach 5, and it survives only in a
		 * floating-point target, since normalized formats clamp at 1. The first weight always
		 * overwrites the initial weight_max of 100.0.
		 */
		public static final String Denoise_Ysequence_Fragment_Shader =
				  "#version 300 es \n"
		                + "precision highp float;"
				        + "in vec4 textureCoordinate01;"
				        + "in vec4 textureCoordinate02;"
				        + "in vec4 textureCoordinate03;"
				        + "in vec4 textureCoordinate04;"
				        + "in vec4 textureCoordinate05;"
				        + "in vec4 textureCoordinate06;"
				        + "in vec4 textureCoordinate07;"
				        + "in vec4 textureCoordinate08;"
				        + "in vec4 textureCoordinate09;"
				        + "in vec4 textureCoordinate10;"
				        + "in vec4 textureCoordinate11;"
		                + "uniform float h;"
				        + "uniform sampler2D orgTex;"
		                + "uniform sampler2D framePrev1;"
		                + "layout(location = 0) out vec4 fragColor;"
				        + "void main() {"
				        + "    float c22 = texture(orgTex, textureCoordinate03.xy).x;"
				        + "    float c23 = texture(orgTex, textureCoordinate03.zw).x;"
				        + "    float c24 = texture(orgTex, textureCoordinate04.xy).x;"
				        + "    float c32 = texture(orgTex, textureCoordinate05.zw).x;"
				        + "    float c33 = texture(orgTex, textureCoordinate06.xy).x;"
				        + "    float c34 = texture(orgTex, textureCoordinate06.zw).x;"
				        + "    float c42 = texture(orgTex, textureCoordinate08.xy).x;"
				        + "    float c43 = texture(orgTex, textureCoordinate08.zw).x;"
				        + "    float c44 = texture(orgTex, textureCoordinate09.xy).x;"
				        /* previous frame */
				        + "                                                          "
				        + "    float f12 = texture(framePrev1, textureCoordinate01.xy).x;"
				        + "    float f13 = texture(framePrev1, textureCoordinate01.zw).x;"
				        + "    float f14 = texture(framePrev1, textureCoordinate02.xy).x;"
				        + "    float f21 = texture(framePrev1, textureCoordinate02.zw).x;"
				        + "    float f22 = texture(framePrev1, textureCoordinate03.xy).x;"
				        + "    float f23 = texture(framePrev1, textureCoordinate03.zw).x;"
				        + "    float f24 = texture(framePrev1, textureCoordinate04.xy).x;"
				        + "    float f25 = texture(framePrev1, textureCoordinate04.zw).x;"
				        + "    float f31 = texture(framePrev1, textureCoordinate05.xy).x;"
				        + "    float f32 = texture(framePrev1, textureCoordinate05.zw).x;"
				        + "    float f33 = texture(framePrev1, textureCoordinate06.xy).x;"
				        + "    float f34 = texture(framePrev1, textureCoordinate06.zw).x;"
				        + "    float f35 = texture(framePrev1, textureCoordinate07.xy).x;"
				        + "    float f41 = texture(framePrev1, textureCoordinate07.zw).x;"
				        + "    float f42 = texture(framePrev1, textureCoordinate08.xy).x;"
				        + "    float f43 = texture(framePrev1, textureCoordinate08.zw).x;"
				        + "    float f44 = texture(framePrev1, textureCoordinate09.xy).x;"
				        + "    float f45 = texture(framePrev1, textureCoordinate09.zw).x;"
				        + "    float f52 = texture(framePrev1, textureCoordinate10.xy).x;"
				        + "    float f53 = texture(framePrev1, textureCoordinate10.zw).x;"
				        + "    float f54 = texture(framePrev1, textureCoordinate11.xy).x;"
				        + "                                                              "
				        /* weights */
				        + "    float weight_sum = 0.0, weight_max = 100.0;"
				        + "    float color_sum = 0.0;"
				        + "    float weight;"
				        + "    float gauss_color_coeff = -65025.0/(81.0 * h) ;"
				        + "                                                   "
				        /* weight calculation: patch at the same position */
				        + "    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);"
				        + "    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);"
				        + "    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);"
				        + "    weight = exp(weight * weight * gauss_color_coeff);"
				        + "    weight_sum += weight;"
				        + "    color_sum += f33 * weight;"
				        + "    weight_max = weight;    "
				        /* patch one row up */
				        + "    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);"
				        + "    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);"
				        + "    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);"
				        + "    weight = exp(weight * weight * gauss_color_coeff);"
				        + "    weight_sum += weight;"
				        + "    color_sum += f23 * weight;"
				        + "    weight_max = max(weight_max, weight);    "
						/* patch one row down */
				        + "    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);"
				        + "    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);"
				        + "    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);"
				        + "    weight = exp(weight * weight * gauss_color_coeff);"
				        + "    weight_sum += weight;"
				        + "    color_sum += f43 * weight;"
				        + "    weight_max = max(weight_max, weight);   "
				        /* patch one column left */
				        + "    weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);"
				        + "    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);"
				        + "    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);"
				        + "    weight = exp(weight * weight * gauss_color_coeff);"
				        + "    weight_sum += weight;"
				        + "    color_sum += f32 * weight;"
				        + "    weight_max = max(weight_max, weight);     "
				        /* patch one column right */
						+ "    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);"
						+ "    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);"
						+ "    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);"
			            + "    weight = exp(weight * weight * gauss_color_coeff);"
			            + "    weight_sum += weight;"
			            + "    color_sum += f34 * weight;"
			            + "    weight_max = max(weight_max, weight);          "
				        + "    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);"
				        + "}";

		/**
		 * These are the coordinates for the twelve neighbours that come before the centre in row
		 * order. They are all five columns of rows y-2 and y-1, plus columns -2 and -1 of row y.
		 * coord1 holds x-2, x-1, x and x+1, and coord2 holds x+2, then y-2, y-1 and y, so eight
		 * floats cover every column and row used. The centre is (coord1.z, coord2.w). imageWidth
		 * and imageHeight must be non-zero.
		 */
		public static final String NLM_COLOR_SUM_VERTEX_SHADER_STR = "#version 300 es \n"
				+ "in vec4 position;\n"
				+ "in vec4 inputTextureCoordinate;\n"
				+ "uniform int imageWidth; \n"
				+ "uniform int imageHeight; \n"
				+ "out vec4 coord1;\n"
				+ "out vec4 coord2;\n"
				+ "void main()                                                                    \n"
				+ "{                                                                              \n"
				+ "    gl_Position = position;                                                    \n"
				+ "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n"
				+ "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n"
				+ "    coord1 = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor,"
				+ "                 inputTextureCoordinate.x - imageWidthFactor,"
				+ "                 inputTextureCoordinate.x,"
				+ "                 inputTextureCoordinate.x + imageWidthFactor);"
				+ "    coord2 = vec4(inputTextureCoordinate.x + 2.0 * imageWidthFactor,"
				+ "                 inputTextureCoordinate.y - 2.0 * imageHeightFactor,"
				+ "                 inputTextureCoordinate.y - imageHeightFactor,"
				+ "                 inputTextureCoordinate.y);"
				+ "}";

		/**
		 * Each pixel becomes the weighted mean of its own luminance, twelve earlier neighbours and
		 * two partial sums read at the centre. Each neighbour's weight comes from a fixed texture
		 * and channel. Row y-2, columns -2..+1: weightTexture3 a, b, g, r. (x+2, y-2):
		 * weightTexture2.a. Row y-1, columns -2..0: weightTexture2 b, g, r. (x+1, y-1) and (x+2,
		 * y-1): weightTexture1 a and b. Row y, columns -2 and -1: weightTexture1 g and r. If the
		 * packing of those textures changes, this table must change with it. The two partial-sum
		 * inputs use different channel orders. rbResult is read as (colour, weight, max).
		 * rbSequence is read as (weight, colour, max), the order the two-frame pass writes. The
		 * centre's own weight is the largest weight seen. When the total is below 1e-8, that
		 * maximum is moved halfway to 1, so with non-negative weights the divisor is at least 0.5.
		 * With every weight at 0 this gives wmax 0.5 and colour 0.5 * centre, so the output equals
		 * the input centre value.
		 */
		public static final String NLM_COLOR_SUM_FRAG_SHADER_STR = "#version 300 es                                                                              \n"
				+ "precision highp float;                                                                       \n"
				+ "in vec4 coord1;                                                                              \n"
				+ "in vec4 coord2;                                                                              \n"

				// sampler
				+ "uniform sampler2D inputImageTexture;                                                         \n"
				+ "uniform sampler2D weightTexture1;                                                            \n"
				+ "uniform sampler2D weightTexture2;                                                            \n"
				+ "uniform sampler2D weightTexture3;                                                            \n"
				+ "uniform sampler2D rbResult;                                                                  \n"
				+ "uniform sampler2D rbSequence;"
				+ ""
				+ "layout(location=0) out vec4 outColor;                                                        \n"
				+ "void main() {                                                                                \n"
				+ "  float weight_sum = 0.0;                                                                    \n"
				+ "  float color_sum = 0.0;                                                                     \n"
				// weight
				+ "  vec4 weight1, weight2, weight3;                                                            \n"
				+ "  weight1.x = texture(weightTexture3, vec2(coord1.x, coord2.y)).a;                           \n"
				+ "  weight1.y = texture(weightTexture3, vec2(coord1.y, coord2.y)).b;                           \n"
				+ "  weight1.z = texture(weightTexture3, vec2(coord1.z, coord2.y)).g;                           \n"
				+ "  weight1.w = texture(weightTexture3, vec2(coord1.w, coord2.y)).r;                           \n"

				+ "  weight2.x = texture(weightTexture2, vec2(coord2.x, coord2.y)).a;                           \n"
				+ "  weight2.y = texture(weightTexture2, vec2(coord1.x, coord2.z)).b;                           \n"
				+ "  weight2.z = texture(weightTexture2, vec2(coord1.y, coord2.z)).g;                           \n"
				+ "  weight2.w = texture(weightTexture2, vec2(coord1.z, coord2.z)).r;                           \n"

				+ "  weight3.x = texture(weightTexture1, vec2(coord1.w, coord2.z)).a;                           \n"
				+ "  weight3.y = texture(weightTexture1, vec2(coord2.x, coord2.z)).b;                           \n"
				+ "  weight3.z = texture(weightTexture1, vec2(coord1.x, coord2.w)).g;                           \n"
				+ "  weight3.w = texture(weightTexture1, vec2(coord1.y, coord2.w)).r;                           \n"
				//illumination values
				+ "                                                                                             \n"
				+ "  vec4 illum1, illum2, illum3;                                                               \n"
				+ "  illum1.x = texture(inputImageTexture, vec2(coord1.x, coord2.y)).x;                         \n"
				+ "  illum1.y = texture(inputImageTexture, vec2(coord1.y, coord2.y)).x;                         \n"
				+ "  illum1.z = texture(inputImageTexture, vec2(coord1.z, coord2.y)).x;                         \n"
				+ "  illum1.w = texture(inputImageTexture, vec2(coord1.w, coord2.y)).x;                         \n"

				+ "  illum2.x = texture(inputImageTexture, vec2(coord2.x, coord2.y)).x;                         \n"
				+ "  illum2.y = texture(inputImageTexture, vec2(coord1.x, coord2.z)).x;                         \n"
				+ "  illum2.z = texture(inputImageTexture, vec2(coord1.y, coord2.z)).x;                         \n"
				+ "  illum2.w = texture(inputImageTexture, vec2(coord1.z, coord2.z)).x;                         \n"

				+ "  illum3.x = texture(inputImageTexture, vec2(coord1.w, coord2.z)).x;                         \n"
				+ "  illum3.y = texture(inputImageTexture, vec2(coord2.x, coord2.z)).x;                         \n"
				+ "  illum3.z = texture(inputImageTexture, vec2(coord1.x, coord2.w)).x;                         \n"
				+ "  illum3.w = texture(inputImageTexture, vec2(coord1.y, coord2.w)).x;                         \n"
				// summing
				+ "                                                                                             \n"
				+ "  weight_sum  = weight1.x + weight1.y + weight1.z + weight1.w;                               \n"
				+ "  weight_sum += weight2.x + weight2.y + weight2.z + weight2.w;                               \n"
				+ "  weight_sum += weight3.x + weight3.y + weight3.z + weight3.w;                               \n"
				+ "  color_sum  = dot(weight1, illum1);                                                         \n"
				+ "  color_sum += dot(weight2, illum2);                                                         \n"
				+ "  color_sum += dot(weight3, illum3);                                                         \n"

				// partial sums from the rbResult texture
				+ "  vec4 w = texture(rbResult, vec2(coord1.z, coord2.w));                                      \n" // (0, 0)
				+ "  color_sum += w.x;                                                                          \n"
				+ "  weight_sum += w.y;                                                                         \n"
				// partial sums from the rbSequence texture
				+ "  vec4 seqRes = texture(rbSequence, vec2(coord1.z, coord2.w));                               \n"
				+ "  color_sum += seqRes.y;                                                                     \n"
				+ "  weight_sum += seqRes.x;                                                                    \n"
				// searching for a maximum
				+ "  float wmax14 = max(max(weight1.x, weight1.y), max(weight1.z, weight1.w));                  \n"
				+ "  float wmax58 = max(max(weight2.x, weight2.y), max(weight2.z, weight2.w));                  \n"
				+ "  float wmax92 = max(max(weight3.x, weight3.y), max(weight3.z, weight3.w));                  \n"
				+ "  float wmax = max(max(wmax14, wmax58), max(wmax92, w.z));                                   \n"
				+ "  wmax = max(wmax, seqRes.z);                                                                \n"
				+ "  wmax = weight_sum < 1e-8 ? (wmax + 1.0) / 2.0 : wmax;                                            \n"
				+ "  weight_sum += wmax;                                                                        \n"
				+ "  color_sum  += texture(inputImageTexture, vec2(coord1.z, coord2.w)).x * wmax ;              \n"

				+ "  float YAv = color_sum / weight_sum;                                                        \n"

				+ "                                                                                             \n"
				+ "  outColor = vec4(YAv, YAv, YAv, YAv);                                        \t\t       \n"
				+ "}                                                                                            \n";

        // Number of neighbors
        /**
         * Chooses the sequence program in onInit: 5 selects the five-candidate shaders, and any
         * other value, including 0, selects the nine-candidate ones. It must be set before onInit;
         * a later change has no effect until onInit runs again.
         */
        private int mNumNeighbors;

        // GLProgram IDs: weight, colorSum and sequence weight programs
        /**
         * Handles for the spatial weight program, filled in onInit only when it builds.
         *
         * Handles for the colour-sum program; HalfRes is the rbResult sampler and SeqRes the
         * rbSequence sampler.
         *
         * Handles for whichever sequence weight program onInit chose. Its size uniforms are named
         * width and height, not imageWidth and imageHeight.
         *
         * Second shader : compute average weighted intensity
         *
         * Weight shader for Sequence image
         */
        private int mGLWeightProgId, mGLColorSumProgId, mGLSeqWeightProgId;

        // Attribute Locations
        private int mGLWeightAttribPositionLoc, mGLWeightAttribTextureCoordLoc, mGLColorSumAttribPositionLoc, mGLColorSumAttribTextueCoordLoc;
        private int mGLSeqWeightAttribPositionLoc, mGLSeqWeightAttribTextureCoordLoc;

        // Uniform Locations
        // NLM weight shader location
        private int mGLWeightUniformImwidthLoc, mGLWeightUniformImheightLoc, mGLWeightUniformTextureLoc, mGLWeightUniformTextureBottomLoc, mGLWeightUniformHLoc;

        private int mGLSeqWeightUniformImWidthLoc, mGLSeqWeightUniformImHeightLoc, mGLSeqWeightUniformOrgTextureLoc,
                mGLSeqWeightUniformPrevTexture1Loc, mGLSeqWeightUniformHLoc;

        private int mGLColorSumUniformImwidthLoc, mGLColorSumUniformImheightLoc, mGLColorSumUniformHalfResLoc,
                mGLColorSumUniformSeqResLoc, mGLColorSumUniformWgtTex1Loc, mGLColorSumUniformWgtTex2Loc,
                mGLColorSumUniformWgtTex3Loc, mGLColorSumUniformOrgTexTopLoc;

        /**
         * Vertex shader that computes every sample coordinate the weight shader needs, as texel
         * offsets from the current pixel. x runs from -3 to +3 and y from -1 to +3. These seven x
         * and five y values fit in three vec4 outputs because the single y-1 coordinate rides in
         * the w slot of xyCoordLeftHalf. The offsets are constant per vertex, so interpolation
         * leaves them exact at every fragment. imageWidth and imageHeight must be the input
         * texture's size in pixels and must not be zero. For example, at width 640 the factor is
         * 1/640 = 0.0015625, so x - 3 * factor lands three texels to the left.
         */
        public static final String NLM_WEIGHT_VERTEX_SHADER_STR = ""
                + "#version 300 es \n"
                + "in vec4 position;\n"
                + "in vec4 inputTextureCoordinate;\n"
                + "uniform int imageWidth; \n"
                + "uniform int imageHeight; \n"
                + "out vec4 xyCoordLeftHalf;\n"
                + "out vec4 xCoordRightHalf;\n"
                + "out vec4 yCoordRightHalf;\n"
                + "void main()                                                                    \n"
                + "{                                                                              \n"
                + "    gl_Position = position;                                                    \n"
                + "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n"
                + "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n"
                + "    xyCoordLeftHalf = vec4(inputTextureCoordinate.x - 3.0 * imageWidthFactor,                          inputTextureCoordinate.x - 2.0 * imageWidthFactor,                          inputTextureCoordinate.x - imageWidthFactor,                          inputTextureCoordinate.y - imageHeightFactor);   "
                + "xCoordRightHalf = vec4(inputTextureCoordinate.x,                         inputTextureCoordinate.x + imageWidthFactor,                         inputTextureCoordinate.x + 2.0 * imageWidthFactor,                         inputTextureCoordinate.x + 3.0 * imageWidthFactor);   "
                + "yCoordRightHalf = vec4(inputTextureCoordinate.y,                         inputTextureCoordinate.y + imageHeightFactor,                         inputTextureCoordinate.y + 2.0 * imageHeightFactor,                         inputTextureCoordinate.y + 3.0 * imageHeightFactor);"
                + "}";

        public static final String NLM_WEIGHT_FRAG_SHADER_STR = ""
                + "#version 300 es                                                                              \t\n"
                + "precision highp float;                                                                    \t\n"
                + "uniform sampler2D inputImageTexture;                                                          \n"
                + "uniform float h;                                                                              \n"
                + "in vec4 xyCoordLeftHalf;                                                                      \n"
                + "in vec4 xCoordRightHalf;                                                                      \n"
                + "in vec4 yCoordRightHalf;                                                                      \n"
                + "layout(location=0) out vec4 outColor1;                                                        \n"
                + "layout(location=1) out vec4 outColor2;                                                        \n"
                + "layout(location=2) out vec4 outColor3;                                                        \n"
                + "layout(location=3) out vec4 outColor4;                                                        \n"
                + "void main() {                                                                                 \n"
                + "  float gauss_color_coeff = -65025.0/(81.0 * h) ;                                             \n"
                + "                                                                                              \n"
                + "  float e33 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, xyCoordLeftHalf.w)).x;       \n"
                + "  float e34 = texture(inputImageTexture, vec2(xCoordRightHalf.x, xyCoordLeftHalf.w)).x;       \n"
                + "  float e35 = texture(inputImageTexture, vec2(xCoordRightHalf.y, xyCoordLeftHalf.w)).x;       \n"
                + "  float e36 = texture(inputImageTexture, vec2(xCoordRightHalf.z, xyCoordLeftHalf.w)).x;       \n"
                + "  float e37 = texture(inputImageTexture, vec2(xCoordRightHalf.w, xyCoordLeftHalf.w)).x;       \n"
                + "  float e41 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.x)).x;       \n"
                + "  float e42 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.x)).x;       \n"
                + "  float e43 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.x)).x;       \n"
                + "  float e44 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.x)).x;       \n"
                + "  float e45 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.x)).x;       \n"
                + "  float e46 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.x)).x;       \n"
                + "  float e47 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.x)).x;       \n"
                + "  float e51 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.y)).x;       \n"
                + "  float e52 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.y)).x;       \n"
                + "  float e53 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.y)).x;       \n"
                + "  float e54 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.y)).x;       \n"
                + "  float e55 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.y)).x;       \n"
                + "  float e56 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.y)).x;       \n"
                + "  float e57 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.y)).x;       \n"
                + "  float e61 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.z)).x;       \n"
                + "  float e62 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.z)).x;       \n"
                + "  float e63 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.z)).x;       \n"
                + "  float e64 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.z)).x;       \n"
                + "  float e65 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.z)).x;       \n"
                + "  float e66 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.z)).x;       \n"
                + "  float e67 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.z)).x;       \n"
                + "  float e71 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.w)).x;       \n"
                + "  float e72 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.w)).x;       \n"
                + "  float e73 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.w)).x;       \n"
                + "  float e74 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.w)).x;       \n"
                + "  float e75 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.w)).x;       \n"
                + "  float e76 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.w)).x;       \n"
                + "  float e77 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.w)).x;       \n"
                + "                                                                                              \n"
                + "  float weight_sum = 0.0, weight_max = 0.0;                                                   \n"
                + "  float color_sum = 0.0;                                                                      \n"
                + "  float weight;                                                                               \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e34) + abs(e34 - e35) + abs(e35 - e36);                                 \n"
                + "  weight += abs(e43 - e44) + abs(e44 - e45) + abs(e45 - e46);                                 \n"
                + "  weight += abs(e53 - e54) + abs(e54 - e55) + abs(e55 - e56);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                + "  outColor1.r = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e45 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e35) + abs(e34 - e36) + abs(e35 - e37);                                 \n"
                + "  weight += abs(e43 - e45) + abs(e44 - e46) + abs(e45 - e47);                                 \n"
                + "  weight += abs(e53 - e55) + abs(e54 - e56) + abs(e55 - e57);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                         \n"
                + "  outColor1.g = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e46 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e41) + abs(e34 - e42) + abs(e35 - e43);                                \n"
                + "  weight += abs(e43 - e51) + abs(e44 - e52) + abs(e45 - e53);                                \n"
                + "  weight += abs(e53 - e61) + abs(e54 - e62) + abs(e55 - e63);                                \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                         \n"
                + "  outColor1.b = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e52 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e42) + abs(e34 - e43) + abs(e35 - e44);                                 \n"
                + "  weight += abs(e43 - e52) + abs(e44 - e53) + abs(e45 - e54);                                 \n"
                + "  weight += abs(e53 - e62) + abs(e54 - e63) + abs(e55 - e64);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                + "  outColor1.a = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e53 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e43) + abs(e34 - e44) + abs(e35 - e45);                                 \n"
                + "  weight += abs(e43 - e53) + abs(e44 - e54) + abs(e45 - e55);                                 \n"
                + "  weight += abs(e53 - e63) + abs(e54 - e64) + abs(e55 - e65);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                + "  outColor2.r = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e54 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e44) + abs(e34 - e45) + abs(e35 - e46);                                 \n"
                + "  weight += abs(e43 - e54) + abs(e44 - e55) + abs(e45 - e56);                                 \n"
                + "  weight += abs(e53 - e64) + abs(e54 - e65) + abs(e55 - e66);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                + "  outColor2.g = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e55 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e45) + abs(e34 - e46) + abs(e35 - e47);                                 \n"
                + "  weight += abs(e43 - e55) + abs(e44 - e56) + abs(e45 - e57);                                 \n"
                + "  weight += abs(e53 - e65) + abs(e54 - e66) + abs(e55 - e67);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                + "  outColor2.b = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e56 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e51) + abs(e34 - e52) + abs(e35 - e53);                                 \n"
                + "  weight += abs(e43 - e61) + abs(e44 - e62) + abs(e45 - e63);                                 \n"
                + "  weight += abs(e53 - e71) + abs(e54 - e72) + abs(e55 - e73);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                + "  outColor2.a = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e62 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e52) + abs(e34 - e53) + abs(e35 - e54);                                 \n"
                + "  weight += abs(e43 - e62) + abs(e44 - e63) + abs(e45 - e64);                                 \n"
                + "  weight += abs(e53 - e72) + abs(e54 - e73) + abs(e55 - e74);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                + "  outColor3.r = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e63 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e53) + abs(e34 - e54) + abs(e35 - e55);                                 \n"
                + "  weight += abs(e43 - e63) + abs(e44 - e64) + abs(e45 - e65);                                 \n"
                + "  weight += abs(e53 - e73) + abs(e54 - e74) + abs(e55 - e75);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                + "  outColor3.g = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e64 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e54) + abs(e34 - e55) + abs(e35 - e56);                                 \n"
                + "  weight += abs(e43 - e64) + abs(e44 - e65) + abs(e45 - e66);                                 \n"
                + "  weight += abs(e53 - e74) + abs(e54 - e75) + abs(e55 - e76);                                 \n"
                + "  weight = exp( weight * weight * gauss_color_coeff);              \n"
                + "  outColor3.b = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e65 * weight;                                                                  \n"
                + "                                                                                              \n"
                + "  weight  = abs(e33 - e55) + abs(e34 - e56) + abs(e35 - e57);                                 \n"
                + "  weight += abs(e43 - e65) + abs(e44 - e66) + abs(e45 - e67);                                 \n"
                + "  weight += abs(e53 - e75) + abs(e54 - e76) + abs(e55 - e77);                                 \n"
                + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                + "  outColor3.a = weight;                                                                       \n"
                + "  weight_sum += weight;                                                                       \n"
                + "  color_sum += e66 * weight;                                                                  \n"
                + "  float wmax1 = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));            \n"
                + "  float wmax2 = max(max(outColor2.x, outColor2.y), max(outColor2.z, outColor2.w));            \n"
                + "  float wmax3 = max(max(outColor3.x, outColor3.y), max(outColor3.z, outColor3.w));            \n"
                + "  float wmax = max(wmax1, max(wmax2, wmax3));                                                 \n"
                + "  outColor4 = vec4(color_sum, weight_sum, wmax, 1.0);                                         \n"
                + "}                                                                                             \n";

        /**
         * Defaults to five neighbours.
         */
        public DenoiseYTwoFrameNlmES3() {
            this(5);
        }

        /**
         * nPoints is stored and logged as given; its range is not checked here.
         */
        public DenoiseYTwoFrameNlmES3(int nPoints) {
            super();
            mNumNeighbors = nPoints;
            mFilterType = 101;
            Log.i("preproc", "Created DenoiseYTwoFrameNlmES3 using " + nPoints + " points");
        }

        @Override
        protected boolean isEnvSatisfied(GlInfoBase glInfo) {
            // The shaders use "#version 300 es" and several out locations, so they need OpenGL ES
            // 3. API 18 is the first Android level that exposes ES 3.0.
            if (glInfo.getGlVersion() < 3 || Build.VERSION.SDK_INT < 18) return false;
            // The weight shader writes four outputs at locations 0 to 3. A framebuffer with fewer
            // than four colour attachments could not receive them all, so the filter is refused.
            if (glInfo.getMaxNumOfColorAttachment() < 4) return false;

            return true;
        }

        /**
         * onInit prepends this header to each vertex source; the fragment sources carry their own
         * version line. The directive must come first, and its trailing newline is required: a
         * preprocessor directive runs to the end of its line and would otherwise swallow the
         * declarations that follow.
         */
        private final String vertexMWSHeader =
                "#version 300 es \n";
        /**
         * Precomputes the texel offsets for the spatial weight pass once per vertex. Since they
         * interpolate linearly, each fragment receives its own shifted coordinates. One texel is
         * 1/imageWidth, e.g. 1/640 = 0.0015625 for a 640-wide frame, so xyCoordLeftHalf.x is x -
         * 0.0046875. The three vec4 cover columns x-3..x+3 and rows y-1..y+3, the exact footprint
         * the fragment shader reads. imageWidth and imageHeight must be set to the texture size in
         * texels; a zero gives an infinite step. Near the frame edge, the outer offsets leave
         * [0,1] and return whatever the texture's wrap mode gives.
         */
        private final String vertexWeightShaderCode =
                "in vec4 position;\n" +
                        "in vec4 inputTextureCoordinate;\n" +
                        "uniform int imageWidth; \n" +
                        "uniform int imageHeight; \n" +
                        "out vec4 xyCoordLeftHalf;\n" +
                        "out vec4 xCoordRightHalf;\n" +
                        "out vec4 yCoordRightHalf;\n" +
                        "void main()                                                                    \n" +
                        "{                                                                              \n" +
                        "    gl_Position = position;                                                    \n" +
                        "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                        "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                        "    xyCoordLeftHalf = vec4(inputTextureCoordinate.x - 3.0 * imageWidthFactor,                          inputTextureCoordinate.x - 2.0 * imageWidthFactor,                          inputTextureCoordinate.x - imageWidthFactor,                          inputTextureCoordinate.y - imageHeightFactor);   xCoordRightHalf = vec4(inputTextureCoordinate.x,                         inputTextureCoordinate.x + imageWidthFactor,                         inputTextureCoordinate.x + 2.0 * imageWidthFactor,                         inputTextureCoordinate.x + 3.0 * imageWidthFactor);   yCoordRightHalf = vec4(inputTextureCoordinate.y,                         inputTextureCoordinate.y + imageHeightFactor,                         inputTextureCoordinate.y + 2.0 * imageHeightFactor,                         inputTextureCoordinate.y + 3.0 * imageHeightFactor);" +
                        "}";
        private final String pixelWeightShaderCode =
                "#version 300 es                                                                              \t\n" +
                        "precision highp float;                                                                    \t\n" +
                        "uniform sampler2D inputImageTexture;                                                          \n" +
                        "uniform float h;                                                                              \n" +
                        "in vec4 xyCoordLeftHalf;                                                                      \n" +
                        "in vec4 xCoordRightHalf;                                                                      \n" +
                        "in vec4 yCoordRightHalf;                                                                      \n" +
                        "layout(location=0) out vec4 outColor1;                                                        \n" +
                        "layout(location=1) out vec4 outColor2;                                                        \n" +
                        "layout(location=2) out vec4 outColor3;                                                        \n" +
                        "layout(location=3) out vec4 outColor4;                                                        \n" +
                        "void main() {                                                                                 \n" +
                        "  float gauss_color_coeff = -65025.0/(81.0 * h) ;                                             \n" +
                        "                                                                                              \n" +
                        "  float e33 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e34 = texture(inputImageTexture, vec2(xCoordRightHalf.x, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e35 = texture(inputImageTexture, vec2(xCoordRightHalf.y, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e36 = texture(inputImageTexture, vec2(xCoordRightHalf.z, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e37 = texture(inputImageTexture, vec2(xCoordRightHalf.w, xyCoordLeftHalf.w)).x;       \n" +
                        "  float e41 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.x)).x;       \n" +
                        "  float e42 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.x)).x;       \n" +
                        "  float e43 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.x)).x;       \n" +
                        "  float e44 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.x)).x;       \n" +
                        "  float e45 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.x)).x;       \n" +
                        "  float e46 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.x)).x;       \n" +
                        "  float e47 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.x)).x;       \n" +
                        "  float e51 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.y)).x;       \n" +
                        "  float e52 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.y)).x;       \n" +
                        "  float e53 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.y)).x;       \n" +
                        "  float e54 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.y)).x;       \n" +
                        "  float e55 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.y)).x;       \n" +
                        "  float e56 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.y)).x;       \n" +
                        "  float e57 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.y)).x;       \n" +
                        "  float e61 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.z)).x;       \n" +
                        "  float e62 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.z)).x;       \n" +
                        "  float e63 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.z)).x;       \n" +
                        "  float e64 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.z)).x;       \n" +
                        "  float e65 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.z)).x;       \n" +
                        "  float e66 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.z)).x;       \n" +
                        "  float e67 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.z)).x;       \n" +
                        "  float e71 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.w)).x;       \n" +
                        "  float e72 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.w)).x;       \n" +
                        "  float e73 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.w)).x;       \n" +
                        "  float e74 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.w)).x;       \n" +
                        "  float e75 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.w)).x;       \n" +
                        "  float e76 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.w)).x;       \n" +
                        "  float e77 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.w)).x;       \n" +
                        "                                                                                              \n" +
                        "  float weight_sum = 0.0, weight_max = 0.0;                                                   \n" +
                        "  float color_sum = 0.0;                                                                      \n" +
                        "  float weight;                                                                               \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e34) + abs(e34 - e35) + abs(e35 - e36);                                 \n" +
                        "  weight += abs(e43 - e44) + abs(e44 - e45) + abs(e45 - e46);                                 \n" +
                        "  weight += abs(e53 - e54) + abs(e54 - e55) + abs(e55 - e56);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor1.r = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e45 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e35) + abs(e34 - e36) + abs(e35 - e37);                                 \n" +
                        "  weight += abs(e43 - e45) + abs(e44 - e46) + abs(e45 - e47);                                 \n" +
                        "  weight += abs(e53 - e55) + abs(e54 - e56) + abs(e55 - e57);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                        "  outColor1.g = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e46 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e41) + abs(e34 - e42) + abs(e35 - e43);                                \n" +
                        "  weight += abs(e43 - e51) + abs(e44 - e52) + abs(e45 - e53);                                \n" +
                        "  weight += abs(e53 - e61) + abs(e54 - e62) + abs(e55 - e63);                                \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
                        "  outColor1.b = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e52 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e42) + abs(e34 - e43) + abs(e35 - e44);                                 \n" +
                        "  weight += abs(e43 - e52) + abs(e44 - e53) + abs(e45 - e54);                                 \n" +
                        "  weight += abs(e53 - e62) + abs(e54 - e63) + abs(e55 - e64);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor1.a = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e53 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e43) + abs(e34 - e44) + abs(e35 - e45);                                 \n" +
                        "  weight += abs(e43 - e53) + abs(e44 - e54) + abs(e45 - e55);                                 \n" +
                        "  weight += abs(e53 - e63) + abs(e54 - e64) + abs(e55 - e65);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor2.r = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e54 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e44) + abs(e34 - e45) + abs(e35 - e46);                                 \n" +
                        "  weight += abs(e43 - e54) + abs(e44 - e55) + abs(e45 - e56);                                 \n" +
                        "  weight += abs(e53 - e64) + abs(e54 - e65) + abs(e55 - e66);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor2.g = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e55 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e45) + abs(e34 - e46) + abs(e35 - e47);                                 \n" +
                        "  weight += abs(e43 - e55) + abs(e44 - e56) + abs(e45 - e57);                                 \n" +
                        "  weight += abs(e53 - e65) + abs(e54 - e66) + abs(e55 - e67);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
                        "  outColor2.b = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e56 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e51) + abs(e34 - e52) + abs(e35 - e53);                                 \n" +
                        "  weight += abs(e43 - e61) + abs(e44 - e62) + abs(e45 - e63);                                 \n" +
                        "  weight += abs(e53 - e71) + abs(e54 - e72) + abs(e55 - e73);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor2.a = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e62 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e52) + abs(e34 - e53) + abs(e35 - e54);                                 \n" +
                        "  weight += abs(e43 - e62) + abs(e44 - e63) + abs(e45 - e64);                                 \n" +
                        "  weight += abs(e53 - e72) + abs(e54 - e73) + abs(e55 - e74);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor3.r = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e63 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e53) + abs(e34 - e54) + abs(e35 - e55);                                 \n" +
                        "  weight += abs(e43 - e63) + abs(e44 - e64) + abs(e45 - e65);                                 \n" +
                        "  weight += abs(e53 - e73) + abs(e54 - e74) + abs(e55 - e75);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor3.g = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e64 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e54) + abs(e34 - e55) + abs(e35 - e56);                                 \n" +
                        "  weight += abs(e43 - e64) + abs(e44 - e65) + abs(e45 - e66);                                 \n" +
                        "  weight += abs(e53 - e74) + abs(e54 - e75) + abs(e55 - e76);                                 \n" +
                        "  weight = exp( weight * weight * gauss_color_coeff);              \n" +
                        "  outColor3.b = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e65 * weight;                                                                  \n" +
                        "                                                                                              \n" +
                        "  weight  = abs(e33 - e55) + abs(e34 - e56) + abs(e35 - e57);                                 \n" +
                        "  weight += abs(e43 - e65) + abs(e44 - e66) + abs(e45 - e67);                                 \n" +
                        "  weight += abs(e53 - e75) + abs(e54 - e76) + abs(e55 - e77);                                 \n" +
                        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
                        "  outColor3.a = weight;                                                                       \n" +
                        "  weight_sum += weight;                                                                       \n" +
                        "  color_sum += e66 * weight;                                                                  \n" +
                        "  float wmax1 = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));            \n" +
                        "  float wmax2 = max(max(outColor2.x, outColor2.y), max(outColor2.z, outColor2.w));            \n" +
                        "  float wmax3 = max(max(outColor3.x, outColor3.y), max(outColor3.z, outColor3.w));            \n" +
                        "  float wmax = max(wmax1, max(wmax2, wmax3));                                                 \n" +
                        "  outColor4 = vec4(color_sum, weight_sum, wmax, 1.0);                                         \n" +
                        "}                                                                                             \n";
        /**
         * Offsets for the colour-sum pass. coord1 holds columns x-2, x-1, x, x+1, and since a vec4
         * has no room for a fifth column, coord2.x holds x+2. coord2.yzw hold rows y-2, y-1, y.
         * Rows below y are not needed, because the forward-half weights pointing there are already
         * summed in this pixel's own rbResult.
         */
        private final String vertexColorSumShaderCode =
                "in vec4 position;\n" +
                        "in vec4 inputTextureCoordinate;\n" +
                        "uniform int imageWidth; \n" +
                        "uniform int imageHeight; \n" +
                        "out vec4 coord1;\n" +
                        "out vec4 coord2;\n" +
                        "void main()                                                                    \n" +
                        "{                                                                              \n" +
                        "    gl_Position = position;                                                    \n" +
                        "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                        "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                        "    coord1 = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor,                 inputTextureCoordinate.x - imageWidthFactor,                 inputTextureCoordinate.x,                 inputTextureCoordinate.x + imageWidthFactor);    coord2 = vec4(inputTextureCoordinate.x + 2.0 * imageWidthFactor,                 inputTextureCoordinate.y - 2.0 * imageHeightFactor,                 inputTextureCoordinate.y - imageHeightFactor,                 inputTextureCoordinate.y);" +
                        "}";
        private final String pixelColorSumShaderCode =
                "#version 300 es                                                                              \n" +
                        "precision highp float;                                                                       \n" +
                        "in vec4 coord1;                                                                              \n" +
                        "in vec4 coord2;                                                                              \n" +
                        "uniform sampler2D inputImageTexture;                                                         \n" +
                        "uniform sampler2D weightTexture1;                                                            \n" +
                        "uniform sampler2D weightTexture2;                                                            \n" +
                        "uniform sampler2D weightTexture3;                                                            \n" +
                        "uniform sampler2D rbResult;                                                                  \n" +
                        "uniform sampler2D rbSequence;" +
                        "layout(location=0) out vec4 outColor;                                                        \n" +
                        "void main() {                                                                                \n" +
                        "  float weight_sum = 0.0;                                                                    \n" +
                        "  float color_sum = 0.0;                                                                     \n" +
                        "  vec4 weight1, weight2, weight3;                                                            \n" +
                        "  weight1.x = texture(weightTexture3, vec2(coord1.x, coord2.y)).a;                           \n" +
                        "  weight1.y = texture(weightTexture3, vec2(coord1.y, coord2.y)).b;                           \n" +
                        "  weight1.z = texture(weightTexture3, vec2(coord1.z, coord2.y)).g;                           \n" +
                        "  weight1.w = texture(weightTexture3, vec2(coord1.w, coord2.y)).r;                           \n" +
                        "  weight2.x = texture(weightTexture2, vec2(coord2.x, coord2.y)).a;                           \n" +
                        "  weight2.y = texture(weightTexture2, vec2(coord1.x, coord2.z)).b;                           \n" +
                        "  weight2.z = texture(weightTexture2, vec2(coord1.y, coord2.z)).g;                           \n" +
                        "  weight2.w = texture(weightTexture2, vec2(coord1.z, coord2.z)).r;                           \n" +
                        "  weight3.x = texture(weightTexture1, vec2(coord1.w, coord2.z)).a;                           \n" +
                        "  weight3.y = texture(weightTexture1, vec2(coord2.x, coord2.z)).b;                           \n" +
                        "  weight3.z = texture(weightTexture1, vec2(coord1.x, coord2.w)).g;                           \n" +
                        "  weight3.w = texture(weightTexture1, vec2(coord1.y, coord2.w)).r;                           \n" +
                        "                                                                                             \n" +
                        "  vec4 illum1, illum2, illum3;                                                               \n" +
                        "  illum1.x = texture(inputImageTexture, vec2(coord1.x, coord2.y)).x;                         \n" +
                        "  illum1.y = texture(inputImageTexture, vec2(coord1.y, coord2.y)).x;                         \n" +
                        "  illum1.z = texture(inputImageTexture, vec2(coord1.z, coord2.y)).x;                         \n" +
                        "  illum1.w = texture(inputImageTexture, vec2(coord1.w, coord2.y)).x;                         \n" +
                        "  illum2.x = texture(inputImageTexture, vec2(coord2.x, coord2.y)).x;                         \n" +
                        "  illum2.y = texture(inputImageTexture, vec2(coord1.x, coord2.z)).x;                         \n" +
                        "  illum2.z = texture(inputImageTexture, vec2(coord1.y, coord2.z)).x;                         \n" +
                        "  illum2.w = texture(inputImageTexture, vec2(coord1.z, coord2.z)).x;                         \n" +
                        "  illum3.x = texture(inputImageTexture, vec2(coord1.w, coord2.z)).x;                         \n" +
                        "  illum3.y = texture(inputImageTexture, vec2(coord2.x, coord2.z)).x;                         \n" +
                        "  illum3.z = texture(inputImageTexture, vec2(coord1.x, coord2.w)).x;                         \n" +
                        "  illum3.w = texture(inputImageTexture, vec2(coord1.y, coord2.w)).x;                         \n" +
                        "                                                                                             \n" +
                        "  weight_sum  = weight1.x + weight1.y + weight1.z + weight1.w;                               \n" +
                        "  weight_sum += weight2.x + weight2.y + weight2.z + weight2.w;                               \n" +
                        "  weight_sum += weight3.x + weight3.y + weight3.z + weight3.w;                               \n" +
                        "  color_sum  = dot(weight1, illum1);                                                         \n" +
                        "  color_sum += dot(weight2, illum2);                                                         \n" +
                        "  color_sum += dot(weight3, illum3);                                                         \n" +
                        "  vec4 w = texture(rbResult, vec2(coord1.z, coord2.w));                                      \n" +
                        "  color_sum += w.x;                                                                          \n" +
                        "  weight_sum += w.y;                                                                         \n" +
                        "  vec4 seqRes = texture(rbSequence, vec2(coord1.z, coord2.w));                               \n" +
                        "  color_sum += seqRes.y;                                                                     \n" +
                        "  weight_sum += seqRes.x;                                                                    \n" +
                        "  float wmax14 = max(max(weight1.x, weight1.y), max(weight1.z, weight1.w));                  \n" +
                        "  float wmax58 = max(max(weight2.x, weight2.y), max(weight2.z, weight2.w));                  \n" +
                        "  float wmax92 = max(max(weight3.x, weight3.y), max(weight3.z, weight3.w));                  \n" +
                        "  float wmax = max(max(wmax14, wmax58), max(wmax92, w.z));                                   \n" +
                        "  wmax = max(wmax, seqRes.z);                                                                \n" +
                        "  wmax = weight_sum < 1e-8 ? (wmax + 1.0) / 2.0 : wmax;                                            \n" +
                        "  weight_sum += wmax;                                                                        \n" +
                        "  color_sum  += texture(inputImageTexture, vec2(coord1.z, coord2.w)).x * wmax ;              \n" +
                        "  float YAv = color_sum / weight_sum;                                                        \n" +
                        "                                                                                             \n" +
                        "  outColor = vec4(YAv, YAv, YAv, YAv);                                        \t\t       \n" +
                        "}                                                                                            \n";

        /**
         * Vertex shader for the five-candidate sequence pass. The fragment shader needs 21
         * positions, the 5x5 block around (x, y) without its corners. They are packed two per vec4
         * into 11 outputs, within the 15 vec4 outputs OpenGL ES 3.0 guarantees, and
         * textureCoordinate11.zw is padding. The packing is irregular; for example, 02 holds (x+1,
         * y-2) then (x-2, y-1). Each fragment-shader read must therefore use the matching half.
         */
        private final String vertexSeqWeightShader5 =
                "in vec4 position;\n" +
                        "in vec4 inputTextureCoordinate;\n" +
                        "uniform int width;" +
                        "uniform int height;" +
                        "out vec4 textureCoordinate01;" +
                        "out vec4 textureCoordinate02;" +
                        "out vec4 textureCoordinate03;" +
                        "out vec4 textureCoordinate04;" +
                        "out vec4 textureCoordinate05;" +
                        "out vec4 textureCoordinate06;" +
                        "out vec4 textureCoordinate07;" +
                        "out vec4 textureCoordinate08;" +
                        "out vec4 textureCoordinate09;" +
                        "out vec4 textureCoordinate10;" +
                        "out vec4 textureCoordinate11;" +
                        "void main() {" +
                        "  gl_Position = position;" +
                        "  float widthFactor = 1.0 / float(width);" +
                        "  float heightFactor = 1.0 / float(height);" +
                        "  float x = inputTextureCoordinate.x;" +
                        "  float y = inputTextureCoordinate.y;" +
                        "  float y01 = y - heightFactor;" +
                        "  float y02 = y - 2.0 * heightFactor;" +
                        "  float y1 = y + heightFactor;" +
                        "  float y2 = y + 2.0 * heightFactor;" +
                        "  float x01 = x - widthFactor;" +
                        "  float x02 = x - 2.0 * widthFactor;" +
                        "  float x1 = x + widthFactor;" +
                        "  float x2 = x + 2.0 * widthFactor;" +
                        "  textureCoordinate01 = vec4(x01, y02, x, y02);" +
                        "  textureCoordinate02 = vec4(x1, y02, x02, y01);" +
                        "  textureCoordinate03 = vec4(x01, y01, x, y01);" +
                        "  textureCoordinate04 = vec4(x1, y01, x2, y01);" +
                        "  textureCoordinate05 = vec4(x02, y, x01, y);" +
                        "  textureCoordinate06 = vec4(x, y, x1, y);" +
                        "  textureCoordinate07 = vec4(x2, y, x02, y1);" +
                        "  textureCoordinate08 = vec4(x01, y1, x, y1);" +
                        "  textureCoordinate09 = vec4(x1, y1, x2, y1);" +
                        "  textureCoordinate10 = vec4(x01, y2, x, y2);" +
                        "  textureCoordinate11 = vec4(x1, y2, 0.0, 0.0);" +
                        "}";
        /**
         * Temporal weights against the previous frame for five candidates: the same position and
         * its four direct neighbours. cRC samples the current frame and fRC the previous one, both
         * with 33 at (x, y). Each block compares the current 3x3 patch with the previous-frame
         * patch centred on a candidate. It weights that candidate (f33, f23, f43, f32, f34) by the
         * same exp formula as the spatial pass. The output order is (weight sum, colour sum, max
         * weight), with weight first. The starting weight_max of 100.0 is replaced by the first
         * weight, so the stored value is the real maximum, at most 1 for positive h. The weight
         * sum reaches 5, so the target must hold values above 1.0.
         */
        private final String pixelSeqWeightShader5=
                "#version 300 es \n" +
                        "precision highp float;" +
                        "in vec4 textureCoordinate01;" +
                        "in vec4 textureCoordinate02;" +
                        "in vec4 textureCoordinate03;" +
                        "in vec4 textureCoordinate04;" +
                        "in vec4 textureCoordinate05;" +
                        "in vec4 textureCoordinate06;" +
                        "in vec4 textureCoordinate07;" +
                        "in vec4 textureCoordinate08;" +
                        "in vec4 textureCoordinate09;" +
                        "in vec4 textureCoordinate10;" +
                        "in vec4 textureCoordinate11;" +
                        "uniform float h;" +
                        "uniform sampler2D orgTex;" +
                        "uniform sampler2D framePrev1;" +
                        "layout(location = 0) out vec4 fragColor;" +
                        "void main() {" +
                        "    float c22 = texture(orgTex, textureCoordinate03.xy).x;" +
                        "    float c23 = texture(orgTex, textureCoordinate03.zw).x;" +
                        "    float c24 = texture(orgTex, textureCoordinate04.xy).x;" +
                        "    float c32 = texture(orgTex, textureCoordinate05.zw).x;" +
                        "    float c33 = texture(orgTex, textureCoordinate06.xy).x;" +
                        "    float c34 = texture(orgTex, textureCoordinate06.zw).x;" +
                        "    float c42 = texture(orgTex, textureCoordinate08.xy).x;" +
                        "    float c43 = texture(orgTex, textureCoordinate08.zw).x;" +
                        "    float c44 = texture(orgTex, textureCoordinate09.xy).x;" +
                        "                                                          " +
                        "    float f12 = texture(framePrev1, textureCoordinate01.xy).x;" +
                        "    float f13 = texture(framePrev1, textureCoordinate01.zw).x;" +
                        "    float f14 = texture(framePrev1, textureCoordinate02.xy).x;" +
                        "    float f21 = texture(framePrev1, textureCoordinate02.zw).x;" +
                        "    float f22 = texture(framePrev1, textureCoordinate03.xy).x;" +
                        "    float f23 = texture(framePrev1, textureCoordinate03.zw).x;" +
                        "    float f24 = texture(framePrev1, textureCoordinate04.xy).x;" +
                        "    float f25 = texture(framePrev1, textureCoordinate04.zw).x;" +
                        "    float f31 = texture(framePrev1, textureCoordinate05.xy).x;" +
                        "    float f32 = texture(framePrev1, textureCoordinate05.zw).x;" +
                        "    float f33 = texture(framePrev1, textureCoordinate06.xy).x;" +
                        "    float f34 = texture(framePrev1, textureCoordinate06.zw).x;" +
                        "    float f35 = texture(framePrev1, textureCoordinate07.xy).x;" +
                        "    float f41 = texture(framePrev1, textureCoordinate07.zw).x;" +
                        "    float f42 = texture(framePrev1, textureCoordinate08.xy).x;" +
                        "    float f43 = texture(framePrev1, textureCoordinate08.zw).x;" +
                        "    float f44 = texture(framePrev1, textureCoordinate09.xy).x;" +
                        "    float f45 = texture(framePrev1, textureCoordinate09.zw).x;" +
                        "    float f52 = texture(framePrev1, textureCoordinate10.xy).x;" +
                        "    float f53 = texture(framePrev1, textureCoordinate10.zw).x;" +
                        "    float f54 = texture(framePrev1, textureCoordinate11.xy).x;" +
                        "                                                              " +
                        "    float weight_sum = 0.0, weight_max = 100.0;" +
                        "    float color_sum = 0.0;" +
                        "    float weight;" +
                        "    float gauss_color_coeff = -65025.0/(81.0 * h) ;" +
                        "                                                   " +
                        "    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);" +
                        "    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);" +
                        "    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f33 * weight;" +
                        "    weight_max = weight;" +
                        "    " +
                        "    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);" +
                        "    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);" +
                        "    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f23 * weight;" +
                        "    weight_max = max(weight_max, weight);" +
                        "    " +
                        "    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);" +
                        "    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);" +
                        "    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f43 * weight;" +
                        "    weight_max = max(weight_max, weight);" +
                        "   " +
                        "    weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);" +
                        "    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);" +
                        "    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f32 * weight;" +
                        "    weight_max = max(weight_max, weight); " +
                        "    " +
                        "    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);" +
                        "    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);" +
                        "    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f34 * weight;" +
                        "    weight_max = max(weight_max, weight);     " +
                        "     " +
                        "    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);" +
                        "}";

        /**
         * Vertex shader for the nine-candidate sequence pass. Only the x and y positions at one
         * and two texels either side travel as outputs, three in all, and the fragment shader
         * rebuilds the 25 coordinates from them.
         */
        private final String vertexSeqWeightShader3 =
                "in vec4 position;\n" +
                        "in vec4 inputTextureCoordinate;\n" +
                        "uniform int width;" +
                        "uniform int height;" +
                        "out vec2 texCoordinate;" +
                        "out vec4 xCoordinate;" +
                        "out vec4 yCoordinate;" +
                        "void main() {" +
                        "  gl_Position = position;" +
                        "  float widthFactor = 1.0 / float(width);" +
                        "  float heightFactor = 1.0 / float(height);" +
                        "  float x = inputTextureCoordinate.x;" +
                        "  float y = inputTextureCoordinate.y;" +
                        "  yCoordinate = vec4(y - 2.0 * heightFactor, y - heightFactor, y + heightFactor, y + 2.0 * heightFactor);" +
                        "  xCoordinate = vec4(x - 2.0 * widthFactor, x - widthFactor, x + widthFactor, x + 2.0 * widthFactor);" +
                        "  texCoordinate = inputTextureCoordinate.xy;" +
                        "}";
        /**
         * Compares the current 3x3 patch with the previous frame at nine candidates, a 3x3 around
         * (x, y): f22, f23, f24, f32, f33, f34, f42, f43, f44. That needs the full 5x5
         * previous-frame block f11..f55. The output layout matches the five-candidate shader,
         * (weight sum, colour sum, max weight), with the weight sum reaching 9.
         */
        private final String pixelSeqWeightShader3=
                "#version 300 es \n" +
                        "precision highp float;" +
                        "in vec2 texCoordinate;" +
                        "in vec4 xCoordinate;" +
                        "in vec4 yCoordinate;" +
                        "uniform float h;" +
                        "uniform sampler2D orgTex;" +
                        "uniform sampler2D framePrev1;" +
                        "layout(location = 0) out vec4 fragColor;" +
                        "void main() {" +
                        "    float x02 = xCoordinate.x;" +
                        "    float x01 = xCoordinate.y;" +
                        "    float x   = texCoordinate.x;" +
                        "    float x1  = xCoordinate.z;" +
                        "    float x2  = xCoordinate.w;" +
                        "    float y02 = yCoordinate.x;" +
                        "    float y01 = yCoordinate.y;" +
                        "    float y   = texCoordinate.y;" +
                        "    float y1  = yCoordinate.z;" +
                        "    float y2  = yCoordinate.w;" +
                        "    float c22 = texture(orgTex, vec2(x01, y01)).x;" +
                        "    float c23 = texture(orgTex, vec2(x  , y01)).x;" +
                        "    float c24 = texture(orgTex, vec2(x1 , y01)).x;" +
                        "    float c32 = texture(orgTex, vec2(x01, y  )).x;" +
                        "    float c33 = texture(orgTex, vec2(x  , y  )).x;" +
                        "    float c34 = texture(orgTex, vec2(x1 , y  )).x;" +
                        "    float c42 = texture(orgTex, vec2(x01, y1 )).x;" +
                        "    float c43 = texture(orgTex, vec2(x  , y1 )).x;" +
                        "    float c44 = texture(orgTex, vec2(x1 , y1 )).x;" +
                        "                                                  " +
                        "    float f11 = texture(framePrev1, vec2(x02, y02)).x;" +
                        "    float f12 = texture(framePrev1, vec2(x01, y02)).x;" +
                        "    float f13 = texture(framePrev1, vec2(x,   y02)).x;" +
                        "    float f14 = texture(framePrev1, vec2(x1,  y02)).x;" +
                        "    float f15 = texture(framePrev1, vec2(x2,  y02)).x;" +
                        "    float f21 = texture(framePrev1, vec2(x02, y01)).x;" +
                        "    float f22 = texture(framePrev1, vec2(x01, y01)).x;" +
                        "    float f23 = texture(framePrev1, vec2(x,   y01)).x;" +
                        "    float f24 = texture(framePrev1, vec2(x1,  y01)).x;" +
                        "    float f25 = texture(framePrev1, vec2(x2,  y01)).x;" +
                        "    float f31 = texture(framePrev1, vec2(x02, y)).x;" +
                        "    float f32 = texture(framePrev1, vec2(x01, y)).x;" +
                        "    float f33 = texture(framePrev1, vec2(x,   y)).x;" +
                        "    float f34 = texture(framePrev1, vec2(x1,  y)).x;" +
                        "    float f35 = texture(framePrev1, vec2(x2,  y)).x;" +
                        "    float f41 = texture(framePrev1, vec2(x02, y1)).x;" +
                        "    float f42 = texture(framePrev1, vec2(x01, y1)).x;" +
                        "    float f43 = texture(framePrev1, vec2(x,   y1)).x;" +
                        "    float f44 = texture(framePrev1, vec2(x1,  y1)).x;" +
                        "    float f45 = texture(framePrev1, vec2(x2,  y1)).x;" +
                        "    float f51 = texture(framePrev1, vec2(x02, y2)).x;" +
                        "    float f52 = texture(framePrev1, vec2(x01, y2)).x;" +
                        "    float f53 = texture(framePrev1, vec2(x,   y2)).x;" +
                        "    float f54 = texture(framePrev1, vec2(x1,  y2)).x;" +
                        "    float f55 = texture(framePrev1, vec2(x2,  y2)).x;" +
                        "                                                              " +
                        "    float weight_sum = 0.0, weight_max = 100.0;" +
                        "    float color_sum = 0.0;" +
                        "    float weight;" +
                        "    float gauss_color_coeff = -65025.0/(81.0 * h) ;" +
                        "                                                   " +
                        "    weight  = abs(c22 - f11) + abs(c23 - f12) + abs(c24 - f13);" +
                        "    weight += abs(c32 - f21) + abs(c33 - f22) + abs(c34 - f23);" +
                        "    weight += abs(c42 - f31) + abs(c43 - f32) + abs(c44 - f33);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f22 * weight;" +
                        "    weight_max = weight;" +
                        "                                                   " +
                        "    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);" +
                        "    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);" +
                        "    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f23 * weight;" +
                        "    weight_max = max(weight_max, weight);" +
                        "                                         " +
                        "    weight  = abs(c22 - f13) + abs(c23 - f14) + abs(c24 - f15);" +
                        "    weight += abs(c32 - f23) + abs(c33 - f24) + abs(c34 - f25);" +
                        "    weight += abs(c42 - f33) + abs(c43 - f34) + abs(c44 - f35);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f24 * weight;" +
                        "    weight_max = max(weight_max, weight);" +
                        "   " +
                        "    weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);" +
                        "    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);" +
                        "    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f32 * weight;" +
                        "    weight_max = max(weight_max, weight);" +
                        "                                         " +
                        "    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);" +
                        "    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);" +
                        "    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f33 * weight;" +
                        "    weight_max = max(weight_max, weight);     " +
                        "    " +
                        "    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);" +
                        "    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);" +
                        "    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f34 * weight;" +
                        "    weight_max = max(weight_max, weight);         " +
                        "    " +
                        "    weight  = abs(c22 - f31) + abs(c23 - f32) + abs(c24 - f33);" +
                        "    weight += abs(c32 - f41) + abs(c33 - f42) + abs(c34 - f43);" +
                        "    weight += abs(c42 - f51) + abs(c43 - f52) + abs(c44 - f53);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f42 * weight;" +
                        "    weight_max = max(weight_max, weight);    " +
                        "    " +
                        "    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);" +
                        "    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);" +
                        "    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f43 * weight;" +
                        "    weight_max = max(weight_max, weight);     " +
                        "    " +
                        "    weight  = abs(c22 - f33) + abs(c23 - f34) + abs(c24 - f35);" +
                        "    weight += abs(c32 - f43) + abs(c33 - f44) + abs(c34 - f45);" +
                        "    weight += abs(c42 - f53) + abs(c43 - f54) + abs(c44 - f55);" +
                        "    weight = exp(weight * weight * gauss_color_coeff);" +
                        "    weight_sum += weight;" +
                        "    color_sum += f44 * weight;" +
                        "    weight_max = max(weight_max, weight);" +
                        "    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);" +
                        "}";

        /**
         * Builds the three programs and looks up their handles; a GLES 3.0 context must be current
         * on the calling thread. A failed build is only logged, and that program's handle fields
         * keep their earlier values.
         */
        @Override
        public void onInit() {
            super.onInit();

            // The vertex header supplies the version line that the vertex sources lack.
            mGLWeightProgId = loadProgram(
                    vertexMWSHeader + vertexWeightShaderCode,
                    pixelWeightShaderCode);

            // A result of 0 or less counts as a failed build, and the lookups below are skipped
            // for it.
            if (mGLWeightProgId <= 0) {
                Log.e("preproc",
                        "WeightProgId error");
            } else {
                // These names must match the shader declarations exactly; a name the compiler
                // drops as unused comes back as -1.
                mGLWeightAttribPositionLoc = GLES30.glGetAttribLocation(mGLWeightProgId, "position");
                mGLWeightAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLWeightProgId, "inputTextureCoordinate");
                mGLWeightUniformTextureLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "inputImageTexture");
                mGLWeightUniformImwidthLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageWidth");
                mGLWeightUniformImheightLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageHeight");
                mGLWeightUniformHLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "h");
            }

            mGLColorSumProgId = loadProgram(
                    vertexMWSHeader + vertexColorSumShaderCode,
                    pixelColorSumShaderCode);

            if (mGLColorSumProgId <= 0) {
                Log.e("preproc",
                        "ColorSumProgId error");
            } else {
                mGLColorSumAttribPositionLoc = GLES30.glGetAttribLocation(mGLColorSumProgId, "position");
                mGLColorSumAttribTextueCoordLoc = GLES30.glGetAttribLocation(mGLColorSumProgId, "inputTextureCoordinate");
                mGLColorSumUniformOrgTexTopLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "inputImageTexture");
                mGLColorSumUniformWgtTex1Loc = GLES30.glGetUniformLocation(mGLColorSumProgId, "weightTexture1");
                mGLColorSumUniformWgtTex2Loc = GLES30.glGetUniformLocation(mGLColorSumProgId, "weightTexture2");
                mGLColorSumUniformWgtTex3Loc = GLES30.glGetUniformLocation(mGLColorSumProgId, "weightTexture3");
                mGLColorSumUniformImwidthLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageWidth");
                mGLColorSumUniformImheightLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageHeight");
                // rbResult receives the spatial pass's forward-half sums and rbSequence the
                // sequence pass's sums.
                mGLColorSumUniformHalfResLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "rbResult");
                mGLColorSumUniformSeqResLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "rbSequence");
            }

            // Both sequence variants declare the same attribute and uniform names, so one set of
            // lookups serves either.
            if (mNumNeighbors == 5) {
                mGLSeqWeightProgId = loadProgram(vertexMWSHeader + vertexSeqWeightShader5, pixelSeqWeightShader5);
            } else {
                mGLSeqWeightProgId = loadProgram(vertexMWSHeader + vertexSeqWeightShader3, pixelSeqWeightShader3);
            }

            if(mGLSeqWeightProgId <= 0) {
                Log.e("preproc", "Error occured when loading Sequence weight program");
            }
            else {
                mGLSeqWeightAttribPositionLoc = GLES30.glGetAttribLocation(mGLSeqWeightProgId, "position");
                mGLSeqWeightAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLSeqWeightProgId, "inputTextureCoordinate");
                // The sequence shaders call their size uniforms width and height, unlike the other
                // two programs.
                mGLSeqWeightUniformImWidthLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "width");
                mGLSeqWeightUniformImHeightLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "height");
                mGLSeqWeightUniformHLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "h");
                mGLSeqWeightUniformOrgTextureLoc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "orgTex");
                mGLSeqWeightUniformPrevTexture1Loc = GLES30.glGetUniformLocation(mGLSeqWeightProgId, "framePrev1");
            }
        }

        @Override
        public void onInitialized() {
            // A negative id for any one program deletes all three, since the filter needs every
            // pass.
            if (mGLWeightProgId < 0 || mGLColorSumProgId < 0 || mGLSeqWeightProgId < 0) {
                deleteProgram();
                mIsInitialized = false;
            } else if (mGLWeightAttribPositionLoc < 0 ||
                        mGLWeightAttribTextureCoordLoc < 0 ||
                        mGLWeightUniformTextureLoc < 0 ||
                        mGLWeightUniformImwidthLoc < 0 ||
                        mGLWeightUniformImheightLoc < 0 ||
                        mGLWeightUniformHLoc < 0 ||
                        mGLColorSumAttribPositionLoc < 0 ||
                        mGLColorSumAttribTextueCoordLoc < 0 ||
                        mGLColorSumUniformOrgTexTopLoc < 0 ||
                        mGLColorSumUniformWgtTex1Loc < 0 ||
                        mGLColorSumUniformWgtTex2Loc < 0 ||
                        mGLColorSumUniformWgtTex3Loc < 0 ||
                        mGLColorSumUniformImwidthLoc < 0 ||
                        mGLColorSumUniformImheightLoc < 0 ||
                        mGLColorSumUniformHalfResLoc < 0 ||
                        mGLSeqWeightAttribPositionLoc < 0 ||
                        mGLSeqWeightAttribTextureCoordLoc < 0 ||
                        mGLSeqWeightUniformImWidthLoc < 0 ||
                        mGLSeqWeightUniformImHeightLoc < 0 ||
                        mGLSeqWeightUniformHLoc < 0 ||
                        mGLSeqWeightUniformOrgTextureLoc < 0 ||
                        mGLSeqWeightUniformPrevTexture1Loc < 0 ||
                        DenoiseFilter.this.mFrameBufferTextures == null
                    ) {
                // Reached when a location is negative or the shared frame buffer textures are not
                // allocated yet, so DenoiseFilter must create mFrameBufferTextures before this
                // runs. The programs are kept here and released by onDestroy.
                Log.e("preproc", 
                    "location of weight shader in DenoiseYTwoFrameDenoiseFilter:" +
                        mGLWeightAttribPositionLoc + ", " + mGLWeightAttribTextureCoordLoc +
                        ", " + mGLWeightUniformTextureLoc + ", " +
                        mGLWeightUniformTextureBottomLoc +  ", " +
                        mGLWeightUniformImwidthLoc + ", " + mGLWeightUniformImheightLoc + ", " +
                        mGLWeightUniformHLoc);
                Log.e("preproc", 
                    "location of color sum shader in DenoiseYTwoFrameDenoiseFilter:" +
                        mGLColorSumAttribPositionLoc + ", " + mGLColorSumAttribTextueCoordLoc +
                        ", " + mGLColorSumUniformOrgTexTopLoc + "," + mGLColorSumUniformWgtTex1Loc +
                        ", " + mGLColorSumUniformWgtTex2Loc + ", " + mGLColorSumUniformWgtTex3Loc +
                        ", " + mGLColorSumUniformImwidthLoc + ", " + mGLColorSumUniformImheightLoc +
                        ", " + mGLColorSumUniformHalfResLoc);
                Log.e("preproc", 
                    "location of seq weight shader in DenoiseYTwoFrameDenoiseFilter:" +
                        mGLSeqWeightAttribPositionLoc + ", " + mGLSeqWeightAttribTextureCoordLoc +
                        ", " + mGLSeqWeightUniformImWidthLoc + ", " + mGLColorSumUniformImheightLoc +
                        ", " + mGLSeqWeightUniformHLoc + ", " + mGLSeqWeightUniformOrgTextureLoc +
                        ", " + mGLSeqWeightUniformPrevTexture1Loc);
                mIsInitialized = false;
            }
            if (mIsInitialized) {
                Log.e("preproc", "DenoiseYTwoFrameNlmES3 created successfully");
            } else {
                Log.e("preproc", "Failed to create DenoiseYTwoFrameNlmES3");
            }
        }

        /**
         * Only ids above zero are deleted, as 0 names no program; resetting to -1 makes a second
         * call, such as onDestroy after a failed onInitialized, do nothing.
         */
        private void deleteProgram() {
            if (mGLWeightProgId > 0)
                GLES30.glDeleteProgram(mGLWeightProgId);
            mGLWeightProgId = -1;
            if (mGLColorSumProgId > 0)
                GLES30.glDeleteProgram(mGLColorSumProgId);
            mGLColorSumProgId = -1;
            if (mGLSeqWeightProgId > 0)
                GLES30.glDeleteProgram(mGLSeqWeightProgId);
            mGLSeqWeightProgId = -1;
        }

        /**
         * Base cleanup runs first, then the three programs this class owns.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            deleteProgram();
        }

        @Override
        public void onOutputSizeChanged(final int width, final int height) {
            super.onOutputSizeChanged(width, height);
            Log.i("preproc", "In filter DenoiseYTwoFrameNlmES3 width=" + width + ", height=" + height);
        }

        /**
         * Three passes, all at mOutputWidth x mOutputHeight: spatial weights into
         * mFrameBuffers[0], sequence weights into mFrameBuffers[1], then the weighted average into
         * frameBufferId. textureId[0] is the current frame and textureId[1] the previous one; both
         * entries must exist.
         */
        @Override
        public void onDraw(int[] textureId, int frameBufferId) {
            // Denoise weight calculation
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[0]);
            // The same array feeds all three passes. The weight pass writes four attachments of
            // mFrameBuffers[0] at once; the later passes give a count of 1 and write only
            // GL_COLOR_ATTACHMENT0.
            int[] DrawBuffers = {GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_COLOR_ATTACHMENT1,
                                     GLES30.GL_COLOR_ATTACHMENT2, GLES30.GL_COLOR_ATTACHMENT3};
            GLES30.glDrawBuffers(4, DrawBuffers, 0);
            GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
            GLES30.glUseProgram(mGLWeightProgId);

            // clear the color buffer
            GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            // This clear color stays in effect for the clear in the sequence pass, which sets none
            // of its own.
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

            mGLCubeBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
            GLES30.glEnableVertexAttribArray(mGLWeightAttribPositionLoc);

            mGLTextureBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
            GLES30.glEnableVertexAttribArray(mGLWeightAttribTextureCoordLoc);
            // When textureId[0] is -1, unit 0 keeps whatever texture it held before and the weight
            // pass samples that.
            if (textureId[0] != -1) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
                GLES30.glUniform1i(mGLWeightUniformTextureLoc, 0);
            }

            GLES30.glUniform1i(mGLWeightUniformImwidthLoc, mOutputWidth);
            GLES30.glUniform1i(mGLWeightUniformImheightLoc, mOutputHeight);
            GLES30.glUniform1f(mGLWeightUniformHLoc, DenoiseFilter.this.h);

            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

            GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
            GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);

            // Sequence weight calculation
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[1]);
            GLES30.glUseProgram(mGLSeqWeightProgId);
            GLES30.glDrawBuffers(1, DrawBuffers, 0);
            GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);

            // clear the color buffer
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

            mGLCubeBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLSeqWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
            GLES30.glEnableVertexAttribArray(mGLSeqWeightAttribPositionLoc);

            mGLTextureBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLSeqWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
            GLES30.glEnableVertexAttribArray(mGLSeqWeightAttribTextureCoordLoc);

            // Unit 0 still holds textureId[0] from the weight pass, and the sequence shader reads
            // it as its original texture; textureId[1] on unit 1 is the previous frame. Moving or
            // dropping the unit 0 bind above changes what this pass reads.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[1]);
            GLES30.glUniform1i(mGLSeqWeightUniformOrgTextureLoc, 0);
            GLES30.glUniform1i(mGLSeqWeightUniformPrevTexture1Loc, 1);

            GLES30.glUniform1i(mGLSeqWeightUniformImWidthLoc, mOutputWidth);
            GLES30.glUniform1i(mGLSeqWeightUniformImHeightLoc, mOutputHeight);
            GLES30.glUniform1f(mGLSeqWeightUniformHLoc, DenoiseFilter.this.h);

            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

            GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
            GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);
            // Blocks until both weight passes have finished on the GPU before the averaging pass
            // is issued.
            GLES30.glFinish();
            // Average of intensities
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);
            GLES30.glUseProgram(mGLColorSumProgId);
            GLES30.glDrawBuffers(1, DrawBuffers, 0);
            GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);

            // clear the color buffer
            GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

            mGLCubeBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLColorSumAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
            GLES30.glEnableVertexAttribArray(mGLColorSumAttribPositionLoc);

            mGLTextureBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLColorSumAttribTextueCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
            GLES30.glEnableVertexAttribArray(mGLColorSumAttribTextueCoordLoc);

            // The averaging pass reads what the two earlier passes wrote: indices 0 to 3 as
            // weights and HalfRes, index 4 as the sequence result, so mFrameBufferTextures needs
            // at least five entries.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
            GLES30.glUniform1i(mGLColorSumUniformOrgTexTopLoc, 0);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[0]);
            GLES30.glUniform1i(mGLColorSumUniformWgtTex1Loc, 1);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[1]);
            GLES30.glUniform1i(mGLColorSumUniformWgtTex2Loc, 2);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[2]);
            GLES30.glUniform1i(mGLColorSumUniformWgtTex3Loc, 3);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[3]);
            GLES30.glUniform1i(mGLColorSumUniformHalfResLoc, 4);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE5);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[4]);
            GLES30.glUniform1i(mGLColorSumUniformSeqResLoc, 5);
            GLES30.glUniform1i(mGLColorSumUniformImwidthLoc, mOutputWidth);
            GLES30.glUniform1i(mGLColorSumUniformImheightLoc, mOutputHeight);

            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

            GLES30.glDisableVertexAttribArray(mGLColorSumAttribPositionLoc);
            GLES30.glDisableVertexAttribArray(mGLColorSumAttribTextueCoordLoc);
            // Only unit 5, the active unit, is unbound; units 0 to 4 keep their textures after
            // onDraw returns.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        }

        @Override
        public int getInputFormat() {
            return 4;
        }

        @Override
        public int getOutPutFormat() {
            return 4;
        }

        /**
         * This filter has no adjustable parameters, so every request is reported as not handled.
         */
        @Override
        public boolean adjust(int type, int index) {
            return false;
        }

    }

    /**
     * Patch based NLM denoise: shader sources of the weighted intensity sum pass
     *
     * Non-local-means weight pass on the first channel of the input texture. For each pixel it
     * compares the 3x3 patch around it with the 3x3 patches around 12 neighbours and turns each
     * patch distance into a weight. The 12 offsets, as (row, col), are the ones after the centre
     * in raster order inside a 5x5 search window: (0,+1), (0,+2), then (+1,-2..+2) and
     * (+2,-2..+2). The opposite 12 offsets are not evaluated here. The patch distance is
     * symmetric, so the weight for offset -d at a pixel equals the weight stored for +d at the
     * pixel d away. As a non-static inner class, each instance needs an enclosing DenoiseFilter.
     *
     * Non-local-means denoising of the luma plane with two GL programs: a weight pass
     * that compares pixel patches and writes the candidate weights, and a colour-sum
     * pass that combines those weights into the denoised value.
     *
     * Renders two passes per frame: the weight program writes four targets in mFrameBuffers[0],
     * then the color sum program combines them with the input into the caller's framebuffer.
     */
    private class DenoiseYPatchNlmES3 extends FilterEffectBaseES3 {
        /**
         * coord1 and coord2 pack five x offsets (-2 to +2 texels) and three y offsets (-2, -1, 0
         * texels), so the fragment shader builds every sample position from two varyings. One
         * texel is 1/imageWidth: at width 640, coord1.x = x - 2/640 = x - 0.003125. imageWidth and
         * imageHeight must be nonzero.
         */
        public static final String NLM_COLOR_SUM_VERTEX_SHADER_STR = "#version 300 es \n" +
                "in vec4 position;\n" +
                "in vec4 inputTextureCoordinate;\n" +
                "uniform int imageWidth; \n" +
                "uniform int imageHeight; \n" +
                "out vec4 coord1;\n" +
                "out vec4 coord2;\n" +
                "void main()                                                                    \n" +
                "{                                                                              \n" +
                "    gl_Position = position;                                                    \n" +
                "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                // center pixel and its neighbors
                "    coord1 = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor,                 inputTextureCoordinate.x - imageWidthFactor,                 inputTextureCoordinate.x,                 inputTextureCoordinate.x + imageWidthFactor);    coord2 = vec4(inputTextureCoordinate.x + 2.0 * imageWidthFactor,                 inputTextureCoordinate.y - 2.0 * imageHeightFactor,                 inputTextureCoordinate.y - imageHeightFactor,                 inputTextureCoordinate.y);}";
        /**
         * Sums 12 neighbors read directly plus a contribution from rbResult, then divides by the
         * total weight. The 12 direct samples are the pixels before the center in raster order
         * inside a 5x5 window: columns -2 to +2 of the two rows above, and columns -2 and -1 of
         * the center row. Each weight is read at the neighbor's position, and its channel depends
         * on the column offset. rbResult sampled at the center adds w.x to the color sum and w.y
         * to the weight sum, and w.z competes for the center weight. The center takes the largest
         * weight found; if that is below 1e-5 it becomes (wmax + 1.0) / 2.0, about 0.5. With every
         * weight and w.x at 0, YAv = center * 0.5 / 0.5, the unfiltered center value. Only the x
         * channel of inputImageTexture is read, and YAv is written to all four channels.
         */
        public static final String NLM_COLOR_SUM_FRAG_SHADER_STR = "#version 300 es                                                                              \n" +
                "precision highp float;                                                                       \n" +
                "in vec4 coord1;                                                                              \n" +
                "in vec4 coord2;                                                                              \n" +
                "uniform sampler2D inputImageTexture;                                                         \n" +
                "uniform sampler2D weightTexture1;                                                            \n" +
                "uniform sampler2D weightTexture2;                                                            \n" +
                "uniform sampler2D weightTexture3;                                                            \n" +
                "uniform sampler2D rbResult;                                                                  \n" +
                "layout(location=0) out vec4 outColor;                                                        \n" +
                "void main() {                                                                                \n" +
                "  float weight_sum = 0.0;                                                                    \n" +
                "  float color_sum = 0.0;                                                                     \n" +
                "  vec4 weight1, weight2, weight3;                                                            \n" +
                "  weight1.x = texture(weightTexture3, vec2(coord1.x, coord2.y)).a;                           \n" +
                "  weight1.y = texture(weightTexture3, vec2(coord1.y, coord2.y)).b;                           \n" +
                "  weight1.z = texture(weightTexture3, vec2(coord1.z, coord2.y)).g;                           \n" +
                "  weight1.w = texture(weightTexture3, vec2(coord1.w, coord2.y)).r;                           \n" +
                "  weight2.x = texture(weightTexture2, vec2(coord2.x, coord2.y)).a;                           \n" +
                "  weight2.y = texture(weightTexture2, vec2(coord1.x, coord2.z)).b;                           \n" +
                "  weight2.z = texture(weightTexture2, vec2(coord1.y, coord2.z)).g;                           \n" +
                "  weight2.w = texture(weightTexture2, vec2(coord1.z, coord2.z)).r;                           \n" +
                "  weight3.x = texture(weightTexture1, vec2(coord1.w, coord2.z)).a;                           \n" +
                "  weight3.y = texture(weightTexture1, vec2(coord2.x, coord2.z)).b;                           \n" +
                "  weight3.z = texture(weightTexture1, vec2(coord1.x, coord2.w)).g;                           \n" +
                "  weight3.w = texture(weightTexture1, vec2(coord1.y, coord2.w)).r;                           \n" +
                "                                                                                             \n" +
                "  vec4 illum1, illum2, illum3;                                                               \n" +
                "  illum1.x = texture(inputImageTexture, vec2(coord1.x, coord2.y)).x;                         \n" +
                "  illum1.y = texture(inputImageTexture, vec2(coord1.y, coord2.y)).x;                         \n" +
                "  illum1.z = texture(inputImageTexture, vec2(coord1.z, coord2.y)).x;                         \n" +
                "  illum1.w = texture(inputImageTexture, vec2(coord1.w, coord2.y)).x;                         \n" +
                "  illum2.x = texture(inputImageTexture, vec2(coord2.x, coord2.y)).x;                         \n" +
                "  illum2.y = texture(inputImageTexture, vec2(coord1.x, coord2.z)).x;                         \n" +
                "  illum2.z = texture(inputImageTexture, vec2(coord1.y, coord2.z)).x;                         \n" +
                "  illum2.w = texture(inputImageTexture, vec2(coord1.z, coord2.z)).x;                         \n" +
                "  illum3.x = texture(inputImageTexture, vec2(coord1.w, coord2.z)).x;                         \n" +
                "  illum3.y = texture(inputImageTexture, vec2(coord2.x, coord2.z)).x;                         \n" +
                "  illum3.z = texture(inputImageTexture, vec2(coord1.x, coord2.w)).x;                         \n" +
                "  illum3.w = texture(inputImageTexture, vec2(coord1.y, coord2.w)).x;                         \n" +
                "                                                                                             \n" +
                "  weight_sum  = weight1.x + weight1.y + weight1.z + weight1.w;                               \n" +
                "  weight_sum += weight2.x + weight2.y + weight2.z + weight2.w;                               \n" +
                "  weight_sum += weight3.x + weight3.y + weight3.z + weight3.w;                               \n" +
                "  color_sum  = dot(weight1, illum1);                                                         \n" +
                "  color_sum += dot(weight2, illum2);                                                         \n" +
                "  color_sum += dot(weight3, illum3);                                                         \n" +
                "  vec4 w = texture(rbResult, vec2(coord1.z, coord2.w));                                      \n" +
                "  color_sum += w.x;                                                                   \n" +
                "  weight_sum += w.y;                                                                  \n" +
                "  float wmax14 = max(max(weight1.x, weight1.y), max(weight1.z, weight1.w));                  \n" +
                "  float wmax58 = max(max(weight2.x, weight2.y), max(weight2.z, weight2.w));                  \n" +
                "  float wmax92 = max(max(weight3.x, weight3.y), max(weight3.z, weight3.w));                  \n" +
                "  float wmax = max(max(wmax14, wmax58), max(wmax92, w.z));                                   \n" +
                "  wmax = wmax < 1e-5 ? (wmax + 1.0) / 2.0 : wmax;                                            \n" +
                "  weight_sum += wmax;                                                                        \n" +
                "  color_sum  += texture(inputImageTexture, vec2(coord1.z, coord2.w)).x * wmax ;              \n" +
                "  float YAv = color_sum / weight_sum;                                                        \n" +
                "                                                                                             \n" +
                "  outColor = vec4(YAv, YAv, YAv, YAv);                                        \t\t       \n" +
                "}                                                                                            \n";

		
	    /**
	     * Texel offsets are computed once per vertex instead of per fragment. They are constant
	     * across the quad, so linear interpolation gives every fragment its exact neighbour
	     * coordinates. imageWidth and imageHeight must be the input size in texels and above zero;
	     * with a width of 640, one step is 1/640 = 0.0015625. Three vec4 varyings carry seven x
	     * coordinates (x-3..x+3) and five y coordinates (y-1..y+3). No search offset points upward
	     * and the reference patch reaches only one row above the centre, so y-1 is the highest row
	     * needed. The outer columns come from a shift of 2 plus the patch half-width of 1.
	     */
	    public final static String NLM_WEIGHT_VERTEX_SHADER_STR =
		    "#version 300 es \n" +
	        "in vec4 position;\n" +
	        "in vec4 inputTextureCoordinate;\n" +
	        "uniform int imageWidth; \n" +
	        "uniform int imageHeight; \n" +
	        "out vec4 xyCoordLeftHalf;\n" +
	        "out vec4 xCoordRightHalf;\n" +
	        "out vec4 yCoordRightHalf;\n" +
	        "void main()                                                                    \n" +
	        "{                                                                              \n" +
	        "    gl_Position = position;                                                    \n" +
	        "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
	        "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
	        "    xyCoordLeftHalf = vec4(inputTextureCoordinate.x - 3.0 * imageWidthFactor," +
	        "                          inputTextureCoordinate.x - 2.0 * imageWidthFactor," +
	        "                          inputTextureCoordinate.x - imageWidthFactor," +
	        "                          inputTextureCoordinate.y - imageHeightFactor);" +
	        "   xCoordRightHalf = vec4(inputTextureCoordinate.x," +
	        "                         inputTextureCoordinate.x + imageWidthFactor," +
	        "                         inputTextureCoordinate.x + 2.0 * imageWidthFactor," +
	        "                         inputTextureCoordinate.x + 3.0 * imageWidthFactor);" +
	        "   yCoordRightHalf = vec4(inputTextureCoordinate.y," +
	        "                         inputTextureCoordinate.y + imageHeightFactor," +
	        "                         inputTextureCoordinate.y + 2.0 * imageHeightFactor," +
	        "                         inputTextureCoordinate.y + 3.0 * imageHeightFactor);" +
	        "}";
	    
	    public final static String NLM_WEIGHT_FRAG_SHADER_STR =
		    "#version 300 es                                                                              \t\n" +
	        "precision highp float;                                                                    \t\n" +
	        "uniform sampler2D inputImageTexture;                                                          \n" +
	        "uniform float h;                                                                              \n" +
	        "in vec4 xyCoordLeftHalf;                                                                      \n" +
	        "in vec4 xCoordRightHalf;                                                                      \n" +
	        "in vec4 yCoordRightHalf;                                                                      \n" +
	        "layout(location=0) out vec4 outColor1;                                                        \n" +
	        "layout(location=1) out vec4 outColor2;                                                        \n" +
	        "layout(location=2) out vec4 outColor3;                                                        \n" +
	        "layout(location=3) out vec4 outColor4;                                                        \n" +
	        "void main() {                                                                                 \n" +
	        "  float gauss_color_coeff = -65025.0/(81.0 * h) ;                                             \n" +
	        "                                                                                              \n" +
	        "  float e33 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, xyCoordLeftHalf.w)).x;       \n" +
	        "  float e34 = texture(inputImageTexture, vec2(xCoordRightHalf.x, xyCoordLeftHalf.w)).x;       \n" +
	        "  float e35 = texture(inputImageTexture, vec2(xCoordRightHalf.y, xyCoordLeftHalf.w)).x;       \n" +
	        "  float e36 = texture(inputImageTexture, vec2(xCoordRightHalf.z, xyCoordLeftHalf.w)).x;       \n" +
	        "  float e37 = texture(inputImageTexture, vec2(xCoordRightHalf.w, xyCoordLeftHalf.w)).x;       \n" +
	        "  float e41 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.x)).x;       \n" +
	        "  float e42 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.x)).x;       \n" +
	        "  float e43 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.x)).x;       \n" +
	        "  float e44 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.x)).x;       \n" +
	        "  float e45 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.x)).x;       \n" +
	        "  float e46 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.x)).x;       \n" +
	        "  float e47 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.x)).x;       \n" +
	        "  float e51 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.y)).x;       \n" +
	        "  float e52 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.y)).x;       \n" +
	        "  float e53 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.y)).x;       \n" +
	        "  float e54 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.y)).x;       \n" +
	        "  float e55 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.y)).x;       \n" +
	        "  float e56 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.y)).x;       \n" +
	        "  float e57 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.y)).x;       \n" +
	        "  float e61 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.z)).x;       \n" +
	        "  float e62 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.z)).x;       \n" +
	        "  float e63 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.z)).x;       \n" +
	        "  float e64 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.z)).x;       \n" +
	        "  float e65 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.z)).x;       \n" +
	        "  float e66 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.z)).x;       \n" +
	        "  float e67 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.z)).x;       \n" +
	        "  float e71 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.w)).x;       \n" +
	        "  float e72 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.w)).x;       \n" +
	        "  float e73 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.w)).x;       \n" +
	        "  float e74 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.w)).x;       \n" +
	        "  float e75 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.w)).x;       \n" +
	        "  float e76 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.w)).x;       \n" +
	        "  float e77 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.w)).x;       \n" +
	        "                                                                                              \n" +
	        "  float weight_sum = 0.0, weight_max = 0.0;                                                   \n" +
	        "  float color_sum = 0.0;                                                                      \n" +
	        "  float weight;                                                                               \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e34);                                                                   \n" +
	        "  weight += abs(e34 - e35);                                                                   \n" +
	        "  weight += abs(e35 - e36);                                                                   \n" +
	        "  weight += abs(e43 - e44);                                                                   \n" +
	        "  weight += abs(e44 - e45);                                                                   \n" +
	        "  weight += abs(e45 - e46);                                                                   \n" +
	        "  weight += abs(e53 - e54);                                                                   \n" +
	        "  weight += abs(e54 - e55);                                                                   \n" +
	        "  weight += abs(e55 - e56);                                                                   \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
	        "  outColor1.r = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e45 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e35);                                                                  \n" +
	        "  weight += abs(e34 - e36);                                                                  \n" +
	        "  weight += abs(e35 - e37);                                                                  \n" +
	        "  weight += abs(e43 - e45);                                                                  \n" +
	        "  weight += abs(e44 - e46);                                                                  \n" +
	        "  weight += abs(e45 - e47);                                                                  \n" +
	        "  weight += abs(e53 - e55);                                                                  \n" +
	        "  weight += abs(e54 - e56);                                                                  \n" +
	        "  weight += abs(e55 - e57);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
	        "  outColor1.g = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e46 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e41);                                                                  \n" +
	        "  weight += abs(e34 - e42);                                                                  \n" +
	        "  weight += abs(e35 - e43);                                                                  \n" +
	        "  weight += abs(e43 - e51);                                                                  \n" +
	        "  weight += abs(e44 - e52);                                                                  \n" +
	        "  weight += abs(e45 - e53);                                                                  \n" +
	        "  weight += abs(e53 - e61);                                                                  \n" +
	        "  weight += abs(e54 - e62);                                                                  \n" +
	        "  weight += abs(e55 - e63);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
	        "  outColor1.b = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e52 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e42);                                                                  \n" +
	        "  weight += abs(e34 - e43);                                                                  \n" +
	        "  weight += abs(e35 - e44);                                                                  \n" +
	        "  weight += abs(e43 - e52);                                                                  \n" +
	        "  weight += abs(e44 - e53);                                                                  \n" +
	        "  weight += abs(e45 - e54);                                                                  \n" +
	        "  weight += abs(e53 - e62);                                                                  \n" +
	        "  weight += abs(e54 - e63);                                                                  \n" +
	        "  weight += abs(e55 - e64);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
	        "  outColor1.a = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e53 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e43);                                                                  \n" +
	        "  weight += abs(e34 - e44);                                                                  \n" +
	        "  weight += abs(e35 - e45);                                                                  \n" +
	        "  weight += abs(e43 - e53);                                                                  \n" +
	        "  weight += abs(e44 - e54);                                                                  \n" +
	        "  weight += abs(e45 - e55);                                                                  \n" +
	        "  weight += abs(e53 - e63);                                                                  \n" +
	        "  weight += abs(e54 - e64);                                                                  \n" +
	        "  weight += abs(e55 - e65);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
	        "  outColor2.r = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e54 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e44);                                                                  \n" +
	        "  weight += abs(e34 - e45);                                                                  \n" +
	        "  weight += abs(e35 - e46);                                                                  \n" +
	        "  weight += abs(e43 - e54);                                                                  \n" +
	        "  weight += abs(e44 - e55);                                                                  \n" +
	        "  weight += abs(e45 - e56);                                                                  \n" +
	        "  weight += abs(e53 - e64);                                                                  \n" +
	        "  weight += abs(e54 - e65);                                                                  \n" +
	        "  weight += abs(e55 - e66);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
	        "  outColor2.g = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e55 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e45);                                                                  \n" +
	        "  weight += abs(e34 - e46);                                                                  \n" +
	        "  weight += abs(e35 - e47);                                                                  \n" +
	        "  weight += abs(e43 - e55);                                                                  \n" +
	        "  weight += abs(e44 - e56);                                                                  \n" +
	        "  weight += abs(e45 - e57);                                                                  \n" +
	        "  weight += abs(e53 - e65);                                                                  \n" +
	        "  weight += abs(e54 - e66);                                                                  \n" +
	        "  weight += abs(e55 - e67);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
	        "  outColor2.b = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e56 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e51);                                                                  \n" +
	        "  weight += abs(e34 - e52);                                                                  \n" +
	        "  weight += abs(e35 - e53);                                                                  \n" +
	        "  weight += abs(e43 - e61);                                                                  \n" +
	        "  weight += abs(e44 - e62);                                                                  \n" +
	        "  weight += abs(e45 - e63);                                                                  \n" +
	        "  weight += abs(e53 - e71);                                                                  \n" +
	        "  weight += abs(e54 - e72);                                                                  \n" +
	        "  weight += abs(e55 - e73);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);              \n" +
	        "  outColor2.a = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e62 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e52);                                                                  \n" +
	        "  weight += abs(e34 - e53);                                                                  \n" +
	        "  weight += abs(e35 - e54);                                                                  \n" +
	        "  weight += abs(e43 - e62);                                                                  \n" +
	        "  weight += abs(e44 - e63);                                                                  \n" +
	        "  weight += abs(e45 - e64);                                                                  \n" +
	        "  weight += abs(e53 - e72);                                                                  \n" +
	        "  weight += abs(e54 - e73);                                                                  \n" +
	        "  weight += abs(e55 - e74);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
	        "  outColor3.r = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e63 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e53);                                                                  \n" +
	        "  weight += abs(e34 - e54);                                                                  \n" +
	        "  weight += abs(e35 - e55);                                                                  \n" +
	        "  weight += abs(e43 - e63);                                                                  \n" +
	        "  weight += abs(e44 - e64);                                                                  \n" +
	        "  weight += abs(e45 - e65);                                                                  \n" +
	        "  weight += abs(e53 - e73);                                                                  \n" +
	        "  weight += abs(e54 - e74);                                                                  \n" +
	        "  weight += abs(e55 - e75);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);                                         \n" +
	        "  outColor3.g = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e64 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e54);                                                                  \n" +
	        "  weight += abs(e34 - e55);                                                                  \n" +
	        "  weight += abs(e35 - e56);                                                                  \n" +
	        "  weight += abs(e43 - e64);                                                                  \n" +
	        "  weight += abs(e44 - e65);                                                                  \n" +
	        "  weight += abs(e45 - e66);                                                                  \n" +
	        "  weight += abs(e53 - e74);                                                                  \n" +
	        "  weight += abs(e54 - e75);                                                                  \n" +
	        "  weight += abs(e55 - e76);                                                                  \n" +
	        "  weight = exp( weight * weight * gauss_color_coeff);              \n" +
	        "  outColor3.b = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e65 * weight;                                                                  \n" +
	        "                                                                                              \n" +
	        "  weight  = abs(e33 - e55);                                                                  \n" +
	        "  weight += abs(e34 - e56);                                                                  \n" +
	        "  weight += abs(e35 - e57);                                                                  \n" +
	        "  weight += abs(e43 - e65);                                                                  \n" +
	        "  weight += abs(e44 - e66);                                                                  \n" +
	        "  weight += abs(e45 - e67);                                                                  \n" +
	        "  weight += abs(e53 - e75);                                                                  \n" +
	        "  weight += abs(e54 - e76);                                                                  \n" +
	        "  weight += abs(e55 - e77);                                                                  \n" +
	        "  weight = exp(weight * weight * gauss_color_coeff);                                          \n" +
	        "  outColor3.a = weight;                                                                       \n" +
	        "  weight_sum += weight;                                                                       \n" +
	        "  color_sum += e66 * weight;                                                                  \n" +
	        "  float wmax1 = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));            \n" +
	        "  float wmax2 = max(max(outColor2.x, outColor2.y), max(outColor2.z, outColor2.w));            \n" +
	        "  float wmax3 = max(max(outColor3.x, outColor3.y), max(outColor3.z, outColor3.w));            \n" +
	        "  float wmax = max(wmax1, max(wmax2, wmax3));                                                 \n" +
	        "  outColor4 = vec4(color_sum, weight_sum, wmax, 1.0);                                         \n" +
	        "}                                                                                             \n";

	    /**
	     * Program handles are tied to the GL context that created them and are meaningless in any
	     * other context.
	     *
	     * Id returned by loadProgram for the weight pass; a value of zero or below means the
	     * program could not be built.
	     */
	    private int mGLWeightProgId;
	    private int mGLColorSumProgId;

	    /**
	     * These locations belong to the weight program only. They must be looked up again whenever
	     * that program is relinked or recreated.
	     *
	     * Location of inputImageTexture, the single-channel luma source. Only the x component of
	     * each sample is used.
	     */
	    private int mGLWeightUniformTextureLoc;
	    private int mGLWeightUniformTextureBottomLoc;
        /**
         * imageWidth and imageHeight feed 1.0/float(n) in the vertex shader to step exactly one
         * texel. They must be the input texture's size in texels and non-zero, or the neighbour
         * offsets land between texels or divide by zero.
         */
        private int mGLWeightUniformImwidthLoc;
	    private int mGLWeightUniformImheightLoc;
	    /**
	     * Location of h, the filter strength in exp(-d*d*65025/(81*h)). A larger h pushes the
	     * weights toward 1 and smooths more. The shader divides by h, so it must be positive.
	     */
	    private int mGLWeightUniformHLoc;
	    /**
	     * Attribute and uniform locations for the weight program. They are assigned only when
	     * loadProgram returns a positive id. Otherwise they keep whatever value they had, which is
	     * 0 on the first call.
	     */
	    private int mGLWeightAttribPositionLoc;
	    private int mGLWeightAttribTextureCoordLoc;

	    /**
	     * These locations belong to the color-sum program only. They are not interchangeable with
	     * the weight program's locations, even for uniforms with the same name.
	     *
	     * Holds the location of the rbResult sampler, not a resolution value. rbResult must be
	     * bound to the fourth weight-pass output (outColor4).
	     */
	    private int mGLColorSumUniformHalfResLoc;
	    /**
	     * These must carry the same width and height as the weight pass. The shared texel step is
	     * what makes the neighbour reads here line up with the pixels that wrote each weight.
	     */
	    private int mGLColorSumUniformImwidthLoc;
	    private int mGLColorSumUniformImheightLoc;
	    /**
	     * weightTexture1 must hold the weight pass output at location 0 (outColor1). The shader
	     * takes its r, b, g and a channels as the weights for displacements (1,0), (-2,1), (2,0)
	     * and (-1,1).
	     */
	    private int mGLColorSumUniformWgtTex1Loc;
	    /**
	     * weightTexture2 must hold output location 1 (outColor2). Swapping it with the other
	     * weight textures silently mixes up displacements rather than failing.
	     */
	    private int mGLColorSumUniformWgtTex2Loc;
	    /**
	     * weightTexture3 must hold output location 2 (outColor3), which carries the displacements
	     * in the row two texels down.
	     */
	    private int mGLColorSumUniformWgtTex3Loc;
	    /**
	     * Location of inputImageTexture in the colour-sum program. It must be the same luma
	     * texture the weight pass read, because each weight is paired with the luma sample at the
	     * position it was computed for.
	     */
	    private int mGLColorSumUniformOrgTexTopLoc;
	    /**
	     * Locations for the colour-sum program. As with the weight program, they are set only when
	     * its id is positive.
	     */
	    private int mGLColorSumAttribPositionLoc;
	    private int mGLColorSumAttribTextureCoordLoc;
	    
	    public DenoiseYPatchNlmES3() {
			super();
			this.mFilterType = 101;
	    }

	    // The weight pass writes to four color attachments at once.
	    @Override
		protected boolean isEnvSatisfied(GlInfoBase tmpGlInfo) {
			// GL 3 is needed for the "#version 300 es" shaders and their multiple outputs, and
			// Android exposes OpenGL ES 3.0 only from API 18. ES 3.0 itself guarantees at least
			// four color attachments, so the last check only rejects drivers that report fewer.
			return tmpGlInfo.getGlVersion() >= 3 && Build.VERSION.SDK_INT >= 18 && tmpGlInfo.getMaxNumOfColorAttachment() >= 4;
		}


        /**
         * Builds both programs. The weight pass has to render into its four targets before the
         * colour-sum pass samples them, so the second program depends on the first program's
         * output layout and channel order. Changing one shader's layout means changing the other.
         */
        @Override
        public void onInit() {
            super.onInit();
            // Weight pass: the vertex shader computes the neighbour texture coordinates;
            // the fragment shader compares 3x3 patches for twelve candidate pixels, writes
            // the weights to three targets and the colour sum, weight sum and maximum
            // weight to the fourth.
            mGLWeightProgId = loadProgram("" +
                    "#version 300 es \n" +
                    "in vec4 position;\n" +
                    "in vec4 inputTextureCoordinate;\n" +
                    "uniform int imageWidth; \n" +
                    "uniform int imageHeight; \n" +
                    "out vec4 xyCoordLeftHalf;\n" +
                    "out vec4 xCoordRightHalf;\n" +
                    "out vec4 yCoordRightHalf;\n" +
                    "void main()                                                                    \n" +
                    "{                                                                              \n" +
                    "    gl_Position = position;                                                    \n" +
                    "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                    "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                    "    xyCoordLeftHalf = vec4(inputTextureCoordinate.x - 3.0 * imageWidthFactor,                          "
                    + "inputTextureCoordinate.x - 2.0 * imageWidthFactor,                          "
                    + "inputTextureCoordinate.x - imageWidthFactor,                          "
                    + "inputTextureCoordinate.y - imageHeightFactor);   "
                    + "xCoordRightHalf = vec4(inputTextureCoordinate.x,                         "
                    + "inputTextureCoordinate.x + imageWidthFactor,                         "
                    + "inputTextureCoordinate.x + 2.0 * imageWidthFactor,                         "
                    + "inputTextureCoordinate.x + 3.0 * imageWidthFactor);   "
                    + "yCoordRightHalf = vec4(inputTextureCoordinate.y,                         "
                    + "inputTextureCoordinate.y + imageHeightFactor,                         "
                    + "inputTextureCoordinate.y + 2.0 * imageHeightFactor,                         "
                    + "inputTextureCoordinate.y + 3.0 * imageHeightFactor);"
                    + "}",
                    "#version 300 es                                                                              \t\n"
                    + "precision highp float;                                                                    \t\n"
                    + "uniform sampler2D inputImageTexture;                                                          \n"
                    + "uniform float h;                                                                              \n"
                    + "in vec4 xyCoordLeftHalf;                                                                      \n"
                    + "in vec4 xCoordRightHalf;                                                                      \n"
                    + "in vec4 yCoordRightHalf;                                                                      \n"
                    + "layout(location=0) out vec4 outColor1;                                                        \n"
                    + "layout(location=1) out vec4 outColor2;                                                        \n"
                    + "layout(location=2) out vec4 outColor3;                                                        \n"
                    + "layout(location=3) out vec4 outColor4;                                                        \n"
                    + "void main() {                                                                                 \n"
                    + "  float gauss_color_coeff = -65025.0/(81.0 * h) ;                                             \n"
                    + "                                                                                              \n"
                    // read neighbour pixels (offsets x,y from the current pixel)
                    + "  float e33 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, xyCoordLeftHalf.w)).x;       \n"  // -1,-1
                    + "  float e34 = texture(inputImageTexture, vec2(xCoordRightHalf.x, xyCoordLeftHalf.w)).x;       \n"  //  0,-1
                    + "  float e35 = texture(inputImageTexture, vec2(xCoordRightHalf.y, xyCoordLeftHalf.w)).x;       \n"  //  1,-1
                    + "  float e36 = texture(inputImageTexture, vec2(xCoordRightHalf.z, xyCoordLeftHalf.w)).x;       \n"  //  2,-1
                    + "  float e37 = texture(inputImageTexture, vec2(xCoordRightHalf.w, xyCoordLeftHalf.w)).x;       \n"  //  3,-1
                    + "  float e41 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.x)).x;       \n"  // -3, 0
                    + "  float e42 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.x)).x;       \n"  // -2, 0
                    + "  float e43 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.x)).x;       \n"  // -1, 0
                    + "  float e44 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.x)).x;       \n"  //  0, 0
                    + "  float e45 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.x)).x;       \n"  //  1, 0
                    + "  float e46 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.x)).x;       \n"  //  2, 0
                    + "  float e47 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.x)).x;       \n"  //  3, 0
                    + "  float e51 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.y)).x;       \n"  // -3, 1
                    + "  float e52 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.y)).x;       \n"  // -2, 1
                    + "  float e53 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.y)).x;       \n"  // -1, 1
                    + "  float e54 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.y)).x;       \n"  //  0, 1
                    + "  float e55 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.y)).x;       \n"  //  1, 1
                    + "  float e56 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.y)).x;       \n"  //  2, 1
                    + "  float e57 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.y)).x;       \n"  //  3, 1
                    + "  float e61 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.z)).x;       \n"  // -3, 2
                    + "  float e62 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.z)).x;       \n"  // -2, 2
                    + "  float e63 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.z)).x;       \n"  // -1, 2
                    + "  float e64 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.z)).x;       \n"  //  0, 2
                    + "  float e65 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.z)).x;       \n"  //  1, 2
                    + "  float e66 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.z)).x;       \n"  //  2, 2
                    + "  float e67 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.z)).x;       \n"  //  3, 2
                    + "  float e71 = texture(inputImageTexture, vec2(xyCoordLeftHalf.x, yCoordRightHalf.w)).x;       \n"  // -3, 3
                    + "  float e72 = texture(inputImageTexture, vec2(xyCoordLeftHalf.y, yCoordRightHalf.w)).x;       \n"  // -2, 3
                    + "  float e73 = texture(inputImageTexture, vec2(xyCoordLeftHalf.z, yCoordRightHalf.w)).x;       \n"  // -1, 3
                    + "  float e74 = texture(inputImageTexture, vec2(xCoordRightHalf.x, yCoordRightHalf.w)).x;       \n"  //  0, 3
                    + "  float e75 = texture(inputImageTexture, vec2(xCoordRightHalf.y, yCoordRightHalf.w)).x;       \n"  //  1, 3
                    + "  float e76 = texture(inputImageTexture, vec2(xCoordRightHalf.z, yCoordRightHalf.w)).x;       \n"  //  2, 3
                    + "  float e77 = texture(inputImageTexture, vec2(xCoordRightHalf.w, yCoordRightHalf.w)).x;       \n"  //  3, 3
                    + "                                                                                              \n"
                    + "  float weight_sum = 0.0, weight_max = 0.0;                                                   \n"
                    + "  float color_sum = 0.0;                                                                      \n"
                    + "  float weight;                                                                               \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e34);                                                                   \n"
                    + "  weight += abs(e34 - e35);                                                                   \n"
                    + "  weight += abs(e35 - e36);                                                                   \n"
                    + "  weight += abs(e43 - e44);                                                                   \n"
                    + "  weight += abs(e44 - e45);                                                                   \n"
                    + "  weight += abs(e45 - e46);                                                                   \n"
                    + "  weight += abs(e53 - e54);                                                                   \n"
                    + "  weight += abs(e54 - e55);                                                                   \n"
                    + "  weight += abs(e55 - e56);                                                                   \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                    + "  outColor1.r = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e45 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e35);                                                                  \n"
                    + "  weight += abs(e34 - e36);                                                                  \n"
                    + "  weight += abs(e35 - e37);                                                                  \n"
                    + "  weight += abs(e43 - e45);                                                                  \n"
                    + "  weight += abs(e44 - e46);                                                                  \n"
                    + "  weight += abs(e45 - e47);                                                                  \n"
                    + "  weight += abs(e53 - e55);                                                                  \n"
                    + "  weight += abs(e54 - e56);                                                                  \n"
                    + "  weight += abs(e55 - e57);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);                                         \n"
                    + "  outColor1.g = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e46 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e41);                                                                  \n"
                    + "  weight += abs(e34 - e42);                                                                  \n"
                    + "  weight += abs(e35 - e43);                                                                  \n"
                    + "  weight += abs(e43 - e51);                                                                  \n"
                    + "  weight += abs(e44 - e52);                                                                  \n"
                    + "  weight += abs(e45 - e53);                                                                  \n"
                    + "  weight += abs(e53 - e61);                                                                  \n"
                    + "  weight += abs(e54 - e62);                                                                  \n"
                    + "  weight += abs(e55 - e63);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);                                         \n"
                    + "  outColor1.b = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e52 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e42);                                                                  \n"
                    + "  weight += abs(e34 - e43);                                                                  \n"
                    + "  weight += abs(e35 - e44);                                                                  \n"
                    + "  weight += abs(e43 - e52);                                                                  \n"
                    + "  weight += abs(e44 - e53);                                                                  \n"
                    + "  weight += abs(e45 - e54);                                                                  \n"
                    + "  weight += abs(e53 - e62);                                                                  \n"
                    + "  weight += abs(e54 - e63);                                                                  \n"
                    + "  weight += abs(e55 - e64);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                    + "  outColor1.a = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e53 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e43);                                                                  \n"
                    + "  weight += abs(e34 - e44);                                                                  \n"
                    + "  weight += abs(e35 - e45);                                                                  \n"
                    + "  weight += abs(e43 - e53);                                                                  \n"
                    + "  weight += abs(e44 - e54);                                                                  \n"
                    + "  weight += abs(e45 - e55);                                                                  \n"
                    + "  weight += abs(e53 - e63);                                                                  \n"
                    + "  weight += abs(e54 - e64);                                                                  \n"
                    + "  weight += abs(e55 - e65);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                    + "  outColor2.r = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e54 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e44);                                                                  \n"
                    + "  weight += abs(e34 - e45);                                                                  \n"
                    + "  weight += abs(e35 - e46);                                                                  \n"
                    + "  weight += abs(e43 - e54);                                                                  \n"
                    + "  weight += abs(e44 - e55);                                                                  \n"
                    + "  weight += abs(e45 - e56);                                                                  \n"
                    + "  weight += abs(e53 - e64);                                                                  \n"
                    + "  weight += abs(e54 - e65);                                                                  \n"
                    + "  weight += abs(e55 - e66);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                    + "  outColor2.g = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e55 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e45);                                                                  \n"
                    + "  weight += abs(e34 - e46);                                                                  \n"
                    + "  weight += abs(e35 - e47);                                                                  \n"
                    + "  weight += abs(e43 - e55);                                                                  \n"
                    + "  weight += abs(e44 - e56);                                                                  \n"
                    + "  weight += abs(e45 - e57);                                                                  \n"
                    + "  weight += abs(e53 - e65);                                                                  \n"
                    + "  weight += abs(e54 - e66);                                                                  \n"
                    + "  weight += abs(e55 - e67);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                    + "  outColor2.b = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e56 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e51);                                                                  \n"
                    + "  weight += abs(e34 - e52);                                                                  \n"
                    + "  weight += abs(e35 - e53);                                                                  \n"
                    + "  weight += abs(e43 - e61);                                                                  \n"
                    + "  weight += abs(e44 - e62);                                                                  \n"
                    + "  weight += abs(e45 - e63);                                                                  \n"
                    + "  weight += abs(e53 - e71);                                                                  \n"
                    + "  weight += abs(e54 - e72);                                                                  \n"
                    + "  weight += abs(e55 - e73);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);              \n"
                    + "  outColor2.a = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e62 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e52);                                                                  \n"
                    + "  weight += abs(e34 - e53);                                                                  \n"
                    + "  weight += abs(e35 - e54);                                                                  \n"
                    + "  weight += abs(e43 - e62);                                                                  \n"
                    + "  weight += abs(e44 - e63);                                                                  \n"
                    + "  weight += abs(e45 - e64);                                                                  \n"
                    + "  weight += abs(e53 - e72);                                                                  \n"
                    + "  weight += abs(e54 - e73);                                                                  \n"
                    + "  weight += abs(e55 - e74);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);                                         \n"
                    + "  outColor3.r = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e63 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e53);                                                                  \n"
                    + "  weight += abs(e34 - e54);                                                                  \n"
                    + "  weight += abs(e35 - e55);                                                                  \n"
                    + "  weight += abs(e43 - e63);                                                                  \n"
                    + "  weight += abs(e44 - e64);                                                                  \n"
                    + "  weight += abs(e45 - e65);                                                                  \n"
                    + "  weight += abs(e53 - e73);                                                                  \n"
                    + "  weight += abs(e54 - e74);                                                                  \n"
                    + "  weight += abs(e55 - e75);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);                                         \n"
                    + "  outColor3.g = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e64 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e54);                                                                  \n"
                    + "  weight += abs(e34 - e55);                                                                  \n"
                    + "  weight += abs(e35 - e56);                                                                  \n"
                    + "  weight += abs(e43 - e64);                                                                  \n"
                    + "  weight += abs(e44 - e65);                                                                  \n"
                    + "  weight += abs(e45 - e66);                                                                  \n"
                    + "  weight += abs(e53 - e74);                                                                  \n"
                    + "  weight += abs(e54 - e75);                                                                  \n"
                    + "  weight += abs(e55 - e76);                                                                  \n"
                    + "  weight = exp( weight * weight * gauss_color_coeff);              \n"
                    + "  outColor3.b = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e65 * weight;                                                                  \n"
                    + "                                                                                              \n"
                    + "  weight  = abs(e33 - e55);                                                                  \n"
                    + "  weight += abs(e34 - e56);                                                                  \n"
                    + "  weight += abs(e35 - e57);                                                                  \n"
                    + "  weight += abs(e43 - e65);                                                                  \n"
                    + "  weight += abs(e44 - e66);                                                                  \n"
                    + "  weight += abs(e45 - e67);                                                                  \n"
                    + "  weight += abs(e53 - e75);                                                                  \n"
                    + "  weight += abs(e54 - e76);                                                                  \n"
                    + "  weight += abs(e55 - e77);                                                                  \n"
                    + "  weight = exp(weight * weight * gauss_color_coeff);                                          \n"
                    + "  outColor3.a = weight;                                                                       \n"
                    + "  weight_sum += weight;                                                                       \n"
                    + "  color_sum += e66 * weight;                                                                  \n"
                    + "  float wmax1 = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));            \n"
                    + "  float wmax2 = max(max(outColor2.x, outColor2.y), max(outColor2.z, outColor2.w));            \n"
                    + "  float wmax3 = max(max(outColor3.x, outColor3.y), max(outColor3.z, outColor3.w));            \n"
                    + "  float wmax = max(wmax1, max(wmax2, wmax3));                                                 \n"
                    + "  outColor4 = vec4(color_sum, weight_sum, wmax, 1.0);                                         \n"
                    + "}                                                                                             \n");
            if (mGLWeightProgId <= 0) {
                Log.e("preproc", "WeightProgId error");
            } else {
                // glGetAttribLocation returns -1 when the name is not an active attribute of the
                // linked program.
                mGLWeightAttribPositionLoc = GLES30.glGetAttribLocation(mGLWeightProgId, "position");
                mGLWeightAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLWeightProgId,
                        "inputTextureCoordinate");
                mGLWeightUniformTextureLoc = GLES30.glGetUniformLocation(mGLWeightProgId,
                        "inputImageTexture");
                mGLWeightUniformImwidthLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageWidth");
                mGLWeightUniformImheightLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageHeight");
                // The names passed here must match the shader text exactly. A mismatch yields -1,
                // and GL ignores uniform updates to location -1 without raising an error.
                mGLWeightUniformHLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "h");
            }
            // Colour-sum pass: gathers the twelve weights from the three weight textures and
            // the partial sums in rbResult, and writes the weighted mean luma.
            mGLColorSumProgId = loadProgram("" +
                    "#version 300 es \n" +
                    "in vec4 position;\n" +
                    "in vec4 inputTextureCoordinate;\n" +
                    "uniform int imageWidth; \n" +
                    "uniform int imageHeight; \n" +
                    "out vec4 coord1;\n" +
                    "out vec4 coord2;\n" +
                    "void main()                                                                    \n" +
                    "{                                                                              \n" +
                    "    gl_Position = position;                                                    \n" +
                    "    float imageWidthFactor = 1.0 / float(imageWidth);                          \n" +
                    "    float imageHeightFactor = 1.0 / float(imageHeight);                        \n" +
                    "    coord1 = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor,                 "
                    + "inputTextureCoordinate.x - imageWidthFactor,                 "
                    + "inputTextureCoordinate.x,                 "
                    + "inputTextureCoordinate.x + imageWidthFactor);    "
                    + "coord2 = vec4(inputTextureCoordinate.x + 2.0 * imageWidthFactor,                 "
                    + "inputTextureCoordinate.y - 2.0 * imageHeightFactor,                 "
                    + "inputTextureCoordinate.y - imageHeightFactor,                 "
                    + "inputTextureCoordinate.y);"
                    + "}",
                    "#version 300 es                                                                              \n"
                    + "precision highp float;                                                                       \n"
                    + "in vec4 coord1;                                                                              \n"
                    + "in vec4 coord2;                                                                              \n"
                    + "uniform sampler2D inputImageTexture;                                                         \n"
                    + "uniform sampler2D weightTexture1;                                                            \n"
                    + "uniform sampler2D weightTexture2;                                                            \n"
                    + "uniform sampler2D weightTexture3;                                                            \n"
                    + "uniform sampler2D rbResult;                                                                  \n"
                    + "layout(location=0) out vec4 outColor;                                                        \n"
                    + "void main() {                                                                                \n"
                    + "  float weight_sum = 0.0;                                                                    \n"
                    + "  float color_sum = 0.0;                                                                     \n"
                    + "  vec4 weight1, weight2, weight3;                                                            \n"
                    + "  weight1.x = texture(weightTexture3, vec2(coord1.x, coord2.y)).a;                           \n"
                    + "  weight1.y = texture(weightTexture3, vec2(coord1.y, coord2.y)).b;                           \n"
                    + "  weight1.z = texture(weightTexture3, vec2(coord1.z, coord2.y)).g;                           \n"
                    + "  weight1.w = texture(weightTexture3, vec2(coord1.w, coord2.y)).r;                           \n"
                    + "  weight2.x = texture(weightTexture2, vec2(coord2.x, coord2.y)).a;                           \n"
                    + "  weight2.y = texture(weightTexture2, vec2(coord1.x, coord2.z)).b;                           \n"
                    + "  weight2.z = texture(weightTexture2, vec2(coord1.y, coord2.z)).g;                           \n"
                    + "  weight2.w = texture(weightTexture2, vec2(coord1.z, coord2.z)).r;                           \n"
                    + "  weight3.x = texture(weightTexture1, vec2(coord1.w, coord2.z)).a;                           \n"
                    + "  weight3.y = texture(weightTexture1, vec2(coord2.x, coord2.z)).b;                           \n"
                    + "  weight3.z = texture(weightTexture1, vec2(coord1.x, coord2.w)).g;                           \n"
                    + "  weight3.w = texture(weightTexture1, vec2(coord1.y, coord2.w)).r;                           \n"
                    + "                                                                                             \n"
                    + "  vec4 illum1, illum2, illum3;                                                               \n"
                    + "  illum1.x = texture(inputImageTexture, vec2(coord1.x, coord2.y)).x;                         \n"
                    + "  illum1.y = texture(inputImageTexture, vec2(coord1.y, coord2.y)).x;                         \n"
                    + "  illum1.z = texture(inputImageTexture, vec2(coord1.z, coord2.y)).x;                         \n"
                    + "  illum1.w = texture(inputImageTexture, vec2(coord1.w, coord2.y)).x;                         \n"
                    + "  illum2.x = texture(inputImageTexture, vec2(coord2.x, coord2.y)).x;                         \n"
                    + "  illum2.y = texture(inputImageTexture, vec2(coord1.x, coord2.z)).x;                         \n"
                    + "  illum2.z = texture(inputImageTexture, vec2(coord1.y, coord2.z)).x;                         \n"
                    + "  illum2.w = texture(inputImageTexture, vec2(coord1.z, coord2.z)).x;                         \n"
                    + "  illum3.x = texture(inputImageTexture, vec2(coord1.w, coord2.z)).x;                         \n"
                    + "  illum3.y = texture(inputImageTexture, vec2(coord2.x, coord2.z)).x;                         \n"
                    + "  illum3.z = texture(inputImageTexture, vec2(coord1.x, coord2.w)).x;                         \n"
                    + "  illum3.w = texture(inputImageTexture, vec2(coord1.y, coord2.w)).x;                         \n"
                    + "                                                                                             \n"
                    + "  weight_sum  = weight1.x + weight1.y + weight1.z + weight1.w;                               \n"
                    + "  weight_sum += weight2.x + weight2.y + weight2.z + weight2.w;                               \n"
                    + "  weight_sum += weight3.x + weight3.y + weight3.z + weight3.w;                               \n"
                    + "  color_sum  = dot(weight1, illum1);                                                         \n"
                    + "  color_sum += dot(weight2, illum2);                                                         \n"
                    + "  color_sum += dot(weight3, illum3);                                                         \n"
                    + "  vec4 w = texture(rbResult, vec2(coord1.z, coord2.w));                                      \n"
                    + "  color_sum += w.x;                                                                   \n"
                    + "  weight_sum += w.y;                                                                  \n"
                    + "  float wmax14 = max(max(weight1.x, weight1.y), max(weight1.z, weight1.w));                  \n"
                    + "  float wmax58 = max(max(weight2.x, weight2.y), max(weight2.z, weight2.w));                  \n"
                    + "  float wmax92 = max(max(weight3.x, weight3.y), max(weight3.z, weight3.w));                  \n"
                    + "  float wmax = max(max(wmax14, wmax58), max(wmax92, w.z));                                   \n"
                    + "  wmax = wmax < 1e-5 ? (wmax + 1.0) / 2.0 : wmax;                                            \n"
                    + "  weight_sum += wmax;                                                                        \n"
                    + "  color_sum  += texture(inputImageTexture, vec2(coord1.z, coord2.w)).x * wmax ;              \n"
                    + "  float YAv = color_sum / weight_sum;                                                        \n"
                    + "                                                                                             \n"
                    + "  outColor = vec4(YAv, YAv, YAv, YAv);                                        \t\t       \n"
                    + "}                                                                                            \n");
            // The colour-sum shader recovers the twelve backward displacements by symmetry. The
            // weight between p and p-d is the weight that the neighbour p-d stored for
            // displacement d. So at (-2,-2) it reads weightTexture3.a, that pixel's (2,2) weight,
            // and at (-1,0) it reads weightTexture1.r, that pixel's (1,0) weight. Each weight is
            // paired with the luma at the same neighbour. rbResult, sampled at the current pixel,
            // then adds the forward half's sums. The centre pixel is weighted with the largest of
            // all 24 weights rather than 1, so it never outweighs the best matching neighbour. If
            // that maximum is below 1e-5, no neighbour patch matches, and it becomes (wmax+1)/2,
            // about 0.5. This keeps weight_sum away from zero in the division, and the output is
            // then almost exactly the centre value. For example, all 24 weights at 0 with a centre
            // of 0.4 give 0.2/0.5 = 0.4. The same luma value is written to all four channels. When
            // the id is not positive, an error is only logged.
            if (mGLColorSumProgId <= 0) {
                Log.e("preproc", "ColorSumProgId error");
            } else {
                // The vertex attribute names are the same as in the weight program, but the
                // locations are looked up separately because each linked program assigns its own.
                mGLColorSumAttribPositionLoc = GLES30.glGetAttribLocation(mGLColorSumProgId, "position");
                mGLColorSumAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLColorSumProgId,
                        "inputTextureCoordinate");
                mGLColorSumUniformOrgTexTopLoc = GLES30.glGetUniformLocation(mGLColorSumProgId,
                        "inputImageTexture");
                // The sampler uniforms only name texture units. The units set for
                // weightTexture1..3, rbResult and inputImageTexture must all differ and match
                // where each texture is actually bound.
                mGLColorSumUniformWgtTex1Loc = GLES30.glGetUniformLocation(mGLColorSumProgId,
                        "weightTexture1");
                mGLColorSumUniformWgtTex2Loc = GLES30.glGetUniformLocation(mGLColorSumProgId,
                        "weightTexture2");
                mGLColorSumUniformWgtTex3Loc = GLES30.glGetUniformLocation(mGLColorSumProgId,
                        "weightTexture3");
                mGLColorSumUniformImwidthLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageWidth");
                mGLColorSumUniformImheightLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageHeight");
                // This is the fourth sampler. Without it the colour-sum result would lack the
                // forward twelve weights and their colour sum.
                mGLColorSumUniformHalfResLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "rbResult");
            }
        }

        @Override
        public boolean adjust(int type, int index) {
            return false;
        }

        @Override
        public int getInputFormat() {
            return 4;
        }

        @Override
        public int getOutPutFormat() {
            return 4;
        }

        @Override
        public void onInitialized() {
            // A program id of 0 or -1 means no program; both must exist before any location is
            // checked.
            if ((mGLWeightProgId > 0) && (mGLColorSumProgId > 0)) {
                // glGetUniformLocation and glGetAttribLocation return -1 for names the linked
                // program lacks, so any negative location marks the filter as not initialized.
                if ((mGLWeightAttribPositionLoc < 0) || (mGLWeightAttribTextureCoordLoc < 0) ||
                    (mGLWeightUniformTextureLoc < 0) || (mGLWeightUniformImwidthLoc < 0) ||
                    (mGLWeightUniformImheightLoc < 0) || (mGLWeightUniformHLoc <0) ||
                    (mGLColorSumAttribPositionLoc < 0) || (mGLColorSumAttribTextureCoordLoc < 0) ||
                    (mGLColorSumUniformOrgTexTopLoc < 0) || (mGLColorSumUniformWgtTex1Loc < 0) ||
                    (mGLColorSumUniformWgtTex2Loc < 0) || (mGLColorSumUniformWgtTex3Loc < 0) ||
                    (mGLColorSumUniformImwidthLoc < 0) || (mGLColorSumUniformImheightLoc < 0) ||
                    (mGLColorSumUniformHalfResLoc < 0) ||
                    ((DenoiseFilter.this.mFrameBufferTextures == null)) ) {
                    Log.e("preproc", "location of weight shader in DenoiseYPatchNlmES3:"
                        + mGLWeightAttribPositionLoc + ", " + mGLWeightAttribTextureCoordLoc + ", "
                        + mGLWeightUniformTextureLoc  + ", " + mGLWeightUniformTextureBottomLoc + ", "
                        + mGLWeightUniformImwidthLoc + ", " + mGLWeightUniformImheightLoc + ", "
                        + mGLWeightUniformHLoc);
                    Log.e("preproc", "location of color sum shader in DenoiseYPatchNlmES3:"
                        + mGLColorSumAttribPositionLoc + ", " + mGLColorSumAttribTextureCoordLoc + ", "
                        + mGLColorSumUniformOrgTexTopLoc + "," + mGLColorSumUniformWgtTex1Loc + ", "
                        + mGLColorSumUniformWgtTex2Loc + ", " + mGLColorSumUniformWgtTex3Loc + ", "
                        + mGLColorSumUniformImwidthLoc + ", " + mGLColorSumUniformImheightLoc  + ", "
                        + mGLColorSumUniformHalfResLoc);
                    mIsInitialized = false;
                }
            } else {
                // Deletes whichever program did get created, so a half-built filter holds no GL
                // program.
                deleteProgram();
                mIsInitialized = false;
            }
            if (mIsInitialized) {
                Log.e("preproc", "DenoiseYPatchNlmES3 created successfully");
            } else {
                Log.e("preproc", "Failed to create DenoiseYPatchNlmES3");
            }
        }

        /**
         * Resets both ids to -1, so a second call, from onDestroy after a failed init, deletes
         * nothing twice.
         */
        private void deleteProgram() {
            if (mGLWeightProgId > 0) {
                GLES30.glDeleteProgram(mGLWeightProgId);
            }
            mGLWeightProgId = -1;
            if (mGLColorSumProgId > 0) {
                GLES30.glDeleteProgram(mGLColorSumProgId);
            }
            mGLColorSumProgId = -1;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            deleteProgram();
        }

        @Override
        public void onOutputSizeChanged(final int width, final int height) {
            super.onOutputSizeChanged(width, height);
            Log.i("preproc", "In filter DenoiseYPatchNlm width=" + width + ", height=" + height);
        }

        @Override
        public void onDraw(final int[] textureIds, final int frameBuffer) {
            // The four draw buffers send fragment outputs at locations 0..3 to color attachments
            // 0..3 of this framebuffer.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[0]);

            int[] drawBuffers = new int[] { GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_COLOR_ATTACHMENT1,  GLES30.GL_COLOR_ATTACHMENT2, GLES30.GL_COLOR_ATTACHMENT3  };
            GLES30.glDrawBuffers(drawBuffers.length, drawBuffers, 0);
            GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);

            GLES30.glUseProgram(mGLWeightProgId);
            // Clears all four attachments to zero before the weight draw.
            GLES30.glClearColor(0, 0, 0, 0);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            // The buffer overload of glVertexAttribPointer reads from the buffer's current
            // position, so both buffers are rewound before every use.
            mGLCubeBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);

            GLES30.glEnableVertexAttribArray(mGLWeightAttribPositionLoc);
            mGLTextureBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
            GLES30.glEnableVertexAttribArray(mGLWeightAttribTextureCoordLoc);

            // set and bind glUniforms
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
            GLES30.glUniform1i(mGLWeightUniformTextureLoc, 0);
            // The vertex shaders step by 1/width and 1/height texels; for width 640 one step is
            // 0.0015625 in texture coordinates.
            GLES30.glUniform1i(mGLWeightUniformImwidthLoc, mOutputWidth);
            GLES30.glUniform1i(mGLWeightUniformImheightLoc, mOutputHeight);
            // h divides the Gaussian coefficient -65025/(81*h), so it must be positive; h = 10
            // gives about -80.28, and nine differences of 0.01 (sum 0.09) give weight
            // exp(-80.28*0.0081), about 0.52.
            GLES30.glUniform1f(mGLWeightUniformHLoc, DenoiseFilter.this.h);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
            // Disables these arrays so their enabled state does not carry over into the color sum
            // draw.
            GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
            GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);
            
            // Use color sum program to produce the output into the target framebuffer
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer);
            GLES30.glUseProgram(mGLColorSumProgId);
            // Limits the target framebuffer to its first color attachment; the color sum shader
            // has one output at location 0.
            GLES30.glDrawBuffers(1, drawBuffers, 0);

            // Viewport is reset for the target framebuffer.
            GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
            GLES30.glClearColor(0, 0, 0, 0);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            mGLCubeBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLColorSumAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);

            GLES30.glEnableVertexAttribArray(mGLColorSumAttribPositionLoc);
            mGLTextureBuffer.position(0);
            GLES30.glVertexAttribPointer(mGLColorSumAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
            GLES30.glEnableVertexAttribArray(mGLColorSumAttribTextureCoordLoc);

            // color sum glUniforms
            // org image
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            // Each sampler uniform gets the unit index chosen by the glActiveTexture just before
            // it; units 0..4 are in use here.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
            GLES30.glUniform1i(mGLColorSumUniformOrgTexTopLoc, 0);

            // weight image0
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[0]);
            GLES30.glUniform1i(mGLColorSumUniformWgtTex1Loc, 1);

            // weight image1
            GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[1]);
            GLES30.glUniform1i(mGLColorSumUniformWgtTex2Loc, 2);

            // weight image2
            GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[2]);
            GLES30.glUniform1i(mGLColorSumUniformWgtTex3Loc, 3);

            // half result image
            GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[3]);
            GLES30.glUniform1i(mGLColorSumUniformHalfResLoc, 4);

            // Uniforms belong to a program, so the sizes are set again for the color sum program
            // even though the weight program already has them.
            GLES30.glUniform1i(mGLColorSumUniformImwidthLoc, mOutputWidth);
            GLES30.glUniform1i(mGLColorSumUniformImheightLoc, mOutputHeight);

            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
            GLES30.glDisableVertexAttribArray(mGLColorSumAttribPositionLoc);
            GLES30.glDisableVertexAttribArray(mGLColorSumAttribTextureCoordLoc);

            // end of processing
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            // Blocks until both passes have finished on the GPU before onDraw returns.
            GLES30.glFinish();
        }

    }



    /**
     * Single-frame denoise. The weight pass compares the 3x3 patch around each pixel with the
     * patch shifted one step right, down-left, down and down-right, storing exp(coeff*d*d) per
     * direction, where d sums nine absolute differences of the Y values.
     *
     * Single-frame filter that weights each pixel's eight neighbours by 3x3 patch similarity and
     * averages them with the pixel itself at weight 1. The work is split into a weight pass and a
     * colour-sum pass.
     */
    private class DenoiseSingleFrameNlmES3 extends FilterEffectBaseES3 {

        private int mGLWeightProgId;
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformImWidthLoc;
        private int mGLWeightUniformImHeightLoc;
        private int mGLWeightUniformHLoc;
        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;

        private int mGLColorSumProgId;
        private int mGLColorSumUniformOrgTextureLoc;
        private int mGLColorSumUniformWeightTextureLoc;
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformImheightLoc;
        private int mGLColorSumUniformHalfResLoc;
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextureCoordLoc;

        public DenoiseSingleFrameNlmES3() {
            super();
            this.mFilterType = 101;
        }

        @Override
        protected boolean isEnvSatisfied(GlInfoBase glInfo) {
            // Needs GLES 3 for the "#version 300 es" shaders and multiple render targets, API 18
            // for GLES30, and at least four color attachments.
            return glInfo.getGlVersion() >= 3 && Build.VERSION.SDK_INT >= 18 && glInfo.getMaxNumOfColorAttachment() >= 4;
        }

        private void deleteProgram() {
            if (mGLWeightProgId > 0) {
                GLES30.glDeleteProgram(mGLWeightProgId);
            }
            mGLWeightProgId = -1;
            if (mGLColorSumProgId > 0) {
                GLES30.glDeleteProgram(mGLColorSumProgId);
            }
            mGLColorSumProgId = -1;
        }

        // single frame denoise
        // 1. Compute weights of 3*3 patches in four directions around each pixel
        // 2. Compute weighted color sum of the neighbouring pixels
        // 3. Compute final color together with the original pixel

        public static final String SINGLE_FRAME_WEIGHT_VERTEX_SHADER_SOURCE = "#version 300 es \nin vec4 position;in vec4 inputTextureCoordinate;uniform int imageWidth;uniform int imageHeight;out vec4 xCoord;out vec4 yCoord;out vec2 textureCoord;void main() {  gl_Position = position;  float imageWidthFactor  = 1.0 / float(imageWidth);  float imageHeightFactor = 1.0 / float(imageHeight);  xCoord = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor,               inputTextureCoordinate.x - imageWidthFactor,                inputTextureCoordinate.x + imageWidthFactor,                inputTextureCoordinate.x + 2.0 * imageWidthFactor               );  yCoord = vec4(inputTextureCoordinate.y - 2.0 * imageHeightFactor,                inputTextureCoordinate.y - imageHeightFactor,                inputTextureCoordinate.y,                inputTextureCoordinate.y + imageHeightFactor               );  textureCoord = inputTextureCoordinate.xy;}";

        // Writes the four pattern weights to outColor1 and (weight sum, color sum, max weight) to outColor2.
        public static final String SINGLE_FRAME_WEIGHT_FRAGMENT_SHADER_SOURCE = "#version 300 es\nprecision highp float;uniform sampler2D inputImageTexture;uniform float h;in vec4 xCoord;in vec4 yCoord;in vec2 textureCoord;layout(location=0) out vec4 outColor1;layout(location=1) out vec4 outColor2;void main() {  float gauss_color_coeff = -65025.0 / (81.0 * h);  float e12 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.w)).x;  float e13 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.w)).x;  float e14 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.w)).x;  float e15 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.w)).x;  float e21 = texture(inputImageTexture, vec2(xCoord.x,       yCoord.z)).x;  float e22 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.z)).x;  float e23 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.z)).x;  float e24 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.z)).x;  float e25 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.z)).x;  float e31 = texture(inputImageTexture, vec2(xCoord.x,       yCoord.y)).x;  float e32 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.y)).x;  float e33 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.y)).x;  float e34 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.y)).x;  float e35 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.y)).x;  float e41 = texture(inputImageTexture, vec2(xCoord.x,       yCoord.x)).x;  float e42 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.x)).x;  float e43 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.x)).x;  float e44 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.x)).x;  float e45 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.x)).x;    float weight_sum = 0.0, weight_max = 0.0;  float color_sum = 0.0;  float weight;     weight  = abs(e12 - e13) + abs(e13 - e14) + abs(e14 - e15);  weight += abs(e22 - e23) + abs(e23 - e24) + abs(e24 - e25);  weight += abs(e32 - e33) + abs(e33 - e34) + abs(e34 - e35);  weight = exp(weight * weight * gauss_color_coeff);  outColor1.x = weight;  weight_sum += weight;  color_sum  += e24 * weight;   weight  = abs(e12 - e21) + abs(e13 - e22) + abs(e14 - e23);  weight += abs(e22 - e31) + abs(e23 - e32) + abs(e24 - e33);  weight += abs(e32 - e41) + abs(e33 - e42) + abs(e34 - e43);  weight = exp(weight * weight * gauss_color_coeff);  outColor1.y = weight;  weight_sum += weight;  color_sum  += e32 * weight;    weight  = abs(e12 - e22) + abs(e13 - e23) + abs(e14 - e24);  weight += abs(e22 - e32) + abs(e23 - e33) + abs(e24 - e34);  weight += abs(e32 - e42) + abs(e33 - e43) + abs(e34 - e44);  weight = exp(weight * weight * gauss_color_coeff);  outColor1.z = weight;  weight_sum += weight;  color_sum  += e33 * weight;    weight  = abs(e12 - e23) + abs(e13 - e24) + abs(e14 - e25);  weight += abs(e22 - e33) + abs(e23 - e34) + abs(e24 - e35);  weight += abs(e32 - e43) + abs(e33 - e44) + abs(e34 - e45);  weight = exp(weight * weight * gauss_color_coeff);  outColor1.w = weight;  weight_sum += weight;  color_sum  += e34 * weight;    weight_max = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));  outColor2 = vec4(weight_sum, color_sum, weight_max, 1.0);}";

        /**
         * coord1.xy, coord1.zw, coord2.xy and coord2.zw are the neighbours at (x-1,y+1), (x,y+1),
         * (x+1,y+1) and (x-1,y). The color sum reads each one's .w, .z, .y and .x weight: the
         * direction that points from that neighbour back to this pixel. Because a patch distance
         * is symmetric, this gives each pixel its four other neighbours without recomputing them.
         * The channel order here must stay the reverse of outColor1's order in the weight shader.
         * The original pixel adds weight 1.0, the largest value exp can give, so weight_sum is at
         * least 1 and the final division never divides by zero.
         */
        public static final String SINGLE_FRAME_COLOR_SUM_VERTEX_SHADER_SOURCE = "#version 300 es\nin vec4 position;in vec4 inputTextureCoordinate;uniform int imageWidth;uniform int imageHeight;out vec4 coord1;out vec4 coord2;out vec2 coord3;void main() {  gl_Position = position;  float widthFactor  = 1.0 / float(imageWidth);  float heightFactor = 1.0 / float(imageHeight);  float x = inputTextureCoordinate.x;  float y = inputTextureCoordinate.y;  coord1 = vec4(x - widthFactor, y + heightFactor, x, y + heightFactor);  coord2 = vec4(x + widthFactor, y + heightFactor, x - widthFactor, y);  coord3 = vec2(x, y);}";

        // Adds the weights of the four neighbouring pixels, the half result of the weight pass
        // and the original pixel, and outputs the normalized color.
        public static final String SINGLE_FRAME_COLOR_SUM_FRAGMENT_SHADER_SOURCE = "#version 300 es\nprecision highp float;in vec4 coord1;in vec4 coord2;in vec2 coord3;uniform sampler2D inputImageTexture;uniform sampler2D weightTexture;uniform sampler2D halfResultTexture;layout(location=0) out vec4 outColor;void main() {  float weight_sum = 0.0;  float color_sum = 0.0;  vec4 weight;  weight.x = texture(weightTexture, coord1.xy).w;  weight.y = texture(weightTexture, coord1.zw).z;  weight.z = texture(weightTexture, coord2.xy).y;  weight.w = texture(weightTexture, coord2.zw).x;  vec4 orgColor;  orgColor.x = texture(inputImageTexture, coord1.xy).x;  orgColor.y = texture(inputImageTexture, coord1.zw).x;  orgColor.z = texture(inputImageTexture, coord2.xy).x;  orgColor.w = texture(inputImageTexture, coord2.zw).x;    weight_sum = weight.x + weight.y + weight.z + weight.w;  color_sum  = dot(weight, orgColor);  vec4 hres = texture(halfResultTexture, coord3);  weight_sum += hres.x;  color_sum  += hres.y;  float weight_max = max(max(weight.x, weight.y), max(weight.z, weight.w));  weight_max = max(weight_max, hres.z);  float orgWeight = 1.0;  weight_sum += orgWeight;  color_sum  += texture(inputImageTexture, coord3).x * orgWeight;  float res = color_sum / weight_sum;  outColor = vec4(res, res, res, res);}";

        private static final String TAG = "preproc";

        /**
         * xCoord holds columns -2, -1, +1 and +2, and the centre column comes from textureCoord.
         * yCoord holds rows -2, -1, 0 and +1. This is the 3x3 patch plus the one-texel shifts that
         * the fragment shader compares against. The offsets only land on texel centres when
         * imageWidth and imageHeight equal the input texture size.
         */
        private static final String WEIGHT_FILTER_VERTEX = "" +
                "#version 300 es \n" +
                "in vec4 position;" +
                "in vec4 inputTextureCoordinate;" +
                "uniform int imageWidth;" +
                "uniform int imageHeight;" +
                "out vec4 xCoord;" +
                "out vec4 yCoord;" +
                "out vec2 textureCoord;" +
                "void main() {" +
                "  gl_Position = position;" +
                "  float imageWidthFactor  = 1.0 / float(imageWidth);" +
                "  float imageHeightFactor = 1.0 / float(imageHeight);" +
                "  xCoord = vec4(inputTextureCoordinate.x - 2.0 * imageWidthFactor," +
                "               inputTextureCoordinate.x - imageWidthFactor," +
                "                inputTextureCoordinate.x + imageWidthFactor," +
                "                inputTextureCoordinate.x + 2.0 * imageWidthFactor" +
                "               );" +
                "  yCoord = vec4(inputTextureCoordinate.y - 2.0 * imageHeightFactor," +
                "                inputTextureCoordinate.y - imageHeightFactor," +
                "                inputTextureCoordinate.y," +
                "                inputTextureCoordinate.y + imageHeightFactor" +
                "               );" +
                "  textureCoord = inputTextureCoordinate.xy;" +
                "}";

        /**
         * Writes two targets per pixel. Location 0 gets four patch weights, one for each
         * neighbour: x for (+1,0), y for (-1,-1), z for (0,-1) and w for (+1,-1), in texel units
         * with y growing upward. Location 1 packs their sum, the weighted sum of those neighbours'
         * values and their maximum. Only the .x channel of the input is read.
         */
        private static final String WEIGHT_FILTER_FRAGMENT = "" +
                "#version 300 es\n" +
                "precision highp float;" +
                "uniform sampler2D inputImageTexture;" +
                "uniform float h;" +
                "in vec4 xCoord;" +
                "in vec4 yCoord;" +
                "in vec2 textureCoord;" +
                "layout(location=0) out vec4 outColor1;" +
                "layout(location=1) out vec4 outColor2;" +
                "void main() {" +
                "  float gauss_color_coeff = -65025.0 / (81.0 * h);" +
                "  float e12 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.w)).x;" +
                "  float e13 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.w)).x;" +
                "  float e14 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.w)).x;" +
                "  float e15 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.w)).x;" +
                "  float e21 = texture(inputImageTexture, vec2(xCoord.x,       yCoord.z)).x;" +
                "  float e22 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.z)).x;" +
                "  float e23 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.z)).x;" +
                "  float e24 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.z)).x;" +
                "  float e25 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.z)).x;" +
                "  float e31 = texture(inputImageTexture, vec2(xCoord.x,       yCoord.y)).x;" +
                "  float e32 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.y)).x;" +
                "  float e33 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.y)).x;" +
                "  float e34 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.y)).x;" +
                "  float e35 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.y)).x;" +
                "  float e41 = texture(inputImageTexture, vec2(xCoord.x,       yCoord.x)).x;" +
                "  float e42 = texture(inputImageTexture, vec2(xCoord.y,       yCoord.x)).x;" +
                "  float e43 = texture(inputImageTexture, vec2(textureCoord.x, yCoord.x)).x;" +
                "  float e44 = texture(inputImageTexture, vec2(xCoord.z,       yCoord.x)).x;" +
                "  float e45 = texture(inputImageTexture, vec2(xCoord.w,       yCoord.x)).x;" +

                // unroll all the loops
                "    float weight_sum = 0.0, weight_max = 0.0;" +
                "  float color_sum = 0.0;" +
                "  float weight;   " +

                "  weight  = abs(e12 - e13) + abs(e13 - e14) + abs(e14 - e15);" +
                "  weight += abs(e22 - e23) + abs(e23 - e24) + abs(e24 - e25);" +
                "  weight += abs(e32 - e33) + abs(e33 - e34) + abs(e34 - e35);" +
                "  weight = exp(weight * weight * gauss_color_coeff);" +
                "  outColor1.x = weight;" +
                "  weight_sum += weight;" +
                "  color_sum  += e24 * weight; " +

                "  weight  = abs(e12 - e21) + abs(e13 - e22) + abs(e14 - e23);" +
                "  weight += abs(e22 - e31) + abs(e23 - e32) + abs(e24 - e33);" +
                "  weight += abs(e32 - e41) + abs(e33 - e42) + abs(e34 - e43);" +
                "  weight = exp(weight * weight * gauss_color_coeff);" +
                "  outColor1.y = weight;" +
                "  weight_sum += weight;" +
                "  color_sum  += e32 * weight;  " +

                "  weight  = abs(e12 - e22) + abs(e13 - e23) + abs(e14 - e24);" +
                "  weight += abs(e22 - e32) + abs(e23 - e33) + abs(e24 - e34);" +
                "  weight += abs(e32 - e42) + abs(e33 - e43) + abs(e34 - e44);" +
                "  weight = exp(weight * weight * gauss_color_coeff);" +
                "  outColor1.z = weight;" +
                "  weight_sum += weight;" +
                "  color_sum  += e33 * weight;  " +

                "  weight  = abs(e12 - e23) + abs(e13 - e24) + abs(e14 - e25);" +
                "  weight += abs(e22 - e33) + abs(e23 - e34) + abs(e24 - e35);" +
                "  weight += abs(e32 - e43) + abs(e33 - e44) + abs(e34 - e45);" +
                "  weight = exp(weight * weight * gauss_color_coeff);" +
                "  outColor1.w = weight;" +
                "  weight_sum += weight;" +
                "  color_sum  += e34 * weight;  " +

                "  weight_max = max(max(outColor1.x, outColor1.y), max(outColor1.z, outColor1.w));" +
                "  outColor2 = vec4(weight_sum, color_sum, weight_max, 1.0);" +
                "}";

        /**
         * Same texel-offset scheme as the weight pass. coord1 and coord2 address the neighbours at
         * (-1,+1), (0,+1), (+1,+1) and (-1,0), and coord3 addresses this pixel.
         */
        private static final String COLOR_SUM_FILTER_VERTEX = "#version 300 es\n" +
                "in vec4 position;" +
                "in vec4 inputTextureCoordinate;" +
                "uniform int imageWidth;" +
                "uniform int imageHeight;" +
                "out vec4 coord1;" +
                "out vec4 coord2;" +
                "out vec2 coord3;" +
                "void main() {" +
                "  gl_Position = position;" +
                "  float widthFactor  = 1.0 / float(imageWidth);" +
                "  float heightFactor = 1.0 / float(imageHeight);" +
                "  float x = inputTextureCoordinate.x;" +
                "  float y = inputTextureCoordinate.y;" +
                "  coord1 = vec4(x - widthFactor, y + heightFactor, x, y + heightFactor);" +
                "  coord2 = vec4(x + widthFactor, y + heightFactor, x - widthFactor, y);" +
                "  coord3 = vec2(x, y);" +
                "}";
        /**
         * Gathers the mirror-direction weights. Each of the four samples reads the neighbour's
         * stored weight whose offset points back at this pixel. For example, the pixel at (-1,+1)
         * stores its (+1,-1) weight in .w. Adding hres, this pixel's own four forward weights,
         * covers all eight neighbours. The same value then weights each pair of pixels in both
         * directions.
         */
        private static final String COLOR_SUM_FILTER_FRAGMENT =
                "#version 300 es\n" +
                "precision highp float;" +
                "in vec4 coord1;" +
                "in vec4 coord2;" +
                "in vec2 coord3;" +
                "uniform sampler2D inputImageTexture;" +
                "uniform sampler2D weightTexture;" +
                "uniform sampler2D halfResultTexture;" +
                "layout(location=0) out vec4 outColor;" +
                "void main() {" +
                // First fetch weights of this texture
                "  float weight_sum = 0.0;" +
                "  float color_sum = 0.0;" +
                "  vec4 weight;" +
                "  weight.x = texture(weightTexture, coord1.xy).w;" +
                "  weight.y = texture(weightTexture, coord1.zw).z;" +
                "  weight.z = texture(weightTexture, coord2.xy).y;" +
                "  weight.w = texture(weightTexture, coord2.zw).x;" +
                // Fetch color of this texture
                "  vec4 orgColor;" +
                "  orgColor.x = texture(inputImageTexture, coord1.xy).x;" +
                "  orgColor.y = texture(inputImageTexture, coord1.zw).x;" +
                "  orgColor.z = texture(inputImageTexture, coord2.xy).x;" +
                "  orgColor.w = texture(inputImageTexture, coord2.zw).x;" +
                // Calculate
                "    weight_sum = weight.x + weight.y + weight.z + weight.w;" +
                "  color_sum  = dot(weight, orgColor);" +

                // value from half-resolution data
                "  vec4 hres = texture(halfResultTexture, coord3);" +
                // adding half-resolution part
                "  weight_sum += hres.x;" +
                "  color_sum  += hres.y;" +

                // compute max weight of this color
                "  float weight_max = max(max(weight.x, weight.y), max(weight.z, weight.w));" +
                "  weight_max = max(weight_max, hres.z);" +
                // fixed weight of the original pixel
                "  float orgWeight = 1.0;" +
                "  weight_sum += orgWeight;" +
                "  color_sum  += texture(inputImageTexture, coord3).x * orgWeight;" +

                "  float res = color_sum / weight_sum;" +
                "  outColor = vec4(res, res, res, res);" +
                "}";

        @Override
        public void onInit() {
            super.onInit();
            mGLWeightProgId = loadProgram(WEIGHT_FILTER_VERTEX, WEIGHT_FILTER_FRAGMENT);
            // On failure the location fields keep their default value of 0 and are not queried.
            if(mGLWeightProgId <= 0){
                Log.e(TAG, "Error occured when creating weight filter in single frame denoise filter");
            }else {
                mGLWeightAttribPositionLoc = GLES30.glGetAttribLocation(mGLWeightProgId, "position");
                mGLWeightAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLWeightProgId, "inputTextureCoordinate");
                mGLWeightUniformTextureLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "inputImageTexture");
                mGLWeightUniformImWidthLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageWidth");
                mGLWeightUniformImHeightLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "imageHeight");
                mGLWeightUniformHLoc = GLES30.glGetUniformLocation(mGLWeightProgId, "h");
            }

            mGLColorSumProgId = loadProgram(COLOR_SUM_FILTER_VERTEX, COLOR_SUM_FILTER_FRAGMENT);
            if(mGLColorSumProgId <= 0){
                Log.e(TAG, "Error occured when creating color sum filter in single frmae denoise filter");
            }else {
                mGLColorSumAttribPositionLoc = GLES30.glGetAttribLocation(mGLColorSumProgId, "position");
                mGLColorSumAttribTextureCoordLoc = GLES30.glGetAttribLocation(mGLColorSumProgId, "inputTextureCoordinate");
                mGLColorSumUniformOrgTextureLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "inputImageTexture");
                mGLColorSumUniformWeightTextureLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "weightTexture");
                mGLColorSumUniformHalfResLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "halfResultTexture");
                mGLColorSumUniformImwidthLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageWidth");
                mGLColorSumUniformImheightLoc = GLES30.glGetUniformLocation(mGLColorSumProgId, "imageHeight");
            }
        }

        @Override
        public void onInitialized() {
            // Both programs must load and every attribute and uniform must be found, otherwise
            // mIsInitialized is cleared. A -1 location means a name here does not match an active
            // variable in the shader strings. Renaming one without the other trips this check.
            if(mGLWeightProgId < 0 || mGLColorSumProgId < 0){
                deleteProgram();
                mIsInitialized =false;
            }else {
                if(mGLWeightAttribPositionLoc < 0 ||
                        mGLWeightAttribTextureCoordLoc < 0 ||
                        mGLWeightUniformTextureLoc < 0 ||
                        mGLWeightUniformImWidthLoc < 0 ||
                        mGLWeightUniformImHeightLoc < 0 ||
                        mGLWeightUniformHLoc < 0 ||
                        mGLColorSumAttribPositionLoc < 0 ||
                        mGLColorSumAttribTextureCoordLoc < 0 ||
                        mGLColorSumUniformOrgTextureLoc < 0 ||
                        mGLColorSumUniformWeightTextureLoc < 0 ||
                        mGLColorSumUniformHalfResLoc < 0 ||
                        mGLColorSumUniformImwidthLoc < 0 ||
                        mGLColorSumUniformImheightLoc < 0){
                    Log.e(TAG, "Error when getting filter loction");
                    Log.e(TAG, "weight location: "+mGLWeightAttribPositionLoc+
                            "," + mGLWeightAttribTextureCoordLoc +
                            ","+mGLWeightUniformTextureLoc+
                            ","+mGLWeightUniformImWidthLoc +
                            ","+mGLWeightUniformImHeightLoc +
                            ","+mGLWeightUniformHLoc);
                    Log.e(TAG, "color sum location: "+mGLColorSumAttribPositionLoc+
                            "," + mGLColorSumAttribTextureCoordLoc +
                            "," + mGLColorSumUniformOrgTextureLoc +
                            "," + mGLColorSumUniformWeightTextureLoc +
                            "," + mGLColorSumUniformHalfResLoc +
                            "," + mGLColorSumUniformImwidthLoc +
                            "," + mGLColorSumUniformImheightLoc);
                    mIsInitialized = false;
                }
            }
            if(mIsInitialized) {
                Log.e(TAG, "Single frame denoise filter created successfully");
            }else {
                Log.e(TAG, "Failed to create single frame denoise filter");
            }
        }

        @Override
        public void onDestroy() {
            // Runs the base teardown before deleting this filter's programs.
            super.onDestroy();
            deleteProgram();
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
            Log.i(TAG, "In filter " + "DenoiseSingleFrameNlmES3" + " width=" + width + ", height=" + height);
        }

        /**
         * Runs two passes. The first renders weights into the outer class's mFrameBuffers[0] using
         * two colour attachments. The second reads them back and writes the filtered result into
         * frameBufferId. This assumes mFrameBufferTextures[0] is attachment 0 and
         * mFrameBufferTextures[1] is attachment 1 of that framebuffer, each sized mOutputWidth x
         * mOutputHeight.
         */
        @Override
        public void onDraw(int[] textureId, int frameBufferId) {
            // first calculate weight
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[0]);
            // The order matters: entry 0 receives shader output location 0 and entry 1 receives
            // location 1.
            int[] DrawBuffers = {GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_COLOR_ATTACHMENT1};
            GLES30.glDrawBuffers(DrawBuffers.length, DrawBuffers, 0);

            GLES30.glUseProgram(mGLWeightProgId);
            GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
            GLES30.glClearColor(0, 0, 0, 0);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

            ((Buffer) mGLCubeBuffer).position(0);
            GLES30.glVertexAttribPointer(mGLWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
            GLES30.glEnableVertexAttribArray(mGLWeightAttribPositionLoc);
            ((Buffer) mGLTextureBuffer).position(0);
            GLES30.glVertexAttribPointer(mGLWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
            GLES30.glEnableVertexAttribArray(mGLWeightAttribTextureCoordLoc);

            if (textureId[0] != -1) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
                GLES30.glUniform1i(mGLWeightUniformTextureLoc, 0);
            }
            // Both passes use mOutputWidth and mOutputHeight for texel offsets and the viewport,
            // so the input texture is expected to have the same size.
            GLES30.glUniform1i(mGLWeightUniformImWidthLoc, mOutputWidth);
            GLES30.glUniform1i(mGLWeightUniformImHeightLoc, mOutputHeight);
            // h is read from the outer class on every draw, so changing it takes effect on the
            // next frame.
            GLES30.glUniform1f(mGLWeightUniformHLoc, DenoiseFilter.this.h);

            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

            GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
            GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);
            // Blocks until the weight pass has executed, before its textures are sampled in the
            // next pass.
            GLES30.glFinish();

            // calculate color sum
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);

            GLES30.glUseProgram(mGLColorSumProgId);
            // Reuses the first entry of the same array, so only output location 0 is written in
            // this pass.
            GLES30.glDrawBuffers(1, DrawBuffers, 0);
            GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
            GLES30.glClearColor(0, 0, 0, 0);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

            ((Buffer) mGLCubeBuffer).position(0);
            GLES30.glVertexAttribPointer(mGLColorSumAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
            GLES30.glEnableVertexAttribArray(mGLColorSumAttribPositionLoc);
            ((Buffer) mGLTextureBuffer).position(0);
            GLES30.glVertexAttribPointer(mGLColorSumAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
            GLES30.glEnableVertexAttribArray(mGLColorSumAttribTextureCoordLoc);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
            GLES30.glUniform1i(mGLColorSumUniformOrgTextureLoc, 0);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            // Texture units 0, 1 and 2 must match the integers passed to the three sampler
            // uniforms.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[0]);
            GLES30.glUniform1i(mGLColorSumUniformWeightTextureLoc, 1);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, DenoiseFilter.this.mFrameBufferTextures[1]);
            GLES30.glUniform1i(mGLColorSumUniformHalfResLoc, 2);
            GLES30.glUniform1i(mGLColorSumUniformImwidthLoc, mOutputWidth);
            GLES30.glUniform1i(mGLColorSumUniformImheightLoc, mOutputHeight);

            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

            GLES30.glDisableVertexAttribArray(mGLColorSumAttribPositionLoc);
            GLES30.glDisableVertexAttribArray(mGLColorSumAttribTextureCoordLoc);
            // Unbinds only the texture on the currently active unit, which is unit 2.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, GLES30.GL_NONE);
            GLES30.glFinish();
        }

        @Override
        public int getInputFormat() {
            return 4;
        }

        @Override
        public int getOutPutFormat() {
            return 4;
        }

        /**
         * This filter handles no adjustment. The strength comes only from the outer class's h.
         */
        @Override
        public boolean adjust(int type, int index) {
            return false;
        }

    }

}
