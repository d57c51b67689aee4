/*
 * Tone-maps a luma-only texture. The shader samples Y alone, applies middle-grey scaling from an
 * average luminance and highlight compression, and writes the result to all three colour channels.
 * calcAvgLuma maps a face rectangle to a pixel window and, with the switch set as it is, gets the
 * average from the native calcAvgLum. setAvgLum then divides it by 255 for onDraw to upload.
 * onInitialized disables the filter when the build or any location lookup fails, and
 * isEnvSatisfied requires GL version 2 or higher.
 */
package com.lorlator.mobile.video.proc;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

public class AEFilterY extends FilterEffectBaseES2
{

    private int mGLProgram;
    private int mAttribPositionLocation;
    private int mAttribTexCoordLocation;
    private int mUniformAvgLocation;
    private int mUniformYTexLocation;
    /**
     * Average luminance divided by 255 by setAvgLum; uploaded as the avgLum uniform on every draw.
     */
    private float mAvgluma;

    /**
     * true routes calcAvgLuma to the native method; the Java loop runs only when this is false.
     */
    static final boolean mUseNativeFunc = true;

    public final static String NO_FILTER_VERTEX_SHADER = ""
                + "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + " \n"
                + "varying vec2 textureCoordinate;\n"
                + " \n"
                + "void main()\n"
                + "{\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                + "}";

    /**
     * Worked example with avgLum 0.25: a sample y of 0.25 is scaled by 0.5/0.251, about 1.99, to
     * about 0.498. Then 0.498*(1+0.332) gives about 0.663, and 0.663/1.663 gives about 0.399.
     */
    public final static String NO_FILTER_YUV_FRAGMENT_SHADER = "precision mediump float;" +
				"uniform sampler2D SamplerY;" +
                "uniform lowp float avgLum;" +

				"varying vec2 textureCoordinate;" +


				"void main()" +
				"{" +
				"    const float MIDDLE_GREY = 0.5;" +
				"    const float FUDGE = 0.001;" +
				"    const float L_WHITE = 1.5;" +
				
                "    float y = texture2D(SamplerY, textureCoordinate).x;" +

				"    y *= MIDDLE_GREY / (FUDGE + avgLum);" +
			    "    y *= (1.0 + y / L_WHITE);" +
			    "    y /= (1.0 + y);" +
                
				
					"    gl_FragColor = vec4(y, y, y, 1.0);" +
					"}";

    public int getInputFormat() {
        return 4;
    }
    public int getOutPutFormat(){
        return 4;
    }
    @Override
    protected void onInit()
    {
        super.onInit();
        mGLProgram = loadProgram(NO_FILTER_VERTEX_SHADER, NO_FILTER_YUV_FRAGMENT_SHADER);
        if (mGLProgram == -1) {
            Log.e("preproc", "Cannot build shader program in function onInit of class AEFilter");
            return;
        }
        mAttribPositionLocation = GLES20.glGetAttribLocation(mGLProgram, "position");
        mAttribTexCoordLocation = GLES20.glGetAttribLocation(mGLProgram, "inputTextureCoordinate");
        mUniformYTexLocation = GLES20.glGetUniformLocation(mGLProgram, "SamplerY");
        mUniformAvgLocation = GLES20.glGetUniformLocation(mGLProgram, "avgLum");
    }


    @Override
    protected void onInitialized()
    {
        super.onInitialized();
        // A location of -1 means the name is not an active attribute or uniform in the linked
        // program, so any missing one disables the filter rather than drawing with unbound inputs.
        if (mGLProgram == -1) {
            mIsInitialized = false;
        } else if (mAttribPositionLocation < 0
                || mAttribTexCoordLocation < 0
                || mUniformYTexLocation < 0
                || mUniformAvgLocation < 0) {
            Log.e("preproc",
                    "AEFilterY: "
                            + mAttribPositionLocation
                            + ", "
                            + mAttribTexCoordLocation
                            + ", "
                            + mUniformYTexLocation
                            + ", "
                            + mUniformAvgLocation);
            mIsInitialized = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mGLProgram > 0) {
            GLES20.glDeleteProgram(mGLProgram);
            mGLProgram = -1;
        }
    }

    @Override
    protected boolean isEnvSatisfied(GlInfoBase glInfo) {
        return glInfo.getGlVersion() >= 2;
    }

    @Override
    public void onDraw(int textureId[], int frameBuf)
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuf);
        GLES20.glUseProgram(mGLProgram);
        mGLCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        GLES20.glEnableVertexAttribArray(mAttribPositionLocation);
        mGLTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        GLES20.glEnableVertexAttribArray(mAttribTexCoordLocation);

        // A -1 in the first slot skips binding, and the draw samples whatever texture is on unit
        // 0.
        if (textureId[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
            GLES20.glUniform1i(mUniformYTexLocation, 0);

        }
        GLES20.glUniform1f(mUniformAvgLocation, mAvgluma);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glFlush();
        GLES20.glDisableVertexAttribArray(mAttribPositionLocation);
        GLES20.glDisableVertexAttribArray(mAttribTexCoordLocation);
    }

    public void setAvgLum(float avgluma)
    {
        // Input is on the 0..255 scale; 64 becomes about 0.251.
        mAvgluma = avgluma/255.0f;
    }
    private static native float calcAvgLum(byte[] data, int width, int height, int top, int bottom, int left, int right);

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    /**
     * Uses the same -1000..1000 to pixel mapping and clamping as AEFilter; with width 640, a left
     * of 0 gives 1000*640/2000 = 320.
     */
    public static float calcAvgLuma(Rect faceRect, byte[] data, int width,
                                    int height) {
        int top = (faceRect.top + 1000) * height / 2000;
        int bottom = (faceRect.bottom + 1000) * height / 2000;
        int left = (faceRect.left + 1000) * width / 2000;
        int right = (faceRect.right + 1000) * width / 2000;
        top = clamp(top, 0, height);
        bottom = clamp(bottom, top, height);
        left = clamp(left, 0, width);
        right = clamp(right, left, width);

        float avgLum;
        if (mUseNativeFunc) {
            avgLum = calcAvgLum(data, width, height, top, bottom, left, right);
        } else {
            // The fallback sums logs over every third row and column, divides by the full window
            // area, and multiplies by 9 inside exp to make up for the one-in-nine sampling.
            avgLum = 0.00001f;

            for (int i = top; i < bottom; i += 3) {
                for (int j = left; j < right; j += 3) {
                    avgLum += Math.log((double) (0.00001f + data[i * width + j]));
                }
            }
            avgLum /= ((right - left) * (bottom - top));
            avgLum = (float) Math.exp(avgLum * 9);
        }
        return avgLum;
    }
	@Override
	public boolean adjust(int type, int index)
	{
		return false;
	}


}
