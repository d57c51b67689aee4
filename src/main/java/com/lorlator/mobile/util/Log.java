package com.lorlator.mobile.util;

/**
 * Logging of the media SDK, to logcat. Verbose and debug lines are written only while debug is
 * enabled (YYVideoInterface.enableDebug turns it on and off); the other levels are always written.
 */
public class Log {
    private static volatile boolean sDebugEnabled = false;

    public static void enableDebug(boolean enable) {
        sDebugEnabled = enable;
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    public static void v(String tag, String msg) {
        if (sDebugEnabled) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sDebugEnabled) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        android.util.Log.wtf(tag, msg);
    }
}
