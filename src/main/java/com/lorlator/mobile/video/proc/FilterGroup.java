package com.lorlator.mobile.video.proc;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Call order is addFilter, then onOutputSizeChanged to build the buffers and indices, then init.
 * The group cannot be reused after destroy, because mFilters becomes null.
 */
public class FilterGroup extends FilterEffectBase {
    // some video effect may need several steps of processing
    // filter group is in charge of processing the image data step
    // by applying several video effects one after another
    // besides, it owns the framebuffers and textures between the steps

    public static String TAG = "preproc";

    private GlInfoBase mGlInfoInstance;
    private int mHeight;
    private int mWidth;

    private boolean allFilterInitialized = true;// check if all filters are correctly initialized

    private int[] mFrameBuffers = null;
    private int[] mFrameBufferTextures = null;
    private int[] mFrameBufferIndices = null;
    private boolean mIsBufferCreationSuccess = false;
    private ArrayList<FilterEffectBase> mFilters = new ArrayList<FilterEffectBase>();


    public int getNumOfFilters() {
        return mFilters.size();
    }

    public void addFilter(FilterEffectBase filter) {
        mFilters.add(filter);
    }

    /**
     * Chooses the draw target for each filter. Middle filters alternate between the group's two
     * framebuffers, and the last filter gets 0 until setLastFBOId changes it, so four filters give
     * [fb0, fb1, fb0, 0]. This needs mFrameBuffers from createBuffers; with two filters only index
     * 0 is read, which matches its single buffer.
     */
    public void genFrameBufferIndices() {
        final int size = mFilters.size();
        if (size > 0) {
            mFrameBufferIndices = new int[size];
            for (int i = 0; i < size - 1; i++) {
                mFrameBufferIndices[i] = mFrameBuffers[i % 2];
            }
            mFrameBufferIndices[size - 1] = 0;
        }
    }

    /**
     * Only valid after genFrameBufferIndices has run; otherwise mFrameBufferIndices is null.
     */
    public void setLastFBOId(int setid) {
        int size = mFilters.size();
        if (size >= 1) {
            mFrameBufferIndices[size - 1] = setid;
        }
    }
    @Override
    protected boolean isEnvSatisfied(GlInfoBase info) {
        boolean result = false;
        super.isEnvSatisfied(info);
        int numOfFilter = mFilters.size();
        if (numOfFilter == 0) {
            Log.e(TAG, "isEnvSatisfied: no filter");
            return result;
        }
        // check if the first filter can accept the input
        if (numOfFilter >= 1) {
            FilterEffectBase filter = mFilters.get(0);
            int format = filter.getInputFormat();
            if (format != 3 && format != 4 && format != 5) {
                Log.e(TAG, "isEnvSatisfied: the input of the first filter is not correct");
                return result;
            }
            format = filter.getOutPutFormat();
            // check if the filter in the middle can process the data properly
            for (int i = 1; i < numOfFilter; i++) {
                FilterEffectBase curFilter = mFilters.get(i);
                int iformat = curFilter.getInputFormat();
                if (format != iformat) {
                    Log.e(TAG, "isEnvSatisfied: filter input cannot match the output of the previous filter");
                    return result;
                }
                format = curFilter.getOutPutFormat();
                // check if the last filter generates a proper output format
                if (i == numOfFilter - 1 && format != 2 && format != 4 && format != 6 && format != 7) {
                    Log.e(TAG, "isEnvSatisfied: output format of the last filter is not correct");
                    return result;
                }
            }
            // with a single filter, the first filter is also the last one
            if (numOfFilter == 1 && format != 2 && format != 4 && format != 6 && format != 7) {
                Log.e(TAG, "isEnvSatisfied: output format of the last filter is not correct");
                return result;
            }
        }
        // if success, keep the gl info for initializing the filters
        mGlInfoInstance = info;
        result = true;
        return result;
    }

