package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;

/**
 * Level 18 is where Android added the OpenGL ES 3.0 API, which the "#version 300 es" shaders below
 * require.
 */
@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {
    /*
     * Three-frame non-local-means denoise on the Y channel, together with the
     * GLSL shader sources it uses.
     */
    private class DenoiseYThreeFrameNlmES3 extends FilterEffectBaseES3 {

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
    }
}
