/*
 * When an uncaught exception arrives, it passes the thread and exception to
 * XMExceptionHandler.handlerException, waits one second, and then hands the exception to the
 * wrapped handler if one was supplied. On the main looper thread this sequence runs on a new
 * thread. On any other thread it runs inline.
 */
package com.miui.log;

import android.os.Looper;

class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    protected static final String TAG = "DefaultExceptionHandler";

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public DefaultExceptionHandler() {
        // With no wrapped handler, nothing is called after the one-second pause.
        mDefaultHandler = null;
    }

    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        mDefaultHandler = handler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                XMExceptionHandler.handlerException(thread, ex);
                //休眠一秒关闭
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "error : ", e);
                }
                if (mDefaultHandler != null) {
                    mDefaultHandler.uncaughtException(thread, ex);
                }
            }
        };
        
        // On the main thread, the handling and the one-second sleep move to a new thread. On other
        // threads they run directly on the crashing thread.
        if (isUiThread()) {
            new Thread(r).start();
        } else {
            r.run();
        }
    }

    /**
     * Returns true only when the calling thread's looper is the main looper. A thread without a
     * looper gives null, which never equals the main looper.
     */
    public static boolean isUiThread() {
        Looper current = Looper.myLooper();
        Looper ui = Looper.getMainLooper();
        boolean isUiThread = ui.equals(current);
        return isUiThread;
    }
}