    @Override
    protected void onInit() {
        super.onInit();
        try {
            for (int i = 0; i < mFilters.size(); i++) {
                FilterEffectBase fil = mFilters.get(i);
                // skip the filter if the filter is updated and has initialized
                if (!fil.isInitialized()) {
                    // The last filter renders at half width and height, so 1280x720 becomes
                    // 640x360, while the intermediate textures stay at full size.
                    if (i == mFilters.size() - 1) {
                        // the last filter's output will be attached to a surface we use quarter size to save some calculations
                        fil.onOutputSizeChanged(mWidth >> 1, mHeight >> 1);
                    } else {
                        fil.onOutputSizeChanged(mWidth, mHeight);
                    }
                    fil.init(mGlInfoInstance);
                    // Stops at the first failure, leaving later filters uninitialized;
                    // onInitialized then reports the whole group as not initialized.
                    if (!fil.isInitialized()) {
                        allFilterInitialized = false;
                        return;
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when calling onInit in FilterGroup");
            e.printStackTrace();
            allFilterInitialized = false;
        }
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // The group counts as initialized only if every filter and the intermediate buffers were
        // set up.
        if (allFilterInitialized == false || mIsBufferCreationSuccess == false) {
            mIsInitialized = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // this function will run in opengl thread
        // set filter an unknown state will cause a breakdown here
        try {
            for (int i = 0; i < mFilters.size(); i++) {
                FilterEffectBase fil = mFilters.get(i);
                fil.destroy();
            }
            mFilters.clear();
            // After this, any later call that touches mFilters throws NullPointerException.
            mFilters = null;
            destroyBuffers();
        } catch (Exception e) {
            Log.e(TAG, "Exception when clearing buffers in FilterGroup");
            e.printStackTrace();
        }
    }

    private void destroyBuffers() {
        try {
            if (mFrameBufferTextures != null) {
                for (int i = 0; i < mFrameBufferTextures.length; i++) {
                    // Slots still at -1 were never generated, so they are skipped.
                    if (mFrameBufferTextures[i] > 0) {
                        GLES20.glDeleteTextures(1, mFrameBufferTextures, i);
                    }
                }
            }
            mFrameBufferTextures = null;
            if (mFrameBuffers != null) {
                for (int i = 0; i < mFrameBuffers.length; i++) {
                    if (mFrameBuffers[i] > 0) {
                        GLES20.glDeleteFramebuffers(1, mFrameBuffers, i);
                    }
                }
            }
            mFrameBuffers = null;
            // The arrays are dropped so that a later createBuffers or genFrameBufferIndices starts
            // from scratch.
            mFrameBufferIndices = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception occured when calling destroyBuffers in FilterGroup");
        }
    }

    private boolean createBuffers() {
        boolean result = false;
        // intermediate results alternate between two frame buffers, one is enough for two filters.
        // the last filter draws into the buffer given by setLastFBOId
        int filterNum = 2;
        // Two filters need one buffer. Three or more alternate between two, since filter i only
        // reads what filter i-1 wrote.
        if (mFilters.size() == 2) {
            filterNum = 1;
        }
        try {
            mFrameBuffers = new int[filterNum];
            mFrameBufferTextures = new int[filterNum];
        } catch (Exception e) {
            Log.e(TAG, "Failed to allocate memory for the framebuffer array in createBuffers of FilterGroup");
            e.printStackTrace();
            return result;
        }
        Arrays.fill(mFrameBuffers, -1);
        Arrays.fill(mFrameBufferTextures, -1);
        // With fewer than two filters no GL objects are made: the arrays stay at -1 and creation
        // still counts as success.
        if (mFilters.size() >= 2) {
            // Clears any pending error so the next check reflects only glGenFramebuffers.
            GLES20.glGetError();
            GLES20.glGenFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                Log.e(TAG, "Error when calling glGenFramebuffers in createBuffers in FilterGroup");
                return result;
            }
            GLES20.glGenTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                Log.e(TAG, "Error when calling glGenTextures in createBuffers in FilterGroup");
                return result;
            }
            for (int i = 0; i < mFrameBuffers.length; i++) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
                // Intermediate textures are RGBA at the full group size with no mipmaps, so
                // NEAREST minification is needed for the texture to be complete.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
                // An incomplete framebuffer fails the whole creation, and onOutputSizeChanged then
                // deletes what was made.
                if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    Log.e(TAG, "There is a problem with the FBO in FilterGroup");
                    return result;
                }
            }
        }
        result = true;
        return result;
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        mWidth = width;
        mHeight = height;
        // The old buffers are freed first because their textures have the previous size.
        destroyBuffers();
        mIsBufferCreationSuccess = createBuffers();
        if (mIsBufferCreationSuccess != true) {
            // On failure mFrameBufferIndices stays null, so drawing must wait until a later size
            // change succeeds.
            destroyBuffers();
        } else {
            genFrameBufferIndices();
        }
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDraw(int[] texturid, int mFrameBufferId) {
        // each time draw will bind a frame buffer and pass in the texture from the previous
        // step as input to the buffer. Intermediate results are stored in the group's
        // textures. output of the last filter goes to the last frame buffer id
        int numOfFilter = mFilters.size();
        for (int i = 0; i < numOfFilter; i++) {
            if (i == 0) {
                mFilters.get(0).onDraw(texturid, mFrameBufferIndices[0]);
            } else {
                int[] texture = new int[1];
                // Filter i reads the texture attached to the buffer filter i-1 drew into; both use
                // index (i - 1) % 2.
                texture[0] = mFrameBufferTextures[(i - 1) % 2];
                mFilters.get(i).onDraw(texture, mFrameBufferIndices[i]);
            }
        }
    }

    public void removeFilter(int filterPos) {
        // The buffer count and indices are not rebuilt here, so call onOutputSizeChanged again
        // before drawing.
        mFilters.remove(filterPos);
    }

    public int numOfFilters() {
        return mFilters.size();
    }

    @Override
    public boolean adjust(int feat_name, int value) {
        boolean result = false;
        FilterEffectBase filter = null;
        int size = mFilters.size();
        int i;
        for (i = 0; i < size; i++) {
            // Only the first filter of the matching type is adjusted; the method returns false
            // when none matches.
            if (mFilters.get(i).getFilterType() == feat_name) {
                filter = mFilters.get(i);
                Log.i(TAG, "find correct filter in the filter group");
                break;
            }
        }
        if (filter != null) {
            result = filter.adjust(feat_name, value);
        }
        return result;
    }

    @Override
    public int getInputFormat() {
        // The group has no format of its own; chaining is checked per filter in isEnvSatisfied.
        return -1;
    }

    @Override
    public int getOutPutFormat() {
        return -1;
    }
}
