/*
 * Wraps a call engine behind the abstract Voip API: it binds a background service, places outgoing
 * calls, accepts incoming ones and forwards each call's progress to one IVoipStateListener.
 * mYYClient is the bound service proxy and mCall is the single current call; almost every public
 * method acts only when its sessionId equals mCall's string id. Engine callbacks arrive through
 * mCallListener and the IYYCallListener methods. They are turned into status changes and stat
 * events, and both are posted to Daemon.notifyHandler(). A Timer polls network quality while a
 * call is live, and a headset receiver is registered for the current call and removed when it
 * ends.
 */
package com.yy.sdk.engine;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.miui.voiptalk.engine.IVoipStateListener;
import com.miui.voiptalk.engine.Voip;
import com.yy.sdk.call.CallController;
import com.yy.sdk.call.DefaultCallListener;
import com.yy.sdk.call.ICallManager;
import com.yy.sdk.call.ICallModeQueryResListener;
import com.yy.sdk.call.ICallModeQueryResListenerWrapper;
import com.yy.sdk.call.IYYCallListener;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallModeQueryReqInfo;
import com.yy.sdk.call.data.CallModeQueryResInfo;
import com.yy.sdk.call.data.CallParams;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.client.IDeveloperModeListener;
import com.yy.sdk.client.IYYClient;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.protocol.ClientVerUtil;
import com.yy.sdk.service.IDetectListener;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.service.YYService;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;
import com.yy.sdk.util.YYPhoneStateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The class is a Voip and also the IYYCallListener that the CallController reports incoming calls,
 * missed calls and stat events to. State is held per instance, and one instance tracks at most one
 * call at a time in mCall.
 */
public class VoipWrapper extends Voip implements IYYCallListener {

    private static final String TAG = "lorlator-voip";
    /**
     * This is the application context taken in the constructor, so the wrapper never holds on to
     * the caller's own context; it is used for binding, receivers and system services.
     */
    private final Context mContext;
    /**
     * Holds a background incoming-call session id that arrived while the service proxy was missing
     * or dead; onServiceConnected replays it and clears it, and only the latest id is kept.
     */
    private String mIncomingSessionId;
    /**
     * Shows whether the phone-state listener was initialized by a service connection; a disconnect
     * uninitializes it and clears the flag so the next connection initializes it again.
     */
    private boolean mPhoneStateInited;
    private IntentFilter mFilter;
    private BroadcastReceiver mReceiver;
    /**
     * Guards registerReceiver and unregisterReceiver so the headset receiver is registered at most
     * once; call setup sets it, and handleCallEnd clears it for the current call.
     */
    private boolean mReceiverReged;
    /**
     * Posts on the main looper; only the headset-unplug polling uses it.
     */
    private Handler mHandler;
    /**
     * Set by onCallEstablished and cleared when each new call starts; getEndCallReason reads it to
     * tell a failure before setup from one after it.
     */
    private boolean mCallEstablished;
    private IVoipStateListener mStateListener = null;
    private Call mCall;
    private IYYClient mYYClient;
    /**
     * The speaker state this class last chose for the call; isSpeakerOn returns this flag, not the
     * live AudioManager value.
     */
    private boolean mSpeaker;
    private final CallController mCallController;

    /**
     * Receives the service binding made in the constructor and again after each disconnect. The
     * connect and disconnect work runs under the VoipWrapper monitor, so the proxy and the
     * phone-state flag change together.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "VoipWrapper.onServiceConnected");
            synchronized (VoipWrapper.this) {
                // mContext is final and is set before bindService, so this guard only stops work
                // if the constructor did not assign it.
                if (mContext == null)
                    return;
                mYYClient = IYYClient.Stub.asInterface(binder);
                try {
                    // The service pushes developer-mode changes back through this stub, and they
                    // switch the debug flag and log level in setDeveloperMode. A failure here is
                    // logged, and connection setup still goes on.
                    mYYClient.setDeveloperModeListener(new IDeveloperModeListener.Stub() {
                        @Override
                        public void onDevModeChange(boolean setOn) throws RemoteException {
                            setDeveloperMode(setOn);
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(TAG, "VoipWrapper.setDeveloperModeListener failed.");
                }
                // Event wiring is done on every connection, because a new binder replaces the old
                // one and the controller has to hook into it again.
                setEventListener();
                // A background incoming call that came in while no proxy was available is handed
                // to the controller now, and the pending id is cleared so it is not replayed on a
                // later reconnect.
                if (!TextUtils.isEmpty(mIncomingSessionId)) {
                    mCallController.onBgIncomingCallBoardCast(mIncomingSessionId);
                    mIncomingSessionId = null;
                }
                // The constructor also calls init but leaves this flag false, so the first
                // connection calls init a second time; later connections call it only after a
                // disconnect has uninitialized it.
                if (!mPhoneStateInited) {
                    try {
                        YYPhoneStateListener.getInstance().init(mContext);
                    } catch (Exception e) {
                        Log.w(TAG, "YYPhoneStateListener init throws exception", e);
                    }
                    mPhoneStateInited = true;
                }
            }
        }

        // On loss of the service the proxy is dropped and the same connection is bound again at
        // once, so the client comes back without the caller doing anything.
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "VoipWrapper.onServiceDisconnected");
            synchronized (VoipWrapper.this) {
                mYYClient = null;
                if (mContext != null) {
                    Log.w(TAG, "VoipWrapper service disconnected, rebind");
                    // On ICE_CREAM_SANDWICH and later an extra bind flag is ORed into
                    // BIND_AUTO_CREATE for the rebind; the first bind in the constructor uses
                    // BIND_AUTO_CREATE alone.
                    int flag = Context.BIND_AUTO_CREATE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        flag |= 0x40;
                    }
                    Intent intent = new Intent(mContext, YYService.class);
                    mContext.bindService(intent, mConnection, flag);
                    // The phone-state listener is torn down with the connection, so the next
                    // onServiceConnected initializes it against the new service.
                    if (mPhoneStateInited) {
                        try {
                            YYPhoneStateListener.getInstance().uninit(mContext);
                        } catch (Exception e) {
                            Log.w(TAG, "YYPhoneStateListener uninit throws exception", e);
                        }
                        mPhoneStateInited = false;
                    }
                }
            }
        }
    };

    /**
     * Per-call engine events for the current call. Most of them report statusType 1 with a fixed
     * status code through notifyStatusChange, and the session id is read from mCall rather than
     * from the call argument.
     */
    private CallListener mCallListener = new DefaultCallListener() {
        @Override
        public void onCallAlerting(Call call) {
            Log.v(TAG, "onCallAlerting sessionId(" + call.getCallId() + ")");
            // Each progress event sends genExtrasInfo(call), so the listener gets the call's
            // caller extras plus the remote number under "number".
            notifyStatusChange(mCall.getStringCallId(), 1, 101, genExtrasInfo(call), null);
        }

        @Override
        public void onCallReject(Call call) {
            Log.v(TAG, "onCallReject sessionId(" + call.getCallId() + ")");
            handleCallEnd(call);
        }

        @Override
        public void onCallAccept(Call call) {
            Log.v(TAG, "onCallAccept sessionId(" + call.getCallId() + ")");
            notifyStatusChange(mCall.getStringCallId(), 1, 102, genExtrasInfo(call), null);
        }

        @Override
        public void onCallEstablished(Call call) {
            Log.v(TAG, "onCallEstablished sessionId(" + call.getCallId() + ")");
            // The network monitor starts only once media is set up. The flag is set after that,
            // and from then on getEndCallReason treats fail code 6144 as a drop during the call
            // instead of a setup failure.
            notifyStatusChange(mCall.getStringCallId(), 1, 106, genExtrasInfo(call), null);
            startMonitorNetwork();
            mCallEstablished = true;
        }

        @Override
        public void onCallEnd(Call call) {
            Log.v(TAG, "onCallEnd sessionId(" + call.getCallId() + ")");
            handleCallEnd(call);
        }

        @Override
        public void onCallRemoteEnd(Call call) {
            Log.v(TAG, "onCallRemoteEnd sessionId(" + call.getCallId() + ")");
            handleCallEnd(call);
        }

        @Override
        public void onMSSDKBound() {
            Log.v(TAG, "onMSSDKBound sessionId(" + mCall.getCallId() + ")");
            int direction = (mCall.getDirection() == CallDirection.OUTGOING ? 0 : 1);
            notifyStatEvent(mCall.getStringCallId(), direction, "ACTION_MEDIA_ENGINE_START_COMPLETE", System.currentTimeMillis(), 0);
        }

        @Override
        public void onMsFirstVoiceReceived() {
            Log.v(TAG, "onMsFirstVoiceReceived sessionId(" + mCall.getCallId() + ")");
            int direction = (mCall.getDirection() == CallDirection.OUTGOING ? 0 : 1);
            notifyStatEvent(mCall.getStringCallId(), direction, "ACTION_FIRST_PACKET", System.currentTimeMillis(), 0);
        }

        @Override
        public void onVideoFirstIFrameReceived(Call call) {
            Log.v(TAG, "onVideoFirstIFrameReceived sessionId(" + mCall.getCallId() + ")");
            notifyStatusChange(mCall.getStringCallId(), 1, 107, genExtrasInfo(call), null);
        }

        @Override
        public void onRemoteCameraOpen(Call call) {
            // Camera open and close are forwarded only for calls of type AUDIO_VIDEO; for
            // audio-only calls these events are dropped.
            if (call.getCallType() == CallType.AUDIO_VIDEO) {
                Log.v(TAG, "onRemoteCameraOpen sessionId(" + mCall.getCallId() + ")");
                notifyStatusChange(mCall.getStringCallId(), 1, 108, genExtrasInfo(call), null);
            }
        }

        @Override
        public void onRemoteCameraClose(Call call) {
            if (call.getCallType() == CallType.AUDIO_VIDEO) {
                Log.v(TAG, "onRemoteCameraClose sessionId(" + mCall.getCallId() + ")");
                notifyStatusChange(mCall.getStringCallId(), 1, 109, genExtrasInfo(call), null);
            }
        }

        @Override
        public void onRemoteRequestOpenVideo(Call call) {
            Log.v(TAG, "onRemoteRequestOpenVideo sessionId(" + mCall.getCallId() + ")");
            Map<String, Object> extras = genExtrasInfo(call);
            extras.put("toCallType", 1);

            notifyStatusChange(mCall.getStringCallId(), 1, 110, extras, null);
        }

        @Override
        public void onRemoteRequestCloseVideo(Call call) {
            Log.v(TAG, "onRemoteRequestCloseVideo sessionId(" + mCall.getCallId() + ")");
            Map<String, Object> extras = genExtrasInfo(call);
            extras.put("toCallType", 0);

            notifyStatusChange(mCall.getStringCallId(), 1, 110, extras, null);
        }

        @Override
        public void onReceiveVideoRequestRes(Call call, int callType, boolean succ) {
            Log.v(TAG, "onReceiveVideoRequestRes sessionId(" + mCall.getCallId() + ") calType(" + callType + ") accept(" + succ + ")");
            if (succ) {
                Map<String, Object> extras = genExtrasInfo(call);
                extras.put("toCallType", callType);
                notifyStatusChange(mCall.getStringCallId(), 1, 111, extras, null);
            } else {
                Map<String, Object> extras = genExtrasInfo(call);
                notifyStatusChange(mCall.getStringCallId(), 1, 112, extras, null);
            }
        }
    };

