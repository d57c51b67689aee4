package miui.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MiuiSettings;

/**
 * Stand-in for the MIUI framework's miui.provider.ExtraTelephony: the firewall's lists and log
 * (content provider of the MIUI firewall app) and its verdict on an incoming call.
 */
public class ExtraTelephony {
    /** The call passes. */
    private static final int BLOCK_NONE = 0;
    /** Quiet mode: the call rings silently. */
    private static final int BLOCK_QUIET_MODE = 1;
    /** The number is on the blacklist: the call is blocked. */
    private static final int BLOCK_BLACKLIST = 4;

    /**
     * The firewall's number lists; type '1' is the blacklist.
     */
    public static final class Phonelist {
        public static final Uri CONTENT_URI = Uri.parse("content://firewall/phonelist");
    }

    /**
     * The log of calls the firewall blocked.
     */
    public static final class FirewallLog {
        public static final Uri CONTENT_URI = Uri.parse("content://firewall/log");
    }

    /**
     * With anti-spam on, a blacklisted number is blocked and, in quiet mode, a call rings silently
     * unless the same number called a short while ago (isRepeated). The other flags are not read.
     */
    public static int getCallBlockType(Context context, String number, boolean flag,
            boolean isRepeated, boolean otherFlag) {
        if (!MiuiSettings.AntiSpam.isAntiSpam(context)) {
            return BLOCK_NONE;
        }
        if (isBlacklisted(context, number)) {
            return BLOCK_BLACKLIST;
        }
        return MiuiSettings.AntiSpam.isQuietModeEnable(context) && !isRepeated
                ? BLOCK_QUIET_MODE : BLOCK_NONE;
    }

    private static boolean isBlacklisted(Context context, String number) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Phonelist.CONTENT_URI,
                    new String[] {"number"}, "type = '1' AND number = ?", new String[] {number},
                    null);
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            // no firewall app on this device: no list
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
