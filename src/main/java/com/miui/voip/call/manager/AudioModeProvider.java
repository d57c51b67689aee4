/*
 * Keeps a bitmask of mute and speaker flags for the current call and sends the whole mask to
 * registered handlers whenever it changes. It is a Handler on the CallManager looper and receives
 * incoming, outgoing and state-change messages through CallMonitor. Those messages set up or tear
 * down the wired-headset and Bluetooth helpers per call. Speaker, mute and Bluetooth audio are
 * switched through the voip engine for mSessionId. Headset plug events switch the speaker without
 * changing the user's saved speaker choice.
 */
package com.miui.voip.call.manager;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.model.ICall;
import com.miui.voip.utils.LogUtils;

public class AudioModeProvider extends Handler implements WiredHeadsetManager.WiredHeadsetListener {

    private static final String TAG = LogUtils.getCallTag(AudioModeProvider.class);

    private final Context mContext;
    private final CallManager mCallManager;
    private final RegistrantList mAudioModeRegitrants = new RegistrantList();

    private WiredHeadsetManager mWiredHeadsetManager;
    private BluetoothManager mBluetoothManager;
    private final AudioManager mAudioManager;

    /**
     * The starting value 4 equals AudioMode.MUTE_ENABLE; setUp replaces it for each call.
     */
    private int mAudioMode = 4;
    private boolean mIsSpeakerRestore = false;
    private boolean mIsVideoCall = false;
    private String mSessionId = null;

