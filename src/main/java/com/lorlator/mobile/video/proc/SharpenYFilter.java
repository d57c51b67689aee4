/*
 * Sharpens the first channel of an input texture on the GPU with an unsharp mask and writes the
 * result as an opaque grey image into a given framebuffer. onInit compiles the two shader strings
 * into one program and looks up its attribute and uniform locations. onOutputSizeChanged turns the
 * output size into a sampling step, and onDraw binds the input texture, uploads that step and
 * draws a full quad. The program id, the locations and the two step values are instance state
 * shared by these methods, so onInit and onOutputSizeChanged must have run before onDraw gives a
 * meaningful result.
 */
package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;

/**
 * Each output pixel is src + (src - blur) * 0.35, clamped to 0..1. Here blur is a weighted average
 * of 45 taps from a 7 by 7 grid with its four corners left out. The row weights add up to 73, 163,
 * 239, 277, 239, 163 and 73, whose total is the divisor 1227, so a flat area gives blur equal to
 * src and passes unchanged.
 */
public class SharpenYFilter extends FilterEffectBaseES2 {

	/**
	 * The vertex shader passes each position through and precomputes the sampling coordinates one,
	 * two and three steps away on either side in x and y. Each offset is a constant added to the
	 * coordinate, so linear interpolation of these varyings yields the right value at every
	 * fragment and the fragment shader can use them directly. Sharpening example: with src 0.6 and
	 * blur 0.5 the result is 0.6 + 0.1 * 0.35 = 0.635; with src 1.0 and blur 0.5 it is 1.175,
	 * which the clamp cuts to 1.0.
	 */
	public static final String NO_FILTER_VERTEX_SHADER_STR = "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +

            "uniform float imageWidthFactor;" +
            "uniform float imageHeightFactor;  " +

			"varying vec2 textureCoordinate;\n" +
            "   varying float fx; \n" +
            "varying float fy; \n" +
            "varying float fx01; \n" +
            "varying float fx02; \n" +
            "varying float fx03; \n" +
            "varying float fx1; \n" +
            "varying float fx2; \n" +
            "varying float fx3; \n" +
            "varying float fy01; \n" +
            "varying float fy02; \n" +
            "varying float fy03; \n" +
            "varying float fy1; \n" +
            "varying float fy2; \n" +
            "varying float fy3; \n" +
            "void main() \n" +
            "{ \n" +
            "   gl_Position = position; \n" +
            "   textureCoordinate = inputTextureCoordinate.xy; \n" +
            "    fx = textureCoordinate.x; \n" +
            "    fy = textureCoordinate.y; \n" +
            "    fx01 = fx - imageWidthFactor; \n" +
            "    fx02 = fx - imageWidthFactor*2.0; \n" +
            "    fx03 = fx - imageWidthFactor*3.0; \n" +
            "    fx1  = fx + imageWidthFactor; \n" +
            "    fx2  = fx + imageWidthFactor*2.0; \n" +
            "    fx3  = fx + imageWidthFactor*3.0; \n" +
            "    fy01 = fy - imageHeightFactor; \n" +
            "    fy02 = fy - imageHeightFactor * 2.0; \n" +
            "    fy03 = fy - imageHeightFactor * 3.0; \n" +
            "    fy1  = fy + imageHeightFactor; \n" +
            "    fy2  = fy + imageHeightFactor * 2.0; \n" +
            "    fy3  = fy + imageHeightFactor * 3.0; \n" +
			"}";
    // sharpen Y component fragment shader
    public static final String SHARPEN_YCOMPONENT_FRAG_STR = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying mediump float fx; \n" +
            "varying mediump float fy; \n" +
            "varying mediump float fx01; \n" +
            "varying mediump float fx02; \n" +
            "varying mediump float fx03; \n" +
            "varying mediump float fx1; \n" +
            "varying mediump float fx2; \n" +
            "varying mediump float fx3; \n" +
            "varying mediump float fy01; \n" +
            "varying mediump float fy02; \n" +
            "varying mediump float fy03; \n" +
            "varying mediump float fy1; \n" +
            "varying mediump float fy2; \n" +
            "varying mediump float fy3; \n" +
            "void main() { \n" +
            "    highp float srcPix = texture2D(inputImageTexture, textureCoordinate).x;  \n" +
            "    highp float sumPix = 0.0; \n" +
            "    highp float pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy03)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy03)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy03)).x;  \n" +
            "    sumPix += (pixVlaue * 19.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy03)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy03)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0); \n" +

            "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy02)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy02)).x;  \n" +
            "    sumPix += (pixVlaue * 22.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy02)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy02)).x;  \n" +
            "    sumPix += (pixVlaue * 35.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy02)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy02)).x;  \n" +
            "    sumPix += (pixVlaue * 22.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy02)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0); \n" +

