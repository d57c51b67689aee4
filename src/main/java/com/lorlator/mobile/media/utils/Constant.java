/*
 * Holds only static int constants: numeric keys for audio, video and network settings, bit masks
 * for codec and congestion-control options, on/off flags and thread ids. There is no behaviour
 * here, and several names share one number, so code that reads a key sees only the number and
 * cannot tell which of its names was used.
 */
package com.lorlator.mobile.media.utils;

public final class Constant {

	/**
	 * These two share 103 and 104 with KEY_AUDIO_PARAM_3 and KEY_AUDIO_PARAM_4, so each pair
	 * addresses the same key.
	 */
	public static final int KEY_NEAR_MICIN_BOOST = 103;
	public static final int KEY_FAR_SPEAKER_OUT_BOOST = 104;
	public static final int KEY_DEVICE_NO = 1;
	public static final int KEY_AUDIO_STEREO_PLAYER = 3;
	public static final int KEY_AUDIO_VOICE_COMMUNICATION = 4;
	public static final int KEY_AUDIO_AEC_INIT_DELAY = 5;

	public static final int KEY_AUDIO_VOICE_CALL = 8;
	public static final int KEY_OPENSL_MIN_BUFFER_SIZE = 11;
	public static final int KEY_OPENSL_RING_BUFFER_SIZE = 12;
	public static final int KEY_OPENSL_AEC_DELAY = 13;

	public static final int KEY_VIDEO_USE_NV21 = 200;
	public static final int KEY_VIDEO_10S_FOCUS = 201;
	public static final int KEY_VIDEO_USE_AUTO_FLESH = 202; 
	public static final int KEY_VIDEO_USE_YV12 = 203;  
	public static final int KEY_VIDEO_CAMERA_ORIENTATION = 205;
	/**
	 * 112 lies inside the 101–150 block below and equals KEY_AUDIO_PARAM_12.
	 */
	public static final int KEY_ENABLE_TRAFFIC_SHAPER = 112;

	/**
	 * 101 is also KEY_AUDIO_PARAM_1, so both names denote one key.
	 */
	public static final int KEY_AUDIOTRACK_USE_STREAM_MUSIC = 101;
	public static final int KEY_AUDIO_FAR_VOLUME_GAIN = 7;
	public static final int KEY_AUDIO_MODE_IN_CALL = 6;
	public static final int KEY_EARPHONE_VOLUME_SOFT_ADJUST = 118;
	public static final int KEY_SPEAKER_VOLUME_SOFT_ADJUST = 119;
	public static final int KEY_AUDIO_RECORD_MIC_TYPE = 116;

	public static final int KEY_USE_SWITCH_SPEAKER_ON_THEN_OFF = 124;

	public static final int KEY_RECORD_CHANNEL_CONFIG = 115;

	public static final int KEY_RESET_RECORDER_ON_AUDIOTRACK_UP= 114;

