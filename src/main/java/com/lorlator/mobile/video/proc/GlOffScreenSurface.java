package com.lorlator.mobile.video.proc;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

// a special subclass of EglSurfaceBase for offscreen rendering
// this surface is preferred to be updated and accessed completely in
// the surface thread to avoid side-effects
public class GlOffScreenSurface extends EglSurfaceBase {
    // this surface is bound with a set of textures to
    // enable sharing these var with the surface thread
    // variable defined here should only be accessed in the surface thread
    public static String TAG = "preproc";

    public static final int NO_IMAGE = -1;
    // filter instances
    private FilterGroup mFilter; // the final result of this group is written into this bind surface
    // indices into mGLTextureId for the frames, 3 means no frame yet
    private int mPrevTextureIndex = 3;
    private int mPrePreTextureIndex = 3;
    private int mCurTextureIndex = 3;
    final boolean mUseNativeFunc = true;
    private int mNumFrames = 0;
    private int mTestCount = 0;
    // texture ids holding the most recent frames
    private int mGLTextureId[] = new int[4];
    private int mImageWidth, mImageHeight; // frame size
    private boolean mUseOnlyOneChannel;
    private int[] mDrawIds;

    public GlOffScreenSurface(EglCore eglCore, int width, int height, boolean useOneChannel) {
        super(eglCore);
        mGLTextureId[0] = GlOffScreenSurface.NO_IMAGE;
        mGLTextureId[1] = GlOffScreenSurface.NO_IMAGE;
        mGLTextureId[2] = GlOffScreenSurface.NO_IMAGE;
        mGLTextureId[3] = GlOffScreenSurface.NO_IMAGE;
        // width, height is surface cp output size not real image size
        if (useOneChannel) {
            // In one-channel mode the surface is half size, so 1280x720 gives 640x360.
            mImageWidth = width / 2;
            mImageHeight = height / 2;
        } else {
            mImageWidth = width;
            mImageHeight = height;
        }
        createOffscreenSurface(mImageWidth, mImageHeight);
        mUseOnlyOneChannel = useOneChannel;
        mDrawIds = new int[3];
        mPrePreTextureIndex = 3;
        mPrevTextureIndex = 3;
        mCurTextureIndex = 3;
    }

    public void release() {
        if (mUseOnlyOneChannel == false) {
            GLES20.glDeleteTextures(3, mGLTextureId, 0);
            mGLTextureId[0] = NO_IMAGE;
            mGLTextureId[1] = NO_IMAGE;
            mGLTextureId[2] = NO_IMAGE;
        } else {
            GLES20.glDeleteTextures(4, mGLTextureId, 0);
            mGLTextureId[0] = NO_IMAGE;
            mGLTextureId[1] = NO_IMAGE;
            mGLTextureId[2] = NO_IMAGE;
            mGLTextureId[3] = NO_IMAGE;
        }
        if (mFilter != null) {
            mFilter.destroy();
        }
        mFilter = null;
        releaseEglSurface();
    }

    // filter is owned by this class
    // use only in the surface thread
    public boolean setFilter(FilterGroup filter) {
        FilterEffectBase oldFilter = mFilter;
        // The group is owned here: the previous group is destroyed now, and release destroys the
        // current one.
        mFilter = filter;
        if (oldFilter != null) {
            oldFilter.destroy();
        }
        // Doubling undoes the halving in the constructor, and the group halves its last filter
        // again, so the output matches the surface. A 640x360 surface gives a 1280x720 group whose
        // last filter is 640x360.
        mFilter.onOutputSizeChanged(mImageWidth << 1, mImageHeight << 1);
        mFilter.init(mEglCore.getGlInfoInstance());
        Log.e(TAG, "opengl texture slot: " + mEglCore.getGlInfoInstance().getMaxTextureSlot());
        return mFilter.isInitialized();
    }

    private boolean setOneChannelTexture(byte[] pdata, int width, int height, int textureIndex) {
        boolean result = true;
        if (pdata == null) {
            Log.e(TAG, "Invalid input data in setOneChannelData function");
            result = false;
        } else {
            try {
                // The current id is passed in so the loader can reuse the texture; a failure marks
                // the slot NO_IMAGE.
                mGLTextureId[textureIndex] = GlUtils.loadSingleChannelTexture(pdata, width, height, mGLTextureId[textureIndex]);
            } catch (RuntimeException e) {
                mGLTextureId[textureIndex] = GlOffScreenSurface.NO_IMAGE;
                result = false;
            }
            if (mGLTextureId[textureIndex] == GlOffScreenSurface.NO_IMAGE) {
                result = false;
            }
        }
        return result;
    }

