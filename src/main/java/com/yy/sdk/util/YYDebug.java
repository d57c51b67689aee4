/*
 * Holds debug flags; when the mutable DEBUG flag is on, dumpStack logs a label and then every
 * frame of the calling thread's stack.
 */
package com.yy.sdk.util;

import android.content.Context;

public final class YYDebug {
    public static final boolean RELEASE_VER = true;
    public static boolean DEBUG = false;

    private static final int NOTIFY_ID_CONNECTION = "YYDebug".hashCode();
    private static int sLastUid = -1;
    private static boolean sLastConnected = false;


    public static void updateConnNotification(Context cxt, int uid, boolean connected) {
    }

    public static void hideConnNotification(Context cxt) {
    }

    /**
     * Logs the current thread's stack trace when DEBUG is on.
     */
    public static void dumpStack(String tag, Object env) {
        if (DEBUG) {
            Log.d(tag, "dumping stack for:" + env);

            // The logged trace also includes this method's own frames above its caller.
            for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
                Log.d(tag, el.toString());
            }
        }
    }
}
