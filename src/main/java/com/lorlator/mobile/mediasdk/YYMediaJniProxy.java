/*
 * Bridges Java code and a native media engine: the native methods declared here drive session
 * setup, connection, capture, playback, ringtone, karaoke and statistics, while the plain public
 * methods are callback-style entry points that pass events on to stored listeners and interfaces.
 * Each callback checks its target for null and drops or logs the event when no target is set, so
 * the setters must run before events are expected. onCallConfig and onMediaParams turn parallel
 * key/value arrays into writes on the shared SdkEnvironment.CONFIG and AudioParams singletons,
 * then notify and save that configuration once per batch.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.statistics.CPUMemoryStatistics;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

public class YYMediaJniProxy {
    /**
     * Tag for most log lines here; some methods log under "AudioMicTest" or "yy-audio" instead.
     */
    private static final String TAG = "yy-media";

    /**
     * Both start at zero in the constructor, and no Java code in this class changes them
     * afterwards.
     */
    private long native_mediaHandler;
    private long native_mediaSdkHelper;
    private YYMediaService mMediaService;
    /**
     * Used by the fee callback and the CPU and memory queries; while it is null, the fee message
     * is dropped and both queries return 0.
     */
    private YYMediaInterface mMediaInterface;

    /**
     * Each listener stays null until its setter runs, and the matching on* method then drops the
     * event silently (onMsgCallBack logs it instead).
     */
    private YYMedia.OnMediaConnectionStatusListener mMediaConnStatusListener;
    private YYMedia.OnSpeakerChangeListener mSpeakerChangeListener;
    private YYMedia.LocalSpeakChangeListener mLocalSpeakChangeListener;
    private YYMedia.LocalSpeakVolListener mLocalSpeakVolListener;
    private YYMediaService.IRingtoneCompletionListener mRingtoneCompletionListener;
    private YYMediaService.IKaraokePlayerkListener mKaraokePlayerListener;
    private YYMedia.StatEventListener mStatEventListener;

    /**
     * onMsgCallBack maps these codes to status numbers 901 to 920; codes 8, 10, 13 and 14 have no
     * case there and reach its default branch.
     */
    public static class MediaMsgCode {
        public final static int kMediaServerConnected = 0;
        public final static int kMediaServerConnectedTCP = 1;
        public final static int kMediaServerConnecting = 2;
        public final static int kMediaServerConnectFail = 3;
        public final static int kMediaPeerConnected = 4;
        public final static int kMediaPeerNotAlive = 5;
        public final static int kMediaPeerBecomeAlive = 6;
        public final static int kMediaRegetMSList = 7;
        public static final int kMediaAudioInterrupted = 8;
        public static final int kMediaAudioRecordDeviceError = 9;
        public static final int kMediaSdkAudioInitializeFailed = 10;
        public static final int kMediaAudioP2pConnected = 11;
        public static final int kMediaAudioP2pDisconnected = 12;
        public static final int kMediaAudioInterruptResumeSuccess = 13;
        public static final int kMediaAudioInterruptResumeFail = 14;
        public static final int kMediaFirstVoiceReceived = 15;
        public static final int kMediaNoVoicePlayed = 16;
        public static final int kMediaVoicePlayed = 17;
        public static final int kMediaVoiceQualityLow = 18;
        public static final int kMediaVoiceQualityNormal = 19;
    }

    /**
     * Plain int constants; the native methods take codec choices as bare ints, with no range check
     * on the Java side.
     */
    public static class MediaCodecType {
        public final static int kCodecSPEEXMode2 = 0;
        public final static int kCodecSPEEXMode8 = 1;
        public final static int kCodecSILK16k = 2;
        public final static int kCodecSILK8k = 3;
        public final static int kCodecSILK8kSamp = 4;
        public final static int kCodecSILK24k = 5;
        public final static int kCodecAAC = 6;
    }

    public static class MediaNewCodecType {
        public final static int kNewCodecSPEEX = 0;
        public final static int kNewCodecSILK = 1;
        public final static int kNewCodecG729 = 2;
        public final static int kNewCodecAAC = 3;
    }

    /**
     * Only resets state; the service, the interface and every listener must be supplied later
     * through the setters.
     */
    public YYMediaJniProxy() {
        native_mediaHandler = 0;
        native_mediaSdkHelper = 0;

        mMediaService = null;
        mMediaInterface = null;
    }

    public void setYYMediaService(YYMediaService svr) {
        mMediaService = svr;
    }

    public void setYYMediaInterface(YYMediaInterface inf) {
        mMediaInterface = inf;
    }

    public native void yymedia_createSdkIns();

    public native void yymedia_releaseSdkIns();

    /**
     * Static, so it can be called before any proxy object exists, as can the two proxy settings
     * below.
     */
    public static native void yymedia_set_build_info(int clientType, String clientVersion, String channel,
            boolean isDebug, String login_version);

    public static native void yymedia_set_proxy_auth_name(boolean proxy_add_auth, String user, String pwd);

    /**
     * The port is a signed Java short, so ports above 32767 arrive negative: 50000 is passed as
     * -15536.
     */
    public static native void yymedia_set_proxy_info(boolean use_proxy, int ip, short port);

    public native void yymedia_set_model_info(byte[] modelInfo);

    public native void yymedia_set_call_accepted(boolean called);

    public native void yymedia_set_is_group_call(boolean bGroupCall);

    public native void yymedia_set_is_caller(boolean bCaller);

    public native void yymedia_set_use_stereo_player(boolean bIsNatUp);

    public native void yymedia_set_conn_number(int number);

    public native void yymedia_connect();

    public native void yymedia_disconnect();

    public native void yymedia_start();

    /**
     * The peer list and the per-entry address arrays cross to native code without any length check
     * in Java.
     */
    public native void yymedia_prepare(int mediaSdkVersion, int key, int uid, byte[] mediaSessionId, int appid,
            int codecType, byte log_level, int[] peerUids, short[][] mes_localIP, short[][] mes_localPort);

    public native void yymedia_update_ms(int[] mes_ip, short[][] mes_localIP, short[][] mes_localPort);

    public native void yymedia_update_localIp(int localIp);

    public native void yymedia_update_peers_network_type(int networkType, int videoprofile);

    public native void yymedia_enable_compact_voice_header(boolean enable);

    public native void yymedia_setFixCompactHeader(boolean isFixHeader);

    public native void yymedia_enable_mic_test(boolean enable);

    public native void yymedia_enable_voip_call(boolean enable);

    public native void yymedia_enable_support_fast_mode(boolean enable);

    public native void yymedia_stop();

    public native void yymedia_pause_media();

    public native void yymedia_resume_media();

    public native void yymedia_stop_statistics();

    public native void yymedia_send_callee_answered();

    /**
     * Returns void, so any result can only come back through the caller-allocated arrays, which
     * must be sized before the call; the same holds for the two stat methods below.
     */
    public native void yymedia_get_fast_stat(int[] avgS, int[] maxS);

    public native void yymedia_get_audio_send_stat(int[] sens);

    public native void yymedia_get_audio_play_stat(int[] plays);

    public native boolean yymedia_is_in_p2p_mode();

    public native byte[] yymedia_get_version();

    public native void yymedia_set_debug_mode(boolean debug);

    public native void yymedia_mute_player(boolean mute);

    public native int yymedia_get_mic_max_volume();

    public native int yymedia_get_mic_min_volume();

    public native void yymedia_set_mic_volume(int volume);

    public native int yymedia_get_mic_volume();

    public native void yymedia_switch_to_speaker(boolean toSpeaker);

    public native void yymedia_mute_me(boolean muteme);

    public native void yymedia_enable_app_cong_avoid(boolean enable);

    public native void yymedia_enable_app_rs(boolean enable);

    public native void yymedia_enable_multiframe_switch(boolean enable);

    public native void yymedia_set_vad_config(int enabled, int len);

    public native byte[] yymedia_get_version_tag();

    public native void yymedia_play_ringtone(byte[] raw, boolean replace);

    public native void yymedia_stop_play_ringtone();

    public native int yymedia_get_rtt();

    public native int yymedia_get_rttRs();

    public native int yymedia_get_rttMs();

    public native void yymedia_start_capture();

    public native void yymedia_stop_capture();

    public native int yymedia_get_version_code();

    public native int yymedia_get_total_bytes_read();

    public native int yymedia_get_total_bytes_write();

    public native int yymedia_get_bytes_write_per_second();

    public native int yymedia_get_bytes_read_per_second();

    public native int yymedia_get_bytes_write();

    public native int yymedia_get_bytes_read();

    public native int yymedia_get_play_loss_rate();

    public native int yymedia_get_voice_broken_count();

    public native int yymedia_get_voice_broken_time();

    public native int yymedia_get_statistics_data_by_type(int type);

    public native void yymedia_add_dtmf_event(byte value);

    public native boolean yymedia_is_rs_enable();

    public native boolean yymedia_is_fast_mode_enable();

    public native int yymedia_enable_audio_loop(boolean enable);

    public native void yymedia_pause_media_from_server(int uid, int session, int[] mes_ip, int[] mes_port);

    public native void yymedia_resume_media_from_server(int uid, int session, int[] mes_ip, int[] mes_port);

    public native void yymedia_pause_karaoke();

    public native void yymedia_resume_karaoke();

    public native void yymedia_start_karaoke(String filename);

    public native void yymedia_stop_karaoke();

    public native void yymedia_set_karaoke_volume(int value);

    public native int yymedia_get_karaoke_current_play_position();

    public native int yymedia_get_karaoke_file_duration();

    public native int yymedia_get_karaoke_min_volume();

    public native int yymedia_get_karaoke_max_volume();

    public native int yymedia_get_karaoke_volume();

    public native void yymedia_set_volume_level(int level);

    public native void yymedia_set_jitter_config(int minbuf, int ms, int maxbuf, int remove_expand);

    public native void yymedia_enable_peer_alive_check(boolean enable, int minReceiveTime);

    public native void yymedia_enable_send_double_voice(boolean enable);

    public native void yymedia_enable_p2p(boolean enable, boolean isBG);

    public native void yymedia_start_audio_status_check();

    public native void yymedia_stop_audio_status_check();

    public native void yymedia_enable_agc(boolean enable);

    public native void yymedia_set_local_vad_config(int vadLevel, int vadSourceVolume);

    public native void yymedia_set_new_encoder_type(int newEncoderType);

    public native void yymedia_set_max_player_count(int maxPlayers);

    /**
     * Replaces any earlier listener; passing null turns delivery off.
     */
    public void setOnSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
        this.mSpeakerChangeListener = listener;
    }

    /**
     * The same listener is stored here for onMsgCallBack and also handed to AudioDeviceManager, so
     * status from both paths reaches one object.
     */
    public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener listener) {
        this.mMediaConnStatusListener = listener;
        AudioDeviceManager.instance().setMediaConnectionStatusListener(listener);
    }

    public void setLocalSpeakChangeListener(YYMedia.LocalSpeakChangeListener listener) {
        this.mLocalSpeakChangeListener = listener;
    }

    public void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener) {
        Log.d("AudioMicTest", "setLocalSpeakVolListener");
        this.mLocalSpeakVolListener = listener;
    }

    public void setRingtoneCompletionListener(YYMediaService.IRingtoneCompletionListener listener) {
        this.mRingtoneCompletionListener = listener;
    }

    public void setKaraokePlayerListener(YYMediaService.IKaraokePlayerkListener listener) {
        this.mKaraokePlayerListener = listener;
    }

    public void setStatEventListener(YYMedia.StatEventListener listener) {
        this.mStatEventListener = listener;
    }

    /**
     * Translates an engine message code into the status number passed on; for example, code 7
     * (kMediaRegetMSList) becomes 920, while code 8 logs "unrecognized". The output is not
     * contiguous: 907, 908, 914 and 919 are never produced.
     */
    public void onMsgCallBack(int msgCode) {
        // Without a listener the event is logged and lost; nothing queues it for later.
        if (mMediaConnStatusListener == null) {
            Log.e(TAG, "mMediaConnStatusListener empty");
            return;
        }

        switch (msgCode) {
        case MediaMsgCode.kMediaServerConnected:
            mMediaConnStatusListener.onMediaConnectionStatusChange(901);
            break;
        case MediaMsgCode.kMediaServerConnectedTCP:
            mMediaConnStatusListener.onMediaConnectionStatusChange(902);
            break;
        case MediaMsgCode.kMediaServerConnecting:
            mMediaConnStatusListener.onMediaConnectionStatusChange(903);
            break;
        case MediaMsgCode.kMediaServerConnectFail:
            mMediaConnStatusListener.onMediaConnectionStatusChange(904);
            break;
        case MediaMsgCode.kMediaAudioP2pConnected:
            mMediaConnStatusListener.onMediaConnectionStatusChange(905);
            break;
        case MediaMsgCode.kMediaAudioP2pDisconnected:
            mMediaConnStatusListener.onMediaConnectionStatusChange(906);
            break;
        case MediaMsgCode.kMediaPeerConnected:
            mMediaConnStatusListener.onMediaConnectionStatusChange(909);
            break;
        case MediaMsgCode.kMediaPeerNotAlive:
            mMediaConnStatusListener.onMediaConnectionStatusChange(910);
            break;
        case MediaMsgCode.kMediaPeerBecomeAlive:
            mMediaConnStatusListener.onMediaConnectionStatusChange(911);
            break;
        case MediaMsgCode.kMediaAudioRecordDeviceError:
            mMediaConnStatusListener.onMediaConnectionStatusChange(912);
            break;
        case MediaMsgCode.kMediaFirstVoiceReceived:
            mMediaConnStatusListener.onMediaConnectionStatusChange(913);
            break;
        case MediaMsgCode.kMediaNoVoicePlayed:
            mMediaConnStatusListener.onMediaConnectionStatusChange(915);
            break;
        case MediaMsgCode.kMediaVoicePlayed:
            mMediaConnStatusListener.onMediaConnectionStatusChange(916);
            break;
        case MediaMsgCode.kMediaVoiceQualityLow:
            mMediaConnStatusListener.onMediaConnectionStatusChange(917);
            break;
        case MediaMsgCode.kMediaVoiceQualityNormal:
            mMediaConnStatusListener.onMediaConnectionStatusChange(918);
            break;
        case MediaMsgCode.kMediaRegetMSList:
            mMediaConnStatusListener.onMediaConnectionStatusChange(920);
            break;
        default:
            Log.e(TAG, "unrecognized error msg=" + msgCode);
            break;
        }
    }

    /**
     * Passes uids and size through unchanged; this method does no check between size and the array
     * length.
     */
    public void onSpeakerChange(int[] uids, int size) {
        if (mSpeakerChangeListener != null) {
            mSpeakerChangeListener.onSpeakerChange(uids, size);
        }
    }

    public void onLocalSpeakChange(int speaking) {
        if (mLocalSpeakChangeListener != null) {
            mLocalSpeakChangeListener.onLocalSpeakChange(speaking);
        }
    }

    public void onLocalSpeakVol(int vol) {
        if (mLocalSpeakVolListener != null) {
            mLocalSpeakVolListener.onLocalSpeakVol(vol);
        }
    }

    /**
     * Forwarded as message 10 with uid and priceList as its arguments, and dropped when no
     * interface is set.
     */
    public void onCallerFeeUseoutCallBack(int uid, int priceList) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(10, uid, priceList);
        }
    }

    /**
     * Behaves exactly like onCallConfig apart from the extra log line, including the save at the
     * end.
     */
    public void setCallConfig(int[] keys, int[] values) {
        Log.e("AudioMicTest", "setCallConfig");
        onCallConfig(keys, values);
    }

    /**
     * keys and values are parallel arrays. If values is shorter, an ArrayIndexOutOfBoundsException
     * stops the loop after the earlier keys were applied, skipping the notify and save. Empty
     * arrays change nothing but still notify, save and call AudioDeviceManager.
     */
    public void onCallConfig(int[] keys, int[] values) {
        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];
            int value = values[i];

            Log.e(TAG, "[net-adapter]key:" + key + " -> value:" + value);

            // Keys with no case here fall to the AudioParams lookup in the default branch.
            switch (key) {
            case 1:
                AudioParams.inst().setAecModeConfig(0, value);
                break;
            case 2:
                AudioParams.inst().setAecModeConfig(1, value);
                break;
            case 3:
                // Value 0 sets doNotUseStereo and clears useStereo, and 1 does the reverse; any
                // other value, such as 2, leaves both false.
                SdkEnvironment.CONFIG.audioDoNotUseStereo = (value == 0) ? true : false;
                SdkEnvironment.CONFIG.audioUseStereo = (value == 1) ? true : false;
                break;
            case 4:
                // Keys 4 and 8 keep voiceComm and voiceCall from both being true: turning one on
                // clears the other, while turning one off leaves the other as it was. Array order
                // decides the result, so [4→1, 8→1] ends with voiceCall true and voiceComm false.
                SdkEnvironment.CONFIG.audioUseVoiceComm = (value == 1) ? true : false;
                if (SdkEnvironment.CONFIG.audioUseVoiceComm) {
                    SdkEnvironment.CONFIG.audioUseVoiceCall = false;
                }
                break;
            case 6:
                SdkEnvironment.CONFIG.audioUseModeInCall = (byte) value;
                break;
            case 8:
                SdkEnvironment.CONFIG.audioUseVoiceCall = (value == 1) ? true : false;
                if (SdkEnvironment.CONFIG.audioUseVoiceCall) {
                    SdkEnvironment.CONFIG.audioUseVoiceComm = false;
                }
                break;
            case 101:
                // Same three-way rule as key 3: only 0 and 1 set one of the two flags.
                SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic = (value == 0) ? true : false;
                SdkEnvironment.CONFIG.audioTrackUseStreamMusic = (value == 1) ? true : false;
                break;
            case 123:
                // A positive start order always beats resetRecorderOnAudioTrackUp, whatever the
                // arrival order: this branch clears the flag, and key 114 arriving later forces it
                // back to false.
                if (value > 0) {
                    SdkEnvironment.CONFIG.audioStartOrderMRP = value;
                    if (SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp) {
                        Log.w(TAG, "KeyAudioStartOrder received, KeyResetRecorderOnAudioTrackUp ignored.");
                        SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = false;
                    }
                } else {
                    // Zero and negative values both end up as 0, which turns off the precedence
                    // over key 114.
                    SdkEnvironment.CONFIG.audioStartOrderMRP = 0;
                }
                break;
            case 114:
                // Any nonzero value enables the flag, for example 2, unless a positive start order
                // is already stored.
                SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = (value != 0);
                if (SdkEnvironment.CONFIG.audioStartOrderMRP > 0) {
                    Log.w(TAG, "KeyAudioStartOrder received, KeyResetRecorderOnAudioTrackUp ignored.");
                    SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = false;
                }
                break;
            case 116:
                // Both branches keep only the low 8 bits, so 200 becomes -56 and 100 stays 100;
                // values above 255 lose their upper bits, so 300 becomes 44.
                SdkEnvironment.CONFIG.audioRecordMicType = (value > 127) ? (byte) (0xFFFFFF00 | value) : (byte) value;
                // A nonzero mic type clears both voice modes at this point only; a key 4 or 8
                // later in the same array can set one of them again.
                if (value != 0) {
                    SdkEnvironment.CONFIG.audioUseVoiceComm = false;
                    SdkEnvironment.CONFIG.audioUseVoiceCall = false;
                }
                break;
            case 115:
                SdkEnvironment.CONFIG.audioRecordChannelConfig = (value > 127) ? (byte) (0xFFFFFF00 | value)
                        : (byte) value;
                break;
            case 9:
                // Key 9 goes to AudioParams, while key 121 writes CONFIG.useOpenslPlay; the two
                // are separate stores.
                AudioParams.inst().setUseOpenslPlay((value == 1) ? true : false);
                break;
            case 121:
                /* value < 0: -1, value == 0: off,
                 * otherwise the decimal digit pairs hold, from low to high,
                 * sample rate in kHz, min buffer size and ring buffer size (in 10 ms)
                 */
                if (value < 0) {
                    // (byte) 0xFF stores -1, matching the comment above.
                    SdkEnvironment.CONFIG.useOpenslPlay = (byte) 0xFF;
                } else if (value > 0) {
                    SdkEnvironment.CONFIG.useOpenslPlay = 1;
                    // Example: 30220 gives rate 20, minimum buffer 2 and ring buffer 3. Digits
                    // beyond the sixth are dropped, so 1030220 gives the same result.
                    SdkEnvironment.CONFIG.openslPlaySampleRateInKHz = (byte) (value % 100);
                    SdkEnvironment.CONFIG.openslPlayMinBufSizeIn10ms = (byte) ((value / 100) % 100);
                    SdkEnvironment.CONFIG.openslPlayRingBufSizeIn10ms = (byte) ((value / 10000) % 100);
                } else {
                    SdkEnvironment.CONFIG.useOpenslPlay = 0;
                }
                break;
            case 200:
                SdkEnvironment.CONFIG.videoUseNV21 = (value == 1) ? true : false;
                break;
            case 203:
                SdkEnvironment.CONFIG.videoUseYV12 = (value == 1) ? true : false;
                break;
            case 204:
                SdkEnvironment.CONFIG.videoUseAutoFocusMode = (value == 1) ? true : false;
                break;
            case 201:
                SdkEnvironment.CONFIG.videoUse10sFocus = (value == 1) ? true : false;
                break;
            case 202:
                SdkEnvironment.CONFIG.videoUseAutoFlesh = (value == 1) ? true : false;
                break;
            case 205:
                SdkEnvironment.CONFIG.videoCameraOrientation = (byte) value;
                break;

            case 206:
                // All four fields are reset first, so key 206 wipes any color format set by keys
                // 207 or 208 earlier in the same array; they must come after 206 to survive.
                SdkEnvironment.CONFIG.videoEncodecConfig = 0;
                SdkEnvironment.CONFIG.videoDecodecConfig = 0;
                SdkEnvironment.CONFIG.videoHardwareH264Colorformat = 0;
                SdkEnvironment.CONFIG.videoHardwareH265Colorformat = 0;
                // Encoder bits sit in the low half, and bit 0x1 overrides the others with
                // MIN_VALUE. Example 0x00030006: bit 0x1 is clear, so the encoder value is 1|2 =
                // 3; bit 0x10000 is set, so the decoder value becomes MIN_VALUE and bit 0x20000 is
                // ignored.
                if ((value & 0x0001) != 0) {
                    SdkEnvironment.CONFIG.videoEncodecConfig = Integer.MIN_VALUE;
                } else {
                    if ((value & 0x0002) != 0) {
                        SdkEnvironment.CONFIG.videoEncodecConfig |= 1;
                    }
                    if ((value & 0x0004) != 0) {
                        SdkEnvironment.CONFIG.videoEncodecConfig |= 2;
                    }
                    if ((value & 0x0008) != 0) {
                        SdkEnvironment.CONFIG.videoEncodecConfig |= 4;
                    }
                }

                // The decoder uses the same pattern shifted up 16 bits, plus bit 0x00100000, which
                // maps to 0x40000000.
                if ((value & 0x00010000) != 0) {
                    SdkEnvironment.CONFIG.videoDecodecConfig = Integer.MIN_VALUE;
                } else {
                    if ((value & 0x00020000) != 0) {
                        SdkEnvironment.CONFIG.videoDecodecConfig |= 1;
                    }
                    if ((value & 0x00040000) != 0) {
                        SdkEnvironment.CONFIG.videoDecodecConfig |= 2;
                    }
                    if ((value & 0x00080000) != 0) {
                        SdkEnvironment.CONFIG.videoDecodecConfig |= 4;
                    }
                    if ((value & 0x00100000) != 0) {
                        SdkEnvironment.CONFIG.videoDecodecConfig |= 0x40000000;
                    }
                }

                Log.i("yy-audio", "VIDEO_CONFIG: "
                        + "ENC:" + SdkEnvironment.CONFIG.videoEncodecConfig + ", "
                        + "DEC:" + SdkEnvironment.CONFIG.videoDecodecConfig);
                break;
            case 207:
                SdkEnvironment.CONFIG.videoHardwareH264Colorformat = value;
                break;
            case 208:
                SdkEnvironment.CONFIG.videoHardwareH265Colorformat = value;
                break;
            case 209:
                SdkEnvironment.CONFIG.videoUseFaceDetectMetering = (value == 1) ? true : false;
                break;
            case 210:
                SdkEnvironment.CONFIG.videoPreProcessCap = value;
                break;
            case 211:
            	SdkEnvironment.CONFIG.videoNewCongestionExtraFun = value;
                break;
            case 212:
                SdkEnvironment.CONFIG.videoUpSampling = value;
                break;
            default:
                // mMap maps config keys to parameter indices; keys missing from it are ignored
                // apart from the log line above.
                if (AudioParams.mMap.get(key) != null) {
                    int index = AudioParams.mMap.get(key);
                    AudioParams.inst().setParamsFromIndex(index, value);
                }
                break;
            }
        }

        // Notification happens once, after the whole batch is applied, so observers never see a
        // half-applied set; the save and the AudioDeviceManager refresh follow in that order.
        SdkEnvironment.CONFIG.notifyConfigChanged();
        SdkEnvironment.CONFIG.save();
        AudioDeviceManager.instance().onCallConfig();
    }

    public void onRingtoneCompletion() {
        if (mRingtoneCompletionListener != null) {
            mRingtoneCompletionListener.onCompletion();
        }
    }

    public void onKaraokePlayerStart(int duration) {
        if (mKaraokePlayerListener != null) {
            mKaraokePlayerListener.onStart(duration);
        }
    }

    public void onKaraokePlayerStop(int msg) {
        if (mKaraokePlayerListener != null) {
            mKaraokePlayerListener.onStop(msg);
        }
    }

    /**
     * The event is created only when a listener exists, and it is stamped with the wall-clock time
     * of delivery, not of measurement.
     */
    public void onStatEvent(int eventType, float value) {
        if (mStatEventListener != null) {
            YYMedia.StatEvent event = new YYMedia.StatEvent();
            event.time = System.currentTimeMillis();
            event.type = eventType;
            event.value = value;
            mStatEventListener.onStatEvent(event);
        }
    }

    /**
     * Returns 0 when the interface or its statistics are missing, which callers cannot tell apart
     * from a real zero.
     */
    public int getMemoryUsage() {
        if (mMediaInterface != null) {
            CPUMemoryStatistics s = mMediaInterface.getStatistics();
            if (s != null) {
                return s.getMemoryUsage();
            }
        }
        return 0;
    }

    /**
     * Same fallback as getMemoryUsage: a missing interface or missing statistics give 0.
     */
    public int getCPUUsage() {
        if (mMediaInterface != null) {
            CPUMemoryStatistics s = mMediaInterface.getStatistics();
            if (s != null) {
                return s.getCPUUsage();
            }
        }
        return 0;
    }

    /**
     * Changes the priority of the calling thread. A SecurityException gives false; other
     * exceptions from the call are not caught.
     */
    public boolean setThreadPriority(int priority) {
        try {
            android.os.Process.setThreadPriority(priority);
        } catch (SecurityException e) {
            Log.e(TAG, "permission denied.");
            return false;
        }
        return true;
    }

    /**
     * Follows the same parallel-array rule as onCallConfig, but acts only on key 4130. It still
     * notifies and saves when nothing matched, and unlike onCallConfig it does not call
     * AudioDeviceManager.
     */
    public void onMediaParams(int[] keys, int[] values) {
        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];
            int value = values[i];

            Log.e(TAG, "[mediaparams]key:" + key + " -> value:" + value);

            switch (key) {
            case 4130:
                SdkEnvironment.CONFIG.videoWebrtcAlgoSetting = value;
                break;
            default:
                break;
            }
        }

        SdkEnvironment.CONFIG.notifyConfigChanged();
        SdkEnvironment.CONFIG.save();
    }
}
