/*
 * Arms a single wakeup alarm that starts YYService with the RECONNECT action, using doubling
 * backoff. reset() returns the interval to 1 s and cancels the alarm; each scheduleNext() doubles
 * the interval, capped at 5 minutes, and sets the alarm. Both paths build an equal PendingIntent,
 * so a new alarm replaces the pending one and cancel finds it. From reset the delays run 2, 4, 8
 * and on to 256 s, then 300 s.
 */
package com.yy.sdk.linkd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.yy.sdk.service.YYService;
import com.yy.sdk.util.Log;

/**
 * Schedule linkd reconnect using system alarm.
 */
class ReconnectScheduler {
	public final static int INITIAL_RETRY_INTERVAL = 1000;
	public final static int MAX_RETRY_INTERVAL = 1000 * 60 * 5;
	private final Context mContext;
	private int mLastInterv;

	public ReconnectScheduler(Context context) {
		mContext = context;
		mLastInterv = INITIAL_RETRY_INTERVAL;
	}

	public synchronized void reset() {
		mLastInterv = INITIAL_RETRY_INTERVAL;
		cancel();
	}

	public synchronized void scheduleNext() {
		// Doubling happens before the alarm is set, so the first alarm after reset fires at 2 s.
		mLastInterv *= 2;
		if (mLastInterv >= MAX_RETRY_INTERVAL) {
			mLastInterv = MAX_RETRY_INTERVAL;
		}
		scheduleAlarm(mLastInterv);
	}

	/**
	 * cancel reconnect alarm
	 */
	private void cancel() {
		Intent i = new Intent(mContext, YYService.class);
		i.setAction("com.yy.nmob.voip.service.RECONNECT");
		PendingIntent pi = PendingIntent.getService(mContext, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pi);
		Log.i("lorlator-clock", "cancel ACTION_RECONNECT alarm");
	}

	/**
	 * schedule reconnect alarm
	 */
	private void scheduleAlarm(long interv) {
		long time = SystemClock.elapsedRealtime();
		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(mContext, YYService.class);
		i.setAction("com.yy.nmob.voip.service.RECONNECT");
		PendingIntent pi = PendingIntent.getService(mContext, 0, i, 0);
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time + interv, pi);
		Log.i("lorlator-clock", "schedule ACTION_RECONNECT alarm time=" + time + ", interval=" + interv);
	}
}
