package com.lorlator.mobile.video.proc;

import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;

/**
 * GLES30 exists only from API 18. TargetApi silences lint but adds no runtime check, so this
 * filter must only be created on API 18 or later with an OpenGL ES 3.0 context. All shaders here
 * use "#version 300 es" and fail to compile on an ES 2.0 context.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DenoiseFilter extends FilterEffectBaseES3 {

    /**
     * Non-local-means stage on the Y plane. It builds the programs that weigh the current
     * frame against itself and against the two previous frames, and looks up their
     * attribute and uniform locations.
     */
    private class DenoiseYThreeFrameNlmES3 extends FilterEffectBaseES3 {
        private static final String TAG = "preproc";
        /**
         * Ids from loadProgram. A value of 0 or less means the build failed and the matching
         * location fields were not set.
         */
        private int mGLWeightProgId;
        private int mGLColorSumProgId;
        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformImwidthLoc;
        private int mGLWeightUniformImheightLoc;
        private int mGLWeightUniformHLoc;
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextueCoordLoc;
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformImheightLoc;
        private int mGLColorSumUniformOrgTexTopLoc;  /* uniform for original input */
        private int mGLColorSumUniformWgtTex1Loc;
        private int mGLColorSumUniformWgtTex2Loc;
        private int mGLColorSumUniformWgtTex3Loc;
        /**
         * Location of the rbResult sampler, looked up in onInit.
         */
        private int mGLColorSumUniformHalfResLoc;
        /**
         * Location of the rbSequence sampler, looked up in onInit.
         */
        private int mGLColorSumUniformSeqResLoc;
        /**
         * Chooses the sequence-weight variant in onInit: 5 builds the five-shift program and any
         * other value builds the nine-shift one. It is read only there, so changing it after
         * onInit does not change a built program.
         */
        private int mNumNeighbors = 5;
        /**
         * Location fields shared by both sequence-weight variants. They are valid only when
         * mGLSeqWeightProgId is positive.
         */
        private int mGLSeqWeightProgId;
        private int mGLSeqWeightAttribPositionLoc;
        private int mGLSeqWeightAttribTextureCoordLoc;
        private int mGLSeqWeightUniformImWidthLoc;
        private int mGLSeqWeightUniformImHeightLoc;
        private int mGLSeqWeightUniformHLoc;
        private int mGLSeqWeightUniformOrgTextureLoc;
        private int mGLSeqWeightUniformPrevTexture1Loc;
        private int mGLSeqWeightUniformPrevTexture2Loc;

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
    }
}
