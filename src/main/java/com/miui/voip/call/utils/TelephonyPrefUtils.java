/*
 * Reads call-related user settings (vibrate on connect or disconnect, flash on ring, stranger
 * blocking, proximity sensor) from the system phone app's shared preferences, and falls back to
 * MiuiVoipSettings when that store or the key is absent. Each public getter calls
 * getSharedPreferences afresh, so nothing is cached and every read resolves the phone package
 * context again. A key present in the phone preferences wins over the fallback.
 */
package com.miui.voip.call.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;

public class TelephonyPrefUtils {

    private static final String PHONE_PACKAGE_NAME = "com.android.phone";
    private static final String PHONE_PACKAGE_NAME_L = "com.android.server.telecom";
    private static final String PHONE_PREFERENCE_NAME = "com.android.phone_preferences";

    private static final String TAG = LogUtils.getCallTag(TelephonyPrefUtils.class);

    public static final String ENABLE_PROXIMITY_KEY = "button_enable_proximity";
    private static final String CONNECT_DISCONNECT_VIBRATE = "button_connect_disconnect_vibrate";
    private static final String FLASH_WHEN_RING = "button_flash_when_ring";
    private static final String ENABLE_ANTISPAM_STRANGE = "button_enable_antispam_strange";

    private static final int CONNECT_DISCONNECT_VIBRATE_NOMAL = 100;
    private static final boolean FLASH_WHEN_RING_DEFAULT = false;

    private static final boolean ENABLE_PROXIMITY_DEFAULT = true;
    private static final boolean ENABLE_ANTISPAM_STRANGE_DEFAULT = true;


    /**
     * Tries the com.android.phone package first and the telecom package only if that failed; if
     * neither can be loaded it logs once and returns null, which each caller treats as "use the
     * fallback".
     */
    private static SharedPreferences getSharedPreferences() {
        Context phoneContext = null;
        try {
            phoneContext = GlobalManager.getAppContext().createPackageContext(PHONE_PACKAGE_NAME,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (phoneContext == null) {
                phoneContext = GlobalManager.getAppContext().createPackageContext(
                        PHONE_PACKAGE_NAME_L, Context.CONTEXT_IGNORE_SECURITY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (phoneContext == null) {
                Log.i(TAG, "can't get phoneContext");
            }
        }
        // MODE_MULTI_PROCESS makes the returned preferences reload from disk when another process
        // has changed them, which matters because the file belongs to the phone app, not this
        // process.
        return phoneContext == null ? null : phoneContext.getSharedPreferences(
                PHONE_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
    }
    
    /**
     * Reads the vibrate type from the phone preferences, falling back to
     * MiuiVoipSettings.getVibrateKey().
     */
    public static int getConnectDisconnectVibrateType() {
        // 100 is the result whenever the chosen string cannot be parsed as an int.
        int value = CONNECT_DISCONNECT_VIBRATE_NOMAL;
        String valueString;
        SharedPreferences sp = getSharedPreferences();
        if(sp != null && sp.contains(CONNECT_DISCONNECT_VIBRATE)) {
            // The phone app stores this setting as a string, so it is read with getString and
            // parsed below; the default argument does not matter here because contains() was
            // already checked.
            valueString = sp.getString(CONNECT_DISCONNECT_VIBRATE, String.valueOf(value));
        } else {
            valueString = MiuiVoipSettings.getVibrateKey();
        }
        // Example: a stored "0" returns 0, while a null or non-numeric string such as "abc" throws
        // NumberFormatException, which is logged, and the method returns 100.
        try{
            value = Integer.parseInt(valueString);
        } catch (NumberFormatException e) {
            Log.i(TAG, "get CONNECT_DISCONNECT_VIBRATE type error", e);
        }
        return value;
    }

    public static boolean isFlashWhenRing() {
        SharedPreferences sp = getSharedPreferences();
        // Same pattern as the other boolean getters: a null store or a missing key defers to
        // MiuiVoipSettings, otherwise the phone app's stored boolean is returned.
        if (sp == null || !sp.contains(FLASH_WHEN_RING)) {
            return MiuiVoipSettings.isFlashWhenRing();
        } else {
            return sp.getBoolean(FLASH_WHEN_RING, FLASH_WHEN_RING_DEFAULT);
        }
    }

    public static boolean isAntiStrangersEnabled() {
        SharedPreferences sp = getSharedPreferences();
        if (sp == null || !sp.contains(ENABLE_ANTISPAM_STRANGE)) {
            return MiuiVoipSettings.isAntiStrangerEnabled();
        } else {
            return sp.getBoolean(ENABLE_ANTISPAM_STRANGE,
                    ENABLE_ANTISPAM_STRANGE_DEFAULT);
        }
    }

    public static boolean isProximitySensorEnable() {
        SharedPreferences sp = getSharedPreferences();
        if (sp == null || !sp.contains(ENABLE_PROXIMITY_KEY)) {
            return MiuiVoipSettings.isProximitySensorEnable();
        } else {
            return sp
                    .getBoolean(ENABLE_PROXIMITY_KEY, ENABLE_PROXIMITY_DEFAULT);
        }
    }
}
