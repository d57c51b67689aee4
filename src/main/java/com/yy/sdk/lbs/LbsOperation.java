/*
 * Base for LBS requests run on the daemon handler: run delegates to doExecute. Subclasses call
 * startTimeoutCheck when they send and stopTimeoutCheck when a reply arrives. If IP_READ_TIMEOUT
 * passes first, onFailed is called, followed by onTimeout only when the wall-clock elapsed time is
 * positive and under twice the timeout.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.os.Handler;

import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.util.Daemon;

abstract class LbsOperation implements Runnable {
	private final Handler mHandler = Daemon.reqHandler();

	protected final Context mContext;
	protected final LbsManager mLbsManager;

	// 用于超时判断
	protected long mEventTime;

	public LbsOperation(Context context, LbsManager lbsManager) {
		mContext = context;
		mLbsManager = lbsManager;
	}

	/**
	 * run discards the returned int.
	 */
	protected abstract int doExecute();

	@Override
	public void run() {
		doExecute();
	}

	private Runnable mTimeoutTask = new Runnable() {
		public void run() {
			onFailed();

			// mEventTime comes from currentTimeMillis, so a wall-clock change can make passTime
			// zero, negative or very large; then only onFailed runs.
			long passTime = System.currentTimeMillis() - mEventTime;
			if ((passTime > 0) && (passTime < 2 * YYTimeouts.IP_READ_TIMEOUT)) { // 经过时间在两倍超时时间以内才回调onTimeout
				onTimeout();
			}
		}
	};

	/**
	 * Must be paired with stopTimeoutCheck once a reply arrives, or the task fires and reports
	 * failure.
	 */
	protected void startTimeoutCheck() {
		mEventTime = System.currentTimeMillis();
		mHandler.postDelayed(mTimeoutTask, YYTimeouts.IP_READ_TIMEOUT);
	}

	protected void stopTimeoutCheck() {
		mHandler.removeCallbacks(mTimeoutTask);
	}

	// return true if op1 same as op2
	protected abstract boolean isSameOperation(Object op2);

	public abstract void onTimeout();

	public abstract void onFailed();
}
