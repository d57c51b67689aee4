package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/**
 * Stand-in for the Xiaomi push SDK's Logger: where the SDK writes its log.
 */
public class Logger {
    private static LoggerInterface sLogger;

    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }

    static void log(String content) {
        LoggerInterface logger = sLogger;
        if (logger != null) {
            logger.log(content);
        }
    }
}
