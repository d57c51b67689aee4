/*
 * Sends Runnables to the main thread or to one of three executors, and checks which thread is
 * running. General work shares a four-thread pool. postOnSerial and postOnDbSerial each use their
 * own single-thread pool, so tasks on either one run one at a time in the order they were
 * submitted.
 */
package com.miui.voip.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(4);
    private static final Executor THREAD_SERAIL_EXECUTOR = Executors.newFixedThreadPool(1);
    private static final Executor THREAD_DB_EXECUTOR= Executors.newFixedThreadPool(1);
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    public static void postOnUI(Runnable r) {
        // On the main thread the task runs inline and finishes before this method returns; from
        // any other thread it is queued to the main Looper.
        if (isUiThread()) {
            r.run();
        } else {
            UI_HANDLER.post(r);
        }
    }

    public static void postDelayOnUI(Runnable r, long delayMillis) {
        // Always queued, even when the caller is already on the main thread.
        UI_HANDLER.postDelayed(r, delayMillis);
    }

    public static void postOnWorker(Runnable r) {
        THREAD_POOL_EXECUTOR.execute(r);
    }

    public static void postOnSerial(Runnable r) {
        THREAD_SERAIL_EXECUTOR.execute(r);
    }

    public static void postOnDbSerial(Runnable r) {
        THREAD_DB_EXECUTOR.execute(r);
    }

    public static void ensureUiThread() {
        if (!isUiThread()) {
            throw new IllegalStateException("ensureUiThread: thread check failed");
        }
    }

    public static void ensureNonUiThread() {
        if (isUiThread()){
            throw new IllegalStateException("ensureNonUiThread: thread check failed");
        }
    }

    public static boolean isUiThread() {
        // Compares the main Looper with the calling thread's Looper; a thread without a Looper
        // gets null here and counts as non-UI.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }
}
