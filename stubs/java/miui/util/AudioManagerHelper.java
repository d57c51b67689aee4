package miui.util;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

/**
 * Stand-in for the MIUI framework's miui.util.AudioManagerHelper: whether an incoming call
 * vibrates, from the ringer mode and Android's "vibrate when ringing" setting.
 */
public class AudioManagerHelper {

    public static boolean isVibrateEnabled(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
                return Settings.System.getInt(context.getContentResolver(),
                        Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
            default:
                return false;
        }
    }
}
