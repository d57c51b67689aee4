package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.os.Build;

/**
 * TargetApi only silences lint about API 18 calls. Nothing in this class stops it from running on
 * an older device, so isEnvSatisfied is the real gate.
 */
@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {
	
	/**
	 * Non-local-means weight pass on the first channel of the input texture. For each pixel it
	 * compares the 3x3 patch around it with the 3x3 patches around 12 neighbours and turns each
	 * patch distance into a weight. The 12 offsets, as (row, col), are the ones after the centre
	 * in raster order inside a 5x5 search window: (0,+1), (0,+2), then (+1,-2..+2) and
	 * (+2,-2..+2). The opposite 12 offsets are not evaluated here. The patch distance is
	 * symmetric, so the weight for offset -d at a pixel equals the weight stored for +d at the
	 * pixel d away. As a non-static inner class, each instance needs an enclosing DenoiseFilter.
	 */
	private class DenoiseYPatchNlmES3 extends FilterEffectBaseES3 {
		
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
	     */
	    private int mGLWeightProgId;
	    private int mGLColorSumProgId;
	    
	    /**
	     * These locations belong to the weight program only. They must be looked up again whenever
	     * that program is relinked or recreated.
	     */
	    private int mGLWeightUniformTextureLoc;
	    private int mGLWeightUniformTextureBottomLoc;
        private int mGLWeightUniformImwidthLoc;
	    private int mGLWeightUniformImheightLoc;
	    private int mGLWeightUniformHLoc;
	    private int mGLWeightAttribPositionLoc;
	    private int mGLWeightAttribTextureCoordLoc;

	    /**
	     * These locations belong to the color-sum program only. They are not interchangeable with
	     * the weight program's locations, even for uniforms with the same name.
	     */
	    private int mGLColorSumUniformHalfResLoc;
	    private int mGLColorSumUniformImwidthLoc;
	    private int mGLColorSumUniformImheightLoc;
	    private int mGLColorSumUniformWgtTex1Loc;
	    private int mGLColorSumUniformWgtTex2Loc;
	    private int mGLColorSumUniformWgtTex3Loc;
	    private int mGLColorSumUniformOrgTexTopLoc;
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
	}
}
