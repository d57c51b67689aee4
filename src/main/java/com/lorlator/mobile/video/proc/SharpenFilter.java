/*
 * Sharpens a frame on the GPU with an unsharp mask, then converts the result from RGB to YCbCr.
 * onInit compiles the two shader strings and looks up their attribute and uniform locations.
 * onInitialized clears mIsInitialized if any of that failed. onOutputSizeChanged turns the output
 * size into per-texel step sizes, and onDraw renders a full quad from the first input texture into
 * the given framebuffer with those steps. The step fields start at zero, so onOutputSizeChanged
 * should run before onDraw or every sample lands on the centre texel.
 */
package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;

import com.lorlator.mobile.util.Log;

public class SharpenFilter extends FilterEffectBaseES2 {

	/**
	 * Passes the quad through and precomputes the texture coordinates at -3 to +3 steps on each
	 * axis, so the fragment shader only has to do lookups. One step is imageWidthFactor or
	 * imageHeightFactor; onDraw sets these to four texels, so fx3 lies 12 texels to the right of
	 * fx.
	 */
	public static final String SHARPEN_VERTEX_SHADERA1 = "attribute vec4 position;\n"
			+ "attribute vec4 inputTextureCoordinate;\n"
			+ "\n"
			+ "uniform float imageWidthFactor; \n"
			+ "uniform float imageHeightFactor; \n"
			+ "\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "varying float fx; \n"
			+ "varying float fy; \n"
			+ "varying float fx01; \n"
			+ "varying float fx02; \n"
			+ "varying float fx03; \n"
			+ "varying float fx1; \n"
			+ "varying float fx2; \n"
			+ "varying float fx3; \n"
			+ "varying float fy01; \n"
			+ "varying float fy02; \n"
			+ "varying float fy03; \n"
			+ "varying float fy1; \n"
			+ "varying float fy2; \n"
			+ "varying float fy3; \n"
			+ "\n"
			+ "void main()\n"
			+ "{\n"
			+ "    gl_Position = position;\n"
			+ "    textureCoordinate = inputTextureCoordinate.xy;\n"
			+ "    fx = textureCoordinate.x; \n"
			+ "    fy = textureCoordinate.y; \n"
			+ "    fx01 = fx - imageWidthFactor; \n"
			+ "    fx02 = fx - imageWidthFactor*2.0; \n"
			+ "    fx03 = fx - imageWidthFactor*3.0; \n"
			+ "    fx1  = fx + imageWidthFactor; \n"
			+ "    fx2  = fx + imageWidthFactor*2.0; \n"
			+ "    fx3  = fx + imageWidthFactor*3.0; \n"
			+ "    fy01 = fy - imageHeightFactor; \n"
			+ "    fy02 = fy - imageHeightFactor * 2.0; \n"
			+ "    fy03 = fy - imageHeightFactor * 3.0; \n"
			+ "    fy1  = fy + imageHeightFactor; \n"
			+ "    fy2  = fy + imageHeightFactor * 2.0; \n"
			+ "    fy3  = fy + imageHeightFactor * 3.0; \n" + "}";
	/**
	 * Blurs by sampling a 7x7 grid with its four corners missing, 45 samples in all. The row
	 * weights sum to 73, 163, 239, 277, 239, 163 and 73, which total 1227, so dividing gives a
	 * weighted average. Sharpening then adds 0.35 of the difference from that average: src 0.6 and
	 * blur 0.5 give 0.635. The last step applies the BT.601 limited-range RGB to YCbCr formulas,
	 * writing Y to x, Cr to y and Cb to z, with alpha fixed at 1.
	 */
	public static final String SHARPEN_FRAGMENT_SHADERA3 = "precision mediump float;\n" + "\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "varying mediump vec2 textureCoordinate;\n"
			+ "varying mediump float fx; \n"
			+ "varying mediump float fy; \n"
			+ "varying mediump float fx01; \n"
			+ "varying mediump float fx02; \n"
			+ "varying mediump float fx03; \n"
			+ "varying mediump float fx1; \n"
			+ "varying mediump float fx2; \n"
			+ "varying mediump float fx3; \n"
			+ "varying mediump float fy01; \n"
			+ "varying mediump float fy02; \n"
			+ "varying mediump float fy03; \n"
			+ "varying mediump float fy1; \n"
			+ "varying mediump float fy2; \n"
			+ "varying mediump float fy3; \n" + "\n"
			+ "void main()\n" + "{\n"
			+ "    highp vec3 srcPix = texture2D(inputImageTexture, textureCoordinate).rgb;  \n"
			+ "    highp vec3 sumPix = vec3(0.0); \n"
			+ "    highp vec3 pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy03)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy03)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy03)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 19.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy03)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy03)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy02)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy02)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 22.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy02)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy02)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 35.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy02)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy02)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 22.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy02)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy01)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy01)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy01)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 45.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy01)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 51.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy01)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 45.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy01)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy01)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0);  \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 19.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 35.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 51.0); \n" + "    sumPix += (srcPix * 67.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 51.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 35.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 19.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy1)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy1)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy1)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 45.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy1)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 51.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy1)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 45.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy1)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy1)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy2)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy2)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 22.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy2)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy2)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 35.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy2)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 32.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy2)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 22.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy2)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy3)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0);\n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy3)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy3)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 19.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy3)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 17.0); \n"
			+ "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy3)).rgb;  \n"
			+ "    sumPix += (pixVlaue * 10.0); \n" + "    sumPix = sumPix / 1227.0; \n"
			+ "    sumPix = srcPix + (srcPix-sumPix)*0.35; \n"
			+ "    vec3 res; "
			+ "   res.x =  (0.257 * sumPix.x) + (0.504 * sumPix.y) + (0.098 * sumPix.z) + 0.0625 ; "
			+ "   res.y  = (0.439 * sumPix.x) - (0.368 * sumPix.y) - (0.071 * sumPix.z) + 0.500; "
			+ "   res.z = -(0.148 * sumPix.x) - (0.291 * sumPix.y) + (0.439 * sumPix.z) + 0.500;   "
			+ "gl_FragColor = vec4(res, 1.0);" + "}";

