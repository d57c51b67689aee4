package miui.os;

/**
 * Stand-in for the MIUI framework's miui.os.Build: the kind of MIUI build, read from the system
 * properties. An alpha build names its device "*_alpha" (ro.product.mod_device) and is a
 * development build too; a development build's incremental version is a date such as "6.1.7"; a
 * stable build's begins with "V", such as "V7.1.2.0".
 */
public class Build {
    private static final String INCREMENTAL = SystemProperties.get("ro.build.version.incremental");

    public static final boolean IS_ALPHA_BUILD =
            SystemProperties.get("ro.product.mod_device").endsWith("_alpha");

    public static final boolean IS_DEVELOPMENT_VERSION =
            IS_ALPHA_BUILD || INCREMENTAL.matches("\\d+\\.\\d+\\.\\d+");

    public static final boolean IS_STABLE_VERSION =
            !IS_DEVELOPMENT_VERSION && INCREMENTAL.startsWith("V");
}
