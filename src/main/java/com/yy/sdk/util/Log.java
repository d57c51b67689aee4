/*
 * Wraps com.miui.log.Log with a level filter. Each call goes through only when LOG_LEVEL is at or
 * below the threshold that method checks, or when IS_OPEN_ALL is true. The thresholds are 0 for
 * verbose, 1 for debug, 2 for info and warning, and 4 for error. The default level is 2, so
 * verbose and debug are dropped. trace skips the filter, and the TAG constants name the subsystems
 * callers log under.
 */
package com.yy.sdk.util;

public class Log {
    public static final boolean IS_OPEN_ALL;
    private static int LOG_LEVEL;
    private static final String TAG_FOR_ALL = "lorlator";
    public static final String TAG_SVC = "lorlator-svc";
    public static final String TAG_APP = "lorlator-app";
    public static final String TAG_ENGINE = "lorlator-engine";
    public static final String TAG_LINKD = "lorlator-linkd";
    public static final String TAG_QUERY = "lorlator-query";
    public static final String TAG_PUSH = "lorlator-push";
    public static final String TAG_CLOCK = "lorlator-clock";
    public static final String TAG_LBS = "lorlator-lbs";
    public static final String TAG_STAT = "lorlator-stat";
    public static final String TAG_UTIL = "lorlator-util";
    public static final String TAG_NETWORK = "lorlator-network";
    public static final String TAG_BIZ = "lorlator-biz";
    public static final String TAG_CALL = "lorlator-call";

    static {
        // IS_OPEN_ALL is fixed at class load: true in debug builds, otherwise true only if the
        // shared tag is loggable at android.util.Log.VERBOSE (value 2).
        IS_OPEN_ALL = YYDebug.DEBUG ? true : android.util.Log.isLoggable(TAG_FOR_ALL, 2);
        LOG_LEVEL = 2;
    }

    public static void setLogLevel(int level) {
        // Out-of-range values are reported and ignored, leaving the previous level. That report
        // goes through i, so it too is filtered by the current level.
        if (level < 0 || level > 5) {
            i(TAG_SVC, "invalid log level->" + level);
            return;
        }
        i(TAG_SVC, "set log level->" + level);
        // For example, level 3 silences i and w while e still prints, since 3 <= 4; level 5
        // silences everything except trace unless IS_OPEN_ALL is set.
        LOG_LEVEL = level;
    }

    public static void v(String tag, String msg) {
        if (LOG_LEVEL <= 0 || IS_OPEN_ALL) {
            com.miui.log.Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_LEVEL <= 2 || IS_OPEN_ALL) {
            com.miui.log.Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_LEVEL <= 1 || IS_OPEN_ALL) {
            com.miui.log.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL <= 1 || IS_OPEN_ALL) {
            com.miui.log.Log.d(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_LEVEL <= 2 || IS_OPEN_ALL) {
            com.miui.log.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL <= 2 || IS_OPEN_ALL) {
            com.miui.log.Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_LEVEL <= 4 || IS_OPEN_ALL) {
            com.miui.log.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL <= 4 || IS_OPEN_ALL) {
            com.miui.log.Log.e(tag, msg, tr);
        }
    }

    /**
     * This always writes at info level, whatever LOG_LEVEL or IS_OPEN_ALL hold.
     */
    public static void trace(String tag, String msg) {
        com.miui.log.Log.i(tag, msg);
    }
}
