// Stand-in for microlog4android (com.google.code.microlog4android), which no registry serves:
// where a logger's messages go.
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;

import java.io.IOException;

public interface Appender {
    void open() throws IOException;

    void close() throws IOException;

    void doLog(String clientID, Level level, Object message, Throwable t);
}
