/*
 * Reports build and app identity. Fixed values come from Build, MIUI system properties come from
 * SystemProperties, and the app's PackageInfo and versionName come from the application context
 * held by GlobalManager. getMiuiBuildModel joins the device model with a release-channel tag and
 * the app version.
 */
package com.miui.voip.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.miui.voip.base.GlobalManager;

import miui.os.SystemProperties;

public class BuildModeUtils {
    private static final String TAG = BuildModeUtils.class.getSimpleName();

    public static String getMiuiVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getMainVersion() {
        return SystemProperties.get("ro.miui.ui.version.name");
    }

    public static String getMiuiModel() {
        return SystemProperties.get("ro.product.mod_device");
    }

    public static String getDeviceModel() {
        return SystemProperties.get("ro.product.model");
    }

    /**
     * Returns null when the lookup throws NameNotFoundException, so callers must check for null
     * before reading fields.
     */
    public static PackageInfo getPackageInfo() {
        PackageManager packageManager = null;
        PackageInfo packInfo = null;
        packageManager = GlobalManager.getAppContext().getPackageManager();
        try {
            packInfo = packageManager.getPackageInfo(GlobalManager.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    /**
     * Returns "" instead of null on lookup failure, so getMiuiBuildModel would then end with a
     * bare tag such as "X_dev_".
     */
    public static String getAppVersion() {
        String version = "";
        try {
            version = GlobalManager.getAppContext().getPackageManager().getPackageInfo(GlobalManager.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The flags are checked in the order alpha, dev, stable, so the first true one wins. For
     * example, model "X" with versionName "1.2" on an alpha build gives "X_alpha_1.2". With no
     * flag set, only Build.MODEL is returned.
     */
    public static String getMiuiBuildModel() {
        if (GlobalManager.isAlphaVersion()) {
            return Build.MODEL + "_alpha_" + BuildModeUtils.getAppVersion();
        }
        if (GlobalManager.isDevelopmentVersion()) {
            return Build.MODEL + "_dev_" + BuildModeUtils.getAppVersion();
        }
        if (GlobalManager.isStableVersion()) {
            return Build.MODEL + "_stable_" + BuildModeUtils.getAppVersion();
        }
        return Build.MODEL;
    }

    public static boolean isAndroidL() {
        // SDK_INT > 20 means API level 21 or newer.
        return Build.VERSION.SDK_INT > 20;
    }

    public static boolean isAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
