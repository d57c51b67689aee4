package miui.yellowpage;

import android.content.Context;

/**
 * Stand-in for the MIUI yellow-page service, a directory of business numbers that MIUI fetches
 * from its servers. Plain stand-in: this device holds no directory, so no number is found in it.
 */
public class YellowPageUtils {

    /**
     * Null: the number is not in the (empty) directory.
     */
    public static YellowPagePhone getPhoneInfo(Context context, String number, boolean online) {
        return null;
    }
}
