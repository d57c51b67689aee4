package com.lorlator.mobile.video.proc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;

/**
 * Wraps six denoise shader programs and draws with whichever one adjust() last selected. It also
 * owns two framebuffers and five float textures sized to the output.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DenoiseFilter extends FilterEffectBaseES3 {
    private float h;
    private float gauss_sd = 3.0f;
    private FilterEffectBase[] mPrograms = null;
    /**
     * Starts on program 1 (DenoiseYPatchNlmES3) until adjust() picks another.
     */
    private int mProgramIndex = 1;
    private GlInfoBase mGlInfo = null;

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

        DenoiseYThreeFrameNlmES3(int windowSize) {
        }

    }



}
