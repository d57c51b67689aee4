/*
 * Converts a frame held as three single-channel Y, U and V textures to RGB and draws it as a quad
 * into a given framebuffer, with a white frame around it. init runs onInit, which builds the
 * shader program, looks up its attribute and uniform locations and creates two texture-coordinate
 * buffers, then onInitialized, which marks the filter uninitialized if any step failed. onDraw
 * binds all of this each frame, taking the border fractions, viewport and Y coordinates set
 * through DispFilterBase.
 */
package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DispNormalFilter extends DispFilterBase
	{
		public static final String TAG = "drawer";
	   	
	    private static final String vertexShaderCode =
	    		"uniform mat4 uMVPMatrix;" +	        		
	            "attribute vec4 position;" +
	            "attribute mediump vec2 ytextureCoord;" + 
	            "attribute mediump vec4 textureCoordinate;" +
	            "attribute mediump float xBorderInput;" +
	            "attribute mediump float yBorderInput;" +
	            "varying mediump vec2 coordinate;" +
	            "varying mediump vec2 ycoordinate;" + 
	            "varying mediump float xBorder;" +
	            "varying mediump float yBorder;" +
	            "void main()" +
	            "{" +
	        		"    gl_Position = uMVPMatrix * position;" +
	                "    coordinate = textureCoordinate.xy;" +
	                "    ycoordinate = ytextureCoord;" + 
	                "    xBorder = xBorderInput;" +
	                "    yBorder = yBorderInput;" +
	            "}";

	    /**
	     * Fragments whose UV coordinate lies within xBorder of the left or right edge, or within
	     * yBorder of the top or bottom edge, are white. Otherwise U and V are centered by
	     * subtracting 0.5, and the column-major matrix gives R = Y + 1.4V, G = Y - 0.343U -
	     * 0.711V, B = Y + 1.765U, so Y, U and V all at 0.5 give gray 0.5. Y uses its own
	     * coordinate so it can be cropped apart from U and V.
	     */
	    private static final String fragmentShaderCode =
	    		 "precision mediump float;" +
	    		 "varying mediump float xBorder;" +
	    		 "varying mediump float yBorder;" +
		         "uniform sampler2D SamplerY;" +
		         "uniform sampler2D SamplerU;" +
		         "uniform sampler2D SamplerV;" + 
		         "varying mediump vec2 coordinate;" +
		         "varying mediump vec2 ycoordinate;"+ 
		         "void main()" +
		         "{" +
		         	"    mediump vec3 yuv;" +
		         	"    mediump vec3 rgb;" +
		         	"    if(coordinate.x < xBorder || coordinate.x > (1.0-xBorder) || coordinate.y < yBorder || coordinate.y > (1.0-yBorder)) {" +
		         		"        gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);" +
		         	"    } else {" +
			            "        yuv.x = texture2D(SamplerY, ycoordinate).r;" +
			            "        yuv.y = texture2D(SamplerU, coordinate).r;" +
			            "        yuv.z = texture2D(SamplerV, coordinate).r;" +
			            "        yuv.xyz = yuv.xyz + vec3(0, -0.5, -0.5);" + 
			            "        rgb = mat3(  1.000,   1.000,   1.000," +
                                "                         0,   -.343,   1.765," +
                                "                     1.400,   -.711,       0" +
                                ") * yuv;" +                        
			            "        gl_FragColor = vec4(rgb, 1.0);" +
		         	"    }" +
		         "}";
	    
		    private int mProgId;
		    private int mAPos;
		    private int mAtexCoord;	    
		    private int mAytexCoord;
		    private int mAxBorder;
		    private int mAyBorder;
		
		    private int mUYTex;
		    private int mUUTex;
		    private int mUVTex;	    
		    private int mUmat;
	
	    private float[] mMVPMatrix = new float[16];
	    
	    /**
	     * Flipped vertically against the base TEXTURE_COORD: the first vertex, bottom-left in
	     * CUBE, samples texture row 1.
	     */
	    private float textureVertices[] = {
				0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
		};
		    
		public DispNormalFilter() {
				
			mFilterType = FILTER_TYPE_DISP;		
			// With the eye at z 1, looking at the origin with up along -x, the matrix maps (x, y)
			// to (y, -x), turning the quad 90 degrees clockwise, and moves z to -1, still inside
			// the clip range.
			Matrix.setLookAtM(mMVPMatrix, 0, 0, 0, 1, 0, 0, 0, -1, 0, 0);
		}	
	
	    @Override
		protected boolean isEnvSatisfied(GlInfoBase glInfo) {
			// Below version 2, init skips onInit and leaves the filter uninitialized.
			return glInfo.getGlVersion() >= 2;
		}
	    
		@Override
		public int getInputFormat() {
			return FILTER_FORMAT_YVU;
		}

		@Override
		public int getOutPutFormat() {
			return FILTER_FORMAT_RGB;
		}
		
	    @Override
		protected void onInit() {			
			super.onInit();		
			
			// On failure no locations or buffers are set up here, and onInitialized then clears
			// mIsInitialized.
			mProgId = loadProgram(vertexShaderCode, fragmentShaderCode);
	        if (mProgId == -1)  {	        	
	            Log.e(TAG, 	"Cannot build shader program in function onInit of class AEFilter");     
	        } else  {
	        	mAPos = GLES20.glGetAttribLocation(mProgId, "position");
			    mAtexCoord = GLES20.glGetAttribLocation(mProgId, "textureCoordinate");
			    mAytexCoord = GLES20.glGetAttribLocation(mProgId, "ytextureCoord");
			    
			    mAxBorder = GLES20.glGetAttribLocation(mProgId, "xBorderInput");
			    mAyBorder = GLES20.glGetAttribLocation(mProgId, "yBorderInput");
			 
			    mUmat = GLES20.glGetUniformLocation(mProgId, "uMVPMatrix");
			    mUYTex = GLES20.glGetUniformLocation(mProgId, "SamplerY");
			    mUUTex = GLES20.glGetUniformLocation(mProgId, "SamplerU");
			    mUVTex = GLES20.glGetUniformLocation(mProgId, "SamplerV");
			    
			    try {
			    	// Replaces the buffer the base onInit just filled with TEXTURE_COORD, so U and
			    	// V use the flipped coordinates; the memory is direct, native-order, 4 bytes
			    	// per float.
			    	mGLTextureBuffer = ByteBuffer.allocateDirect(textureVertices.length * 4)
			    		.order(ByteOrder.nativeOrder())
			    		.asFloatBuffer();
			    	mGLTextureBuffer.put(textureVertices).position(0);
			    } catch (Exception e) {
			    	Log.e(TAG, "Exception when allocating buffer for the texture coordinate of the uv components in onInit of the DispNormalFilter");
			    	e.printStackTrace();
			    	mGLTextureBuffer = null;
			    }
			    
			    try {
			    	// Starts equal to the UV coordinates; updateTextureCoordinate later narrows it
			    	// in place.
			    	mYComponentTextureBuffer = ByteBuffer.allocateDirect(textureVertices.length * 4)
			    		.order(ByteOrder.nativeOrder())
			    		.asFloatBuffer();
			    	mYComponentTextureBuffer.put(textureVertices).position(0);
			    } catch (Exception e) {
			    	Log.e(TAG, "Exception when allocating buffer for the texture coordinate for the Y component in onInit of the DisNormalFilter");
			    	e.printStackTrace();
			    	mYComponentTextureBuffer = null;
			    }
	        }   
		}
	    
	    @Override
		protected void onInitialized() {
	    	super.onInitialized();
	    	
	    	if (mProgId == -1) {
	    		mIsInitialized = false;
	    		
	    	} else {
	    		int error = 0;
	    		// A location of -1 means the name is not an active attribute or uniform in the
	    		// linked program.
	    		if (mAPos < 0 || mAtexCoord < 0 || mAytexCoord < 0 || mAxBorder < 0 || mAyBorder < 0 
	    			|| mUmat < 0 || mUYTex < 0 || mUUTex < 0 || mUVTex < 0) {
	    			error = 1;
	    			
	    		} else if (mGLTextureBuffer == null || mYComponentTextureBuffer == null) {
	    			error = 2;
	    		}
	    		// Both error kinds only log the locations and clear mIsInitialized, which init set
	    		// true just before this call.
	    		if (error != 0) {
	    			Log.e(TAG,  "DispNormalFilter: " + mAPos + ", " + mAtexCoord + ", " + mAytexCoord + ", " + 
	        				mAxBorder + ", " + mAyBorder + ", " + mUmat + ", " + mUYTex + ", " + mUUTex + ", " + mUVTex);
	        		mIsInitialized = false;
	        	}
	    	}    	
	    }
	    
	    @Override
		protected void onDestroy() {
			super.onDestroy();
			
			// Resetting to -1 makes a second destroy skip the delete.
			if (mProgId > 0) {
	        	GLES20.glDeleteProgram(mProgId);
	        	mProgId = -1;
	        }
		}
	    	
	    @Override
        public void onDraw(int[] textureId, int frameBufferId)
        {   
        	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        	
        	GLES20.glUseProgram(mProgId);
        	   
        	GLES20.glViewport(mViewportStartX, mViewportStartY, mViewportWidth, mViewportHeight);
            // glClear ignores the viewport, so unless a scissor test is enabled the whole
            // framebuffer turns black, not only the viewport area.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); 	    	    
       
	        // These attributes have no enabled array, so the one constant value applies to every
	        // vertex.
	        GLES20.glVertexAttrib1f(mAxBorder, mXPercentage);
	        GLES20.glVertexAttrib1f(mAyBorder, mYPercentage);
	        
	    	// Each buffer is rewound because glVertexAttribPointer reads from its current
	    	// position.
	    	mGLCubeBuffer.position(0);
	        GLES20.glVertexAttribPointer(mAPos, 2, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer); 
	        GLES20.glEnableVertexAttribArray(mAPos);
	        mGLTextureBuffer.position(0);
	        GLES20.glVertexAttribPointer(mAtexCoord, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);        
	        GLES20.glEnableVertexAttribArray(mAtexCoord);		     	        
	        mYComponentTextureBuffer.position(0);
	        GLES20.glVertexAttribPointer(mAytexCoord, 2, GLES20.GL_FLOAT, false, 0, mYComponentTextureBuffer);        
	        GLES20.glEnableVertexAttribArray(mAytexCoord);
	        
	        // Units 0, 1 and 2 receive textureId[0], [1] and [2], and the sampler uniforms below
	        // point SamplerY, SamplerU and SamplerV at those units.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
	        
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[1]);
	        
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[2]);
	        
	        GLES20.glUniform1i(mUYTex, 0);
	        GLES20.glUniform1i(mUUTex, 1);
	        GLES20.glUniform1i(mUVTex, 2);
	        
	        GLES20.glUniformMatrix4fv(mUmat, 1, false, mMVPMatrix, 0);
	        
	        // Four vertices as a triangle strip draw the quad as two triangles; glFinish blocks
	        // until the GPU has completed them.
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);	
	        GLES20.glFinish();
	        // Disabling the arrays keeps their enabled state from carrying into later draws by
	        // other programs.
	        GLES20.glDisableVertexAttribArray(mAPos);
	        GLES20.glDisableVertexAttribArray(mAtexCoord);
	        GLES20.glDisableVertexAttribArray(mAytexCoord);
        }
		
	    @Override
        public boolean adjust(int what, int value) {
	    	// There are no adjustable parameters, so every request returns false.
	    	return false;
	    }
	}
