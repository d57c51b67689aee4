// Stand-in for the MIUI framework's miui.provider.ExtraSettings, which no registry serves: its
// System settings are stored in android.provider.Settings.System, booleans as 1 or 0.
package miui.provider;

import android.content.ContentResolver;

public class ExtraSettings {

    public static class System {

        public static String getString(ContentResolver resolver, String key, String defValue) {
            String value = android.provider.Settings.System.getString(resolver, key);
            return value == null ? defValue : value;
        }

        public static boolean putString(ContentResolver resolver, String key, String value) {
            return android.provider.Settings.System.putString(resolver, key, value);
        }

        public static boolean getBoolean(ContentResolver resolver, String key, boolean defValue) {
            return getInt(resolver, key, defValue ? 1 : 0) != 0;
        }

        public static boolean putBoolean(ContentResolver resolver, String key, boolean value) {
            return putInt(resolver, key, value ? 1 : 0);
        }

        public static long getLong(ContentResolver resolver, String key, long defValue) {
            return android.provider.Settings.System.getLong(resolver, key, defValue);
        }

        public static boolean putLong(ContentResolver resolver, String key, long value) {
            return android.provider.Settings.System.putLong(resolver, key, value);
        }

        public static int getInt(ContentResolver resolver, String key, int defValue) {
            return android.provider.Settings.System.getInt(resolver, key, defValue);
        }

        public static boolean putInt(ContentResolver resolver, String key, int value) {
            return android.provider.Settings.System.putInt(resolver, key, value);
        }
    }
}
