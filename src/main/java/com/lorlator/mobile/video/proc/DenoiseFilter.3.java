package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

/**
 * TargetApi only silences lint about API 18 calls. The runtime guard is the SDK check in
 * isEnvSatisfied.
 */
@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {
	
    /**
     * Noise standard deviation, in the same 8-bit units the weight shader measures patch
     * differences in. It is read only when the inner filter is constructed, so changing it later
     * leaves h as it was.
     */
    private float gauss_sd = 3.0f;
    /**
     * Squared filtering strength, in the units the weight shader's uniform h expects.
     */
    private float h;

    /**
     * Null until allocated, and the inner filter's constructor resets both arrays to null again.
     */
    private int[] mFrameBuffers = null;
    private int[] mFrameBufferTextures = null;

    // Non-local-means luma denoiser working on three frames; needs GLES 3 and four color attachments.
    private class DenoiseYThreeFrameNlmES3 extends FilterEffectBaseES3 {
        private int mNumNeighbors = 5;
        public static final String NLM_WEIGHT_FRAG_SHADER_STR =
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
         * Computes the sample coordinates once per vertex so the fragment shader does no offset
         * arithmetic. One texel is 1/imageWidth by 1/imageHeight, so both uniforms must hold the
         * input size in pixels and be nonzero. xyCoordLeftHalf holds columns x-3, x-2 and x-1 plus
         * row y-1. xCoordRightHalf holds columns x to x+3, and yCoordRightHalf holds rows y to
         * y+3. Rows above y-1 are never needed because no candidate lies above the center. The
         * offsets are linear in the coordinate, so interpolating them across the quad gives exact
         * per-fragment values. Near the image border the coordinates leave 0..1, and what is
         * sampled there depends on the texture's wrap mode. The pieces after the opening lines
         * carry no newline; GLSL does not need one, but a // comment added inside them would
         * swallow the rest of main.
         */
        public static final String NLM_WEIGHT_VERTEX_SHADER_STR =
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
                        "    xyCoordLeftHalf = vec4(inputTextureCoordinate.x - 3.0 * imageWidthFactor,                          " +
                        "inputTextureCoordinate.x - 2.0 * imageWidthFactor,                          " +
                        "inputTextureCoordinate.x - imageWidthFactor,                          " +
                        "inputTextureCoordinate.y - imageHeightFactor);   " +
                        "xCoordRightHalf = vec4(inputTextureCoordinate.x,                         " +
                        "inputTextureCoordinate.x + imageWidthFactor,                         " +
                        "inputTextureCoordinate.x + 2.0 * imageWidthFactor,                         " +
                        "inputTextureCoordinate.x + 3.0 * imageWidthFactor);   " +
                        "yCoordRightHalf = vec4(inputTextureCoordinate.y,                         " +
                        "inputTextureCoordinate.y + imageHeightFactor,                         " +
                        "inputTextureCoordinate.y + 2.0 * imageHeightFactor,                         " +
                        "inputTextureCoordinate.y + 3.0 * imageHeightFactor);" +
                        "}";
        private int mGLColorSumAttribPositionLoc;
        private int mGLColorSumAttribTextueCoordLoc;
        private int mGLColorSumProgId;
        private int mGLColorSumUniformHalfResLoc;
        private int mGLColorSumUniformImheightLoc;
        private int mGLColorSumUniformImwidthLoc;
        private int mGLColorSumUniformOrgTexTopLoc;
        private int mGLColorSumUniformSeqResLoc;
        private int mGLColorSumUniformWgtTex1Loc;
        private int mGLColorSumUniformWgtTex2Loc;
        private int mGLColorSumUniformWgtTex3Loc;

        private int mGLSeqWeightAttribPositionLoc;
        private int mGLSeqWeightAttribTextureCoordLoc;
        private int mGLSeqWeightProgId;
        private int mGLSeqWeightUniformHLoc;
        private int mGLSeqWeightUniformImHeightLoc;
        private int mGLSeqWeightUniformImWidthLoc;
        private int mGLSeqWeightUniformOrgTextureLoc;
        private int mGLSeqWeightUniformPrevTexture1Loc;
        private int mGLSeqWeightUniformPrevTexture2Loc;

        private int mGLWeightProgId;
        private int mGLWeightUniformTextureLoc;
        private int mGLWeightUniformTextureBottomLoc;
        private int mGLWeightUniformImwidthLoc;
        private int mGLWeightUniformImheightLoc;
        private int mGLWeightUniformHLoc;

        private int mGLWeightAttribPositionLoc;
        private int mGLWeightAttribTextureCoordLoc;

        /**
         * Stores numNei and derives h from gauss_sd. The weight shader's search window has its
         * offsets, up to two pixels, written into its code, so numNei does not resize it.
         */
        public DenoiseYThreeFrameNlmES3(int numNei) {
            this.mNumNeighbors = numNei;
            this.mFilterType = 101;
            int[] tmp = null;

            // Creating this filter clears the enclosing filter's framebuffer arrays. Anything that
            // draws through them must allocate them after this constructor runs.
            DenoiseFilter.this.mFrameBuffers = tmp;
            DenoiseFilter.this.mFrameBufferTextures = tmp;
            // Strength scales with the noise level in bands: below 7 by 1.5, from 7 to below 9 by
            // 1.4, from 9 to below 19 by 1.3, from 19 to below 28 by 1.1, and by 1 at 28 or more.
            // A negative value also lands in the last branch and becomes positive after the
            // squaring below. The product jumps at band edges: 6.9 gives 10.35, but 7.0 gives 9.8.
            if (gauss_sd >= 0.0f && gauss_sd < 7.0f) {
                h = 1.5f * gauss_sd;
            } else if (gauss_sd >= 7.0f && gauss_sd < 9.0f) {
                h = 1.4f * gauss_sd;
            } else if (gauss_sd >= 9.0f && gauss_sd < 19.0f) {
                h = 1.3f * gauss_sd;
            } else if (gauss_sd >= 19.0f && gauss_sd < 28.0f) {
                h = 1.1f * gauss_sd;
            } else {
                h  = gauss_sd;
            }
            // The shader divides by h and multiplies by a squared patch distance, so h is kept
            // squared. The default sd of 3 gives 4.5 and then 20.25. h must be nonzero because the
            // shader divides by it, and here that holds only while gauss_sd is nonzero.
            h = h * h;
            Log.e("preproc", "Created DenoiseYThreeFrameNlmES3");
        }

        /**
         * Defaults to five neighbors, matching the 5x5 search window of the weight shader.
         */
        public DenoiseYThreeFrameNlmES3() {
            this(5);
        }

        @Override
        protected boolean isEnvSatisfied(GlInfoBase glInfo) {
            // Three conditions must all hold. GLES 3 is needed because the shaders declare
            // #version 300 es, and API 18 is the first Android level with the GLES 3 bindings. At
            // least four color attachments are needed because the weight shader writes to
            // locations 0 through 3. Returns false if any of the three falls short.
            if (glInfo.getGlVersion() >= 3 && Build.VERSION.SDK_INT >= 18 && glInfo.getMaxNumOfColorAttachment() >= 4)
                return true;
            return false;
        }

    }

}