	/**
	 * Program handle from loadProgram; onInitialized treats a negative value as a failed build.
	 */
	private int mGLSharpenProgId;
	private int mGLSharpenAttribTextureCoordLoc;
	private int mGLSharpenUniformTextureLoc;
	private int mGLSharpenAttribPositionLoc;

	/**
	 * Locations of the step-size uniforms that onDraw fills from mWidthFactor and mHeightFactor.
	 */
	private int mGLSharpenUniformImwidthLoc;
	private int mGLSharpenUniformImheightLoc;

	/**
	 * Size of one texel in texture coordinates, recomputed on every output size change.
	 */
	private float mWidthFactor;
	private float mHeightFactor;

	public SharpenFilter() {
	}

	/**
	 * Accepts only GL version 2 or higher, since the filter runs through GLES20 shader programs.
	 */
	@Override
	protected boolean isEnvSatisfied(GlInfoBase glInfo) {
		// attamp to confirm whether GL version is satisfied with using this filter
		if (glInfo.getGlVersion() >= 2) {
			return true;
		}
		return false;
	}

	@Override
	protected void onInit() {
		super.onInit();
		// Locations are only looked up for a positive program id; otherwise the fields keep their
		// previous values.
		mGLSharpenProgId = loadProgram(SHARPEN_VERTEX_SHADERA1, SHARPEN_FRAGMENT_SHADERA3);
		if (mGLSharpenProgId > 0) {
			mGLSharpenAttribPositionLoc = GLES20.glGetAttribLocation(mGLSharpenProgId, "position");
			mGLSharpenAttribTextureCoordLoc = GLES20.glGetAttribLocation(mGLSharpenProgId, "inputTextureCoordinate");
			mGLSharpenUniformTextureLoc = GLES20.glGetUniformLocation(mGLSharpenProgId, "inputImageTexture");
			mGLSharpenUniformImwidthLoc = GLES20.glGetUniformLocation(mGLSharpenProgId,
					"imageWidthFactor");
			mGLSharpenUniformImheightLoc = GLES20.glGetUniformLocation(mGLSharpenProgId,
					"imageHeightFactor");
		}
	}

