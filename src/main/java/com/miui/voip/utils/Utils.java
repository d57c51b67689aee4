/*
 * Reads the app's own versionCode through the package manager of the application context that
 * GlobalManager holds.
 */
package com.miui.voip.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * The app's versionCode from its manifest, or 0 when the package cannot be read.
     */
    public static int getVersionCode() {
        Context context = GlobalManager.getAppContext();
        try {
            // Flags 0 ask for no extra package data, since only versionCode is read from the
            // result.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionCode", e);
            return 0;
        }
    }
}
