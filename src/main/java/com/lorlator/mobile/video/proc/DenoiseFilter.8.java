package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.util.Log;

/**
 * GLES30 exists only from API level 18, so this filter and its inner pass need at least that
 * level.
 */
@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {

    /**
     * Two-frame non-local-means denoise of the value in the input's first channel. It weighs a 5x5
     * window in the current frame and a small search window in the previous frame. Three programs
     * share the work: a spatial weight pass, a sequence (temporal) weight pass, and a colour-sum
     * pass. The colour-sum pass samples both other passes' outputs, so both must have rendered for
     * the same frame before it draws.
     */
    private class DenoiseYTwoFrameNlmES3 extends FilterEffectBaseES3 {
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
         * Handles for the spatial weight program, filled in onInit only when it builds.
         */
        private int mGLWeightProgId;
        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformImwidthLoc;
        private int mGLWeightUniformImheightLoc;
        private int mGLWeightUniformHLoc;

        /**
         * Handles for the colour-sum program; HalfRes is the rbResult sampler and SeqRes the
         * rbSequence sampler.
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

        /**
         * Handles for whichever sequence weight program onInit chose. Its size uniforms are named
         * width and height, not imageWidth and imageHeight.
         */
        private int mGLSeqWeightProgId;
        private int mGLSeqWeightAttribPositionLoc;
        private int mGLSeqWeightAttribTextureCoordLoc;
        private int mGLSeqWeightUniformImWidthLoc;
        private int mGLSeqWeightUniformImHeightLoc;
        private int mGLSeqWeightUniformHLoc;
        private int mGLSeqWeightUniformOrgTextureLoc;
        private int mGLSeqWeightUniformPrevTexture1Loc;

        /**
         * Chooses the sequence program in onInit: 5 selects the five-candidate shaders, and any
         * other value, including 0, selects the nine-candidate ones. It must be set before onInit;
         * a later change has no effect until onInit runs again.
         */
        private int mNumNeighbors;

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
    }
}
