package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Base of the filters that run on OpenGL ES 2.0, the GLES20 counterpart of FilterEffectBaseES3.
 */
public abstract class FilterEffectBaseES2 extends FilterEffectBase {
    /**
     * Returns the shader id, or -1 when creation or compilation fails.
     */
    protected int loadShader(String strSource, int iType) {
        int[] compiled = new int[1];
        int iShader = GLES20.glCreateShader(iType);
        if (iShader == 0) {
            Log.e(TAG, "Error when generating shader id in loadShader of FilterEffectBaseES2");
            return -1;
        }
        GLES20.glShaderSource(iShader, strSource);
        GLES20.glCompileShader(iShader);
        GLES20.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader compilation failed with reason: " + GLES20.glGetShaderInfoLog(iShader));
            GLES20.glDeleteShader(iShader);
            return -1;
        }
        return iShader;
    }

    /**
     * Returns the program id, or -1 when a shader or the link fails.
     */
    public int loadProgram(String strVSource, String strFSource) {
        int iVShader = loadShader(strVSource, GLES20.GL_VERTEX_SHADER);
        if (iVShader == -1) {
            Log.e(TAG, "Shader program failed");
            return -1;
        }
        int iFShader = loadShader(strFSource, GLES20.GL_FRAGMENT_SHADER);
        if (iFShader == -1) {
            Log.e(TAG, "Shader program failed");
            GLES20.glDeleteShader(iVShader);
            return -1;
        }
        int iProgId = GLES20.glCreateProgram();
        if (iProgId == 0) {
            Log.e(TAG, "Failed to generate opengl program id in loadProgram of FilterEffectBaseES2");
            iProgId = -1;
        } else {
            int[] link = new int[1];
            GLES20.glAttachShader(iProgId, iVShader);
            GLES20.glAttachShader(iProgId, iFShader);
            GLES20.glLinkProgram(iProgId);
            GLES20.glGetProgramiv(iProgId, GLES20.GL_LINK_STATUS, link, 0);
            if (link[0] <= 0) {
                Log.e(TAG, "Shader program link error: " + GLES20.glGetProgramInfoLog(iProgId));
                GLES20.glDeleteProgram(iProgId);
                iProgId = -1;
            }
        }
        // The linked program keeps what it needs; the shaders are freed with it.
        GLES20.glDeleteShader(iVShader);
        GLES20.glDeleteShader(iFShader);
        return iProgId;
    }
}