	/**
	 * Each KEY_AUDIO_PARAM_n is 100 + n for n from 1 to 50, covering 101–150, so every named key
	 * in this file with a value in that range aliases one of them: 101–104, 108, 109, 112,
	 * 114–116, 118, 119, 121–124 and 126. For example KEY_USE_SWITCH_SPEAKER_ON_THEN_OFF (124)
	 * equals KEY_AUDIO_PARAM_24.
	 */
	public static final int KEY_AUDIO_PARAM_1 = 101;
	public static final int KEY_AUDIO_PARAM_2 = 102;
	public static final int KEY_AUDIO_PARAM_3 = 103;
	public static final int KEY_AUDIO_PARAM_4 = 104;
	public static final int KEY_AUDIO_PARAM_5 = 105;
	public static final int KEY_AUDIO_PARAM_6 = 106;
	public static final int KEY_AUDIO_PARAM_7 = 107;
	public static final int KEY_AUDIO_PARAM_8 = 108;
	public static final int KEY_AUDIO_PARAM_9 = 109;
	public static final int KEY_AUDIO_PARAM_10 = 110;
	public static final int KEY_AUDIO_PARAM_11 = 111;
	public static final int KEY_AUDIO_PARAM_12 = 112;
	public static final int KEY_AUDIO_PARAM_13 = 113;
	public static final int KEY_AUDIO_PARAM_14 = 114;
	public static final int KEY_AUDIO_PARAM_15 = 115;
	public static final int KEY_AUDIO_PARAM_16 = 116;
	public static final int KEY_AUDIO_PARAM_17 = 117;
	public static final int KEY_AUDIO_PARAM_18 = 118;
	public static final int KEY_AUDIO_PARAM_19 = 119;
	public static final int KEY_AUDIO_PARAM_20 = 120;
	public static final int KEY_AUDIO_PARAM_21 = 121;
	public static final int KEY_AUDIO_PARAM_22 = 122;
	public static final int KEY_AUDIO_PARAM_23 = 123;
	public static final int KEY_AUDIO_PARAM_24 = 124;
	public static final int KEY_AUDIO_PARAM_25 = 125;
	public static final int KEY_AUDIO_PARAM_26 = 126;
	public static final int KEY_AUDIO_PARAM_27 = 127;
	public static final int KEY_AUDIO_PARAM_28 = 128;
	public static final int KEY_AUDIO_PARAM_29 = 129;
	public static final int KEY_AUDIO_PARAM_30 = 130;
	public static final int KEY_AUDIO_PARAM_31 = 131;
	public static final int KEY_AUDIO_PARAM_32 = 132;
	public static final int KEY_AUDIO_PARAM_33 = 133;
	public static final int KEY_AUDIO_PARAM_34 = 134;
	public static final int KEY_AUDIO_PARAM_35 = 135;
	public static final int KEY_AUDIO_PARAM_36 = 136;
	public static final int KEY_AUDIO_PARAM_37 = 137;
	public static final int KEY_AUDIO_PARAM_38 = 138;
	public static final int KEY_AUDIO_PARAM_39 = 139;
	public static final int KEY_AUDIO_PARAM_40 = 140;
	public static final int KEY_AUDIO_PARAM_41 = 141;
	public static final int KEY_AUDIO_PARAM_42 = 142;
	public static final int KEY_AUDIO_PARAM_43 = 143;
	public static final int KEY_AUDIO_PARAM_44 = 144;
	public static final int KEY_AUDIO_PARAM_45 = 145;
	public static final int KEY_AUDIO_PARAM_46 = 146;
	public static final int KEY_AUDIO_PARAM_47 = 147;
	public static final int KEY_AUDIO_PARAM_48 = 148;
	public static final int KEY_AUDIO_PARAM_49 = 149;
	public static final int KEY_AUDIO_PARAM_50 = 150;

	public static final int KEY_AEC_MODE_EARPHONE = 1;
	public static final int KEY_AEC_MODE_LOUDSPEAKER = 2;

	public static final int KEY_ADM_PLAY_BLOCK_NUM = 108;
	public static final int KEY_ADM_RECORD_BLOCK_NUM = 109;

	/**
	 * Keys from 4117 to 4131 form a separate numeric range that no other constant here overlaps.
	 */
	public static final int KEY_AUDIO_RS_ENABLE = 4117;

	public static final int KEY_AUDIO_SYNC_TO_VIDEO_THRESHOLD = 4131;
	
	public static final int KEY_VIDEO_WEBRTC_ALGO_SETTING = 4130;
	
	public static final int KEY_VIDEO_IOS_NEW_HARDWARE_CODEC_ENABLE = 4128; 
	public static final int KEY_VIDEO_IOS_HARDWARE_CODEC_ENABLE_NEW = 4129;

	public static final int KEY_NEW_JITTER_ALGO = 4118;