            "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy01)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy01)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy01)).x;  \n" +
            "    sumPix += (pixVlaue * 45.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy01)).x;  \n" +
            "    sumPix += (pixVlaue * 51.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy01)).x;  \n" +
            "    sumPix += (pixVlaue * 45.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy01)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy01)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0);  \n" +

            "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy)).x;  \n" +
            "    sumPix += (pixVlaue * 19.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy)).x;  \n" +
            "    sumPix += (pixVlaue * 35.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy)).x;  \n" +
            "    sumPix += (pixVlaue * 51.0); \n" +

            "    sumPix += (srcPix * 67.0); \n" +

            "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy)).x;  \n" +
            "    sumPix += (pixVlaue * 51.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy)).x;  \n" +
            "    sumPix += (pixVlaue * 35.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy)).x;  \n" +
            "    sumPix += (pixVlaue * 19.0); \n" +

            "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy1)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy1)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy1)).x;  \n" +
            "    sumPix += (pixVlaue * 45.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy1)).x;  \n" +
            "    sumPix += (pixVlaue * 51.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy1)).x;  \n" +
            "    sumPix += (pixVlaue * 45.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy1)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy1)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0); \n" +

            "    pixVlaue = texture2D(inputImageTexture, vec2(fx03,fy2)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy2)).x;  \n" +
            "    sumPix += (pixVlaue * 22.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy2)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy2)).x;  \n" +
            "    sumPix += (pixVlaue * 35.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy2)).x;  \n" +
            "    sumPix += (pixVlaue * 32.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy2)).x;  \n" +
            "    sumPix += (pixVlaue * 22.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx3,fy2)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0); \n" +

            "    pixVlaue = texture2D(inputImageTexture, vec2(fx02,fy3)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0);\n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx01,fy3)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx,fy3)).x;  \n" +
            "    sumPix += (pixVlaue * 19.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx1,fy3)).x;  \n" +
            "    sumPix += (pixVlaue * 17.0); \n" +
            "    pixVlaue = texture2D(inputImageTexture, vec2(fx2,fy3)).x;  \n" +
            "    sumPix += (pixVlaue * 10.0); \n" +

            "    sumPix = sumPix / 1227.0; \n" +
            "    sumPix = srcPix + (srcPix-sumPix)*0.35; \n" +
            "    float avY = clamp(sumPix, 0.0, 1.0); \n" +
            "      gl_FragColor = vec4(avY, avY, avY, 1.0); \n" +
            "}";

    /**
     * Program built in onInit; onInit and onInitialized both treat a value of zero or below as a
     * failed build.
     */
    private int mGLSharpenProgId;
    /**
     * Attribute and uniform locations of that program, looked up once in onInit and used on every
     * onDraw; they keep their default 0 if the build failed.
     */
    private int mGLSharpenAttribPositionLoc;
    private int mGLSharpenAttribTextureCoordLoc;
    private int mGLSharpenUniformTextureLoc;
    private int mGLSharpenUniformImwidthLoc;
    private int mGLSharpenUniformImheightLoc;
    /**
     * Horizontal distance between neighbouring taps in texture coordinates, set in
     * onOutputSizeChanged and uploaded as imageWidthFactor; 1/width is one texel when the
     * coordinates run from 0 to 1 across the width.
     */
    private float mWidthFactor;
    /**
     * Vertical counterpart of mWidthFactor, uploaded as imageHeightFactor.
     */
    private float mHeightFactor;




    /**
     * Accepts any context whose reported GL version is 2 or higher, since both shaders are written
     * for OpenGL ES 2.0.
     */
    @Override
    protected boolean isEnvSatisfied(GlInfoBase glInfo) {
        if(glInfo.getGlVersion() >= 2) return true;
        else return false;
    }

    /**
     * Runs the base initialisation first, then builds the sharpening program. Each name passed to
     * the location lookups must match an identifier declared in the shader strings, or the lookup
     * returns -1 and the related setting has no effect.
     */
    @Override
    public void onInit() {
        super.onInit();

        mGLSharpenProgId = loadProgram(NO_FILTER_VERTEX_SHADER_STR, SHARPEN_YCOMPONENT_FRAG_STR);
        // A failed build is only logged here; onInitialized reads the same id and marks the filter
        // uninitialised.
        if (mGLSharpenProgId <= 0) {
        	Log.e("preproc", "SharpenProgId error");
        } else {
        	mGLSharpenAttribPositionLoc = GLES20.glGetAttribLocation(mGLSharpenProgId, "position");
    		mGLSharpenAttribTextureCoordLoc = GLES20.glGetAttribLocation(mGLSharpenProgId, "inputTextureCoordinate");
    		mGLSharpenUniformTextureLoc = GLES20.glGetUniformLocation(mGLSharpenProgId, "inputImageTexture");
            mGLSharpenUniformImwidthLoc = GLES20.glGetUniformLocation(mGLSharpenProgId, "imageWidthFactor");
            mGLSharpenUniformImheightLoc = GLES20.glGetUniformLocation(mGLSharpenProgId, "imageHeightFactor");
		}
    }

