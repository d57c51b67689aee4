package com.lorlator.mobile.audio;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent key/value store of the media SDK's device tuning (SdkEnvironment.ConfigList). It is
 * kept in the file FILE_NAME under SdkEnvironment.appFilesDir, read on the first use and written
 * on every put. While appFilesDir is empty it lives in memory only.
 */
public class LorlaTorData {
    private static final String TAG = "yy-media";
    static final String FILE_NAME = "lorlator_data";

    private static LorlaTorData sInstance = null;

    private final Map<String, byte[]> mData = new HashMap<String, byte[]>();
    private File mFile = null;

    public static synchronized LorlaTorData inst() {
        if (sInstance == null) {
            sInstance = new LorlaTorData();
        }
        sInstance.attach();
        return sInstance;
    }

    /**
     * Binds the store to its file once appFilesDir is known, merging what the file holds under
     * what was put before.
     */
    private synchronized void attach() {
        if (mFile != null || SdkEnvironment.appFilesDir == null || SdkEnvironment.appFilesDir.length() == 0) {
            return;
        }
        mFile = new File(SdkEnvironment.appFilesDir, FILE_NAME);
        if (!mFile.exists()) {
            return;
        }
        Map<String, byte[]> stored = new HashMap<String, byte[]>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(mFile))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                stored.put(key, value);
            }
        } catch (IOException e) {
            Log.e(TAG, "read " + mFile + " failed", e);
            return;
        }
        stored.putAll(mData);
        mData.clear();
        mData.putAll(stored);
    }

    /**
     * null when the key was never put.
     */
    public synchronized byte[] get(String key) {
        return mData.get(key);
    }

    public synchronized void put(String key, byte[] value) {
        mData.put(key, value);
        if (mFile == null) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mFile))) {
            out.writeInt(mData.size());
            for (Map.Entry<String, byte[]> e : mData.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + mFile + " failed", e);
        }
    }
}
