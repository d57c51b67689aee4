/*
 * Reports OpenGL ES 3.0 limits by querying GLES30, including the color attachment count that the
 * ES2 variant leaves at -1.
 */
package com.lorlator.mobile.video.proc;

import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;

/**
 * GLES30 is only available from this API level on, so this class should be built only where ES3 is
 * supported.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GlInfoES3 extends GlInfoBase {

    public GlInfoES3(EglCore eglCore) {
        super(eglCore);
    }

    @Override
    public int getMaxNumOfColorAttachment() {
        int[] num = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_COLOR_ATTACHMENTS, num, 0);
        return num[0];
    }

    @Override
    public int getMaxTextureSize() {
        int[] maxSize = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    @Override
    public int getMaxTextureSlot() {
        int[] maxSize = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_IMAGE_UNITS, maxSize, 0);
        return maxSize[0];
    }
}
