// Stand-in for microlog4android (com.google.code.microlog4android), which no registry serves:
// a logger that hands each message at or above its level to every appender, in their order.
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.Appender;

import java.util.ArrayList;
import java.util.List;

public class Logger {
    private final List<Appender> mAppenders = new ArrayList<Appender>();
    private Level mLevel = Level.DEBUG;
    private String mClientID = "";

    public void setClientID(String clientID) {
        mClientID = clientID;
    }

    public void setLevel(Level level) {
        mLevel = level;
    }

    public synchronized void addAppender(Appender appender) {
        mAppenders.add(appender);
    }

    public synchronized void removeAllAppenders() {
        mAppenders.clear();
    }

    public synchronized Appender getAppender(int index) {
        return mAppenders.get(index);
    }

    public void debug(Object message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    public void info(Object message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void error(Object message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    public void fatal(Object message, Throwable t) {
        log(Level.FATAL, message, t);
    }

    private synchronized void log(Level level, Object message, Throwable t) {
        if (level.compareTo(mLevel) < 0) {
            return;
        }
        for (Appender appender : mAppenders) {
            appender.doLog(mClientID, level, message, t);
        }
    }
}