	@Override
	protected void onInitialized() {
		super.onInitialized();
		// Runs after onInit. glGetAttribLocation and glGetUniformLocation return -1 for a name
		// that is not an active variable in the linked program, so renaming or dropping a shader
		// variable makes the filter report itself uninitialized here.
		if (mGLSharpenProgId < 0) {
			Log.e("preproc", "SharpenProgId error");
			mIsInitialized = false;
		} else if (mGLSharpenAttribPositionLoc < 0 || mGLSharpenAttribTextureCoordLoc < 0
				|| mGLSharpenUniformTextureLoc < 0 || mGLSharpenUniformImwidthLoc < 0
				|| mGLSharpenUniformImheightLoc < 0) {
			Log.e("preproc", "SharpenFilter: Location error:" + mGLSharpenAttribPositionLoc
					+ ", " + mGLSharpenAttribTextureCoordLoc + ", " + mGLSharpenUniformTextureLoc
					+ ", " + mGLSharpenUniformImwidthLoc + ", " + mGLSharpenUniformImheightLoc);
			mIsInitialized = false;
		}
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		// For a 1280x720 output the factors become 1/1280 and 1/720 of the texture width and
		// height.
		if (width > 0 && height > 0) {
			mWidthFactor = (float) 1.0 / width;
			mHeightFactor = (float) 1.0 / height;
		} else {
			Log.e("preproc", "width or height of specified is not correct in SharpenFilter class");
			// With zero factors every offset collapses onto the centre texel, so the blur equals
			// srcPix (1227 times srcPix divided by 1227). The sharpening term is then zero, and
			// only the colour conversion takes effect.
			mWidthFactor = 0;
			mHeightFactor = 0;
		}
	}

	/**
	 * Draws one quad as a four-vertex triangle strip into GLFrameBufferId, reading only
	 * GLTextureIds[0]. It ends with glFinish, so the call blocks until the GPU has finished
	 * rendering.
	 */
	@Override
	public void onDraw(int[] GLTextureIds, int GLFrameBufferId) {
		// Bind the frame buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GLFrameBufferId);
		// Program
		GLES20.glUseProgram(mGLSharpenProgId);
		// Viewport
		GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
		// build position
		mGLCubeBuffer.position(0);
		// The position(0) reset is needed because glVertexAttribPointer with a Java Buffer reads
		// from the buffer's current position. Each vertex takes two floats.
		GLES20.glVertexAttribPointer(mGLSharpenAttribPositionLoc, 2, GLES20.GL_FLOAT, false, 0,
				mGLCubeBuffer);
		GLES20.glEnableVertexAttribArray(mGLSharpenAttribPositionLoc);
		// build texture
		mGLTextureBuffer.position(0);
		// Texture coordinates use the same layout as the positions, two floats per vertex, read
		// from the start of mGLTextureBuffer.
		GLES20.glVertexAttribPointer(mGLSharpenAttribTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
				0, mGLTextureBuffer);
		GLES20.glEnableVertexAttribArray(mGLSharpenAttribTextureCoordLoc);
		// Active Tex
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Bind Tex
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLTextureIds[0]);
		// Sampler unit 0 matches the GL_TEXTURE0 unit activated just above.
		GLES20.glUniform1i(mGLSharpenUniformTextureLoc, 0);
		// Multiplying by 4 spaces the samples four texels apart, so the six steps from -3 to +3
		// span 24 texels on each axis. For example, 4/1280 puts fx3 at 12 pixels right in a
		// 1280-wide frame.
		GLES20.glUniform1f(mGLSharpenUniformImwidthLoc, mWidthFactor * 4);
		GLES20.glUniform1f(mGLSharpenUniformImheightLoc, mHeightFactor * 4);
		// Draw array
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Disable attributes and unbind texture
		GLES20.glDisableVertexAttribArray(mGLSharpenAttribPositionLoc);
		// Disabling both arrays leaves no vertex attribute from this program enabled after the
		// draw.
		GLES20.glDisableVertexAttribArray(mGLSharpenAttribTextureCoordLoc);
		// Unbinding leaves no 2D texture bound on unit 0 once the draw is done.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		// Finish
		GLES20.glFinish();
	}

	@Override
	public int getInputFormat() {
		return 1;
	}

	@Override
	public int getOutPutFormat() {
		return 2;
	}

	/**
	 * The filter has no tunable parameters, so every id and param is rejected with false.
	 */
	@Override
	public boolean adjust(int id, int param) {
		return false;
	}

}
