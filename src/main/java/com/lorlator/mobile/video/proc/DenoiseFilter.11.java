package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.util.Log;

/**
 * API level 18 is required because the inner filter uses GLES30 and a fragment shader with four
 * layout-qualified outputs, and both need an OpenGL ES 3.0 context.
 */
@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {
    /*
     * Non-local-means denoising of the luma plane with two GL programs: a weight pass
     * that compares pixel patches and writes the candidate weights, and a colour-sum
     * pass that combines those weights into the denoised value.
     */
    private class DenoiseYPatchNlmES3 extends FilterEffectBaseES3 {

        /**
         * Attribute and uniform locations for the weight program. They are assigned only when
         * loadProgram returns a positive id. Otherwise they keep whatever value they had, which is
         * 0 on the first call.
         */
        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;
        /**
         * Id returned by loadProgram for the weight pass; a value of zero or below means the
         * program could not be built.
         */
        private int mGLWeightProgId;
        /**
         * Location of inputImageTexture, the single-channel luma source. Only the x component of
         * each sample is used.
         */
        private int mGLWeightUniformTextureLoc;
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
         * Locations for the colour-sum program. As with the weight program, they are set only when
         * its id is positive.
         */
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextureCoordLoc;
        private int mGLColorSumProgId;
        /**
         * Location of inputImageTexture in the colour-sum program. It must be the same luma
         * texture the weight pass read, because each weight is paired with the luma sample at the
         * position it was computed for.
         */
        private int mGLColorSumUniformOrgTexTopLoc;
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
         * These must carry the same width and height as the weight pass. The shared texel step is
         * what makes the neighbour reads here line up with the pixels that wrote each weight.
         */
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformImheightLoc;
        /**
         * Holds the location of the rbResult sampler, not a resolution value. rbResult must be
         * bound to the fourth weight-pass output (outColor4).
         */
        private int mGLColorSumUniformHalfResLoc;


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

    }

}
