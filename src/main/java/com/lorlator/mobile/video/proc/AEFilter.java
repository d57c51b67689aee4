/*
 * GLES2 filter that tone-maps planar YUV frames from an average luminance. The fragment shader
 * samples Y, U and V, converts to RGB, scales by middle grey over the average, compresses
 * highlights and converts back to YUV. calcAvgLuma computes that average on the CPU over a face
 * rectangle of the luma bytes. setAvgLum normalises the result, and onDraw uploads it each frame.
 * onInit compiles the program and looks up locations, onInitialized marks the filter uninitialised
 * if the build failed, and onDraw then returns early.
 */
package com.lorlator.mobile.video.proc;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

public class AEFilter extends FilterEffectBaseES2
{

    private int mGLProgram;
    private int mAttribPositionLocation;
    private int mAttribTexCoordLocation;
    private int mUniformAvgLocation;
    private int mUniformYTexLocation;
    private int mUniformUTexLocation;
    private int mUniformVTexLocation;
    /**
     * Average luminance already divided by 255 in setAvgLum; uploaded to the avgLum uniform on
     * every draw.
     */
    private float mAvgluma;

    /**
     * Compile-time switch: false selects the Java loop in calcAvgLuma instead of the native
     * calcAvgLum.
     */
    static final boolean mUseNativeFunc = false;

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
     * Y is offset by 1/16 and chroma by 1/2 before the video-range matrix, and the output adds
     * them back. Worked example with avgLum 0.5: a channel at 0.5 is scaled by 0.5/0.501 to about
     * 0.5, then 0.5*(1+0.5/1.5) gives about 0.667, then 0.667/1.667 gives about 0.4.
     */
    public final static String NO_FILTER_YUV_FRAGMENT_SHADER = "precision mediump float;" +
                "uniform sampler2D SamplerY;" +
				"uniform sampler2D SamplerU;" +
				"uniform sampler2D SamplerV;" +
				"uniform lowp float avgLum;" +

				"varying vec2 textureCoordinate;" +

				"void main()" +
				"{" +
				"    const float MIDDLE_GREY = 0.5;" +
				"    const float FUDGE = 0.001;" +
				"    const float L_WHITE = 1.5;" +
				
				"    mediump vec3 yuv;" +
				"    mediump vec3 rgb;" +
				"\t  mediump vec3 res;" +
				
				"        yuv.x = texture2D(SamplerY, textureCoordinate).r;" +
				"        yuv.y = texture2D(SamplerU, textureCoordinate).r;" +
				"        yuv.z = texture2D(SamplerV, textureCoordinate).r;" +
				
				"        yuv.xyz = yuv.xyz + vec3(-0.0625, -0.5, -0.5);" +
				
				"        rgb = mat3(  1.164,   1.164,   1.164," +
				"                         0,   -.391,   2.018," +
				"                     1.596,   -.813,       0) * yuv;" +
				
				"        rgb*= MIDDLE_GREY / (FUDGE + avgLum);" +
			    "        rgb *= (1.0 + rgb / L_WHITE);" +
			    "        rgb /= (1.0 + rgb);" +
				
			    "        res.x =  (0.257 * rgb.x) + (0.504 * rgb.y) + (0.098 * rgb.z) + 0.0625 ;" +
				"        res.y  = (0.439 * rgb.x) - (0.368 * rgb.y) - (0.071 * rgb.z) + 0.500;" +
				"        res.z = -(0.148 * rgb.x) - (0.291 * rgb.y) + (0.439 * rgb.z) + 0.500;" +
				
					"        gl_FragColor = vec4(res,1.0);" +
					"}";
    @Override
    protected void onInit()
    {
        super.onInit();
        mGLProgram = loadProgram(NO_FILTER_VERTEX_SHADER, NO_FILTER_YUV_FRAGMENT_SHADER);
        // A result of -1 marks a failed build; the locations are then left unset, and
        // onInitialized clears mIsInitialized.
        if (mGLProgram == -1) {
            Log.e("preproc", "Cannot build shader program in function onInit of class AEFilter");
            return;
        }
        mAttribPositionLocation = GLES20.glGetAttribLocation(mGLProgram, "position");
        mAttribTexCoordLocation = GLES20.glGetAttribLocation(mGLProgram, "inputTextureCoordinate");
        mUniformYTexLocation = GLES20.glGetUniformLocation(mGLProgram, "SamplerY");
        mUniformUTexLocation = GLES20.glGetUniformLocation(mGLProgram, "SamplerU");
        mUniformVTexLocation = GLES20.glGetUniformLocation(mGLProgram, "SamplerV");
        mUniformAvgLocation = GLES20.glGetUniformLocation(mGLProgram, "avgLum");
    }