    // use only in the surface thread
    public boolean setOneChannelData(byte[] pdata, int width, int height) {
        // set texture index to render next frame
        int setIndex = 0;
        // Slots 0..2 form a ring, and index 3 means empty. With three frames, the first three
        // calls fill prepre, prev and cur as 0, 1 and 2. After that the oldest slot becomes the
        // current one: 0, 1, 2 turns into 1, 2, 0, and the new data goes to slot 0.
        if (mNumFrames == 3) {
            // find the place to hold these data
            if (mPrePreTextureIndex == 3) {
                mPrePreTextureIndex = 0;
                setIndex = 0;
            } else if (mPrevTextureIndex == 3) {
                mPrevTextureIndex = 1;
                setIndex = 1;
            } else if (mCurTextureIndex == 3) {
                mCurTextureIndex = 2;
                setIndex = 2;
            } else {
                // shifting the texture id
                int tempId = mPrePreTextureIndex;
                mPrePreTextureIndex = mPrevTextureIndex;
                mPrevTextureIndex = mCurTextureIndex;
                mCurTextureIndex = tempId;
                setIndex = tempId;
            }
        } else if (mNumFrames == 2) {
            // find the place to hold these data
            if (mPrevTextureIndex == 3) {
                mPrevTextureIndex = 0;
                setIndex = 0;
            } else if (mCurTextureIndex == 3) {
                mCurTextureIndex = 1;
                setIndex = 1;
            } else {
                // shifting the texture id
                int tempId = mPrevTextureIndex;
                mPrevTextureIndex = mCurTextureIndex;
                mCurTextureIndex = tempId;
                setIndex = tempId;
            }
        } else {
            // Any other frame count keeps a single frame in slot 0, and the older indices stay 3.
            mCurTextureIndex = 0;
            setIndex = 0;
        }
        return setOneChannelTexture(pdata, width, height, setIndex);
    }


    @SuppressLint("WrongCall")
    public boolean isDataReady() {
        // Becomes true once the current slot is filled: after three frames with
        // setMaximumTexture(3), after two with 2, and after one otherwise.
        if (mCurTextureIndex == 3) {
            return false;
        } else {
            return true;
        }
    }

    // use only in the surface thread
    @SuppressLint("WrongCall")
    public void drawAndUnPackYS2L(ByteBuffer ys2lPacked, byte[] yuvBuffer) {
        // Indices still at 3 pick mGLTextureId[3], which setOneChannelData never fills, so frames
        // not yet received reach the filter as NO_IMAGE.
        mDrawIds[0] = mGLTextureId[mCurTextureIndex];
        mDrawIds[1] = mGLTextureId[mPrevTextureIndex];
        mDrawIds[2] = mGLTextureId[mPrePreTextureIndex];
        // The group draws its last filter into the target from setLastFBOId, 0 by default, and
        // glReadPixels then reads that target.
        mFilter.onDraw(mDrawIds, 0);
        GLES20.glFinish();
        // read the packed YS2L pixels and unpack them in native code
        GLES20.glReadPixels(0, 0, mImageWidth, mImageHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ys2lPacked);
        byte[] procDataArr = ys2lPacked.array();
        GlOffScreenSurface.unpackYs2l(procDataArr, yuvBuffer, mImageWidth, mImageHeight);
    }

    /**
     * Sets how many recent frames setOneChannelData keeps. Set it before the first frame, since
     * the indices are not reset here.
     */
    public void setMaximumTexture(int numFrames) {
        mNumFrames = numFrames;
        Log.e(TAG, "surface using " + mNumFrames + " frames");
    }

    // access to the instance will only happen in video thread
    public boolean adjust(int feat_name, int value) {
        // setFilter must have been called first; otherwise mFilter is null.
        return mFilter.adjust(feat_name, value);
    }
    public static native int unpackYs2l(byte y2lArr[], byte yuvArr[], int outiWidth, int outiHeight);
    public native void readPixelPBO(int mImageWidth, int mImageHeight);
}
