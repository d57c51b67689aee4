/*
 * Produces a per-app device identifier by hashing a raw id together with the package name. The raw
 * id is picked once per process and kept in a static. getDeviceId tries the stored file first,
 * then IMEI, then Wi-Fi MAC, then a random UUID. It saves any newly picked value so later runs
 * reuse it. save and load write and read that single line through Utils.getPersistentFile.
 */
package com.yy.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

public class DeviceId {
    private static final String FILE_NAME = "deviceId";
    private static String sDeviceId;

    static {
        sDeviceId = "";
    }

    public static String get(Context context) {
        // Appending the package name means two apps on one device hash different input from the
        // same raw id, e.g. raw "abc" in package "p" hashes "abcp".
        return Utils.md5(getDeviceId(context) + context.getPackageName());
    }

    // Falls back from the persisted id to IMEI, then Wi-Fi MAC, then a random UUID.
    private static String getDeviceId(Context context) {
        // The static starts as "" rather than null, and isEmpty treats both alike, so the empty
        // start and a null from load take the same path.
        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        }
        // load returns null when the file is missing or cannot be read, which falls through to the
        // IMEI step.
        sDeviceId = load(context);
        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        }
        sDeviceId = DeviceInfo.imei(context);
        if (!TextUtils.isEmpty(sDeviceId)) {
            save(context, sDeviceId);
            return sDeviceId;
        }
        sDeviceId = DeviceInfo.wifiMac(context);
        if (!TextUtils.isEmpty(sDeviceId)) {
            save(context, sDeviceId);
            return sDeviceId;
        }
        sDeviceId = UUID.randomUUID().toString();
        if (TextUtils.isEmpty(sDeviceId)) {
            Log.e(Log.TAG_SVC, "fail to generate deviceId");
            return sDeviceId;
        }
        save(context, sDeviceId);
        return sDeviceId;
    }

    public static void save(Context context, String value) {
        PrintWriter printWriter = null;
        File file = Utils.getPersistentFile(context, FILE_NAME);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // PrintWriter(File) truncates an existing file, so a saved id replaces the old one
            // instead of being appended.
            printWriter = new PrintWriter(file);
            // println adds a line separator that readLine in load strips, so a saved value loads
            // back as the same string.
            printWriter.println(value);
            printWriter.flush();
        } catch (IOException e) {
            Log.w(Log.TAG_SVC, "save device id failed", e);
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    public static String load(Context context) {
        File file = Utils.getPersistentFile(context, FILE_NAME);
        String result = null;
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                // Only the first line is read; anything after it is ignored.
                result = reader.readLine();
            } catch (IOException e) {
                Log.w(Log.TAG_SVC, "load device id failed", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }
}
