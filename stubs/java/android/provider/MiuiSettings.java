/*
 * Keeps each setting as one Settings.System entry: switches as int 1 or 0 (read back as true for
 * any nonzero value), counts and modes as plain ints, and the vibration key as a string. A read of
 * an unset key gives a default. That default is true for the stranger anti-spam and proximity
 * switches, false or 0 for the other fixed keys, and the caller's value for getMode and
 * System.getBoolean.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Stand-in for the MIUI framework's android.provider.MiuiSettings: MIUI's system settings, stored
 * in and read back from Android's Settings.System.
 */
public class MiuiSettings {

    private static boolean getBoolean(ContentResolver resolver, String key, boolean defValue) {
        return Settings.System.getInt(resolver, key, defValue ? 1 : 0) != 0;
    }

    private static void putBoolean(ContentResolver resolver, String key, boolean value) {
        Settings.System.putInt(resolver, key, value ? 1 : 0);
    }

    /**
     * The VoIP switches and counts that the system keeps for the VoIP app.
     */
    public static class MiuiVoip {
        private static final String VOIP_ACTIVATED = "voip_activated";
        private static final String VOIP_ENABLED = "voip_enabled";
        private static final String VOIP_WIFI_AUTO = "voip_wifi_auto";
        private static final String VOIP_CONTACT_COUNT = "voip_contact_count";
        private static final String VOIP_NEW_CONTACT_COUNT = "voip_new_contact_count";

        public static void setVoipActivated(Context context, boolean value) {
            putBoolean(context.getContentResolver(), VOIP_ACTIVATED, value);
        }

        public static boolean isVoipActivated(Context context) {
            return getBoolean(context.getContentResolver(), VOIP_ACTIVATED, false);
        }

        public static void setVoipEnabled(Context context, boolean value) {
            putBoolean(context.getContentResolver(), VOIP_ENABLED, value);
        }

        public static boolean isVoipEnabled(Context context) {
            return getBoolean(context.getContentResolver(), VOIP_ENABLED, false);
        }

        public static void setVoipWifiAuto(Context context, boolean value) {
            putBoolean(context.getContentResolver(), VOIP_WIFI_AUTO, value);
        }

        public static boolean isVoipWifiAuto(Context context) {
            return getBoolean(context.getContentResolver(), VOIP_WIFI_AUTO, false);
        }

        public static void setVoipContactCount(Context context, int count) {
            Settings.System.putInt(context.getContentResolver(), VOIP_CONTACT_COUNT, count);
        }

        public static int getVoipContactCount(Context context) {
            return Settings.System.getInt(context.getContentResolver(), VOIP_CONTACT_COUNT, 0);
        }

        public static void setVoipNewContactCount(Context context, int count) {
            Settings.System.putInt(context.getContentResolver(), VOIP_NEW_CONTACT_COUNT, count);
        }

        public static int getVoipNewContactCount(Context context) {
            return Settings.System.getInt(context.getContentResolver(), VOIP_NEW_CONTACT_COUNT, 0);
        }
    }

    /**
     * The phone app's call settings.
     */
    public static class Telephony {

        /**
         * The vibration on call connect and disconnect, as the text of its type number; null
         * when unset.
         */
        public static String getVibrateKey(ContentResolver resolver) {
            return Settings.System.getString(resolver, "connect_disconnect_vibrate");
        }

        public static boolean isAntispamStangerEnabled(ContentResolver resolver) {
            return getBoolean(resolver, "antispam_stranger", true);
        }

        public static boolean isProximitySensorEnable(ContentResolver resolver) {
            return getBoolean(resolver, "enable_proximity", true);
        }
    }

    public static class System {
        /** Green. */
        public static final int CALL_BREATHING_LIGHT_COLOR_DEFAULT = 0xff00ff00;
        /** The normal blink rate of MiuiNotification.getLedPwmOffOn. */
        public static final int CALL_BREATHING_LIGHT_FREQ_DEFAULT = 0;

        public static boolean getBoolean(ContentResolver resolver, String key, boolean defValue) {
            return MiuiSettings.getBoolean(resolver, key, defValue);
        }

        /**
         * The simple (large-icon) home screen mode.
         */
        public static boolean isSimpleMode(Context context) {
            return getBoolean(context.getContentResolver(), "simple_mode", false);
        }

        /**
         * Contacts without a photo show the first letter of their name.
         */
        public static boolean useWordPhoto(Context context) {
            return getBoolean(context.getContentResolver(), "use_word_photo", false);
        }
    }

    /**
     * The anti-spam (firewall) switches.
     */
    public static class AntiSpam {
        private static final String ANTISPAM = "antispam_enabled";

        public static boolean isAntiSpam(Context context) {
            return getBoolean(context.getContentResolver(), ANTISPAM, false);
        }

        public static void setAntiSpam(Context context, boolean value) {
            putBoolean(context.getContentResolver(), ANTISPAM, value);
        }

        /**
         * Quiet mode (do not disturb): calls ring silently.
         */
        public static boolean isQuietModeEnable(Context context) {
            return getBoolean(context.getContentResolver(), "quiet_mode_enable", false);
        }

        public static int getMode(Context context, String key, int defValue) {
            return Settings.System.getInt(context.getContentResolver(), key, defValue);
        }
    }
}
