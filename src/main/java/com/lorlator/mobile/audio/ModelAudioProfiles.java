/*
 * Decides per-device audio routing and capture settings by combining server-pushed values in
 * SdkEnvironment.CONFIG with model-keyed tables filled in the static block and manufacturer or
 * model string checks on Build. Each public query follows a fixed precedence: a server value that
 * forces a choice comes first, then hardcoded model entries, then a manufacturer-wide default, and
 * finally a fallback of false or 0. The tables and localSetUseStreamMusic are public, static and
 * mutable, so later queries see any change to them. Nothing is cached, so every call rereads
 * CONFIG and Build.
 */
package com.lorlator.mobile.audio;

import android.os.Build;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.util.HashMap;
import java.util.HashSet;

public class ModelAudioProfiles {
    private static final String TAG = "ModelAudioProfiles";

    /**
     * Keys in every set and map are matched exactly against Build.MODEL, including case and
     * spacing, so "MI 4W" and "Mi 4W" would be distinct entries.
     */
    public final static HashSet<String> MODELS_CALL_MODE_IN_CALL = new HashSet<String>();
    public final static HashSet<String> MODELS_RING_MODE_IN_CALL = new HashSet<String>();
    public final static HashSet<String> MODELS_MODE_IN_COMMUNICATION = new HashSet<String>();
    public final static HashSet<String> MODELS_MODE_NORMAL = new HashSet<String>();
    public final static HashSet<String> MODELS_SPEAKER_STREAM_MUSIC = new HashSet<String>();
    public final static HashSet<String> MODELS_SPEAKER_NO_STREAM_MUSIC = new HashSet<String>();
    public final static HashSet<String> MODELS_HEADPHONE_STREAM_MUSIC = new HashSet<String>();
    public final static HashSet<String> MODELS_CHANNEL_STEREO = new HashSet<String>();
    public final static HashSet<String> MODELS_CHANNEL_MONO = new HashSet<String>();
    public final static HashSet<String> MODELS_MIC_VOICE_COMMUNICATION = new HashSet<String>();
    public final static HashSet<String> MODELS_MIC_VOICE_CALL = new HashSet<String>();
    public final static HashSet<String> MODELS_RING_SPEAKERPHONE_ON = new HashSet<String>();
    public final static HashSet<String> MODELS_RESET_RECORDER_ON_AUDIOTRACK_UP = new HashSet<String>();
    public final static HashSet<String> MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER = new HashSet<String>();
    /**
     * Values are packed per-device fields read by getRecorderChannelIdx, two bits each: bits 0-1
     * for device 0, bits 2-3 shared by devices 1 and 3, and bits 4-5 for device 2.
     */
    public final static HashMap<String,Integer> MODELS_RECORD_CHANNEL_CONFIG = new HashMap<String,Integer>();
    /**
     * Uses the same packing as the channel map and is read by getAudioRecordMicConfig; 63 (binary
     * 111111) decodes to 3 in all three fields.
     */
    public final static HashMap<String,Integer> MODELS_RECORD_MIC_TYPE = new HashMap<String,Integer>();

    /**
     * Other code can set this to push the speaker onto the music stream; speakerUseStreamMusic
     * honours it unless CONFIG.audioTrackDoNotUseStreamMusic is set.
     */
    public static boolean localSetUseStreamMusic = false;

