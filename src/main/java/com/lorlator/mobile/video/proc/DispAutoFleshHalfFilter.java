/*
 * Converts a planar Y, U, V frame to RGB on the GPU while shifting chroma near one fixed point of
 * the U/V plane toward zero hue and a little more saturation, at half the amplification of the
 * full variant. It also paints a white frame around the picture. onInit builds the program,
 * locations and coordinate buffers, and onInitialized turns the filter off if any are missing.
 * onDraw binds the three planes and draws one quad into the given framebuffer, and onDestroy frees
 * the program.
 */
package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The fragment shader centres U and V on zero, forms hue = V + 2U and sat = 2V - U, and later
 * inverts that exactly. Gain is 0.2 minus the larger of |hue| and |sat - 0.1035| minus half their
 * sum, times 2.5, clamped to 0..1, so it peaks at 0.5 where hue is 0 and sat is 0.1035. Example:
 * hue 0.04, sat 0.1035 gives 0.14 * 2.5 = 0.35, and hue becomes 0.65 * 0.04 = 0.026. Grey (U = V =
 * 0) gets gain about 0.112 but stays grey, since both hue and sat are 0.
 */
public class DispAutoFleshHalfFilter extends DispFilterBase{
    public static final String TAG = "drawer";

    /**
     * Position is multiplied by uMVPMatrix; the Y and UV coordinates and the two border widths are
     * forwarded unchanged.
     */
    private static final String vertexShaderCode =
                                                   "uniform mat4 uMVPMatrix;"
                                                 + "attribute vec4 position;"
                                                 + "attribute mediump vec4 textureCoordinate;"
                                                 + "attribute mediump vec2 ytextureCoord;"
                                                 + "attribute mediump float xBorderInput;"
                                                 + "attribute mediump float yBorderInput;"
                                                 + "varying mediump vec2 coordinate;"
                                                 + "varying mediump vec2 ycoordinate;"
                                                 + "varying mediump float xBorder;"
                                                 + "varying mediump float yBorder;"
                                                 + "void main()"
                                                 + "{"
                                                 +"    gl_Position = uMVPMatrix * position;"
                                                 +"    coordinate = textureCoordinate.xy;"
                                                 +"    ycoordinate = ytextureCoord;"
                                                 +"    xBorder = xBorderInput;"
                                                 +"    yBorder = yBorderInput;"
                                                 +"}";

    //the fragment shader code of the filter
    //input: Y, UV, UV range from 0 to 1
    //output: RGB
    private static final String fragmentShaderCodeAutoFleshHalf =
                                                  "precision mediump float;"
                                                + "varying  mediump float xBorder;"
                                                + "varying  mediump float yBorder;"
                                                + "uniform sampler2D SamplerY;"
                                                + "uniform sampler2D SamplerU;"
                                                + "uniform sampler2D SamplerV;"
                                                + "varying mediump vec2 coordinate;"
                                                + "varying mediump vec2 ycoordinate;"
                                                + "void main()"
                                                + "{"
                                                +"    mediump vec3 yuv;"
                                                +"    mediump vec3 rgb;"
												+"\t  mediump float dist_hue;"
                                                +"    mediump float dist_sat;"
                                                +"    mediump float abs_dist_hue;"
                                                +"    mediump float abs_dist_sat;"
                                                +"    mediump float gain;"
                                                //border for the input
                                                +"    if(coordinate.x < xBorder || coordinate.x > (1.0-xBorder) || coordinate.y < yBorder || coordinate.y > (1.0-yBorder))"
                                                +" {"
                                                +"        gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);"
                                                +"    }"
                                                +" else"
                                                +" {"
                                                +"        yuv.x = texture2D(SamplerY, ycoordinate).r;"
                                                +"        yuv.y = texture2D(SamplerU, coordinate).r;"
                                                +"        yuv.z = texture2D(SamplerV, coordinate).r;"
                                                +"        yuv.xyz = yuv.xyz + vec3(0, -0.5, -0.5);"

