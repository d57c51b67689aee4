package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;

/**
 * Denoise filter whose single-frame work is done by the inner class. It owns the intermediate
 * framebuffers and the strength h that the inner passes read directly.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DenoiseFilter extends FilterEffectBaseES3 {
    /**
     * Index 0 is the framebuffer the weight pass renders into. Its textures, in the next field,
     * are sampled by the colour-sum pass.
     */
    private int[] mFrameBuffers = null;
    private int[] mFrameBufferTextures = null;
    /**
     * Filter strength used by the weight shader. Larger values give larger weights, and it must
     * stay positive.
     */
    private float h;

    /**
     * Single-frame filter that weights each pixel's eight neighbours by 3x3 patch similarity and
     * averages them with the pixel itself at weight 1. The work is split into a weight pass and a
     * colour-sum pass.
     */
    private class DenoiseSingleFrameNlmES3 extends FilterEffectBaseES3 {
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

        private int mGLWeightProgId;
        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformImWidthLoc;
        private int mGLWeightUniformImHeightLoc;
        private int mGLWeightUniformHLoc;

        private int mGLColorSumProgId;
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextureCoordLoc;
        private int mGLColorSumUniformOrgTextureLoc;
        private int mGLColorSumUniformWeightTextureLoc;
        private int mGLColorSumUniformHalfResLoc;
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformImheightLoc;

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
