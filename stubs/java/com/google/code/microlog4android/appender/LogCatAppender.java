// Stand-in for microlog4android (com.google.code.microlog4android), which no registry serves:
// writes each message to logcat, tagged with the client id, at the priority of its level.
package com.google.code.microlog4android.appender;

import android.util.Log;

import com.google.code.microlog4android.Level;

public class LogCatAppender implements Appender {

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void doLog(String clientID, Level level, Object message, Throwable t) {
        String text = String.valueOf(message);
        switch (level) {
            case DEBUG:
                Log.d(clientID, text, t);
                break;
            case INFO:
                Log.i(clientID, text, t);
                break;
            case WARN:
                Log.w(clientID, text, t);
                break;
            default:
                Log.e(clientID, text, t);
                break;
        }
    }
}
