package com.lorlator.mobile.video.proc;
import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.util.Log;

@TargetApi(18)
public class DenoiseFilter extends FilterEffectBaseES3 {

  private int[] mFrameBuffers = null;
  private int[] mFrameBufferTextures = null;
  /**
   * Strength shared by the spatial and temporal weight passes. The shader divides by it, so it
   * must be positive; zero divides by zero and a negative value makes the exponent positive,
   * pushing weights above 1.
   */
  private float h;

  /**
   * Three-program denoiser. Each frame it computes spatial weights, then temporal weights against
   * two earlier frames, then a weighted color sum into the caller's framebuffer.
   */
  private class DenoiseYThreeFrameNlmES3 extends FilterEffectBaseES3{
    private int mGLWeightProgId;
    private int mGLWeightUniformTextureLoc;
    private int mGLWeightUniformTextureBottomLoc;
    private int mGLWeightUniformImheightLoc;
    private int mGLWeightUniformImwidthLoc;
    private int mGLWeightUniformHLoc;
    private int mGLWeightAttribPositionLoc;
    private int mGLWeightAttribTextureCoordLoc;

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

    private int mGLSeqWeightAttribPositionLoc;
    private int mGLSeqWeightAttribTextureCoordLoc;
    private int mGLSeqWeightProgId;
    private int mGLSeqWeightUniformImWidthLoc;
    private int mGLSeqWeightUniformImHeightLoc;
    private int mGLSeqWeightUniformHLoc;
    private int mGLSeqWeightUniformOrgTextureLoc;
    private int mGLSeqWeightUniformPrevTexture1Loc;
    private int mGLSeqWeightUniformPrevTexture2Loc;


    @Override
    public void onInitialized()
    {
      // If any program failed to build, all three are dropped together, so the filter never runs
      // with only some of its passes.
      if(mGLWeightProgId < 0 || mGLColorSumProgId < 0 || mGLSeqWeightProgId < 0)
      {
        deleteProgram();
        mIsInitialized = false;
      }
      else
      {
        // A location of -1 means the name was not found in the linked program, including an unused
        // input removed by the compiler. The framebuffer textures are checked here as well because
        // pass 3 samples them unconditionally.
        if(mGLWeightAttribPositionLoc < 0 || mGLWeightAttribTextureCoordLoc < 0 ||
          mGLWeightUniformTextureLoc < 0 || mGLWeightUniformImwidthLoc < 0 ||
          mGLWeightUniformImheightLoc < 0 || mGLWeightUniformHLoc < 0 ||
          mGLColorSumAttribPositionLoc < 0 || mGLColorSumAttribTextueCoordLoc < 0 ||
          mGLColorSumUniformOrgTexTopLoc < 0 || mGLColorSumUniformWgtTex1Loc < 0 ||
          mGLColorSumUniformWgtTex2Loc < 0 || mGLColorSumUniformWgtTex3Loc < 0 ||
          mGLColorSumUniformImwidthLoc < 0 || mGLColorSumUniformImheightLoc < 0 ||
          mGLColorSumUniformHalfResLoc < 0 || mGLSeqWeightAttribPositionLoc < 0 ||
          mGLSeqWeightAttribTextureCoordLoc < 0 || mGLSeqWeightUniformImWidthLoc < 0 ||
          mGLSeqWeightUniformImHeightLoc < 0 || mGLSeqWeightUniformHLoc < 0 ||
          mGLSeqWeightUniformOrgTextureLoc < 0 || mGLSeqWeightUniformPrevTexture1Loc < 0 ||
          mGLSeqWeightUniformPrevTexture2Loc < 0 || DenoiseFilter.this.mFrameBufferTextures == null)
        {
          Log.e("preproc", "location of weight shader in DenoiseYThreeFrameNlmES3:" + mGLWeightAttribPositionLoc + ", " + mGLWeightAttribTextureCoordLoc + ", " +
                  mGLWeightUniformTextureLoc + ", " + mGLWeightUniformTextureBottomLoc + ", " + mGLWeightUniformImwidthLoc + ", " +
                  mGLWeightUniformImheightLoc + ", " + mGLWeightUniformHLoc);
          Log.e("preproc", "location of color sum shader in DenoiseYThreeFrameNlmES3:" + mGLColorSumAttribPositionLoc + ", " + mGLColorSumAttribTextueCoordLoc + ", " +
                  mGLColorSumUniformOrgTexTopLoc + "," + mGLColorSumUniformWgtTex1Loc + ", " +
                  mGLColorSumUniformWgtTex2Loc + ", " + mGLColorSumUniformWgtTex3Loc + ", " +
                  mGLColorSumUniformImwidthLoc + ", " + mGLColorSumUniformImheightLoc + ", " + mGLColorSumUniformHalfResLoc);
          Log.e("preproc", "location of seq weight shader in DenoiseYThreeFrameNlmES3:" + mGLSeqWeightAttribPositionLoc + ", " + mGLSeqWeightAttribTextureCoordLoc +
                  ", " + mGLSeqWeightUniformImWidthLoc + ", " + mGLColorSumUniformImheightLoc + ", " + mGLSeqWeightUniformHLoc + ", " + mGLSeqWeightUniformOrgTextureLoc + ", " +
                  mGLSeqWeightUniformPrevTexture1Loc + ", " + mGLSeqWeightUniformPrevTexture2Loc);
          // This method only ever clears mIsInitialized; success depends on the value it already
          // holds from the base class.
          mIsInitialized = false;
        }

      }
      if(mIsInitialized)
      {
        Log.e("preproc", "DenoiseYThreeFrameNlmES3 created successfully");
      }
      else {
        Log.e("preproc", "Failed to create DenoiseYThreeFrameNlmES3");
      }
    }

