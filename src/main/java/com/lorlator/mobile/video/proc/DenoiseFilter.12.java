package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;

// Non-local-means denoising on the Y plane: DenoiseYPatchNlmES3 combines the weight
// textures rendered into mFrameBuffers, DenoiseSingleFrameNlmES3 works on a single frame.
@TargetApi(value = 18)
public class DenoiseFilter extends FilterEffectBaseES3 {

    /**
     * onDraw renders into mFrameBuffers[0] through four draw buffers, then samples
     * mFrameBufferTextures[0..3]: the first three as weight images, the fourth as the half result.
     */
    private int[] mFrameBuffers = null;
    private int[] mFrameBufferTextures = null;
    private float h;

    /**
     * Renders two passes per frame: the weight program writes four targets in mFrameBuffers[0],
     * then the color sum program combines them with the input into the caller's framebuffer.
     */
    private class DenoiseYPatchNlmES3 extends FilterEffectBaseES3 {

        private int mGLWeightProgId;
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformTextureBottomLoc;
        private int mGLWeightUniformImwidthLoc;
        private int mGLWeightUniformImheightLoc;
        private int mGLWeightUniformHLoc;
        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;

        private int mGLColorSumProgId;
        private int mGLColorSumUniformOrgTexTopLoc;
        private int mGLColorSumUniformWgtTex1Loc;
        private int mGLColorSumUniformWgtTex2Loc;
        private int mGLColorSumUniformWgtTex3Loc;
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformImheightLoc;
        private int mGLColorSumUniformHalfResLoc;
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextureCoordLoc;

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

    }

}
