/*
 * Holds process-wide SDK state in static fields, plus one shared ConfigList instance, CONFIG, that
 * mirrors device tuning settings kept in the LorlaTorData key-value store. The static initializer
 * calls reset() so the network type fields and the compact-header flag start from fixed values,
 * and reset() can be called again later to restore them. ConfigList.init() reads each stored key
 * into a public field, falling back to defaults, and save() writes every field back under the same
 * key with the same encoding. Neither init() nor save() calls notifyConfigChanged(), so registered
 * listeners hear about a change only when that method is called.
 */
package com.lorlator.mobile.util;

import android.os.Build;

import com.lorlator.mobile.audio.LorlaTorData;
import com.lorlator.mobile.videosdk.CameraUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkEnvironment {

    public static String appFilesDir = "";

    public static int localNetType;
    public static int remoteNetType;

    /**
     * Kept in an AtomicBoolean so reads and sets are atomic across threads; reset() puts it back
     * to true.
     */
    public static AtomicBoolean fixCompactHeader = new AtomicBoolean(true);

    public static String configOutputDir = "";
    public static String debugOutputDir = "";

    static {
        // Static initializers run in text order, so fixCompactHeader above already exists when
        // reset() dereferences it here; moving this block above that field would throw
        // NullPointerException at class load.
        reset();
    }

    /**
     * Restores both network types to 5 and the compact-header flag to true, the same values the
     * static initializer gives; appFilesDir and the two output directory strings are left as they
     * are.
     */
    public static void reset() {
        localNetType = 5;
        remoteNetType = 5;

        fixCompactHeader.set(true);
    }

    /**
     * Device tuning settings persisted in LorlaTorData under the key strings below; init() loads them
     * and save() writes them back. Renaming a key orphans values already stored under the old one.
     */
    public static class ConfigList {
        public static final String AUDIO_ORDER_MODE_RECORD_PLAY = "order_mode_record_play";
        private static final String USE_STEREO = "audio_stereo";
        private static final String USE_VOICE_COMM = "audio_voice_comm";
        private static final String USE_MODE_INCALL = "audio_mode_incall";
        private static final String USE_VOICE_CALL = "audio_voice_call";
        private static final String USE_NV21 = "video_use_nv21";
        private static final String USE_10S_FOCUS = "video_10s_focus";
        private static final String USE_AUTO_FLESH = "video_use_auto_flesh";
        private static final String USE_YV12 = "video_use_yv12";
        private static final String USE_VIDEO_CAMERA_ORIENTATION = "video_camera_orientation";
        public static final String VIDEO_ENCODEC_CONFIG = "video_encodec_config";
        public static final String VIDEO_DECODEC_CONFIG = "video_decodec_config";
        public static final String VIDEO_PREPROCESS_CAP = "video_preprocess_cap";
        public static final String VIDEO_CODEC_H264HW_COLORFORMAT = "video_codec_h264_hardware_colorformat";
        public static final String VIDEO_CODEC_H265HW_COLORFORMAT = "video_codec_h265_hardware_colorformat";
        private static final String USE_VIDEO_AUTO_FOCUS_MODE = "video_auto_focus_mode";
        private static final String USE_STREAM_MUSIC = "use_stream_music";
        private static final String AUDIO_COMFORT_NOISE_DB = "comfort_noise_db";

        public static final String VIDEO_WEBRTC_ALGO_SETTING = "video_webrtc_algo_setting";
        /**
         * Bit flags tested with &; the first group and the H264/H265 group reuse the values 1, 2
         * and 4, so a single int combining both groups could not tell them apart.
         */
        public static final int NEW_ALGO_MASK = 1;
        public static final int NEW_FEC_MASK = 2;
        public static final int NEW_ACK_MASK = 4;
        public static final int H264_HARDWARE_MASK = 1;
        public static final int H265_SOFTWARE_MASK = 2;
        public static final int H265_HARDWARE_MASK = 4;
        /**
         * These two masks sit far above the low codec bits; 0x80000000 is the int sign bit, so a
         * config with it set is negative and must be tested with & rather than compared with zero.
         */
        public static final int H264_USE_SW_TO_DECODE_HW_MASK = 0x40000000;
        public static final int VIDEO_DISABLE_CODEC_MASK = 0x80000000;

        public static final String GPU_UPSAMPLING = "gpu_upsampling";
        public static final String GPU_TEXOFFSETY = "gpu_texoffsety";
        public static final String GPU_TEXOFFSETX = "gpu_texoffsetx";
        private static final String RESET_RECORDER_ON_AUDIOTRACK_UP = "reset_recorder";

        private static final String AUDIO_RECORD_CHANNEL_CONFIG = "audio_record_channel";
        private static final String AUDIO_RECORD_MIC_TYPE = "audio_record_mic_type";
        private static final String OPENSL_PLAY_PARAMS = "opensl_play_params";

        /**
         * Only an exact one-byte array {1} reads as true in parseBoolean; composeBoolean hands out
         * these shared arrays, so they must not be modified.
         */
        private static final byte[] BYTE_TRUE = { 1 };
        private static final byte[] BYTE_FALSE = { 0 };
        public static final String VIDEO_NEWCONGESTION_EXTRAFUN = "video_newcongestion_extrafun";
        public static final String VIDEO_CONGESTION_MODE = "video_congestion_mode";
        public static final String VIDEO_FACEDETECT_METERING_ENABLE = "video_facedetect_metering_enable";
        public static final String CAMERA_PREVIEW_SIZES_LIST = "camera_preview_sizes_list";

        /**
         * These initializers are the values used until init() runs; init() resets some fields to
         * defaults when their key is missing and leaves others, such as in-call mode, camera
         * orientation, comfort noise, record channel and the OpenSL sizes, at their current
         * values.
         */
        public boolean audioUseStereo = false;
        public boolean audioDoNotUseStereo = false;
        public boolean audioUseVoiceComm = false;
        public byte audioUseModeInCall = 0;
        public boolean audioUseVoiceCall = false;
        public boolean videoUseNV21 = false;
        public boolean videoUse10sFocus = false;
        public boolean videoUseAutoFlesh = false;
        public boolean videoUseYV12 = false;
        public boolean videoUseAutoFocusMode = false;
        /**
         * -1 stays until init() finds a stored orientation byte to replace it.
         */
        public byte videoCameraOrientation = -1;
        public boolean videoUseFaceDetectMetering = false;
        public int videoPreProcessCap = 0;

        /**
         * -100f is also the value init() restores when no offset is stored.
         */
        public float gpuTexOffsetX = -100f;
        public float gpuTexOffsetY = -100f;
        public int videoUpSampling = 1;
        public int videoNewCongestionExtraFun = 0;

        public boolean audioTrackUseStreamMusic = false;
        public boolean audioTrackDoNotUseStreamMusic = false;
        /**
         * The cast wraps 0xbe into a negative signed byte; it is saved and reloaded as that single
         * byte.
         */
        public byte audioComfortNoiseDB = (byte) 0xbe;
        public boolean resetRecorderOnAudioTrackUp = false;

        public byte audioRecordChannelConfig = 0;
        public byte audioRecordMicType = 0;
        /**
         * The five OpenSL fields are persisted together as one five-byte record in this order: use
         * flag, sample rate, minimum buffer, ring buffer, channel mask.
         */
        public byte useOpenslPlay = 0;
        public byte openslPlaySampleRateInKHz = 44;
        public byte openslPlayMinBufSizeIn10ms = 4;
        public byte openslPlayRingBufSizeIn10ms = 8;
        public byte openslPlayChannelMask = 4;

        public int videoEncodecConfig = 0;
        public int videoDecodecConfig = 0;

        public int videoHardwareH264Colorformat = 0;
        public int videoHardwareH265Colorformat = 0;

        public boolean useFaceBeautify = true;
        public int videoCongestionMode = 1;
        public int videoWebrtcAlgoSetting = 0;

        /**
         * Persisted as a raw four-byte little-endian int rather than as decimal text like the
         * other ints; init() clamps negative values to 0.
         */
        public int audioStartOrderMRP = 0;

        public CameraUtils.cameraPreviewSizeCaches previewSizesCache = new CameraUtils.cameraPreviewSizeCaches();

        /**
         * Plain ArrayList: duplicates are kept, remove() drops one occurrence, and adding or
         * removing from inside onConfigChanged() during notifyConfigChanged() throws
         * ConcurrentModificationException.
         */
        private List<IConfigChangeListener> mListeners = new ArrayList<IConfigChangeListener>();

        public interface IConfigChangeListener {
            public void onConfigChanged();
        }

        /**
         * bytes转成int   小端
         */
        private int bytesToint(byte[] fourBytes) {
            // Builds the int from at most the first four bytes, each masked with 0xff to drop sign
            // extension; null or empty gives 0. Example: {0x01, 0x02} gives 0x01 | 0x02 << 8 =
            // 513, and a fourth byte of 0x80 or above makes the result negative.
            int t = 0;
            if (fourBytes != null) {
                for (int i = 0; i < fourBytes.length && i < 4; i++) {
                    t |= ((fourBytes[i] & 0xff) << (i * 8));
                }
            }
            return t;
        }

        private byte[] intToBytes(int i) {
            // Inverse of bytesToint: always four bytes, lowest first, so 513 becomes {1, 2, 0, 0}
            // and reads back as 513.
            byte[] b = new byte[4];
            b[0] = (byte) (i & 0xff);
            b[1] = (byte) ((i & 0xff00) >> 8 & 0xff);
            b[2] = (byte) ((i & 0xff0000) >> 16 & 0xff);
            b[3] = (byte) ((i & 0xff000000) >> 24 & 0xff);
            return b;
        }

        /**
         * Reads every key from LorlaTorData.inst() into the fields in a fixed order. Missing
         * booleans become false, and numeric text goes through Integer.parseInt or
         * Float.parseFloat, so a malformed stored value throws NumberFormatException and the keys
         * after it are not loaded.
         */
        public void init() {
            audioUseStereo = parseBoolean(LorlaTorData.inst().get(USE_STEREO));
            audioUseVoiceComm = parseBoolean(LorlaTorData.inst().get(USE_VOICE_COMM));
            byte[] audioMode = LorlaTorData.inst().get(USE_MODE_INCALL);
            if (audioMode != null) {
                // A stored array must hold at least one byte; only its first byte is used, and a
                // missing key leaves the current value.
                audioUseModeInCall = audioMode[0];
            }
            audioUseVoiceCall = parseBoolean(LorlaTorData.inst().get(USE_VOICE_CALL));
            videoUseNV21 = parseBoolean(LorlaTorData.inst().get(USE_NV21));
            videoUse10sFocus = parseBoolean(LorlaTorData.inst().get(USE_10S_FOCUS));
            videoUseAutoFlesh = parseBoolean(LorlaTorData.inst().get(USE_AUTO_FLESH));
            videoUseYV12 = parseBoolean(LorlaTorData.inst().get(USE_YV12));
            videoUseAutoFocusMode = parseBoolean(LorlaTorData.inst().get(USE_VIDEO_AUTO_FOCUS_MODE));

            byte[] orientation = LorlaTorData.inst().get(USE_VIDEO_CAMERA_ORIENTATION);
            if (orientation != null) {
                videoCameraOrientation = orientation[0];
            }

            audioTrackUseStreamMusic = parseBoolean(LorlaTorData.inst().get(USE_STREAM_MUSIC));
            byte[] cndb = LorlaTorData.inst().get(AUDIO_COMFORT_NOISE_DB);
            if (cndb != null) {
                audioComfortNoiseDB = cndb[0];
            }

            // Build.MANUFACTURER is lowercased, so the match ignores case; the override runs after
            // the stored value is read, so it wins on every init(), and a later save() persists
            // the overridden byte.
            if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
                Log.d("AudioDeviceManager", "Xiaomi needs no comfort noise, turning it down");
                audioComfortNoiseDB = (byte) 0xa6;
            }

            resetRecorderOnAudioTrackUp = parseBoolean(LorlaTorData.inst().get(RESET_RECORDER_ON_AUDIOTRACK_UP));
            byte[] rec_channel = LorlaTorData.inst().get(AUDIO_RECORD_CHANNEL_CONFIG);
            if (rec_channel != null) {
                audioRecordChannelConfig = rec_channel[0];
            }
            byte[] rec_mic = LorlaTorData.inst().get(AUDIO_RECORD_MIC_TYPE);
            if (rec_mic != null) {
                // Unlike the channel config above, a missing mic type resets to 0 instead of
                // keeping the current value.
                audioRecordMicType = rec_mic[0];
            } else {
                audioRecordMicType = 0;
            }

            byte[] temp = LorlaTorData.inst().get(VIDEO_ENCODEC_CONFIG);
            if (temp != null) {
                // Integers are stored as decimal text, so 12 is saved as the bytes of "12"; new
                // String uses the platform default charset, matching getBytes() in save().
                videoEncodecConfig = Integer.parseInt(new String(temp));
            } else {
                videoEncodecConfig = 0;
            }

            temp = LorlaTorData.inst().get(VIDEO_DECODEC_CONFIG);
            if (temp != null) {
                videoDecodecConfig = Integer.parseInt(new String(temp));
            } else {
                videoDecodecConfig = 0;
            }

            temp = LorlaTorData.inst().get(VIDEO_CODEC_H264HW_COLORFORMAT);
            if (temp != null) {
                videoHardwareH264Colorformat = Integer.parseInt(new String(temp));
            } else {
                videoHardwareH264Colorformat = 0;
            }
            temp = LorlaTorData.inst().get(VIDEO_CODEC_H265HW_COLORFORMAT);
            if (temp != null) {
                videoHardwareH265Colorformat = Integer.parseInt(new String(temp));
            } else {
                videoHardwareH265Colorformat = 0;
            }
            Log.i("yy-audio", "VIDEO_CONFIG: ENC:" +
                    videoEncodecConfig + ", DEC:" +
                    videoDecodecConfig + ", H264 Format:" +
                    videoHardwareH264Colorformat + ", H265 Format" +
                    videoHardwareH265Colorformat);

            temp = LorlaTorData.inst().get(VIDEO_FACEDETECT_METERING_ENABLE);
            if (temp != null) {
                videoUseFaceDetectMetering = parseBoolean(temp);
            } else {
                videoUseFaceDetectMetering = false;
            }

            temp = LorlaTorData.inst().get(VIDEO_PREPROCESS_CAP);
            if (temp != null) {
                videoPreProcessCap = Integer.parseInt(new String(temp));
            } else {
                videoPreProcessCap = 0;
            }

            temp = LorlaTorData.inst().get(GPU_TEXOFFSETX);
            if (temp != null) {
                // save() writes String.valueOf(-100f) as "-100.0", which parses back to the same
                // float.
                gpuTexOffsetX = Float.parseFloat(new String(temp));
            } else {
                gpuTexOffsetX = -100f;
            }

            temp = LorlaTorData.inst().get(GPU_TEXOFFSETY);
            if (temp != null) {
                gpuTexOffsetY = Float.parseFloat(new String(temp));
            } else {
                gpuTexOffsetY = -100f;
            }

            temp = LorlaTorData.inst().get(GPU_UPSAMPLING);
            if (temp != null) {
                videoUpSampling = Integer.parseInt(new String(temp));
            } else {
                videoUpSampling = 1;
            }

            temp = LorlaTorData.inst().get(VIDEO_CONGESTION_MODE);
            if (temp != null) {
                videoCongestionMode = Integer.parseInt(new String(temp));
            } else {
                videoCongestionMode = 1;
            }

            byte[] slpp = LorlaTorData.inst().get(OPENSL_PLAY_PARAMS);
            // The record is accepted only when exactly five bytes are stored and the first is
            // non-zero; otherwise OpenSL play is turned off and the four size fields keep whatever
            // values they already had.
            if (slpp == null || slpp.length != 5 || slpp[0] == 0) {
                useOpenslPlay = 0;
            } else {
                useOpenslPlay = slpp[0];
                openslPlaySampleRateInKHz = slpp[1];
                openslPlayMinBufSizeIn10ms = slpp[2];
                openslPlayRingBufSizeIn10ms = slpp[3];
                openslPlayChannelMask = slpp[4];
            }


            temp = LorlaTorData.inst().get(CAMERA_PREVIEW_SIZES_LIST);
            if (temp != null) {
                // The cache decodes its own byte format; when the key is missing nothing is loaded
                // and the cache keeps what it already held.
                previewSizesCache.getFromByte(temp);
                CameraUtils.showSizes(previewSizesCache);
            }

            byte[] aso = LorlaTorData.inst().get(AUDIO_ORDER_MODE_RECORD_PLAY);
            // A missing key gives 0 through bytesToint; a four-byte value with its top bit set is
            // negative and is clamped to 0.
            audioStartOrderMRP = bytesToint(aso);
            if (audioStartOrderMRP < 0) {
                audioStartOrderMRP = 0;
            }
        }

        /**
         * Writes each field back under its key in the encoding init() expects: booleans as {1} or
         * {0}, bytes as one-byte arrays, ints and floats as decimal text, OpenSL as the five-byte
         * record and the start order as four little-endian bytes. Every key but the preview list
         * is written unconditionally, so defaults overwrite stored values.
         */
        public void save() {
            Log.v("yy-media", "config.save call start");
            LorlaTorData.inst().put(USE_STEREO, composeBoolean(audioUseStereo));
            LorlaTorData.inst().put(USE_VOICE_COMM, composeBoolean(audioUseVoiceComm));
            LorlaTorData.inst().put(USE_MODE_INCALL, new byte[] { audioUseModeInCall });
            LorlaTorData.inst().put(USE_VOICE_CALL, composeBoolean(audioUseVoiceCall));
            LorlaTorData.inst().put(USE_STREAM_MUSIC, composeBoolean(audioTrackUseStreamMusic));
            LorlaTorData.inst().put(USE_NV21, composeBoolean(videoUseNV21));
            LorlaTorData.inst().put(USE_10S_FOCUS, composeBoolean(videoUse10sFocus));
            LorlaTorData.inst().put(USE_AUTO_FLESH, composeBoolean(videoUseAutoFlesh));
            LorlaTorData.inst().put(USE_YV12, composeBoolean(videoUseYV12));
            LorlaTorData.inst().put(USE_VIDEO_AUTO_FOCUS_MODE, composeBoolean(videoUseAutoFocusMode));
            LorlaTorData.inst().put(USE_VIDEO_CAMERA_ORIENTATION, new byte[] { videoCameraOrientation });
            LorlaTorData.inst().put(AUDIO_COMFORT_NOISE_DB, new byte[] { audioComfortNoiseDB });
            LorlaTorData.inst().put(RESET_RECORDER_ON_AUDIOTRACK_UP, composeBoolean(resetRecorderOnAudioTrackUp));
            LorlaTorData.inst().put(AUDIO_RECORD_CHANNEL_CONFIG, new byte[] { audioRecordChannelConfig });
            LorlaTorData.inst().put(AUDIO_RECORD_MIC_TYPE, new byte[] { audioRecordMicType });
            LorlaTorData.inst().put(VIDEO_ENCODEC_CONFIG, String.valueOf(videoEncodecConfig).getBytes());
            LorlaTorData.inst().put(VIDEO_DECODEC_CONFIG, String.valueOf(videoDecodecConfig).getBytes());
            LorlaTorData.inst().put(VIDEO_CODEC_H264HW_COLORFORMAT, String.valueOf(videoHardwareH264Colorformat).getBytes());
            LorlaTorData.inst().put(VIDEO_CODEC_H265HW_COLORFORMAT, String.valueOf(videoHardwareH265Colorformat).getBytes());
            LorlaTorData.inst().put(VIDEO_FACEDETECT_METERING_ENABLE, composeBoolean(videoUseFaceDetectMetering));
            LorlaTorData.inst().put(VIDEO_PREPROCESS_CAP, String.valueOf(videoPreProcessCap).getBytes());

            LorlaTorData.inst().put(GPU_TEXOFFSETX, String.valueOf(gpuTexOffsetX).getBytes());
            LorlaTorData.inst().put(GPU_TEXOFFSETY, String.valueOf(gpuTexOffsetY).getBytes());
            LorlaTorData.inst().put(GPU_UPSAMPLING, String.valueOf(videoUpSampling).getBytes());

            LorlaTorData.inst().put(VIDEO_CONGESTION_MODE, String.valueOf(videoCongestionMode).getBytes());
            LorlaTorData.inst().put(OPENSL_PLAY_PARAMS, new byte[] { useOpenslPlay, openslPlaySampleRateInKHz,
                    openslPlayMinBufSizeIn10ms, openslPlayRingBufSizeIn10ms, openslPlayChannelMask });
            LorlaTorData.inst().put(AUDIO_ORDER_MODE_RECORD_PLAY, intToBytes(audioStartOrderMRP));

            // The preview-size list is written only when the cache yields bytes, so a null result
            // keeps the list already stored.
            byte[] temp = previewSizesCache.getByte();
            if (temp != null) {
                LorlaTorData.inst().put(CAMERA_PREVIEW_SIZES_LIST, temp);
                Log.i("ttsest"," composeSizeArray!");
            } else {
                Log.v("yy-media", " previewSizesCache.getByte() return null");
            }
            Log.v("yy-media", "config.save call end");
        }

        public void addConfigChangeListener(IConfigChangeListener listener) {
            mListeners.add(listener);
        }

        public void removeConfigChangeListener(IConfigChangeListener listener) {
            mListeners.remove(listener);
        }

        public void notifyConfigChanged() {
            // Calls listeners in registration order on the caller's thread; an exception thrown by
            // one stops the rest from being called.
            for (IConfigChangeListener listener : mListeners) {
                listener.onConfigChanged();
            }
        }

        private boolean parseBoolean(byte[] value) {
            // Anything but exactly {1}, including null, {0}, {2} or {1, 0}, is false.
            return (value == null ? false : Arrays.equals(BYTE_TRUE, value));
        }

        private byte[] composeBoolean(boolean value) {
            return (value ? BYTE_TRUE : BYTE_FALSE);
        }

    }

    /**
     * Single shared instance created at class load; its fields hold their initializer values until
     * init() is called.
     */
    public static ConfigList CONFIG = new ConfigList();
}
