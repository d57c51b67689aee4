/*
 * Keeps a bounded first-in-first-out history of up to ten HistoryItem entries and persists the
 * whole queue as one Java-serialized blob in a per-app file. Callers push new items at the tail,
 * read and drop items at the head, and use save and load to carry the queue across process
 * restarts. The instance methods synchronize on the queue object, while load synchronizes on the
 * class, so the two use different monitors.
 */
package com.yy.sdk.stat;

import android.content.Context;

import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

public class HistoryQueue implements Serializable {
    /**
     * Cap on stored items; once this many are held, push evicts the oldest entry.
     */
    private static final int MAX_SAVED_COUNT = 10;
    private static final String FILE_NAME = "yy_stat_history";
    private static final String TAG = "lorlator-stat";
    private static final long serialVersionUID = 1L;

    /**
     * Oldest item at the head, newest at the tail. save serializes this list with the object, so
     * every HistoryItem must be serializable; otherwise writeObject throws and save only logs the
     * error.
     */
    private LinkedList<HistoryItem> mHistoryList = new LinkedList<HistoryItem>();

    public synchronized void push(HistoryItem item) {
        // Drops the head before appending: with ten items held, pushing an eleventh discards the
        // first and the size stays ten.
        if (mHistoryList.size() >= MAX_SAVED_COUNT)
            mHistoryList.removeFirst();
        mHistoryList.addLast(item);
    }

    public synchronized HistoryItem getFirst() {
        // LinkedList.getFirst throws NoSuchElementException on an empty list, so check isEmpty
        // first; removeFirst behaves the same way.
        return mHistoryList.getFirst();
    }

    public synchronized void removeFirst() {
        mHistoryList.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return mHistoryList.isEmpty();
    }

    public synchronized int size() {
        return mHistoryList.size();
    }
    
    public synchronized void clear() {
        mHistoryList.clear();
    }
    
    public synchronized void save(Context context) {
        ObjectOutputStream objOut = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            objOut = new ObjectOutputStream(bout);
            // Serializes this whole object, list included, into memory first, so the file is
            // written only once the bytes are complete.
            objOut.writeObject(this);
            objOut.flush();
            byte[] data = bout.toByteArray();
            File file = Utils.getPersistentFile(context, FILE_NAME);
            Utils.writeFileLocked(file, data);
            Log.i(TAG, "HistoryQueue saved item count=" + size());
        } catch (Exception ex) {
            Log.e(TAG, "HistoryQueue saving failed", ex);
        } finally {
            if (objOut != null) {
                try { objOut.close(); } catch (IOException e) { Log.w(TAG, "close call history file failed", e); }
            }
        }
    }
    
    public static synchronized HistoryQueue load(Context context) {
        File file = Utils.getPersistentFile(context, FILE_NAME);
        boolean remove = false;
        ObjectInputStream objIn = null;
        try {
            byte[] data = Utils.readFileLocked(file);
            // A null read returns null without deleting anything, unlike the error paths below.
            if (data == null) return null;
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            objIn = new ObjectInputStream(in);
            HistoryQueue q = (HistoryQueue) objIn.readObject();
            Log.i(TAG, "HistoryQueue loaded item count=" + q.size());
            return q;
        } catch (IOException e) {
            // Read and deserialization failures, including a ClassCastException from unexpected
            // content, mark the file for deletion so later loads start fresh instead of failing
            // again.
            remove = true;
            Log.d(TAG, "HistoryQueue not found when loading", e);
            return null;
        } catch (Exception ex) {
            remove = true;
            Log.e(TAG, "HistoryQueue exception", ex);
            return null;
        } finally {
            if (objIn != null) {
                try { objIn.close(); } catch (IOException e) { Log.w(TAG, "close call history file failed", e); }
            }
            // Runs after the null result has been chosen, so a corrupt file is removed on the same
            // call that reports the failure.
            if (remove && file.exists()) {
                file.delete();
            }
        }
    }
}
