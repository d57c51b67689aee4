/*
 * Compiles and links GLSL shaders through the OpenGL ES 3.0 bindings, which need API level 18.
 * loadProgram compiles the vertex shader, then the fragment shader, links both into a program and
 * returns its id, or logs and returns -1 when a step fails.
 */
package com.lorlator.mobile.video.proc;

import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.util.Log;

@TargetApi(18)
public abstract class FilterEffectBaseES3 extends FilterEffectBase{
	protected int loadShader(String strSource, int iType) {         
		int[] compiled = new int[1];        
		int iShader = -1;
		
		// Calling glGetError first clears any error already pending, so the check below reflects
		// only glCreateShader.
		GLES30.glGetError();		
		iShader = GLES30.glCreateShader(iType);		
		if (GLES30.glGetError() != GLES30.GL_NO_ERROR) {
			Log.e(TAG, "Error when generating shader id in loadShader of FilterEffectBaseES3");
			iShader = -1;
		} else {
			GLES30.glShaderSource(iShader, strSource);        	
	        GLES30.glCompileShader(iShader);         
	        GLES30.glGetShaderiv(iShader, GLES30.GL_COMPILE_STATUS, compiled, 0);        
	        // A zero status means compilation failed; the info log is read before the shader is
	        // deleted.
	        if (compiled[0] == 0) {         	         
	        	Log.e(TAG, "Shader compilation failed with reason: " + GLES30.glGetShaderInfoLog(iShader));
	        	GLES30.glDeleteShader(iShader);
	             iShader = -1;	         
	        }
		}
		
        return iShader;
	}
	
	public int loadProgram(String strVSource, String strFSource) {
        int[] link = new int[1];                
        int iVShader = loadShader(strVSource, GLES30.GL_VERTEX_SHADER);        
        if (-1 == iVShader) {
            Log.e(TAG, "Shader program failed");
            return -1;
        } else {
        	int iFShader = loadShader(strFSource, GLES30.GL_FRAGMENT_SHADER);
    		// The vertex shader already compiled, so it is deleted here to avoid leaving an unused
    		// shader object behind.
    		if (-1 == iFShader) {
    			Log.e(TAG, "Shader program failed");
    			GLES30.glDeleteShader(iVShader);        			
    			return -1;
    		}
	    	
        	int iProgId = -1;
            
            GLES30.glGetError();
            iProgId = GLES30.glCreateProgram();
            if (GLES30.glGetError() != GLES30.GL_NO_ERROR) {
            	Log.e(TAG, "Failed to generate opengl program id in loadProgram of FilterEffectBaseES3");
            	iProgId = -1;
            } else {        	            
                GLES30.glAttachShader(iProgId, iVShader);                
                GLES30.glAttachShader(iProgId, iFShader);                
                GLES30.glLinkProgram(iProgId);                
                GLES30.glGetProgramiv(iProgId, GLES30.GL_LINK_STATUS, link, 0);                
                // A link status that is not positive means the link failed; its log is read before
                // the program and both shaders are deleted.
                if (link[0] <= 0) {        
                	Log.e(TAG, "Shader program link error: " + GLES30.glGetProgramInfoLog(iProgId));
                	GLES30.glDeleteProgram(iProgId);
                    GLES30.glDeleteShader(iVShader);        			
        			GLES30.glDeleteShader(iFShader);                    
                    iProgId = -1;
                } else {
                	// Shaders still attached to a linked program are only flagged for deletion,
                	// and GL frees them when the program is deleted.
                	GLES30.glDeleteShader(iVShader);        			
        			GLES30.glDeleteShader(iFShader);
                } 
            }
            
            return iProgId;
        }
    }
}
