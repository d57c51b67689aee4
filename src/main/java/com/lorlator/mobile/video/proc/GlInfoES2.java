/*
 * Reports OpenGL ES 2.0 limits by querying GLES20; the color attachment count keeps the base class
 * result of -1.
 */
package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;

public class GlInfoES2 extends GlInfoBase {

    public GlInfoES2(EglCore eglCore) {
        super(eglCore);
    }

    @Override
    public int getMaxTextureSize() {
        int[] maxSize = new int[1];
        // Reads from whichever GL context is current on the calling thread.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    @Override
    public int getMaxTextureSlot() {
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxSize, 0);
        return maxSize[0];
    }
}
