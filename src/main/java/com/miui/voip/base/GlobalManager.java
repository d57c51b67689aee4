/*
 * Process-wide static holder for the application context and the objects derived from it, plus
 * build-type checks. init fills all four fields at once, and only another init call reassigns
 * them. Until it runs, the getters return null, and the helpers that dereference the context or
 * display metrics throw NullPointerException.
 */
package com.miui.voip.base;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.miui.voip.manager.VoipNotificationMgr;
import com.miui.voip.utils.MiuiVoipSettings;

import miui.os.Build;
import miui.telephony.TelephonyManager;

public class GlobalManager {
    /**
     * Shared suffix, so TAG below becomes GlobalManagerVoipCall.
     */
    public static final String VOIP_LOG_TAG = "VoipCall";
    private static final String TAG = GlobalManager.class.getSimpleName() + VOIP_LOG_TAG;
    private static Context sAppContext;
    private static TelephonyManager sTelephonyManager;
    private static VoipNotificationMgr sNotificationMgr;
    private static DisplayMetrics sDisplayMetrics;

    public static void init(Context context) {
        sAppContext = context;
        sTelephonyManager = TelephonyManager.getDefault();
        sNotificationMgr = VoipNotificationMgr.getInstance(context);
        // The metrics object is captured once here, and both screen-size getters read from it.
        sDisplayMetrics = context.getResources().getDisplayMetrics();
    }

    public static boolean isStableVersion() {
        return Build.IS_STABLE_VERSION;
    }

    public static boolean isAlphaVersion() {
        return Build.IS_ALPHA_BUILD;
    }

    public static boolean isDevelopmentVersion() {
        return Build.IS_DEVELOPMENT_VERSION;
    }

    /**
     * Debug mode is never on for stable builds; otherwise it follows the miui_voip_debug_mode
     * setting, read with false as its default.
     */
    public static boolean isDebug() {
        return !isStableVersion() && MiuiVoipSettings.getBoolean("miui_voip_debug_mode", false);
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static ContentResolver getContentResolver() {
        return sAppContext.getContentResolver();
    }

    public static TelephonyManager getTelephonyManager() {
        return sTelephonyManager;
    }

    public static VoipNotificationMgr getNotificationMgr() {
        return sNotificationMgr;
    }

    /**
     * Throws if strID is not a string resource, as Resources.getString does.
     */
    public static String getString(int strID) {
        return getResources().getString(strID);
    }

    public static int getScreenWidth() {
        return sDisplayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        return sDisplayMetrics.heightPixels;
    }
}