    static {
        // A model can sit in several tables, so the first model added here also gets in-call mode
        // while ringing and speakerphone during ring from the sets below.
        MODELS_CALL_MODE_IN_CALL.add("Coolpad 9976A");
        MODELS_CALL_MODE_IN_CALL.add("HS-EG939");
        MODELS_CALL_MODE_IN_CALL.add("SCH-N719");

        MODELS_SPEAKER_NO_STREAM_MUSIC.add("GT-I9152");
        MODELS_SPEAKER_STREAM_MUSIC.add("vivo X1S");
        MODELS_SPEAKER_STREAM_MUSIC.add("vivo X1St");
        MODELS_CHANNEL_STEREO.add("HUAWEI P6-U06");
        MODELS_CHANNEL_STEREO.add("Y300");
        MODELS_CHANNEL_STEREO.add("HS-EG939");

        MODELS_CHANNEL_MONO.add("HUAWEI MT1");

        MODELS_RING_MODE_IN_CALL.add("Coolpad 9976A");
        MODELS_RING_MODE_IN_CALL.add("SCH-N719");

        MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER.add("Coolpad 8076");

        // 聊天震铃的时候扬声器也要发声
        MODELS_RING_SPEAKERPHONE_ON.add("Coolpad 9976A");

        // These models also get the packed mic type 63 below, so they pair communication mode with
        // mic index 3 on every device.
        MODELS_MODE_IN_COMMUNICATION.add("MI 3C");
        MODELS_MODE_IN_COMMUNICATION.add("MI 3");
        MODELS_MODE_IN_COMMUNICATION.add("MI 3W");
        MODELS_MODE_IN_COMMUNICATION.add("MI 4LTE");
        MODELS_MODE_IN_COMMUNICATION.add("MI 4C");
        MODELS_MODE_IN_COMMUNICATION.add("MI 4W");
        MODELS_MODE_IN_COMMUNICATION.add("Mi 4i");

        MODELS_RECORD_MIC_TYPE.put("MI 3",63);
        MODELS_RECORD_MIC_TYPE.put("MI 3W",63);
        MODELS_RECORD_MIC_TYPE.put("MI 3C",63);
        MODELS_RECORD_MIC_TYPE.put("MI 4LTE",63);
        MODELS_RECORD_MIC_TYPE.put("MI 4C",63);
        MODELS_RECORD_MIC_TYPE.put("MI 4W",63);
        MODELS_RECORD_MIC_TYPE.put("Mi 4i",63);
    }

    /**
     * This substring match on Build.MANUFACTURER is case-sensitive, whereas the next check
     * upper-cases first.
     */
    public static boolean isHuaWeiPhone() {
        return Build.MANUFACTURER.contains("HUAWEI");
    }

    public static boolean isXiaomiPhone() {
        return (Build.MANUFACTURER.toUpperCase().contains("XIAOMI"));
    }

    public static boolean isSamSungPhone() {
        return Build.MANUFACTURER.contains("SAMSUNG");
    }

    /**
     * This tests Build.MODEL, not Build.MANUFACTURER.
     */
    public static boolean isVivoPhone() {
        return Build.MODEL.contains("vivo");
    }

    public static boolean isCoolpadPhone() {
        return Build.MODEL.contains("Coolpad");
    }

    public static boolean useModeInCall() {
        // Config value 2 forces in-call mode unless the model is in MODELS_MODE_NORMAL; for such a
        // model control falls through to the later checks, so one that is also in
        // MODELS_CALL_MODE_IN_CALL still gets true. -1 is a global veto that skips the hardcoded
        // list, and any other value leaves the decision to that list.
        if (SdkEnvironment.CONFIG.audioUseModeInCall == 2 && !MODELS_MODE_NORMAL.contains(Build.MODEL)) {
            Log.v(TAG, "Server config audioUseModeInCall");
            return true;
        } else if (SdkEnvironment.CONFIG.audioUseModeInCall == -1) {
            Log.d(TAG, "Server forces to use mode_normal");
            return false;
        } else if (MODELS_CALL_MODE_IN_CALL.contains(Build.MODEL)) {
            Log.wtf(TAG, "Local hard code use MODE_IN_CALL in calling");
            return true;
        }
        return false;
    }

    public static boolean useModeInCallDuringRing() {
        if (MODELS_RING_MODE_IN_CALL.contains(Build.MODEL)) {
            Log.v(TAG, "Local hard code use MODE_IN_CALL in ringing");
            return true;
        }
        return false;
    }

    public static boolean useModeInCommunication() {
        // 选项为默认模式时，走硬编码MODELS_MODE_IN_COMMUNICATION逻辑
        if (SdkEnvironment.CONFIG.audioUseModeInCall == 1 && !MODELS_MODE_NORMAL.contains(Build.MODEL)) {
            return true;
        } else if (SdkEnvironment.CONFIG.audioUseModeInCall == -1) {
            Log.d(TAG,  "Server forces to use mode_normal");
            return false;
        } else {
            if (MODELS_MODE_IN_COMMUNICATION.contains(Build.MODEL)) {
                return true;
            }
            if (isXiaomiPhone()) { // 小米的默认设置为MODE_IN_COMMUNICATION
                Log.v(TAG, "Xiaomi phones default use mode_in_communication");
                return true;
            }
        }
        return false;
    }

