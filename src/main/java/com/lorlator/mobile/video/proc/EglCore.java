/*
 * Sets up an EGL display and one context with no window surface. The constructor initialises the
 * default display, then tries GLES 3 and then GLES 2, asking getConfig for an RGBA8888
 * pbuffer-capable config and keeping the first context that is created without error.
 * EglSurfaceBase reads the package-private display, config and context fields to create and bind
 * its pbuffer. release tears the context down once those surfaces are gone. getGlInfoInstance
 * builds the version-specific info object on its first call and reuses it after that.
 */
package com.lorlator.mobile.video.proc;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Build;
import android.util.Log;

/**
 * An EGL display and context for the video filters. It asks for an OpenGL ES 3 context and falls
 * back to ES 2; getGlVersion tells which one it got.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EglCore {
    private static final String TAG = "preproc";
    /**
     * Passed as EGL_RENDERABLE_TYPE when getConfig asks for a version-3 config.
     */
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

    EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    EGLConfig mEGLConfig = null;
    private int mGlVersion = -1;
    private GlInfoBase mGlInfo = null;

    public EglCore() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor version into version[0] and version[1]. A
        // missing display or a failed init aborts construction, so an EglCore never exists without
        // an initialised display.
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // The loop stops as soon as a context exists. It tries ES 3 first and drops to 2 only when
        // no config matches or creation fails; if both fail, the check below throws.
        for (int glVersion = 3; glVersion >= 2 && mEGLContext == EGL14.EGL_NO_CONTEXT; glVersion--) {
            EGLConfig config = getConfig(glVersion);
            if (config == null) {
                continue;
            }
            int[] attribList = { EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE };
            EGLContext context = EGL14.eglCreateContext(mEGLDisplay, config, EGL14.EGL_NO_CONTEXT, attribList, 0);
            // The context is accepted only if eglGetError reports success and a real handle came
            // back. The three fields are set together, and only on success.
            if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && context != null && context != EGL14.EGL_NO_CONTEXT) {
                mEGLConfig = config;
                mEGLContext = context;
                mGlVersion = glVersion;
            }
        }
        if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
        Log.i(TAG, "EGLContext created, GLES version " + mGlVersion);
    }

    private EGLConfig getConfig(int glVersion) {
        // Example: glVersion 3 asks for the ES 3 bit and 2 asks for EGL_OPENGL_ES2_BIT. The config
        // must also have 8 bits per RGBA channel and pbuffer support, which
        // EglSurfaceBase.createOffscreenSurface relies on.
        int renderableType = glVersion >= 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested. A failed call or zero matches returns null, so the
        // constructor moves on to the next lower version.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            Log.w(TAG, "unable to find an EGL config for GLES " + glVersion);
            return null;
        }
        return configs[0];
    }


    /**
     * Destroys the context; call it on the thread that used the context, once its surfaces are
     * released.
     */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first leaves no context current on this thread before it is destroyed, and
            // eglReleaseThread then drops this thread's EGL state. The display itself is not
            // terminated.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
        }
        // The fields are reset even when the display was already gone, so a second release skips
        // the EGL calls.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    /**
     * 3 or 2, the GLES version of the context.
     */
    public int getGlVersion() {
        return mGlVersion;
    }

    /**
     * The limits of this context, read through GlInfoES3 or GlInfoES2 as the version says.
     */
    public GlInfoBase getGlInfoInstance() {
        if (mGlInfo == null) {
            // The choice is made once from mGlVersion; later calls return the same object.
            mGlInfo = mGlVersion >= 3 ? new GlInfoES3(this) : new GlInfoES2(this);
        }
        return mGlInfo;
    }
}
