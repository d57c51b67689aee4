package com.miui.voiptalk.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules the keep-alive alarm: each ping sets the next one, which broadcasts the given intent.
 * The PendingIntent is a broadcast with request code 0, as the one that cancels it.
 */
public class PingManager {
    public static final String TAG = "lorlator-ping";
    private static final long PING_INTERVAL = 4 * 60 * 1000;

    private static final PingManager sInstance = new PingManager();

    public static PingManager getInstance() {
        return sInstance;
    }

    public void registerPing(boolean firstPing, Intent intent, Context context) {
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set() with an equal PendingIntent replaces the pending alarm, so one ping is ever due.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PING_INTERVAL, sender);
    }
}