    public static boolean useChannelStereo() {
        // MI NOTE Pro does not use stereo AudioTrack
        if (Build.MODEL.equals("MI NOTE Pro")) {
            Log.v(TAG, "MI NOTE Pro does not use stereo AudioTrack");
            return false;
        }

        // The disable flag is tested before the enable flag, so with both set the result is mono;
        // in the same way the mono list beats the stereo list.
        if (SdkEnvironment.CONFIG.audioDoNotUseStereo) { // 可以强制禁用双声道
            Log.v(TAG, "Server config audioDoNotUseStereo");
            return false;
        }
        if (SdkEnvironment.CONFIG.audioUseStereo) {
            Log.v(TAG, "Server config audioUseStereo");
            return true;
        }
        if (MODELS_CHANNEL_MONO.contains(Build.MODEL)) { // HUAWEI MT1
            return false;
        }
        if (MODELS_CHANNEL_STEREO.contains(Build.MODEL)) { // HUAWEI P6-U06, Y300, HS-EG939
            Log.v(TAG, "Local hard code use Stereo");
            return true;
        }
        if (isXiaomiPhone()) { // 小米默认
            Log.v(TAG, "Xiaomi phones default use Stereo");
            return true;
        }
        return false;
    }

    public static boolean speakerUseStreamMusic() {
        // The do-not flag vetoes everything. Otherwise the server flag, the local flag, or being
        // in the music list but not the exclusion list turns it on. Example: a model in both
        // lists, with both CONFIG flags false and localSetUseStreamMusic false, gets false.
        return (!SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic
                && (SdkEnvironment.CONFIG.audioTrackUseStreamMusic || localSetUseStreamMusic || (!MODELS_SPEAKER_NO_STREAM_MUSIC.contains(Build.MODEL) && MODELS_SPEAKER_STREAM_MUSIC.contains(Build.MODEL))));
    }

    @Deprecated
    public static boolean micUseVoiceCall() {
        // Uses the same inputs as the first and fourth branches of getAudioRecordMicConfig, but
        // without their precedence.
        return SdkEnvironment.CONFIG.audioUseVoiceCall || (MODELS_MIC_VOICE_CALL.contains(Build.MODEL));
    }

    @Deprecated
    public static boolean micUseVoiceCommunication() {
        return SdkEnvironment.CONFIG.audioUseVoiceComm || (MODELS_MIC_VOICE_COMMUNICATION.contains(Build.MODEL));
    }

    public static boolean isAudioEnableTrafficShaper() {
        return MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER.contains(Build.MODEL);
    }

    /**
     * @return 聊天有震铃的时候，要不要开扬声器发声
     */
    public static boolean useSpeakerPhoneWhenRinging() {
        return MODELS_RING_SPEAKERPHONE_ON.contains(Build.MODEL);
    }
    /**
     * @return 当AudioTrack开始播放时，要不要重启Recorder
     */
    public static boolean shouldResetRecorderOnAudioTrackUp() {
        // The config flag and the model list are alternatives, and either one alone gives true.
        if (SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp) {
            Log.d(TAG, "Server/Local profile configs to reset recorder when AudioTrack starts");
            return true;
        } else if (MODELS_RESET_RECORDER_ON_AUDIOTRACK_UP.contains(Build.MODEL)) {
            Log.d(TAG, "Hardcode  to reset recorder when AudioTrack starts");
            return true;
        }
        return false;
    }