    /**
     * Clears the base flag mIsInitialized when onInit left no usable program; it never sets the
     * flag itself, so after a successful build the flag keeps whatever value the base class gave
     * it.
     */
    @Override
    public void onInitialized() {
        if (mGLSharpenProgId <= 0) {
            mIsInitialized = false;
        }

    }

    /**
     * Releases the base resources, then the sharpening program; the field still holds the deleted
     * id afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        GLES20.glDeleteProgram(mGLSharpenProgId);
    }

    /**
     * Picks a coarser sampling step for larger frames, so the blur reaches further there. For 1280
     * by 720, 921600 pixels exceed 640 * 480 = 307200, so the step is 4/1280 = 0.003125 and the
     * outermost tap lies 0.009375 away. For 640 by 480, which is not greater, the step is 2/640,
     * also 0.003125.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
    	
        super.onOutputSizeChanged(width, height);
        
        Log.e("preproc", "width=" + width + ", height=" + height);

        // A zero or negative size sets both steps to 0; every tap then samples the centre, blur
        // equals src, and the output is the clamped input with no sharpening.
        if (width > 0 && height > 0) {
        	if (width * height > 640 * 480) {
        		 mWidthFactor = 4.0f / width;
                 mHeightFactor = 4.0f / height;
            } else {
            	mWidthFactor = 2.0f / width;
                mHeightFactor = 2.0f / height;
            }
        } else {
            Log.e("preproc", "Width or height is wrong in SharpenYFilter");
            mWidthFactor = 0.0f;
            mHeightFactor = 0.0f;
        }
    }

    /**
     * Renders one frame from textureId[0] into frameBufferId; any further entries of the array are
     * ignored. After drawing, the attributes are disabled and the texture unbound, so later GL
     * work does not inherit this filter's bindings.
     */
    @Override
    public void onDraw(int[] textureId, int frameBufferId) {
    	
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);

        // mOutputWidth and mOutputHeight are inherited from the base class; the viewport must
        // match the target size or the quad covers only part of it.
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glClearColor(0, 0, 0, 0);
        
        
        // The program has to be current before the glUniform calls below, because uniforms are set
        // on the program in use.
        GLES20.glUseProgram(mGLSharpenProgId);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //setting 'position' param
        ((Buffer) mGLCubeBuffer).position(0);
        // Each vertex supplies two tightly packed floats, hence the stride of 0; the buffer is
        // rewound just before so reading starts at the first vertex.
        GLES20.glVertexAttribPointer(mGLSharpenAttribPositionLoc, 2,
                GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLSharpenAttribPositionLoc);

        //setting 'inputTextureCoordinate' param
        ((Buffer) mGLTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLSharpenAttribTextureCoordLoc, 2,
                GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        GLES20.glEnableVertexAttribArray(mGLSharpenAttribTextureCoordLoc);
        
        //setting 'inputTexture' param, and bind it
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        // The sampler takes the texture unit index 0, not the texture name, matching the
        // GL_TEXTURE0 unit activated above.
        GLES20.glUniform1i(mGLSharpenUniformTextureLoc, 0);
        // Uploads the steps current at draw time, so a size change takes effect on the next
        // onDraw.
        GLES20.glUniform1f(mGLSharpenUniformImwidthLoc, mWidthFactor);
        GLES20.glUniform1f(mGLSharpenUniformImheightLoc, mHeightFactor);


        //draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        //unbind 'position' & 'inputTextureCoordinate' param
        GLES20.glDisableVertexAttribArray(mGLSharpenAttribPositionLoc);
        GLES20.glDisableVertexAttribArray(mGLSharpenAttribTextureCoordLoc);

        //unbind 'inputTexture'
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // The calling thread stalls here on every frame until the GPU has drained its queue.
        GLES20.glFinish(); //同步等待执行，确保结果能正常输出
       
                
    }

    @Override
    public int getInputFormat() {
        // Input and output formats report the same code, 4, so the filter hands frames on in the
        // format it receives them.
        return 4;
    }

    @Override
    public int getOutPutFormat() {
        return 4; 
    }

    
    //过滤器无参数调节
	@Override
	public boolean adjust(int reason, int value) {
		// Ignores reason and value and reports false for every request; the strength 0.35 and the
		// tap layout are fixed in the shader strings.
		return false;
	}



}