    @Override
    protected void onInitialized()
    {
        if (mGLProgram == -1) {
            mIsInitialized = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Only a positive id is deleted, and resetting it to -1 makes a second destroy do nothing.
        if (mGLProgram > 0) {
            GLES20.glDeleteProgram(mGLProgram);
            mGLProgram = -1;
        }
    }

    @Override
    public void onDraw(int textureId[], int frameBuf)
    {
        if (!mIsInitialized) {
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuf);
        GLES20.glUseProgram(mGLProgram);
        // Each buffer is rewound first because glVertexAttribPointer reads from the buffer's
        // current position.
        mGLCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        GLES20.glEnableVertexAttribArray(mAttribPositionLocation);
        mGLTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        GLES20.glEnableVertexAttribArray(mAttribTexCoordLocation);

        // A -1 in the first slot skips texture binding, and the draw uses whatever textures are
        // already bound to units 0 to 2.
        if (textureId[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
            GLES20.glUniform1i(mUniformYTexLocation, 0);
            
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[1]);
            GLES20.glUniform1i(mUniformUTexLocation, 1);
            
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[2]);
            GLES20.glUniform1i(mUniformVTexLocation, 2);
           
        }
        // Uploaded on every draw, so a setAvgLum call between frames takes effect on the next one.
        GLES20.glUniform1f(mUniformAvgLocation, mAvgluma);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glFlush();
        GLES20.glDisableVertexAttribArray(mAttribPositionLocation);
        GLES20.glDisableVertexAttribArray(mAttribTexCoordLocation);
    }

    @Override
    public int getInputFormat() {
        return 2;
    }

    public int getOutPutFormat(){
        return 2;
    }
    public void setAvgLum(float avgluma)
    {
        // Input is on the 0..255 byte scale, matching the shader's normalised samples; for example
        // 128 becomes about 0.502.
        mAvgluma = avgluma/255.0f;
    }

    private static native float calcAvgLum(byte[] data, int width, int height, int top, int bottom, int left, int right);

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    /**
     * faceRect uses a -1000..1000 space that is mapped onto pixels. With height 480, a top of -500
     * gives 500*480/2000 = 120. Clamping keeps the window inside the frame, with bottom at least
     * top and right at least left. data is indexed as width bytes per row starting at the luma
     * plane.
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
        float avgLum = 0.0f;

        Log.e("FaceDetection", "AverageLum : " + top + " " + bottom + " " + left + " " + right + " " + avgLum);

        if (!mUseNativeFunc) {
            // log-average luminance sampled on every third row and column
            for (int i = top; i < bottom; i += 3) {
                for (int j = left; j < right; j += 3) {
                    // The mask turns the signed byte into 0..255, and the tiny offset keeps log
                    // away from log(0).
                    int cur = (((int) (data[i * width + j])) & 0xff);
                    avgLum += Math.log((double) (0.00001f + cur));
                }
            }

            // Sampling every third row and column reads about one pixel in nine, so the log sum is
            // multiplied by 9 before dividing by the full window area; exp then gives a geometric
            // mean. Example: a 30x30 window has 100 samples, and if all are 100 then
            // 9*100*ln(100)/900 = ln(100), giving about 100.
            avgLum = (float) Math.exp(9 * avgLum / ((bottom - top) * (right - left)));

            Log.e("FaceDetection", "AverageLum : " + ((bottom - top) * (right - left)) + " " + avgLum);
        }
        else {
            avgLum = calcAvgLum(data, width, height, top, bottom, left, right);
        }

        return avgLum;
    }
    public boolean adjust(int type, int index)
    {
        return false;
    }

}
