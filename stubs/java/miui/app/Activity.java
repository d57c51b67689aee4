package miui.app;

/**
 * Stand-in for the MIUI framework's miui.app.Activity, the base of MIUI-styled screens: a plain
 * Android Activity.
 */
public class Activity extends android.app.Activity {
}
