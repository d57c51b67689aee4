package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.util.Log;

/**
 * GLES30 is available only from API level 18.
 */
@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {
    // frame buffers and their textures
    private int[] mFrameBuffers = null;
    private int[] mFrameBufferTextures = null;
    // filtering strength passed to the weight shaders
    private float h;

    /*
     * Two-frame NLM denoise on the Y channel: weights from the current frame,
     * weights against the previous frame, then a weighted average of intensities.
     */
    private class DenoiseYTwoFrameNlmES3 extends FilterEffectBaseES3 {
        private int mGLWeightProgId;
        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;
        // NLM weight shader location
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformTextureBottomLoc;
        private int mGLWeightUniformImwidthLoc;
        private int mGLWeightUniformImheightLoc;
        private int mGLWeightUniformHLoc;
        /*
         * Second shader : compute average weighted intensity
         */
        private int mGLColorSumProgId;
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextueCoordLoc;
        private int mGLColorSumUniformOrgTexTopLoc;
        private int mGLColorSumUniformWgtTex1Loc;
        private int mGLColorSumUniformWgtTex2Loc;
        private int mGLColorSumUniformWgtTex3Loc;
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformImheightLoc;
        private int mGLColorSumUniformHalfResLoc;
        private int mGLColorSumUniformSeqResLoc;
        /*
         * Weight shader for Sequence image
         */
        private int mGLSeqWeightProgId;
        private int mGLSeqWeightAttribPositionLoc;
        private int mGLSeqWeightAttribTextureCoordLoc;
        private int mGLSeqWeightUniformOrgTextureLoc;
        private int mGLSeqWeightUniformPrevTexture1Loc;
        private int mGLSeqWeightUniformImWidthLoc;
        private int mGLSeqWeightUniformImHeightLoc;
        private int mGLSeqWeightUniformHLoc;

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

    /*
     * Patch based NLM denoise: shader sources of the weighted intensity sum pass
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
    }
}
