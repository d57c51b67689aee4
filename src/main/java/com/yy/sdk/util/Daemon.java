/*
 * Lazily starts three background HandlerThreads, named daemon, req and notify, and hands out one
 * Handler bound to each thread's looper. Each accessor starts its thread on the first call and
 * returns the same Handler on every later call. All three lock the class object, so concurrent
 * first calls still create a single thread and Handler per queue.
 */
package com.yy.sdk.util;

import android.os.Handler;
import android.os.HandlerThread;

public class Daemon {
    private static Handler sHandler;
    private static HandlerThread sHT;
    private static Handler sNotifyHandler;
    private static HandlerThread sNotifyHT;
    private static Handler sReqHandler;
    private static HandlerThread sReqHT;

    public static synchronized Handler handler() {
        Handler handler;
        // The static synchronized modifier already holds this same Daemon.class monitor; Java
        // monitors are reentrant, so taking it again here does not block.
        synchronized (Daemon.class) {
            if (sHT == null) {
                sHT = new HandlerThread("yyvoip-daemon");
                // start() must come before getLooper(), which returns null for a thread that was
                // never started, leaving the Handler with no looper.
                sHT.start();
            }
            if (sHandler == null) {
                sHandler = new Handler(sHT.getLooper());
            }
            handler = sHandler;
        }
        return handler;
    }

    public static synchronized Handler reqHandler() {
        Handler handler;
        synchronized (Daemon.class) {
            if (sReqHT == null) {
                sReqHT = new HandlerThread("yyvoip-req");
                sReqHT.start();
            }
            if (sReqHandler == null) {
                sReqHandler = new Handler(sReqHT.getLooper());
            }
            handler = sReqHandler;
        }
        return handler;
    }

    public static synchronized Handler notifyHandler() {
        Handler handler;
        synchronized (Daemon.class) {
            if (sNotifyHT == null) {
                sNotifyHT = new HandlerThread("yyvoip-notify");
                sNotifyHT.start();
            }
            if (sNotifyHandler == null) {
                sNotifyHandler = new Handler(sNotifyHT.getLooper());
            }
            handler = sNotifyHandler;
        }
        return handler;
    }
}