    /**
     * Ids of 0 or below are not valid program names and are skipped. Resetting to -1 makes a
     * second call do nothing and makes the check in onInitialized treat the programs as missing.
     */
    private void deleteProgram()
    {
      if(mGLWeightProgId > 0)
      {
        GLES30.glDeleteProgram(mGLWeightProgId);
      }
      mGLWeightProgId = -1;
      if(mGLColorSumProgId > 0)
      {
        GLES30.glDeleteProgram(mGLColorSumProgId);
      }
      mGLColorSumProgId = -1;
      if(mGLSeqWeightProgId > 0)
      {
        GLES30.glDeleteProgram(mGLSeqWeightProgId);
      }
      mGLSeqWeightProgId = -1;
    }

    @Override
    public void onDestroy()
    {
      // The base class is torn down first, then the three programs this class owns.
      super.onDestroy();
      deleteProgram();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
      super.onOutputSizeChanged(width, height);
      Log.e("preproc", "In filter DenoiseYThreeFrameNlmES3" + " width=" + width + ", height=" + height);
    }

    @Override
    public void onDraw(int[] textureId, int frameBufferId) {
      // pass 1: spatial weights into four color attachments
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[0]);
      // The same array is reused by passes 2 and 3 with a count of 1, which selects only
      // attachment 0.
      int[] DrawBuffers = {GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_COLOR_ATTACHMENT1, GLES30.GL_COLOR_ATTACHMENT2, GLES30.GL_COLOR_ATTACHMENT3};
      GLES30.glDrawBuffers(4, DrawBuffers, 0);
      GLES30.glViewport(0, 0,mOutputWidth,mOutputHeight);
      GLES30.glUseProgram(mGLWeightProgId);
      // This clear color is also used by the clear in pass 2, which does not set its own.
      GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

      // glVertexAttribPointer reads from the buffer's current position, so each pass rewinds both
      // buffers before handing them over.
      mGLCubeBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
      GLES30.glEnableVertexAttribArray(mGLWeightAttribPositionLoc);
      mGLTextureBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
      GLES30.glEnableVertexAttribArray(mGLWeightAttribTextureCoordLoc);
      // When textureId[0] is -1, the sampler uniform and the texture on unit 0 keep whatever was
      // last set.
      if(textureId[0] != -1){
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
        GLES30.glUniform1i(mGLWeightUniformTextureLoc, 0);
      }
      // Sizes go in as ints and the shaders divide by them to get one texel step. For example, a
      // width of 640 gives a step of 1/640 = 0.0015625.
      GLES30.glUniform1i(mGLWeightUniformImwidthLoc, mOutputWidth);
      GLES30.glUniform1i(mGLWeightUniformImheightLoc, mOutputHeight);
      GLES30.glUniform1f(mGLWeightUniformHLoc, DenoiseFilter.this.h);
      GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);