    /**
     * 取指定模式下的通道配置号
     * 
     * @param device
     *            0: 听筒 2: 耳机 1和3共用同一组配置
     * 
     * @return 配置号 0: left 1: right 2:both(如有需要则自己处理后再取) 3: rev_both (如有需要则自己处理后再取)
     */
    public static int getRecorderChannelIdx(int device) {

        // A nonzero server value replaces the model table entirely. Because 0 means unset, a
        // server value cannot force an all-zero layout over a table entry.
        int channelconf = 0;

        if (SdkEnvironment.CONFIG.audioRecordChannelConfig != 0) {
            // 服务器控制录音的通道的开关
            channelconf = SdkEnvironment.CONFIG.audioRecordChannelConfig;
        } else if (MODELS_RECORD_CHANNEL_CONFIG.containsKey(Build.MODEL)) {
            // 否则启用硬编码的开关，对个别机器有不同的支持
            channelconf = MODELS_RECORD_CHANNEL_CONFIG.get(Build.MODEL);
        } else {
            // When neither source is configured, the result is channel 0 for every device.
            return 0;
        }

        // 默认用左耳
        int channel = 0; // left
        // Example: channelconf 0x24 gives device 0 → 0x24&0x03 = 0, devices 1 and 3 →
        // (0x24&0x0C)>>>2 = 1, and device 2 → (0x24&0x30)>>>4 = 2. Bits above bit 5 are ignored.
        switch (device) {
        case 0: // 标准听筒
            channel = (channelconf & 0x03);
            break;
        case 3:
        case 1:
            channel = (channelconf & 0x0C) >>> 2;
            break;
        case 2: // 耳机
            channel = (channelconf & 0x30) >>> 4;
            break;
        default:
            // Unknown device ids get channel 0, the same as the unconfigured case.
            channel = 0;
            break;
        }
        return channel;
    }
    /**
     * Precedence runs from the legacy server booleans (voice call before voice comm) to the packed
     * server byte, the legacy model sets, the packed model map, and then a manufacturer default of
     * 3. It returns 0 when nothing matches. Device ids decode as in getRecorderChannelIdx, and an
     * id outside 0-3 leaves index 0.
     */
    public static int getAudioRecordMicConfig(int device) {
        int micType = 0;
        // A conflict is only logged; voice call still wins because it is tested first.
        if (SdkEnvironment.CONFIG.audioUseVoiceCall && SdkEnvironment.CONFIG.audioUseVoiceComm) {
            Log.e("AudioDeviceManager", "Error! Both micType VoiceCall and VoiceComm are configured!, server and local configs conflict");
        }
        if (SdkEnvironment.CONFIG.audioUseVoiceCall) {
            micType = 2;
            Log.v("ModelAudioProfiles", "Config AudioRecord use Voice_Call as micType in old fashion(before 20150131)");
        } else if (SdkEnvironment.CONFIG.audioUseVoiceComm) {
            micType = 3;
            Log.v("ModelAudioProfiles", "Config AudioRecord use Voice_Comm as micType in old fashion(before 20150131)");
        } else if (SdkEnvironment.CONFIG.audioRecordMicType != 0) {
            // 新的服务器下发micType
            byte mictype = SdkEnvironment.CONFIG.audioRecordMicType;
            // The byte may be negative. Masking with 0xff prints it unsigned, and the field masks
            // below also drop the sign-extended bits, so 0xB6 decodes to device 0 → 2, devices 1
            // and 3 → 1, device 2 → 3.
            Log.v("ModelAudioProfiles", "Config AudioRecord use micType 0x"
                    + Integer.toHexString(SdkEnvironment.CONFIG.audioRecordMicType & 0xff));

            int micidx = 0;
            switch (device) {
            case 0: // 标准听筒
                micidx = mictype & 0x03;
                break;

            case 3:
            case 1:
                micidx = (mictype & 0x0C) >>> 2;
                break;

            case 2: // 耳机
                micidx = (mictype & 0x30) >>> 4;
                break;
            }

            // A zero field here also yields 0, which callers cannot tell apart from the
            // no-configuration default.
            micType = micidx;

        } else if (MODELS_MIC_VOICE_CALL.contains(Build.MODEL)) {
            micType = 2;
            Log.v("ModelAudioProfiles", "Hardcode model " + Build.MODEL + " use micType Voice_Call in old fashion(before 20150131)");
        } else if (MODELS_MIC_VOICE_COMMUNICATION.contains(Build.MODEL)) {
            micType = 3;
            Log.v("ModelAudioProfiles", "Hardcode model " + Build.MODEL + " use micType Voice_Comm in old fashion(before 20150131)");
        } else if (MODELS_RECORD_MIC_TYPE.containsKey(Build.MODEL)) {
            // 对个别机器有不同的支持

            int mictype = MODELS_RECORD_MIC_TYPE.get(Build.MODEL).intValue();
            // For 63 each field decodes to 3, so listed models return 3 for every device.
            Log.v("ModelAudioProfiles", "Hardcode model " + Build.MODEL + " use micType " + mictype);

            int micidx = 0;
            switch (device) {
            case 0: // 标准听筒
                micidx = mictype & 0x03;
                break;

            case 3:
            case 1:
                micidx = (mictype & 0x0C) >>> 2;
                break;

            case 2: // 耳机
                micidx = (mictype & 0x30) >>> 4;
                break;
            }

            micType = micidx;

        } else if (isXiaomiPhone()) {
            // This is reached only when no server setting or model entry applied.
            micType = 3;
            Log.v("ModelAudioProfiles", "Xiaomi phones default use micType: VoiceComm");
        }
        return micType;
    }
    /**
     * Returns a constant false regardless of model or config.
     */
    @Deprecated
    public static boolean shouldResetPlayerOnHeadsetUnplugged() {
        return false;
    }
}
