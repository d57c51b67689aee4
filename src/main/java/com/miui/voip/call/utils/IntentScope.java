/*
 * Pins intents to a target package. PACKAGE_NAME_PHONE is fixed once at class load: the telecom
 * package above KITKAT_WATCH, the older phone package otherwise. processIntentScope sets the
 * package on a non-null intent and returns the same object, passing null through.
 */
package com.miui.voip.call.utils;

import android.content.Intent;
import android.os.Build;

public class IntentScope {
    public static String PACKAGE_NAME_PHONE;
    static
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            PACKAGE_NAME_PHONE = "com.android.server.telecom";
        } else {
            PACKAGE_NAME_PHONE = "com.android.phone";
        }
    }
    public static final String PACKAGE_NAME_MMS = "com.android.mms";

    public static Intent processIntentScope(Intent intent, String packageName) {
        if (intent != null) {
            intent.setPackage(packageName);
        }
        return intent;
    }
}
