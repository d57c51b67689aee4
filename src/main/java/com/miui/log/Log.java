package com.miui.log;

import android.content.Context;

import com.miui.voip.base.GlobalManager;

/**
 * The app's log. Until init() runs every message goes to logcat under its tag and level. init()
 * may run again whenever the debug mode changes and follows GlobalManager.isDebug(): in debug
 * mode messages go to the daily file log (MiLiaoDebugLog, which also writes them to logcat) and
 * crashes are written to the fc log (XMExceptionHandler); otherwise they go to logcat through
 * DefaultAndroidLogger.
 */
public class Log {
    private static final String TAG = "MiuiVoip";

    /**
     * The level codes that LoggerInterface takes; verbose has none of its own and is written as
     * info.
     */
    private static final int INFO = 0;
    private static final int DEBUG = 1;
    private static final int WARN = 2;
    private static final int VERBOSE = 3;
    private static final int ERROR = 4;

    private static volatile LoggerInterface sLogger;

    public static synchronized void init() {
        Context context = GlobalManager.getAppContext();
        if (GlobalManager.isDebug()) {
            if (!(sLogger instanceof MiLiaoDebugLog)) {
                MiLiaoDebugLog debugLog = new MiLiaoDebugLog();
                debugLog.initialize(context, XMExceptionHandler.LOG_DEBUG_PATH, TAG);
                sLogger = debugLog;
            }
            XMExceptionHandler.registerExceptionHandler(context, false);
        } else if (!(sLogger instanceof DefaultAndroidLogger)) {
            boolean wasDebug = sLogger instanceof MiLiaoDebugLog;
            sLogger = new DefaultAndroidLogger();
            if (wasDebug) {
                MiLiaoDebugLog.destory();
            }
        }
    }

    public static void v(String tag, String msg) {
        LoggerInterface logger = sLogger;
        if (logger == null) {
            android.util.Log.v(tag, msg);
        } else {
            logger.log(VERBOSE, tag + ": " + msg);
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        LoggerInterface logger = sLogger;
        if (logger == null) {
            android.util.Log.d(tag, msg, t);
        } else {
            logger.log(DEBUG, tag + ": " + msg, t);
        }
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable t) {
        LoggerInterface logger = sLogger;
        if (logger == null) {
            android.util.Log.i(tag, msg, t);
        } else {
            logger.log(INFO, tag + ": " + msg, t);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        LoggerInterface logger = sLogger;
        if (logger == null) {
            android.util.Log.w(tag, msg, t);
        } else {
            logger.log(WARN, tag + ": " + msg, t);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        LoggerInterface logger = sLogger;
        if (logger == null) {
            android.util.Log.e(tag, msg, t);
        } else {
            logger.log(ERROR, tag + ": " + msg, t);
        }
    }

    public static void e(String tag, Throwable t) {
        e(tag, t == null ? null : t.getMessage(), t);
    }
}
