/*
 * Reacts to call events posted to this handler on the CallManager's looper, so all of its state
 * changes run on that one thread. An incoming or outgoing event runs setUp, which creates the wake
 * and wifi locks, registers the key receiver, mutes other streams and broadcasts the phone state.
 * Later state changes start or stop the ringer, the waiting tone and the disconnect tone. A
 * disconnect tone schedules a timeout that reports the disconnection back to CallManager with
 * message 5. The final state logs the call and runs tearDown, which releases the players, the
 * locks and the receiver.
 */
package com.miui.voip.call.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.model.CallInfo;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.utils.CallLogger;
import com.miui.voip.call.utils.CallStateUtils;
import com.miui.voip.call.utils.CallUtils;
import com.miui.voip.call.utils.MediaBlockChangeDetector;
import com.miui.voip.call.utils.TelephonyPrefUtils;
import com.miui.voip.utils.BuildModeUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.ToneUtils;

import miui.util.AudioManagerHelper;
import miui.yellowpage.YellowPagePhone;
import miui.yellowpage.YellowPageUtils;

/**
 * CallNotifier listens to call state events and reacts to them. It plays the
 * ringtone via {@link Ringer} unless {@link AntiSpamManager} mutes the call,
 * plays waiting and disconnect tones, vibrates, holds wake and wifi locks
 * during a call and handles headset button clicks.
 */
public class CallNotifier extends Handler implements MediaBlockChangeDetector.OnMediaBlockChangeListener {
    public static final String TAG = LogUtils.getCallTag(CallNotifier.class);

    /**
     * Local message codes for this handler; they share its queue with codes 1 to 3 in
     * handleMessage, so they must stay distinct from those.
     */
    private static final int EVENT_HEADSET_SINGLE_CLICK = 200;
    private static final int EVENT_HEADSET_DOUBLE_CLICK = 201;
    private static final int EVENT_PLAY_TONE_TIME_OUT = 100;
    /**
     * Window in milliseconds in which a second headset-hook press counts as a double click.
     */
    private static final int DOUBLE_PRESS_DELAY = 500;
    /**
     * Values compared against the connect/disconnect vibrate type from TelephonyPrefUtils in
     * initVibratePattern; any other value selects no vibration.
     */
    private static final int CONNECT_DISCONNECT_VIBRATE_NORMAL = 100;
    private static final int CONNECT_DISCONNECT_VIBRATE_WEAK = 50;

    /**
     * Vibrator patterns alternate wait and vibrate times in milliseconds, so WEAK waits 50 ms and
     * vibrates 50 ms, and TINY waits 50 ms and vibrates 100 ms.
     */
    private static final long[] WEAK_PATTERN = { 50, 50 };
    private static final long[] TINY_PATTERN = { 50, 100 };
    /**
     * A single zero wait with no vibrate entry, so playing it produces no vibration.
     */
    private static final long[] NONE_PATTERN = new long[] { 0 };

    private final CallManager mCallManager;
    private final CallLogger mCallLogger;
    private final Context mContext = GlobalManager.getAppContext();
    private final AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    /**
     * May be null when the device has no vibrator service; startShortVibrate checks for that.
     */
    private Vibrator mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Created in setUp and set back to null by tearDown, so each call builds a fresh lock.
     */
    private PowerManager.WakeLock mWakeLock;
    private Ringer mRinger = null;
    private WifiManager.WifiLock mWifiLock;

    private KeycodeReceiver mKeycodeReceiver;

    private TonePlayer mWaitingPlayer = null;
    private TonePlayer mDisconnectTonePlayer = null;

    private MediaBlockChangeDetector mMediaBlockChangeDetector;
    /**
     * Last phone state broadcast; onPhoneStateChanged broadcasts again only when the call reports
     * a different value.
     */
    private int mPhoneState = 0;
    /**
     * Bound asynchronously by the profile listener and null until then, or for good when there is
     * no Bluetooth adapter; the tone players only pick a Bluetooth stream while it is set.
     */
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Chosen in setUp by initVibratePattern from the current preference, so a preference change
     * takes effect on the next call.
     */
    private long[] mVibratorPattern;

