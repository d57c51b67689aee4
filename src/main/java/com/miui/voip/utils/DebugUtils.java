/*
 * Debug-only hooks. Stetho setup and the recording of debug messages happen only when
 * GlobalManager.isDebug() is true. LeakCanary watching needs an alpha build plus its own setting.
 * Each message is time-stamped on the caller's thread and then inserted through the serial
 * database thread, so inserts keep their posting order.
 */
package com.miui.voip.utils;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.dao.DebugMsg;
import com.miui.voip.database.DBManager;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class DebugUtils {
    static final String TAG = DebugUtils.class.getSimpleName();

    public static void initStetho() {
        if (GlobalManager.isDebug()) {
            Stetho.initializeWithDefaults(GlobalManager.getAppContext());
        }
    }

    public static void addMsg(int type, String msg) {
        if (GlobalManager.isDebug()) {
            // The timestamp is taken before posting, so the stored time is when addMsg was called,
            // not when the insert ran.
            final long time = System.currentTimeMillis();
            final DebugMsg debugMsg = new DebugMsg(time, type, msg);
            ThreadUtils.postOnDbSerial(new Runnable() {
                @Override
                public void run() {
                    DBManager.getDebugMsgDao().insert(debugMsg);
                }
            });
        }
    }

    /**
     * Each call records two rows, one for each DebugMsgType.
     */
    public static void startMsg() {
        DebugUtils.addMsg(DebugMsgType.ENGINE, "Start");
        DebugUtils.addMsg(DebugMsgType.PERFORMANCE, "Start");
    }

    public static void stopMsg() {
        DebugUtils.addMsg(DebugMsgType.ENGINE, "Stop");
        DebugUtils.addMsg(DebugMsgType.PERFORMANCE, "Stop");
    }

    static boolean isEnableLeakCanary() {
        return GlobalManager.isAlphaVersion() && MiuiVoipSettings.BasicSettings.isLeakCanaryEnabled();
    }

    /**
     * Created on the first watch call that passes the check, then reused.
     */
    static RefWatcher sRefWatcher;

    public static void watch(Object obj) {

        if(isEnableLeakCanary()) {
            Log.i(TAG, "leak " + "watch: " + obj.getClass().getSimpleName());
            if (sRefWatcher == null) {
                // The cast requires the application context to be an Application instance.
                sRefWatcher = LeakCanary.install((Application) GlobalManager.getAppContext());
            }
            sRefWatcher.watch(obj);
        }
    }

    public static class DebugMsgType {
        public static final int PERFORMANCE = 0;
        public static final int ENGINE = 1;
    }
}