												// compute the distance to center
	        									+"\t\t dist_hue = yuv.z + 2.0*yuv.y;"
												+"\t\t abs_dist_hue = abs(dist_hue);"
												+"\t\t dist_sat = 2.0*yuv.z - yuv.y;"
												+"\t\t abs_dist_sat = abs(dist_sat - 0.1035);"
												+"\t\t gain = 0.2 - max(abs_dist_hue,abs_dist_sat)  - ((abs_dist_hue + abs_dist_sat)*0.5);"
												// amply the gain
       											+"\t\t gain = gain * 2.5;"
												// limit gain to (0,1.0)
												+"\t\t gain = clamp(gain, 0.0, 1.0);"
												// get the final color
												+"\t\t dist_hue = (1.0 - gain)*dist_hue;"
												+"\t\t gain = gain * 0.125 * dist_sat;"
												+"\t\t gain = max(0.0, gain);"
												+"\t\t dist_sat = dist_sat + gain;"


									    		+"\t\t yuv.z = 0.2*dist_hue + 0.4*dist_sat;"
									    		+"\t\t yuv.y = 0.4*dist_hue - 0.2*dist_sat;"
												+"        rgb = mat3(  1.000,   1.000,   1.000,"
                                                +"                         0,   -.343,   1.765,"
                                                +"                     1.400,   -.711,       0) * yuv;"

                                                +"        gl_FragColor = vec4(rgb, 1);"
                                                +"    }"
                                                +"}";

    /**
     * -1 marks a program that failed to build or was deleted; onInitialized and onDestroy rely on
     * that value.
     */
    private int mProgId;
    /**
     * These locations come from onInit; GL returns -1 for any name the program does not use.
     */
    private int mApos;
    private int mAtexCoord;
    private int mAytexCoord;
    private int mAxBorder;
    private int mAyBorder;
    private int mUmat;
    private int mUytex;
    private int mUutex;
    private int mUvtex;
    /**
     * Filled by the constructor and sent as uMVPMatrix on each draw.
     */
    private float[] mMVPMatrix = new float[16];
    /**
     * Corner coordinates in triangle-strip order, shared by the Y and UV buffers so all three
     * planes are read at matching positions.
     */
    private float textureVertices[] = {
		    0.0f, 1.0f,
		    1.0f, 1.0f,
		    0.0f, 0.0f,
		    1.0f, 0.0f
    };

    public DispAutoFleshHalfFilter(){

        super();

        mFilterType = 109;
        // Eye at z = 1, target at the origin, up along -x: points map as (x, y, z) to (y, -x, z -
        // 1). For example, (0, 1) goes to (1, 0), so the picture turns a quarter turn.
        Matrix.setLookAtM(mMVPMatrix, 0, 0, 0, 1, 0f, 0f, 0f, -1f, 0f, 0f);
    }

    @Override
    protected boolean isEnvSatisfied(GlInfoBase glInfo) {
        boolean envSatisfied = false;
        // ES 2.0 or newer is required to run shaders.
        if( glInfo.getGlVersion() >= 2){
            envSatisfied = true;
        }
        return envSatisfied;
    }

    /**get the format required by this filter's input
     *the input is YUV
     */
    @Override
    public int getInputFormat(){
        return 2;
    }

    /**get the format of this filter's output
     */
    @Override
    public int getOutPutFormat(){
        return 1;
    }

