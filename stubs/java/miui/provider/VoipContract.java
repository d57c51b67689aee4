package miui.provider;

import android.net.Uri;

/**
 * Stand-in for the MIUI framework's miui.provider.VoipContract: the contract of the VoIP status
 * provider (authority com.miui.voip) that other apps query.
 */
public class VoipContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.miui.voip");

    public static final Uri USERS_URI = Uri.withAppendedPath(AUTHORITY_URI, "users");

    /**
     * The columns of users: the activated numbers.
     */
    public interface UsersColumn {
        String[] PROJECTION = {"number"};
    }

    /**
     * The columns of status/* and contact_status/#, in this order.
     */
    public interface VoipStatusColumns {
        String[] PROJECTION = {"activated", "support_audio", "audio_online", "support_video",
                "video_online", "intent_action", "title", "desc"};
    }
}