      // pass 2: temporal weights against the previous frames
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, DenoiseFilter.this.mFrameBuffers[1]);
      GLES30.glUseProgram(mGLSeqWeightProgId);
      GLES30.glDrawBuffers(1, DrawBuffers, 0);
      GLES30.glViewport(0, 0,mOutputWidth,mOutputHeight);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
      mGLCubeBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLSeqWeightAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
      GLES30.glEnableVertexAttribArray(mGLSeqWeightAttribPositionLoc);
      mGLTextureBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLSeqWeightAttribTextureCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
      GLES30.glEnableVertexAttribArray(mGLSeqWeightAttribTextureCoordLoc);
      // textureId needs at least three entries: the current frame at index 0 and the two earlier
      // frames at 1 and 2.
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[1]);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[2]);
      GLES30.glUniform1i(mGLSeqWeightUniformOrgTextureLoc, 0);
      GLES30.glUniform1i(mGLSeqWeightUniformPrevTexture1Loc, 1);
      GLES30.glUniform1i(mGLSeqWeightUniformPrevTexture2Loc, 2);
      GLES30.glUniform1i(mGLSeqWeightUniformImWidthLoc, mOutputWidth);
      GLES30.glUniform1i(mGLSeqWeightUniformImHeightLoc, mOutputHeight);
      GLES30.glUniform1f(mGLSeqWeightUniformHLoc, DenoiseFilter.this.h);
      GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribPositionLoc);
      GLES30.glDisableVertexAttribArray(mGLWeightAttribTextureCoordLoc);

      // pass 3: weighted color sum into the target framebuffer
      GLES30.glFinish();
      // frameBufferId receives the final image. Passes 1 and 2 only write into the shared
      // framebuffers.
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);
      GLES30.glUseProgram(mGLColorSumProgId);
      GLES30.glDrawBuffers(1, DrawBuffers, 0);
      GLES30.glViewport(0, 0,mOutputWidth,mOutputHeight);
      GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
      mGLCubeBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLColorSumAttribPositionLoc, 2, GLES30.GL_FLOAT, false, 0, mGLCubeBuffer);
      GLES30.glEnableVertexAttribArray(mGLColorSumAttribPositionLoc);
      mGLTextureBuffer.position(0);
      GLES30.glVertexAttribPointer(mGLColorSumAttribTextueCoordLoc, 2, GLES30.GL_FLOAT, false, 0, mGLTextureBuffer);
      GLES30.glEnableVertexAttribArray(mGLColorSumAttribTextueCoordLoc);

      GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId[0]);
      GLES30.glUniform1i(mGLColorSumUniformOrgTexTopLoc, 0);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
      // mFrameBufferTextures needs at least five entries, bound to units 1 to 5 and read by this
      // pass.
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
      // This only unbinds unit 5, the active one. Units 0 to 4 stay bound after the call.
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
      // Blocks until the result is fully written, so the caller receives a finished frame.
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

    @Override
    public boolean adjust(int type, int index) {
      return false;
    }

  }

  /**
   * Holds the shader sources for a two-frame variant. It compares the current frame with one
   * earlier frame.
   */
  private class DenoiseYTwoFrameNlmES3 extends FilterEffectBaseES3 {
    /**
     * Passes neighbor coordinates at -2, -1, +1 and +2 texels on each axis so the fragment shader
     * need not compute them. For example, with width 640 and x = 0.5, xCoordinate is (0.496875,
     * 0.4984375, 0.5015625, 0.503125). width and height must be nonzero.
     */
    public static final String Denoise_Ysequence_Ext_Vertex_Shader =
      "#version 300 es\n" +
          "in vec4 position;\n" +
          "in vec4 inputTextureCoordinate;\n" +
          "uniform int width;" +
          "uniform int height;" +
          "out vec2 texCoordinate;" +
          "out vec4 xCoordinate;"+
          "out vec4 yCoordinate;"+
          "void main() {"+
          "  gl_Position = position;"+
          "  float widthFactor = 1.0 / float(width);"+
          "  float heightFactor = 1.0 / float(height);"+
          "  float x = inputTextureCoordinate.x;"+
          "  float y = inputTextureCoordinate.y;"+
          "  yCoordinate = vec4(y - 2.0 * heightFactor, y - heightFactor, y + heightFactor, y + 2.0 * heightFactor);"+
          "  xCoordinate = vec4(x - 2.0 * widthFactor, x - widthFactor, x + widthFactor, x + 2.0 * widthFactor);"+
          "  texCoordinate = inputTextureCoordinate.xy;"+
          "}";

    /**
     * Compares the 3x3 patch of orgTex around the pixel with nine 3x3 patches of framePrev1,
     * centered on each pixel of the surrounding 3x3 block; this is why a 5x5 area of framePrev1 is
     * sampled. Each weight is exp(d * d * gauss_color_coeff), where d is the sum of nine absolute
     * differences, and it scales the center of the matching earlier patch. For example, with h =
     * 10 the coefficient is -65025 / 810 ≈ -80.28, and d = 0.1 gives exp(-0.803) ≈ 0.45. For
     * positive h each weight lies in (0, 1], so weight_sum stays within [0, 9]. The starting
     * weight_max of 100.0 is overwritten by the first weight and never reaches the output. The
     * output holds the weight sum in x, the weighted color sum in y, the largest weight in z, and
     * 1.0 in w.
     */
    public static final String Denoise_Ysequence_Ext_Fragment_Shader =
          "#version 300 es \n" +
          "precision highp float;" +
          "in vec2 texCoordinate;" +
          "in vec4 xCoordinate;" +
          "in vec4 yCoordinate;" +
          "uniform float h;"+
          "uniform sampler2D orgTex;" +
          "uniform sampler2D framePrev1;"+
          "layout(location = 0) out vec4 fragColor;"+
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

          "    float weight_sum = 0.0, weight_max = 100.0;" +
          "    float color_sum = 0.0;" +
          "    float weight;" +                                                                              //   f11 f12 f13 f14 f15
          "    float gauss_color_coeff = -65025.0/(81.0 * h) ;" +                                         //   f21 f22 f23 f24 f25
                                                                                                            //   f31 f32 f33 f34 f35
          "    weight  = abs(c22 - f11) + abs(c23 - f12) + abs(c24 - f13);" +                                //	 f41 f42 f43 f44 f45
          "    weight += abs(c32 - f21) + abs(c33 - f22) + abs(c34 - f23);" +                                //   f51 f52 f53 f54 f55
          "    weight += abs(c42 - f31) + abs(c43 - f32) + abs(c44 - f33);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f22 * weight;" +
          "    weight_max = weight;" +

          "    weight  = abs(c22 - f12) + abs(c23 - f13) + abs(c24 - f14);" +
          "    weight += abs(c32 - f22) + abs(c33 - f23) + abs(c34 - f24);" +
          "    weight += abs(c42 - f32) + abs(c43 - f33) + abs(c44 - f34);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f23 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f13) + abs(c23 - f14) + abs(c24 - f15);" +
          "    weight += abs(c32 - f23) + abs(c33 - f24) + abs(c34 - f25);" +
          "    weight += abs(c42 - f33) + abs(c43 - f34) + abs(c44 - f35);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f24 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f21) + abs(c23 - f22) + abs(c24 - f23);" +
          "    weight += abs(c32 - f31) + abs(c33 - f32) + abs(c34 - f33);" +
          "    weight += abs(c42 - f41) + abs(c43 - f42) + abs(c44 - f43);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f32 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f22) + abs(c23 - f23) + abs(c24 - f24);" +
          "    weight += abs(c32 - f32) + abs(c33 - f33) + abs(c34 - f34);" +
          "    weight += abs(c42 - f42) + abs(c43 - f43) + abs(c44 - f44);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f33 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f23) + abs(c23 - f24) + abs(c24 - f25);" +
          "    weight += abs(c32 - f33) + abs(c33 - f34) + abs(c34 - f35);" +
          "    weight += abs(c42 - f43) + abs(c43 - f44) + abs(c44 - f45);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f34 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f31) + abs(c23 - f32) + abs(c24 - f33);" +
          "    weight += abs(c32 - f41) + abs(c33 - f42) + abs(c34 - f43);" +
          "    weight += abs(c42 - f51) + abs(c43 - f52) + abs(c44 - f53);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f42 * weight;" +
          "    weight_max = max(weight_max, weight);" +


          "    weight  = abs(c22 - f32) + abs(c23 - f33) + abs(c24 - f34);" +
          "    weight += abs(c32 - f42) + abs(c33 - f43) + abs(c34 - f44);" +
          "    weight += abs(c42 - f52) + abs(c43 - f53) + abs(c44 - f54);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f43 * weight;" +
          "    weight_max = max(weight_max, weight);" +

          "    weight  = abs(c22 - f33) + abs(c23 - f34) + abs(c24 - f35);" +
          "    weight += abs(c32 - f43) + abs(c33 - f44) + abs(c34 - f45);" +
          "    weight += abs(c42 - f53) + abs(c43 - f54) + abs(c44 - f55);" +
          "    weight = exp(weight * weight * gauss_color_coeff);" +
          "    weight_sum += weight;" +
          "    color_sum += f44 * weight;" +
          "    weight_max = max(weight_max, weight);" +
          "    fragColor = vec4(weight_sum, color_sum, weight_max, 1.0);" +
          "}";
  }
}
