/*
 * Drives one voice or video call through a numbered state machine, from the outgoing request or
 * incoming start up to talk, end or idle. Each public method reacts to a local action or a peer or
 * server message, forwards the protocol work to CallShakeHands, records timing and end reasons in
 * CallStats, and reports to the UI through CallManager. Handshake sends and most state changes
 * happen while holding the mShakeHands monitor. While a call is being set up, a repeating 1000 ms
 * task on the Daemon handler watches mLastCheckConnectionTs and ends the call if no peer activity
 * refreshes it within the network-dependent timeout.
 */
package com.yy.sdk.call;

import android.os.RemoteException;
import android.os.SystemClock;

import com.yy.sdk.call.CallUserInfo.PagingTargetUserInfo;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.proto.call.PContractAck;
import com.yy.sdk.proto.call.PJoinChannelRes;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CallSession {
    private static final int CHECK_CONNECTION_INTERVAL = 1000;
    /**
     * Session states. Outgoing calls pass through 2, 3, 4 and 5. Incoming calls pass through 7, 8
     * and 9. Both can reach 6 (talk), 10 (end) or 1 (idle). Getters that report the current peer
     * treat 1 and 10 as "no call".
     */
    public static final int STATE_CALLED_RING = 9;
    public static final int STATE_CALLED_WAIT_REMOTE_CONFIRM = 7;
    public static final int STATE_CALLED_WAIT_UI_CONFIRM = 8;
    public static final int STATE_CALLING_ALERTING = 5;
    public static final int STATE_CALLING_DAIL = 4;
    public static final int STATE_CALLING_PREPARE_CALL = 3;
    public static final int STATE_CALLING_QUERY_USERINFO = 2;
    public static final int STATE_END = 10;
    public static final int STATE_IDLE = 1;
    public static final int STATE_TALK = 6;
    private static final String TAG = "lorlator-call";
    public static final String TAG_STATE = "lorlator-callstate";
    CallDirection mDirection;
    /**
     * Time of the last sign of life from the peer, as elapsedRealtime milliseconds truncated to
     * int. It is atomic because the checker task reads it on the Daemon handler thread while
     * protocol callbacks write it.
     */
    private final AtomicInteger mLastCheckConnectionTs;
    final CallQualityAssurance mQualityAssurance;
    int mReqId;
    final CallShakeHands mShakeHands;
    int mSid;
    /**
     * Not volatile. Many writes happen inside synchronized (mShakeHands), but several reads and
     * some writes happen outside that lock.
     */
    int mState;
    final CallUserInfo mUserInfo;
    final CallManager mVCMgr;
    final CallStats mCallStats;
    /**
     * One Runnable instance is kept so that removeCallbacks in stopConnectAliveTimer cancels
     * exactly the pending check.
     */
    Runnable mCheckConnectAlive;

    // Periodic liveness check while the call is being set up.
    class CheckConnectAliveTask implements Runnable {
        CheckConnectAliveTask() {
        }

        public void run() {
            // Clears any duplicate pending post first, so at most one check stays queued after
            // this run reschedules itself.
            CallSession.this.stopConnectAliveTimer();
            // The check stops rescheduling once the session is idle, ended or talking, so the loop
            // only runs during call setup.
            if (!(CallSession.this.mState == STATE_END || CallSession.this.mState == CallSession.STATE_IDLE || CallSession.this.mState == CallSession.STATE_TALK)) {
                CallSession.this.doCheckConnectAlive();
                CallSession.this.startConnectAliveTimer();
                // Only the outgoing side sends the probe. The incoming side answers it in
                // onCheckConnection, which refreshes its own timestamp.
                if (CallSession.this.mDirection == CallDirection.OUTGOING) {
                    CallSession.this.sendCheckConnection();
                }
            }
        }
    }

    /**
     * The constructor sets the state to STATE_IDLE and then to STATE_CALLING_QUERY_USERINFO, so a
     * new session always starts in state 2. mSid is copied from the user info once, and later
     * changes go through setSid.
     */
    public CallSession(CallManager avcallmgr, CallUserInfo userinfo, int reqid) {
        this.mState = STATE_IDLE;
        this.mDirection = CallDirection.OUTGOING;
        this.mReqId = 0;
        this.mSid = 0;
        this.mLastCheckConnectionTs = new AtomicInteger();
        this.mCheckConnectAlive = new CheckConnectAliveTask();
        this.mReqId = reqid;
        this.mVCMgr = avcallmgr;
        this.mUserInfo = userinfo;
        this.mSid = this.mUserInfo.mSid;
        this.mShakeHands = new CallShakeHands(this);
        // The quality-assurance object owns the message timers whose expiry reaches
        // onCallMsgTimeOut and onCallMsgAckTimeout. release() shuts them down.
        this.mQualityAssurance = new CallQualityAssurance(this, avcallmgr.mAlertEventManager);
        this.mCallStats = new CallStats(userinfo.mUid, userinfo.mTargetUid);
        this.mState = STATE_CALLING_QUERY_USERINFO;
    }

    public CallDirection getDirection() {
        return this.mDirection;
    }

    public void notifyUIEnd(int reason) {
        // The guard makes the UI end notification fire at most once per session: after the first
        // call the state is STATE_END and later calls do nothing. An idle session is never
        // reported.
        if (this.mState != STATE_END && this.mState != STATE_IDLE) {
            this.mVCMgr.notifyCallEnd(reason, this.mUserInfo.mTargetUid, this.mUserInfo.mSSrcId);
            this.mState = STATE_END;
        }
    }

    public void createCall() {
        Log.v(TAG, "createCall");
        // If the handshake decides a channel must be requested, the session queries user info
        // first. Otherwise it jumps straight to dialing and skips the stats reset below.
        synchronized (this.mShakeHands) {
            if (this.mShakeHands.isNeedRequestChannel(this.mUserInfo.mSid, this.mUserInfo.msInfos)) {
                this.mState = STATE_CALLING_QUERY_USERINFO;
                this.mShakeHands.createCall(this.mUserInfo.mRemotePhone, this.mUserInfo.mCallType);
            } else {
                this.mState = STATE_CALLING_DAIL;
            }
        }
        // This is checked after the lock is released, so the stats start time is set only on the
        // query path. startCall relies on this to decide whether the start time already exists.
        if (this.mState == STATE_CALLING_QUERY_USERINFO) {
            this.mCallStats.mBeginTime = SystemClock.elapsedRealtime();
            this.mCallStats.mErrReason = 5632;
            this.mDirection = CallDirection.OUTGOING;
            dumpCallState("createCall ");
        }
    }

    public void startCall() {
        Log.v(TAG, "startCall");
        boolean queried;
        synchronized (this.mShakeHands) {
            // queried records whether createCall already started the call clock. If it did, only
            // the channel-request time is taken. If not, for example startCall without createCall,
            // the start time and request time are both set to now.
            queried = this.mState == STATE_CALLING_QUERY_USERINFO;
            this.mState = STATE_CALLING_PREPARE_CALL;
            this.mShakeHands.sendRequestChannel(this.mUserInfo);
        }
        if (queried) {
            this.mCallStats.mChannelReqTs = SystemClock.elapsedRealtime();
        } else {
            this.mCallStats.mBeginTime = SystemClock.elapsedRealtime();
            this.mCallStats.mChannelReqTs = this.mCallStats.mBeginTime;
        }
        this.mCallStats.mErrReason = 5632;
        this.mDirection = CallDirection.OUTGOING;
        dumpCallState("startCall ");
    }

    /**
     * This method is synchronized on the session, unlike most others, and then also takes the
     * mShakeHands lock. The timer and quality-assurance timers are stopped even when the session
     * is already idle.
     */
    public synchronized void stopCall(int reason, int error, boolean canSendMissMsg) {
        Log.v(TAG, "stopCall");
        stopConnectAliveTimer();
        release();
        if (this.mState == STATE_IDLE) {
            Log.i(TAG, "stopCall mState == STATE_IDLE return");
        } else {
            synchronized (this.mShakeHands) {
                // In the query-user-info state nothing has gone out yet, so no stop or leave is
                // sent. In the prepare state only a channel request was sent, so the session
                // leaves the channel but sends no stop. An ended session also only leaves the
                // channel.
                if (this.mState != STATE_CALLING_QUERY_USERINFO) {
                    if (!(this.mState == STATE_END || this.mState == STATE_CALLING_PREPARE_CALL)) {
                        this.mShakeHands.sendStopCall(reason, error);
                    }
                    this.mShakeHands.sendPLeaveChannel();
                }
                // A missed-call message goes out only when the caller hangs up while still dialing
                // and the caller allows it. sendMissCallMessage further limits it to buddies.
                if (this.mState == STATE_CALLING_DAIL && canSendMissMsg) {
                    sendMissCallMessage();
                }
                this.mState = STATE_IDLE;
            }
            this.mCallStats.mEndTime = SystemClock.elapsedRealtime();
            this.mCallStats.mErrReason = reason;
            this.mVCMgr.unlockWifiAndCpu();
            dumpCallState("stopCall ");
        }
    }

    /**
     * Used on the callee side. Accepting moves the session to talk and rejecting moves it to end.
     * In both cases the liveness check stops first, because talk and end are states where the
     * checker would not reschedule anyway.
     */
    public void answerCall(boolean accept, int endreason) {
        Log.v(TAG, "answerCall");
        stopConnectAliveTimer();
        synchronized (this.mShakeHands) {
            this.mShakeHands.answerCall(accept, endreason);
            if (accept) {
                this.mState = STATE_TALK;
            } else {
                this.mState = STATE_END;
            }
        }
        dumpCallState("answerCall ");
    }

    public void exChangeInfo(int type, Map<Integer, String> extra) {
        Log.v(TAG, "exChangeInfo");
        synchronized (this.mShakeHands) {
            this.mShakeHands.exChangeInfo(type, extra);
        }
        dumpCallState("exChangeInfo ");
    }

    public void sendRegetMSList() {
        Log.v(TAG, "sendRegetMS");
        synchronized (this.mShakeHands) {
            this.mShakeHands.sendRegetMSList();
        }
        dumpCallState("sendRegetMSList ");
    }

    public void onRegetMSListRes(PReGetMediaServerRes regetmsres) {
        Log.v(TAG, "onRegetMSListRes");
        synchronized (this.mShakeHands) {
            this.mShakeHands.onRegetMSListRes(regetmsres);
        }
        dumpCallState("onRegetMSListRes ");
    }

    /**
     * The UI is notified of the peer's info before the ack is sent back through the handshake.
     */
    public void onExChangeInfo(int type, Map<Integer, String> extra) {
        Log.v(TAG, "onExChangeInfo");
        this.mVCMgr.notifyCallExchange(type, extra, this.mUserInfo.mSSrcId);
        synchronized (this.mShakeHands) {
            this.mShakeHands.exChangeInfoAck(type);
        }
        dumpCallState("onExChangeInfo ");
    }

    public void onExChangeInfoAck(int type) {
        Log.v(TAG, "onExChangeInfoAck");
        synchronized (this.mShakeHands) {
            this.mShakeHands.onExChangeInfoAck(type);
        }
        dumpCallState("onExChangeInfoAck ");
    }

    public void onCheckConnection() {
        // Any probe from the peer counts as life, and the reply is sent immediately so that the
        // peer's own checker is refreshed too.
        this.mLastCheckConnectionTs.set((int) SystemClock.elapsedRealtime());
        sendCheckConnectionAck();
        dumpCallState("onCheckConnection ");
    }

    public void onCheckConnectionAck() {
        this.mLastCheckConnectionTs.set((int) SystemClock.elapsedRealtime());
        dumpCallState("onCheckConnectionAck ");
    }

    public void startAVServer() {
        Log.v(TAG, "startAVServer");
        this.mVCMgr.startAVServer(this.mUserInfo, this);
        dumpCallState("startAVServer ");
    }

    public void onStopCall(int targetuid, int reason) {
        Log.v(TAG, "onStopCall remoteUid:" + targetuid);
        stopConnectAliveTimer();
        release();
        // The event code depends only on call direction, and is reported before the state changes,
        // so getCurCallSessionSsrcId still returns the source id unless the session was already
        // ended or idle.
        int event = this.mDirection == CallDirection.OUTGOING ? 8 : 28;
        this.mVCMgr.notifyCallEventStat(getCurCallSessionSsrcId(), event);
        this.mShakeHands.sendStopCallAck(this.mSid, this.mUserInfo.mUid, targetuid);
        this.mCallStats.mEndTime = SystemClock.elapsedRealtime();
        this.mCallStats.mErrReason = reason;
        // An incoming call stopped before the callee confirmed is reported as missed and goes
        // straight to idle without the UI end notification. Every other state is ended through
        // notifyUIEnd.
        if (this.mState == STATE_CALLED_WAIT_REMOTE_CONFIRM) {
            this.mVCMgr.notifyMissCall(this.mUserInfo.mTargetUid, this.mUserInfo.mSid, this.mUserInfo.mDSrcId, this.mUserInfo.mCallerExtras, this.mUserInfo.mCallerExternInfo);
            this.mState = STATE_IDLE;
            this.mVCMgr.sendCallStatForInvalidIncomingCall(this.mUserInfo.mSid, reason);
            this.mVCMgr.unlockWifiAndCpu();
        } else {
            notifyUIEnd(reason);
        }
        dumpCallState("onStopCall ");
    }

    public void onStopCallAck() {
        Log.v(TAG, "onStopCallAck");
        int event = this.mDirection == CallDirection.OUTGOING ? 10 : 30;
        try {
            ICallListener callListener = this.mVCMgr.getCallListener();
            if (callListener != null) {
                String callId;
                // The call id is always built from the caller's side. On an outgoing call that is
                // this user's uid with mSSrcId. On an incoming call it is the target uid with
                // mDSrcId.
                if (this.mDirection == CallDirection.OUTGOING) {
                    callId = Utils.genStringCallId(this.mUserInfo.mUid, this.mUserInfo.mSSrcId);
                } else {
                    callId = Utils.genStringCallId(this.mUserInfo.mTargetUid, this.mUserInfo.mDSrcId);
                }
                callListener.onCallEndEventReport(this.mUserInfo.mSSrcId, callId, event, System.currentTimeMillis());
            }
        } catch (RemoteException e) {
            Log.w(TAG, "stop call ack callback throws exception");
        }
    }

    public void onUIStarted() {
        Log.v(TAG, "onUIStarted");
        // Only the transition from waiting for UI confirmation to ringing restarts the call clock.
        // Calls in any other state only log.
        if (this.mState == STATE_CALLED_WAIT_UI_CONFIRM) {
            this.mState = STATE_CALLED_RING;
            this.mCallStats.mBeginTime = SystemClock.elapsedRealtime();
            this.mCallStats.mErrReason = 5632;
        }
        dumpCallState("onUIStarted ");
    }

    /**
     * This is the callee's entry point. It marks the session incoming, answers with an alerting
     * message, and seeds the liveness timestamp so the first check a second later does not time
     * out at once.
     */
    public void onStartCall() {
        Log.v(TAG, "onStartCall");
        stopConnectAliveTimer();
        this.mVCMgr.updateNetworkInfo();
        synchronized (this.mShakeHands) {
            this.mState = STATE_CALLED_WAIT_REMOTE_CONFIRM;
            this.mDirection = CallDirection.INCOMING;
            this.mShakeHands.sendPAlerting();
        }
        this.mCallStats.mBeginTime = SystemClock.elapsedRealtime();
        this.mLastCheckConnectionTs.set((int) SystemClock.elapsedRealtime());
        // The liveness timer is started only for remote platform values 1 and 2. For other
        // platforms no timeout check runs during setup.
        if (this.mUserInfo.mPlatform == 1 || this.mUserInfo.mPlatform == 2) {
            startConnectAliveTimer();
        }
        dumpCallState("onStartCall ");
    }

    public void onStartCallConfirm(int targetuid) {
        Log.v(TAG, "onStartCallConfirm");
        synchronized (this.mShakeHands) {
            this.mLastCheckConnectionTs.set((int) SystemClock.elapsedRealtime());
            this.mState = STATE_CALLED_WAIT_UI_CONFIRM;
            this.mShakeHands.onPStartCallConfirm(targetuid);
            // The call-arrive notification is sent only when the caller sent extras. Without them,
            // the state still moves to waiting for UI confirmation.
            if (this.mUserInfo.mCallerExtras != null) {
                this.mVCMgr.notifyCallArrive(this.mUserInfo.mTargetUid, this.mUserInfo.mUid, this.mUserInfo);
            }
        }
        dumpCallState("onStartCallConfirm ");
    }

    public void onStartCallConfirmAck(int targetuid) {
        Log.v(TAG, "onStartCallConfirmAck");
        synchronized (this.mShakeHands) {
            this.mLastCheckConnectionTs.set((int) SystemClock.elapsedRealtime());
            this.mShakeHands.onPStartCallConfirmAck(targetuid);
        }
        dumpCallState("onStartCallConfirmAck ");
    }

    public void onInvalidStartCall(int reason) {
        synchronized (this.mShakeHands) {
            this.mShakeHands.onInvalidStartCall(reason);
            this.mQualityAssurance.release();
        }
        // The state is written after the lock is released, so another thread holding mShakeHands
        // may briefly still see the old state.
        this.mState = STATE_IDLE;
        dumpCallState("onInvalidStartCall ");
    }

    public void onInvalidPAlerting(int reason) {
        synchronized (this.mShakeHands) {
            this.mShakeHands.sendStopCall(reason, 512);
            this.mQualityAssurance.release();
        }
        this.mState = STATE_IDLE;
        dumpCallState("onInvalidPAlerting ");
    }

    /**
     * Caller side. The peer's answer stops the liveness timer. Acceptance goes to talk. Rejection
     * stamps the end time and moves to end without calling notifyUIEnd, so the UI gets a reject
     * notification instead of an end one.
     */
    public void onStartCallRes(int srcuid, boolean accept, int endreason) {
        Log.v(TAG, "onStartCallRes");
        stopConnectAliveTimer();
        synchronized (this.mShakeHands) {
            this.mShakeHands.onPStartCallRes(srcuid, accept, endreason);
            this.mCallStats.mAccept = accept;
            if (accept) {
                this.mState = STATE_TALK;
                this.mVCMgr.notifyCallAccept(this.mUserInfo, srcuid);
            } else {
                this.mCallStats.mEndTime = SystemClock.elapsedRealtime();
                this.mCallStats.mErrReason = 8704;
                this.mCallStats.mAccept = false;
                this.mVCMgr.notifyCallReject(endreason, srcuid, this.mUserInfo.mSSrcId);
                this.mState = STATE_END;
            }
        }
        dumpCallState("onStartCallRes ");
    }

    public void stopPaging(PagingTargetUserInfo pt) {
        synchronized (this.mShakeHands) {
            this.mShakeHands.stopPaging(pt);
        }
    }

    /**
     * This ends the session the same way a rejection in onStartCallRes does, but keeps the peer's
     * end reason in the stats instead of the fixed rejection code.
     */
    public void onStartCallRefused(int srcuid, int endreason) {
        Log.v(TAG, "onStartCallRefused");
        stopConnectAliveTimer();
        synchronized (this.mShakeHands) {
            this.mShakeHands.onPStartCallRefused(srcuid, endreason);
            this.mCallStats.mEndTime = SystemClock.elapsedRealtime();
            this.mCallStats.mErrReason = endreason;
            this.mCallStats.mAccept = false;
            this.mVCMgr.notifyCallReject(endreason, srcuid, this.mUserInfo.mSSrcId);
            this.mState = STATE_END;
        }
        dumpCallState("onStartCallRes ");
    }

    public void onStartCallAck() {
        synchronized (this.mShakeHands) {
            this.mShakeHands.onStartCallAck();
        }
        dumpCallState("onStartCallAck ");
    }

    public void onPAlertingNeedConfirm(int remoteUid) {
        Log.v(TAG, "onPAlertingNeedConfirm uid:" + remoteUid + ", remote platform:" + this.mUserInfo.mPlatform);
        stopConnectAliveTimer();
        // The peer is ringing. The timestamp is refreshed before the timer restarts, so the
        // alerting phase gets a full timeout window of its own.
        this.mLastCheckConnectionTs.set((int) SystemClock.elapsedRealtime());
        if (this.mUserInfo.mPlatform == 1 || this.mUserInfo.mPlatform == 2) {
            startConnectAliveTimer();
        }
        synchronized (this.mShakeHands) {
            this.mState = STATE_CALLING_ALERTING;
            this.mShakeHands.onPAlertingNeedConfirm(remoteUid);
            this.mVCMgr.notifyCallAlerting(remoteUid, this.mUserInfo);
        }
        dumpCallState("onPAlertingNeedConfirm ");
    }

    public void onRequestChannelRes(PRequestChannel2Res res2Channel) {
        Log.v(TAG, "onRequestChannelRes");
        this.mCallStats.mChannelResTs = SystemClock.elapsedRealtime();
        synchronized (this.mShakeHands) {
            // One specific result code ends the call with its own reason. Otherwise the handshake
            // decides: success moves to dialing and failure ends the call with a different reason.
            if (res2Channel.resCode == 405) {
                notifyUIEnd(1536);
            } else if (this.mShakeHands.onRequestChannelRes(res2Channel)) {
                this.mState = STATE_CALLING_DAIL;
            } else {
                notifyUIEnd(2048);
            }
        }
        dumpCallState("onRequestChannelRes ");
    }

    public void onJoinChannelRes(PJoinChannelRes res2Channel) {
        Log.v(TAG, "onJoinChannelRes");
        this.mCallStats.mChannelResTs = SystemClock.elapsedRealtime();
        synchronized (this.mShakeHands) {
            // On a successful join, the request id is cleared to -1. On failure, the peer is told
            // to stop before the UI is told the call ended.
            if (this.mShakeHands.onJoinChannelRes(res2Channel)) {
                this.mReqId = -1;
            } else {
                this.mShakeHands.sendStopCall(7424, 512, this.mUserInfo.mTargetUid);
                notifyUIEnd(2304);
            }
        }
        dumpCallState("onJoinChannelRes ");
    }

    public void onPContractAck(PContractAck res) {
        Log.v(TAG, "onPContractAck");
        synchronized (this.mShakeHands) {
            this.mShakeHands.onPContractAck(res);
        }
        dumpCallState("onPContractAck ");
    }

    public void onCallMsgAckTimeout(int reqUri) {
        Log.v(TAG, "onCallMsgAckTimeout");
        // Only one request URI triggers a forced reconnect of the link when its ack times out. All
        // other ack timeouts are ignored here.
        if (reqUri == 6088) {
            this.mVCMgr.forceReconnectLinkd();
        }
    }

    private boolean checkPagingTimeout(int reqUri) {
        boolean isPagingTimeout = false;
        // While dialing several paging targets, a timeout for one target's message removes only
        // that target and lets the call continue. For example, with 3 targets, a timeout whose URI
        // matches one target's resend URI leaves 2 and returns true. Once a single target remains,
        // size() > 1 fails and the timeout ends the call.
        if ((reqUri == 6088 || CallQualityAssurance.isFakePStartCallUri(reqUri)) && this.mState == STATE_CALLING_DAIL && this.mUserInfo.mPagingTargetUserInfos.size() > 1) {
            PagingTargetUserInfo target = null;
            Iterator it = this.mUserInfo.mPagingTargetUserInfos.iterator();
            while (it.hasNext()) {
                PagingTargetUserInfo p = (PagingTargetUserInfo) it.next();
                if (p.mPagingMsgResendReqUri == reqUri) {
                    target = p;
                    break;
                }
            }
            if (target != null) {
                this.mUserInfo.mPagingTargetUserInfos.remove(target);
                isPagingTimeout = true;
            }
        }
        return isPagingTimeout;
    }

    public void onCallMsgTimeOut(int reqUri) {
        Log.i(TAG, "OnCallMsgTimeOut reqUri:" + reqUri + ", mTargetUid:" + this.mUserInfo.mTargetUid);
        // Both end reasons are derived before any state change: one for the stop message sent to
        // the peer, and one for the local UI.
        int errRemote = this.mQualityAssurance.getCallEndReasonByTimer(reqUri, false);
        int errLocal = this.mQualityAssurance.getCallEndReasonByTimer(reqUri, true);
        // For this one request URI, the only action is releasing the quality-assurance timers. The
        // session state is left unchanged.
        if (reqUri == 6344) {
            release();
        } else {
            boolean pagingTimeout = false;
            synchronized (this.mShakeHands) {
                // Short-circuit order matters. checkPagingTimeout, which can remove a target, runs
                // only when the session is not preparing, idle or ended. A stop is sent only when
                // that check did not absorb the timeout.
                if (!(this.mState == STATE_CALLING_PREPARE_CALL || this.mState == STATE_IDLE || this.mState == STATE_END || (pagingTimeout = checkPagingTimeout(reqUri)))) {
                    this.mShakeHands.sendStopCall(errRemote, 512, this.mUserInfo.mTargetUid);
                }
            }
            // A paging timeout that was absorbed leaves the call running for the remaining
            // targets, so nothing is ended here.
            if (pagingTimeout) {
                dumpCallState("onCallMsgTimeOut ");
                return;
            }
            // By this point a dialing session has at most one target left, since larger lists
            // returned above. The missed-call message goes to that last target.
            if (this.mState == STATE_CALLING_DAIL && this.mUserInfo.mPagingTargetUserInfos.size() == 1) {
                sendMissCallMessage();
            }
            if (this.mState == STATE_CALLED_WAIT_REMOTE_CONFIRM) {
                this.mVCMgr.notifyMissCall(this.mUserInfo.mTargetUid, this.mUserInfo.mSid, this.mUserInfo.mDSrcId, this.mUserInfo.mCallerExtras, this.mUserInfo.mCallerExternInfo);
                this.mState = STATE_IDLE;
                this.mVCMgr.sendCallStatForInvalidIncomingCall(this.mUserInfo.mSid, 2816);
                this.mVCMgr.unlockWifiAndCpu();
            } else {
                notifyUIEnd(errLocal);
            }
        }
        dumpCallState("onCallMsgTimeOut ");
    }

    private void sendMissCallMessage() {
        if (this.mUserInfo != null && this.mUserInfo.mRemoteIsBuddy) {
            this.mVCMgr.sendMissCallMessage();
        }
    }

    /**
     * Returns the local reason for the UI when true and the remote reason sent to the peer when
     * false.
     */
    private int getCheckConnectTimeoutReason(boolean localReason) {
        return localReason ? 4864 : 9728;
    }

    private void doCheckConnectAlive() {
        Log.v(TAG, "doCheckConnectAlive");
        int timeout;
        int tmpLastCheckConnectionTs = this.mLastCheckConnectionTs.get();
        int nowts = (int) SystemClock.elapsedRealtime();
        int nettype = this.mVCMgr.getMyNetworkType();
        // Network type 1 selects the Wi-Fi timeout and 3 selects the 3G timeout. Every other
        // value, including unknown types, falls back to the 2G timeout.
        if (nettype == 1) {
            timeout = CallConfigs.COMMAND_TIMEOUT_WIFI;
        } else if (nettype == 3) {
            timeout = CallConfigs.COMMAND_TIMEOUT_3G;
        } else {
            timeout = CallConfigs.COMMAND_TIMEOUT_2G;
        }
        // The timeouts are in seconds and the timestamps in milliseconds, hence the factor 1000.
        // Both values are truncated to int the same way, so the int subtraction still gives the
        // right gap after truncation, as long as the real gap stays under about 24 days.
        if (nowts - tmpLastCheckConnectionTs > timeout * 1000) {
            Log.e(TAG, "doCheckConnectAlive timeout");
            int localReason = getCheckConnectTimeoutReason(true);
            int remoteReason = getCheckConnectTimeoutReason(false);
            synchronized (this.mShakeHands) {
                this.mShakeHands.sendStopCall(remoteReason, 512, this.mUserInfo.mTargetUid);
            }
            // Unlike onStopCall, this timeout path also tells the manager the call is idle before
            // reporting the missed incoming call.
            if (this.mState == STATE_CALLED_WAIT_REMOTE_CONFIRM) {
                this.mVCMgr.notifyMissCall(this.mUserInfo.mTargetUid, this.mUserInfo.mSid, this.mUserInfo.mDSrcId, this.mUserInfo.mCallerExtras, this.mUserInfo.mCallerExternInfo);
                this.mVCMgr.notifyCallIdle(this.mUserInfo.mSSrcId, false);
                this.mState = STATE_IDLE;
                this.mVCMgr.sendCallStatForInvalidIncomingCall(this.mUserInfo.mSid, 4864);
                this.mVCMgr.unlockWifiAndCpu();
            } else {
                notifyUIEnd(localReason);
            }
        }
    }

    /**
     * Both timer methods lock the session itself, not mShakeHands. Posting the shared Runnable
     * again while one is pending would queue two checks, which is why the task removes itself
     * before rescheduling.
     */
    public synchronized void startConnectAliveTimer() {
        Log.v(TAG, "startConnectAliveTimer");
        Daemon.handler().postDelayed(this.mCheckConnectAlive, 1000);
    }

    public synchronized void stopConnectAliveTimer() {
        Log.v(TAG, "stopConnectAliveTimer");
        Daemon.handler().removeCallbacks(this.mCheckConnectAlive);
    }

    public void sendCheckConnection() {
        Log.v(TAG, "sendCheckUserConnection ToUid=" + this.mUserInfo.mTargetUid);
        synchronized (this.mShakeHands) {
            this.mShakeHands.sendCheckConnection(this.mUserInfo.mTargetUid);
        }
        dumpCallState("sendCheckConnection ");
    }

    public void sendCheckConnectionAck() {
        Log.v(TAG, "sendCheckConnectionAck ToUid=" + this.mUserInfo.mTargetUid);
        synchronized (this.mShakeHands) {
            this.mShakeHands.sendCheckConnectionAck(this.mUserInfo.mTargetUid);
        }
        dumpCallState("sendCheckConnectionAck ");
    }

    public void onLinkdConnected() {
        Log.v(TAG, "onLinkdConnected.");
        synchronized (this.mShakeHands) {
            // After the link reconnects, the handshake's ack retry count is reset, but only while
            // dialing.
            if (this.mState == STATE_CALLING_DAIL) {
                this.mShakeHands.resetAckCheckTimes();
            }
        }
        dumpCallState("sendCheckConnectionAck ");
    }

    /**
     * This only stops the quality-assurance timers. It does not touch the state or the liveness
     * timer, so callers stop those separately.
     */
    public void release() {
        Log.d(TAG, "release");
        this.mQualityAssurance.release();
    }

    public int getReqId() {
        return this.mReqId;
    }

    public void setReqId(int reqid) {
        this.mReqId = reqid;
    }

    public int getSid() {
        return this.mSid;
    }

    public void setSid(int sid) {
        this.mSid = sid;
    }

    public int getCallSessionState() {
        return this.mState;
    }

    public int getCurCallSessionTargetUid() {
        // These three getters return 0 once the session is idle or ended, so callers cannot tell a
        // finished call from one with a real id of 0.
        if (this.mState == STATE_END || this.mState == STATE_IDLE || this.mUserInfo == null) {
            return 0;
        }
        return this.mUserInfo.mTargetUid;
    }

    public int getCurCallSessionSsrcId() {
        if (this.mState == STATE_END || this.mState == STATE_IDLE || this.mUserInfo == null) {
            return 0;
        }
        return this.mUserInfo.mSSrcId;
    }

    public int getCurCallSessionDsrcId() {
        if (this.mState == STATE_END || this.mState == STATE_IDLE || this.mUserInfo == null) {
            return 0;
        }
        return this.mUserInfo.mDSrcId;
    }

    public void dumpCallState(String message) {
        // Ids are masked to unsigned 32-bit for logging. For example, an mSid of -1 prints as
        // 4294967295. mUserInfo is dereferenced without a null check here, unlike the getters
        // above.
        Log.i(TAG_STATE, message + "mState=" + this.mState + " mSid=" + (((long) this.mSid) & 4294967295L) + " mSSrcId=" + (((long) this.mUserInfo.mSSrcId) & 4294967295L));
    }
}
