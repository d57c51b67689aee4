// Stand-in for microlog4android (com.google.code.microlog4android), which no registry serves:
// writes each message as a line to a file; a relative file name is taken under the external
// storage directory. Messages that come while the file is closed are dropped.
package com.google.code.microlog4android.appender;

import android.os.Environment;

import com.google.code.microlog4android.Level;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileAppender implements Appender {
    private String mFileName = "microlog.txt";
    private boolean mAppend;
    private PrintWriter mWriter;

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setAppend(boolean append) {
        mAppend = append;
    }

    @Override
    public synchronized void open() throws IOException {
        File file = new File(mFileName);
        if (!file.isAbsolute()) {
            file = new File(Environment.getExternalStorageDirectory(), mFileName);
        }
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        mWriter = new PrintWriter(new FileWriter(file, mAppend));
    }

    @Override
    public synchronized void close() throws IOException {
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
    }

    @Override
    public synchronized void doLog(String clientID, Level level, Object message, Throwable t) {
        if (mWriter == null) {
            return;
        }
        mWriter.println(clientID + " " + level + " " + message + (t == null ? "" : " " + t));
        mWriter.flush();
    }
}
