/*
 * Drives one voice or video call at a time between the UI, a remote call manager service and the
 * media engine. Call manager callbacks are re-posted to the main-thread handler and land in the
 * handle methods. Those methods check the call id against mInternalCall, advance its CallState,
 * configure mMediaSdkManager from the peer's protocol level and pass events to the call's
 * listeners. Outgoing calls go through call() and then start(); incoming ones through
 * getIncomingCall() and then answer(). Both then wait for onMSSDKBound and onMSSDKStatusChange.
 * Every local or remote end funnels into stopCall, which records traffic and statistics, releases
 * the media engine and resets the call.
 */
package com.yy.sdk.call;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.miui.voiptalk.engine.EngineStatEvent;
import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallParams;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.client.IYYClient;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.engine.VoipWrapper;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.outlet.VideoController;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.protocol.ClientVerUtil;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYPhoneStateListener;
import com.lorlator.mobile.mediasdk.YYMedia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CallController implements InternalCall.InternalCallListener, MediaSdkManager.OnMediaSDKStatusListener, NetworkReceiver.NetworkStateListener {
    /**
     * Delay in milliseconds between keep-alive pings; startCallAlive posts the first one and
     * mCallAliveTask reposts itself with the same delay.
     */
    private static final int CALL_ALIVE_INTERVAL = 1000;
    /**
     * Event codes passed to notifyCallListener; each value selects one CallListener callback in
     * its switch. The three overloads share one code space: code 17 goes only to the overload
     * carrying a type and result, and code 11 only to the one carrying action and value.
     */
    private static final int CALL_EVENT_ACCEPT = 3;
    private static final int CALL_EVENT_ALERTING = 1;
    private static final int CALL_EVENT_END = 6;
    private static final int CALL_EVENT_ESTABLISHED = 4;
    private static final int CALL_EVENT_EXCHANGEINFO = 11;
    private static final int CALL_EVENT_MEDIASDK_BOUND = 12;
    private static final int CALL_EVENT_MEDIASDK_FIRST_VOICE_RECEIVED = 13;
    private static final int CALL_EVENT_PAUSE = 23;
    private static final int CALL_EVENT_PREPARE_END = 19;
    private static final int CALL_EVENT_RECEIVE_VIDEO_REQUEST_RES = 17;
    private static final int CALL_EVENT_RECONNECTING = 5;
    private static final int CALL_EVENT_REJECT = 2;
    private static final int CALL_EVENT_REMOTE_CAMERA_CLOSE = 16;
    private static final int CALL_EVENT_REMOTE_CAMERA_OPEN = 15;
    private static final int CALL_EVENT_REMOTE_END = 7;
    private static final int CALL_EVENT_REMOTE_END_SINCE_SYSTEM_CALL = 22;
    private static final int CALL_EVENT_REMOTE_PAUSE = 20;
    private static final int CALL_EVENT_REMOTE_RESUME = 21;
    private static final int CALL_EVENT_REQUEST_CLOSEVIDEO = 9;
    private static final int CALL_EVENT_REQUEST_OPENVIDEO = 8;
    private static final int CALL_EVENT_RESUME = 24;
    private static final int CALL_EVENT_VIDEOSDK_FIRST_IFRAME_RECEIVED = 14;
    /**
     * Limit on unanswered pings; mCallAliveTask ends the call once its counter passes this many,
     * comparing against the same value written inline.
     */
    private static final int CALL_PING_LIMIT = 8;
    /**
     * JSON key for the local camera-closed flag inside a screen_info exchange; MIC_OFF is its
     * sibling for the mute flag.
     */
    private static final String CAMERA_OFF = "camera";
    private static final boolean DISABLE_CALL_HOLD = true;
    /**
     * Action names carried in exchange messages to and from the peer. handleExchange dispatches on
     * these exact strings, so both sides must spell them identically.
     */
    private static final String EXCHANGE_DECODER_CONFIG = "exchangeDecoderConfig";
    private static final String EXCHANGE_NEWORK_TYPE = "exchangeNetworkType";
    private static final String MIC_OFF = "mic";
    private static final String REQUEST_PAUSE_CALL = "pauseCall";
    private static final String REQUEST_PAUSE_CALL_ACK = "pauseCallAck";
    private static final String REQUEST_VIDEO_START = "startVideoCall";
    private static final String REQUEST_VIDEO_STOP = "stopVideoCall";
    private static final String SCREEN_INFO = "screen_info";
    private static final String TAG = "lorlator-call";
    private static final String TRANSPORT_KEY_CALL_TYPE = "callType";
    /**
     * Minimum gap in milliseconds between the start of video capture and releasing the media
     * engine for an outgoing video call; stopCall delays the release by the remainder.
     */
    private static final int VIDEO_CAPTURE_MIN_INTERVAL = 1000;
    /**
     * Action name and JSON keys of the answer to a video start or stop request: VIDEO_REQUEST_TYPE
     * holds an int type and VIDEO_REQUEST_RESULT a boolean outcome.
     */
    private static final String VIDEO_REQUEST_RES = "videoCallRes";
    private static final String VIDEO_REQUEST_RESULT = "res";
    private static final String VIDEO_REQUEST_TYPE = "type";
    private final Context mContext;
    /**
     * Single app-level listener for incoming, missed, account and statistic events.
     * addYYCallListener replaces it and removeYYClientListener clears it.
     */
    private IYYCallListener mCallListener;
    /**
     * Main-looper handler. All call manager callbacks, the ping task and the network end timer run
     * on it, so the handle methods and these tasks never overlap each other.
     */
    final Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * Peer capabilities taken from the alerting or start-AV message. The version is turned into a
     * protocol level by ClientVerUtil, and mask bits 1 and 2 toggle video options.
     */
    private int mPeerUVersion = 0;
    private int mPeerPlatform = 0;
    private int mPeerMediaFeatureMask = 0;
    /**
     * Set while the peer has paused the call through a pauseCall exchange; cleared on resume and
     * again in stopCall.
     */
    private final AtomicBoolean mPeerPaused = new AtomicBoolean(false);
    private final AtomicBoolean mSystemCall = new AtomicBoolean(false);
    private final AtomicBoolean mHasCall = new AtomicBoolean(false);
    /**
     * Starts true and is only ever set false, by hangup, once a local hang-up has terminated the
     * call.
     */
    private final AtomicBoolean mEndByRemote = new AtomicBoolean(true);
    /**
     * Pending pause and resume exchange tasks on mUIHandler. A pauseCallAck from the peer with
     * value 1 cancels the pause task and any other value cancels the resume task; stopCall cancels
     * both.
     */
    Runnable mExchangePauseInfoRunnable = null;
    Runnable mExchangeResumeInfoRunnable = null;
    /**
     * Last camera and mic flags reported by the peer. They are reset for each call in call() and
     * getIncomingCall, with the camera flag starting closed when the initial call type is audio
     * only.
     */
    private boolean mRemoteCameraClosed = false;
    private boolean mRemoteMuted = false;
    /**
     * The single current call. call() and getIncomingCall replace it; once built in the
     * constructor it is never null, and it sits in TERMINATED while idle, which is the state
     * isCallingBusy tests.
     */
    InternalCall mInternalCall;
    /**
     * Network type in effect since the last refresh. refreshNetworkType charges traffic gathered
     * since then to this type and only afterwards stores the new type.
     */
    private int mLastNetType = 5;
    /**
     * Last cumulative traffic counters read from the audio and video controllers, so each later
     * read charges only the growth; both are zeroed at the start of every call.
     */
    private long mLastAudioTraffic = 0;
    private long mLastVideoTraffic = 0;
    private final VoipWrapper mVoipWrapper;
    /**
     * Wi-Fi lock taken after a successful onMSSDKBound and released in stopCall.
     */
    private WifiManager.WifiLock mWifiLock;
    private final MediaSdkManager mMediaSdkManager;
    private final StatSdkManager mStatSdkManager;
    /**
     * Ends the current call because of a system phone call. Local reason 768 maps to "End for
     * local has a system call" in getCallFailDesc and to BUSY in getCallEndCause, while 6144 is
     * sent to the peer. It is run directly, not posted, and does nothing once the call has ended.
     */
    private Runnable mEndcallTask = new Runnable() {
        public void run() {
            if (CallController.this.mInternalCall.getState() != CallState.TERMINATED) {
                int localReason = 768;
                int remoteReason = 6144;
                // callStat can be null on this path, so the stop reason is stored only when a
                // record exists.
                if (CallController.this.mStatSdkManager.callStat() != null) {
                    CallController.this.mStatSdkManager.callStat().stopCallReason = localReason;
                }
                CallController.this.stopCallandNotifyOut(localReason, remoteReason);
                Log.w("CallEnsureHelper", "#drop yycall session as a phone call comes.");
            }
        }
    };
    /**
     * Reacts to the system phone state. State 0 only reconciles the speaker, state 1 ends our call
     * only while it is still RINGING, and state 2 ends any live call. Both ending paths also
     * cancel the network end timer, because the call is already gone.
     */
    private YYPhoneStateListener.PhoneStateChangeListener mPhoneCallStateListener = new YYPhoneStateListener.PhoneStateChangeListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case 0:
                    // Phone is idle again: restore the speaker state the call expects.
                    if (CallController.this.isCallingBusy()) {
                        // Example: the media manager wants the speaker on but the platform reports
                        // it off, so enableAudioSpeaker is called; when both agree, nothing
                        // changes.
                        boolean shouldSpeaker = CallController.this.mMediaSdkManager.isSpeaker();
                        AudioManager am = (AudioManager) CallController.this.mContext.getSystemService("audio");
                        boolean currentSpeaker = am.isSpeakerphoneOn();
                        if (shouldSpeaker != currentSpeaker) {
                            if (shouldSpeaker) {
                                CallController.this.mMediaSdkManager.enableAudioSpeaker();
                            } else {
                                CallController.this.mMediaSdkManager.disableAudioSpeaker();
                            }
                        }
                    }
                    return;
                case 1:
                    CallState selfState = CallController.this.mInternalCall.getState();
                    if (selfState == CallState.RINGING) {
                        CallController.this.mEndcallTask.run();
                        CallController.this.stopEndCallByNetworkTask();
                        return;
                    }
                    return;
                case 2:
                    CallController.this.mEndcallTask.run();
                    CallController.this.stopEndCallByNetworkTask();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Pings sent since the last call manager callback for the current call; resetCallPingCount
     * puts it back to 0.
     */
    private final AtomicInteger mCallPingCount = new AtomicInteger();
    /**
     * Keep-alive loop. Every second it pings the call manager and reposts itself while the ping
     * succeeds. When the call id is not positive, as after a reset, it stops without rescheduling.
     */
    private Runnable mCallAliveTask = new Runnable() {
        public void run() {
            Log.v(CallController.TAG, "ping CallAlive");
            if (CallController.this.mInternalCall.getCallId() > 0) {
                // Example: with no callbacks for nine ticks in a row the count reaches 9, passes
                // 8, and the call ends with local reason 4864, which getCallFailDesc describes as
                // "No response from remote"; 9728 is sent to the peer.
                int cnt = CallController.this.mCallPingCount.incrementAndGet();
                if (cnt > 8) {
                    Log.v(CallController.TAG, "mCallPingCount exceed CALL_PING_LIMIT: " + CallController.this.mInternalCall.getCallId());
                    CallController.this.mStatSdkManager.callStat().stopCallReason = 4864;
                    CallController.this.stopCall(CallController.this.mInternalCall.getCallId(), 9728, true);
                    CallController.this.notifyCallListener(CALL_EVENT_END);
                } else {
                    // From the third unanswered ping on, the stat and call listeners are
                    // registered again on every tick.
                    if (cnt > 2) {
                        CallController.this.setEventListener();
                    }
                    // A failed ping on a live call marks it FAILURE and TERMINATED before
                    // stopCall. The reasons are 1280 locally and 9984 remotely, the same pair
                    // handleCallIdle uses for a UI ping timeout.
                    if (CallController.this.onUIPing(CallController.this.mInternalCall.getCallId())) {
                        CallController.this.mUIHandler.postDelayed(CallController.this.mCallAliveTask, CALL_ALIVE_INTERVAL);
                    } else if (CallController.this.mInternalCall.getState() == CallState.TERMINATED) {
                        Log.e(CallController.TAG, "ping CallAlive return for state has been terminated.");
                    } else {
                        CallController.this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.FAILURE;
                        CallController.this.mInternalCall.setState(CallState.TERMINATED);
                        CallController.this.mStatSdkManager.callStat().stopCallReason = 1280;
                        CallController.this.stopCall(CallController.this.mInternalCall.getCallId(), 9984, true);
                        CallController.this.notifyCallListener(CALL_EVENT_END);
                    }
                }
            }
        }
    };
    /**
     * Wall-clock time at which the media engine was prepared for the current call; copied into the
     * stat record by initIncoming and initCallOut.
     */
    private long mediaSdkStartTime = 0;
    /**
     * Keeps mEndCallByNetworkTask from being posted twice; startEndCallByNetworkTask sets it, and
     * the task itself or stopEndCallByNetworkTask clears it.
     */
    private boolean mEndCallByNetworkTaskRunning = false;
    /**
     * Ends a call that lost the network during setup and stayed offline for the whole 30-second
     * delay. Local reason 512 maps to "Network is unavailable" and FAILURE; 5376 is sent to the
     * peer.
     */
    private Runnable mEndCallByNetworkTask = new Runnable() {
        public void run() {
            if (CallController.this.mInternalCall != null && CallController.this.mInternalCall.getState() != CallState.TERMINATED) {
                int localreason = 512;
                int remotereason = 5376;
                CallController.this.mStatSdkManager.callStat().stopCallReason = localreason;
                CallController.this.stopCallandNotifyOut(localreason, remotereason);
            }
            CallController.this.mEndCallByNetworkTaskRunning = false;
        }
    };

    /**
     * Wires the media and stat managers to this controller and installs a TERMINATED placeholder
     * call whose ids are -1. With it, isCallingBusy is false and id checks fail until a real call
     * exists. Registration for phone, network and call manager events comes last.
     */
    public CallController(Context context, VoipWrapper voip) {
        this.mContext = context;
        this.mVoipWrapper = voip;
        this.mMediaSdkManager = new MediaSdkManager(this.mContext, this.mUIHandler, this);
        this.mStatSdkManager = new StatSdkManager(this.mContext, this.mVoipWrapper);
        // The same MediaSdkManager instance is passed as both of the call's controller arguments.
        this.mInternalCall = new InternalCall(-1, -1, CallType.AUDIO_ONLY, CallType.AUDIO_ONLY, CallDirection.OUTGOING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setState(CallState.TERMINATED);
        YYPhoneStateListener.getInstance().addListener(this.mPhoneCallStateListener);
        NetworkReceiver.addNetworkStateListener(this);
        setEventListener();
    }

    /**
     * Silences both directions and pauses capture while the peer holds the call; resumeCall undoes
     * the same four steps in the same order.
     */
    private void pauseCall() {
        this.mMediaSdkManager.muteAudio();
        this.mMediaSdkManager.mutePlayer();
        this.mMediaSdkManager.muteVideo();
        this.mMediaSdkManager.pauseCapture(false);
    }

    private void resumeCall() {
        this.mMediaSdkManager.unmuteAudio();
        this.mMediaSdkManager.unmutePlayer();
        this.mMediaSdkManager.unmuteVideo();
        this.mMediaSdkManager.resumeCapture(false);
    }

    /**
     * Registers a statistics listener with the media manager and a call listener with the call
     * manager. It runs at construction and again from the ping task after repeated missed pings. A
     * failure to register the call listener is only logged.
     */
    public void setEventListener() {
        Log.v(TAG, "setEventListener.");
        this.mMediaSdkManager.setStatEventListener(new YYMedia.StatEventListener() {
            // Forwards media engine statistics to the client service. Types 0 to 4 become the
            // matching ACTION_PACKET commands and any other type is dropped. The direction is sent
            // as 0 for outgoing and 1 for incoming, and negative values are clamped, so -3.5 is
            // sent as 0.
            public void onStatEvent(YYMedia.StatEvent statEvent) {
                EngineStatEvent event = new EngineStatEvent();
                switch (statEvent.type) {
                    case 0:
                        event.command = "ACTION_PACKET_LOSS_RATE";
                        break;
                    case 1:
                        event.command = "ACTION_PACKET_NET_DELAY_MAX";
                        break;
                    case 2:
                        event.command = "ACTION_PACKET_NET_DELAY_MIN";
                        break;
                    case 3:
                        event.command = "ACTION_PACKET_NET_DELAY_AVG";
                        break;
                    case 4:
                        event.command = "ACTION_PACKET_PLAY_DELAY";
                        break;
                    default:
                        return;
                }
                event.sessionId = CallController.this.mInternalCall.getStringCallId();
                event.event = CallController.this.mInternalCall.getDirection() == CallDirection.OUTGOING ? 0 : 1;
                event.time = statEvent.time;
                event.value = statEvent.value;
                if (event.value < 0.0f) {
                    event.value = 0.0f;
                }
                // When the client service is absent the event is silently lost.
                IYYClient client = CallController.this.mVoipWrapper.client();
                if (client != null) {
                    try {
                        client.reportEventResult(event.sessionId, event.event, event.command, event.time, event.value);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            // Each callback first resets the ping counter when its id matches, then runs the
            // handler, then acknowledges with a fixed request id. The ids are 2 alerting, 4
            // reject, 3 accept, 6 end, 5 start AV, 7 idle, 8 exchange, 9 reget, 10 event report
            // and 11 account change. Incoming, ping result, end-event report and missed callbacks
            // are not acknowledged.
            setCallListener(new ICallListener.Stub() {
                public void onCallAlerting(CallAlertingInfo callalertinginfo) throws RemoteException {
                    CallController.this.resetCallPingCount(callalertinginfo.mSSrcId);
                    CallController.this.handleAlerting(callalertinginfo);
                    CallController.this.ackCallMsg(2);
                }

                public void onCallReject(CallRejectInfo callrejectinfo) throws RemoteException {
                    CallController.this.resetCallPingCount(callrejectinfo.mSSrcId);
                    CallController.this.handleReject(callrejectinfo);
                    CallController.this.ackCallMsg(4);
                }

                public void onCallAccept(CallAcceptInfo callacceptinfo) throws RemoteException {
                    CallController.this.resetCallPingCount(callacceptinfo.mSSrcId);
                    CallController.this.handleAccept(callacceptinfo);
                    CallController.this.ackCallMsg(3);
                }

                public void onCallEnd(CallEndInfo callendinfo) throws RemoteException {
                    CallController.this.resetCallPingCount(callendinfo.mSSrcId);
                    CallController.this.handleEnd(callendinfo);
                    CallController.this.ackCallMsg(6);
                }

                public void onCallStartAV(CallStartAVInfo callstartavinfo, PYYMediaServerInfo ymsi) throws RemoteException {
                    CallController.this.resetCallPingCount(callstartavinfo.mSSrcId);
                    CallController.this.handleStartAV(callstartavinfo, ymsi);
                    CallController.this.ackCallMsg(5);
                }

                public void onCallIdle(int ssrcId, boolean isUIPingTimeOut) throws RemoteException {
                    CallController.this.resetCallPingCount(ssrcId);
                    CallController.this.handleCallIdle(ssrcId, isUIPingTimeOut);
                    CallController.this.ackCallMsg(7);
                }

                public void onCallExchange(CallExChangeInfo callexchangeinfo) throws RemoteException {
                    CallController.this.resetCallPingCount(callexchangeinfo.mSSrcId);
                    CallController.this.handleExchange(callexchangeinfo);
                    CallController.this.ackCallMsg(8);
                }

                // The reget result does not reset the ping counter; it carries a session id, not a
                // call id.
                public void onCallRegetRes(int sid, PYYMediaServerInfo ymsi) throws RemoteException {
                    CallController.this.handleRegetMSRes(sid, ymsi);
                    CallController.this.ackCallMsg(9);
                }

                public void onCallIncoming(CallStartUIInfo callstartuiinfo) throws RemoteException {
                    CallController.this.resetCallPingCount(callstartuiinfo.mSsrcid);
                    CallController.this.handleIncomingCall(callstartuiinfo);
                }

                public void onCallPingRes(int ssrcId) throws RemoteException {
                    CallController.this.resetCallPingCount(ssrcId);
                }

                // Copies protocol timestamps into the second stat record before forwarding the
                // event. Codes n and n+20, for n from 1 to 10, fill the same field. Example: 2 or
                // 22 sets the alerting time, and 10 or 30 sets the stop ack receive time. Any
                // other code stores nothing, and nothing is stored when that record is null.
                public void onCallEventReport(int ssrcId, int event, long time) throws RemoteException {
                    if (CallController.this.mStatSdkManager.miuiVoipCallStat() != null) {
                        if (!(event == 1 || event == 21)) {
                            if (!(event == 22 || event == 2)) {
                                if (!(event == 3 || event == 23)) {
                                    if (!(event == 24 || event == 4)) {
                                        if (!(event == 25 || event == 5)) {
                                            if (!(event == 6 || event == 26)) {
                                                if (!(event == 7 || event == 27)) {
                                                    if (!(event == 8 || event == 28)) {
                                                        if (!(event == 9 || event == 29)) {
                                                            if (event == 10 || event == 30) {
                                                                CallController.this.mStatSdkManager.miuiVoipCallStat().pStopCallAckReceiveTime = time;
                                                            }
                                                        } else {
                                                            CallController.this.mStatSdkManager.miuiVoipCallStat().pStopCallAckSendTime = time;
                                                        }
                                                    } else {
                                                        CallController.this.mStatSdkManager.miuiVoipCallStat().pStopCallReceiveTime = time;
                                                    }
                                                } else {
                                                    CallController.this.mStatSdkManager.miuiVoipCallStat().pStopCallSendTime = time;
                                                }
                                            } else {
                                                CallController.this.mStatSdkManager.miuiVoipCallStat().pContractAckTime = time;
                                            }
                                        } else {
                                            CallController.this.mStatSdkManager.miuiVoipCallStat().pStartCallResTime = time;
                                        }
                                    } else {
                                        CallController.this.mStatSdkManager.miuiVoipCallStat().pStartCallConfirmAckTime = time;
                                    }
                                } else {
                                    CallController.this.mStatSdkManager.miuiVoipCallStat().pStartCallConfirmTime = time;
                                }
                            } else {
                                CallController.this.mStatSdkManager.miuiVoipCallStat().pAlertingTime = time;
                            }
                        } else {
                            CallController.this.mStatSdkManager.miuiVoipCallStat().pStartCallTime = time;
                        }
                    }
                    CallController.this.resetCallPingCount(ssrcId);
                    CallController.this.handleCallEventReport(ssrcId, event, time);
                    CallController.this.ackCallMsg(10);
                }

                // End-event reports carry their own string call id and are passed on as they are,
                // without a ping reset or an acknowledgement.
                public void onCallEndEventReport(int ssrcId, String strCallId, int event, long time) throws RemoteException {
                    CallController.this.handleCallEndEventReport(ssrcId, strCallId, event, time);
                }

                // Missed calls build the string call id from the caller uid and the remote dsrc
                // id, the same way getIncomingCall does.
                public void onCallMissed(CallStartUIInfo callstartuiinfo) throws RemoteException {
                    CallController.this.onMissIncomingCall(callstartuiinfo.mUid, callstartuiinfo.mDsrcid, Utils.genStringCallId(callstartuiinfo.mUid, callstartuiinfo.mDsrcid), callstartuiinfo.mCallerExternInfo);
                }

                // Account changes go straight to the app listener, ahead of the ping reset and the
                // acknowledgement.
                public void onCallAccountChange(int ssrcId) throws RemoteException {
                    if (CallController.this.mCallListener != null) {
                        CallController.this.mCallListener.onCallAccountChange(ssrcId);
                    }
                    CallController.this.resetCallPingCount(ssrcId);
                    CallController.this.ackCallMsg(11);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "set event listener failed", e);
        }
    }

    /**
     * Dispatches a plain event to every listener of the current call while holding that call's
     * listener list, so listeners run under the lock on the caller's thread. Codes missing from
     * the switch are ignored.
     */
    private void notifyCallListener(int event) {
        synchronized (this.mInternalCall.mCallListeners) {
            Log.v(TAG, "notifyCallListener event:" + event);
            for (CallListener one : this.mInternalCall.mCallListeners) {
                switch (event) {
                    case CALL_EVENT_ALERTING:
                        one.onCallAlerting(this.mInternalCall);
                        break;
                    case CALL_EVENT_REJECT:
                        Log.v(TAG, "notifyCallListener rejectinfo:" + this.mInternalCall.getDetails().toString());
                        one.onCallReject(this.mInternalCall);
                        break;
                    case CALL_EVENT_ACCEPT:
                        one.onCallAccept(this.mInternalCall);
                        break;
                    case CALL_EVENT_ESTABLISHED:
                        // Before ESTABLISHED is announced, the speaker is turned off when the
                        // media manager wants it off but the platform still has it on; the
                        // opposite case is not forced on here.
                        if (!this.mMediaSdkManager.isSpeaker()) {
                            AudioManager am = (AudioManager) this.mContext.getSystemService("audio");
                            if (am.isSpeakerphoneOn()) {
                                this.mMediaSdkManager.disableAudioSpeaker();
                            }
                        }
                        one.onCallEstablished(this.mInternalCall);
                        break;
                    case CALL_EVENT_RECONNECTING:
                        one.onCallReconnecting(this.mInternalCall);
                        break;
                    case CALL_EVENT_END:
                        Log.v(TAG, "notifyCallListener endinfo:" + this.mInternalCall.getDetails().toString());
                        one.onCallEnd(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_END:
                        one.onCallRemoteEnd(this.mInternalCall);
                        break;
                    case CALL_EVENT_REQUEST_OPENVIDEO:
                        one.onRemoteRequestOpenVideo(this.mInternalCall);
                        break;
                    case CALL_EVENT_REQUEST_CLOSEVIDEO:
                        one.onRemoteRequestCloseVideo(this.mInternalCall);
                        break;
                    case CALL_EVENT_MEDIASDK_BOUND:
                        one.onMSSDKBound();
                        break;
                    case CALL_EVENT_MEDIASDK_FIRST_VOICE_RECEIVED:
                        one.onMsFirstVoiceReceived();
                        break;
                    case CALL_EVENT_VIDEOSDK_FIRST_IFRAME_RECEIVED:
                        one.onVideoFirstIFrameReceived(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_CAMERA_OPEN:
                        one.onRemoteCameraOpen(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_CAMERA_CLOSE:
                        one.onRemoteCameraClose(this.mInternalCall);
                        break;
                    case CALL_EVENT_PREPARE_END:
                        one.onCallPrepareEnd(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_PAUSE:
                        one.onCallRemotePause(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_RESUME:
                        one.onCallRemoteResume(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_END_SINCE_SYSTEM_CALL:
                        one.onCallRemoteEndSinceSystemCall(this.mInternalCall);
                        break;
                    case CALL_EVENT_PAUSE:
                        one.onCallPause(this.mInternalCall);
                        break;
                    case CALL_EVENT_RESUME:
                        one.onCallResume(this.mInternalCall);
                        break;
                }
            }
        }
    }

    /**
     * Overload for the answer to a video request; only code 17 does anything.
     */
    private void notifyCallListener(int event, int type, boolean res) {
        synchronized (this.mInternalCall.mCallListeners) {
            Log.v(TAG, "notifyCallListener event:" + event);
            for (CallListener one : this.mInternalCall.mCallListeners) {
                switch (event) {
                    case CALL_EVENT_RECEIVE_VIDEO_REQUEST_RES:
                        one.onReceiveVideoRequestRes(this.mInternalCall, type, res);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Overload for generic exchange messages; only code 11 does anything, passing the raw action
     * and value.
     */
    private void notifyCallListener(int event, String action, String value) {
        synchronized (this.mInternalCall.mCallListeners) {
            Log.v(TAG, "notifyCallListener event:" + event);
            for (CallListener one : this.mInternalCall.mCallListeners) {
                switch (event) {
                    case CALL_EVENT_EXCHANGEINFO:
                        one.onCallExchangeInfo(action, value);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Outgoing side: the callee is ringing. It is ignored for another call id or a terminated
     * call. Otherwise it stores the peer capabilities, sets media options by protocol level,
     * records the callee's RTT, uid and phone, and moves to ALERTING before notifying.
     */
    private void handleAlerting(CallAlertingInfo cai) {
        Log.v(TAG, "handleAlerting");
        if (this.mInternalCall.getCallId() != cai.mSSrcId) {
            Log.e(TAG, "handleAlerting return in SSrcId = " + cai.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e(TAG, "handleAlerting return for state is Terminated");
        } else {
            this.mPeerUVersion = cai.mPeerUVersion;
            this.mPeerPlatform = cai.mPeerPlatform;
            this.mPeerMediaFeatureMask = cai.mPeerMediaFeatureMask;
            Log.v(TAG, "mPeerUVersion = " + this.mPeerUVersion + ", mPeerPlatform = " + this.mPeerPlatform + ", mPeerRTT = " + cai.mPeerRTT + ", mPeerMediaFeatureMask = " + this.mPeerMediaFeatureMask);
            this.mMediaSdkManager.setPeerPlatForm(this.mPeerPlatform);
            this.mMediaSdkManager.setNewEncoderType(1);
            // Level thresholds: 2 audio p2p, 3 RS, 6 multi-frame, 7 congestion avoidance, 10 peer
            // decoder config and 11 fast mode; video calls add 4 and 8 and the mask bits. Example:
            // level 7 turns on p2p, RS, multi-frame and congestion avoidance and turns fast mode
            // off; the decoder config is not applied.
            int level = ClientVerUtil.getProtoVer(this.mPeerUVersion);
            Log.i(TAG, "CallController,handleAlerting, peer version=" + level);
            if (level >= 2) {
                this.mMediaSdkManager.enableAudioP2p();
            }
            if (level >= 3) {
                this.mMediaSdkManager.enableAudioRS(true);
            } else {
                this.mMediaSdkManager.enableAudioRS(false);
            }
            if (level >= 6) {
                this.mMediaSdkManager.enableAudioMultiFrame(true);
            } else {
                this.mMediaSdkManager.enableAudioMultiFrame(false);
            }
            if (level >= 7) {
                this.mMediaSdkManager.enableAudioCongAvoid(true);
            } else {
                this.mMediaSdkManager.enableAudioCongAvoid(false);
            }
            if (level >= 10) {
                this.mMediaSdkManager.setPeerDecoderCfgAndUpdateMaxCapRes(cai.mDecoderCfg);
            }
            if (level >= 11) {
                this.mMediaSdkManager.enableSupportFastMode(true);
            } else {
                this.mMediaSdkManager.enableSupportFastMode(false);
            }
            if (this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
                if (level >= 4) {
                    this.mMediaSdkManager.enableVideoP2pModified(true);
                } else {
                    this.mMediaSdkManager.enableVideoP2pModified(false);
                }
                if (level >= 8) {
                    this.mMediaSdkManager.enableVideoDataWithAck(true);
                } else {
                    this.mMediaSdkManager.enableVideoDataWithAck(false);
                }
                // Mask bit 1 selects the new video algorithm and bit 2 selects long GOP. Example:
                // mask 3 enables both, while mask 2 enables only long GOP.
                if ((this.mPeerMediaFeatureMask & 1) > 0) {
                    this.mMediaSdkManager.enableVideoNewAlgorithm(true);
                } else {
                    this.mMediaSdkManager.enableVideoNewAlgorithm(false);
                }
                if ((this.mPeerMediaFeatureMask & 2) > 0) {
                    this.mMediaSdkManager.enableVideoLongGop(true);
                } else {
                    this.mMediaSdkManager.enableVideoLongGop(false);
                }
            }
            this.mInternalCall.setCalleeRTT(cai.mPeerRTT);
            this.mInternalCall.setRemoteUid(cai.mFromUid);
            this.mInternalCall.setRemotePhone(new String[]{cai.mPeerPhone});
            // The state changes before checkDecoderConfig runs, and that method acts for outgoing
            // calls only from ALERTING on.
            this.mInternalCall.setState(CallState.ALERTING);
            this.mMediaSdkManager.enablePeerAliveCheck();
            checkDecoderConfig();
            // Time from call start to the alert, in milliseconds on the elapsed-realtime clock.
            this.mStatSdkManager.callStat().callRecvAlertTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            notifyCallListener(CALL_EVENT_ALERTING);
        }
    }

    /**
     * The callee declined. It is ignored unless the id matches and the call is live. The peer's
     * reason becomes the end cause, fail code and description, the call is terminated, and
     * stopCall runs with 5632 before listeners hear REJECT.
     */
    private void handleReject(CallRejectInfo cri) {
        Log.v(TAG, "handleReject reason:" + cri.mReason);
        if (this.mInternalCall.getCallId() != cri.mSSrcId) {
            Log.e(TAG, "handleReject return in SSrcId = " + cri.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e(TAG, "handleReject return for state is Terminated");
        } else {
            this.mInternalCall.mCallDetails.mCallEndCause = getCallEndCause(cri.mReason);
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = cri.mReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(cri.mReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            this.mStatSdkManager.callStat().stopCallReason = cri.mReason;
            // The result time is recorded only when mCallStartTime is positive.
            if (this.mStatSdkManager.mCallStartTime > 0) {
                this.mStatSdkManager.callStat().callStartCallResTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            }
            this.mStatSdkManager.miuiVoipCallStat().callFlag |= 0;
            stopCall(cri.mSSrcId, 5632, true);
            notifyCallListener(CALL_EVENT_REJECT);
        }
    }

    /**
     * Callee accepted. Besides the id and state checks, it returns early when the media object is
     * missing, or when the video object is missing on a video call. The peer's accepted type (2
     * video, anything else audio) overrides the call type and is mirrored into the caller extra
     * info as extra_call_type 1 or 0.
     */
    private void handleAccept(CallAcceptInfo cai) {
        Log.v(TAG, "handleAccept");
        if (this.mInternalCall.getCallId() != cai.mSSrcId) {
            Log.e(TAG, "handleAccept return in SSrcId = " + cai.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e(TAG, "handleAccept return for state is Terminated");
        } else if (this.mMediaSdkManager.getYYMedia() == null) {
            Log.e(TAG, "handleAccept return for yymeida = null");
        } else if (this.mMediaSdkManager.getYYVideo() == null && this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
            Log.e(TAG, "handleAccept return for yyvideo == null");
        } else {
            CallType ct = cai.mCallAcceptType == 2 ? CallType.AUDIO_VIDEO : CallType.AUDIO_ONLY;
            if (ct != this.mInternalCall.getCallType()) {
                this.mInternalCall.setCallType(ct);
            }
            Map<String, Object> mMap = new HashMap<>();
            mMap.put("extra_call_type", Integer.valueOf(ct == CallType.AUDIO_VIDEO ? 1 : 0));
            this.mInternalCall.setCallerExtraInfo(mMap);
            // Configuration runs while holding the media manager's monitor, the same monitor every
            // other media object access in this class takes.
            synchronized (this.mMediaSdkManager) {
                this.mMediaSdkManager.setPeerInfo(cai.mNetworkType, cai.mRemoteW, cai.mRemoteH);
                this.mMediaSdkManager.configAudioParams();
                if (this.mMediaSdkManager.getYYMedia() != null) {
                    // The local mute state chosen before acceptance carries over into the media
                    // object.
                    if (this.mMediaSdkManager.isRecorderMuted()) {
                        this.mMediaSdkManager.getYYMedia().muteMe(true);
                    } else {
                        this.mMediaSdkManager.getYYMedia().muteMe(false);
                    }
                    this.mMediaSdkManager.getYYMedia().resumeMedia();
                    this.mMediaSdkManager.configVideoParams();
                    this.mMediaSdkManager.setPeerNetworkType(cai.mNetworkType);
                    this.mMediaSdkManager.enablePeerAliveCheck();
                    this.mMediaSdkManager.getYYMedia().setCallAccepted(true);
                }
                if (this.mMediaSdkManager.getYYVideo() != null) {
                    this.mMediaSdkManager.getYYVideo().setCallAccepted(true);
                }
            }
            this.mStatSdkManager.callStat().callStartCallResTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            this.mStatSdkManager.callStat().peerNetType = (short) cai.mNetworkType;
            this.mStatSdkManager.miuiVoipCallStat().callFlag |= 2;
            // CONNECTING is announced first. If the media state is already 3 the call goes
            // straight to ESTABLISHED; otherwise onMSSDKStatusChange does this when status 3
            // arrives.
            this.mInternalCall.setState(CallState.CONNECTING);
            notifyCallListener(CALL_EVENT_ACCEPT);
            if (this.mMediaSdkManager.getMSState() == 3) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        }
    }

    /**
     * The peer or the server ended the call. The video object is told the call is no longer
     * accepted before any check, so even a stale end message reaches it.
     */
    private void handleEnd(CallEndInfo cei) {
        Log.v(TAG, "handleEnd");
        synchronized (this.mMediaSdkManager) {
            if (this.mMediaSdkManager.getYYVideo() != null) {
                this.mMediaSdkManager.getYYVideo().setCallAccepted(false);
            }
        }
        if (this.mInternalCall.getCallId() != cei.mSSrcId) {
            Log.e(TAG, "handleEnd return in SSrcId = " + cei.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e(TAG, "handleEnd return for CallState = TERMINATED");
        } else {
            stopEndCallByNetworkTask();
            this.mInternalCall.mCallDetails.mCallEndCause = getCallEndCause(cei.mReason);
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = cei.mReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(cei.mReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().stopCallReason = cei.mReason;
            }
            stopCall(cei.mSSrcId, 5632, true);
            // Reason codes below 5376 are reported as END and the rest as REMOTE_END. Example: 256
            // gives END, while 5632 gives REMOTE_END.
            if (cei.mReason < 5376) {
                notifyCallListener(CALL_EVENT_END);
            } else {
                notifyCallListener(CALL_EVENT_REMOTE_END);
            }
        }
    }

    /**
     * Media server info for the call. A missing remote uid is filled in from the message. If the
     * media SDK is already bound the info is applied now; otherwise it is stored on the call and
     * onMSSDKBound applies it later.
     */
    private void handleStartAV(CallStartAVInfo csi, PYYMediaServerInfo info) {
        Log.v(TAG, "handleStartAV");
        if (this.mInternalCall.getCallId() != csi.mSSrcId) {
            Log.e(TAG, "handleStartAV return for SSrcId = " + csi.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e(TAG, "handleStartAV return for state is Terminated");
        } else {
            if (this.mInternalCall.getRemoteUid() == 0) {
                this.mInternalCall.setRemoteUid(csi.mPeerUid);
            }
            if (this.mMediaSdkManager.hasMediaSDKBounded()) {
                doHandleStartAV(csi, info);
            } else {
                // Media SDK not bound yet; the info is applied once binding completes.
                this.mInternalCall.setMediaSdkInfo(csi, info);
            }
        }
    }

    /**
     * Records the session id, logs the call start for outgoing calls and starts the media engine.
     * If that fails, the call ends with 1024 locally ("Media connection was broken", FAILURE) and
     * 11264 remotely. On success it applies the peer capabilities and fills in the setup timings.
     */
    private void doHandleStartAV(CallStartAVInfo csi, PYYMediaServerInfo info) {
        this.mInternalCall.setSid(csi.mSid);
        if (this.mInternalCall.getDirection() == CallDirection.OUTGOING && this.mStatSdkManager.callStat() != null) {
            try {
                this.mStatSdkManager.callStat().sid = csi.mSid;
                this.mStatSdkManager.logCallStart();
            } catch (RemoteException e) {
                Log.w(TAG, "record call start failed", e);
            }
        }
        boolean ret = this.mMediaSdkManager.startMSSDK(csi.mSid, info, this.mInternalCall.getCallType());
        if (!ret) {
            int localReason = 1024;
            int remoteReason = 11264;
            this.mInternalCall.mCallDetails.mCallEndCause = getCallEndCause(localReason);
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(localReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            this.mStatSdkManager.callStat().stopCallReason = localReason;
            stopCall(this.mInternalCall.getCallId(), remoteReason, true);
            notifyCallListener(CALL_EVENT_END);
            return;
        }
        this.mPeerPlatform = csi.mPeerPlatform;
        this.mPeerUVersion = csi.mPeerUVersion;
        this.mPeerMediaFeatureMask = csi.mPeerMediaFeatureMask;
        Log.v(TAG, "mPeerUVersion = " + this.mPeerUVersion + ", mPeerPlatform = " + this.mPeerPlatform + ", mPeerMediaFeatureMask = " + this.mPeerMediaFeatureMask);
        this.mMediaSdkManager.setPeerPlatForm(this.mPeerPlatform);
        int level = ClientVerUtil.getProtoVer(this.mPeerUVersion);
        // Capabilities are applied here only when getCallDirection() is false. Unlike
        // handleAlerting, the mask bits apply whatever the call type, and the decoder config is
        // the one stored on the call.
        if (!this.mMediaSdkManager.getCallDirection()) {
            this.mMediaSdkManager.setNewEncoderType(1);
            Log.i(TAG, "CallController, handleStartAV, peer version=" + level);
            if (level >= 2) {
                this.mMediaSdkManager.enableAudioP2p();
            }
            if (level >= 3) {
                this.mMediaSdkManager.enableAudioRS(true);
            } else {
                this.mMediaSdkManager.enableAudioRS(false);
            }
            if (level >= 6) {
                this.mMediaSdkManager.enableAudioMultiFrame(true);
            } else {
                this.mMediaSdkManager.enableAudioMultiFrame(false);
            }
            if (level >= 7) {
                this.mMediaSdkManager.enableAudioCongAvoid(true);
            } else {
                this.mMediaSdkManager.enableAudioCongAvoid(false);
            }
            if (level >= 11) {
                this.mMediaSdkManager.enableSupportFastMode(true);
            } else {
                this.mMediaSdkManager.enableSupportFastMode(false);
            }
            if (this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
                if (level >= 4) {
                    this.mMediaSdkManager.enableVideoP2pModified(true);
                } else {
                    this.mMediaSdkManager.enableVideoP2pModified(false);
                }
                if (level >= 8) {
                    this.mMediaSdkManager.enableVideoDataWithAck(true);
                } else {
                    this.mMediaSdkManager.enableVideoDataWithAck(false);
                }
            }
            if (level >= 10) {
                this.mMediaSdkManager.setPeerDecoderCfgAndUpdateMaxCapRes(this.mInternalCall.getPeerDecoderCfg());
            }
            if ((this.mPeerMediaFeatureMask & 1) > 0) {
                this.mMediaSdkManager.enableVideoNewAlgorithm(true);
            } else {
                this.mMediaSdkManager.enableVideoNewAlgorithm(false);
            }
            if ((this.mPeerMediaFeatureMask & 2) > 0) {
                this.mMediaSdkManager.enableVideoLongGop(true);
            } else {
                this.mMediaSdkManager.enableVideoLongGop(false);
            }
        }
        // From here on, timings are relative to csi.mBeginTs: the caller records request and
        // channel times, the callee its join time. Example: begin 1000, request 1040 and result
        // 1250 give 40 and 250.
        this.mStatSdkManager.mCallStartTime = csi.mBeginTs;
        this.mStatSdkManager.callStat().sid = csi.mSid;
        if (this.mStatSdkManager.callStat().isCaller) {
            this.mStatSdkManager.callStat().callStartReqTime = (int) (csi.mReqTs - this.mStatSdkManager.mCallStartTime);
            this.mStatSdkManager.callStat().callReqChannTime = (int) (csi.mResTs - this.mStatSdkManager.mCallStartTime);
        } else {
            this.mStatSdkManager.callStat().callJoinChannTime = (int) (csi.mResTs - this.mStatSdkManager.mCallStartTime);
        }
    }

    /**
     * Public wrappers that pass the call's id on; the int variants return false for another call
     * or for an audio-only call.
     */
    public void reqRemoteOpenVideo(Call call) {
        requestVideoStart(call.getCallId());
    }

    public void reqRemoteCloseVideo(Call call) {
        requestVideoStop(call.getCallId());
    }

    public boolean requestVideoStart(int ssrcId) {
        boolean result = false;
        if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "requestVideoStart but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
        } else if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
            Log.v(TAG, "requestVideoStart but calltype not support");
        } else {
            // Before the peer is asked, the video object is told to check its connection.
            synchronized (this.mMediaSdkManager) {
                if (this.mMediaSdkManager.getYYVideo() != null) {
                    this.mMediaSdkManager.getYYVideo().checkConnect();
                }
            }
            exChangeInfo(this.mInternalCall.getRemoteUid(), REQUEST_VIDEO_START, "", ssrcId);
            result = true;
        }
        return result;
    }

    public boolean requestVideoStop(int ssrcId) {
        boolean result = false;
        if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "requestVideoStop but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
        } else if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
            Log.v(TAG, "requestVideoStop but calltype not support");
        } else {
            exChangeInfo(this.mInternalCall.getRemoteUid(), REQUEST_VIDEO_STOP, "", ssrcId);
            result = true;
        }
        return result;
    }

    public void sendVideoRequestRes(Call call, int type, boolean res) {
        sendVideoRequestRes(call.getCallId(), type, res);
    }

    /**
     * Sends the answer to a peer's video request as JSON under videoCallRes, for example
     * {"type":1,"res":true}.
     */
    private boolean sendVideoRequestRes(int ssrcId, int type, boolean res) {
        boolean result = false;
        if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "requestVideoStop but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
        } else if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
            Log.v(TAG, "requestVideoStop but calltype not support");
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put(VIDEO_REQUEST_TYPE, type);
                json.put(VIDEO_REQUEST_RESULT, res);
                exChangeInfo(this.mInternalCall.getRemoteUid(), VIDEO_REQUEST_RES, json.toString(), ssrcId);
                result = true;
            } catch (JSONException e) {
                Log.w(TAG, "compose video request res failed", e);
            }
        }
        return result;
    }

    /**
     * Sends this side's network type as a decimal string; handleExchange on the receiving side
     * parses it back with Integer.valueOf.
     */
    private boolean exchangeNetworkType(int ssrcId, int myType) {
        if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "exchangeNetworkType but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
            return false;
        }
        Log.i(TAG, "exchangeNetworkType: " + myType);
        exChangeInfo(this.mInternalCall.getRemoteUid(), EXCHANGE_NEWORK_TYPE, "" + myType, ssrcId);
        return true;
    }

    /**
     * Same pattern for the decoder config value; checkDecoderConfig calls it only when the value
     * has changed.
     */
    private boolean exchangeDecoderConfig(int ssrcId, int myDecoderConfig) {
        if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "exchangeDecoderConfig but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
            return false;
        }
        Log.i(TAG, "exchangeDecoderCfg: " + myDecoderConfig);
        exChangeInfo(this.mInternalCall.getRemoteUid(), EXCHANGE_DECODER_CONFIG, "" + myDecoderConfig, ssrcId);
        return true;
    }

    /**
     * Handles an exchange message for the current call. The action is at key 0 and the value at
     * key 1 of the info map. Video start and stop requests and video request results go to the
     * listeners as their own events. Unknown actions go to the listeners as event 11.
     */
    private void handleExchange(CallExChangeInfo ei) {
        // Messages for other calls are dropped. If the map lacks key 0, the action is null, every
        // equals test on the constants fails, and the message falls through to the generic event.
        if (ei.mSSrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "handleExchange but ssrcId(" + ei.mSSrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
            return;
        }
        String action = (String) ei.mInfo.get(Integer.valueOf(0));
        String value = (String) ei.mInfo.get(Integer.valueOf(1));
        Log.i(TAG, "exchange info action=" + action + ", value=" + value);
        // The network type is applied only when the media object exists and reports its service as
        // OK; otherwise the message has no effect. A non-numeric value is logged and ignored.
        if (EXCHANGE_NEWORK_TYPE.equals(action)) {
            synchronized (this.mMediaSdkManager) {
                if (this.mMediaSdkManager.getYYMedia() != null) {
                    if (this.mMediaSdkManager.getYYMedia().IsServiceOK()) {
                        int myType = Utils.getMyNetworkType(this.mContext);
                        int hisType;
                        try {
                            hisType = Integer.valueOf((String) ei.mInfo.get(Integer.valueOf(1))).intValue();
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "parse exchange info failed", e);
                            return;
                        }
                        Log.i(TAG, "updatePeersNetworkType: " + myType + ", " + hisType);
                        this.mMediaSdkManager.getYYMedia().updatePeersNetworkType(myType, hisType);
                        this.mMediaSdkManager.configVideoParams();
                        if (this.mInternalCall != null && this.mInternalCall.getState() == CallState.ESTABLISHED) {
                            this.mMediaSdkManager.enablePeerAliveCheck();
                        }
                    }
                }
            }
            return;
        } else if (REQUEST_VIDEO_START.equals(action) || REQUEST_VIDEO_STOP.equals(action)) {
            notifyCallListener(REQUEST_VIDEO_START.equals(action) ? CALL_EVENT_REQUEST_OPENVIDEO : CALL_EVENT_REQUEST_CLOSEVIDEO);
            return;
        } else {
            // A pause with value 1 is acknowledged, announced, flagged and muted. Any other value
            // counts as a resume: it is acknowledged with 0, the flag is cleared, listeners are
            // told, and media is unmuted only while the phone is idle, so a system call in
            // progress keeps media paused.
            if (REQUEST_PAUSE_CALL.equals(action)) {
                if ("1".equals(value)) {
                    if (this.mInternalCall != null) {
                        exchangeInfo(this.mInternalCall, REQUEST_PAUSE_CALL_ACK, "1");
                    }
                    notifyCallListener(CALL_EVENT_REMOTE_PAUSE);
                    this.mPeerPaused.set(true);
                    pauseCall();
                } else {
                    if (this.mInternalCall != null) {
                        exchangeInfo(this.mInternalCall, REQUEST_PAUSE_CALL_ACK, "0");
                    }
                    this.mPeerPaused.set(false);
                    notifyCallListener(CALL_EVENT_REMOTE_RESUME);
                    if (YYPhoneStateListener.getInstance().isPhoneIdle()) {
                        resumeCall();
                    }
                }
            } else if (REQUEST_PAUSE_CALL_ACK.equals(action)) {
                // An ack cancels the pending pause or resume task that belongs to it.
                if ("1".equals(value)) {
                    if (this.mExchangePauseInfoRunnable != null) {
                        this.mUIHandler.removeCallbacks(this.mExchangePauseInfoRunnable);
                        this.mExchangePauseInfoRunnable = null;
                    }
                } else if (this.mExchangeResumeInfoRunnable != null) {
                    this.mUIHandler.removeCallbacks(this.mExchangeResumeInfoRunnable);
                    this.mExchangeResumeInfoRunnable = null;
                }
            } else if (SCREEN_INFO.equals(action)) {
                boolean isRemoteCameraClosed;
                boolean isRemoteMuted;
                try {
                    JSONObject json = new JSONObject(value);
                    isRemoteCameraClosed = json.optBoolean(CAMERA_OFF);
                    isRemoteMuted = json.optBoolean(MIC_OFF);
                } catch (JSONException e) {
                    Log.w(TAG, "parse exchange info failed", e);
                    return;
                }
                boolean changed = this.mRemoteCameraClosed != isRemoteCameraClosed;
                this.mRemoteCameraClosed = isRemoteCameraClosed;
                this.mRemoteMuted = isRemoteMuted;
                if (changed) {
                    if (isRemoteCameraClosed) {
                        notifyCallListener(CALL_EVENT_REMOTE_CAMERA_CLOSE);
                    } else {
                        notifyCallListener(CALL_EVENT_REMOTE_CAMERA_OPEN);
                    }
                }
            } else if (VIDEO_REQUEST_RES.equals(action)) {
                int type;
                boolean res;
                try {
                    JSONObject json = new JSONObject(value);
                    type = json.getInt(VIDEO_REQUEST_TYPE);
                    res = json.getBoolean(VIDEO_REQUEST_RESULT);
                } catch (JSONException e) {
                    Log.w(TAG, "parse exchange info failed", e);
                    return;
                }
                notifyCallListener(CALL_EVENT_RECEIVE_VIDEO_REQUEST_RES, type, res);
                return;
            } else {
                // A peer decoder config immediately updates the maximum capture resolution.
                if (EXCHANGE_DECODER_CONFIG.equals(action)) {
                    int decoderCfg;
                    try {
                        decoderCfg = Integer.valueOf((String) ei.mInfo.get(Integer.valueOf(1))).intValue();
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "parse exchange info failed", e);
                        return;
                    }
                    Log.i(TAG, "updatePeersDecoderCfg: " + decoderCfg);
                    this.mMediaSdkManager.setPeerDecoderCfgAndUpdateMaxCapRes(decoderCfg);
                    return;
                } else {
                    notifyCallListener(CALL_EVENT_EXCHANGEINFO, action, value);
                    return;
                }
            }
        }
    }

    /**
     * Reget results are matched by session id, not by call id.
     */
    private void handleRegetMSRes(int sid, PYYMediaServerInfo ymsi) {
        Log.v(TAG, "CallController.handleRegetMSRes");
        if (sid != this.mInternalCall.getSid()) {
            Log.e(TAG, "handleRegetMSRes return in sid = " + sid + ", internalCall sid = " + this.mInternalCall.getSid());
        } else {
            this.mMediaSdkManager.handleRegetMSRes(sid, ymsi);
        }
    }

    /**
     * Ends the call at the call manager's request; the end cause is always FAILURE. The flag picks
     * the reasons: 1280 and 9984 for a UI ping timeout, otherwise 256 and 5632.
     */
    private void handleCallIdle(int ssrcId, boolean isUIPingTimeOut) {
        if (this.mInternalCall.getCallId() != ssrcId) {
            Log.e(TAG, "handleCallIdle return for SSrcId = " + ssrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else {
            stopEndCallByNetworkTask();
            this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.FAILURE;
            this.mStatSdkManager.callStat().stopCallReason = isUIPingTimeOut ? 1280 : 256;
            stopCall(this.mInternalCall.getCallId(), isUIPingTimeOut ? 9984 : 5632, true);
            notifyCallListener(CALL_EVENT_END);
        }
    }

    /**
     * The app hears about the incoming call only when no call is live; while busy it is not
     * announced.
     */
    private void handleIncomingCall(CallStartUIInfo callinfo) {
        Log.i(TAG, "handleIncomingCall callId:" + callinfo.mSsrcid);
        int id = callinfo.mSsrcid;
        if (!isCallingBusy()) {
            onIncomingCall(id);
        }
    }

    /**
     * The string call id is filled in only when the report belongs to the current call; otherwise
     * an empty string is passed.
     */
    private void handleCallEventReport(int ssrcId, int event, long time) {
        String strCallId = "";
        if (this.mInternalCall.getCallId() == ssrcId) {
            strCallId = this.mInternalCall.getStringCallId();
        }
        if (this.mCallListener != null) {
            this.mCallListener.onCallStatEventReport(ssrcId, strCallId, event, time);
        }
    }

    private void handleCallEndEventReport(int ssrcId, String strCallId, int event, long time) {
        if (this.mCallListener != null) {
            this.mCallListener.onCallStatEventReport(ssrcId, strCallId, event, time);
        }
    }

    /**
     * Any callback for the current call counts as a sign of life. While the placeholder id -1 is
     * current, nothing is reset.
     */
    private void resetCallPingCount(int ssrcId) {
        int curssrcId = this.mInternalCall.getCallId();
        if (curssrcId != -1 && ssrcId == curssrcId) {
            this.mCallPingCount.set(0);
            return;
        }
        Log.v(TAG, "resetCallPingCount but ssrcId(" + ssrcId + ") != mSsrcId(" + curssrcId + ")");
    }

    /**
     * Only the first tick is posted here; mCallAliveTask reposts itself after that.
     */
    private void startCallAlive() {
        this.mUIHandler.postDelayed(this.mCallAliveTask, CALL_ALIVE_INTERVAL);
    }

    private void stopCallAlive() {
        this.mUIHandler.removeCallbacks(this.mCallAliveTask);
    }

    /**
     * Creates an outgoing call through the call manager and prepares media for it. It returns null
     * unless the manager answers with the same ssrc id. The call starts in DETECTING, and start()
     * must follow; media binding completes later in onMSSDKBound.
     */
    public Call call(int uid, int ssrcId, String[] fromPhones, String[] toPhones, CallType callType, CallType initCallType, Map<String, Object> extraInfo, byte[] callerExternInfo) {
        // Only the first from-phone is used, both as a number here and in the JSON payload.
        long outgoingNumber = PhoneNumUtil.filterMobilePhone(fromPhones[0]);
        JSONObject json = new JSONObject();
        try {
            if (!(extraInfo == null || extraInfo.isEmpty())) {
                // The caller's own map gains a callType key copied from extra_call_type;
                // getIncomingCall on the receiving side reads it back when extra_call_type is
                // missing.
                if (extraInfo.containsKey("extra_call_type")) {
                    extraInfo.put(TRANSPORT_KEY_CALL_TYPE, extraInfo.get("extra_call_type"));
                }
                json.put("extras_info_map", new JSONObject(extraInfo));
            }
            json.put("number", fromPhones[0]);
        } catch (JSONException e) {
            Log.w(TAG, "create call json failed", e);
        }
        // Wire call types are 0 for audio only and 2 otherwise, the same mapping answer and hangup
        // use.
        int ct = callType == CallType.AUDIO_ONLY ? 0 : 2;
        int initct = initCallType == CallType.AUDIO_ONLY ? 0 : 2;
        int ssrcid = createCall(ssrcId, outgoingNumber, toPhones, ct, initct, json.toString().getBytes(), callerExternInfo);
        if (ssrcid != ssrcId) {
            return null;
        }
        // Formatting a clone leaves the caller's array unchanged.
        String[] tmpPhones = (String[]) toPhones.clone();
        for (int i = 0; i < tmpPhones.length; i++) {
            tmpPhones[i] = PhoneNumUtil.formatPhoneWithAreaCode(tmpPhones[i]);
        }
        // The new call replaces the old object, together with its listener list, so listeners must
        // be added to the returned call.
        this.mInternalCall = new InternalCall(ssrcId, 0, callType, initCallType, CallDirection.OUTGOING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mRemoteCameraClosed = initCallType == CallType.AUDIO_ONLY;
        this.mRemoteMuted = false;
        this.mInternalCall.setState(CallState.DETECTING);
        this.mInternalCall.setRemotePhone(tmpPhones);
        this.mInternalCall.setStringCallId(Utils.genStringCallId(uid, ssrcid));
        this.mLastNetType = Utils.getMyNetworkType(this.mContext);
        this.mLastAudioTraffic = 0;
        this.mLastVideoTraffic = 0;
        // Any earlier media session is released, then media is prepared as outgoing (false) and
        // bound to the new ssrc id.
        this.mMediaSdkManager.unprepareMSSDK();
        this.mMediaSdkManager.prepareMSSDK(false, this.mInternalCall.getCallType());
        this.mMediaSdkManager.bindMSSDK(ssrcid, this.mInternalCall.getCallType());
        this.mMediaSdkManager.setPeerNetworkType(5);
        this.mediaSdkStartTime = System.currentTimeMillis();
        return this.mInternalCall;
    }

    /**
     * Builds the call object for an incoming call the call manager knows about; returns null when
     * the manager is missing or refuses. The call starts in RINGING, and answer() must follow.
     */
    public Call getIncomingCall(int callId) {
        CallStartUIInfo callinfo = new CallStartUIInfo();
        if (!getIncomingCall(callinfo, callId)) {
            return null;
        }
        // Wire type 0 means audio only; any other value is treated as a video call.
        CallType ct = callinfo.mCalltype == 0 ? CallType.AUDIO_ONLY : CallType.AUDIO_VIDEO;
        CallType initCt = callinfo.mInitCalltype == 0 ? CallType.AUDIO_ONLY : CallType.AUDIO_VIDEO;
        this.mInternalCall = new InternalCall(callinfo.mSsrcid, callinfo.mUid, ct, initCt, CallDirection.INCOMING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mRemoteCameraClosed = initCt == CallType.AUDIO_ONLY;
        this.mRemoteMuted = false;
        this.mInternalCall.setState(CallState.RINGING);
        this.mInternalCall.setSid(callinfo.mSid);
        this.mInternalCall.setRemoteDSrcId(callinfo.mDsrcid);
        this.mInternalCall.setStringCallId(Utils.genStringCallId(callinfo.mUid, callinfo.mDsrcid));
        String remotePhone = null;
        Map<String, Object> extraInfoMap = new HashMap<>();
        // Caller extras are JSON holding number and extras_info_map. A parse failure keeps
        // whatever was read so far; with no extras at all the remote phone stays null.
        if (callinfo.mCallerExtras != null) {
            try {
                JSONObject json = new JSONObject(new String(callinfo.mCallerExtras));
                remotePhone = json.optString("number", "");
                remotePhone = PhoneNumUtil.formatPhoneWithAreaCode(remotePhone);
                JSONObject extraInfo = json.getJSONObject("extras_info_map");
                Iterator<String> it = extraInfo.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = extraInfo.get(key);
                    extraInfoMap.put(key, value);
                }
            } catch (JSONException e) {
                Log.w(TAG, "parse caller extras failed", e);
            }
        }
        // extra_call_type falls back to the transport callType key, and then to 0.
        if (!extraInfoMap.containsKey("extra_call_type")) {
            if (extraInfoMap.containsKey(TRANSPORT_KEY_CALL_TYPE)) {
                extraInfoMap.put("extra_call_type", extraInfoMap.get(TRANSPORT_KEY_CALL_TYPE));
            } else {
                extraInfoMap.put("extra_call_type", Integer.valueOf(0));
            }
        }
        Log.v(TAG, "getIncomingCall fromNumber(" + PhoneNumUtil.maskPhoneNumber(remotePhone, 2) + ")");
        this.mInternalCall.setRemotePhone(new String[]{remotePhone});
        this.mInternalCall.setCallerExtraInfo(extraInfoMap);
        this.mInternalCall.setCallerExternInfo(callinfo.mCallerExternInfo);
        // Media is prepared as incoming (true) only after the peer's network type and video size
        // are set.
        this.mMediaSdkManager.unprepareMSSDK();
        this.mMediaSdkManager.setPeerInfo(callinfo.mNetworkType, callinfo.mWidth, callinfo.mHeight);
        this.mMediaSdkManager.prepareMSSDK(true, this.mInternalCall.getCallType());
        this.mMediaSdkManager.bindMSSDK(callinfo.mSsrcid, this.mInternalCall.getCallType());
        this.mMediaSdkManager.setPeerNetworkType(callinfo.mNetworkType);
        // For a new ringing call the speaker is forced off if the platform left it on.
        AudioManager am = (AudioManager) this.mContext.getSystemService("audio");
        if (am.isSpeakerphoneOn()) {
            this.mMediaSdkManager.disableAudioSpeaker();
        }
        // The stored decoder config is applied later by doHandleStartAV when the peer level is 10
        // or more.
        this.mInternalCall.setPeerDecoderCfg(callinfo.mDecoderCfg);
        this.mediaSdkStartTime = System.currentTimeMillis();
        this.mLastNetType = Utils.getMyNetworkType(this.mContext);
        this.mLastAudioTraffic = 0;
        this.mLastVideoTraffic = 0;
        return this.mInternalCall;
    }

    /**
     * Sends the start request for a call made by call(). It is allowed only in DETECTING and moves
     * the call to INITIATING first.
     */
    public void start(Call call, CallParams params) {
        if (call.getCallId() != this.mInternalCall.getCallId()) {
            Log.e(TAG, "start call but callId not correct, in callId = " + call.getCallId() + " internal callId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() != CallState.DETECTING) {
            Log.e(TAG, "start call but CallState is not detecting, CallState = " + this.mInternalCall.getState());
        } else {
            this.mInternalCall.setState(CallState.INITIATING);
            startCall(call.getCallId(), params);
        }
    }

    /**
     * Accepts a RINGING call. The state moves to CONNECTING before the manager is told, then the
     * media object is unmuted, resumed and switched to call mode. The answered type is sent as 0
     * for audio and 2 otherwise. If the media state is already 3, the call is established at once.
     */
    public void answer(Call call, CallType calltype) {
        if (call.getCallId() != this.mInternalCall.getCallId()) {
            Log.e(TAG, "answer call but callId not correct, in callId = " + call.getCallId() + " internal callId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() != CallState.RINGING) {
            Log.e(TAG, "answer call but CallState is not ringing, CallState = " + this.mInternalCall.getState());
        } else {
            this.mInternalCall.setState(CallState.CONNECTING);
            answerCall(true, call.getCallId(), calltype == CallType.AUDIO_ONLY ? 0 : 2);
            synchronized (this.mMediaSdkManager) {
                if (this.mMediaSdkManager.getYYMedia() != null) {
                    this.mMediaSdkManager.getYYMedia().muteMe(false);
                    this.mMediaSdkManager.getYYMedia().resumeMedia();
                    this.mMediaSdkManager.getYYMedia().switchToCallMode(true);
                    this.mMediaSdkManager.enablePeerAliveCheck();
                    this.mMediaSdkManager.getYYMedia().setCallAccepted(true);
                }
                if (this.mMediaSdkManager.getYYVideo() != null) {
                    this.mMediaSdkManager.getYYVideo().setCallAccepted(true);
                }
            }
            this.mMediaSdkManager.configAudioParams();
            this.mMediaSdkManager.configVideoParams();
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().callPressAcceptOrReject = (short) 1;
            }
            if (this.mMediaSdkManager.getMSState() == 3) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        }
    }

    /**
     * Local hang-up. The default reasons are 256 locally and 5632 to the peer; other HangupReasons
     * change them, and HANGUP_SWITCH_CALL only suppresses the ring. Example: REMOTE_USER_OFFLINE
     * gives 10496, described as "Remote user was not online". A call still RINGING is first
     * rejected through answerCall.
     */
    public void hangup(Call call, HangupReason reason) {
        if (call.getCallId() != this.mInternalCall.getCallId()) {
            Log.i(TAG, "hangup call but callId not correct, in callId = " + call.getCallId() + " internal callId = " + this.mInternalCall.getCallId());
            return;
        }
        // A pending network end timer would otherwise end the call a second time with its own
        // reasons.
        stopEndCallByNetworkTask();
        int localEndReason = 256;
        int remoteEndReason = 5632;
        boolean playRing = true;
        if (reason == HangupReason.CALL_ALREADY_HANDLED) {
            localEndReason = 5120;
            remoteEndReason = 11008;
        } else if (reason == HangupReason.REMOTE_USER_OFFLINE) {
            localEndReason = 10496;
            remoteEndReason = 5632;
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = 10496;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(this.mInternalCall.mCallDetails.mCallFail.mFailCode);
        } else if (reason == HangupReason.HANGUP_SWITCH_CALL) {
            playRing = false;
        } else if (reason == HangupReason.DETECT_OFFLINE) {
            localEndReason = 28160;
            remoteEndReason = 5632;
        } else if (reason == HangupReason.DETECT_TIMEOUT1) {
            localEndReason = 28416;
            remoteEndReason = 5632;
        } else if (reason == HangupReason.DETECT_TIMEOUT2) {
            localEndReason = 28672;
            remoteEndReason = 5632;
        } else if (reason == HangupReason.LOCAL_EXCEPTION) {
            localEndReason = 28928;
            remoteEndReason = 5632;
        } else if (reason == HangupReason.SERVER_EXCEPTION) {
            localEndReason = 29184;
            remoteEndReason = 5632;
        }
        // callPressAcceptOrReject becomes 2 when a ringing call is rejected and 3 for an outgoing
        // hang-up.
        if (this.mInternalCall.getState() == CallState.RINGING) {
            answerCall(false, call.getCallId(), this.mInternalCall.getCallType() == CallType.AUDIO_ONLY ? 0 : 2);
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().callPressAcceptOrReject = (short) 2;
            }
        }
        if (this.mStatSdkManager.callStat() != null) {
            this.mStatSdkManager.callStat().stopCallReason = localEndReason;
            if (this.mInternalCall.getDirection() == CallDirection.OUTGOING) {
                this.mStatSdkManager.callStat().callPressAcceptOrReject = (short) 3;
            }
        }
        stopCall(this.mInternalCall.getCallId(), remoteEndReason, playRing);
        // The end cause mirrors getCallEndCause for 256: HUNG_UP once established or for an
        // incoming call, CANCELED for an outgoing call that was never established.
        if (this.mInternalCall.getState() != CallState.TERMINATED) {
            if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getDirection() != CallDirection.OUTGOING) {
                this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.HUNG_UP;
            } else {
                this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.CANCELED;
            }
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = localEndReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(this.mInternalCall.mCallDetails.mCallFail.mFailCode);
            this.mInternalCall.setState(CallState.TERMINATED);
            this.mEndByRemote.set(false);
        }
    }

    /**
     * Status report from the media engine. The step values 1, 2, 3, 4 and 21 are checked before
     * status. Step 1 asks for the media servers again, step 2 ends the call with 4352 and 9472
     * (recorder unavailable), step 3 records the login time, and steps 4 and 21 report the first
     * voice or the first video frame. For any other step, status 3 establishes the call, 4 marks
     * it reconnecting, and 1 or 5 end it.
     */
    public void onMSSDKStatusChange(boolean isAudio, int status, int step) {
        Log.v(TAG, "onMSSDKStatusChange isAudio:" + isAudio + ", status:" + status + ", event:" + step + ", callstate:" + this.mInternalCall.getState());
        if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e(TAG, "onMSSDKStatusChange return for state is Terminated");
        } else if (step == 1) {
            // Session ids -1 and 0 mean none is known yet, so no reget is requested.
            if (!(this.mInternalCall.getSid() == -1 || this.mInternalCall.getSid() == 0)) {
                regetMsList(this.mInternalCall.getSid(), this.mInternalCall.getCallId());
            }
        } else if (step == 2) {
            this.mStatSdkManager.callStat().stopCallReason = 4352;
            stopCallandNotifyOut(4352, 9472);
        } else if (step == 3) {
            this.mStatSdkManager.callStat().callLoginMSTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
        } else if (step == 4) {
            notifyCallListener(CALL_EVENT_MEDIASDK_FIRST_VOICE_RECEIVED);
        } else if (step == 21) {
            notifyCallListener(CALL_EVENT_VIDEOSDK_FIRST_IFRAME_RECEIVED);
        } else if (status == 3) {
            // The first voice time is recorded only once per stat record.
            if (this.mStatSdkManager.callStat().callFirstVoiceTime == 0) {
                this.mStatSdkManager.callStat().callFirstVoiceTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
                this.mStatSdkManager.miuiVoipCallStat().firstVoiceTime = System.currentTimeMillis();
            }
            if (this.mInternalCall.getState() == CallState.CONNECTING || this.mInternalCall.getState() == CallState.RECONNECTING) {
                synchronized (this.mMediaSdkManager) {
                    // Media is unmuted here only on the first move out of CONNECTING, and only
                    // when getCallDirection() is false. Example: a move from RECONNECTING to
                    // ESTABLISHED changes the state without firing the ESTABLISHED event.
                    if (!(this.mMediaSdkManager.getYYMedia() == null || this.mInternalCall.getState() != CallState.CONNECTING || this.mMediaSdkManager.getCallDirection())) {
                        this.mMediaSdkManager.getYYMedia().muteMe(false);
                        this.mMediaSdkManager.getYYMedia().resumeMedia();
                        this.mMediaSdkManager.getYYMedia().switchToCallMode(true);
                        this.mMediaSdkManager.enablePeerAliveCheck();
                    }
                }
                CallState oldState = this.mInternalCall.getState();
                this.mInternalCall.setState(CallState.ESTABLISHED);
                if (oldState == CallState.CONNECTING) {
                    notifyCallListener(CALL_EVENT_ESTABLISHED);
                }
            }
        } else if (status == 4) {
            // Only an established call moves to RECONNECTING; status 4 during setup is ignored.
            if (this.mInternalCall.getState() == CallState.ESTABLISHED) {
                this.mInternalCall.setState(CallState.RECONNECTING);
                notifyCallListener(CALL_EVENT_RECONNECTING);
            }
        } else if (status == 1) {
            // Status 1 ends the call with 4096 and 9216, status 5 with 3840 and 8960;
            // getCallFailDesc describes all four as "Media connection was broken".
            this.mStatSdkManager.callStat().stopCallReason = 4096;
            stopCallandNotifyOut(4096, 9216);
        } else if (status == 5) {
            this.mStatSdkManager.callStat().stopCallReason = 3840;
            stopCallandNotifyOut(3840, 8960);
        }
    }

    /**
     * Called when media binding for ssrcid completes. Stat initialisation runs for any matching
     * call, even a terminated or failed one. On success, and only after the call manager confirms
     * the UI start, it starts pinging and takes the Wi-Fi lock. It also marks both SDKs bound and
     * replays any stored start-AV info.
     */
    public void onMSSDKBound(boolean success, int ssrcid) {
        Log.v(TAG, "onMSSDKBound success = " + success + " SSrcId = " + ssrcid);
        if (this.mInternalCall.getCallId() != ssrcid) {
            Log.v(TAG, "onCallInited but ssrcId(" + ssrcid + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
            return;
        }
        if (this.mInternalCall.getDirection() == CallDirection.INCOMING) {
            initIncoming();
        } else {
            initCallOut();
        }
        if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e(TAG, "onMSSDKBound return for state is Terminated");
        } else if (!success) {
            Log.v(TAG, "onMSSDKBound success = false");
        } else if (onUIStarted(ssrcid)) {
            Log.v(TAG, "CallLet.onUIStarted");
            startCallAlive();
            lockWiFiAndCpu();
            this.mMediaSdkManager.setMediaSDKBounded();
            this.mMediaSdkManager.setVideoSDKBounded();
            this.mMediaSdkManager.configVideo();
            checkDecoderConfig();
            PYYMediaServerInfo ymsi = this.mInternalCall.getPYYMediaServerInfo();
            CallStartAVInfo csi = this.mInternalCall.getCallStartAVInfo();
            if (!(ymsi == null || csi == null)) {
                doHandleStartAV(csi, ymsi);
                // Clearing the stored info keeps it from being applied a second time.
                this.mInternalCall.setMediaSdkInfo(null, null);
            }
            notifyCallListener(CALL_EVENT_MEDIASDK_BOUND);
            this.mStatSdkManager.miuiVoipCallStat().mediaSdkStartCompleteTime = System.currentTimeMillis();
        } else {
            Log.v(TAG, "CallLet.onUIStarted return false");
        }
    }

    /**
     * Camera or capture changes are pushed to the peer as screen info.
     */
    public void onCaptureStatusChanged() {
        exchangeScreenInfo();
    }

    /**
     * Opens the stat record for the call. Incoming calls also log the start here, while outgoing
     * calls log it in doHandleStartAV once the session id is known.
     */
    private void initIncoming() {
        try {
            this.mStatSdkManager.initStat(true, this.mInternalCall.getSid(), this.mInternalCall.getStringCallId());
            this.mStatSdkManager.callStat().peerNetType = (short) this.mMediaSdkManager.getPeerNetworkType();
            this.mStatSdkManager.callStat().peerOnlineStatus = (short) 1;
            this.mStatSdkManager.miuiVoipCallStat().mediaSdkStartTime = this.mediaSdkStartTime;
            this.mStatSdkManager.logCallStart();
        } catch (RemoteException e) {
            Log.w(TAG, "init incoming call stat failed", e);
        }
    }

    private void initCallOut() {
        try {
            this.mStatSdkManager.initStat(false, this.mInternalCall.getSid(), this.mInternalCall.getStringCallId());
            this.mStatSdkManager.callStat().peerNetType = (short) this.mMediaSdkManager.getPeerNetworkType();
            this.mStatSdkManager.callStat().peerOnlineStatus = (short) 1;
            this.mStatSdkManager.miuiVoipCallStat().mediaSdkStartTime = this.mediaSdkStartTime;
        } catch (RemoteException e) {
            Log.w(TAG, "init call out stat failed", e);
        }
    }

    /**
     * Common local end path. The end cause is computed before the state changes, so codes 256 and
     * 5632 still see the pre-end state and direction.
     */
    private void stopCallandNotifyOut(int localReason, int remoteReason) {
        CallDetails.CallEndCause localEndCause = getCallEndCause(localReason);
        this.mInternalCall.setState(CallState.TERMINATED);
        this.mInternalCall.mCallDetails.mCallEndCause = localEndCause;
        this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
        this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(localReason);
        stopCall(this.mInternalCall.getCallId(), remoteReason, true);
        notifyCallListener(CALL_EVENT_END);
    }

    /**
     * Readable text for a local fail code; codes not listed give "No Desc". It uses the same
     * groups as getCallEndCause.
     */
    private String getCallFailDesc(int endReason) {
        if (endReason == 512) {
            return "Network is unavailable";
        }
        if (endReason == 2048 || endReason == 2304) {
            return "Local Request Media Server fail";
        }
        if (endReason == 7424) {
            return "Remote Request Media Server fail";
        }
        if (endReason == 3840 || endReason == 1024 || endReason == 4096 || endReason == 8960 || endReason == 9216) {
            return "Media connection was broken";
        }
        if (endReason == 4352) {
            return "Local Recorder is unavailable";
        }
        if (endReason == 9472) {
            return "Remote Recorder is unavailable";
        }
        if (endReason == 2560 || endReason == 2816 || endReason == 7680 || endReason == 7936 || endReason == 4864 || endReason == 9728) {
            return "No response from remote";
        }
        if (endReason == 10240) {
            return "Remote user was not registerd";
        }
        if (endReason == 10496 || endReason == 28160) {
            return "Remote user was not online";
        }
        if (endReason == 10752) {
            return "Remote user query timeout";
        }
        if (endReason == 6144) {
            return "End for remote has a system call";
        }
        if (endReason == 768) {
            return "End for local has a system call";
        }
        if (endReason == 5888) {
            return "End for remote reject for you are in his blacklist.";
        }
        if (endReason == 25856 || endReason == 26112 || endReason == 26624) {
            return "End for the sever refused this call";
        }
        if (endReason == 17920 || endReason == 18176 || endReason == 18432) {
            return "End for the voip server error";
        }
        if (endReason == 1536) {
            return "End for the voip server not enough money.";
        }
        return "No Desc";
    }

    /**
     * Maps an end reason to a CallEndCause; codes not listed give UNKNOWN. Only 256 and 5632
     * depend on the call: HUNG_UP when it is established or not outgoing, otherwise CANCELED.
     */
    private CallDetails.CallEndCause getCallEndCause(int endReason) {
        CallDetails.CallEndCause callEndCause = CallDetails.CallEndCause.UNKNOWN;
        if (endReason == 512 || endReason == 2048 || endReason == 2304 || endReason == 3840 || endReason == 1024 || endReason == 4096 || endReason == 4352 || endReason == 7424 || endReason == 8960 || endReason == 11264 || endReason == 9216 || endReason == 9472 || endReason == 10240 || endReason == 10496 || endReason == 10752 || endReason == 17920 || endReason == 18176 || endReason == 18432 || endReason == 1536) {
            return CallDetails.CallEndCause.FAILURE;
        }
        if (endReason == 768 || endReason == 6144 || endReason == 6400 || endReason == 6656 || endReason == 6912 || endReason == 7168) {
            return CallDetails.CallEndCause.BUSY;
        }
        if (endReason == 2560 || endReason == 2816 || endReason == 7680 || endReason == 7936 || endReason == 4864 || endReason == 9728) {
            return CallDetails.CallEndCause.FAILURE;
        }
        if (endReason == 8192 || endReason == 3072) {
            return CallDetails.CallEndCause.NO_ANSWER;
        }
        if (endReason == 8704 || endReason == 5888 || endReason == 25856 || endReason == 26112 || endReason == 26624) {
            return CallDetails.CallEndCause.DENIED;
        }
        return (endReason == 256 || endReason == 5632) ? (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getDirection() != CallDirection.OUTGOING) ? CallDetails.CallEndCause.HUNG_UP : CallDetails.CallEndCause.CANCELED : callEndCause;
    }

    /**
     * Tears down the current call, ignoring negative ids and ids that differ from the current
     * call's. In order, it stops pinging, drops the Wi-Fi lock and tells listeners the end is
     * coming. It then charges traffic, posts statistics, schedules the media release, tells the
     * call manager, resets the call and clears the pause tasks.
     */
    private void stopCall(final int ssrcId, int endReason, boolean playRing) {
        if (ssrcId < 0) {
            Log.v(TAG, "stopCall but ssrcId < 0 maybe has been reset");
        } else if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "stopCall but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
        } else {
            stopCallAlive();
            unlockWifiAndCpu();
            notifyCallListener(CALL_EVENT_PREPARE_END);
            int myType = Utils.getMyNetworkType(this.mContext);
            AudioController audioController = this.mInternalCall.getAudioController();
            VideoController videoController = this.mInternalCall.getVideoController();
            long diffAudioTraffic = 0;
            long diffVideoTraffic = 0;
            // The counters are cumulative, so only growth is charged. Example: last 1000 and now
            // 1500 charges 500 and stores 1500; now 200 charges 0 and stores 200; now 0 charges 0
            // and keeps the old value.
            if (audioController != null) {
                long currentAudioTraffic = audioController.getNetworkAudioTraffic();
                if (currentAudioTraffic > this.mLastAudioTraffic) {
                    diffAudioTraffic = currentAudioTraffic - this.mLastAudioTraffic;
                }
                if (currentAudioTraffic > 0) {
                    this.mLastAudioTraffic = currentAudioTraffic;
                }
            }
            if (videoController != null) {
                long currentVideoTraffic = videoController.getNetworkVideoTraffic();
                if (currentVideoTraffic > this.mLastVideoTraffic) {
                    diffVideoTraffic = currentVideoTraffic - this.mLastVideoTraffic;
                }
                if (currentVideoTraffic > 0) {
                    this.mLastVideoTraffic = currentVideoTraffic;
                }
            }
            // Network types 2 and 3 count as mobile and every other type as Wi-Fi; here the type
            // at the moment of stopping decides.
            if (myType == 2 || myType == 3) {
                this.mInternalCall.mMobileTraffic += diffAudioTraffic;
                this.mInternalCall.mMobileTraffic += diffVideoTraffic;
            } else {
                this.mInternalCall.mWifiTraffic += diffAudioTraffic;
                this.mInternalCall.mWifiTraffic += diffVideoTraffic;
            }
            // These values are captured before the call is reset below, because the posted task
            // runs later on the Daemon handler.
            final int sid = this.mInternalCall.getSid();
            final int mediaType = this.mInternalCall.getCallType() == CallType.AUDIO_ONLY ? 2 : 3;
            final int remoteUid = this.mInternalCall.getRemoteUid();
            final String[] remotePhones = this.mInternalCall.getRemotePhone();
            Daemon.reqHandler().post(new Runnable() {
                public void run() {
                    synchronized (CallController.this.mMediaSdkManager) {
                        // Voice break statistics are collected only while the media object reports
                        // its service as OK.
                        if (!(CallController.this.mMediaSdkManager.getYYMedia() == null || !CallController.this.mMediaSdkManager.getYYMedia().IsServiceOK() || CallController.this.mStatSdkManager.callStat() == null)) {
                            CallController.this.mMediaSdkManager.getYYMedia().stopStatistics();
                            CallController.this.mStatSdkManager.callStat().callBrokenCount = CallController.this.mMediaSdkManager.getYYMedia().getVoiceBrokenCount();
                            CallController.this.mStatSdkManager.callStat().callBrokenTime = CallController.this.mMediaSdkManager.getYYMedia().getVoiceBrokenTime();
                        }
                    }
                    if (CallController.this.mStatSdkManager.callStat() != null) {
                        synchronized (CallController.this.mMediaSdkManager) {
                            if (CallController.this.mMediaSdkManager.getYYVideo() != null) {
                                CallController.this.mStatSdkManager.callStat().videoDuration = CallController.this.mMediaSdkManager.getYYVideo().getVideoDuration();
                            } else {
                                CallController.this.mStatSdkManager.callStat().videoDuration = 0;
                            }
                        }
                        CallController.this.mStatSdkManager.callStat().sid = sid;
                        CallController.this.mStatSdkManager.callStat().isLinkdConnected = CallController.this.isLinkdConnected();
                        CallController.this.mStatSdkManager.callStat().isNetworkAvailable = Utils.isNetworkAvailable(CallController.this.mContext);
                        CallController.this.mStatSdkManager.callStat().mediaType = (short) mediaType;
                        if (CallController.this.mStatSdkManager.mCallStartTime > 0) {
                            CallController.this.mStatSdkManager.callStat().callAllTime = (int) (SystemClock.elapsedRealtime() - CallController.this.mStatSdkManager.mCallStartTime);
                        }
                        // peerOnlineStatus is 8 for reason 10240, 4 for 10496 or 10752, and 1
                        // otherwise.
                        int stopReason = CallController.this.mStatSdkManager.callStat().stopCallReason;
                        if (stopReason == 10240) {
                            CallController.this.mStatSdkManager.callStat().peerOnlineStatus = (short) 8;
                        } else if (stopReason == 10496 || stopReason == 10752) {
                            CallController.this.mStatSdkManager.callStat().peerOnlineStatus = (short) 4;
                        } else {
                            CallController.this.mStatSdkManager.callStat().peerOnlineStatus = (short) 1;
                        }
                        Log.i(CallController.TAG, "[call-stat]sending~~");
                        CallController.this.mStatSdkManager.callStat().infoMap.put((short) 200, Build.MODEL.getBytes());
                        CallController.this.mStatSdkManager.callStat().extras.put((short) 203, Integer.valueOf(0));
                    }
                    if (CallController.this.mStatSdkManager.miuiVoipCallStat() != null) {
                        CallController.this.mStatSdkManager.miuiVoipCallStat().peerUid = remoteUid;
                        if (!(remotePhones == null || remotePhones.length == 0)) {
                            CallController.this.mStatSdkManager.miuiVoipCallStat().peerPhone = PhoneNumUtil.filterMobilePhone(remotePhones[0]);
                        }
                        // When no stop receive time was reported, the current time is used as the
                        // stop send time.
                        if (CallController.this.mStatSdkManager.miuiVoipCallStat().pStopCallReceiveTime == 0) {
                            CallController.this.mStatSdkManager.miuiVoipCallStat().pStopCallSendTime = System.currentTimeMillis();
                        }
                    }
                    if (CallController.this.mStatSdkManager.callStat() != null || CallController.this.mStatSdkManager.miuiVoipCallStat() != null) {
                        CallController.this.mStatSdkManager.sendStat();
                    }
                }
            });
            // Outgoing video calls release the media SDK no earlier than one second after capture started.
            if (this.mInternalCall.mCallDirection == CallDirection.OUTGOING && this.mInternalCall.mCallType == CallType.AUDIO_VIDEO) {
                // Example: capture that started 300 ms ago gives a 700 ms delay, an unknown start
                // (0) gives the full 1000 ms, and a start 1500 ms ago or a negative gap gives no
                // delay.
                long lastCaptureGenTime = this.mMediaSdkManager.getCaptureStartTime();
                long waitTime = 0;
                if (lastCaptureGenTime == 0) {
                    waitTime = VIDEO_CAPTURE_MIN_INTERVAL;
                } else {
                    long diff = SystemClock.elapsedRealtime() - lastCaptureGenTime;
                    if (diff >= 0 && diff <= VIDEO_CAPTURE_MIN_INTERVAL) {
                        waitTime = VIDEO_CAPTURE_MIN_INTERVAL - diff;
                    }
                }
                if (waitTime > 0) {
                    Daemon.reqHandler().postDelayed(new Runnable() {
                        public void run() {
                            // The release runs only if the current call is terminated or is still
                            // this one, so a newer live call with another id keeps its media.
                            if (CallController.this.mInternalCall.getState() == CallState.TERMINATED || CallController.this.mInternalCall.getCallId() == ssrcId) {
                                CallController.this.mMediaSdkManager.unprepareMSSDK();
                            }
                        }
                    }, waitTime);
                } else {
                    Daemon.reqHandler().post(new Runnable() {
                        public void run() {
                            if (CallController.this.mInternalCall.getState() == CallState.TERMINATED || CallController.this.mInternalCall.getCallId() == ssrcId) {
                                CallController.this.mMediaSdkManager.unprepareMSSDK();
                            }
                        }
                    });
                }
            } else {
                Daemon.reqHandler().post(new Runnable() {
                    public void run() {
                        if (CallController.this.mInternalCall.getState() == CallState.TERMINATED || CallController.this.mInternalCall.getCallId() == ssrcId) {
                            CallController.this.mMediaSdkManager.unprepareMSSDK();
                        }
                    }
                });
            }
            // The call manager is told only after the local teardown is scheduled; playRing is
            // passed on as its permission to send a missed-call message.
            stopCallManagerCall(endReason, ssrcId, playRing);
            this.mInternalCall.reset();
            this.mPeerPaused.set(false);
            if (this.mExchangePauseInfoRunnable != null) {
                this.mUIHandler.removeCallbacks(this.mExchangePauseInfoRunnable);
                this.mExchangePauseInfoRunnable = null;
            }
            if (this.mExchangeResumeInfoRunnable != null) {
                this.mUIHandler.removeCallbacks(this.mExchangeResumeInfoRunnable);
                this.mExchangeResumeInfoRunnable = null;
            }
        }
    }

    /**
     * True only when the linkd connection state is 2; a missing service or a remote failure counts
     * as not connected.
     */
    private boolean isLinkdConnected() {
        int connState = 0;
        ILinkd linkd = this.mVoipWrapper.linkd();
        if (linkd != null) {
            try {
                connState = linkd.connectState();
            } catch (RemoteException e) {
                Log.w(TAG, "get linkd connection state failed", e);
            }
        }
        if (connState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Any earlier lock is released first, so the field holds at most one lock. Failures are only
     * logged.
     */
    private void lockWiFiAndCpu() {
        unlockWifiAndCpu();
        Log.v(TAG, "lockWiFiAndCpu");
        try {
            this.mWifiLock = ((WifiManager) this.mContext.getSystemService("wifi")).createWifiLock("lorlator_wifilock");
            this.mWifiLock.acquire();
        } catch (Exception e) {
            Log.w(TAG, "lock wifi failed", e);
        }
    }

    /**
     * Does nothing when no lock is held; otherwise it releases the lock if held and clears the
     * field.
     */
    private void unlockWifiAndCpu() {
        Log.v(TAG, "unlockWifiAndCpu");
        try {
            if (this.mWifiLock != null) {
                if (this.mWifiLock.isHeld()) {
                    this.mWifiLock.release();
                }
                this.mWifiLock = null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e2) {
            Log.w(TAG, "unlockWifiAndCpu failed", e2);
        }
    }

    /**
     * Posts mEndCallByNetworkTask 30 seconds ahead unless it is already pending.
     */
    private void startEndCallByNetworkTask() {
        if (!this.mEndCallByNetworkTaskRunning) {
            this.mEndCallByNetworkTaskRunning = true;
            this.mUIHandler.postDelayed(this.mEndCallByNetworkTask, 30000);
        }
    }

    private void stopEndCallByNetworkTask() {
        if (this.mEndCallByNetworkTaskRunning) {
            this.mEndCallByNetworkTaskRunning = false;
            this.mUIHandler.removeCallbacks(this.mEndCallByNetworkTask);
        }
    }

    /**
     * Runs only when the network is available. It sends our type to the peer, updates the media
     * object and re-enables the peer alive check for established calls. It also charges the
     * traffic since the last change to the previous type before storing the new one.
     */
    private void refreshNetworkType(boolean isAvailable) {
        if (isAvailable) {
            int myType = Utils.getMyNetworkType(this.mContext);
            int hisType = this.mMediaSdkManager.getPeerNetworkType();
            Log.v(TAG, "refreshNetworkType myType:" + myType + ", hisType:" + hisType);
            if (this.mInternalCall != null) {
                exchangeNetworkType(this.mInternalCall.getCallId(), myType);
            }
            synchronized (this.mMediaSdkManager) {
                if (this.mMediaSdkManager.getYYMedia() != null) {
                    this.mMediaSdkManager.getYYMedia().updatePeersNetworkType(myType, hisType);
                }
            }
            if (this.mInternalCall != null && this.mInternalCall.getState() == CallState.ESTABLISHED) {
                this.mMediaSdkManager.enablePeerAliveCheck();
            }
            if (this.mInternalCall != null) {
                AudioController audioController = this.mInternalCall.getAudioController();
                VideoController videoController = this.mInternalCall.getVideoController();
                long diffAudioTraffic = 0;
                long diffVideoTraffic = 0;
                if (audioController != null) {
                    long currentAudioTraffic = audioController.getNetworkAudioTraffic();
                    if (currentAudioTraffic > this.mLastAudioTraffic) {
                        diffAudioTraffic = currentAudioTraffic - this.mLastAudioTraffic;
                    }
                    if (currentAudioTraffic > 0) {
                        this.mLastAudioTraffic = currentAudioTraffic;
                    }
                }
                if (videoController != null) {
                    long currentVideoTraffic = videoController.getNetworkVideoTraffic();
                    if (currentVideoTraffic > this.mLastVideoTraffic) {
                        diffVideoTraffic = currentVideoTraffic - this.mLastVideoTraffic;
                    }
                    if (currentVideoTraffic > 0) {
                        this.mLastVideoTraffic = currentVideoTraffic;
                    }
                }
                // Traffic since the last change is charged to the previous network type.
                if (this.mLastNetType == 2 || this.mLastNetType == 3) {
                    this.mInternalCall.mMobileTraffic += diffAudioTraffic;
                    this.mInternalCall.mMobileTraffic += diffVideoTraffic;
                } else {
                    this.mInternalCall.mWifiTraffic += diffAudioTraffic;
                    this.mInternalCall.mWifiTraffic += diffVideoTraffic;
                }
            }
            this.mLastNetType = myType;
        }
    }

    /**
     * For a live call, any available network, or an established or reconnecting call, leads to
     * refreshNetworkType, which does nothing when the network is unavailable. Losing the network
     * during setup starts the 30-second end timer instead. Regaining the network always cancels
     * that timer, even with no call.
     */
    public void onNetworkStateChanged(boolean isAvailable) {
        Log.v(TAG, "onNetworkStateChanged available:" + isAvailable);
        if (!(this.mInternalCall == null || this.mInternalCall.getState() == CallState.TERMINATED)) {
            if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getState() == CallState.RECONNECTING || isAvailable) {
                refreshNetworkType(isAvailable);
            } else {
                startEndCallByNetworkTask();
            }
        }
        if (isAvailable) {
            stopEndCallByNetworkTask();
        }
    }

    /**
     * Public exchange entry point; messages for another call are dropped.
     */
    public void exchangeInfo(Call call, String action, String value) {
        int ssrcId = call.getCallId();
        if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v(TAG, "exchangeInfo but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
        } else {
            exChangeInfo(this.mInternalCall.getRemoteUid(), action, value, ssrcId);
        }
    }

    /**
     * Busy means the current call is in any state but TERMINATED; the idle placeholder therefore
     * counts as not busy.
     */
    public boolean isCallingBusy() {
        if (this.mInternalCall.getState() != CallState.TERMINATED) {
            return true;
        }
        return false;
    }

    public void addYYCallListener(IYYCallListener l) {
        this.mCallListener = l;
    }

    /**
     * Clears the single listener whatever argument is passed.
     */
    public void removeYYClientListener(IYYCallListener l) {
        this.mCallListener = null;
    }

    private void onIncomingCall(int callId) {
        if (this.mCallListener != null) {
            this.mCallListener.onIncomingCall(callId);
        }
    }

    private void onMissIncomingCall(int uid, int dsrcId, String callId, byte[] extras) {
        if (this.mCallListener != null) {
            this.mCallListener.onMissIncomingCall(uid, dsrcId, callId, extras);
        }
    }

    public long getMediaTrafficTotal() {
        return this.mMediaSdkManager.getMediaTrafficTotal();
    }

    public long getVideoTrafficTotal() {
        return this.mMediaSdkManager.getVideoTrafficTotal();
    }

    /**
     * Returns 0 when the config service is missing or the remote call fails.
     */
    public int getMyUid() {
        if (this.mVoipWrapper != null) {
            IConfig config = this.mVoipWrapper.config();
            if (config != null) {
                try {
                    return config.uid();
                } catch (RemoteException e) {
                    Log.w(TAG, "get my uid failed", e);
                }
            }
        }
        return 0;
    }

    /**
     * Sends the local camera-paused and mic-muted flags as JSON, for example
     * {"camera":true,"mic":false}, the shape handleExchange reads for screen_info.
     */
    public void exchangeScreenInfo() {
        JSONObject jsonObj = new JSONObject();
        boolean localCameraClosed = this.mMediaSdkManager.isCapturePaused();
        boolean localMuted = this.mMediaSdkManager.isRecorderMuted();
        try {
            jsonObj.put(CAMERA_OFF, localCameraClosed);
            jsonObj.put(MIC_OFF, localMuted);
            Log.i(TAG, "exchange info cameraOff=" + localCameraClosed + ", micOff=" + localMuted);
            this.mInternalCall.exchangeInfo(SCREEN_INFO, jsonObj.toString());
        } catch (JSONException e) {
            Log.w(TAG, "create exchange info failed", e);
        }
    }

    /**
     * Returns -1 when the call manager is missing or the remote call fails.
     */
    public int genSSrcId() {
        int result = -1;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.genCallSSrcId();
            } catch (RemoteException e) {
                Log.w(TAG, "genSSrcId failed", e);
            }
        }
        return result;
    }

    /**
     * Returns -1 on failure; call() treats any value other than the requested id as a failure.
     */
    private int createCall(int ssrcId, long from, String[] tnumbers, int calltype, int initcalltype, byte[] extras, byte[] extrasInfo) {
        int i = -1;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr == null) {
            return i;
        }
        try {
            i = mgr.createCall(ssrcId, from, tnumbers, calltype, initcalltype, extras, extrasInfo);
        } catch (RemoteException e) {
            Log.w(TAG, "createCall failed", e);
        }
        return i;
    }

    /**
     * Like the other call manager proxies here, it fetches the manager on every call, returns -1
     * when it is missing, and logs remote failures.
     */
    private int startCall(int ssrcId, CallParams params) {
        int result = -1;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.startCall(ssrcId, params);
            } catch (RemoteException e) {
                Log.w(TAG, "startCall failed", e);
            }
        }
        return result;
    }

    private int answerCall(boolean answer, int ssrcid, int tag) {
        int result = -1;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.answerCall(answer, ssrcid, tag);
            } catch (RemoteException e) {
                Log.w(TAG, "answerCall failed", e);
            }
        }
        return result;
    }

    private boolean stopCallManagerCall(int reason, int ssrcid, boolean canSendMissMsg) {
        boolean result = false;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.stopCall(reason, ssrcid, canSendMissMsg);
            } catch (RemoteException e) {
                Log.w(TAG, "stopCall failed", e);
            }
        }
        return result;
    }

    /**
     * Confirms to the call manager that the UI side is ready; onMSSDKBound continues only when
     * this is true.
     */
    private boolean onUIStarted(int ssrcId) {
        boolean result = false;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.onUIStarted(ssrcId);
            } catch (RemoteException e) {
                Log.w(TAG, "onUIStarted failed", e);
            }
        }
        return result;
    }

    /**
     * A false result here is what makes mCallAliveTask end a live call.
     */
    private boolean onUIPing(int ssrcId) {
        boolean result = false;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.onUIPing(ssrcId);
            } catch (RemoteException e) {
                Log.w(TAG, "onUIPing failed", e);
            }
        }
        return result;
    }

    /**
     * Acknowledges a handled callback by its request id; false when the manager is missing or
     * fails.
     */
    private boolean ackCallMsg(int requestId) {
        boolean result = false;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.ackCallMsg(requestId);
            } catch (RemoteException e) {
                Log.w(TAG, "ackCallMsg failed", e);
            }
        }
        return result;
    }

    private boolean exChangeInfo(int touid, String action, String value, int ssrcid) {
        boolean result = false;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr != null) {
            try {
                result = mgr.exChangeInfo(touid, action, value, ssrcid);
            } catch (RemoteException e) {
                Log.w(TAG, "exChangeInfo failed", e);
            }
        }
        return result;
    }

    /**
     * Returns false when the manager is missing and the manager's own answer otherwise; a remote
     * failure returns true.
     */
    private boolean regetMsList(int sid, int ssrcid) {
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr == null) {
            return false;
        }
        try {
            return mgr.regetMsList(sid, ssrcid);
        } catch (RemoteException e) {
            Log.w(TAG, "regetMsList failed", e);
            return true;
        }
    }

    // Registers a wrapper that forwards every call manager callback to the UI thread.
    private boolean setCallListener(final ICallListener l) {
        // Each callback from the call manager is turned into a runnable posted to mUIHandler, so l
        // runs later on the main looper in arrival order. Returns true once registered, and false
        // when the manager or l is null or registration fails.
        boolean result = false;
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (!(mgr == null || l == null)) {
            try {
                mgr.setCallListener(new ICallListener.Stub() {
                    public void onCallStartAV(final CallStartAVInfo csi, final PYYMediaServerInfo ymsi) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallStartAV(csi, ymsi);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallStartAV failed", e);
                                }
                            }
                        });
                    }

                    public void onCallReject(final CallRejectInfo cri) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallReject(cri);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallReject failed", e);
                                }
                            }
                        });
                    }

                    public void onCallRegetRes(final int sid, final PYYMediaServerInfo ymsi) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallRegetRes(sid, ymsi);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallRegetRes failed", e);
                                }
                            }
                        });
                    }

                    public void onCallExchange(final CallExChangeInfo cei) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallExchange(cei);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallExchange failed", e);
                                }
                            }
                        });
                    }

                    public void onCallEnd(final CallEndInfo cei) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallEnd(cei);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallEnd failed", e);
                                }
                            }
                        });
                    }

                    public void onCallAlerting(final CallAlertingInfo cai) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallAlerting(cai);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallAlerting failed", e);
                                }
                            }
                        });
                    }

                    public void onCallAccept(final CallAcceptInfo cai) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallAccept(cai);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallAccept failed", e);
                                }
                            }
                        });
                    }

                    public void onCallIdle(final int ssrcid, final boolean uiTimeout) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallIdle(ssrcid, uiTimeout);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallIdle failed", e);
                                }
                            }
                        });
                    }

                    public void onCallIncoming(final CallStartUIInfo callinfo) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallIncoming(callinfo);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallIncoming failed", e);
                                }
                            }
                        });
                    }

                    public void onCallPingRes(final int ssrcid) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallPingRes(ssrcid);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallPingRes failed", e);
                                }
                            }
                        });
                    }

                    public void onCallEventReport(final int ssrcid, final int event, final long time) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallEventReport(ssrcid, event, time);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallEventReport failed", e);
                                }
                            }
                        });
                    }

                    public void onCallEndEventReport(final int ssrcId, final String callId, final int event, final long time) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallEndEventReport(ssrcId, callId, event, time);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallEndEventReport failed", e);
                                }
                            }
                        });
                    }

                    public void onCallMissed(final CallStartUIInfo callinfo) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallMissed(callinfo);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallMissed failed", e);
                                }
                            }
                        });
                    }

                    public void onCallAccountChange(final int ssrcId) throws RemoteException {
                        CallController.this.mUIHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    l.onCallAccountChange(ssrcId);
                                } catch (RemoteException e) {
                                    Log.w(CallController.TAG, "onCallAccountChange failed", e);
                                }
                            }
                        });
                    }
                });
                result = true;
            } catch (RemoteException e) {
                Log.w(TAG, "set call listener failed", e);
            }
        }
        return result;
    }

    /**
     * Fills callinfo in place; returns false when the manager is missing, refuses or fails.
     */
    private boolean getIncomingCall(CallStartUIInfo callinfo, int ssrcid) {
        ICallManager mgr = this.mVoipWrapper.callManager();
        if (mgr == null) {
            return false;
        }
        try {
            return mgr.getIncomingCall(callinfo, ssrcid);
        } catch (RemoteException e) {
            Log.w(TAG, "getIncomingCall failed", e);
            return false;
        }
    }

    /**
     * Once the video SDK is bound, pushes a changed local decoder config to the peer. It acts for
     * incoming calls, and for outgoing calls only in ALERTING, CONNECTING, ESTABLISHED or
     * RECONNECTING. The new value is stored back on the client whether or not it changed; any
     * exception, including a missing client, is logged.
     */
    private void checkDecoderConfig() {
        if (this.mMediaSdkManager.hasVideoSDKBounded()) {
            if ((this.mInternalCall.getDirection() != CallDirection.OUTGOING || !(this.mInternalCall.getState() == CallState.ALERTING || this.mInternalCall.getState() == CallState.CONNECTING || this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getState() == CallState.RECONNECTING)) && this.mInternalCall.getDirection() != CallDirection.INCOMING) {
                return;
            }
            try {
                int lastDecoderCfg = this.mVoipWrapper.client().getDecoderCfg();
                int newDecoderCfg = this.mMediaSdkManager.getDecoderCfg();
                if (newDecoderCfg != lastDecoderCfg) {
                    exchangeDecoderConfig(this.mInternalCall.getCallId(), newDecoderCfg);
                }
                this.mVoipWrapper.client().setDecoderCfg(newDecoderCfg);
            } catch (Exception e) {
                Log.w(TAG, "setDecoderCfg failed", e);
            }
        }
    }

    /**
     * Announces the call manager's current call as incoming when no call is live here; id 0 means
     * there is none. Returns true only when a call was announced.
     */
    public boolean onBgIncomingCallBoardCast(String sessionId) {
        boolean result = false;
        Log.v(TAG, "onBgIncomingCallBoardCast sessionId = " + sessionId);
        if (!isCallingBusy()) {
            ICallManager mgr = this.mVoipWrapper.callManager();
            if (mgr == null) {
                Log.e(TAG, "onBgIncomingCallBoardCast boardcast failed!");
            } else {
                try {
                    int ssrcId = mgr.getCurrentCallId();
                    Log.v(TAG, "onBgIncomingCallBoardCast boardcast ssrcId = " + ssrcId);
                    if (ssrcId != 0) {
                        onIncomingCall(ssrcId);
                        result = true;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "onBgIncomingCallBoardCast boardcast ssrcId = ", e);
                }
            }
        }
        return result;
    }
}
