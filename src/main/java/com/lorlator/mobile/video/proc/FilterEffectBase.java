/*
 * Base of the filter chain: it fixes the lifecycle of init, draw and destroy, and supplies a
 * full-screen quad and matching texture coordinates as direct float buffers. init checks
 * isEnvSatisfied, then calls onInit, sets mIsInitialized and calls onInitialized, so a subclass
 * can refuse in onInitialized by clearing the flag; destroy clears the flag before onDestroy.
 * Subclasses declare their input and output formats and implement onDraw and adjust.
 */
package com.lorlator.mobile.video.proc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class FilterEffectBase {

	static final String TAG = "preproc";		
	//define the filter type values	
	public static final int FILTER_TYPE_UNKNOWN = 100;
	public static final int FILTER_TYPE_DENOISE = 101;
	public static final int FILTER_TYPE_SHARPEN = 106;
	public static final int FILTER_TYPE_ASSEMBLY = 107;
	public static final int FILTER_TYPE_DISP = 109;
	public static final int FILTER_TYPE_SHOCK = 108;			
	
	//define the filter format values
	public static final int FILTER_FORMAT_NONE = -1;
	public static final int FILTER_FORMAT_RGB = 1;
	public static final int FILTER_FORMAT_YVU = 2;
	public static final int FILTER_FORMAT_YVU_SEP = 3;
	public static final int FILTER_FORMAT_Y = 4;
	public static final int FILTER_FORMAT_YY_SEP = 5;
	public static final int FILTER_FORMAT_YY = 6;
	public static final int FILTER_FORMAT_YYYY = 7;

	/**
	 * Two floats per vertex in triangle-strip order, bottom-left, bottom-right, top-left,
	 * top-right, spanning the whole clip space.
	 */
	private static final float CUBE[] = {
        -1.0f, -1.0f,
         1.0f, -1.0f,
        -1.0f,  1.0f,
         1.0f,  1.0f,
    };
	
	/**
	 * Pairs each CUBE corner with the same texture corner, (-1,-1) with (0,0) and (1,1) with
	 * (1,1).
	 */
	private static final float TEXTURE_COORD[] = {
        0.0f, 0.0f,
        1.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f,
    };
		
	protected FloatBuffer mGLCubeBuffer = null;
	protected FloatBuffer mGLTextureBuffer = null;

	protected boolean mIsInitialized = false;
	protected int mOutputWidth = -1;
    protected int mOutputHeight = -1;
    
    protected int mFilterType = FILTER_TYPE_UNKNOWN;
    
    protected boolean isEnvSatisfied(GlInfoBase glInfo) {
    	return true;
    }
    
    public final void init(GlInfoBase glInfo)  {
    	// When the environment check fails, onInit never runs and both buffers stay null.
    	if (isEnvSatisfied(glInfo)) {
    		onInit();
        	mIsInitialized = true;
        	onInitialized();
    	} else {
    		mIsInitialized = false;
    	}        	
    }
    
    protected void onInit()  {
    	// Direct native-order memory of 4 bytes per float, as GL vertex pointers need; position(0)
    	// after put rewinds so reads start at the first vertex.
    	mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4)
			    		.order(ByteOrder.nativeOrder())
			    		.asFloatBuffer();
    	mGLCubeBuffer.put(CUBE).position(0);
    	mGLTextureBuffer = ByteBuffer.allocateDirect(TEXTURE_COORD.length * 4)
    					   .order(ByteOrder.nativeOrder())
    					   .asFloatBuffer();
    	mGLTextureBuffer.put(TEXTURE_COORD).position(0);
    }
    
    protected void onInitialized()  {}
    
    public final void destroy()  {    	
    	// Cleared first, so the filter already reports uninitialized while onDestroy releases its
    	// resources.
    	mIsInitialized = false;
    	onDestroy();
    }
    
    protected void onDestroy()  {
    	mGLCubeBuffer = null;
    	mGLTextureBuffer = null;
    }	   
    
	public void onOutputSizeChanged(int width,int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }
	
    public boolean isInitialized() {
        return mIsInitialized;
    }
    
    public abstract int getInputFormat();
    public abstract int getOutPutFormat();
           
    public int getOutputWidth() {
        return mOutputWidth;
    }
    
    public int getOutputHeight() {    	
        return mOutputHeight;
    }
    
    public int getFilterType() {
    	return mFilterType;
    }

	public abstract  void onDraw(int[] textureId,int frameBufferId);
	
	public abstract boolean adjust(int what, int value);
}
