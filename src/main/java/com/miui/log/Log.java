package com.miui.log;

import android.content.Context;

import com.miui.voip.base.GlobalManager;

/**
 * The app's log: every message goes to logcat under its tag and level. In debug mode
 * (GlobalManager.isDebug) each message also goes to the daily file log under the log folder
 * (MiLiaoDebugLog, XMExceptionHandler.LOG_DEBUG_PATH), and crashes are written under the log's fc
 * folder (XMExceptionHandler). It works before init(), as logcat alone; init() reads the debug
 * mode again.
 */
public class Log {
    /**
     * The file log's own tag. Its own messages go to logcat alone, so that a failed write does
     * not queue itself again.
     */
    private static final String FILE_LOG_TAG = "MiuiVoip";

    private static volatile LoggerInterface sFileLog;

    public static synchronized void init() {
        Context context = GlobalManager.getAppContext();
        if (context != null && GlobalManager.isDebug()) {
            if (sFileLog == null) {
                MiLiaoDebugLog fileLog = new MiLiaoDebugLog();
                fileLog.initialize(context, XMExceptionHandler.LOG_DEBUG_PATH, FILE_LOG_TAG);
                sFileLog = fileLog;
            }
            XMExceptionHandler.registerExceptionHandler(context, false);
        } else {
            sFileLog = null;
        }
    }

    /** Levels as LoggerInterface reads them: 0 info, 1 debug, 2 warn, 4 error. */
    private static void toFile(int level, String tag, String msg, Throwable t) {
        LoggerInterface fileLog = sFileLog;
        if (fileLog != null && !FILE_LOG_TAG.equals(tag)) {
            fileLog.log(level, tag + ": " + msg, t);
        }
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        toFile(1, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        toFile(1, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, msg, t);
        toFile(1, tag, msg, t);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        toFile(0, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable t) {
        android.util.Log.i(tag, msg, t);
        toFile(0, tag, msg, t);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        toFile(2, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
        toFile(2, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        toFile(4, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
        toFile(4, tag, msg, t);
    }

    public static void e(String tag, Throwable t) {
        e(tag, t == null ? null : t.getMessage(), t);
    }
}