    public AudioModeProvider(CallManager callManager) {
        // Messages, and so all setUp and tearDown calls, run on the CallManager looper.
        super(callManager.getLooper(), null, false);
        mCallManager = callManager;
        CallMonitor.registerForPhoneState(callManager, this);

        mContext = GlobalManager.getAppContext();
        mWiredHeadsetManager = new WiredHeadsetManager();
        mBluetoothManager = new BluetoothManager(mContext);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void release() {
        Log.i(TAG ,"release");
        CallMonitor.unregisterForPhoneState(mCallManager ,this);
    }

    public void registerForAudioMode(Handler h, int what, Object obj) {
        mAudioModeRegitrants.add(h, what ,obj);
    }

    public void unregisterForAudioMode(Handler h) {
        mAudioModeRegitrants.remove(h);
    }

    /**
     * Sets or clears the given bits, then sends the full mask. Example: mask 4 with SPEAKER_ON (2)
     * included becomes 6; clearing it returns the mask to 4.
     */
    private void onAudioModeChange(int mode, boolean include) {
        if (include) {
            mAudioMode |= mode;
        } else {
            mAudioMode &= ~mode;
        }
        mAudioModeRegitrants.notifyResult(mAudioMode);
    }

    private void onIncoming(ICall c) {
        Log.d(TAG, "onIncoming");
        setUp(c);
    }

    private void onOutgoing(ICall c) {
        Log.d(TAG, "onOutgoing");
        setUp(c);
    }

    private void onPhoneStateChanged(ICall c) {
        Log.d(TAG, "onPhoneStateChanged");
		int state = c.getCallState();
        // Call state 4 makes mute available; states 6 and 0 end the per-call setup.
        if (state == 4) {
        	onAudioModeChange(AudioMode.MUTE_ENABLE, true);
        } else if (state == 6 ||
        		state == 0) {
        	tearDown();
        }
    }

    private void setUp(ICall c) {
        mSessionId =  c.getSessionId();

        mIsSpeakerRestore = false;
        mIsVideoCall = (c.getCallType() == 1) ? true : false;

        // An outgoing call starts with no flags, so mute is not enabled; an incoming call starts
        // with only MUTE_ENABLE.
        if (c.isCallingOut()) {
            mAudioMode = 0x0;
        } else {
            mAudioMode = AudioMode.MUTE_ENABLE;
        }

        mWiredHeadsetManager.setUp();
        mBluetoothManager.setUp();
        mWiredHeadsetManager.addWiredHeadsetListener(this);

        // Handlers are sent the starting mask for each call.
        mAudioModeRegitrants.notifyResult(mAudioMode);

        Log.i(TAG,"audio mode setUp finished. sessionId: " + mSessionId);
    }

    private void tearDown() {
        Log.d(TAG, "tearDown");
        mWiredHeadsetManager.tearDown();
        mBluetoothManager.tearDown();
        mWiredHeadsetManager.removeWiredHeadsetListener(this);
        mSessionId = null;
        mIsSpeakerRestore = false;
        mIsVideoCall = false;
        mAudioMode = 0x0;
    }

    public void setSpeaker(boolean isOn) {
        // The speaker is not turned on during a video call while a wired headset is plugged in.
        if (isOn && mIsVideoCall && mWiredHeadsetManager.isHeadsetPlugged()) {
            Log.i(TAG, "setSpeaker in videocall when headset is in, then return");
            return;
        }
        turnOnSpeaker(isOn, true);
    }

    public void setMute(boolean isOn) {
        Log.d(TAG, "setMute: " + isOn);
        GlobalUIManager.getVoip().setMute(mSessionId, isOn);
        onAudioModeChange(AudioMode.MUTE_ON, isOn);
    }

    public boolean isMuted() {
        return AudioMode.isMode(mAudioMode, AudioMode.MUTE_ON);
    }

    /**
     * save records the requested state in mIsSpeakerRestore. Headset-driven calls pass false, so
     * the user's choice survives for a later restore. Bluetooth audio is always set to the
     * opposite of the speaker state.
     */
    private void turnOnSpeaker(boolean isOn, boolean save) {
        Log.d(TAG, "turnOnSpeaker on?" + isOn + "\t stored? " + save);
    	if (save) {
            mIsSpeakerRestore = isOn;
        }
        GlobalUIManager.getVoip().setSpeaker(mSessionId, isOn);
        onAudioModeChange(AudioMode.SPEAKER_ON, isOn);
        turnOnBluetooth(!isOn);
    }

    /**
     * Connects or disconnects Bluetooth audio only when that changes its state. It returns false
     * only when asked to turn Bluetooth on while none is available.
     */
    private boolean turnOnBluetooth(boolean isOn) {
        if (mBluetoothManager.isBluetoothAvailable()) {
            boolean alreadyOn = mBluetoothManager.isBluetoothAudioConnected();
            if (isOn && !alreadyOn) {
            	mBluetoothManager.connectBluetoothAudio();
            } else if (!isOn && alreadyOn) {
            	mBluetoothManager.disconnectBluetoothAudio();
            }
            return true;
        } else {
            if (isOn) {
                Log.e(TAG, "Asking to turn on bluetooth, but there is no bluetooth availabled.");
                return false;
            } else {
            	return true;
            }
        }
    }

	/**
	 * The engine's value is returned; a mismatch with the SPEAKER_ON bit is only logged.
	 */
	public boolean isSpeakerOn() {
        ICall c = mCallManager.getCall();
        boolean is = GlobalUIManager.getVoip().isSpeakerOn(c.getSessionId());
        if (AudioMode.isMode(mAudioMode, AudioMode.SPEAKER_ON) != is) {
            Log.e(TAG, "mode is not correct");
        }
        return is;
    }

    private void restoreSpeakerMode() {
        Log.i(TAG, "restoreSpakerMode, restore to: " + mIsSpeakerRestore);

        // The speaker is switched back to the last value saved by setSpeaker, without saving
        // again.
        if (isSpeakerOn() != mIsSpeakerRestore) {
            turnOnSpeaker(mIsSpeakerRestore, false);
        }
    }
    
    public static final class AudioMode {
        public static final int MUTE_ON = 1;
        public static final int SPEAKER_ON = 1 << 1;
        public static final int MUTE_ENABLE = 1 << 2;

        /**
         * True only when every bit in query is set in mode.
         */
        public static boolean isMode(int mode, int query) {
            return (mode & query) == query;
        }
    }

    @Override
    public void onWiredHeadsetConnection(boolean connected) {
        Log.d(TAG, "onWiredHeadSetConnection " + connected);
        ICall c = mCallManager.getCall();
        boolean isVideoCall = (c.getCallType() == 1 ? true : false);
        
        // On unplug, a video call forces the speaker on and a voice call restores the saved
        // choice. On plug-in the speaker is turned off; neither change is saved.
        if (!connected) {
            Log.i(TAG, "changed to no-headset");
            if (isVideoCall) {
            	Log.i(TAG, "video call, then set speaker on");
                turnOnSpeaker(true, false);
            } else {
                restoreSpeakerMode();
            }
        } else {
            Log.i(TAG, "change to headset");
            turnOnSpeaker(false, false);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Each message's obj is an AsyncResult whose result is the ICall; other message codes are
        // ignored.
        switch(msg.what) {
        case 1:
            onIncoming((ICall)((AsyncResult)msg.obj).result);
            break;
        case 2:
            onOutgoing((ICall)((AsyncResult)msg.obj).result);
            break;
        case 3:
            onPhoneStateChanged((ICall)((AsyncResult)msg.obj).result);
            break;
        }
    }
}
