/*
 * Keeps the playback and capture settings for a voice call on Android and moves audio between
 * loudspeaker, handset earpiece, wired headset and Bluetooth SCO. The use...Profile methods fill
 * stream, device, rate, channel and sample-width fields that players and recorders read through
 * getters, while two broadcast receivers track SCO and headset-plug state and feed the switching
 * code. A route change runs changeSpeakerType on a worker thread; with SCO active it first stops
 * SCO, resumes when the SCO state broadcast arrives, marks looping players and recorders for reset
 * and posts a route check to the main-thread Handler. The constructor must run first: it registers
 * the headset receiver, picks default profiles and builds the start-order table that setMode, the
 * looping setters and FirstSetModeThread consult, and onDestroy undoes it.
 */
package com.lorlator.mobile.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.util.Arrays;
import java.util.Comparator;

public class AudioDeviceManager {
	private static String TAG = "AudioDeviceManager";
	public static final int PLAY_STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	public static final int PLAY_STREAM_MUSIC = AudioManager.STREAM_MUSIC;
	public static final int PLAY_STREAM_BLUETOOTH_SCO = 6;
	/**
	 * Play device codes are this class's own numbering, read back by getPlayDeviceInformation;
	 * they are not AudioManager values.
	 */
	public static final int PLAY_DEVICE_SPEAKERPHONE = 0;
	public static final int PLAY_DEVICE_EARPHONE = 1;
	public static final int PLAY_DEVICE_WIRED_HEADSET = 2;
	public static final int PLAY_DEVICE_WIRED_EARPIECE = 3;
	public static final int PLAY_DEVICE_BLUETOOTH_SCO = 4;
	public static final int PLAY_CHANNEL_MONO = AudioFormat.CHANNEL_OUT_MONO;
	public static final int PLAY_CHANNEL_STEREO = AudioFormat.CHANNEL_OUT_STEREO;
	public static final int PLAY_SAMPLE_RATE_8K = 8000;
	public static final int PLAY_SAMPLE_RATE_16K = 16000;
	public static final int PLAY_SAMPLE_RATE_44K1 = 44100;
	public static final int PLAY_SAMPLE_RATE_48K = 48000;
	public static final int PLAY_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int PLAY_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;

	@SuppressLint("InlinedApi")
	public static final int RECORD_SOURCE_DEFAULT = MediaRecorder.AudioSource.DEFAULT;
	public static final int RECORD_SOURCE_MIC = MediaRecorder.AudioSource.MIC;
	public static final int RECORD_SOURCE_VOICE_CALL = MediaRecorder.AudioSource.VOICE_CALL;
	@SuppressLint("InlinedApi")
	public static final int RECORD_SOURCE_VOICE_COMM = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

	public static final int MODE_NORMAL = AudioManager.MODE_NORMAL;
	@SuppressLint("InlinedApi")
	public static final int MODE_VOICE_CALL = AudioManager.MODE_IN_CALL;
	@SuppressLint("InlinedApi")
	public static final int MODE_COMMUNICATION = AudioManager.MODE_IN_COMMUNICATION;
	public static final int MODE_DEFAULT = 14;
	
	/**
	 * Volume stream codes reuse the play-stream values, so a profile's volume stream can be passed
	 * straight to AudioManager volume calls.
	 */
	public static final int VOLUME_STREAM_DEFAULT = AudioManager.USE_DEFAULT_STREAM_TYPE;
	public static final int VOLUME_STREAM_VOICE_CALL = PLAY_STREAM_VOICE_CALL;
	public static final int VOLUME_STREAM_MUSIC = PLAY_STREAM_MUSIC;
	public static final int VOLUME_STREAM_BLUETOOTH_SCO = PLAY_STREAM_BLUETOOTH_SCO;
	
	/**
	 * Current playback settings, written by the use...Profile methods and
	 * switchToNextAudioTrackConfig and read when the player is built and when buffer sizes are
	 * derived.
	 */
	private int mPlayDevice;
	private int mPlayStream;
	private int mPlaySampleRate;
	private int mPlayChannel;
	private int mPlaySampleBit;

	/**
	 * Current capture settings; the channel select says which channel of a stereo capture is kept
	 * and is always written together with the channel config by setRecordChannelByIndex.
	 */
	private int mRecordDevice;
	private int mRecordSource;
	private int mRecordSampleRate;
	private int mRecordChannelConfig;
	private int mRecordChannelSelect;	// how to select channel
	private int mRecordSampleBit;

	/**
	 * Stream whose system volume the volume methods read and change; every speaker profile sets it
	 * alongside the play stream.
	 */
	private int mVolumeStream;
	private float mVolume;
	
	/**
	 * Record device codes are this class's own numbering, read back by getRecordDeviceInformation
	 * and used as keys into the model profile lookups.
	 */
	public static final int RECORD_DEVICE_MIC_SPEAKER = 0;
	public static final int RECORD_DEVICE_MIC_EARPHONE = 1;
	public static final int RECORD_DEVICE_WIRED_HEADSET = 2;
	public static final int RECORD_DEVICE_WIRED_EARPIECE = 3;
	public static final int RECORD_DEVICE_BLUETOOTH_SCO = 4;

	public static final int RECORD_SAMPLE_RATE_8K = 8000;
	public static final int RECORD_SAMPLE_RATE_16K = 16000;
	public static final int RECORD_SAMPLE_RATE_44K1 = 44100;
	public static final int RECORD_SAMPLE_RATE_48K = 48000;
	public static final int RECORD_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
	public static final int RECORD_CHANNEL_STEREO = AudioFormat.CHANNEL_IN_STEREO; 
	public static final int RECORD_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int RECORD_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;
	/**
	 * Channel-select codes: SOLE pairs with mono capture, while LEFT, RIGHT and BOTH pair with
	 * stereo capture.
	 */
	public static final int RECORD_CHANNEL_SOLE = 0;
	public static final int RECORD_CHANNEL_LEFT = 1;
	public static final int RECORD_CHANNEL_RIGHT = 2;
	public static final int RECORD_CHANNEL_BOTH = 3;

	/**
	 * Codec-side format, kept apart from the device format so the two can differ;
	 * getSource20msBuffSize derives the decoder frame size from these.
	 */
	private int mDecoderSampleRate;
	private int mDecoderChannelCount;
	private int mDecoderSampleByteCount;
	private int mEncoderSampleRate;
	private int mEncoderChannelCount;