    /**
     * CallNotifier constructor.
     *
     * @param cm the CallManager.
     */
    public CallNotifier(CallManager cm) {
        // Runs on the CallManager's looper with synchronous messages, so call events, tone
        // timeouts and click events are handled in posting order on one thread.
        super(cm.getLooper(), null, false);
        mCallManager = cm;
        mCallLogger = new CallLogger(mContext);
        CallMonitor.registerForPhoneState(cm, this);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != btAdapter) {
            // The proxy arrives later through mBluetoothProfileServiceListener, not from this
            // call.
            btAdapter.getProfileProxy(mContext, mBluetoothProfileServiceListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Unregisters from call events and closes the headset proxy only if one was bound; it does not
     * run tearDown, so locks and players from an unfinished call are not released here.
     */
    public void release() {
        CallMonitor.unregisterForPhoneState(mCallManager, this);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != btAdapter && null != mBluetoothHeadset) {
            btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 1 to 3 carry an AsyncResult whose result is cast to ICall; any other payload type
        // would throw a ClassCastException here.
        switch (msg.what) {
            case 1:
                onIncoming(((ICall) ((AsyncResult) msg.obj).result));
                break;
            case 2:
                onOutgoing(((ICall) ((AsyncResult) msg.obj).result));
                break;
            case 3:
                onPhoneStateChanged(((ICall) ((AsyncResult) msg.obj).result));
                break;
            case EVENT_PLAY_TONE_TIME_OUT:
                Log.i(TAG, "play tone complete, then send message to callManger to disconnect call");
                notifyCallDisconnected((String) msg.obj);
                break;
            case EVENT_HEADSET_SINGLE_CLICK:
                onHeadsetButtonSingleClick();
                break;
            case EVENT_HEADSET_DOUBLE_CLICK:
                onHeadsetButtonDoubleClick();
                break;
            default:
                break;
        }
    }

    private void onIncoming(ICall call) {
        Log.i(TAG, "onIncoming ");
        setUp(call);

        // Calls that AntiSpamManager reports as muted skip the ringer completely, and
        // updateWakeLock also leaves the screen lock off for them.
        if (!AntiSpamManager.isMute(call.getBlockType())) {
            if (null == mRinger) {
                mRinger = new Ringer(GlobalManager.getAppContext(), mCallManager.getLooper());
            }
            // A caller with no contact id (zero or less) counts as a stranger only while
            // anti-stranger mode is enabled, which makes the Ringer delay the ringtone.
            boolean antiStranger = call.getContactId() <= 0 && AntiSpamManager.isAntiStrangersEnabled();
            mRinger.setAntiStranger(antiStranger);
            mRinger.startRing();
        }

        // Sent for every incoming call, including ones muted by AntiSpamManager.
        setBraceletIntent();

        GlobalUIManager.getStatusBarManager().collapsePanels();
    }

    private void onOutgoing(ICall call) {
        Log.i(TAG, "onOutgoing");
        setUp(call);
    }

    private void onPhoneStateChanged(ICall call) {
        Log.i(TAG, "onPhoneStateChanged: " + CallStateUtils.transCallStateToLogString(call.getCallState()));
        updateWakeLock(call);
        int callState = call.getCallState();
        // Each call-state branch below drives sound only; locks were already adjusted above by
        // updateWakeLock.
        if (3 == callState) {
            if (null == mWaitingPlayer) {
                mWaitingPlayer = new TonePlayer();
            }
            mWaitingPlayer.playWaitingTone();
        } else if (4 == callState) {
            // State 4 stops any ringing or waiting tone, vibrates once with the chosen pattern and
            // switches audio to communication mode.
            silenceRinger();
            stopWaitingTone();
            startShortVibrate();
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else if (5 == callState) {
            silenceRinger();
            stopWaitingTone();
            // State 5 hands off to playDisconnectTone, which either schedules a timeout or reports
            // the disconnection at once.
            playDisconnectTone(call);
        } else if (6 == callState) {
            mCallLogger.logCall(call);
            // Log the call before tearDown clears players and locks; the phone-state check below
            // still runs afterwards.
            tearDown(call);
        }

        // Broadcast only on a change; setUp already sent the initial value, so repeats of the same
        // phone state are suppressed.
        if (call.getPhoneState() != mPhoneState) {
            mPhoneState = call.getPhoneState();
            notifyPhoneStateChanged(call, mPhoneState);
        }
    }

    /**
     * initWakeLock must run before updateWakeLock, otherwise the locks are still null and nothing
     * gets acquired.
     */
    private void setUp(ICall call) {
        Log.d(TAG, "setUp");
        initWakeLock();
        initVibratePattern();
        updateWakeLock(call);
        // Stops a disconnect tone left from the previous call and drops its pending timeout, so
        // that old timeout cannot report a disconnection while the new call is being set up.
        stopDisconnectTone();
        registerKeycodeReceiver();
        // Paired with muteOtherAudioStreams(false) in tearDown; both calls affect the same set of
        // streams.
        muteOtherAudioStreams(true);
        startListenAudioFocus();
        // Seeds mPhoneState so the first onPhoneStateChanged with the same value does not
        // broadcast again.
        mPhoneState = call.getPhoneState();
        notifyPhoneStateChanged(call, mPhoneState);
    }

    /**
     * Players are released before the locks, and audio mode returns to normal last, after the
     * other streams have been unmuted.
     */
    private void tearDown(ICall call) {
        Log.d(TAG, "tearDown");
        releaseMediaResource();
        releaseLockResource();
        unregisterKeycodeReceiver();
        muteOtherAudioStreams(false);
        stopListenAudioFocus();
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Send phone state change broadcast
     */
    public static void notifyPhoneStateChanged(ICall call, int phoneState) {
        // Static so it can be called without an instance; the extras hold the numeric phone state,
        // the number and a readable call-state string.
        Intent intent = new Intent("com.miui.voip.action.CALL_STATE_CHANGED");
        intent.putExtra("state", phoneState);
        intent.putExtra("extra_call_phone_number", call.getPhoneNumber());
        intent.putExtra("extra_call_state_string", CallStateUtils.translateCallStateToString(call, call.getCallState()));
        GlobalManager.getAppContext().sendBroadcast(intent);
    }

    public void notifyCallDisconnected(String sessionId) {
        Log.i(TAG, "notify callManager call disconnected");
        CallInfo.DisconnectInfo info = new CallInfo.DisconnectInfo(sessionId);
        // Message 5 carries the session id wrapped in DisconnectInfo.
        mCallManager.sendMessage(5, info);
        // Clearing the timeout here means a direct report (no tone) and a timeout-driven report
        // cannot both fire for the same disconnect.
        removeMessages(EVENT_PLAY_TONE_TIME_OUT);
    }

    /**
     * Example: a preference of 100 gives TINY_PATTERN, 50 gives WEAK_PATTERN, and any other value
     * such as 0 gives NONE_PATTERN.
     */
    private void initVibratePattern() {
        int type = TelephonyPrefUtils.getConnectDisconnectVibrateType();
        if (CONNECT_DISCONNECT_VIBRATE_NORMAL == type) {
            mVibratorPattern = TINY_PATTERN;
        } else if (CONNECT_DISCONNECT_VIBRATE_WEAK == type) {
            mVibratorPattern = WEAK_PATTERN;
        } else {
            mVibratorPattern = NONE_PATTERN;
        }
    }

    /**
     * Idempotent: a detector already listening is kept, so repeated setUp calls do not register
     * twice.
     */
    private void startListenAudioFocus() {
        if (null == mMediaBlockChangeDetector) {
            mMediaBlockChangeDetector = new MediaBlockChangeDetector();
            mMediaBlockChangeDetector.startListen(mContext, this);
        }
    }

    private void stopListenAudioFocus() {
        if (null != mMediaBlockChangeDetector) {
            mMediaBlockChangeDetector.stopListen();
            mMediaBlockChangeDetector = null;
        }
    }

    /**
     * The wake lock turns the screen on when acquired and keeps it on briefly after release
     * because of its flags.
     */
    private void initWakeLock() {
        Log.d(TAG, "init wake lock");
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        try {
            if (null == mWakeLock) {
                Log.d(TAG, "new wake lock");
                mWakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE,
                        "VoipLock");
            }
        } catch (Exception e) {
            // If creation fails the lock stays null, and updateWakeLock and releaseLockResource
            // skip it.
            mWakeLock = null;
            e.printStackTrace();
        }

        // Created once per call and reused across state changes until releaseLockResource clears
        // it.
        if (null == mWifiLock) {
            Log.d(TAG, "new wifi lock");
            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VoipWifiLock");
        }
    }

    /**
     * Example: an incoming call that AntiSpamManager mutes needs no wake lock but does need the
     * wifi lock; an outgoing call needs both; state 6 needs neither.
     */
    private void updateWakeLock(ICall call) {
        int callState = call.getCallState();
        boolean requireWifilock = true;
        boolean requireWakelock = false;
        boolean isIncoming = CallStateUtils.isIncoming(callState);
        boolean isOutgoing = CallStateUtils.isOutgoing(callState);
        boolean isDisconnected = (6 == callState);

        // Only incoming calls that are not muted and outgoing calls keep the screen awake; every
        // other state releases the wake lock.
        if ((isIncoming && !AntiSpamManager.isMute(call.getBlockType())) || isOutgoing) {
            requireWakelock = true;
        }

        // The wifi lock is held in every state except 6.
        if (isDisconnected) {
            requireWifilock = false;
        }

        Log.d(TAG, "updateWakeLock: require wakelock? " + requireWakelock + "\t require wifilock ?" + requireWifilock);
        // The isHeld checks keep acquire and release paired, because releasing a reference-counted
        // lock that is not held throws.
        if (requireWakelock) {
            if (null != mWakeLock) {
                if (!mWakeLock.isHeld()) {
                    Log.d(TAG, "acquire wake lock ");
                    mWakeLock.acquire();
                } else {
                    Log.w(TAG, "acquire wake lock but is held");
                }
            }
        } else {
            if (null != mWakeLock) {
                if (mWakeLock.isHeld()) {
                    Log.d(TAG, "release wake lock");
                    mWakeLock.release();
                } else {
                    Log.w(TAG, "release wake lock but is not held");
                }
            }
        }

        if (requireWifilock) {
            if (null != mWifiLock) {
                if (!mWifiLock.isHeld()) {
                    Log.d(TAG, "acquire wifi lock");
                    mWifiLock.acquire();
                } else {
                    Log.w(TAG, "acquire wifi lock but wifi is acquire");
                }
            }
        } else {
            if (null != mWifiLock) {
                if (mWifiLock.isHeld()) {
                    Log.d(TAG, "release wifi lock");
                    mWifiLock.release();
                } else {
                    Log.w(TAG, "release wifi lock but wifi is release");
                }
            }
        }
    }

    /**
     * Releases whatever is still held and nulls both locks, so the next setUp creates new ones.
     */
    private void releaseLockResource() {
        Log.i(TAG, "releaseLockResource");
        if (null != mWakeLock) {
            if (mWakeLock.isHeld()) {
                Log.i(TAG, "releaseLockResource release wake lock ");
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        if (null != mWifiLock) {
            if (mWifiLock.isHeld()) {
                Log.i(TAG, "releaseLockResource release wifi lock");
                mWifiLock.release();
            }
            mWifiLock = null;
        }
    }

    /**
     * Releases every player and nulls it; after this, onIncoming and onPhoneStateChanged create
     * new ones on demand.
     */
    private void releaseMediaResource() {
        Log.i(TAG, "releaseMediaResource");
        if (null != mRinger) {
            mRinger.release();
            mRinger = null;
        }

        if (null != mWaitingPlayer) {
            mWaitingPlayer.release();
            mWaitingPlayer = null;
        }

        if (null != mDisconnectTonePlayer) {
            mDisconnectTonePlayer.release();
            mDisconnectTonePlayer = null;
        }
    }

    /**
     * Reads the call from CallManager rather than taking one as an argument, and sends it only to
     * receivers holding the given permission.
     */
    private void setBraceletIntent() {
        Log.i(TAG, "setBraceletIntent");
        ICall call = mCallManager.getCall();
        Intent intent = new Intent("miui.phone.ACTION_ALARM");
        intent.putExtra("number", call.getPhoneNumber());
        intent.putExtra("contact", call.getName());
        YellowPagePhone yp = YellowPageUtils.getPhoneInfo(GlobalManager.getAppContext(), call.getPhoneNumber(), false);
        // When the yellow page lookup returns null, the tag and yellow page extras are left out.
        if (null != yp) {
            intent.putExtra("tag", yp.getTag());
            intent.putExtra("yellow_page", yp.getYellowPageName());
        }
        GlobalManager.getAppContext().sendBroadcast(intent, "miui.permission.BLE_IMMEDIATE_ALERT");
    }

    /**
     * The null check makes this safe to call on every setUp; only one receiver is ever registered.
     */
    private void registerKeycodeReceiver() {
        if (null == mKeycodeReceiver) {
            mKeycodeReceiver = new KeycodeReceiver();
            mContext.registerReceiver(mKeycodeReceiver, new IntentFilter("miui.intent.action.KEYCODE_EXTERNAL"));
            Log.d(TAG, "register KeycodeReceiver");
        }
    }

    private void unregisterKeycodeReceiver() {
        if (null != mKeycodeReceiver) {
            mContext.unregisterReceiver(mKeycodeReceiver);
            mKeycodeReceiver = null;
            Log.d(TAG, "unregist KeycodeReceiver");
        }
    }

    /**
     * Chooses a tone and a repeat count from the disconnect cause; when there is no tone, the
     * disconnection is reported at once instead of after the tone ends.
     */
    private void playDisconnectTone(ICall call) {
        Log.i(TAG, "playDisconnectTone");
        int playTimes = 1;
        ToneUtils.ToneType toneType = null;
        int cause = call.getDisconnectCause();
        switch (cause) {
            // Causes 202, 203 and 230 play the busy tone twice.
            case 202:
            case 203:
            case 230:
                toneType = ToneUtils.ToneType.BUSY_TONE;
                playTimes = 2;
                break;

            case 204:
            case 205:
            case 206:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 216:
                toneType = ToneUtils.ToneType.ENDCALL_TONE;
                break;

            // For cause 207 the no-answer tone plays twice only on an outgoing call; otherwise
            // toneType stays null and the disconnection is reported immediately.
            case 207:
                if (call.isCallingOut()) {
                    toneType = ToneUtils.ToneType.NOANSWER_TONE;
                    playTimes = 2;
                }
                break;
            case 213:
                // Cause 213 gets a tone only on an outgoing call; the variant depends on whether
                // the last SIM needs manual selection.
                if (!call.isCallingOut()) {
                    Log.w(TAG, "the call is calling out but receive callee off line message");
                } else {
                    if (CallUtils.needManualChooseSim(call.getLastSimId())) {
                        toneType = ToneUtils.ToneType.OFFLINE_SELECT_SIM_TONE;
                    } else {
                        toneType = ToneUtils.ToneType.OFFLINE_TONE;
                    }
                }
                break;

            default:
                // For any other cause, a call that connected (connect time above 0) gets the
                // end-call tone, and one that never connected ends silently.
                long connectTime = call.getConnectTime();
                if (connectTime > 0) {
                    toneType = ToneUtils.ToneType.ENDCALL_TONE;
                }
                break;
        }

        // Cause 201 adds a short vibration whether or not a tone plays.
        if (cause == 201) {
            startShortVibrate();
        }

        // Drops any earlier timeout so that only the latest disconnect schedules a report.
        removeMessages(EVENT_PLAY_TONE_TIME_OUT);
        if (null != toneType) {
            Log.i(TAG, "play disconnecting tone");
            if (null == mDisconnectTonePlayer) {
                mDisconnectTonePlayer = new TonePlayer();
            }
            mDisconnectTonePlayer.playTone(toneType, playTimes);
            Message msg = obtainMessage(EVENT_PLAY_TONE_TIME_OUT);
            msg.obj = call.getSessionId();
            // The timeout covers every repetition: a 1500 ms tone played twice reports the
            // disconnection 3000 ms later.
            sendMessageDelayed(msg, toneType.getToneLengthMillis() * playTimes);
        } else {
            Log.i(TAG, "tone type is null, then disconnected this call");
            notifyCallDisconnected(call.getSessionId());
        }
    }

    /**
     * Resets the player rather than releasing it, so it can be reused for the next tone.
     */
    private void stopDisconnectTone() {
        Log.i(TAG, "stop disconnect tone and remove timeout message");

        if (null != mDisconnectTonePlayer) {
            mDisconnectTonePlayer.stop();
        }
        removeMessages(EVENT_PLAY_TONE_TIME_OUT);
    }

    private void stopWaitingTone() {
        Log.i(TAG, "stop waiting tone");
        if (null != mWaitingPlayer) {
            mWaitingPlayer.stop();
        }
    }

    /**
     * Silences the ringer if a ringer is active
     */
    public void silenceRinger() {
        Log.i(TAG, "silenceRinger");
        if (null != mRinger) {
            mRinger.stopRing();
        }
    }

    private void startShortVibrate() {
        Log.i(TAG, "startShortVibrate");
        if (null != mVibrator) {
            // Repeat index -1 plays the pattern once.
            mVibrator.vibrate(mVibratorPattern, -1);
        }
    }

    private boolean shouldDisalbeMute() {
        return BuildModeUtils.isAndroidL();
    }

    /**
     * Music is always muted or unmuted; notification and system streams are only touched when
     * shouldDisalbeMute returns false.
     */
    private void muteOtherAudioStreams(boolean mute) {
        Log.i(TAG, "muteOtherAudioStreams " + mute);
        if (mute) {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            if (!shouldDisalbeMute()) {
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            }
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            if (!shouldDisalbeMute()) {
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
        }
    }

    /**
     * Reads the phone state: state 1 rejects the call, state 2 drops it, and any other state is
     * ignored.
     */
    public void onHeadsetButtonDoubleClick() {
        Log.i(TAG, "head set long click");
        ICall call = mCallManager.getCall();
        int state = call.getPhoneState();
        if (state == 1) {
            Log.d(TAG, "reject call");
            CallCommand.getInstance().rejectCall();
        } else if (state == 2) {
            Log.i(TAG, "drop call");
            CallCommand.getInstance().dropCall();
        } else {
            Log.i(TAG, "drop this message in wrong state");
        }
    }

    /**
     * Reads the call state, not the phone state used by the double-click path: call state 4
     * toggles the microphone mute and call state 1 answers.
     */
    public void onHeadsetButtonSingleClick() {
        Log.i(TAG, "head set single click");
        ICall call = mCallManager.getCall();
        int state = call.getCallState();
        if (state == 4) {
            boolean muted = mCallManager.isMuted();
            Log.d(TAG, "mute voice: " + !muted);
            CallCommand.getInstance().mute(!muted);
        } else if (state == 1) {
            Log.d(TAG, "answer call");
            CallCommand.getInstance().answerCall();
        } else {
            Log.w(TAG, "drop this message in wrong state");
        }
    }

    @Override
    public void onMediaBlockChange(MediaBlockChangeDetector.MediaBlockState state) {
    }

    /**
     * Plays one tone file through its own MediaPlayer; the waiting tone and the disconnect tone
     * each get a separate instance, so their listeners and counters do not interfere.
     */
    private class TonePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

        private final boolean mPreparedAsync = true;
        private MediaPlayer mMediaPlayer;
        private ToneUtils.ToneType mToneType;
        private int mPlayTimes = 1;
        /**
         * Audio mode reapplied before preparing and before each start, since other code may change
         * the mode in between.
         */
        private int mAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        /**
         * Starts as the voice-call stream and is switched to Bluetooth SCO only while a headset
         * proxy is bound; otherwise it keeps its last value.
         */
        private int mStreamType = AudioManager.STREAM_VOICE_CALL;
        private AudioManager mAudioManager;

        public TonePlayer() {
            mAudioManager = (AudioManager) GlobalManager.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        }

        public void playWaitingTone() {
            try {
                mMediaPlayer.reset();
                if (null != mBluetoothHeadset) {
                    // The SCO stream is used only when some connected headset currently carries
                    // audio.
                    mStreamType = isBluetoothAudioOn() ? AudioManager.STREAM_BLUETOOTH_SCO : AudioManager.STREAM_VOICE_CALL;
                    Log.i(TAG, "use bluetooth stream to play waiting tone");
                }
                mMediaPlayer.setAudioStreamType(mStreamType);
                mMediaPlayer.setDataSource(ToneUtils.ToneType.WAITING_TONE.getToneFile());
                // The waiting tone loops until stop or release, so its completion listener is
                // removed and the repeat counter in onCompletion is never used.
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setOnCompletionListener(null);
                // start() is called from onPrepared()
                mMediaPlayer.prepareAsync();
            } catch (Exception ex) {

                ex.printStackTrace();
                Log.i(TAG, "play waiting tone exception, " + ex);
            }
        }

        /**
         * playTimes counts full plays; onCompletion restarts the player until the counter runs
         * out.
         */
        public void playTone(ToneUtils.ToneType type, int playTimes) {
            Log.i(TAG, "playTone " + type + "\t times: " + playTimes);
            mPlayTimes = playTimes;
            mToneType = type;
            try {
                setAudioMode(mAudioMode);
                if (null != mBluetoothHeadset) {
                    mStreamType = isBluetoothAudioOn() ? AudioManager.STREAM_BLUETOOTH_SCO : AudioManager.STREAM_VOICE_CALL;
                    Log.i(TAG, "use bluetooth to play tone");
                }
                // Reset comes before setDataSource because a MediaPlayer only accepts a new source
                // in the idle state.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(mToneType.getToneFile());
                mMediaPlayer.setAudioStreamType(mStreamType);
                // start() is called from onPrepared()
                mMediaPlayer.prepareAsync();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (null != mp) {
                setAudioMode(mAudioMode);
                mp.start();
            }
        }

        /**
         * Example: with playTimes 2, the first completion leaves 1 and restarts, and the second
         * leaves 0 and stops.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            mPlayTimes--;
            if (mPlayTimes >= 1) {
                if (null != mMediaPlayer) {
                    setAudioMode(mAudioMode);
                    mMediaPlayer.start();
                }
            } else {
                Log.i(TAG, "TonePlayer onCompletion");
            }
        }

        public void stop() {
            if (null != mMediaPlayer) {
                mMediaPlayer.reset();
            }
        }

        public void release() {
            if (null != mMediaPlayer) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        private void setAudioMode(int mode) {
            mAudioManager.setMode(mode);
        }
    }

    /**
     * Rings on the CallManager's looper: PLAY_RING prepares the ringtone, onPrepared starts it,
     * and each completion posts PLAY_RING again until stopRing.
     */
    private static class Ringer extends Handler implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
        private static final int PLAY_RING = 1;
        /**
         * Vibration pattern for the ringer: wait 1000 ms, vibrate 1000 ms, repeated.
         */
        private static final long VIBRATE_PATTERN[] = { 1000, 1000 };
        /**
         * Delay in milliseconds before the ringtone starts for an anti-stranger call.
         */
        private static final int ANTI_STRANGER_LENGTH = 5000;

        private final AudioManager mAudioManager;

        private Context mContext;
        private Vibrator mVibrator;
        private MediaPlayer mMediaPlayer;
        private Uri mRingUri;
        private String mRingPath;

        private boolean mAntiStranger;

        public Ringer(Context context, Looper looper) {
            super(looper, null, false);
            mContext = context;
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            mRingUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mRingPath = ToneUtils.ToneType.RING_TONE.getToneFile();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
        }

        public void setAntiStranger(boolean antiStranger) {
            mAntiStranger = antiStranger;
        }

        /**
         * Vibration starts immediately even when the ringtone is delayed or skipped.
         */
        public void startRing() {
            Log.i(TAG, "Ringer ring");
            if (shouldVibrate()) {
                // Repeat index 0 loops the whole pattern until stopRing cancels it.
                mVibrator.vibrate(VIBRATE_PATTERN, 0);
            }

            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // At zero ring volume no PLAY_RING is posted, so only the vibration (if enabled)
            // alerts the user.
            if (am.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                Log.i(TAG, "skipping ring because volume is zero");
            } else {
                // with anti stranger on, the ringtone starts after a delay
                sendEmptyMessageDelayed(PLAY_RING, mAntiStranger ? ANTI_STRANGER_LENGTH : 0);
            }
        }

        /**
         * Removing PLAY_RING also cancels an anti-stranger delay that has not fired yet, so the
         * ringtone cannot start after the call was silenced.
         */
        public void stopRing() {
            if (null != mVibrator) {
                mVibrator.cancel();
            }
            if (null != mMediaPlayer) {
                mMediaPlayer.reset();
            }
            removeMessages(PLAY_RING);

        }

        public void release() {
            if (null != mMediaPlayer) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        boolean shouldVibrate() {
            return AudioManagerHelper.isVibrateEnabled(mContext);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_RING:
                    Log.i(TAG, "handler play ring");
                    if (null != mMediaPlayer) {
                        try {
                            // The same handler restarts playback after each completion, so every
                            // loop resets the player and prepares the source again.
                            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                            mMediaPlayer.reset();
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            // The default ringtone Uri is preferred; the ToneUtils file path is
                            // only a fallback.
                            if (null != mRingUri) {
                                mMediaPlayer.setDataSource(mContext, mRingUri);
                            } else {
                                if (!TextUtils.isEmpty(mRingPath)) {
                                    mMediaPlayer.setDataSource(mRingPath);
                                } else {
                                    Log.e(TAG, "tone path is empty, then return");
                                    // Leaves the switch without preparing, so no ringtone plays
                                    // and no completion re-posts PLAY_RING.
                                    break;
                                }
                            }
                            mMediaPlayer.prepareAsync();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "play ring exception " + ex);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (null != mp) {
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                mp.start();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Loop the ringer
            sendEmptyMessage(PLAY_RING);
        }
    }

    // whether a connected headset carries the audio; mBluetoothHeadset must be set
    private boolean isBluetoothAudioOn() {
        // Returns at the first connected device whose audio link is up; with no connected devices
        // it returns false.
        for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
            if (mBluetoothHeadset.isAudioConnected(device)) {
                return true;
            }
        }
        return false;
    }

    private BluetoothProfile.ServiceListener mBluetoothProfileServiceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            // After this, the tone players no longer check Bluetooth and keep whatever stream they
            // last chose.
            mBluetoothHeadset = null;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            Log.d(TAG, "BluetoothProfile onConnected: " + mBluetoothHeadset);
        }
    };

    /**
     * Handles external key broadcasts; it is registered in setUp and unregistered in tearDown, so
     * keys are only handled during a call.
     */
    private class KeycodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive action:" + intent.getAction());
            // Broadcasts without a key event are ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                Log.d(TAG, "event is null and return");
                return;
            }

            int action = event.getAction();
            int code = event.getKeyCode();
            if ("miui.intent.action.KEYCODE_EXTERNAL".equals(
                    intent.getAction()) && action == KeyEvent.ACTION_DOWN) {
                // Only key-down events of the expected action get here; phone state 1 lets volume
                // and power keys silence the ringer.
                int state = mCallManager.getCall().getPhoneState();
                if (state == 1) {
                    if (code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_VOLUME_UP
                            || code == KeyEvent.KEYCODE_POWER) {
                        silenceRinger();
                    }
                } else if (state == 2) {
                    // When the setting is missing, the default is screen-off, so power hangs up
                    // only if the user chose hang-up.
                    int behavior = Settings.Secure.getInt(GlobalManager.getContentResolver(),
                            "incall_power_button_behavior",
                            Settings.Secure.INCALL_POWER_BUTTON_BEHAVIOR_SCREEN_OFF);

                    if (code == KeyEvent.KEYCODE_POWER && behavior ==
                               Settings.Secure.INCALL_POWER_BUTTON_BEHAVIOR_HANGUP) {
                        CallCommand.getInstance().dropCall();
                    }
                }
                // a second press within DOUBLE_PRESS_DELAY turns a single click into a double click
                if (code == KeyEvent.KEYCODE_HEADSETHOOK && state != 0) {
                    Log.d(TAG, "receive headsetHook code");
                    // Example: presses at 0 ms and 300 ms find the first click still pending, so
                    // one double click is sent; presses at 0 ms and 600 ms each produce a single
                    // click.
                    if (hasMessages(EVENT_HEADSET_SINGLE_CLICK)) {
                        removeMessages(EVENT_HEADSET_SINGLE_CLICK);
                        sendEmptyMessage(EVENT_HEADSET_DOUBLE_CLICK);
                    } else {
                        sendEmptyMessageDelayed(EVENT_HEADSET_SINGLE_CLICK, DOUBLE_PRESS_DELAY);
                    }
                }
            }
        }
    }
}
