package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;

/**
 * The shaders declare "#version 300 es", which needs an OpenGL ES 3.0 context; Android offers that
 * from API level 18.
 */
@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {

	/*
	 * Shader sources for a two-frame non-local-means luminance denoising pass
	 * and for the pass that sums the weighted colours.
	 */
	private class DenoiseYTwoFrameNlmES3 extends FilterEffectBaseES3 {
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
	}
}
