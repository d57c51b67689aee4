/*
 * Holds transient audio focus on the voice-call stream and reports focus changes to one listener
 * as GAIN or LOSS events. startListen requests focus and replaces the listener. stopListen
 * abandons focus and clears both fields, so later callbacks are ignored until startListen runs
 * again. All three entry points synchronize on the instance.
 */
package com.miui.voip.call.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.miui.log.Log;
import com.miui.voip.utils.LogUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MediaBlockChangeDetector implements AudioManager.OnAudioFocusChangeListener {
    private String TAG = LogUtils.getCallTag(MediaBlockChangeDetector.class);

    private AudioManager manager = null;
    private OnMediaBlockChangeListener listener = null;

    public MediaBlockChangeDetector(){
    }

    public void startListen(Context context, OnMediaBlockChangeListener listener) {
        synchronized (MediaBlockChangeDetector.this) {

            // The AudioManager is fetched once and reused until stopListen clears it.
            if (manager == null) {
                manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }

            this.listener = listener;

            // The request result is only logged; the listener stays registered even when focus is
            // not granted.
            int req = manager.requestAudioFocus(this,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            Log.i(TAG, "startListen  FOCUS_GAIN? " +
                    (req == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        synchronized (this) {
            if (manager != null) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.i(TAG, "VoIP Engine get audio focus");
                        if (listener != null) {
                            listener.onMediaBlockChange(MediaBlockState.GAIN_AUDIO_FOCUS);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Ducking, transient loss and full loss all map to LOSS_AUDIO_FOCUS, and
                    // execution then reaches the default case's break.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.w(TAG, "VoIP Engine loss audio focus");
                        if (listener != null) {
                            listener.onMediaBlockChange(MediaBlockState.LOSS_AUDIO_FOCUS);
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Calling this before startListen does nothing, and after it a new startListen fetches the
     * manager again.
     */
    public void stopListen() {
        synchronized (this) {
            if (manager != null) {
                manager.abandonAudioFocus(this);
                manager = null;
                listener = null;
            }
        }
    }

    public interface OnMediaBlockChangeListener {
        void onMediaBlockChange(MediaBlockState state);
    }

    public enum MediaBlockState {
        LOSS_AUDIO_FOCUS,
        GAIN_AUDIO_FOCUS,
    }
}