    /**
     * Setup order matters here. The controller is built and registered before bindService, because
     * onServiceConnected calls into mCallController. The handler and receiver are made before any
     * call can register them.
     */
    public VoipWrapper(Context context) {
        mContext = context.getApplicationContext();
        try {
            YYPhoneStateListener.getInstance().init(mContext);
        } catch (Exception e) {
            Log.w(TAG, "YYPhoneStateListener init throws exception", e);
        }

        // Network state tracking is started once per wrapper, before any call exists.
        NetworkReceiver.init(mContext);

        mCallController = new CallController(mContext, this);
        mCallController.addYYCallListener(this);

        mHandler = new Handler(mContext.getMainLooper());

        initHeadSetPlugReceiver();
        Intent intent = new Intent(mContext, YYService.class);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds the headset receiver and its filter but does not register it; registration happens
     * when a call starts, and removal happens in handleCallEnd.
     */
    private void initHeadSetPlugReceiver() {
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", 0);
                    // Only unplug events (state 0) are handled, and only while a call object
                    // exists; plug-in events are ignored.
                    if (state == 0) {
                        if (mCall == null) {
                            return;
                        }

                        // The workaround below runs on one device model only. On others an unplug
                        // changes nothing here.
                        if (android.os.Build.MODEL.equals("MI 3"))
                        {
                            mHandler.postDelayed(new Runnable() {
                                private int retryCount = 100; // 最多100次

                                @Override
                                public void run() {
                                    // Each pass checks whether the speaker came on while this
                                    // class wants it off. If it did, setSpeaker forces it off
                                    // again and the loop stops. If it did not, the loop polls
                                    // again, at most 100 passes 10 ms apart, which is about one
                                    // second. When mSpeaker is true the pass does nothing and does
                                    // not post again.
                                    AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                                    if (!mSpeaker) {
                                        if (audioMgr.isSpeakerphoneOn()) {
                                            setSpeaker(mCall.getStringCallId(), mSpeaker);
                                            retryCount = 0;
                                        } else {
                                            retryCount--;
                                            if (retryCount > 0) {
                                                // 10ms后重试一次
                                                mHandler.postDelayed(this, 10);
                                            }
                                        }
                                    }
                                }
                            }, 10);
                        }
                    }
                }
            }
        };
        mReceiverReged = false;
    }

    /**
     * A null sessionId asks whether any call is live, and a given id asks about that call only. In
     * both cases a TERMINATED call counts as not alive, and so does a missing call.
     */
    public boolean isVoipSessionAlive(String sessionId) {
        if (sessionId == null) {
            return (mCall != null && (mCall.getState() != CallState.TERMINATED) ? true : false);
        } else {
            return (mCall != null && mCall.getStringCallId().equals(sessionId)
                    && (mCall.getState() != CallState.TERMINATED) ? true : false);
        }
    }

    /**
     * Busy means the call is past the ringing stage. An outgoing call counts only when ESTABLISHED
     * or RECONNECTING; an incoming one also counts while CONNECTING, which happens after the user
     * answers.
     */
    public boolean isVoipBusy(String sessionId) {
        boolean busy = false;
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (mCall.getDirection() == CallDirection.OUTGOING) {
                if (mCall.getState() == CallState.ESTABLISHED || mCall.getState() == CallState.RECONNECTING) {
                    busy = true;
                }
            } else {
                if (mCall.getState() == CallState.CONNECTING || mCall.getState() == CallState.ESTABLISHED
                        || mCall.getState() == CallState.RECONNECTING) {
                    busy = true;
                }
            }
        }

        return busy;
    }

    /**
     * Linking is true only for an outgoing call that is still CONNECTING or ALERTING, so an
     * incoming call never counts as linking.
     */
    public boolean isVoipLinking(String sessionId) {
        return (mCall != null && mCall.getDirection() == CallDirection.OUTGOING
                && mCall.getStringCallId().equals(sessionId) && (mCall.getState() == CallState.CONNECTING || mCall.getState() == CallState.ALERTING));
    }

    /**
     * Ringing is checked for either direction, but in practice it reflects the RINGING state of an
     * incoming call.
     */
    public boolean isVoipRinging(String sessionId) {
        return (mCall != null && mCall.getStringCallId().equals(sessionId) && (mCall.getState() == CallState.RINGING));
    }

    /**
     * Starts an audio or video call right away and returns its session id, or an empty string on
     * any failure. On success the call becomes mCall, the headset receiver is registered and the
     * call listener is attached.
     */
    public String makeCall(final String[] from, final String[] to, Map<String, Object> extrasInfo,
                           byte[] peerNickInfo) {
        // Empty from or to arrays fail before anything is touched; only the first entry of each is
        // logged, masked by PhoneNumUtil.
        if (from.length == 0 || to.length == 0) {
            Log.e(TAG, "makeCall error: from.length=" + from.length + "  to.length=" + to.length);
            return "";
        }

        {
            String fromPhone = PhoneNumUtil.maskPhoneNumber(from[0], 2);
            String toPhone = PhoneNumUtil.maskPhoneNumber(to[0], 2);
            Log.v(TAG, "makeCall from(" + fromPhone + ") to(" + toPhone + ")");
        }

        try {
            IYYClient client = client();
            if (client != null) {
                // When the link is down but the stored cookie is still valid, a reconnect is
                // started. It runs asynchronously, its result is only logged, and the call setup
                // below does not wait for it.
                if (!client.linkd().isConnected() && client.config().isCookieValid()) {
                    client.openConnection(new IResultListener.Stub() {
                        @Override
                        public void onOpSuccess() {
                            Log.i(TAG, "login success in makeCall");
                        }

                        @Override
                        public void onOpFailed(int reason) {
                            Log.i(TAG, "login fail in makeCall");
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "makeCall throws exception", e);
        }

        final int uid = mCallController.getMyUid();
        final int ssrcId = mCallController.genSSrcId();
        // A call needs a known own uid and a positive ssrc id; the session id below is built from
        // both with Utils.genStringCallId.
        if (uid == 0 || ssrcId <= 0) {
            Log.e(TAG, "makeCall uid error: " + uid + " ssrcId: " + ssrcId);
            return "";
        }

        final String callSessionId = Utils.genStringCallId(uid, ssrcId);
        Log.v(TAG, "makeCall gen sessionId=" + callSessionId);

        try {
            CallType type = CallType.AUDIO_ONLY;
            // Only an "extra_call_type" of 1 selects video; a missing key or any other value keeps
            // AUDIO_ONLY. The cast expects an Integer, and a wrong type throws into the catch
            // below, which returns an empty string.
            if (extrasInfo.containsKey("extra_call_type")) {
                if ((Integer) extrasInfo.get("extra_call_type") == 1) {
                    type = CallType.AUDIO_VIDEO;
                }
            }

            Call call = mCallController.call(uid, ssrcId, from, to, type, type, extrasInfo, peerNickInfo);
            if (call != null) {
                mCall = call;
                // A null argument to start is used here, while makeCallAfterPing passes
                // server-chosen CallParams to start.
                mCall.start(null);

                //default on headset
                android.media.AudioManager audioMgr =
                        (android.media.AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // The speaker state is taken from the device. For audio-only calls a speaker that
                // is already on is turned off, so these calls begin on the earpiece or headset.
                mSpeaker = audioMgr.isSpeakerphoneOn();
                {
                    if (type == CallType.AUDIO_ONLY && mSpeaker) {
                        mCall.getAudioController().disableAudioSpeaker();
                        mSpeaker = false;
                    }
                }

                if (!mReceiverReged) {
                    mReceiverReged = true;
                    mContext.registerReceiver(mReceiver, mFilter);
                }
                // Cleared before listening so that an end reported for this call is classed as a
                // setup failure until onCallEstablished runs.
                mCallEstablished = false;
                mCall.addCallListener(mCallListener);
                // Direction 0 marks the media engine start of an outgoing call; onIncomingCall
                // sends the same event with direction 1.
                notifyStatEvent(mCall.getStringCallId(), 0, "ACTION_MEDIA_ENGINE_START", System.currentTimeMillis(), 0);

                return mCall.getStringCallId();
            }
        } catch (Exception e) {
            Log.e(TAG, "make call failed" , e);
            // Any exception after a call object exists hangs up whatever mCall holds and reports
            // the end, so the listener sees statusType 2 before the empty return.
            if (mCall != null) {
                mCall.hangup(HangupReason.LOCAL_EXCEPTION);
                handleCallEnd(mCall);
            }
        }
        return "";
    }

    /**
     * An audio-only variant that creates the call but does not start it. It first asks the server
     * for call modes, probes the returned peer uids with detectLink, and starts the call only with
     * the one uid that answers. The session id is returned at once, and the outcome is reported
     * later through the listener.
     */
    public String makeCallAfterPing(final String[] from, final String[] to, Map<String, Object> extrasInfo,
                                    byte[] peerNickInfo) {
        if (from.length == 0 || to.length == 0) {
            Log.e(TAG, "makeCallAfterPing error: from.length=" + from.length + "  to.length=" + to.length);
            return "";
        }

        {
            String fromPhone = PhoneNumUtil.maskPhoneNumber(from[0], 2);
            String toPhone = PhoneNumUtil.maskPhoneNumber(to[0], 2);
            Log.v(TAG, "makeCallAfterPing from(" + fromPhone + ") to(" + toPhone + ")");
        }
        
        try {
            IYYClient client = client();
            if (client != null) {
                if (!client.linkd().isConnected() && client.config().isCookieValid()) {
                    client.openConnection(new IResultListener.Stub() {
                        @Override
                        public void onOpSuccess() {
                            Log.i(TAG, "login success in makeCallAfterPing");
                        }

                        @Override
                        public void onOpFailed(int reason) {
                            Log.i(TAG, "login fail in makeCallAfterPing");
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "makeCallAfterPing throws exception", e);
        }
        
        final int uid = mCallController.getMyUid();
        final int ssrcId = mCallController.genSSrcId();
        if (uid == 0 || ssrcId <= 0) {
            Log.e(TAG, "makeCallAfterPing uid error: " + uid + " ssrcId: " + ssrcId);
            return "";
        }
        
        final String callSessionId = Utils.genStringCallId(uid, ssrcId);
        Log.v(TAG, "makeCallAfterPing gen sessionId=" + callSessionId);
                
        CallType type = CallType.AUDIO_ONLY;
        // The caller's map is changed in place to record an audio-only call type before it is
        // handed to the controller.
        extrasInfo.put("extra_call_type", 0);
        Call call;
        try {
            call = mCallController.call(uid, ssrcId, from, to, type, type, extrasInfo, peerNickInfo);
        } catch (Exception e) {
            Log.e(TAG, "makeCallAfterPing failed" , e);
            return "";
        }
        if (call == null) {
            Log.e(TAG, "makeCallAfterPing create call failed");
            return "";
        }

        final Call currCall = call;
        try {
            {
                // mCall is set before the server query, so setMute, hangupCall and the other
                // per-session methods already work on this call while the query is pending.
                mCall = currCall;
            }

            android.media.AudioManager audioMgr =
                    (android.media.AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mSpeaker = audioMgr.isSpeakerphoneOn();
            {
                if (type == CallType.AUDIO_ONLY && mSpeaker) {
                    mCall.getAudioController().disableAudioSpeaker();
                    mSpeaker = false;
                }
            }
            if (!mReceiverReged) {
                mReceiverReged = true;
                mContext.registerReceiver(mReceiver, mFilter);
            }
            mCallEstablished = false;
            mCall.addCallListener(mCallListener);
            notifyStatEvent(mCall.getStringCallId(), 0, "ACTION_MEDIA_ENGINE_START", System.currentTimeMillis(), 0);
        } catch (Exception e) {
            Log.e(TAG, "makeCallAfterPing failed" , e);
            if (mCall != null) {
                mCall.hangup(HangupReason.LOCAL_EXCEPTION);
                handleCallEnd(mCall);
            }
            return "";
        }

        // Send call mode query request to server
        final CallParams params = new CallParams();
        // Fixed request fields for this path. Only the caller uid, the Wi-Fi signal, the phone
        // numbers, the MCC/MNC code and the timestamps come from the device or the arguments.
        params.mCallerLinkdRtt = 0;
        params.mCallerChannel = 28;
        params.mCallerUid = uid;
        params.mCalleeUid = 0;
        params.mCallerEnableWifiVoiceSet = false;
        params.mCallerHasSimCard = true;
        params.mCallerSwitchToPrivateLine = false;
        params.mCallerHasMicPermission = true;
        params.mCallerIsAirPlaneMode = false;
        params.mCallerLongtitude = 0;
        params.mCallerLatitude = 0;
        params.mCallerCountryType = 0;
        params.mCallerWifiSignal = Utils.getWifiSignal(mContext);
        params.mCallServiceId = 0;
        params.mCallerPhone = from[0];
        // The callee number is sent formatted with an area code as mCalleePhone, and the raw input
        // is kept as mCalleeOrigPhone.
        params.mCalleePhone = PhoneNumUtil.formatPhoneWithAreaCode(String.valueOf(to[0]));
        params.mCalleeOrigPhone = to[0];
        params.mCallerMccMnc = Utils.getMccMncCode(mContext);
        params.mCallerCityCode = null;
        params.mVipTrialReqMode = 2;
        params.mBillId = 0;
        // mStartTs is the elapsed-realtime base for the detect deadline later on; elapsed realtime
        // does not jump when the wall clock changes.
        params.mStartTs = SystemClock.elapsedRealtime();
        params.mReqTs = SystemClock.elapsedRealtime();

        CallModeQueryReqInfo req = new CallModeQueryReqInfo();
        req.mCallerMccMnc = params.mCallerMccMnc;
        req.mCallerCityCode = params.mCallerCityCode;
        // The request copies the params built above field by field, and it adds the network type
        // and an emulator field of 0 that the params do not hold.
        req.mCallerNet = ClientVerUtil.utilNetTypeToClientNetType(Utils.getMyNetworkType(mContext));
        req.mCallerLinkdRtt = params.mCallerLinkdRtt;
        req.mCallerUid = params.mCallerUid;
        req.mCalleeUid = params.mCalleeUid;
        req.mCallerChannel = params.mCallerChannel;
        req.mCallerLongtitude = params.mCallerLongtitude;
        req.mCallerLatitude = params.mCallerLatitude;
        req.mCallerCountryType = params.mCallerCountryType;
        req.mCallerWifiSignal = params.mCallerWifiSignal;
        req.mCallServiceId = params.mCallServiceId;
        req.mCallerEnableWifiVoiceSet = params.mCallerEnableWifiVoiceSet;
        req.mCallerHasSimCard = params.mCallerHasSimCard;
        req.mCallerSwitchToPrivateLine = params.mCallerSwitchToPrivateLine;
        req.mCallerHasMicPermission = params.mCallerHasMicPermission;
        req.mCallerIsAirPlaneMode = params.mCallerIsAirPlaneMode;
        req.mCallerPhone = params.mCallerPhone;
        req.mCalleePhone = params.mCalleePhone;
        req.mBillId = params.mBillId;
        req.mStartTs = params.mStartTs;
        req.mVipTrialMode = (byte) params.mVipTrialReqMode;
        req.mEmulatorBits = 0;
        
        final Map<String, Object> extraReturn = new HashMap<String, Object>();
        extraReturn.putAll(extrasInfo);
        extraReturn.put("number", to);

        final String sessionIdForLog = callSessionId;
        // The callbacks close over currCall rather than mCall. This way a result that arrives
        // after the user hung up, or after a newer call replaced mCall, is matched to the call
        // that asked, and such results are dropped once that call is TERMINATED.
        ICallModeQueryResListener callModeQueryResListener = new ICallModeQueryResListener() {

            @Override
            public void onCallModeQueryResSucc(CallModeQueryResInfo res) throws RemoteException {
                if (currCall.getState() == CallState.TERMINATED) {
                    // Ignore the query result
                    return;
                }
                
                // The response timestamp and the server's wait budget, reason and block message go
                // into params in every success case, before the result code is checked.
                params.mResTs = SystemClock.elapsedRealtime();
                
                params.mMaxRtt = res.mMaxRtt;
                params.mCallWaitTs = res.mCallWaitTs;
                params.mNeedDialBackReqChannel = res.mNeedDialBackReqChannel;
                params.mReason = res.mReason;
                params.mBlockMsg = res.mBlockMsg;
                
                // 收到ping回包，并且resCode为200
                if (res.mResCode == 200) {
                    // detectUids has one slot per returned user. The first user whose appId equals
                    // this client's appId becomes mFirstPeerUid and takes slot 0, and the other
                    // uids follow in list order. Example: users (A,10), (B,20), (A,30) with appId
                    // A give [10, 20, 30]. Entries equal to mFirstPeerUid are skipped, and slots
                    // left unfilled stay 0.
                    int[] detectUids = new int[res.mCallUidUser.size()];
                    // 第一个appId     一个appId的某一个uid  先尝试
    
                    int detectUidIndex = 0;
    
                    for (CallModeQueryResInfo.PCallUidUser one : res.mCallUidUser) {
                        if (one.appId == config().appId()) {
                            params.mFirstPeerUid = one.uid;
                            detectUids[detectUidIndex++] = one.uid;
                            break;
                        }
                    }
                    for (CallModeQueryResInfo.PCallUidUser one : res.mCallUidUser) {
                        if (params.mFirstPeerUid != one.uid && detectUidIndex < detectUids.length) {
                            detectUids[detectUidIndex++] = one.uid;
                        }
                    }
                    
                    // A server session id of 0 or -1 empties the media server list, so the call
                    // starts without server-supplied media servers.
                    params.mSid = res.mSid;
                    params.mMsInfos = res.mMsInfos;
                    if (params.mSid == 0 || params.mSid == -1) {
                        params.mMsInfos.clear();
                    }
                    
                    params.mCallUidUser = res.mCallUidUser;
                    params.mCallModeQuence = res.mCallModeQuence;
                    // The current mode is the first entry of the server's mode sequence, or 0 when
                    // the sequence is empty; 0 leads to the DETECT_OFFLINE hangup below.
                    params.mCurCallMode = (res.mCallModeQuence.isEmpty() ? 0 : res.mCallModeQuence.get(0));
                    params.mPartnerDialBackCallSpType = res.mPartnerDialBackCallSpType;
                    params.mVipTrialAllocRes = res.mVipTrialAllocRes;

                    try {
                        // The server's wait budget is also stored in the service config; a failure
                        // here is printed and does not stop the call.
                        mYYClient.config().setWaitTs(params.mCallWaitTs);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
        
                    // Debug builds log the suggested mode sequence as readable labels; unknown
                    // modes are left out of the string.
                    if (YYDebug.DEBUG) {
                        String suggestStr = "makeCallAfterPing 呼叫类型：";
                        for (int i = 0; i < params.mCallModeQuence.size(); i++) {
                            int curMode = params.mCallModeQuence.get(i);
                            if (curMode == 1) {
                                suggestStr += " 语音 |";
                            } else if (curMode == 2) {
                                suggestStr += " 直拨 |";
                            } else if (curMode == 3) {
                                suggestStr += " 自家回拨 |";
                            } else if (curMode == 4) {
                                suggestStr += " 第三方回拨 |";
                            }
                        }
                        Log.v("lorlator-call", suggestStr);
                    }
        
                    if (YYDebug.DEBUG) {
                        Log.v(TAG, "makeCallAfterPing onCallModeQueryResSucc params = " + params);
                    }

                    final int curMode = params.mCurCallMode;
                    // Only mode 1 with at least one returned user goes on to probing. Every other
                    // case hangs up as DETECT_OFFLINE.
                    if (curMode == 1 && params.mCallUidUser != null && params.mCallUidUser.size() != 0) {
                        // The time spent so far is checked against the server's budget. A negative
                        // or overrun value ends the call as DETECT_TIMEOUT2, and otherwise the
                        // probe gets the rest: a 5000 ms budget with 1200 ms gone gives detectLink
                        // 3800 ms.
                        long passTime = SystemClock.elapsedRealtime() - params.mStartTs;
                        if (passTime < 0 || passTime > params.mCallWaitTs) {
                            currCall.hangup(HangupReason.DETECT_TIMEOUT2);
                            handleCallEnd(currCall);
                            return;
                        }
        
                        try {
                            mYYClient.detectLink(detectUids, 
                                    new IDetectListener.Stub() {
                                        @Override
                                        public void onOpSuccess(int targetUid) throws RemoteException {
                                            if (currCall.getState() == CallState.TERMINATED) {
                                                // Ignore the detect result
                                                return;
                                            }
                                            // The uid that answered the probe is looked up in the
                                            // server's list. Only a listed uid can start the call,
                                            // and an unknown one ends it as DETECT_TIMEOUT2.
                                            CallModeQueryResInfo.PCallUidUser targetCallUidUser = null;
                                            for (CallModeQueryResInfo.PCallUidUser one : res.mCallUidUser) {
                                                // 看看targetUid是这些被叫dwuid么
                                                if (one.uid == targetUid) {
                                                    targetCallUidUser = one;
                                                    break;
                                                }
                                            }
                                            if (targetCallUidUser == null) {
                                                // ping的时候服务器返回uid2user里面没找到……
                                                currCall.hangup(HangupReason.DETECT_TIMEOUT2);
                                                handleCallEnd(currCall);
                                                return;
                                            }
                                            // 到此为止找到detect回包的uid指定的被叫信息…………
                                            params.mCallUidUser.clear();
                                            params.mCallUidUser.add(targetCallUidUser);
        
                                            currCall.start(params);
        
                                        }
        
                                        @Override
                                        public void onOpFailed(int reason) throws RemoteException {
                                            if (currCall.getState() == CallState.TERMINATED) {
                                                // Ignore the detect result
                                                return;
                                            }
                                            currCall.hangup(HangupReason.DETECT_TIMEOUT2);
                                            handleCallEnd(currCall);
                                        }
                            }, params.mCallWaitTs - (int)passTime);
                        } catch (Exception e) {
                            // A probe that cannot be sent, for instance because the proxy is
                            // missing, ends the call as LOCAL_EXCEPTION.
                            Log.w(TAG, "makeCallAfterPing detectLink failed", e);
                            currCall.hangup(HangupReason.LOCAL_EXCEPTION);
                            handleCallEnd(currCall);
                        }
                    } else {
                        if (YYDebug.DEBUG) {
                            Log.e(TAG, "makeCallAfterPing 语音通话用户为空！");
                        }
                        currCall.hangup(HangupReason.DETECT_OFFLINE);
                        handleCallEnd(currCall);
                    }
                } else {
                    // A non-200 result code ends the call as SERVER_EXCEPTION, unless it has
                    // already ended.
                    if (currCall.getState() != CallState.TERMINATED) {
                        Log.e(TAG, "makeCallAfterPing onCallModeQueryResSucc rescode = " + res.mResCode
                                + ", callSessionId = " + sessionIdForLog);
                        currCall.hangup(HangupReason.SERVER_EXCEPTION);
                        handleCallEnd(currCall);
                    }
                }
            }

            @Override
            public void onCallModeQueryResFailed(int errcode) throws RemoteException {
                if (currCall.getState() == CallState.TERMINATED) {
                    // Ignore the query result
                    return;
                }
                if (errcode == 13) {
                    currCall.hangup(HangupReason.DETECT_TIMEOUT1);
                } else {
                    currCall.hangup(HangupReason.SERVER_EXCEPTION);
                }
                handleCallEnd(currCall);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
            
        };
        
        try {
            // Only a RemoteException is caught here; it hangs up the call as NORMAL, reports the
            // end and returns an empty string instead of the session id.
            mYYClient.callManager().queryCallMode(req, new ICallModeQueryResListenerWrapper(callModeQueryResListener));
        } catch (RemoteException e) {
            Log.w(TAG, "makeCallAfterPing failed", e);
            currCall.hangup(HangupReason.NORMAL);
            handleCallEnd(currCall);
            return "";
        }
        
        return callSessionId;
    }

    /**
     * Muting acts on the recorder side of the current call, and exchangeScreenInfo is then called
     * on the controller after every change, whether muting or unmuting.
     */
    public void setMute(String sessionId, boolean isOn) {
        Log.v(TAG, "setMute sessionId(" + sessionId + ") isOn(" + isOn + ")");

        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (isOn) {
                mCall.getAudioController().muteAudio();
            } else {
                mCall.getAudioController().unmuteAudio();
            }

            mCallController.exchangeScreenInfo();
        }
    }

    /**
     * The Bluetooth calls below pass straight to the current call's audio controller. For a
     * session id that does not match, they do nothing, or return false.
     */
    public void setBluetoothManagementEnabled(String sessionId, boolean enable) {
        Log.v(TAG, "setBluetoothManagementEnabled sessionId(" + sessionId + ") enable(" + enable + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            mCall.getAudioController().setBluetoothManagementEnabled(enable);
        }
    }

    public void notifyBluetoothScoOn(String sessionId, boolean enable) {
        Log.v(TAG, "notifyBluetoothScoOn sessionId(" + sessionId + ") enable(" + enable + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            mCall.getAudioController().notifyBluetoothScoOn(enable);
        }
    }

    public boolean isBluetoothManagementEnabled(String sessionId) {
        boolean ret = false;
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            ret = mCall.getAudioController().isBluetoothManagementEnabled();
        }
        Log.v(TAG, "isBluetoothManagementEnabled sessionId(" + sessionId + ") enabled(" + ret + ")");
        return ret;
    }

    /**
     * mSpeaker is updated only when the session matches, so isSpeakerOn and the headset workaround
     * see the state chosen here.
     */
    public void setSpeaker(String sessionId, boolean isOn) {
        Log.v(TAG, "setSpeaker sessionId(" + sessionId + ") isOn(" + isOn + ")");

        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (isOn) {
                mCall.getAudioController().enableAudioSpeaker();
            } else {
                mCall.getAudioController().disableAudioSpeaker();
            }
            mSpeaker = isOn;
        }
    }

    public boolean isMute(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            return mCall.getAudioController().isRecorderMuted();
        }

        return false;
    }

    public boolean isSpeakerOn(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            return mSpeaker;
        }

        return false;
    }

    /**
     * True when video capture is running. It returns false for a call without a video controller,
     * and also for a session id that does not match.
     */
    @Override
    public boolean isCameraEnabled(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (mCall.getVideoController() != null)
                return !mCall.getVideoController().isCapturePaused();
        }

        return false;
    }

    /**
     * True when the capture camera is not the front one.
     */
    @Override
    public boolean isCameraSwitched(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (mCall.getVideoController() != null)
                return !mCall.getVideoController().isFrontCamera();
        }

        return false;
    }

    /**
     * Returns the audio round-trip time from getAudioRTT(true), the same figure the network
     * monitor compares with 700; for an unknown session it returns 0.
     */
    public int getDelayMs(String sessionId) {
        Log.v(TAG, "getDelayMs sessionId(" + sessionId + ")");

        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            int lossLevel = mCall.getAudioController().getAudioRTT(true);
            return lossLevel;
        }

        return 0;
    }

    public float getPacketLossRate(String sessionId) {
        Log.v(TAG, "getPacketLossRate sessionId(" + sessionId + ")");

        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            float lossRate = mCall.getAudioController().getLossRate();
            return lossRate;
        }

        return 0;
    }

    /**
     * Same as hangupCall: hangs up with NORMAL and stops the network monitor. The end report then
     * comes through the call listener, if the call raises an end event.
     */
    public void refuseAnswer(String sessionId) {
        Log.v(TAG, "refuseAnswer sessionId(" + sessionId + ")");

        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            mCall.hangup(HangupReason.NORMAL);
            stopMonitorNetwork();
        }
    }

    /**
     * With no extras or no "extra_call_type" key, the call is answered in its own type. A value of
     * 1 answers with video and any other value answers audio-only, so an incoming video call can
     * be taken as audio.
     */
    public void answerCall(String sessionId, Map<String, Object> extras) {
        Log.v(TAG, "answerCall sessionId(" + sessionId + ")");

        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            CallType answerType = mCall.getCallType();
            if (extras != null && extras.containsKey("extra_call_type")) {
                if ((Integer) extras.get("extra_call_type") == 1) {
                    answerType = CallType.AUDIO_VIDEO;
                } else
                    answerType = CallType.AUDIO_ONLY;
            }
            // Monitoring starts on answer for incoming calls; onCallEstablished starts it again,
            // and the restart cancels the earlier Timer.
            mCall.answer(answerType);
            startMonitorNetwork();
        }
    }

    public void hangupCall(String sessionId) {
        Log.v(TAG, "hangupCall sessionId(" + sessionId + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            mCall.hangup(HangupReason.NORMAL);
            stopMonitorNetwork();
        }  
    }

    @Override
    public void enableCamera(String sessionId, boolean enable) {
        Log.v(TAG, "enableCamera sessionId(" + sessionId + ") enable(" + enable + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)
                && mCall.getVideoController() != null) {
            // Pausing capture is how the camera is "disabled"; the call and its video controller
            // stay in place.
            if (enable)
                mCall.getVideoController().resumeCapture();
            else
                mCall.getVideoController().pauseCapture();
        }
    }

    @Override
    public void switchCamera(String sessionId) {
        Log.v(TAG, "switchCamera sessionId(" + sessionId + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)
                && mCall.getVideoController() != null) {
            mCall.getVideoController().switchCamera();
        }
    }

    @Override
    public void switchViews() {
        Log.v(TAG, "switchViews");
        // Unlike the other video methods, this one needs no session id and does not check the
        // video controller; the NullPointerException catch covers a call without one.
        try {
            if (mCall != null)
                mCall.getVideoController().switchViews();
        } catch (NullPointerException e) {
            Log.w(TAG, "switchViews failed", e);
        }
    }

    @Override
    public boolean IsCameraSwitchable(String sessionId) {
        Log.v(TAG, "IsCameraSwitchable sessionId(" + sessionId + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)
                && mCall.getVideoController() != null) {
            return mCall.getVideoController().isCameraSwitchable();
        }
        return false;
    }

    /**
     * Call switching is not acted on here; the three switch methods below only log.
     */
    @Override
    public void switchCall(String sessionId, Map<String, Object> extras) {
        Log.v(TAG, "switchCall sessionId(" + sessionId + ")");
    }

    @Override
    public void answerSwitchCall(String sessionId, Map<String, Object> extras) {
        Log.v(TAG, "answerSwitchCall sessionId(" + sessionId + ")");
    }

    @Override
    public void refuseSwitchCall(String sessionId) {
        Log.v(TAG, "refuseSwitchCall sessionId(" + sessionId + ")");
    }

    /**
     * For the matching call the views go to its video controller. Otherwise both GL views get one
     * shared renderer that only logs, so they still have a renderer while no call owns them.
     */
    public void setSurfaceView(
            String sessionId,
            SurfaceView dummyPreviewView,
            GLSurfaceView fromView,
            GLSurfaceView toView) {
        Log.v(TAG, "setSurfaceView sessionId(" + sessionId + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (mCall.getVideoController() != null)
                mCall.getVideoController().setSurfaceView(dummyPreviewView, fromView, toView);
        } else {
            GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    Log.d(TAG, "onSurfaceCreated");
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    Log.d(TAG, "onSurfaceChanged");
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    Log.d(TAG, "onDrawFrame");
                }
            };
            fromView.setRenderer(renderer);
            toView.setRenderer(renderer);
        }
    }

    /**
     * Reports 1 only when the call's initial type was AUDIO_VIDEO. A later switch between audio
     * and video does not change the result, and a session that does not match gives 0.
     */
    public int getCallType(String sessionId) {
        Log.v(TAG, "getCallType sessionId(" + sessionId + ")");
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            return (mCall != null && mCall.getStringCallId().equals(sessionId)
                    && mCall.getInitCallType() == CallType.AUDIO_VIDEO ? 1 : 0);
        } else return 0;
    }

    /**
     * Always returns 0 whatever the session id.
     */
    public long getRemoteAccountStatus(String sessionId) {
        return 0;
    }

    /**
     * Developer mode switches the global debug flag and the log level: 0 when on, 2 when off. The
     * debug flag also gates getDebugInformation and the debug logs in makeCallAfterPing.
     */
    private void setDeveloperMode(boolean setOn) {
        YYDebug.DEBUG = setOn;
        if (setOn) {
            com.yy.sdk.util.Log.setLogLevel(0);
        } else {
            Log.setLogLevel(2);
        }

        Log.v(TAG, "VoipWrapper.setDeveloperMode setOn=" + setOn);
    }

    /**
     * Returns an empty string unless debug is on and a call is live. In that case the audio
     * controller, and the video controller if there is one, append their status to the builder.
     */
    public String getDebugInformation() {
        StringBuilder sb = new StringBuilder();

        if (YYDebug.DEBUG && mCall != null
                && mCall.getState() != CallState.TERMINATED) {
            mCall.getAudioController().getAudioStatusInfo(sb);
            if (mCall.getVideoController() != null) {
                mCall.getVideoController().getVideoStatusInfo(sb);
            }
        }

        return sb.toString();
    }

    /**
     * A constant 1 that does not depend on the session or the call.
     */
    @Override
    public int getVersionCode() {
        return 1;
    }

    /**
     * Returns -1 as a marker for an unknown session or a call without video; otherwise it returns
     * the controller's measured frame rate.
     */
    public float getRealEncodeFrameRate(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (mCall.getVideoController() != null) {
                return mCall.getVideoController().getRealEncodeFrameRate();
            }
        }
        return -1;
    }

    public float getRealPlayFrameRate(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            if (mCall.getVideoController() != null) {
                return mCall.getVideoController().getRealPlayFrameRate();
            }
        }
        return -1;
    }

    /**
     * The call's mobile traffic divided by 1024 with integer truncation, so 3000 gives 2; an
     * unknown session gives 0.
     */
    public long getMobileTrafficStat(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            return mCall.getMobileTraffic() / 1024;
        }
        return 0;
    }

    public long getWifiTrafficStat(String sessionId) {
        if (mCall != null && mCall.getStringCallId().equals(sessionId)) {
            return mCall.getWifiTraffic() / 1024;
        }
        return 0;
    }

    /**
     * When the proxy is present and its binder is alive, the broadcast goes to the controller at
     * once. Otherwise the id is parked for onServiceConnected, and false is returned because
     * nothing was handled yet.
     */
    @Override
    public boolean onBgIncomingCallBoardCast(String sessionId) {
        if (mYYClient != null && mYYClient.asBinder().isBinderAlive()) {
            mIncomingSessionId = null;
            return mCallController.onBgIncomingCallBoardCast(sessionId);
        } else {
            mIncomingSessionId = sessionId;
            return false;
        }
    }

    /**
     * Only one listener is kept, and a new one replaces the old. Posted notifications read this
     * field when they run, so they reach whichever listener is set at that moment.
     */
    @Override
    public void setCallStateListener(IVoipStateListener callback) {
        mStateListener = callback;
    }

    private void handleCallEnd(final Call call) {
        // The end is reported for the call that ended. The receiver and the network monitor serve
        // mCall, so an earlier call's end leaves a newer call's running. The flag keeps a second
        // end from unregistering the receiver twice.
        if (call == mCall && mReceiverReged) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverReged = false;
        }
        // The call's fail code is mapped by getEndCallReason, and that reason is used both as the
        // status of the statusType 2 change and as the value of the ACTION_STOP_CALL stat event.
        int direction = (call.getDirection() == CallDirection.OUTGOING ? 0 : 1);
        int reason = getEndCallReason(call.getDetails().getError().mFailCode, call.getDirection());
        notifyStatusChange(call.getStringCallId(), 2, reason, genExtrasInfo(call), null);
        notifyStatEvent(call.getStringCallId(), direction, "ACTION_STOP_CALL", System.currentTimeMillis(), reason);
        if (call == mCall) {
            stopMonitorNetwork();
        }
    }

    @Override
    public void onIncomingCall(final int sessionId) {
        Log.v(TAG, "onIncomingCall sessionId(" + sessionId + ")");
        final Call call = mCallController.getIncomingCall(sessionId);
        if (call != null) {
            mCall = call;
            if (!mReceiverReged) {
                mReceiverReged = true;
                mContext.registerReceiver(mReceiver, mFilter);
            }
            // Incoming calls always start with the speaker marked off; unlike makeCall, the
            // AudioManager state is not read.
            mSpeaker = false;
            mCallEstablished = false;
            mCall.addCallListener(mCallListener);
            // statusType 0 with status 0 announces the incoming call, and the caller's extern
            // bytes go with it; this is the only notification that carries them.
            notifyStatusChange(mCall.getStringCallId(), 0, 0, genExtrasInfo(mCall), mCall.getCallerExternInfo());
            notifyStatEvent(mCall.getStringCallId(), 1, "ACTION_MEDIA_ENGINE_START", System.currentTimeMillis(), 0);
        }
    }

    @Override
    public void onMissIncomingCall(int peerUid, int peerDsrcId, String sessionId, byte[] info) {
        Log.v(TAG, "onMissIncomingCall sessionId(" + sessionId + ") peerUid(" + (peerUid & 0xffffffffL) + ") info.size(" + (info == null ? 0 : info.length) + ")");
    }

    @Override
    public void onCallStatEventReport(int sessionId, String regStrCallId, final int event, final long time) {
        int direction = (event < 21 ? 0 : 1);
        String command = "";
        if (event == 1) {
            command = "COMMAND_PSTARTCALL_SEND";
        } else if (event == 21) {
            command = "COMMAND_PSTARTCALL_RECEIVE";
        } else if (event == 22) {
            command = "COMMAND_PALERTING_SEND";
        } else if (event == 2) {
            command = "COMMAND_PALERTING_RECEIVE";
        } else if (event == 3) {
            command = "COMMAND_PSTARTCALL_CONFIRM_SEND";
        } else if (event == 23) {
            command = "COMMAND_PSTARTCALL_CONFIRM_RECEIVE";
        } else if (event == 24) {
            command = "COMMAND_PSTARTCALL_CONFIRM_ACK_SEND";
        } else if (event == 4) {
            command = "COMMAND_PSTARTCALL_CONFIRM_ACK_RECEIVE";
        } else if (event == 25) {
            command = "COMMAND_PSTARTCALL_RES_SEND";
        } else if (event == 5) {
            command = "COMMAND_PSTARTCALL_RES_RECEIVE";
        } else if (event == 6) {
            command = "COMMAND_PCONTRACT_ACK_SEND";
        } else if (event == 26) {
            command = "COMMAND_PCONTRACT_ACK_RECEIVE";
        } else if (event == 7 || event == 27) {
            command = "COMMAND_PSTOPCALL_SEND";
        } else if (event == 8 || event == 28) {
            command = "COMMAND_PSTOPCALL_RECEIVE";
        } else if (event == 9 || event == 29) {
            command = "COMMAND_PSTOPCALL_ACK_SEND";
        } else if (event == 10 || event == 30) {
            command = "COMMAND_PSTOPCALL_ACK_RECEIVE";
        }

        if (!TextUtils.isEmpty(command)) {
            notifyStatEvent(regStrCallId, direction, command, time, 0);
        }
    }

    @Override
    public void onCallAccountChange(int callId) {
        // Only a live current call whose numeric id matches is affected; any other callId is
        // ignored.
        if (mCall == null || mCall.getState() == CallState.TERMINATED)
            return;

        if (mCall.getCallId() == callId) {
            Log.v(TAG, "onCallAccountChange callId(" + callId + ")");

            // The session id and extras are read before the hangup so that the report keeps them.
            // After the hangup, statusType 2 with status 210 is sent directly, without going
            // through getEndCallReason.
            String sessionId = mCall.getStringCallId();
            Map<String, Object> extras = genExtrasInfo(mCall);
            mCall.hangup(HangupReason.NORMAL);

            notifyStatusChange(sessionId, 2, 210, extras, null);
        }
    }

    private void notifyStatusChange(final String sessionId, final int statusType, final int status, final Map<String, Object> extras, final byte[] externInfo) {
        // For end notifications (statusType 2) a reason is taken from mCall's fail code shifted
        // right by 8, so 6144 gives 24; mCall being null gives 0. This reason is used only in the
        // log line.
        int reason = 0;
        if (statusType == 2) {
            if (mCall == null) {
                reason = 0;
            } else {
                int code = mCall.getDetails().getError().mFailCode >> 8;
                reason = code;
            }
        }

        Log.v(TAG, "notifyStatusChange sessionId(" + sessionId + ") statusType(" + statusType + ") status(" + status + ") resason(" + reason + ")");
        // The listener is called on the Daemon notify handler's thread, not on the caller's
        // thread, so notifications keep their posting order there.
        Daemon.notifyHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mStateListener != null) {
                    mStateListener.onCallStatusChanged(sessionId, statusType, status, extras, externInfo);
                }
            }
        });
    }

    /**
     * Stat events go to the service with reportEventResult, run on the Daemon notify handler. The
     * client is read when the task runs, so events posted while disconnected are dropped, and a
     * RemoteException is printed.
     */
    private void notifyStatEvent(final String sessionId, final int direction, final String command, final long time, final float value) {
        Daemon.notifyHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "notifyStatEvent sessionId(" + sessionId + ") direction(" + direction + ") command("
                        + command + ") time(" + time + ") value(" + value + ")");

                IYYClient client = client();
                if (client != null) {
                    try {
                        client.reportEventResult(sessionId, direction, command, time, value);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps an engine fail code to the end status given to the listener, checking in order and
     * falling back to 201 when nothing matches. Order matters for 6144: before setup on an
     * outgoing call it gives 202, after onCallEstablished it gives 230, and an incoming call ended
     * before setup gets 201.
     */
    private int getEndCallReason(int faildCode, CallDirection direction) {
        int reason = 201;
        if ((!mCallEstablished && faildCode == 6144 && direction == CallDirection.OUTGOING)
                || faildCode == 6400
                || faildCode == 6656
                || faildCode == 6912
                || faildCode == 7168
                || faildCode == 5888) {
            reason = 202;

        } else if (faildCode == 8704) {
            reason = 203;

        } else if (faildCode == 4352
                || faildCode == 9472
                || faildCode == 1024
                || faildCode == 11264) {
            reason = 204;

        } else if (faildCode == 3072) {
            reason = 207;

        } else if (faildCode == 11008) {
            reason = 205;

        } else if (faildCode == 10240) {
            reason = 214;

        } else if (faildCode == 10496 || faildCode == 2560) {
            reason = 213;

        } else if (faildCode == 512
                || faildCode == 4864
                || faildCode == 9728
                || faildCode == 10752) {
            reason = 210;

        } else if (faildCode == 3840 || faildCode == 8960) {
            // For these two codes the result depends on the link at the time of the check: 208
            // while the link is down or its state is unknown, 213 when the link is connected.
            reason = 208;
            ILinkd linkd = linkd();
            if (linkd != null) {
                try {
                    if (linkd.isConnected()) {
                        reason = 213;
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "get linkd connected failed", e);
                }
            }

        } else if (faildCode == 4096 || faildCode == 2048 || faildCode == 2304) {
            reason = 216;

        } else if (faildCode == 1280 || faildCode == 9984 || faildCode == 768) {
            reason = 208;

        } else if (mCallEstablished && faildCode == 6144) {
            reason = 230;

        } else if (faildCode == 11776) {
            reason = 231;

        } else if (faildCode == 28160) {
            reason = 232;

        } else if (faildCode == 28416 || faildCode == 29184) {
            reason = 234;

        } else if (faildCode == 28672) {
            reason = 233;
        }

        return reason;
    }

    //--------------------------------- 监控网络变化 ---------------------------------
    private Timer mNetworkLevelTask;
    /**
     * The last level reported to the listener, 104 for normal and 103 for degraded. It keeps its
     * value between calls, so a change is reported only when it differs from the last level
     * reported, even if that report belonged to an earlier call.
     */
    private int mNetworkLevel = 104;

    /**
     * A cancelled Timer cannot take new tasks, so each start cancels the old Timer and makes a new
     * one. The task runs at once and then every 3000 ms.
     */
    private void startMonitorNetwork() {
        if (mNetworkLevelTask != null) {
            mNetworkLevelTask.cancel();
        }
        mNetworkLevelTask = new Timer();
        try {
            mNetworkLevelTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and reads mCall at each tick, so after a new call
                    // replaces mCall the timer measures the new call.
                    if (mCall != null) {
                        int curLevel = 104;
                        // The level is degraded, 103, when the audio RTT is above 700 or when the
                        // link is not known to be connected, and a missing proxy counts as not
                        // connected. Otherwise it is 104. For example, an RTT of 650 on a
                        // connected link gives 104.
                        int delay = mCall.getAudioController().getAudioRTT(true);
                        if (delay > 700) {
                            curLevel = 103;
                        }

                        boolean isConnected = false;
                        ILinkd linkd = linkd();
                        if (linkd != null) {
                            try {
                                isConnected = linkd.isConnected();
                            } catch (RemoteException e) {
                                Log.w(TAG, "get linkd connected failed", e);
                            }
                        }

                        if (!isConnected) {
                            curLevel = 103;
                        }

                        // Only changes are reported, as statusType 1 with the level itself as the
                        // status code.
                        if (curLevel != mNetworkLevel) {
                            mNetworkLevel = curLevel;
                            notifyStatusChange(mCall.getStringCallId(), 1, mNetworkLevel, genExtrasInfo(mCall), null);
                        }
                    }
                }
            }, 0, 3000);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Task is canceled already");
        }
    }

    /**
     * Cancelling stops further ticks. The Timer reference is kept, and the next
     * startMonitorNetwork cancels it again before replacing it.
     */
    private void stopMonitorNetwork() {
        if (mNetworkLevelTask != null) {
            mNetworkLevelTask.cancel();
        }
    }

    /**
     * When the call has caller extras, that map is the one returned and "number" is put into it;
     * otherwise a new HashMap is used. A null call gives an empty map without "number". Callers
     * such as onRemoteRequestOpenVideo then add their own keys to the returned map.
     */
    private Map<String, Object> genExtrasInfo(final Call call) {
        Map<String, Object> extras = new HashMap<String, Object>();
        if (call != null) {
            if (call.getCallerExtraInfo() != null) {
                extras = call.getCallerExtraInfo();
            }
            extras.put("number", call.getRemotePhone());
        }
        return extras;
    }

    void setEventListener() {
        mCallController.setEventListener();
    }

    /**
     * Returns null when no proxy is bound or the remote call fails; getEndCallReason and the
     * network monitor treat null as a link that is not connected.
     */
    public ILinkd linkd() {
        ILinkd linkd = null;
        if (mYYClient != null) {
            try {
                linkd = mYYClient.linkd();
            } catch (RemoteException e) {
                Log.w(TAG, "get linkd failed", e);
            }
        }
        return linkd;
    }

    /**
     * Returns null when no proxy is bound or the remote call fails.
     */
    public IConfig config() {
        IConfig config = null;
        if (mYYClient != null) {
            try {
                config = mYYClient.config();
            } catch (RemoteException e) {
                Log.w(TAG, "get config failed", e);
            }
        }
        return config;
    }

    /**
     * Same null rule as linkd and config.
     */
    public ICallManager callManager() {
        ICallManager manager = null;
        if (mYYClient != null) {
            try {
                manager = mYYClient.callManager();
            } catch (RemoteException e) {
                Log.w(TAG, "get call manager failed", e);
            }
        }
        return manager;
    }

    /**
     * Same null rule as linkd and config.
     */
    public IStatManager statManager() {
        IStatManager manager = null;
        if (mYYClient != null) {
            try {
                manager = mYYClient.statManager();
            } catch (RemoteException e) {
                Log.w(TAG, "get stat manager failed", e);
            }
        }
        return manager;
    }

    /**
     * Returns the raw proxy, which is null before the first connection and after a disconnect
     * until the rebind completes.
     */
    public IYYClient client() {
        return mYYClient;
    }
}