    @Override
    protected void onInit(){
        super.onInit();
        // A -1 result means compile or link failure. Returning here leaves all locations at 0, so
        // onInitialized must check mProgId first.
        mProgId = loadProgram(vertexShaderCode, fragmentShaderCodeAutoFleshHalf);
        if(mProgId == -1)
        {
            Log.e(TAG, "Cannot build shader program in function onInit of class AEFilter");
            return;
        }
        mApos = GLES20.glGetAttribLocation(mProgId, "position");
        mAtexCoord = GLES20.glGetAttribLocation(mProgId, "textureCoordinate");
        mAytexCoord = GLES20.glGetAttribLocation(mProgId, "ytextureCoord");

        mAxBorder = GLES20.glGetAttribLocation(mProgId, "xBorderInput");    
        mAyBorder = GLES20.glGetAttribLocation(mProgId, "yBorderInput");

        mUmat = GLES20.glGetUniformLocation(mProgId,"uMVPMatrix");
        mUytex = GLES20.glGetUniformLocation(mProgId, "SamplerY");
        mUutex = GLES20.glGetUniformLocation(mProgId, "SamplerU");
        mUvtex = GLES20.glGetUniformLocation(mProgId, "SamplerV");

        try{
            // A direct, native-order buffer of 8 floats (32 bytes) is the form
            // glVertexAttribPointer expects, rewound so reading starts at the first value.
            mGLTextureBuffer = ByteBuffer.allocateDirect(textureVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mGLTextureBuffer.put(textureVertices).position(0);
        }catch(Exception e)
        {
            Log.e(TAG, "Exception when allocating buffer for the texture coordinate of the" +
                    " uv components in onInit of the DispAutoFleshHalfFilter");
            e.printStackTrace();
            // A null left here makes onInitialized disable the filter.
            mGLTextureBuffer = null;
        }

        try{
            mYComponentTextureBuffer = ByteBuffer.allocateDirect(textureVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mYComponentTextureBuffer.put(textureVertices).position(0);
        }catch(Exception e)
        {
            Log.e(TAG, "Exception when allocating buffer for the texture coordinate for the" +
                    " Y component in onInit of the DispAutoFleshHalfFilter");
            e.printStackTrace();
            mYComponentTextureBuffer = null;
        }
    }

    @Override
    protected void onInitialized()
    {
        super.onInitialized();
        // The program check comes before the location checks because of the early return in
        // onInit.
        if(mProgId == -1)
        {
            mIsInitialized = false;
            return;
        }
        // A missing location or buffer clears mIsInitialized rather than letting onDraw use -1 or
        // null.
        if((mApos < 0) || (mAtexCoord < 0) || (mAxBorder< 0) || (mAyBorder< 0)
            || (mUmat < 0)
            || (mUytex < 0) || (mUutex < 0) || (mUvtex < 0) || (mGLTextureBuffer == null)  || (mYComponentTextureBuffer == null))
        {
            Log.e(TAG, "DispNormalFilter: " + mApos + ", " + mAtexCoord+ ", " + mAxBorder+ ", " + mAyBorder + ", "
                    + mUmat + ", " + mUytex + ", " + mUutex + ", " + mUvtex);
            mIsInitialized = false;
            return;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Checking for a positive handle and resetting to -1 keeps repeated destroy calls
        // harmless.
        if(mProgId > 0)
        {
            GLES20.glDeleteProgram(mProgId);
            mProgId = -1;
        }
    }

    @Override
    public boolean adjust(int type, int val){
        // Nothing here is adjustable at run time; the 2.5 factor is fixed in the shader.
        return false;
    }

    @Override
    public void onDraw( int[] textureIds, int aFbo)
    {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, aFbo);
        GLES20.glUseProgram(mProgId);

		// The viewport limits drawing, not the clear that follows.
		GLES20.glViewport(mViewportStartX, mViewportStartY, mViewportWidth, mViewportHeight);

        // The whole bound target is cleared to transparent black, including any area outside the
        // viewport.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // These fractions set the white frame: with 0.05, UV x below 0.05 or above 0.95 is painted
        // white. Set as constant vertex attributes, they are the same for all four vertices.
        GLES20.glVertexAttrib1f(mAxBorder, mXPercentage);
        GLES20.glVertexAttrib1f(mAyBorder, mYPercentage);

        mGLCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mApos, 2, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        GLES20.glEnableVertexAttribArray(mApos);

        mGLTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mAtexCoord, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        GLES20.glEnableVertexAttribArray(mAtexCoord);

        mYComponentTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mAytexCoord, 2, GLES20.GL_FLOAT, false, 0,
                mYComponentTextureBuffer);
        GLES20.glEnableVertexAttribArray(mAytexCoord);

        // textureIds must hold Y, U, V at indices 0, 1, 2. Each is bound to the unit whose number
        // the matching sampler uniform receives below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[2]);

        GLES20.glUniform1i(mUytex, 0);
        GLES20.glUniform1i(mUutex, 1);
        GLES20.glUniform1i(mUvtex, 2);

        GLES20.glUniformMatrix4fv(mUmat, 1, false, mMVPMatrix, 0);

        // One quad drawn as a four-vertex triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Waits for the GPU to finish, so the framebuffer holds the finished frame once onDraw
        // returns.
        GLES20.glFinish();
    }
}