	private Handler mHandler;
	/**
	 * Receives SCO audio state broadcasts once registerBluetoothReceiver has run and hands the
	 * state, or -1 when the extra is absent, to checkStateAndSetScoOn.
	 */
	private BroadcastReceiver BluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {

			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			checkStateAndSetScoOn(state);
		}
	};
	private AudioManager mAM;

	/**
	 * Call-role flags gate changeSpeakerType: nothing switches until setIsCaller has run, and an
	 * answerer also needs setCallAccepted(true).
	 */
	private boolean isCaller = false;
	private boolean isCallerSet = false;
	private boolean callEstablished = false;
	private boolean mDefaultToBluetooth = true;
	/**
	 * Pending-step flags: step 1 of a switch sets one when it stops SCO, and checkStateAndSetScoOn
	 * uses it to decide which switch to finish on the next DISCONNECTED broadcast.
	 */
	private boolean isSwitchingToOuterSpeaker = false;
	private boolean isSwitchingToBluetoothSco = false;
	private BluetoothA2dp mA2dp = null;
	private boolean isSwitchingToInnerSpeaker = false;

	/**
	 * Reports the active output route to AudioParams after each switch. Priority is speakerphone,
	 * then connected and routed SCO, then A2DP only while in MODE_NORMAL, then wired headset, else
	 * code 0; it returns quietly if AudioParams or the AudioManager is absent.
	 */
	public Runnable checkAndSetAudioOutRoute = new Runnable() {
		@Override
		public void run() {
			AudioParams ap = AudioParams.inst();
			if(ap == null || mAM == null){
				return;
			}
			if(mAM.isSpeakerphoneOn()){
				ap.changeAudioOutRoute(1);
			} else {
				int state = getBluetoothScoState();
				if(state == AudioManager.SCO_AUDIO_STATE_CONNECTED && mAM.isBluetoothScoOn()){
					ap.changeAudioOutRoute(2);
				} else if(mAM.isBluetoothA2dpOn() && mAM.getMode() == AudioManager.MODE_NORMAL){
					ap.changeAudioOutRoute(4);
				} else if(mAM.isWiredHeadsetOn()){
					ap.changeAudioOutRoute(3);
				} else {
					ap.changeAudioOutRoute(0);
				}
			}
			Log.w(TAG,"check: mode="+mAM.getMode()+",speaker:"+mAM.isSpeakerphoneOn() +",stream:"+getPlayStream()+",channel:"+getPlayChannelCount()+",rate:"+getPlaySampleRate());
		}
	};

	/**
	 * Receives recorder status codes from notifyAudioRecorderStatus; while it is null, statuses
	 * are dropped.
	 */
	private YYMedia.OnMediaConnectionStatusListener mListener = null;

    /**
     * Guarded by mRecordErrorLock: while the first flag is true one recorder error is held back,
     * and the second flag records that an error is waiting to be sent.
     */
    private boolean mShouldDelayNotifyRecordError = true;
    private boolean mDelayedNotifyRecordError = false;
    private final Object mRecordErrorLock = new Object();

	// wired headset state, tracked by the headset plug receiver
	private int mHeadsetState = -1;				// 0=unplugged 1=plugged
	private int mHeadsetHasMic = -1;			// 0=no mic 1=mic
	private boolean mHeadsetPlugReceiverRegistered = false;
	private String mHeadsetName = "";

	/**
	 * Codec defaults of 16 kHz, mono, 2 bytes per sample for both directions; with these one 20 ms
	 * decoder frame is 20*16000*2*1/1000 = 640 bytes.
	 */
	private void setDefaultEnDecoderParameters()
	{
		setEncoderChannelCount(1);
		setEncoderSampleRate(RECORD_SAMPLE_RATE_16K);
		setDecoderChannelCount(1);
		setDecoderSampleByteCount(2);
		setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
	}

	/**
	 * Loudspeaker output. The model profile decides whether playback and volume use the music or
	 * the voice-call stream and whether the track is stereo; the rate is always 16 kHz, 16-bit, at
	 * full volume.
	 */
	public void useOuterSpeakerProfile()
	{
		setPlayDevice(PLAY_DEVICE_SPEAKERPHONE);
		if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
			Log.w(TAG, "Device " + Build.MODEL+ " use STREAM_MUSIC for speakerphone!");
			setPlayStream(PLAY_STREAM_MUSIC);
			setVolumeStream(VOLUME_STREAM_MUSIC);
		} else {
			setPlayStream(PLAY_STREAM_VOICE_CALL);
			setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		}
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL+ " use CHANNEL_STEREO for speakerphone!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolume(1.0f);
	}
	
	/**
	 * SCO output at 8 kHz mono while the decoder stays at 16 kHz, so a 20 ms decoded frame is 640
	 * bytes against a 320-byte playback frame; getOutChunkSize takes the larger of the two.
	 */
	public void useBluetoothScoProfile() {
		Log.d(TAG, "accept Using bluetooth sco profile");
		setPlayDevice(PLAY_DEVICE_BLUETOOTH_SCO);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_8K);
		setPlayChannelConfig(PLAY_CHANNEL_MONO);
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
		setVolumeStream(VOLUME_STREAM_BLUETOOTH_SCO);
		setVolume(1.0f);
	}

	/**
	 * Handset earpiece output on the voice-call stream at 16 kHz; only the channel layout depends
	 * on the model profile.
	 */
	public void useInnerSpeakerProfile()
	{
		setPlayDevice(PLAY_DEVICE_EARPHONE);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL+ " use STEREO for inner speaker!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		setVolume(1.0f);
	}

	/**
	 * Same settings as useInnerSpeakerProfile apart from the device code; switchToInnerSpeaker
	 * uses it for a wired headset with a microphone.
	 */
	public void useHeadsetSpeakerProfile()
	{
		setPlayDevice(PLAY_DEVICE_WIRED_HEADSET);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL+ " use STEREO for inner speaker!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		setVolume(1.0f);
	}
	
	/**
	 * Same settings again with the wired-earpiece device code, used for a wired headset without a
	 * microphone.
	 */
	public void useEarpieceSpeakerProfile() {
		setPlayDevice(PLAY_DEVICE_WIRED_EARPIECE);
		setPlayStream(PLAY_STREAM_VOICE_CALL);
		setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
		if (ModelAudioProfiles.useChannelStereo()) {
			Log.w(TAG, "Device " + Build.MODEL + " use STEREO for inner speaker!");
			setPlayChannelConfig(PLAY_CHANNEL_STEREO);
		} else {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
		}
		setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);
		setVolumeStream(VOLUME_STREAM_VOICE_CALL);
		setVolume(1.0f);
	}

	/**
	 * Mic profiles share one pattern: the model profile maps the device code to a source config
	 * and a channel index, so setRecordDevice must run before those lookups.
	 */
	public void useEarphoneMicProfile()
	{
		setRecordDevice(RECORD_DEVICE_MIC_EARPHONE);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	/**
	 * Mic used with the loudspeaker; source and channel come from the model profile for this
	 * device code.
	 */
	public void useSpeakerMicProfile()
	{
		setRecordDevice(RECORD_DEVICE_MIC_SPEAKER);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	/**
	 * Headset microphone, following the same lookup pattern as useEarphoneMicProfile.
	 */
	public void useHeadsetMicProfile()
	{
		setRecordDevice(RECORD_DEVICE_WIRED_HEADSET);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}
	
	public void useEarpieceMicProfile() {
		setRecordDevice(RECORD_DEVICE_WIRED_EARPIECE);
		setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(getRecordDevice()));
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	/**
	 * Bluetooth capture at 8 kHz mono 16-bit. The source comes from model flags, voice
	 * communication taking precedence over voice call, with the default source otherwise; the
	 * channel-index lookup used by the other mic profiles does not apply here.
	 */
	public void useBluetoothMicProfile() {
		setRecordDevice(RECORD_DEVICE_BLUETOOTH_SCO);
		if (ModelAudioProfiles.micUseVoiceCommunication()) {
			Log.w(TAG, "Device " + Build.MODEL+ " uses mic voice_communication in bluetooth");
			setRecordSource(RECORD_SOURCE_VOICE_COMM);
		} else if (ModelAudioProfiles.micUseVoiceCall()) {
			Log.w(TAG, "Device " + Build.MODEL+ " uses mic voice_call in bluetooth");
			setRecordSource(RECORD_SOURCE_VOICE_CALL);
		} else {
			setRecordSource(RECORD_SOURCE_DEFAULT);
		}
		setRecordSampleRate(RECORD_SAMPLE_RATE_8K);
		setRecordChannelConfig(RECORD_CHANNEL_MONO);
		setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
	}

	/**
	 * Picks the starting profiles from live AudioManager state in priority order: speakerphone,
	 * SCO, wired headset (reported by AudioManager or by the plug receiver), then earpiece. It
	 * reads mHeadsetState, so the headset receiver must already be registered.
	 */
	private void useDefaultSpeakerAndMicProfile() {
		if(mAM.isSpeakerphoneOn()){
			useOuterSpeakerProfile();
			useSpeakerMicProfile();
		} else if(mAM.isBluetoothScoOn()) {
			useBluetoothScoProfile();
			useBluetoothMicProfile();
		} else if(mAM.isWiredHeadsetOn()||isWiredHeadsetPlugedIn()) {
			useInnerSpeakerProfile();
			if (isWiredHeadsetHasMic()) {
				useHeadsetMicProfile();
			} else {
				useEarpieceMicProfile();
			}
		} else {
			useInnerSpeakerProfile();
			useEarphoneMicProfile();
		}
	}

	/**
	 * Call mode requested by the model profile: MODE_IN_COMMUNICATION on API 11 and later
	 * (MODE_IN_CALL below it) when communication mode is asked for, MODE_IN_CALL when in-call mode
	 * is asked for, else MODE_NORMAL.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getDefaultCallMode() {
		int ret = AudioManager.MODE_NORMAL; 
		if (ModelAudioProfiles.useModeInCommunication()) {
			if (Build.VERSION.SDK_INT >= 11) {
				ret = AudioManager.MODE_IN_COMMUNICATION; 
			} else {
				ret = AudioManager.MODE_IN_CALL;
			}
		} else if (ModelAudioProfiles.useModeInCall()) {
			ret = AudioManager.MODE_IN_CALL;
		}
		return ret;
	}

	public int getPlayDevice() {
		return mPlayDevice;
	}

	public void setPlayDevice(int device) {
		mPlayDevice = device;
	}

	public int getPlayStream() {
		return mPlayStream;
	}

	public void setPlayStream(int stream) {
		mPlayStream = stream;
	}

	public int getPlaySampleRate() {
		return mPlaySampleRate;
	}

	public void setPlaySampleRate(int sampleRate) {
		mPlaySampleRate = sampleRate;
	}

	public  int getPlayChannelConfig() {
		return mPlayChannel;
	}

	/**
	 * Any config other than mono counts as two channels, so an unrecognised mask also yields 2.
	 */
	public  int getPlayChannelCount() {
		return (mPlayChannel == PLAY_CHANNEL_MONO)?1:2;
	}
	
	public void setPlayChannelConfig(int channelConfig) {
		mPlayChannel = channelConfig;
	}
	
	public  int getPlaySampleBitConfig() {
		return mPlaySampleBit;
	}
	
	/**
	 * Bytes per sample for buffer sizing: 8-bit gives 1, while 16-bit and any other value give 2.
	 */
	public int getPlaySampleByteCount() {
		if (mPlaySampleBit == PLAY_SAMPLE_8BIT) {
			return 1;
		} else if (mPlaySampleBit == PLAY_SAMPLE_16BIT) {
			return 2;
		} else {
			// not supported yet
			return 2;
		}
	}
	
	public void setPlaySampleBitConfig(int sampleBitConfig) {
		mPlaySampleBit = sampleBitConfig;
	}
	
	public int getRecordDevice() {
		return mRecordDevice;
	}

	public void setRecordDevice(int device) {
		mRecordDevice = device;
	}

	public int getRecordSource() {
		return mRecordSource;
	}
	
	public void setRecordSource(int source) {
		mRecordSource = source;
	}
	
	public int getRecordSampleRate() {
		return mRecordSampleRate;
	}

	public void setRecordSampleRate(int sampleRate) {
		mRecordSampleRate = sampleRate;
	}

	public int getRecordChannelConfig() {
		return mRecordChannelConfig;
	}
	
	public int getRecordChannelCount() {
		return (mRecordChannelConfig == RECORD_CHANNEL_MONO)?1:2;
	}
	
	public int getRecordChannelSelect() {
		return mRecordChannelSelect;
	}

	public void setRecordChannelConfig(int channelConfig) {
		mRecordChannelConfig = channelConfig;
	}

	/**
	 * Maps a model channel index to the capture format: 0 or below gives mono with SOLE, 1 stereo
	 * keeping left, 2 stereo keeping right, any larger value stereo keeping both. For example,
	 * index 2 sets CHANNEL_IN_STEREO with RECORD_CHANNEL_RIGHT.
	 */
	public void setRecordChannelByIndex(int channelIdx)
	{
		if (channelIdx > 0) {
			mRecordChannelConfig = RECORD_CHANNEL_STEREO;
			switch (channelIdx) {
			case 1:
				mRecordChannelSelect = RECORD_CHANNEL_LEFT;
				break;
			case 2:
				mRecordChannelSelect = RECORD_CHANNEL_RIGHT;
				break;
			default:
				mRecordChannelSelect = RECORD_CHANNEL_BOTH;
				break;
			}
		} else {
			mRecordChannelConfig = RECORD_CHANNEL_MONO;
			mRecordChannelSelect = RECORD_CHANNEL_SOLE;
		}
	}

	public int getRecordSampleBitConfig() {
		return mRecordSampleBit;
	}

	/**
	 * Any width other than 8-bit, including unknown values, is treated as 2 bytes.
	 */
	public int getRecordSampleByteCount() {
		if (mRecordSampleBit == RECORD_SAMPLE_8BIT) {
			return 1;
		} else {
			// not supported yet
			return 2;
		}
	}
	
	public void setRecordSampleBitConfig(int sampleBitConfig) {
		mRecordSampleBit = sampleBitConfig;
	}

	public int getVolumeStream() {
		return mVolumeStream;
	}
	
	public void setVolumeStream(int stream) {
		mVolumeStream = stream;
	}
	
	public float getVolume() {
		return mVolume;
	}
	
	public void setVolume(float vol) {
		mVolume = vol;
	}

	/**
	 * Builds a one-line log description of a live AudioRecord; values outside the known constants
	 * print as Unknown or ??.
	 */
	public static String audioRecordParameterToString(AudioRecord ar)
	{
		String str = "AudioRecord params: ";

		str +=  "Source";
		switch (ar.getAudioSource()) {
			case RECORD_SOURCE_DEFAULT:
				str += " DEFAULT";
				break;
			case RECORD_SOURCE_MIC:
				str += " MIC";
				break;
			case RECORD_SOURCE_VOICE_CALL:
				str += " VOICE_CALL";
				break;
			case RECORD_SOURCE_VOICE_COMM:
				str += " VOICE_COMMUNICATION";
				break;
			default:
				str += " Unknown";
				break;
		}
		
		switch (ar.getChannelConfiguration()) {
		case AudioFormat.CHANNEL_IN_STEREO:
			str += ", Stereo";
			break;
		case AudioFormat.CHANNEL_IN_MONO:
			str += ", Mono";
			break;
		default:
			str += ", Unknown Channel";
			break;
		}

		switch (ar.getSampleRate()) {
		case RECORD_SAMPLE_RATE_8K:
			str += ", 8KHz";
			break;
		case RECORD_SAMPLE_RATE_16K:
			str += ", 16KHz";
			break;
		case RECORD_SAMPLE_RATE_44K1:
			str += ", 44.1KHz";
			break;
        case RECORD_SAMPLE_RATE_48K:
            str += ", 48KHz";
            break;
		default:
			str += ", ??Hz";
			break;
		}

		switch (ar.getAudioFormat()) {
		case AudioFormat.ENCODING_PCM_16BIT:
			str += " 16bit.";
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			str += " 8bit.";
			break;
		default:
			str += " ?? bit.";
			break;
		}
	
		return str;
	}
	
	/**
	 * Playback counterpart; only the voice-call and music streams are named, so the SCO stream
	 * prints as Unknown. The rate cases reuse the record rate constants, which hold the same
	 * numbers.
	 */
	public static String audioTrackParameterToString(AudioTrack at)
	{
		String str = "AudioTrack params: ";

		str += "Stream";
		switch (at.getStreamType()) {
		case PLAY_STREAM_VOICE_CALL:
			str += " Voice";
			break;
		case PLAY_STREAM_MUSIC:
			str += " Music";
			break;
		default:
			str += " Unknown";
			break;
		}

		switch (at.getChannelConfiguration()) {
		case AudioFormat.CHANNEL_OUT_STEREO:
			str += ", Stereo";
			break;
		case AudioFormat.CHANNEL_OUT_MONO:
			str += ", Mono";
			break;
		default:
			str += ", Unknown Channel";
			break;
		}

		switch (at.getSampleRate()) {
		case RECORD_SAMPLE_RATE_8K:
			str += ", 8KHz";
			break;
		case RECORD_SAMPLE_RATE_16K:
			str += ", 16KHz";
			break;
		case RECORD_SAMPLE_RATE_44K1:
			str += ", 44.1KHz";
			break;
        case RECORD_SAMPLE_RATE_48K:
            str += ", 48KHz";
            break;
		default:
			str += ", ?? Hz";
			break;
		}

		switch (at.getAudioFormat()) {
		case AudioFormat.ENCODING_PCM_16BIT:
			str += " 16bit.";
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			str += " 8bit.";
			break;
		default:
			str += ", ?? bit.";
			break;
		}
	
		return str;
	}

	/**
	 * Downsamples 16-bit mono in place by keeping every other sample: output pair i takes input
	 * pair j with j = 2i. For numByte = 8 (samples s0..s3), the buffer starts with s0, s2 and 4 is
	 * returned.
	 */
	public static int from16k16bitMonoTo8k16bitMono(byte[] out, int numByte)
	{
		// "numByte" bytes of 16bit pcm to "numByte/2" bytes of 16bit pcm
		// byte-to-byte data copy
		int j = 0;

		for (int i = 0; i < numByte/2; i+=2, j+=4 ) {
			out[i] = out[j];
			out[i+1] = out[j+1];
		}
		return numByte/2;
	}
	
	/**
	 * Duplicates each 16-bit sample into a left/right pair in place, working from the end so no
	 * input sample is overwritten before it is read. For numByte = 4 (s0, s1), the buffer becomes
	 * s0 s0 s1 s1 and 8 is returned; if out is shorter than twice numByte, nothing changes and 0
	 * is returned.
	 */
	public static int fromXXk16bitMonoToXXk16bitStereo(byte[] out, int numByte) {
		if (out.length < numByte * 2) {
			return 0;
		} else {
			int i = numByte - 2;
			int j = numByte * 2 - 4;
			while (i >= 0) {
				out[j + 3] = out[i + 1];
				out[j + 2] = out[i];
				out[j + 1] = out[i + 1];
				out[j + 0] = out[i];
				i -= 2;
				j -= 4;
			}
		}
		return numByte * 2;
	}
	
	/**
	 * Combines a little-endian byte pair into a sample: the low byte is masked to 0..255 and the
	 * high byte keeps its sign, so 0x34, 0x12 gives 0x1234 and 0x00, 0xFF gives -256.
	 */
	public short byte2short(byte byte1, byte byte2) {
	    short short1 = (short) (byte1 & 0xff);
	    short short2 = byte2;
	 
	    return (short) (short1 | (short2 << 8));
	}
	
	/**
	 * Doubles the sample rate by repeating each 16-bit sample, with the same backward in-place
	 * copy, size check and return value as fromXXk16bitMonoToXXk16bitStereo.
	 */
	public static int from8k16bitMonoTo16k16bitMono(byte[] out, int numByte) {
		if (out.length < numByte * 2) {
			return 0;
		} else {
			int i = numByte - 2;
			int j = numByte * 2 - 4;
			while (i >= 0) {
				out[j + 3] = out[i + 1];
				out[j + 2] = out[i];
				out[j + 1] = out[i + 1];
				out[j + 0] = out[i];
				i -= 2;
				j -= 4;
			}
		}
		return numByte * 2;
	}
	
	/**
	 * Job types for the start-order table; each index also selects the job's name in
	 * mOrderTypeNames and its digit in the order config.
	 */
	public static final int ORDER_TYPE_AUDIOPLAY   = 0;
	public static final int ORDER_TYPE_AUDIORECORD = 1;
	public static final int ORDER_TYPE_SETMODE     = 2;
	public static final int ORDER_TYPE_COUNT = 3;

	/**
	 * sInstance is set by the constructor and returned by instance(); initiated gates
	 * changeSpeakerType and is cleared by onDestroy.
	 */
	private static AudioDeviceManager sInstance = null;
	private static boolean initiated = false;

	/**
	 * Log description of the current playback fields; unknown values print as Unknown or ??.
	 */
	public String getPlayDeviceInformation()
	{
		String str = "Play Device: ";

		switch (mPlayDevice) {
		case PLAY_DEVICE_SPEAKERPHONE:
			str +=  "Speakerphone";
			break;
		case PLAY_DEVICE_EARPHONE:
			str +=  "Earphone";
			break;
		case PLAY_DEVICE_WIRED_HEADSET:
			str +=  "Wired Headset";
			break;
		case PLAY_DEVICE_WIRED_EARPIECE:
			str +=  "Wired Earpiece";
			break;
		case PLAY_DEVICE_BLUETOOTH_SCO:
			str += "Bluetooth";
			break;
		default:
			str +=  "Unknown Device";
			break;
		}

		switch (mPlayStream) {
		case PLAY_STREAM_VOICE_CALL:
			str += ", Voice";
			break;
		case PLAY_STREAM_MUSIC:
			str += ", Music";
			break;
		default:
			str += ", Unknown Stream";
			break;
		}

		switch (mPlayChannel) {
		case AudioFormat.CHANNEL_OUT_STEREO:
			str += ", Stereo";
			break;
		case AudioFormat.CHANNEL_OUT_MONO:
			str += ", Mono";
			break;
		default:
			str += ", Unknown Channel";
			break;
		}

		switch (mPlaySampleRate) {
		case RECORD_SAMPLE_RATE_8K:
			str += ", 8KHz";
			break;
		case RECORD_SAMPLE_RATE_16K:
			str += ", 16KHz";
			break;
		case RECORD_SAMPLE_RATE_44K1:
			str += ", 44.1KHz";
			break;
        case RECORD_SAMPLE_RATE_48K:
            str += ", 48KHz";
            break;
		default:
			str += ", ?? Hz";
			break;
		}

		switch (mPlaySampleBit) {
		case AudioFormat.ENCODING_PCM_16BIT:
			str += " 16bit.";
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			str += " 8bit.";
			break;
		default:
			str += " ?? bit.";
			break;
		}
	
		return str;
	}

	public String getRecordDeviceInformation()
	{
		String str = "Record Device:";
		switch (mRecordDevice) {
		case RECORD_DEVICE_MIC_SPEAKER:
			str += "Speaker Mic";
			break;
		case RECORD_DEVICE_MIC_EARPHONE:
			str += "Earphone Mic";
			break;
		case RECORD_DEVICE_WIRED_HEADSET:
			str += "Wired HeadMic";
			break;
		case RECORD_DEVICE_WIRED_EARPIECE:
			str += "Wired Earpiece";
			break;
		case RECORD_DEVICE_BLUETOOTH_SCO:
			str += "Bluetooth Mic";
			break;
		default:
			str += "Unknown Device";
			break;
		}

		switch (mRecordSource) {
			case RECORD_SOURCE_DEFAULT:
				str += ", Source Default";
				break;
			case RECORD_SOURCE_MIC:
				str += ", Source Mic";
				break;
			case RECORD_SOURCE_VOICE_CALL:
				str += ", Source Voice Call";
				break;
			case RECORD_SOURCE_VOICE_COMM:
				str += ", Source Voice Comm";
				break;
			default:
				str += ", Unknown Source";
				break;
		}
		switch (mRecordChannelConfig) {
		case RECORD_CHANNEL_STEREO:
			str += ", Stereo";
			break;
		case RECORD_CHANNEL_MONO:
			str += ", Mono";
			break;
		default:
			str += ", Unknown Channel";
			break;
		}

		switch (mRecordSampleRate) {
		case RECORD_SAMPLE_RATE_8K:
			str += ", 8KHz";
			break;
		case RECORD_SAMPLE_RATE_16K:
			str += ", 16KHz";
			break;
		case RECORD_SAMPLE_RATE_44K1:
			str += ", 44.1KHz";
			break;
        case RECORD_SAMPLE_RATE_48K:
            str += ", 48KHz";
            break;
		default:
			str += ", ?? Hz";
			break;
		}

		switch (mRecordSampleBit) {
		case RECORD_SAMPLE_16BIT:
			str += " 16bit.";
			break;
		case RECORD_SAMPLE_8BIT:
			str += " 8bit.";
			break;
		default:
			str += " ?? bit.";
			break;
		}
	
		return str;
	}

	public int getDecoderSampleRate() {
		return mDecoderSampleRate;
	}

	public void setDecoderSampleRate(int rate) {
		mDecoderSampleRate = rate;
	}

	public int getDecoderChannelCount() {
		return mDecoderChannelCount;
	}

	public void setDecoderChannelCount(int count) {
		mDecoderChannelCount = count;
	}

	public int getDecoderSampleByteCount() {
		return mDecoderSampleByteCount;
	}

	public void setDecoderSampleByteCount(int count) {
		mDecoderSampleByteCount = count;
	}

	public int getEncoderSampleRate() {
		return mEncoderSampleRate;
	}

	public void setEncoderSampleRate(int rate) {
		mEncoderSampleRate = rate;
	}

	public int getEncoderChannelCount() {
		return mEncoderChannelCount;
	}

	public void setEncoderChannelCount(int count) {
		mEncoderChannelCount = count;
	}
	
    /**
     * Whether the bluetooth SCO state receiver is currently registered
     */
	private boolean BluetoothReceiverRegistered = false;
    /**
     * Registers the SCO receiver and returns the current SCO state from the sticky broadcast that
     * registerReceiver hands back, or -1 when there is none or registration throws. API 14 and
     * later listen for the UPDATED action, older releases for CHANGED; if already registered, it
     * reads state through getBluetoothScoState.
     */
    @TargetApi(14)
	private int registerBluetoothReceiver() {
    	Log.v(TAG, "registerBluetoothReceiver()");
    	int state = -1;
        try {
            if(!BluetoothReceiverRegistered){
                Intent intent = null;
                if (Build.VERSION.SDK_INT >= 14) {
                    intent = context.registerReceiver(BluetoothReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                } else {
                    intent = context.registerReceiver(BluetoothReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
                }
                BluetoothReceiverRegistered = true;
                if(intent!=null){
                    state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                }
            } else {
            	state = getBluetoothScoState();
            }
        } catch (Exception e) {
			Log.e(TAG, "registerBluetoothReceiver error");
		}
		return state;
	}

    /**
     * Reads the last sticky SCO state without registering a receiver. It returns -2 when the
     * receiver is not registered or no state was broadcast yet, and -1 when the state extra is
     * missing.
     */
    @TargetApi(14)
	private int getBluetoothScoState() {
    	int state = -2;
        if (BluetoothReceiverRegistered) {
            try {
            	Intent intent = null;
                if (Build.VERSION.SDK_INT >= 14) {
                    // Registering a null receiver returns the sticky intent without subscribing
                    // anything, so this only reads state.
                    intent = context.registerReceiver(null, new IntentFilter(
                            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                } else {
                    intent = context.registerReceiver(null, new IntentFilter(
                            AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
                }
                if (intent != null) {
                    state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                }
            } catch (Exception cause) {
                // some devices fail to read the sticky broadcast state
                // (permission denied or a failed broadcast barrier)
                Log.wtf(TAG, "get BluetoothScoState() encountered an unknown exception.");
            }
        }
        return state;
    }
	
	/**
	 * Does nothing when not registered, so repeated calls never reach unregisterReceiver a second
	 * time.
	 */
	private void unregisterBluetoothReceiver()
	{
        if (BluetoothReceiverRegistered) {
            context.unregisterReceiver(BluetoothReceiver);
            BluetoothReceiverRegistered = false;
        }
	}

	/**
	 * Drives SCO switching from broadcasts. CONNECTED finishes a pending Bluetooth switch, or
	 * adopts SCO when no speaker switch is pending and mDefaultToBluetooth is set, by forcing
	 * MODE_IN_CALL, routing SCO and posting the route check. DISCONNECTED resumes whichever switch
	 * stopped SCO in step 1. Returns true only for CONNECTED, and false whenever Bluetooth is
	 * disabled here.
	 */
	private boolean checkStateAndSetScoOn(int state)
	{
		boolean ret = false;

		Log.v(TAG, "checkStateAndSetScoOn, state = " + state + ",toBT:"+isSwitchingToBluetoothSco+",toOS:"+isSwitchingToOuterSpeaker);

		if (mEnableBluetooth == false) {
			Log.v(TAG, "Bluetooth not enabled in sdk");
			return ret;
		}
		
		if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			Log.v(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
			if (isSwitchingToBluetoothSco || (!isSwitchingToOuterSpeaker && mDefaultToBluetooth)) {
				Log.d(TAG, "step 3, setBluetoothScoOn, switch to bluetoothsco finished");
				if (mAM.getMode() != AudioManager.MODE_IN_CALL) {
					Log.w(TAG, "Setting Mode to " + AudioManager.MODE_IN_CALL);
					setMode(AudioManager.MODE_IN_CALL);
				}
				if (!mAM.isBluetoothScoOn()) {
					mAM.setBluetoothScoOn(true);
				}
				mHandler.post(checkAndSetAudioOutRoute);
				// Clearing the flag ends the Bluetooth switch; after this, CONNECTED broadcasts
				// act only through the default-to-Bluetooth rule.
				isSwitchingToBluetoothSco = false;
			}
			ret = true;
		} else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
			Log.v(TAG, "Bluetooth CONNECTING");
		} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
			Log.v(TAG, "Bluetooth DISCONNECTED");
			if (isSwitchingToOuterSpeaker) {
				mAM.setBluetoothScoOn(false);
				Log.d(TAG, "step 2, continue switching to speakerphone");
				switchToOuterSpeaker(2);
				isSwitchingToOuterSpeaker = false;
			} else if (isSwitchingToInnerSpeaker) {
				mAM.setBluetoothScoOn(false);
				Log.d(TAG, "step 2, continue switching to earphone/wired headset");
				switchToInnerSpeaker(2);
				isSwitchingToInnerSpeaker = false;
			} else if (isSwitchingToBluetoothSco) {
				Log.d(TAG, "step 2, continue switching to bluetooth headset");
				// The Bluetooth flag stays set here; step 2 re-sets it and the next CONNECTED
				// broadcast or the 3 s check clears it.
				switchToBluetoothSco(2);
			}
		}
		return ret;
	}
	
	private Context context;
	/**
	 * Order matters: the AudioManager and main-thread Handler must exist before any mode or route
	 * call, the headset receiver must report plug state before useDefaultSpeakerAndMicProfile
	 * reads it, and atConfigInit and initOrderTable run before initiated lets changeSpeakerType
	 * proceed.
	 */
	public AudioDeviceManager(Context c) {

		Log.v(TAG, "ADM constructing v20150824");
		context = c;
		mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
		mHandler = new Handler(context.getMainLooper());

		// Some models need in-call mode already while ringing; setMode here runs before
		// initOrderTable, so start-order waiting is still off and the mode is applied directly.
		if (ModelAudioProfiles.useModeInCallDuringRing()) {
			if (mAM.getMode() != AudioManager.MODE_IN_CALL) {
				Log.w(TAG, "Setting mode to MODE_IN_CALL");
				setMode(AudioManager.MODE_IN_CALL);
			} else {
				Log.v(TAG, "Current Mode is MODE_IN_CALL");
			}
		} else {
			Log.v(TAG, "Current Mode is " + mAM.getMode());
		}

		// The speakerphone state before ringing is saved so setCallAccepted can restore it once
		// the call is answered.
		if (ModelAudioProfiles.useSpeakerPhoneWhenRinging()) {
			speakerPhoneStateBeforeRing = mAM.isSpeakerphoneOn();
			mAM.setSpeakerphoneOn(true);
			Log.w(TAG, "device " + Build.MODEL+ " has to set speaker on when ringing, prev state is " +
						speakerPhoneStateBeforeRing);
		}
		sInstance = this;

		registerHeadsetPlugReceiver();
		setDefaultEnDecoderParameters();
		useDefaultSpeakerAndMicProfile();
		atConfigInit();
		initOrderTable();
		initiated = true;

		Log.w(TAG, "Current Mode is " + mAM.getMode() +", speaker:" + mAM.isSpeakerphoneOn());
	}

    /**
     * Stops bluetooth SCO and unregisters the SCO state receiver
     */
    public void shutdownBluetoothSco() {
    	Log.v(TAG, "shutdownBluetoothSco()");
    	if (mEnableBluetooth) {
    		mAM.stopBluetoothSco();
    		mAM.setBluetoothScoOn(false);
    	}
		unregisterBluetoothReceiver();
	}

    /**
     * When SCO turns on, this applies the SCO profiles and reports route 2; when it turns off,
     * changeSpeakerType re-derives the route under its usual gating.
     */
    public void notifyBluetoothScoOn(boolean on)
    {
    	if (on) {
			useBluetoothScoProfile();
			useBluetoothMicProfile();
	    	AudioParams.inst().changeAudioOutRoute(2);
    	} else {
    		changeSpeakerType();
    	}
    }

	/**
	 * Undoes the constructor: clears pending resets, releases SCO only when Bluetooth is enabled,
	 * unregisters both receivers, stops the volume poller, requests MODE_NORMAL and stops the mode
	 * setter. The call-role flags are cleared, so a later call must set them again.
	 */
	public void onDestroy() {

		Log.v(TAG, "ADM destroying v20150824 on " + Build.MODEL);

		mResetPlayer = false;
		mResetRecorder = false;

		if (mEnableBluetooth && mAM.isBluetoothScoOn()) {
			Log.v(TAG, "setBluetoothScoOn(false)");
			mAM.setBluetoothScoOn(false);
    	}
		if (mEnableBluetooth && getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			Log.v(TAG, "stopBluetoothSco()");
			mAM.stopBluetoothSco();
		}
		unregisterBluetoothReceiver();
		unregisterHeadsetPlugReceiver();

		if (mVolumeCheckThread.isStarted()) {
			mVolumeCheckThread.stopThread();
		}

		Log.w(TAG, "Setting Mode to " + AudioManager.MODE_NORMAL);
		sInstance.setMode(AudioManager.MODE_NORMAL);
		mModeSetter.stopThread();

		initiated = false;
		isCallerSet = false;
		callEstablished = false;
	}

	public static boolean hasInstance() {
		return (sInstance != null);
	}
	/**
	 * Returns null, with a warning logged, when no instance has been built.
	 */
	public static AudioDeviceManager instance() {
		if (sInstance == null) {
			Log.w(TAG, "Warning! AudioDeviceManager has no instance!");
		}
		return sInstance;
	}

	/**
	 * Players are rebuilt after a switch when a Bluetooth headset is connected or when the
	 * loudspeaker may use the music stream; recorders are rebuilt only for Bluetooth.
	 */
	private boolean needResetPlayer() {
		return isBluetoothHeadsetConnected() || isUsingStreamMusicWhenLoudspeakerIsOn();
	}

	private boolean needResetRecorder() {
		return isBluetoothHeadsetConnected(); 
	}

    /**
     * Counts a headset as connected only when an adapter exists and SCO is usable off call. API 14
     * and later check the headset profile state, while older releases treat any bonded device as
     * connected; any exception yields false.
     */
    @TargetApi(14)
	public boolean isBluetoothHeadsetConnected() {

	    boolean isConnected = false;
		try {
			BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
			if (BTAdapter != null && mAM.isBluetoothScoAvailableOffCall() ) {
				if (Build.VERSION.SDK_INT >= 14) {
					if (BluetoothProfile.STATE_CONNECTED == BTAdapter.getProfileConnectionState(BluetoothProfile.HEADSET))
						isConnected = true;
				} else {
					if( !BluetoothAdapter.getDefaultAdapter().getBondedDevices().isEmpty() )
						isConnected = true;
				}

			}
		} catch (Exception e) {
			Log.w(TAG, "detect bluetooth error");
		}
		return isConnected;
	}

	/**
	 * A caller switches routes immediately while waiting for the answer; an answerer's switch is
	 * triggered later by setCallAccepted(true).
	 */
	public void setIsCaller(boolean caller) {
		isCaller = caller;
		isCallerSet = true;
		if (isCaller) {
			Log.v(TAG, "As a caller, call changeSpeakerType() while waiting for peer to accept call");
			changeSpeakerType();
		}
	}

	/**
	 * Bluetooth-by-default can be on only while Bluetooth is enabled; enableBluetooth(false) also
	 * clears it.
	 */
	public void setDefaultToBluetooth(boolean b) {
		if (mEnableBluetooth) {
			mDefaultToBluetooth = b;
		} else {
			mDefaultToBluetooth = false;
		}
	}

	public boolean isDefaultToBluetooth() {
		return (mEnableBluetooth && mDefaultToBluetooth && isBluetoothHeadsetConnected());
	}

	private boolean mEnableBluetooth = false;
	/**
	 * Enabling registers the SCO receiver and disabling unregisters it and turns off
	 * Bluetooth-by-default; a repeated call with the same value changes nothing further.
	 */
	public void enableBluetooth(boolean b) {
		mEnableBluetooth = b;
		if (mEnableBluetooth && ! BluetoothReceiverRegistered) {
			registerBluetoothReceiver();
		}
		if (! mEnableBluetooth) {
			if (BluetoothReceiverRegistered) {
				unregisterBluetoothReceiver();
			}
			mDefaultToBluetooth = false;
		}
	}
	
	public boolean isBluetoothEnabled() {
		return mEnableBluetooth;
	}
	
	/**
	 * Re-routes audio for the current call. It returns early until construction is done, the role
	 * is known and, for an answerer, the call is accepted. The switch runs on a new thread, so
	 * this returns at once; afterwards the volume stream is raised to at least half its range (a
	 * maximum of 7 gives (7+1)/2 = 4) and the level is reported to AudioParams.
	 */
	public void changeSpeakerType() {

		Log.v(TAG, "Change speaker type");

		if (! initiated) {
			Log.w(TAG, "AudioDeviceManager not initiated.");
			return;
		}

		if (! isCallerSet) {
			Log.v(TAG, "caller not set, the speaker change will be delayed till caller is set");
			return;
		}

		if (( ! isCaller ) && ( ! callEstablished)) {
			Log.v(TAG, "call not established yet, the speaker change will be delayed till call answered");
			return;
		}

		new Thread(new Runnable(){
			@Override
			public void run() {
				if(mAM.isSpeakerphoneOn()){
					Log.v(TAG, "Using outer speaker profile");
					switchToOuterSpeaker(1);
				} else {
					Log.v(TAG, "Using inner speaker / headset profile");
					if (isBluetoothHeadsetConnected() && mEnableBluetooth && mDefaultToBluetooth) {
						Log.v(TAG, "Using bluetooth sco profile");
						// If SCO is already routed and connected, only the profiles and mode are
						// applied; otherwise the two-step SCO restart runs.
						if(mAM.isBluetoothScoOn() && getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED){
							useBluetoothMicProfile();
							useBluetoothScoProfile();
							Log.w(TAG, "Using bluetooth profile, switch to mode "+AudioManager.MODE_IN_CALL);
							setMode(AudioManager.MODE_IN_CALL);
						} else {
							switchToBluetoothSco(1);
						}
					}
					else
					{
						Log.v(TAG, "Using inner speaker / wired headset profile");
						switchToInnerSpeaker(1);
					}
				}
				AudioParams ap = AudioParams.inst();
				ap.resetExtraVol();
				int targetVol = (mAM.getStreamMaxVolume(getVolumeStream())+1)/2;
				int vol = mAM.getStreamVolume(getVolumeStream());
				if(vol<targetVol){
					vol = targetVol;
					mAM.setStreamVolume(getVolumeStream(), vol, 0);
				}
				ap.changeSystemVol(vol);
				Log.v(TAG, "Switched, isBluetoothScoOn():"+mAM.isBluetoothScoOn()+",getBluetoothScoState()="+getBluetoothScoState());
			}
		}).start();
		
	}
	
	/**
	 * Step 1, taken only with Bluetooth enabled and a headset connected, turns SCO routing off
	 * and, if the link is still connected, stops SCO and returns; the DISCONNECTED broadcast then
	 * calls this with step 2. The rest sets loudspeaker profiles, fixes the mode for the chosen
	 * stream, turns speakerphone on, marks resets and posts the route check.
	 */
	private void switchToOuterSpeaker(int step) {

		Log.v(TAG, "switching to outer speaker");

		if ((step == 1) && mEnableBluetooth && isBluetoothHeadsetConnected()) {
			Log.v(TAG, "step 1: shut down bluetooth");
			boolean pendStep2 = false;
			if (mAM.isBluetoothScoOn()) {
				mAM.setBluetoothScoOn(false);
			}
			if (getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				isSwitchingToOuterSpeaker = true;
				mAM.stopBluetoothSco();
				pendStep2 = true;
			}
			if (pendStep2) {
				return;
			}
		}

		useOuterSpeakerProfile();
		// A wired headset microphone stays the capture device even while the loudspeaker plays.
		if (isWiredHeadsetPlugedIn() && isWiredHeadsetHasMic()) {
			useHeadsetMicProfile();
		} else {
			useSpeakerMicProfile();
		}
		
		Log.v(TAG, "check if is using stream music");
		// Music-stream playback pairs with MODE_NORMAL; if the profile kept the voice-call stream,
		// the default call mode is used instead.
		if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
			if (getPlayStream() == PLAY_STREAM_MUSIC) {
				Log.v(TAG, "Using music! setting mode to AudioManager.MODE_NORMAL");
				setMode(AudioManager.MODE_NORMAL);
			} else {
				Log.w(TAG, "Set to use stream music but not switched to that stream. Call setting mode from " +
						mAM.getMode() + " to " + getDefaultCallMode());
				setMode(getDefaultCallMode());
			}
		}

		mAM.setSpeakerphoneOn(true);
		markPlayerAndRecorderForReset();
		mHandler.post(checkAndSetAudioOutRoute);
	}

	/**
	 * Step 1 applies the SCO profiles, forces MODE_IN_CALL and clears the other pending switches;
	 * if SCO is still connected, it stops it and waits for DISCONNECTED to call step 2, otherwise
	 * it falls through. Step 2 starts SCO on the main thread and 3000 ms later checks the result,
	 * falling back to switchToInnerSpeaker(1) if SCO is not routed and connected.
	 */
	private void switchToBluetoothSco(int step)
	{
		Log.v(TAG, "switching to bluetooth sco");

		if (mEnableBluetooth == false) {
			Log.v(TAG, "Bluetooth sco not enabled in sdk, switch failed");
			return;
		}

		// Set before the step check, so a step-2 call from checkStateAndSetScoOn also leaves the
		// switch pending until CONNECTED arrives.
		isSwitchingToBluetoothSco = true;
		if (step == 1) {
			Log.d(TAG, "step 1, use bluetooth profile and shutdown current bluetooth");
			useBluetoothScoProfile();
			useBluetoothMicProfile();

			Log.v(TAG, "try to startBluetoothSco");
			if(mAM.getMode() != AudioManager.MODE_IN_CALL){
				Log.v(TAG, "setting mode from "+mAM.getMode()+" to MODE_IN_CALL");
				setMode(AudioManager.MODE_IN_CALL);
			}
			isSwitchingToBluetoothSco = true;
			isSwitchingToInnerSpeaker = false;
			isSwitchingToOuterSpeaker = false;
			boolean pendStep2 = false;
			if (mAM.isBluetoothScoOn()) {
				Log.v(TAG, "1: setBluetoothScoOn=false");
				mAM.setBluetoothScoOn(false);
			}
			if (getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				Log.v(TAG, "2: stopBluetoothSco");
				mAM.stopBluetoothSco();
				pendStep2 = true;
			}
			if (pendStep2) {
				return;
			}
			step = 2;
		}
		if (step == 2) {
			Log.d(TAG, "step 2: start bluetooth sco again and wait for it to connect");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAM.startBluetoothSco();
				}
			});
			markPlayerAndRecorderForReset();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed check needs both the routing flag and the sticky SCO state; a
					// connected link in the wrong mode has its mode corrected instead of being
					// abandoned.
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
					if(am.isBluetoothScoOn() && getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED){
						if (am.getMode() != AudioManager.MODE_IN_CALL) {
							Log.w(TAG,"mode is not mode_in_call in bluetooth sco, trying to reset");
							am.setMode(AudioManager.MODE_IN_CALL);
						}
					} else{
						Log.w(TAG, "Switch to Bluetooth failed, fall back to inner speaker");
						isSwitchingToBluetoothSco = false;
						switchToInnerSpeaker(1);
					}
				}
			}, 3000);
		}
	}
	

	/**
	 * Step 1 mirrors switchToOuterSpeaker: with Bluetooth active it stops SCO and waits for
	 * DISCONNECTED. Step 2 then picks headset, wired-earpiece or handset profiles from the plug
	 * and microphone state.
	 */
	private void switchToInnerSpeaker(int step) {
		Log.v(TAG, "switching to inner speaker");
		
		if ((step == 1) && mEnableBluetooth && isBluetoothHeadsetConnected()) {
			// close the bluetooth first
			boolean pendStep2 = false;
			Log.v(TAG, "step 1, shut down bluetooth first");
			if (mAM.isBluetoothScoOn()) {
				mAM.setBluetoothScoOn(false);
			}
			if (getBluetoothScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED){
				isSwitchingToInnerSpeaker = true;
				mAM.stopBluetoothSco();
				pendStep2 = true;
			}
			if (pendStep2) {
				return;
			}
		}

		if (isWiredHeadsetPlugedIn()) {
			if (isWiredHeadsetHasMic()) {
				useHeadsetSpeakerProfile();
				useHeadsetMicProfile();
			} else {
				useEarpieceSpeakerProfile();
				useEarpieceMicProfile();
			}
		} else {
			useEarphoneMicProfile();
			useInnerSpeakerProfile();
		}

		// without bluetooth use the default call mode;
		// with bluetooth connected, never stay in normal mode
		if (! isBluetoothHeadsetConnected() && mAM.getMode() != getDefaultCallMode()) {
			Log.w(TAG, "Setting mode to " + getDefaultCallMode());
			setMode(getDefaultCallMode());
		} else if (isBluetoothHeadsetConnected() && mAM.getMode() == AudioManager.MODE_NORMAL) {
			Log.w(TAG,"Warning, to enable earphone when bluetooth connected, switching to mode_in_call from mode_normal");
			setMode(AudioManager.MODE_IN_CALL);
		}
		markPlayerAndRecorderForReset();
		mHandler.post(checkAndSetAudioOutRoute);
	}

	private void markPlayerAndRecorderForReset() {
		if (needResetPlayer()) {
			markPlayerForReset();
		}
		if (needResetRecorder()) {
			markRecorderForReset();
		}
	}
	/**
	 * Reset requests polled through shouldResetPlayer and shouldResetRecorder and cleared through
	 * setReset...Done; volatile so writes from switching threads are seen by the threads that poll
	 * them.
	 */
	private volatile boolean mResetRecorder = false;
	private volatile boolean mResetPlayer = false;
	/**
	 * Sets the reset flag only while a player loop is running, so a request made with no loop is
	 * dropped; an OpenSL player is also sent AudioParams command 2.
	 */
	public void markPlayerForReset() {
		Log.v(TAG, "Mark player for reset");
		if (isPlayerLooping()) {
			mResetPlayer = true;
		}
		AudioParams ap = AudioParams.inst();
		if (ap != null && ap.isUsingOpenslPlay()){
			ap.writeAudioDeviceCommand(2);
		}
	}
	private void markRecorderForReset() {
		Log.v(TAG, "Mark recorder for reset");
		if (isRecorderLooping()) {
			mResetRecorder = true;
		}
	}

	/**
	 * Looping flags are set through the setters below by the player and recorder code.
	 */
	private volatile boolean mRecorderLooping = false;
	private volatile boolean mPlayerLooping = false;
	public boolean isRecorderLooping() {
		return mRecorderLooping;
	}

	/**
	 * Reporting the recorder loop also marks the AudioRecord job finished in the start order,
	 * which can release the job ranked after it.
	 */
	public void setRecorderLooping(boolean looping) {
		Log.v(TAG, "Recorder looping = " + looping);
		mRecorderLooping = looping;
		jobFinished(ORDER_TYPE_AUDIORECORD);
	}
	
	public boolean isPlayerLooping() {
		return mPlayerLooping;
	}
	
	private boolean speakerPhoneStateBeforeRing = false;
	/**
	 * Accepting marks the call established, restores the pre-ring speakerphone state on models
	 * that forced it on, and for an answerer runs the delayed changeSpeakerType. Rejecting only
	 * clears the established flag.
	 */
	public void setCallAccepted(boolean accept) {
		if (accept) {
			callEstablished = true;
			if (ModelAudioProfiles.useSpeakerPhoneWhenRinging()) {
				Log.w(TAG, "call established, reset speaker state to " + speakerPhoneStateBeforeRing);
				mAM.setSpeakerphoneOn(speakerPhoneStateBeforeRing);
			}
			if (! isCaller) {
				Log.w(TAG, "As an answerer, launch delayed changeSpeakerType() when call accepted");
				changeSpeakerType();
			}
		} else {
			callEstablished = false;
		}
	}

	/**
	 * Also marks the AudioPlay job finished and starts the volume poller; startThread does nothing
	 * while the poller is already running.
	 */
	public void setPlayerLooping(boolean looping) {
		Log.v(TAG, "Player looping = " + looping);
		mPlayerLooping = looping;
		jobFinished(ORDER_TYPE_AUDIOPLAY);
		mVolumeCheckThread.startThread();
	}
	
	public boolean shouldResetRecorder() {
		return mResetRecorder;
	}

	public void setResetRecorderDone() {
		Log.v(TAG, "Recorder reset done");
		mResetRecorder = false;
	}
	
	public boolean shouldResetPlayer() {
		return mResetPlayer;
	}

	public void setResetPlayerDone() {
		Log.v(TAG, "Player reset done");
		mResetPlayer = false;
	}

	/**
	 * Maps an SDK volume level onto the stream range as (vol+1)*max/levels, capped at max. With a
	 * stream maximum of 15 and 10 levels, level 4 gives 5*15/10 = 7 and level 9 gives 15.
	 */
	public void setPlayStreamVolume(int vol) {
		int streamMaxVolume = mAM.getStreamMaxVolume(getVolumeStream());
		int v = (vol+1)* streamMaxVolume / SdkConfig.instance().getMaxVolumeLevel();
		if( v>streamMaxVolume ){
			mAM.setStreamVolume(getVolumeStream(), streamMaxVolume, 0);
		} else {
			mAM.setStreamVolume(getVolumeStream(), v, 0);
		}
	}

	/**
	 * With extra volume, lowering while the extra level is 1 only shows the volume UI, and the
	 * system level moves only when the extra level is 0 and the step is not a raise at maximum; in
	 * other cases it stays put. Without extra volume it always steps. Returns true in every case.
	 */
	public boolean adjustPlayStreamVolume(boolean up, boolean extraVolume) {
		if (extraVolume) {
			AudioParams ap = AudioParams.inst();
			int extraVol = ap.getExtraVol();
			int sysVol = mAM.getStreamVolume(getVolumeStream());
			int sysVolMax = mAM.getStreamMaxVolume(getVolumeStream());
			if (extraVol == 1 && !up) {
				mAM.adjustStreamVolume(getVolumeStream(), AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			} else if ( ((sysVol != sysVolMax || !up) && extraVol == 0) ) {
				mAM.adjustStreamVolume(getVolumeStream(), up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
		} else {
			mAM.adjustStreamVolume(getVolumeStream(), up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}
	
	public int getPlayStreamVolume() {
		return mAM.getStreamVolume(getVolumeStream());
	}

	/**
	 * Cycles MIC, DEFAULT, VOICE_CALL, VOICE_COMM and back to MIC; any other source is left
	 * unchanged, and audioSourceNumber gives the cycle length.
	 */
	public void switchNextAudioSource()
	{
		if (getRecordSource() == RECORD_SOURCE_MIC) {
			setRecordSource(RECORD_SOURCE_DEFAULT);
		} else if (getRecordSource() == RECORD_SOURCE_DEFAULT) {
			setRecordSource(RECORD_SOURCE_VOICE_CALL);
		} else if (getRecordSource() == RECORD_SOURCE_VOICE_CALL) {
			setRecordSource(RECORD_SOURCE_VOICE_COMM);
		} else if (getRecordSource() == RECORD_SOURCE_VOICE_COMM) {
			setRecordSource(RECORD_SOURCE_MIC);
		}
	}

	public int audioSourceNumber()
	{
		return 4;
	}

	/**
	 * Writes a static flag in ModelAudioProfiles, so it applies process-wide and takes effect at
	 * the next loudspeaker profile.
	 */
	public void setUseStreamMusicWhenLoudspeakerIsOn () {
		ModelAudioProfiles.localSetUseStreamMusic = true;
	}

	public void setUseStreamVoiceCallWhenLoudspeakerIsOn () {
		ModelAudioProfiles.localSetUseStreamMusic = false;
	}

	public boolean isUsingStreamMusicWhenLoudspeakerIsOn() {
		return ModelAudioProfiles.speakerUseStreamMusic();
	}

	/**
	 * One row of the playback fallback table that switchToNextAudioTrackConfig cycles through.
	 */
	class AudioTrackConfig {
		public int playStream;
		public int channelConfig;	// AudioFormat channel mask
		public int sampleRate;
		public int sampleBit;
		public AudioTrackConfig(int ps, int cc, int sr, int sb) {
			playStream = ps;
			channelConfig = cc;
			sampleRate = sr;
			sampleBit = sb;
		}
	}
	/**
	 * atConfigNum is a compile-time constant, so the array size is already known when this
	 * instance initializer runs.
	 */
	private int atConfigIndex = 0;
	private AudioTrackConfig atConfigs[] = new AudioTrackConfig[atConfigNum];
	private static final int atConfigNum = 5;
	private void atConfigInit() {
		int i = 0;
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_VOICE_CALL, PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_VOICE_CALL, PLAY_CHANNEL_STEREO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_MUSIC, PLAY_CHANNEL_STEREO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_MUSIC, PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_BLUETOOTH_SCO, PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_8K, PLAY_SAMPLE_16BIT);
	}
	/**
	 * Advances before applying, so the first call uses entry 1 (voice call, stereo) and the fifth
	 * call wraps to entry 0. The volume stream follows the play stream, and the play device code
	 * is not changed.
	 */
	public void switchToNextAudioTrackConfig() {
		atConfigIndex++;
		if (atConfigIndex >= atConfigNum) {
			atConfigIndex = 0;
		}
		setPlayStream(atConfigs[atConfigIndex].playStream);
		setVolumeStream(atConfigs[atConfigIndex].playStream);
		setPlayChannelConfig(atConfigs[atConfigIndex].channelConfig);
		setPlaySampleRate(atConfigs[atConfigIndex].sampleRate);
		setPlaySampleBitConfig(atConfigs[atConfigIndex].sampleBit);
	}
	public int maxAudioTrackConfigNumber() {
		return atConfigNum;
	}
	/**
	 * The target size is the AudioParams multiplier at index 22 times one 20 ms playback frame. A
	 * larger platform minimum is rounded up to whole frames, and one more frame is always added.
	 * At 16 kHz mono 16-bit a frame is 640 bytes, so a minimum of 4000 becomes 7 frames, or 4480,
	 * and the result is 5120.
	 */
	public int getProperAudioTrackBufferSize() {	
		AudioParams ap = AudioParams.inst();
		
		// The device model checked here has its multiplier forced to 4 in AudioParams before
		// sizing.
		if (Build.MODEL.equals("MI NOTE Pro")) {
			ap.setParamsFromIndex(22, 4);
		}
		int targetBufferSize = ap.getParamsFromIndex(22) * getPlayer20msBuffSize();
		
		/* audio track */
		int playMaxSize = 0;
		int playMinSize = 0;
		int actualSize = 0;
		
		playMinSize = AudioTrack.getMinBufferSize(getPlaySampleRate(), getPlayChannelConfig(),
				getPlaySampleBitConfig());
		Log.e(TAG, "playMinSize=" + playMinSize);
		if (playMinSize <= targetBufferSize) {
			actualSize = targetBufferSize;
		} else {
			Log.i(TAG, "[audio]audio track minSize >= 120ms, actualSize="+playMinSize);

			// round up to an integral multiple of getPlayer20msBuffSize
			int integer = playMinSize/getPlayer20msBuffSize();
			int ext = ((playMinSize%getPlayer20msBuffSize()==0)?0:1);
			actualSize = (integer+ext)*getPlayer20msBuffSize();
		}

		playMaxSize = actualSize + getPlayer20msBuffSize();

		return playMaxSize;
	}

	/**
	 * Bytes in 20 ms of decoder output, rate times bytes per sample times channels times 20/1000;
	 * for example, 16000*2*1*20/1000 = 640.
	 */
	public int getSource20msBuffSize() {
		int decoderBuffSize = 20 * getDecoderSampleRate() * getDecoderSampleByteCount() * getDecoderChannelCount() / 1000;
		return decoderBuffSize;
	}
	
	/**
	 * Larger of the decoder and playback 20 ms sizes, so one chunk fits a frame from either side;
	 * under the SCO profile that is max(640, 320) = 640.
	 */
	public int getOutChunkSize() {
		int source20ms = getSource20msBuffSize();
		int player20ms = getPlayer20msBuffSize();
		return source20ms>player20ms?source20ms:player20ms;
	}
	
	public int getPlayer20msBuffSize() {
		return 20 * getPlaySampleRate() * getPlaySampleByteCount() * getPlayChannelCount() / 1000; 
	}

	/**
	 * Called when capture yields only zero samples; it goes through setMode, so the start order
	 * can still defer the change.
	 */
	public void switchModeOnRecordAllZero() {
		Log.w(TAG, "Record all zero! switch to mode 2");

		setMode(AudioManager.MODE_IN_CALL);
	}
	
	public void setMediaConnectionStatusListener(YYMedia.OnMediaConnectionStatusListener listener) {
		mListener = listener;
	}
	
	/**
	 * Forwards recorder status codes to the listener. While delaying is on, code 912 is held and
	 * the listener gets 919 instead; a 10 s timer then turns delaying off and re-sends 912 if it
	 * is still pending. onCallConfig can end the delay sooner and send the held code at once.
	 */
	public void notifyAudioRecorderStatus(int state) {

		Log.e(TAG, "notifyAudioRecorderStatus state="+state);

        synchronized (mRecordErrorLock) {
            if (mShouldDelayNotifyRecordError && state==912) {
                mDelayedNotifyRecordError = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean pending;
                        synchronized (mRecordErrorLock) {
                            mShouldDelayNotifyRecordError = false;
                            pending = mDelayedNotifyRecordError;
                            mDelayedNotifyRecordError = false;
                        }
                        if (pending) {
                            Log.e(TAG, "10s timeout after error notified.");
                            // Re-entering with delaying off passes 912 straight to the listener;
                            // timers that fire later find nothing pending.
                            notifyAudioRecorderStatus(912);
                        }
                    }
                }, 10000);
                state = 919;
            }
        }

		if (mListener != null) {
			mListener.onMediaConnectionStatusChange(state);
		}
	}
	
	/**
	 * Applies per-call configuration. It first flushes any held recorder error, then compares the
	 * live mode, record source, record channels, play channel layout, speaker stream and buffer
	 * multiplier with the profile values; only a caller switches mode, and any playback difference
	 * triggers changeSpeakerType.
	 */
	public void onCallConfig() {

        synchronized (mRecordErrorLock) {
            mShouldDelayNotifyRecordError = false;
            if (mDelayedNotifyRecordError) {
                mDelayedNotifyRecordError = false;
                notifyAudioRecorderStatus(912);
            }
        }

        if (getDefaultCallMode() != mAM.getMode()) {
        	Log.w(TAG, "Warning! server gives a different mode config! current mode is " +
        			mAM.getMode()+ " but server requires " + getDefaultCallMode());
        	if (isCallerSet && isCaller) {
        		Log.w(TAG, "As a caller, switch to server configured mode " + getDefaultCallMode());
        		setMode(getDefaultCallMode());
        	}
        }

		// Record source and channel are reapplied immediately; the previous values serve only for
		// logging.
		int oldSource = setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
		if (mRecordSource != oldSource) {
			Log.w(TAG, "Warning! servier configs a different micType: " + mRecordSource + ", the old value is: " + oldSource);
		}
		int lastChannelCount = getRecordChannelCount();
		int lastChannelSelect = mRecordChannelSelect;
		setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(mRecordDevice));
		if (lastChannelCount != getRecordChannelCount()) {
			Log.w(TAG, "Warning! server configs a different channel setting, origin:" + lastChannelCount +
			        ", and server requires:"+getRecordChannelCount());
		}
		if (getRecordChannelCount() > 1) {
			if (lastChannelSelect != mRecordChannelSelect) {
				Log.w(TAG, "The server configs to switch channel, origin:" + lastChannelSelect +
				        ", server requires:"+mRecordChannelSelect);
			}
		}

		boolean ResetPlayer = false;
		boolean useChannelStereo = ModelAudioProfiles.useChannelStereo();
		// XOR is true exactly when the current layout and the profile's stereo flag disagree.
		if ((mPlayChannel == PLAY_CHANNEL_STEREO) ^ useChannelStereo) {
			Log.w(TAG, "Warning! channel config conflict between server and local");
			ResetPlayer = true;
		}

		if (mAM.isSpeakerphoneOn()) {
			boolean speakerUseStreamMusic = ModelAudioProfiles.speakerUseStreamMusic();
			if ((mPlayStream == AudioManager.STREAM_MUSIC) ^ speakerUseStreamMusic) {
				Log.w(TAG, "Warning! stream config conflict between server and local");
				ResetPlayer = true;
			}
		}

		AudioParams ap = AudioParams.inst();
		// Any multiplier other than 8 counts as a conflict and rebuilds playback.
		if (ap != null && ap.getParamsFromIndex(22) != 8) {
			Log.e(TAG, "Warning! play buffer size config conflict between server and local");
			ResetPlayer = true;
		}

		if(ResetPlayer){
			changeSpeakerType();
		}
	}

	/**
	 * Polls every 500 ms by default, summing the play stream's system volume and the AudioParams
	 * extra level, and writes the sum to AudioParams index 19 only when it changes.
	 */
	private class VolumeCheckThread extends Thread {
		private boolean mStop = true;
		private int mInterval = 500;
		private int mCombinedVol = 0;

		@Override
		public void run() {
			while (!mStop) {
				AudioParams ap = AudioParams.inst();
				if (ap != null) {
					int sysvol = mAM.getStreamVolume(getPlayStream());
					int exvol = ap.getExtraVol();
					int comvol = sysvol + exvol;
					if (comvol != mCombinedVol) {
						mCombinedVol = comvol;
						ap.setParamsFromIndex(19, mCombinedVol);
					}
				}
				try {
					Thread.sleep(mInterval);
				} catch (Exception e) {}
			}
		}

		public void startThread() {
			if (mStop) {
				mStop = false;
				try {
					start();
				} catch (Exception e) {}
			}
		}

		/**
		 * Sets the stop flag, interrupts the sleep and waits up to 1 s for the loop to exit.
		 */
		public void stopThread() {
			if (! mStop) {
				mStop = true;
				this.interrupt();
				try {
					join(1000);
				} catch (Exception e) {}
			}
		}

		public boolean isStarted() {
			return ! mStop;
		}

		/**
		 * Values of 10 ms or less are ignored.
		 */
		public void setInterval(int i) {
			if (i > 10) {
				mInterval = i;
			}
		}

	}
	private VolumeCheckThread mVolumeCheckThread = new VolumeCheckThread();

	// tracks wired headset plug and unplug events
	private BroadcastReceiver HeadsetPlugReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// On plug-in, the microphone extra and name are read and AudioParams gets headset
			// status 2 with a microphone or 1 without; on unplug the fields reset and status 0 is
			// sent.
			if (intent.getAction() == android.content.Intent.ACTION_HEADSET_PLUG) {
				if (intent.hasExtra("state")) {
					mHeadsetState = intent.getIntExtra("state", -1);
					AudioParams ap = AudioParams.inst();
					if (mHeadsetState == 1) { 
						mHeadsetHasMic = intent.getIntExtra("microphone", -1);
						mHeadsetName = intent.getStringExtra("name");
						if (mHeadsetHasMic == 1) {
							ap.setHeadsetStatus(2);
						} else {
							ap.setHeadsetStatus(1);
						}
						Log.w(TAG, "Headset \"" + mHeadsetName + "\" " +
								"with" + ((mHeadsetHasMic == 1)?"":"out") + " mic has just been pluged in");
					} else {			// headset unplugged
						Log.w(TAG, "Headset \"" + mHeadsetName + "\" " +
								"with" + ((mHeadsetHasMic == 1)?"":"out") + " mic has just been unpluged");
						mHeadsetState = 0;
						mHeadsetHasMic = 0;
						mHeadsetName = "";
						ap.setHeadsetStatus(0);
						// Models flagged by the profile also mark the player for reset and toggle
						// speakerphone on and back to its previous value after unplugging.
						if (ModelAudioProfiles.shouldResetPlayerOnHeadsetUnplugged()) {
							markPlayerForReset();
							boolean isOn = mAM.isSpeakerphoneOn();
							mAM.setSpeakerphoneOn(true);
							mAM.setSpeakerphoneOn(isOn);
						}
					}
					Log.e(TAG, "mHeadsetState=" + mHeadsetState+", mHeadsetHasMic=" + 
							mHeadsetHasMic+", mHeadsetName=" + mHeadsetName);
				}
			}
		}
	};

    /**
     * Registers for headset-plug broadcasts; the returned sticky intent gives the state at
     * registration, with missing extras read as 0, and without one the state stays -1. AudioParams
     * gets status 0 unless a headset is plugged. Returns 0, or -1 if registration throws.
     */
    private int registerHeadsetPlugReceiver()
    {
    	Log.v(TAG, "registerHeadsetPlugReceiver()");
    	int state = 0;
        try {
        	AudioParams ap = AudioParams.inst();
            if (mHeadsetPlugReceiverRegistered == false) {
    			IntentFilter intentFilter = new IntentFilter();
    			intentFilter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
    			Intent intent =	context.registerReceiver(HeadsetPlugReceiver, intentFilter);
    			mHeadsetPlugReceiverRegistered = true;
    			if (intent !=  null) {
    				mHeadsetState = intent.getIntExtra("state", 0);
    				mHeadsetHasMic = intent.getIntExtra("microphone", 0);
    				mHeadsetName = intent.getStringExtra("name");
    				if (mHeadsetState == 1) {
    					Log.w(TAG, "Headset \"" + mHeadsetName + "\" " +
    							"with" + ((mHeadsetHasMic == 1)?"":"out") + " mic is already pluged in");
    					if (mHeadsetHasMic == 1) {
    						ap.setHeadsetStatus(2);
    					} else {
    						ap.setHeadsetStatus(1);
    					}
    				}
    			}
    			if (mHeadsetState !=  1) {
					ap.setHeadsetStatus(0);
					Log.w(TAG, "No headset detected");
    			}
            }
        } catch (Exception e) {
			Log.e(TAG, "registerHeadsetPlugReceiver error");
			state = -1;
		}
		return state;
    }
	
	/**
	 * AudioParams is told -1 even when nothing was registered; the tracked fields return to their
	 * unknown values only after a registered receiver is removed.
	 */
	private void unregisterHeadsetPlugReceiver()
	{
		Log.v(TAG, "unregisterHeadsetPlugReceiver()");
		AudioParams ap = AudioParams.inst(); 
		if (ap != null)
			ap.setHeadsetStatus(-1);
		if (mHeadsetPlugReceiverRegistered) {
			try{
				context.unregisterReceiver(HeadsetPlugReceiver);
				mHeadsetPlugReceiverRegistered = false;
			} catch (Exception e) {
			}
			mHeadsetState = -1;
			mHeadsetHasMic = -1;
			mHeadsetName = "";
		}
	}

	/**
	 * An unknown state of -1 counts as unplugged, as does 0.
	 */
	public boolean isWiredHeadsetPlugedIn()
	{
		return mHeadsetState > 0;
	}

	public boolean isWiredHeadsetHasMic()
	{
		return mHeadsetHasMic > 0;
	}

	/**
	 * Maps a profile mic config to a source: 1 MIC, 2 VOICE_CALL, 3 VOICE_COMMUNICATION, anything
	 * else DEFAULT. Returns the previous source so callers can detect a change.
	 */
	public int setRecordSourceByMicConfig(int micConfig)
	{
		int oldval = mRecordSource;
		switch (micConfig) {
		case 1:
			mRecordSource = RECORD_SOURCE_MIC;
			break;
		case 2:
			mRecordSource = RECORD_SOURCE_VOICE_CALL;
			break;
		case 3:
			mRecordSource = RECORD_SOURCE_VOICE_COMM;
			break;
		default:
			mRecordSource = RECORD_SOURCE_DEFAULT;
			break;
		}
		return oldval;
	}

	/**
	 * One device model is put into MODE_IN_COMMUNICATION before a player opens; the return value
	 * is the mode in force afterwards.
	 */
	public int prepareToOpenPlayDevice() {
		if (Build.MODEL.equals("MI NOTE Pro") && mAM.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
			Log.w(TAG, "Before AudioTrack/Opensl starts, set mode to " + AudioManager.MODE_IN_COMMUNICATION + " for MI NOTE Pro");
			setMode(AudioManager.MODE_IN_COMMUNICATION);
		}

		return mAM.getMode();
	}

	/**
	 * Models flagged by the profile rebuild the recorder once playback starts.
	 */
	public void markRecorderForResetIfNeeded() {
		if (ModelAudioProfiles.shouldResetRecorderOnAudioTrackUp()) {
			Log.w(TAG, "AudioTrack/Opensl started, mark recorder for reset");
			markRecorderForReset();
		}
	}

	/**
	 * One entry per job type; after initOrderTable, order holds the job's rank, and finished turns
	 * true once through jobFinished.
	 */
	class OrderEntry {
		public OrderEntry (int t, int o) {
			type = t;
			order = o;
			finished = false;
		}
		public int type;
		public int order;
		public boolean finished;
	}
	/**
	 * mOrderTable is sorted by rank while mWaitTable is indexed by type; both hold the same entry
	 * objects, so a finished flag set through one shows through the other.
	 */
	private OrderEntry mOrderTable[] = new OrderEntry[ORDER_TYPE_COUNT];
	private OrderEntry mWaitTable[] = new OrderEntry[ORDER_TYPE_COUNT];
	private String mOrderTypeNames[] = {"AudioPlay", "AudioRecord", "SetMode"};
	private boolean mEnableWaitOrder = false;

	/**
	 * Reads the start order from config, with zero or below disabling ordering. The units, tens
	 * and hundreds digits place AudioPlay, AudioRecord and SetMode; entries are sorted by digit
	 * (ties keep type order, since object sort is stable) and renumbered 0..2. For 213, record
	 * runs first, SetMode waits for record and play waits for SetMode.
	 */
	public void initOrderTable() {
		int order = SdkEnvironment.CONFIG.audioStartOrderMRP;
		if (order <= 0) {
			mEnableWaitOrder = false;
		} else {
			mEnableWaitOrder = true;
			// each decimal digit of the config gives the start order of one job type
			int k = 1;
			for (int i=0; i<ORDER_TYPE_COUNT; i++) {
				mOrderTable[i] = new OrderEntry(i, order/k%10);
				mWaitTable[i] = mOrderTable[i];
				k *= 10;
			}
			Arrays.sort(mOrderTable, new Comparator<OrderEntry>() {
				@Override
				public int compare(OrderEntry lhs, OrderEntry rhs) {
					return lhs.order - rhs.order;
				}
			});
			String msg = "Start order: MRP="+order+"; ";
			for (int i=0; i<ORDER_TYPE_COUNT; i++) {
				mOrderTable[i].order = i;
				msg += "["+i+"]-" + mOrderTypeNames[mOrderTable[i].type] + ", ";
			}
			Log.d(TAG, msg);
		}
	}

	/**
	 * A job waits while the job ranked just before it is unfinished; rank 0 never waits, nor does
	 * any job with ordering disabled. The type must be below ORDER_TYPE_COUNT.
	 */
	public boolean shouldWaitOrder(int type) {
		boolean ret = false;
		if (mEnableWaitOrder) {
			int order = mWaitTable[type].order;
			if (order != 0) {
				ret = !mOrderTable[order-1].finished;
			}
		}
		return ret;
	}

	/**
	 * Repeated calls are harmless: the full order is logged only the first time a job finishes.
	 */
	public void jobFinished(int type) {
		if (mEnableWaitOrder) {
			boolean ret = mWaitTable[type].finished;
			mWaitTable[type].finished = true;
			if (!ret) {
				String msg = "Start order: ";
				for (int i=0; i<ORDER_TYPE_COUNT; i++) {
					int t = mOrderTable[i].type;
					msg += mOrderTypeNames[t] + (mWaitTable[t].finished?"[finished],":"[pending],");
				}
				Log.d(TAG, msg);
			}
		}
	}

	private boolean mFirstSetModeDone = false;
	/**
	 * Applies the default call mode once ordering allows it, and only when the live mode differs.
	 */
	public void checkAndSetMode() {
		if (!isCallModeSet() && !shouldWaitOrder(ORDER_TYPE_SETMODE)) {
			setMode(getDefaultCallMode());
			jobFinished(ORDER_TYPE_SETMODE);
		}
	}

	/**
	 * Applies a mode now when ordering allows and the deferred setter is not running, and the
	 * first direct change marks SetMode finished. Otherwise the first deferred request starts
	 * FirstSetModeThread with that mode, and later requests while it runs or after it finishes are
	 * only logged.
	 */
	private void setMode(int newMode) {
		if (!shouldWaitOrder(ORDER_TYPE_SETMODE) && mModeSetter.getStatus() != FirstSetModeThread.STATUS_RUNNING) {
			if (mAM != null) {
				int prevMode = mAM.getMode();
				mAM.setMode(newMode);
				if (!mFirstSetModeDone) {
					mFirstSetModeDone = true;
					Log.d(TAG, "First setMode: prevMode:" + prevMode + ", currMode:" + mAM.getMode());
					jobFinished(ORDER_TYPE_SETMODE);
				} else {
					Log.d(TAG, "setMode: prevMode:" + prevMode + ", currMode:" + mAM.getMode());
				}
			}
		} else {
			if (mModeSetter.getStatus() == FirstSetModeThread.STATUS_NOT_STARTED) {
				Log.d(TAG, "First set mode thread started");
				mModeSetter.startThread(newMode);
			} else {
				Log.d(TAG, "set mode pended");
			}
		}
	}

	/**
	 * True when the live mode equals the profile's default call mode.
	 */
	public boolean isCallModeSet() {
		return (mAM != null && mAM.getMode() == getDefaultCallMode());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void switchToCallMode(boolean isCallMode) {
		Log.d(TAG, "switch to call mode " + isCallMode);
		if(isCallMode){
			setMode(getDefaultCallMode());
		}else{
			setMode(AudioManager.MODE_NORMAL);
		}
	}

	/**
	 * One-shot thread for a deferred first mode change: it polls every 100 ms until SetMode may
	 * proceed, applies targetMode, marks SetMode finished and ends in STATUS_FINISHED. setMode
	 * reads its status from other threads.
	 */
	private class FirstSetModeThread extends Thread {
		public static final int STATUS_NOT_STARTED = 0;
		public static final int STATUS_RUNNING = 1;
		public static final int STATUS_FINISHED = 2;
		public int status = STATUS_NOT_STARTED;
		private int targetMode = AudioManager.MODE_NORMAL;
		private boolean mStop = false;
		@Override
		public void run() {
			while (!mStop) {
				if (!shouldWaitOrder(ORDER_TYPE_SETMODE)) {
					if (mAM != null) {
						int prevMode = mAM.getMode();
						mAM.setMode(targetMode);
						mFirstSetModeDone = true;
						Log.d(TAG, "First setMode: prevMode:" + prevMode + ", currMode:" + mAM.getMode());
					}
					jobFinished(ORDER_TYPE_SETMODE);
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
			mStop = true;
			status = STATUS_FINISHED;
		}

		/**
		 * If ordering no longer requires a wait, the mode is set directly and the thread is never
		 * started; otherwise the thread starts once, and later calls are only logged.
		 */
		public void startThread(int newMode) {
			if (shouldWaitOrder(ORDER_TYPE_SETMODE)) {
				if (status == STATUS_NOT_STARTED) {
					targetMode = newMode;
					status = STATUS_RUNNING;
					mStop = false;
					try {
						this.start();
					} catch (Exception e) {}
				} else {
					Log.w(TAG, "FirstSetModeThread is already running or finished");
				}
			} else {
				setMode(newMode);
				status = STATUS_FINISHED;
			}
		}

		/**
		 * Also called when the thread never started, in which case join returns at once.
		 */
		public void stopThread() {
			if (! mStop) {
				mStop = true;
				this.interrupt();
				try {
					join(1000);
				} catch (Exception e) {}
			}
		}

		public int getStatus() {
			return status;
		}
	}
	/**
	 * Created with the instance, so setMode can consult its status even during the constructor.
	 */
	private FirstSetModeThread mModeSetter = new FirstSetModeThread();
}
