/*
 * Wraps a native face detector reached through the handle ptr_, which the constructor creates and
 * finalize frees; the public methods pass ptr_ with their arguments to native init and detect
 * calls.
 */
package com.lorlator.mobile.videosdk;

public class YYFaceDetect {
  public YYFaceDetect()  {
      ptr_ = AndroidClassGen();
    }

    @Override
    protected void finalize() throws Throwable {
      super.finalize();
      AndroidClassFree(ptr_);
    }

    public void AndroidClassInitFaceEngine(int w, int h, int l) {
      initFaceEngine(ptr_, w, h, l);
    }

    public int[] AndroidClassDetectFaces( byte[] yuv ) {
      return detect(ptr_, yuv);
    }

    private native long AndroidClassGen();
    private native void AndroidClassFree(long pObject);
    private native void initFaceEngine(long pObject, int w, int h, int l);
    private native int[] detect(long pObject, byte []yuv);
    private long ptr_;
}
