package miui.preference;

/**
 * Stand-in for the MIUI framework's miui.preference.PreferenceActivity, the base of MIUI-styled
 * settings screens: Android's PreferenceActivity.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
}
