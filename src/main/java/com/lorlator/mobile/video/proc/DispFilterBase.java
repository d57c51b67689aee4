/*
 * Holds the display settings shared by display filters: border fractions, the output viewport and
 * a texture-coordinate buffer for the Y plane. Callers set these before drawing, DispNormalFilter
 * builds the Y buffer in onInit and reads the fields in onDraw, and updateTextureCoordinate
 * narrows the Y coordinates so sampling stays inside the valid width and height of a larger
 * texture.
 */
package com.lorlator.mobile.video.proc;

import android.util.Log;

import java.nio.FloatBuffer;

public abstract class DispFilterBase extends FilterEffectBaseES2{
	public static final String TAG = "drawer";
     
    /**
     * Fractions of the 0 to 1 coordinate range that DispNormalFilter paints white at each edge;
     * 0.05 gives a white band 5% wide on the left and on the right.
     */
    protected float mXPercentage;
    protected float mYPercentage;
   
    /**
     * -1 means no size has been recorded yet, so the first updateTextureCoordinate call never
     * takes the early return.
     */
    protected int mMaxTextureWidth = -1;
	protected int mMaxTextureHeight = -1;
	protected int mTextureWidth = -1;
	protected int mTextureHeight = -1;
	
	protected boolean mYTextureCoordInNormal = true;
	
	protected FloatBuffer mYComponentTextureBuffer = null;
	
    protected int mViewportHeight;
    protected int mViewportStartX;
    protected int mViewportStartY;
    protected int mViewportWidth;
    


    
	public void setPercentage(float xpercentage, float ypercentage)
	{		
		mXPercentage = xpercentage;
		mYPercentage = ypercentage;
	}
	
	public void setViewport(int xbegin, int ybegin, int width, int height)
	{
		mViewportStartX = xbegin;
		mViewportStartY = ybegin;
		
		mViewportWidth = width;
		mViewportHeight = height;
	}
	
        @Override
    	protected void onInit() {
    		super.onInit();
    	}
	
    	public void updateTextureCoordinate(int textureMaxWidth, int textureMaxHeight,
    		int width, int height)
    	{
    		if (mMaxTextureWidth == textureMaxWidth && mMaxTextureHeight == textureMaxHeight
    			&& mTextureWidth == width && mTextureHeight == height) 
    		{
    			Log.i(TAG, "return directly");
    			return;
    		}
    		
    		mMaxTextureWidth = textureMaxWidth;
    		mMaxTextureHeight = textureMaxHeight;
    		mTextureWidth = width;
    		mTextureHeight = height;
    		
    		// Float division: width 720 in a 1024-wide texture gives widthRatio 0.703, and a zero
    		// maximum gives Infinity or NaN rather than an exception.
    		float widthRatio = (float) width / textureMaxWidth;
    		float heightRatio = (float) height / textureMaxHeight;
    		
    		// In the x,y pair layout DispNormalFilter fills, indices 2 and 6 are the x of the
    		// second and fourth vertex and indices 1 and 3 are the y of the first two, so only the
    		// right edge and one horizontal edge move.
    		if (mYComponentTextureBuffer != null) {
				mYComponentTextureBuffer.put(1, heightRatio);
				mYComponentTextureBuffer.put(2, widthRatio);
				mYComponentTextureBuffer.put(3, heightRatio);
				mYComponentTextureBuffer.put(6, widthRatio);
				Log.i(TAG, "Update Y component texture coordinate in DispFIlterBase width right = " + 
					widthRatio + " and top = " + heightRatio);
			}
    	}
    	
    	public float getTexCoordX()
    	{
    		// Needs the buffer built by onInit; before that this throws NullPointerException.
    		return mYComponentTextureBuffer.get(2);
    	}
    	
    	public float getTexCoordY() {
    		return mYComponentTextureBuffer.get(1);
    	}
	
}
