package com.miui.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs its tasks one at a time, in the order they were added, on one background thread.
 */
public class SerializedAsyncTaskProcessor {
    private final ExecutorService mExecutor;

    /**
     * @param daemon whether the background thread is a daemon thread, which does not keep the
     *            process alive.
     */
    public SerializedAsyncTaskProcessor(final boolean daemon) {
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SerializedAsyncTaskProcessor");
                thread.setDaemon(daemon);
                return thread;
            }
        });
    }

    /**
     * Tasks added after destroy() are dropped.
     */
    public synchronized void addNewTask(final SerializedAsyncTask task) {
        if (mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                task.process();
            }
        });
    }

    /**
     * The tasks already added still run; then the thread ends.
     */
    public synchronized void destroy() {
        mExecutor.shutdown();
    }

    public interface SerializedAsyncTask {
        void process();
    }
}
