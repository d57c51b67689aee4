/*
 * Converts a planar Y, U, V frame to RGB on the GPU and draws it into a framebuffer. Along the way
 * it pulls chroma that lies near one fixed point of the U/V plane toward zero hue and slightly
 * more saturation, and paints a white frame around the picture. The constructor fixes the view
 * matrix. onInit compiles the shader pair, looks up its locations and builds the coordinate
 * buffers, and onInitialized disables the filter if any of that failed. onDraw binds three
 * textures and draws one quad, and onDestroy deletes the program.
 */
package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * After U and V are shifted to centre on zero, the fragment shader forms hue = V + 2U and sat = 2V
 * - U, and its last lines invert that map exactly (U = 0.4hue - 0.2sat, V = 0.2hue + 0.4sat), so a
 * pixel with gain 0 keeps its colour. Gain is 0.2 minus the larger of |hue| and |sat - 0.1035|
 * minus half their sum, times 5, clamped to 0..1. Example: hue 0.04, sat 0.1035 gives 0.2 - 0.04 -
 * 0.02 = 0.14, times 5 = 0.7, so hue shrinks to 0.3 * 0.04 = 0.012. RGB is then R = Y + 1.4V, G =
 * Y - 0.343U - 0.711V, B = Y + 1.765U.
 */
public class DispAutoFleshFullFilter extends DispFilterBase{
    public static final String TAG = "drawer";

    /**
     * Only position is transformed, by uMVPMatrix; both coordinate sets and both border widths
     * pass straight through to the fragment stage.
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
    private static final String fragmentShaderCodeAutoFleshFull =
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
												// the gain:  maximum to 1.0
												+"\t\t gain = 0.2 - max(abs_dist_hue,abs_dist_sat)  - ((abs_dist_hue + abs_dist_sat)*0.5);"
												// amply the gain
       											+"\t\t gain = gain * 5.0;"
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
     * Program handle from loadProgram; -1 means not built or already deleted, and onInitialized
     * and onDestroy both test it.
     */
    private int mProgId;
    /**
     * This and the locations below are filled by onInit; GL reports -1 for a name the linked
     * program does not use.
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
     * View matrix set once in the constructor and uploaded on every draw.
     */
    private float[] mMVPMatrix = new float[16];
    /**
     * Texture coordinates for the four quad corners in triangle-strip order, copied into both the
     * UV and the Y coordinate buffers so all three planes are sampled at the same spot.
     */
    private float textureVertices[] = {
		    0.0f, 1.0f,
		    1.0f, 1.0f,
		    0.0f, 0.0f,
		    1.0f, 0.0f
    };

    public DispAutoFleshFullFilter(){

        super();

        // The same type id as the half-strength variant.
        mFilterType = 109;
        // Eye at z = 1 looking at the origin with up along -x gives a map of (x, y, z) to (y, -x,
        // z - 1). A corner at (1, 0) lands at (0, -1), so the quad is turned a quarter turn, and
        // no projection follows.
        Matrix.setLookAtM(mMVPMatrix, 0, 0, 0, 1.0f, 0f, 0f, 0f, -1.0f, 0f, 0f);
    }

    @Override
    protected boolean isEnvSatisfied(GlInfoBase glInfo) {
        boolean envSatisfied = false;
        // The shader program needs OpenGL ES 2.0 or newer.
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
        // loadProgram reports a compile or link failure with -1. The early return leaves every
        // location at its default 0, which is why onInitialized tests mProgId before the
        // locations.
        mProgId = loadProgram(vertexShaderCode, fragmentShaderCodeAutoFleshFull);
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
            // glVertexAttribPointer reads from a direct buffer in native byte order; 8 floats at 4
            // bytes each need 32 bytes, and position 0 makes GL start at the first value.
            mGLTextureBuffer = ByteBuffer.allocateDirect(textureVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mGLTextureBuffer.put(textureVertices).position(0);
        }catch(Exception e)
        {
            Log.e(TAG, "Exception when allocating buffer for the texture coordinate of the" +
                    " uv components in onInit of the DispNormalFilter");
            e.printStackTrace();
            // A null buffer is caught by onInitialized, which then marks the filter unusable.
            mGLTextureBuffer = null;
        }

        try{
            mYComponentTextureBuffer = ByteBuffer.allocateDirect(textureVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mYComponentTextureBuffer.put(textureVertices).position(0);
        }catch(Exception e)
        {
            Log.e(TAG, "Exception when allocating buffer for the texture coordinate for the" +
                    " Y component in onInit of the DisNormalFilter");
            e.printStackTrace();
            mYComponentTextureBuffer = null;
        }
    }

    @Override
    protected void onInitialized()
    {
        super.onInitialized();
        // super.onInitialized runs first, so the flag it sets can be overridden here.
        if(mProgId == -1)
        {
            mIsInitialized = false;
            return;
        }
        // Any absent location or buffer disables the filter, so onDraw never binds -1 or reads a
        // null buffer.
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
        // Only a positive handle is deleted, and it is then set to -1, so a second onDestroy does
        // nothing.
        if(mProgId > 0)
        {
            GLES20.glDeleteProgram(mProgId);
            mProgId = -1;
        }
    }

    @Override
    public boolean adjust(int type, int val){
        // The strength is a fixed shader constant, so every adjustment request is declined.
        return false;
    }

    @Override
    public void onDraw( int[] textureIds, int aFbo)
    {
		// The target is aFbo; binding 0 selects the default framebuffer.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, aFbo);
        GLES20.glUseProgram(mProgId);

		GLES20.glViewport(mViewportStartX, mViewportStartY, mViewportWidth, mViewportHeight);

        // glClear ignores the viewport, so the whole target becomes transparent black and pixels
        // outside the viewport stay that way.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The shader paints white where a UV coordinate is closer than this fraction to an edge;
        // with 0.1, x below 0.1 or above 0.9 turns white. With no array enabled for these
        // locations, every vertex gets the same value.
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

        // Units 0, 1, 2 take textureIds[0], [1], [2] in Y, U, V order, so the array needs at least
        // three entries. The sampler uniforms below must name the same unit numbers.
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

        // Four vertices as a triangle strip form the two triangles of one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // glFinish blocks until the GPU has finished, so the target holds the result when onDraw
        // returns.
        GLES20.glFinish();
    }
}