	public static final int KEY_AUDIO_START_ORDER = 123; 

	/**
	 * Each codec mask is a single distinct bit, on bits 0–3 and 16–20, so masks can be OR-ed into
	 * one int and tested with (value & mask) != 0. For example, H264_HARDWARE_DECODER_MASK |
	 * H265_HARDWARE_ENCODER_MASK = 0x20000 | 0x8 = 0x20008.
	 */
	public static final int H264_HARDWARE_DECODER_MASK = 1 << 17;
	public static final int H264_HARDWARE_ENCODER_MASK = 1 << 1;
	public static final int H264_USE_SW_TO_DECODE_HW_MASK = 1 << 20;

	public static final int H265_HARDWARE_DECODER_MASK = 1 << 19;

	public static final int H265_HARDWARE_ENCODER_MASK = 1 << 3;
	public static final int H265_SOFTWARE_ENCODER_MASK = 1 << 2;

	public static final int H265_SOFTWARE_DECODER_MASK = 1 << 18;

	/**
	 * The two disable-all masks take the lowest bit of each group, bit 16 and bit 0.
	 */
	public static final int VIDEO_CODEC_DISABLE_ALL_DECODER_MASK = 1 << 16;
	public static final int VIDEO_CODEC_DISABLE_ALL_ENCODER_MASK = 1 << 0;

	public static final int KEY_VIDEO_CODEC_CONFIG = 206;
	public static final int KEY_VIDEO_FOCUS_MODE = 204;
	public static final int KEY_VIDEO_CODEC_HARDWARE_H264_COLORFORMAT = 207;  
	public static final int KEY_VIDEO_CODEC_HARDWARE_H265_COLORFORMAT = 208;  
	public static final int KEY_VIDEO_FACEDETECT_METERING_ENABLE = 209;  
	public static final int KEY_VIDEO_PREPROCESS = 210;	 

	public static final int KEY_VIDEO_IOS_HARDWARE_CODEC_ENABLE = 4120;
	public static final int KEY_AUDIO_CONG_AVOID_ENABLE = 4119; 
	public static final int KEY_VIDEO_CONG_MODE = 4121; 
	public static final int KEY_NEWCONGESTIONCONTROL_EXTRAFUN = 211;
	public static final int KEY_UPSAMPLING = 212;

	public static final int KEY_OPENSL_ENABLE = 9;
	public static final int KEY_OPENSL_SAMPLE_RATE = 10;
	public static final int KEY_OPENSL_PLAY_PARAMS = 121;
	public static final int KEY_OPENSL_RECORD_PARAMS = 122;

	/**
	 * Distinct bits 0 and 1, so enabling both gives 0x03.
	 */
	public static final int NEWCONGESTIONCONTROL_SPIKE_DET_MASK = 0x01;
	public static final int NEWCONGESTIONCONTROL_LOSSRATE_PRO_MASK = 0x02;

	/**
	 * The ON values are all 0 and the OFF values are the separate bits 1, 2 and 4, so they
	 * combine. For example, AUDIO_OFF | VIDEO_OFF = 3, while 0 leaves every off bit clear.
	 */
	public static final int AUDIO_ON = 0;
	public static final int AUDIO_OFF = 1;
	public static final int VIDEO_ON = 0;
	public static final int VIDEO_OFF = 2;
	public static final int TEXT_OFF = 4;  

	/**
	 * The thread ids are negative and step down by 2, so none of them clashes with a non-negative
	 * number.
	 */
	public static final int THREAD_RECORD_ENCODE = -10;
	public static final int THREAD_AUDIO_PLAYER = -12;
	public static final int THREAD_MIX_PLAYER = -14;

	public static final int GET_CALL_CONFIG_VERSION = 0;
	
	public static final int KEY_AECNLP_STRESS_CONFIG = 126;
	
	public static final int KEY_AUDIO_COMFORT_NOISE_DB = 102;

}
