/*
 * Queues log entries and writes them to a text file per day through a microlog4android logger,
 * using a serialized background processor. When the SD card is busy or full, entries go to
 * Android's log instead. initialize must run first: it configures microlog with file and logcat
 * appenders, replaces the shared processor and sets the log directory. Every log call adds its
 * entry to one shared synchronized list and schedules a task that drains the whole list, so a task
 * may write entries queued by other calls or instances. On the first write after a day change,
 * files older than the retention period are deleted.
 */
package com.miui.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.config.PropertyConfigurator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class MiLiaoDebugLog implements LoggerInterface {

    private static final String TAG = MiLiaoDebugLog.class.getName();
    /**
     * The root of log in the external storage.
     */
    public String LOG_ROOT;
    public static final String OLD_FILENAME_PATTERN = "[0-9]{1,2}\\.txt";

    /**
     * SimpleDateFormat is not thread-safe, so log locks on this formatter while building each
     * timestamp.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss aaa");
    /**
     * Gives the day key used for file names, and is also used to parse existing file names back
     * into dates for pruning.
     */
    private static SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The logger, processor, directory and last day are static, so all instances share them and
     * the last initialize wins.
     */
    private static Logger sLogger;
    private static SerializedAsyncTaskProcessor mAsyncProcessor;
    private static File sLogDir;
    /**
     * Day of the last pruning pass. It starts null, so the first write into an existing directory
     * always prunes.
     */
    private static String sToday;

    private Context mContext;
    private String mTag;
    /**
     * Uptime of the last re-initialization attempt made by log. It limits retries to one per ten
     * seconds.
     */
    private long mLastInitTime;
    /**
     * Retention in days. It is static, so setting it through any instance changes it for all of
     * them.
     */
    private static int EFFECTIVE_DAY = 7;

    private static List<LogInfo> logs = Collections.synchronizedList(new ArrayList<LogInfo>());

    public void setEffectiveDay(int effectiveDay) {
        EFFECTIVE_DAY = effectiveDay;
    }

    public void initialize(Context context, String rootPath, String tag) {
        initialize(context, rootPath, EFFECTIVE_DAY, tag);
    }
    
    public void initialize(Context context, String rootPath, int effectiveDay, String tag) {
        // Falls back to the given context when getApplicationContext returns null.
        mContext = context.getApplicationContext();
        LOG_ROOT = rootPath;
        EFFECTIVE_DAY = effectiveDay;
        // Tag, root and retention are stored even when the resource check below fails. In that
        // case the logger, processor and directory keep their earlier values.
        mTag = tag;

        if (mContext == null) {
            mContext = context;
        }

        if (mContext.getResources() != null) {
            PropertyConfigurator config = PropertyConfigurator.getConfigurator(mContext);
            Properties properties = new Properties();
            properties.put("microlog.level", "DEBUG");
            properties.put("microlog.appender", "FileAppender,LogCatAppender");
            properties.put("microlog.formatter", "SimpleFormatter");
            // startConfiguration is reached by reflection and matched by the runtime class
            // Properties. If it is not found, the failure is only printed.
            callPrivateMethod(config, "startConfiguration", properties);
            sLogger = LoggerFactory.getLogger();
	     sLogger.setClientID(tag);
            if (mAsyncProcessor != null) {
                mAsyncProcessor.destroy();
            }
            // A repeated initialize swaps in a new shared processor, so tasks scheduled afterwards
            // run on the new one.
            mAsyncProcessor = new SerializedAsyncTaskProcessor(true);

            sLogDir = new File(Environment.getExternalStorageDirectory(), LOG_ROOT);
        }
    }

    /**
     * Looks up the method only among obj's own declared methods, with parameter types taken from
     * each argument's runtime class. A method declared with a supertype or primitive parameter is
     * therefore not found. Null or empty params look up a no-argument method. Any failure,
     * including a null argument, is printed and null is returned.
     */
    public static Object callPrivateMethod(Object obj, String methodName, Object... params) {
        Object o = null;
        try {
            Class[] paramsClass = null;
            if (params != null && params.length > 0) {
                paramsClass = new Class[params.length];
                for (int i = 0; i < paramsClass.length; i++)
                    paramsClass[i] = params[i].getClass();
            }
            Method method = obj.getClass().getDeclaredMethod(methodName, paramsClass);
            if (method != null) {
                method.setAccessible(true);
                o = method.invoke(obj, params);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return o;
    }

    /**
     * Requires a prior initialize that created the processor, because the static field is
     * otherwise null.
     */
    public static void destory() {
        mAsyncProcessor.destroy();
    }

    /**
     * Appends the throwable's stack trace to the text and prefixes a timestamp: text "x" without a
     * throwable becomes the timestamp, a space, then "x". The throwable is also kept in the entry
     * and passed to the output call.
     */
    public void log(int level, String text, Throwable t) {
        if (t != null) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            t.printStackTrace(printWriter);

            StringBuilder textBuilder = new StringBuilder(text);
            textBuilder.append("\n");
            textBuilder.append(result.toString());
            text = textBuilder.toString();
        }

        String timestamp;
        synchronized (dateFormatter) {
            timestamp = dateFormatter.format(new Date());
        }
        LogInfo logInfo = new LogInfo(level, String.format("%1$s %2$s",
                timestamp, text), t);

        // Without a processor, it retries initialize at most once per ten seconds of uptime. If
        // the processor is still missing, the entry goes straight to Android's log.
        if (mAsyncProcessor == null) {
            // Try re-initialize
            long time = SystemClock.elapsedRealtime();
            if (Math.abs(time - mLastInitTime) > 10 * 1000) {
                mLastInitTime = time;
                initialize(mContext, LOG_ROOT, EFFECTIVE_DAY, mTag);
            }
            if (mAsyncProcessor == null) {
                printLog(logInfo, false);
                return;
            }
        }

        // The entry is queued before the task is scheduled, so some task always finds it. An
        // earlier task may already have drained it, leaving this task with an empty list.
        logs.add(logInfo);

        mAsyncProcessor.addNewTask(new SerializedAsyncTaskProcessor.SerializedAsyncTask() {
            @Override
            public void process() {
                if (logs.isEmpty()) {
                    return;
                }

                try {
                    // don't print log to file if sdcard is full or read only
                    if ((!SDCardUtils.isSDCardBusy()) && (!SDCardUtils.isSDCardFull())) {
                        try {
                            // now is captured once and shared by the pruning filter, so all files
                            // are aged against the same instant.
                            long now = System.currentTimeMillis();
                            String today = mFormatter.format(new Date(now));
                            // Pruning runs only on a day change and only if the directory already
                            // exists. Otherwise mkdirs creates the directory, and pruning waits
                            // for a later task.
                            if (sLogDir.isDirectory() && !today.equals(sToday)) {
                                // The day has changed
                                sToday = today;

                                // Delete the old logs
                                File[] oldFiles = sLogDir.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        if (filename.endsWith(".txt")) {
                                            try {
                                                // With a retention of 7, a file whose name parses to
                                                // more than 7 × 86,400,000 ms before now is deleted.
                                                // Names that are not .txt or do not parse as a day
                                                // are kept.
                                                long time = mFormatter.parse(
                                                        filename.substring(0,
                                                                filename.length() - 4)).getTime();
                                                if ((now - time) > 24 * 60 * 60 * 1000L
                                                        * EFFECTIVE_DAY) {
                                                    return true;
                                                }
                                            } catch (ParseException e) {
                                            }
                                        }

                                        return false;
                                    }
                                });
                                if (oldFiles != null) {
                                    for (File file : oldFiles) {
                                        file.delete();
                                    }
                                }

                                // Device info is written to Android's log once per day change.
                                Log.i(TAG, getDeviceInfo(mContext));
                            } else {
                                // Make sure the log directory exists
                                sLogDir.mkdirs();
                            }

                            // The appender's file name is LOG_ROOT directly followed by the day
                            // and ".txt".
                            String newFileName = LOG_ROOT + today + ".txt";

                            // Relies on appender 0 being the FileAppender, which matches the order
                            // in the configured appender list.
                            FileAppender fa = (FileAppender) sLogger.getAppender(0);
                            fa.setFileName(newFileName);
                            fa.setAppend(true);
                            fa.open();

                            // Drains every pending entry, including ones queued by other calls.
                            // The finally block closes the file even if a print throws.
                            try {
                                while (!logs.isEmpty()) {
                                    printLog(logs.remove(0), true);
                                }
                            } finally {
                                fa.close();
                            }
                        } catch (Exception e) {
                            // A failure here leaves the rest of the queued entries for the next
                            // task.
                            Log.e(mTag, null, e);
                        }
                    } else {
                        // When the card cannot be written, pending entries still go to Android's
                        // log, so the list does not keep growing.
                        while (!logs.isEmpty()) {
                            printLog(logs.remove(0), false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Maps level codes 0 to info, 1 to debug, 2 to warn, 4 to error and 5 to fatal. Any other
     * value, 3 included, is logged as info. On the Android path, fatal goes to the error log.
     */
    private void printLog(LogInfo logInfo, boolean isSaveToFile) {
        switch (logInfo.level) {
            case 1:
                if (isSaveToFile) {
                    sLogger.debug(logInfo.text, logInfo.throwable);
                } else {
                    Log.d(mTag, logInfo.text, logInfo.throwable);
                }
                break;
            case 4:
                if (isSaveToFile) {
                    sLogger.error(logInfo.text, logInfo.throwable);
                } else {
                    Log.e(mTag, logInfo.text, logInfo.throwable);
                }
                break;
            case 5:
                if (isSaveToFile) {
                    sLogger.fatal(logInfo.text, logInfo.throwable);
                } else {
                    Log.e(mTag, logInfo.text, logInfo.throwable);
                }
                break;
            case 0:
                if (isSaveToFile) {
                    sLogger.info(logInfo.text, logInfo.throwable);
                } else {
                    Log.i(mTag, logInfo.text, logInfo.throwable);
                }
                break;
            case 2:
                if (isSaveToFile) {
                    sLogger.warn(logInfo.text, logInfo.throwable);
                } else {
                    Log.w(mTag, logInfo.text, logInfo.throwable);
                }
                break;
            default:
                if (isSaveToFile) {
                    sLogger.info(logInfo.text, logInfo.throwable);
                } else {
                    Log.i(mTag, logInfo.text, logInfo.throwable);
                }

                break;
        }
    }

    /**
     * Being an inner class, each entry also holds a reference to the instance that created it.
     */
    class LogInfo {
        public int level;
        public String text;
        public Throwable throwable;

        LogInfo(int level, String text, Throwable throwable) {
            this.level = level;
            this.text = text;
            this.throwable = throwable;
        }
    }

    /**
     * Builds one comma-separated line from the device model, OS release, incremental build and
     * this package's versionName. Returns null if the package lookup fails.
     */
    protected static String getDeviceInfo(Context context) {
        String content = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            content = String.format("Devices info: Model is %s", android.os.Build.MODEL);
            content = String.format("%s, platform is %s", content, Build.VERSION.RELEASE);
            content = String.format("%s, build_version is %s", content, Build.VERSION.INCREMENTAL);
            content = String.format("%s, MiHome version is %s", content, info.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }

        return content;
    }

    @Override
    public void log(int lever, String content) {
        // Same as the three-argument form with no throwable, so no stack trace is appended.
        log(lever, content, null);
    }

    @Override
    public void setTag(String tag) {
        // Changes only the tag used for Android's log, not the client ID that initialize gave the
        // shared logger.
        mTag = tag;
    }
}
