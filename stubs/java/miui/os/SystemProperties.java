package miui.os;

/**
 * Stand-in for the MIUI framework's miui.os.SystemProperties: reads Android's system properties.
 */
public class SystemProperties {

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }
}
