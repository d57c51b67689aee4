/*
 * Reads phone type, IMEI and Wi-Fi MAC from the telephony and Wi-Fi system services and caches
 * them in statics. Each public getter calls initData first, and the services are queried again
 * only while sInited is still false. The MAC is stored with its colons removed.
 */
package com.yy.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfo {
    private static String sIMEI;
    private static boolean sInited;
    private static int sPhoneType;
    private static String sWifiMac;

    static {
        sPhoneType = 0;
        sIMEI = "";
        sWifiMac = "";
    }

    private static void initData(Context context) {
        if (!sInited) {
            synchronized (DeviceInfo.class) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
                sPhoneType = tm.getPhoneType();
                // getDeviceId can return null, which replaces the "" default; DeviceId guards with
                // isEmpty, so it copes with either value.
                sIMEI = tm.getDeviceId();
                WifiManager wifi = (WifiManager) context.getSystemService("wifi");
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    String wifiMac = info.getMacAddress();
                    if (!TextUtils.isEmpty(wifiMac)) {
                        // For example "aa:bb:cc:dd:ee:ff" is stored as "aabbccddeeff".
                        sWifiMac = wifiMac.replaceAll(":", "");
                    }
                }
                // The flag is set only after every read has returned, so if a service call throws,
                // the next getter call runs initData again.
                sInited = true;
            }
        }
    }

    public static int phoneType(Context context) {
        initData(context);
        return sPhoneType;
    }

    public static String imei(Context context) {
        initData(context);
        return sIMEI;
    }

    public static String wifiMac(Context context) {
        initData(context);
        return sWifiMac;
    }
}
