package com.lorlator.mobile.video.proc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

public class GlInfoBase {

    protected EglCore mEGL = null;
    protected Context mContext = null;

    public GlInfoBase(Context context) {
        mContext = context;
    }
    
    public GlInfoBase(EglCore eglCore) {
        mEGL = eglCore;
    }

    // return the version for the gl following the egl context
    public int  getGlVersion() {
        // Prefers the version of the EGL context, and otherwise uses the device's declared
        // support. reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is 3.0.
        // Returns -1 when the version is unknown or below 2.
        int result = -1;
        if (mEGL != null) {
            result = mEGL.getGlVersion();
        }
        else if(mContext != null) {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo info = am.getDeviceConfigurationInfo();
            if (info != null && Build.VERSION.SDK_INT > 7) {
                if (info.reqGlEsVersion >= 0x30000) {
                    result = 3;
                } else if (info.reqGlEsVersion >= 0x20000) {
                    result = 2;
                }
            }
        }
        return result;
    }

    // maximum number of color attachment in framebuffer
    public int getMaxNumOfColorAttachment() {
        // -1 means the value was not queried; the ES2 and ES3 subclasses override these.
        return -1;
    }

    // maximum width or height of a created texture
    public int getMaxTextureSize() {
        return -1;
    }

    // maximum number of textures a fragment shader can simultaneously access
    public int getMaxTextureSlot() {
        return -1;
    }
}
