package com.miui.voip.call.fragment;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the main thread right away and then once every interval, until cancel.
 */
public class CallTimer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCallback;
    private long mInterval;
    private boolean mRunning = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            mHandler.postDelayed(this, mInterval);
            mCallback.run();
        }
    };

    public CallTimer(Runnable callback) {
        mCallback = callback;
    }

    /**
     * Starts again from now; a timer that is running is restarted.
     */
    public void start(long interval) {
        cancel();
        mInterval = interval;
        mRunning = true;
        mHandler.post(mTick);
    }

    public void cancel() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
