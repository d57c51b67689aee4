/*
 * Bridges the call UI, reached through the ICallManager binder interface, and the signalling link.
 * Outgoing calls are built by createCall and sent by startCall, while incoming linkd messages go
 * through CallMsgHandler into a CallSession, whose events come back through the notify methods. UI
 * events pass through one FIFO queue: only its head goes to the ICallListener, and the next is
 * sent after ackCallMsg confirms it, once a listener is set and onUIStarted has run. A 15 second
 * UI-alive timer ends the current session and queues an idle event if the UI stops starting or
 * pinging. Only one current CallSession is held; stopCall moves it to mPreCallSession.
 */
package com.yy.sdk.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.yy.sdk.alert.AlertEventManager;
import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallModeQueryReqInfo;
import com.yy.sdk.call.data.CallModeQueryResInfo;
import com.yy.sdk.call.data.CallParams;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.client.YYClient;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.protocol.ClientVerUtil;
import com.yy.sdk.protocol.DataSource;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.sleep.SafeWakeLock;
import com.yy.sdk.stat.CallStat;
import com.yy.sdk.stat.StatManager;
import com.yy.sdk.userinfo.AppUserQuerier;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds the single current session and the PeerInfo describing this device. State is touched from
 * binder calls, the Daemon handler and linkd callbacks. The message queue is guarded by its own
 * lock, while notifyUI, lockWiFiAndCpu and unlockWifiAndCpu synchronize on the instance.
 */
@SuppressLint("UseSparseArrays")
public class CallManager extends ICallManager.Stub {
    private static final String TAG = "lorlator-call";
    public static final String KEY_EXTRAS_NUMBER = "number";

    public static final String KEY_EXTRAS_INFO_MAP = "extras_info_map";

    /**
     * Both alive intervals are in milliseconds and go to Handler.postDelayed; a UI that neither
     * starts nor pings within this window has its session torn down by onUIAliveTimeout.
     */
    private static final int UI_ALIVE_INTERVAL = 15 * 1000;
    private static final int STARTUI_ALIVE_INTERVAL = 15 * 1000;
    /**
     * Used both as the wake lock tag and, with a timestamp appended, as the label handed to
     * SafeWakeLock.
     */
    private static final String HANDLE_PSTARTCALL_WAKELOCK = "lorlator-cpu-wakelock";
    final Context mContext;
    final YYConfig mConfig;
    AppUserQuerier mAppUserQuerier;
    DataSource mDataSource;
    StatManager mStatManager;

    final AlertEventManager mAlertEventManager;
    public CallModeQuery mCallModeQuery;
    final CallMsgHandler mCallMsgHandler;
    LinkdManager mLinkdManager;

    /**
     * Describes this device to the peer; platform, client version, media feature mask, network,
     * resolution, decoder config, call sequence id and end reason are written here by the setters
     * below.
     */
    final PeerInfo mToPeerExtrasInfo;
    /**
     * The current session; null means no call, and getCallState then reports state 1.
     */
    CallSession mCallSession;

    /**
     * The last session ended through stopCall, still reachable through getPreCallSession after
     * mCallSession is cleared.
     */
    private CallSession mPreCallSession;
    private ICallListener mCallListener;
    private WifiManager.WifiLock mWifiLock;
    private SafeWakeLock mCpuWakeLock;
    /**
     * Login server timestamp and the matching local timestamp cached by genCallSSrcId; zero means
     * no login data has been seen yet.
     */
    int mMILoginLbsSeverTs = 0;
    int mMILoginLbsClientTs = 0;

    /**
     * One queued UI event. The meaning of mObject and mObjectInfo depends on mMessageId and must
     * match the casts in notifyUI: for STARTAV mObject is the PYYMediaServerInfo and mObjectInfo
     * the CallStartAVInfo, and for IDLE they are the Integer ssrcid and the Boolean UI-timeout
     * flag.
     */
    public static class QueueMessage {
        int mMessageId;
        int mSSrcId;
        Object mObject;
        Object mObjectInfo;

        /**
         * The ids also serve as the value the UI passes back to ackCallMsg to confirm delivery of
         * the head message.
         */
        public static final int QUEUE_MESSAGE_STARTUI = 1;
        public static final int QUEUE_MESSAGE_ALERTING = 2;
        public static final int QUEUE_MESSAGE_ACCEPT = 3;
        public static final int QUEUE_MESSAGE_REJECT = 4;
        public static final int QUEUE_MESSAGE_STARTAV = 5;
        public static final int QUEUE_MESSAGE_END = 6;
        public static final int QUEUE_MESSAGE_IDLE = 7;
        public static final int QUEUE_MESSAGE_EXCHANGE = 8;
        public static final int QUEUE_MESSAGE_REGETCHANNEL = 9;
        public static final int QUEUE_MESSAGE_STATEVENT = 10;
        public static final int QUEUE_MESSAGE_ACCOUNT_CHANGE = 11;
    }

    /**
     * FIFO of events awaiting UI acknowledgement; only the head is handed to the listener until it
     * is acked, and every access is synchronized on the list itself.
     */
    private final LinkedList<QueueMessage> mQueueMessages = new LinkedList<QueueMessage>();

    /**
     * Counters seeded from the wall clock by getReqId and getPCSForwardSeq; mSSrcSeq holds the
     * last id produced by genCallSSrcId.
     */
    int mReqId = 0;
    int mForwardSeq = 0;
    int mSSrcSeq = -1;

    /**
     * Set by onUIStarted and cleared when a call is created, stopped or goes idle; while false,
     * notifyUI drops deliveries and messages stay queued for replay.
     */
    boolean mUIStarted = false;

    /**
     * Posted on the Daemon handler by startUIAliveTimer; it runs only if no later stopUIAliveTimer
     * call has removed it.
     */
    Runnable mCheckUIAlive = new Runnable() {
        public void run() {
            if (mCallSession != null) {
                onUIAliveTimeout();
            }
        }
    };

    /**
     * Fixes the platform field to 2 and derives the client version and feature mask from the
     * current network. It then calls getReqId and getPCSForwardSeq once, so both counters are
     * seeded and positive; createCall relies on this because it increments mReqId directly.
     */
    public CallManager(Context context, YYConfig config, AlertEventManager alertEventManager,
            CallModeQuery mCallModelQuery) {
        mContext = context;
        mConfig = config;
        mAlertEventManager = alertEventManager;
        mCallModeQuery = mCallModelQuery;

        mCallMsgHandler = new CallMsgHandler(mContext, this);

        mToPeerExtrasInfo = new PeerInfo();
        mToPeerExtrasInfo.mPlatform = 2;
        int netType = ClientVerUtil.utilNetTypeToClientNetType(Utils.getMyNetworkType(mContext));
        mToPeerExtrasInfo.mUVersion = ClientVerUtil.composeClientVer(netType);
        mToPeerExtrasInfo.mMediaFeatureMask = ClientVerUtil.getLocalMediaFeatureMask();

        getReqId();
        getPCSForwardSeq();

        mCallModeQuery.setClientVer(YYConfig.getAppVersionCode(context));
    }

    public void setStatManager(StatManager statMgr) {
        mStatManager = statMgr;
    }

    public void setAppUserQuerier(AppUserQuerier appUserQuerier) {
        this.mAppUserQuerier = appUserQuerier;
    }

    public AppUserQuerier getAppUserQuerier() {
        return mAppUserQuerier;
    }

    public void setLinkdManager(LinkdManager linkdManager) {
        mLinkdManager = linkdManager;
    }

    public int getPlatform() {
        return mToPeerExtrasInfo.mPlatform;
    }

    public int getUVersion() {
        return mToPeerExtrasInfo.mUVersion;
    }

    public int getAppId() {
        return this.mConfig.appId();
    }

    /**
     * Prefixes the configured number with "00", so a configured "8612345" is returned as
     * "008612345".
     */
    public String getPhone() {
        return "00" + mConfig.phoneNo();
    }

    public void setDecoderCfg(int servCfg) {
        mToPeerExtrasInfo.mDecoderCfg = servCfg;
    }

    public int getDecoderCfg() {
        return mToPeerExtrasInfo.mDecoderCfg;
    }

    public void setSrcId(int srcid) {
        mToPeerExtrasInfo.mCallSeqid = srcid;
    }

    /**
     * Width and height are narrowed to short, so values above 32767 wrap.
     */
    public void setResolution(int width, int height) {
        mToPeerExtrasInfo.mWidth = (short) width;
        mToPeerExtrasInfo.mHeight = (short) height;
    }

    /**
     * Re-reads the network type and recomputes the client version from it, so both reflect the
     * network at the moment createCall runs.
     */
    public void updateNetworkInfo() {
        mToPeerExtrasInfo.mNet = (byte) Utils.getMyNetworkType(mContext);
        int netType = ClientVerUtil.utilNetTypeToClientNetType(mToPeerExtrasInfo.mNet);
        mToPeerExtrasInfo.mUVersion = ClientVerUtil.composeClientVer(netType);
    }

    public void setCallEndReason(int reason) {
        mToPeerExtrasInfo.mCallReason = reason;
    }

    public PeerInfo getToPeerExtrasInfo() {
        return mToPeerExtrasInfo;
    }

    public int getMediaFeatureMask() {
        return mToPeerExtrasInfo.mMediaFeatureMask;
    }

    /**
     * Registers one handler for six linkd URIs, each routed through onLinkdMsgRecv to
     * CallMsgHandler, and gives the same source to CallModeQuery. dispatchToLinkd,
     * sendCallStatForInvalidIncomingCall and getLinkdRTT all read mDataSource, so this must run
     * before call traffic.
     */
    public void setDataSource(DataSource ds) {
        mDataSource = ds;
        UriDataHandler callMsgHandler = new UriDataHandler() {
            @Override
            public void onData(int uri, ByteBuffer data, boolean isCrypted) {
                onLinkdMsgRecv(uri, data);
            }
        };
        mDataSource.regUriHandler(4808, callMsgHandler);
        mDataSource.regUriHandler(1224, callMsgHandler);
        mDataSource.regUriHandler(1736, callMsgHandler);
        mDataSource.regUriHandler(5832, callMsgHandler);
        mDataSource.regUriHandler(2340, callMsgHandler);
        mDataSource.regUriHandler(2596, callMsgHandler);

        mCallModeQuery.setDataSource(ds);
    }

    /**
     * Produces a call id in seconds that follows the server clock once login data exists, falling
     * back to local wall-clock seconds otherwise.
     */
    @Override
    public int genCallSSrcId() {
        int serverLbsResTs = mConfig.userData().timestamp; // server time at login
        int clientLbsResTs = mConfig.userData().clientlbsResTs; // local time at login

        // Only a new non-zero server timestamp replaces the cached pair, so a zero value never
        // erases the last login data.
        if (mMILoginLbsSeverTs != serverLbsResTs && serverLbsResTs != 0) {
            // update ts after login
            mMILoginLbsSeverTs = serverLbsResTs;
            mMILoginLbsClientTs = clientLbsResTs;
        }

        if (mMILoginLbsSeverTs != 0) {
            // normal: servertime + (cur-localtime - login-localtime)
            int curLocalTs = (int) (SystemClock.elapsedRealtime() / 1000);
            // For example, server time 1000 and local login time 50, with elapsedRealtime now at
            // 80 seconds, give 80 - 50 + 1000 = 1030, the server time advanced by the 30 seconds
            // since login.
            mSSrcSeq = curLocalTs - mMILoginLbsClientTs + mMILoginLbsSeverTs;
        } else {
            // not login, use local timestamp
            mSSrcSeq = (int) (System.currentTimeMillis() / 1000);
        }

        // Negative results are flipped to positive; a result of exactly 0 stays 0.
        if (mSSrcSeq <= 0) {
            mSSrcSeq = Math.abs(mSSrcSeq);
        }

        Log.v(TAG, "genCallSSrcId serverLbsResTs = " + serverLbsResTs + " clientLbsResTs = "
                + clientLbsResTs);
        // The mask prints the id as an unsigned 32-bit value, as do the other ssrcid logs here.
        Log.v(TAG, "genCallSSrcId = " + (mSSrcSeq & 0xffffffffL));
        return mSSrcSeq;
    }

    /**
     * Builds the caller-side CallUserInfo and a new CallSession but sends nothing yet; startCall
     * with the same ssrcid launches it. Returns the given ssrcid, or -3 when YYClient reports a
     * local call as busy.
     */
    @Override
    public int createCall(int ssrcid, long from, String[] to, int oper, int datatype,
            byte[] extras, byte[] externInfo) {
        if (mCallSession != null && mCallSession.getCallSessionState() == 7) {
            // drop the alerted session before starting a new call
            int endReason = 6912;
            int stat = 5632;
            mCallSession.stopCall(endReason, stat, true);
            mCallSession = null;
        }

        if (YYClient.isLocalCallBusy()) {
            Log.e("lorlator-call", "createCall return for state not Idle State=" + getCallState());
            return -3;
        }

        Log.d(TAG, "startCall ssrcid=" + (ssrcid & 0xffffffffL));

        updateNetworkInfo();
        CallUserInfo userinfo = new CallUserInfo(mConfig.uid());
        userinfo.mCallType = oper;
        userinfo.mInitCallType = datatype;
        userinfo.mUid = mConfig.uid();
        userinfo.mSSrcId = ssrcid;
        userinfo.mRemoteIsBuddy = true;
        userinfo.mFromPhone = from;
        userinfo.mRemotePhone = to;

        userinfo.mCallerExtras = extras;
        userinfo.mCallerExternInfo = externInfo;
        // Uses mReqId directly with post-increment; the constructor has already seeded it to a
        // positive value.
        mCallSession = new CallSession(this, userinfo, mReqId++);
        // Re-arms the alive timer so the UI has 15 seconds to start or ping, and resetting
        // mUIStarted makes queued events wait for onUIStarted.
        stopUIAliveTimer();
        startUIAliveTimer(UI_ALIVE_INTERVAL);

        mUIStarted = false;

        return userinfo.mSSrcId;
    }

    /**
     * Requires a session created by createCall with the same ssrcid, otherwise returns -3. Each
     * callee uid in params becomes a paging target sharing the single callee phone, and the first
     * one becomes mTargetUid; two uids A and B give targets A and B with mTargetUid A. Targets are
     * appended, so a second call for one session lists them twice, and with null params the
     * session starts with the data it already holds.
     */
    @Override
    public int startCall(int ssrcid, CallParams params) {
        CallUserInfo userinfo = null;
        if (mCallSession != null) {
            userinfo = mCallSession.mUserInfo;
        }

        if (userinfo == null) {
            Log.e(TAG, "startCall error: userInfo == null");
            return -3;
        }

        if (ssrcid != userinfo.mSSrcId) {
            Log.e(TAG, "startCall error: ssrcId != userInfo.mSSrcId");
            return -3;
        }

        if (params != null) {
            // PCallUidUser -> PagingTargetUserInfo
            for (CallModeQueryResInfo.PCallUidUser uidUser : params.mCallUidUser) {
                CallUserInfo.PagingTargetUserInfo pagingTargetUser = new CallUserInfo.PagingTargetUserInfo();
                pagingTargetUser.mPagingTargetUid = uidUser.uid;
                pagingTargetUser.mPagingTargetAppId = uidUser.appId;
                pagingTargetUser.mPagingPhone = params.mCalleePhone;
                userinfo.mPagingTargetUserInfos.add(pagingTargetUser);
            }

            if (userinfo.mPagingTargetUserInfos.size() > 0) {
                userinfo.mTargetUid = userinfo.mPagingTargetUserInfos.get(0).mPagingTargetUid;
            }

            userinfo.mSid = params.mSid;
            userinfo.msInfos = params.mMsInfos;
        }

        mCallSession.createCall();

        return 0;
    }

    /**
     * Acts only when the ssrcid matches the current session, yet returns true either way. Reason
     * 5632 maps to error stat 256 and every other reason to 512.
     */
    @Override
    public boolean stopCall(int reason, int ssrcid, boolean missed) {
        Log.d(TAG, "stopCall ssrcid=" + (ssrcid & 0xffffffffL) + ", reason=" + reason);

        int errstat = (reason == 5632) ? 256 : 512;
        if (mCallSession != null && mCallSession.mUserInfo.mSSrcId == ssrcid) {
            Log.d(TAG, "stopCall mSSrcId==ssrcid");
            // Pending UI events are discarded without an idle event, so the UI gets no further
            // queued callbacks for this call.
            synchronized (mQueueMessages) {
                mQueueMessages.clear();
            }
            mCallSession.stopCall(reason, errstat, missed);
            stopUIAliveTimer();
            mPreCallSession = mCallSession;
            mCallSession = null;
            mUIStarted = false;
        }
        return true;
    }

    /**
     * Accepted only while the session state is 9 or 8 and the ssrcid matches; returns 0 after
     * handing the decision to the session, -3 otherwise.
     */
    @Override
    public int answerCall(boolean accept, int ssrcid, int decoder) {
        Log.d(TAG, "answerCall ssrcid=" + (ssrcid & 0xffffffffL) + ", accept=" + accept
                + ", type=" + decoder);

        if (mCallSession != null) {
            if ((mCallSession.getCallSessionState() == 9 || mCallSession
                    .getCallSessionState() == 8)
                    && mCallSession.mUserInfo.mSSrcId == ssrcid) {
                Log.d(TAG, "answerCall mSSrcId==ssrcid");

                mCallSession.answerCall(accept, decoder);
                return 0;
            }
        }

        return -3;
    }

    /**
     * Replays the current head to the new listener so an event queued before the UI bound is not
     * lost; notifyUI still drops it if onUIStarted has not run yet.
     */
    @Override
    public void setCallListener(ICallListener l) {
        Log.v("lorlator-call", "setCallListener ok.");
        mCallListener = l;
        QueueMessage msg = null;

        synchronized (mQueueMessages) {
            if (!mQueueMessages.isEmpty()) {
                msg = mQueueMessages.getFirst();
            }
        }

        if (msg != null) {
            notifyUI(msg);
        }
    }

    ICallListener getCallListener() {
        return mCallListener;
    }

    /**
     * The session is matched by sid; the ssrcid is only logged.
     */
    @Override
    public boolean regetMsList(int sid, int ssrcid) {
        Log.d(TAG, "regetMsList sid=" + (sid & 0xffffffffL) + ", ssrcid="
                + (ssrcid & 0xffffffffL));

        boolean ret = true;

        if (mCallSession != null && mCallSession.mSid == sid) {
            Log.d(TAG, "regetMsList confirm to send");

            mCallSession.sendRegetMSList();
        } else {
            ret = false;
            Log.e(TAG, "regetMsList session not exist sid=" + sid);
        }

        return ret;
    }

    @Override
    public boolean setBgIncomingCallBoardCast(String boardcast) throws RemoteException {
        Log.v(TAG, "setBgIncomingCallBoardCast boardcast = " + boardcast);
        return Utils.saveIncomingBoardCast(mContext, boardcast);
    }

    @Override
    public int getCurrentCallId() throws RemoteException {
        Log.v(TAG, "getCallState = " + getCallState());
        // Returns the current ssrcid, or 0 when getCallState reports 1.
        return isExistCall() ? mCallSession.mUserInfo.mSSrcId : 0;
    }

    @Override
    public boolean queryCallMode(CallModeQueryReqInfo info, ICallModeQueryResListener listener)
            throws RemoteException {
        return mCallModeQuery.queryCallMode(info, listener);
    }

    /**
     * Sends an action and value as a map with key 0 for the action and key 1 for the value, only
     * to the session's target uid and only while the state is neither 1 nor 10.
     */
    @Override
    public boolean exChangeInfo(int to, String action, String val, int ssrcid) {
        boolean ret = true;

        Log.d(TAG, "exChangeInfo, to=" + (to & 0xffffffffL) + ", ssrcid="
                + (ssrcid & 0xffffffffL));

        if (mCallSession != null
                && mCallSession.mUserInfo.mTargetUid == to
                && mCallSession.getCallSessionState() != 1
                && mCallSession.getCallSessionState() != 10) {
            HashMap<Integer, String> info = new HashMap<Integer, String>();
            info.put(0, action);
            info.put(1, val);

            Log.d(TAG, "exChangeInfo confirm to send, action=" + action + ", val=" + val);

            mCallSession.exChangeInfo(to, info);

        } else {
            ret = false;
            Log.e(TAG, "exChangeInfo sesion not exist to=" + to);
        }
        return ret;
    }

    /**
     * Looks for the media server entry whose mSrcId equals this user's uid; without one nothing is
     * queued. Otherwise timing fields come from the session's call stats and peer fields from
     * userinfo, and the result is queued as a STARTAV event.
     */
    public void startAVServer(CallUserInfo userinfo, CallSession session) {
        Log.v("lorlator-call", "startAVServer");

        PYYMediaServerInfo msRes = null;
        if (userinfo.msInfos != null) {
            for (PYYMediaServerInfo ms : userinfo.msInfos) {
                if (ms.mSrcId == mConfig.uid()) {
                    msRes = ms;
                    break;
                }
            }
        }

        if (msRes == null) {
            Log.e(TAG, "startAVServer no res find");
            return;
        }

        CallStartAVInfo avInfo = new CallStartAVInfo();
        avInfo.mSid = userinfo.mSid;
        avInfo.mSSrcId = userinfo.mSSrcId;
        avInfo.mBeginTs = session.mCallStats.getBeginTime();
        avInfo.mReqTs = session.mCallStats.getChannelReqTs();
        avInfo.mResTs = session.mCallStats.getChannelResTs();
        avInfo.mPeerPlatform = userinfo.mPlatform;
        avInfo.mPeerUVersion = userinfo.mUVersion;
        avInfo.mPeerUid = userinfo.mTargetUid;
        avInfo.mPeerMediaFeatureMask = userinfo.mMediaFeatureMask;

        Log.d(TAG,
                "startAVServer, sid=" + (userinfo.mSid & 0xffffffffL) + ", ssrcid="
                        + (userinfo.mSSrcId & 0xffffffffL) + " mBeginTs=" + avInfo.mBeginTs
                        + " mReqTs=" + avInfo.mReqTs + ", avInfo.mResTs=" + avInfo.mResTs);

        notifyStartAV(avInfo, msRes);
    }

    /**
     * Rewinding makes the send start at position 0 even if the buffer was already read or written
     * through; null data or a missing data source sends nothing.
     */
    public void dispatchToLinkd(ByteBuffer data) {
        Log.v("lorlator-call", "dispatchToLinkd");

        if (mDataSource != null) {
            if (data != null) {
                data.rewind();
                mDataSource.send(data);
            }
        }
    }

    public void onLinkdMsgRecv(int uri, ByteBuffer data) {
        Log.v("lorlator-call", "onLinkdMsgRecv");

        mCallMsgHandler.onRecvLinkdMsg(uri, data);
    }

    /**
     * Goes straight to the listener, outside the queue and ack cycle. If no listener is set or it
     * throws RemoteException, the broadcast action stored by setBgIncomingCallBoardCast is sent
     * instead, limited to this app's package and carrying a session id built from the remote uid
     * and dsrcid; when no action is stored, nothing is sent.
     */
    public void showIncomingCall(int remoteUid, int sid, int calltype, int initCallType,
            int remoteW, int remoteH, int networkType, int ssrcid, int dsrcid, int decoderCfg) {
        Log.v("lorlator-svc", "showIncomingCall calltype(" + calltype + ") initCallType("
                + initCallType + ")");

        CallStartUIInfo info = new CallStartUIInfo();
        info.mUid = remoteUid;
        info.mSid = sid;
        info.mCalltype = calltype;
        info.mInitCalltype = initCallType;
        info.mWidth = remoteW;
        info.mHeight = remoteH;
        info.mDecoderCfg = decoderCfg;
        info.mSsrcid = ssrcid;
        info.mDsrcid = dsrcid;
        info.mNetworkType = networkType;

        boolean sendBackByListener = false;
        if (mCallListener != null) {
            try {
                Log.w(TAG, "showIncomingCall before onCallIncoming.");
                mCallListener.onCallIncoming(info);
                sendBackByListener = true;
            } catch (RemoteException e) {
                Log.w(TAG, "dead call listener, try broadcast instead.", e);
            }
        }
        if (!sendBackByListener) {
            String boardCast = Utils.getIncomingBoardCast(mContext);
            if (!TextUtils.isEmpty(boardCast)) {
                String strSessionId = Utils.genStringCallId(remoteUid, dsrcid);
                Intent intent = new Intent(boardCast);
                intent.putExtra("strSessionId", strSessionId);
                intent.setPackage(mContext.getPackageName());
                Log.i(TAG, "sending incoming call broadcast to package:" + mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
        }
        // Opens the 15 second window in which the UI must call onUIStarted or onUIPing.
        stopUIAliveTimer();
        startUIAliveTimer(STARTUI_ALIVE_INTERVAL);
    }

    /**
     * Also sent directly, outside the queue; a RemoteException is only logged, with no broadcast
     * fallback.
     */
    public void notifyMissCall(int remoteUid, int sid, int dsrcId, byte[] callerExtras,
            byte[] callerExternInfo) {
        CallStartUIInfo info = new CallStartUIInfo();
        info.mUid = remoteUid;
        info.mSid = sid;
        info.mDsrcid = dsrcId;
        info.mCallerExtras = callerExtras;
        info.mCallerExternInfo = callerExternInfo;

        if (mCallListener != null) {
            try {
                Log.w(TAG, "notifyMissCall.");
                mCallListener.onCallMissed(info);
            } catch (RemoteException e) {
                Log.w(TAG, "dead call listener, try broadcast instead.", e);
            }
        }
    }

    public void sendMissCallMessage() {
        Log.v(TAG, "sendMissCallMessage.");
    }

    /**
     * Reports a stat record for an incoming call, marked as callee with media type 3. Both
     * mStatManager and mDataSource are dereferenced, so setStatManager and setDataSource must have
     * run. Key 200 carries the device model and key 201 versionName_versionCode, for example
     * "2.1_210"; if the package lookup fails, only key 201 is left out.
     */
    public void sendCallStatForInvalidIncomingCall(int sid, int reason) {
        CallStat callstat = new CallStat();
        callstat.appType = mConfig.appId();

        callstat.netType = (short) Utils.getMyNetworkType(mContext);
        callstat.appVersion = YYConfig.getHybridVersionCode(mContext);

        callstat.stopCallReason = reason;
        callstat.uid = mConfig.uid();
        callstat.mediaType = 3;
        callstat.isCaller = false;
        callstat.isDebug = YYDebug.DEBUG;

        callstat.sid = sid;
        callstat.mSequence = mStatManager.getSeq();

        callstat.isLinkdConnected = mDataSource.isConnected();
        callstat.isNetworkAvailable = Utils.isNetworkAvailable(mContext);
        callstat.infoMap.put((short) 200, Build.MODEL.getBytes());
        String sClientPackage = "";
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            sClientPackage += packageInfo.versionName + "_" + packageInfo.versionCode;
            callstat.infoMap.put((short) 201, sClientPackage.getBytes());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "get package name/version failed", e);
        }
        Log.i(TAG, "sendCallLogForIncoming:" + callstat.toString());
        mStatManager.sendStat(callstat, null);
    }

    /**
     * Logs the ids and forwards the session's fields to showIncomingCall, which reaches the UI
     * outside the queue.
     */
    public void notifyCallArrive(int remoteUid, int localUid, CallUserInfo userinfo) {
        Log.i(TAG, "CALL_ARRIVED mSid=" + (userinfo.mSid & 0xffffffffL) + " mFromUid="
                + remoteUid + " mSSrcId=" + (userinfo.mSSrcId & 0xffffffffL) + " mDSrcId="
                + (userinfo.mDSrcId & 0xffffffffL));

        showIncomingCall(remoteUid, userinfo.mSid, userinfo.mCallType, userinfo.mInitCallType,
                userinfo.mRemoteW, userinfo.mRemoteH, userinfo.mNet, userinfo.mSSrcId,
                userinfo.mDSrcId, userinfo.mDecoderCfg);
    }

    /**
     * The peer phone comes from the first paging target, or is empty when there are none, and is
     * masked before logging.
     */
    public void notifyCallAlerting(int remoteUid, CallUserInfo userinfo) {
        CallAlertingInfo info = new CallAlertingInfo();
        info.mFromUid = remoteUid;
        info.mDecoderCfg = userinfo.mDecoderCfg;
        info.mSSrcId = userinfo.mSSrcId;
        info.mPeerPlatform = userinfo.mPlatform;
        info.mPeerUVersion = userinfo.mUVersion;
        info.mTimeStamp = SystemClock.elapsedRealtime();
        info.mPeerRTT = userinfo.mRemoteRTT;
        info.mPeerPhone = userinfo.mPagingTargetUserInfos.size() == 0 ? "" : userinfo
                .mPagingTargetUserInfos.get(0).mPagingPhone;
        info.mPeerMediaFeatureMask = userinfo.mMediaFeatureMask;

        Log.v(TAG, "CALL_Alerting mFromUid=" + remoteUid + " mPeerPhone="
                + PhoneNumUtil.maskPhoneNumber(info.mPeerPhone, 2) + " mSSrcId="
                + (userinfo.mSSrcId & 0xffffffffL));

        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_ALERTING, info.mSSrcId, info, null);
    }

    public void notifyCallReject(int reason, int remoteUid, int ssrcId) {
        CallRejectInfo info = new CallRejectInfo();
        info.mReason = reason;
        info.mFromUid = remoteUid;
        info.mSSrcId = ssrcId;
        info.mTimeStamp = SystemClock.elapsedRealtime();

        // The reason is logged shifted right by 8, showing only its upper bits; the full value is
        // queued.
        Log.i(TAG, "CALL_REJECT mReason=" + (info.mReason >> 8) + " mFromUid=" + info.mFromUid
                + " mSSrcId=" + (ssrcId & 0xffffffffL));

        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_REJECT, info.mSSrcId, info, null);
    }

    public void notifyCallAccept(CallUserInfo userinfo, int remoteUid) {
        CallAcceptInfo info = new CallAcceptInfo();
        info.mRemoteH = userinfo.mRemoteH;
        info.mRemoteW = userinfo.mRemoteW;
        info.mFromUid = remoteUid;
        info.mSSrcId = userinfo.mSSrcId;
        info.mTimeStamp = SystemClock.elapsedRealtime();
        info.mNetworkType = userinfo.mNet;
        info.mCallAcceptType = userinfo.mCallAcceptType;

        Log.i(TAG, "CALL_ACCEPT mFromUid=" + info.mFromUid + " mSSrcId="
                + (userinfo.mSSrcId & 0xffffffffL) + " mNetworkType=" + userinfo.mNet
                + " mCallAcceptType=" + userinfo.mCallAcceptType);

        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_ACCEPT, info.mSSrcId, info, null);
    }

    public void notifyCallEnd(int reason, int remoteUid, int ssrcId) {
        CallEndInfo info = new CallEndInfo();
        info.mReason = reason;
        info.mFromUid = remoteUid;
        info.mSSrcId = ssrcId;
        info.mTimeStamp = SystemClock.elapsedRealtime();

        Log.i(TAG, "CALL_END mReason=" + (info.mReason >> 8) + " mFromUid=" + info.mFromUid
                + " mSSrcId=" + ssrcId);

        Log.trace(TAG, "call end reason=" + (info.mReason >> 8) + ", from="
                + (info.mFromUid & 0xffffffffL));

        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_END, info.mSSrcId, info, null);
    }

    public void notifyCallAccountChange(int ssrcid) {
        Log.i(TAG, "CALL_ACCOUNT_CHANGE mSSrcId=" + ssrcid);
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_ACCOUNT_CHANGE, ssrcid, null, null);
    }

    /**
     * Stores the server info as mObject and the AV info as mObjectInfo, the reverse of the other
     * events; notifyUI casts accordingly.
     */
    public void notifyStartAV(CallStartAVInfo info, PYYMediaServerInfo msRes) {
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_STARTAV, info.mSSrcId, msRes, info);
    }

    public void notifyCallExchange(int remoteUid, Map<Integer, String> info, int ssrcId) {
        CallExChangeInfo exInfo = new CallExChangeInfo();
        exInfo.mFromUid = remoteUid;
        exInfo.mInfo = info;
        exInfo.mSSrcId = ssrcId;

        Log.v(TAG, "notifyCallExchange ");

        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_EXCHANGE, ssrcId, exInfo, null);
    }

    /**
     * Builds a server entry keyed by this user's uid from the proxies received on reget and queues
     * it with the sid boxed as mObjectInfo.
     */
    public void notifyCallReget(CallUserInfo userinfo) {
        PYYMediaServerInfo regetMs = new PYYMediaServerInfo();
        regetMs.mSrcId = userinfo.mUid;
        regetMs.mMediaProxyInfo = userinfo.mOnRegetMediaProxyInfo;
        regetMs.mVideoProxyInfo = userinfo.mOnRegetVideoProxyInfo;

        Log.i(TAG,
                "CALL_REGETRES mSid=" + userinfo.mSid + " ms.size="
                        + (regetMs.mMediaProxyInfo == null ? 0 : regetMs.mMediaProxyInfo.size())
                        + " vs.size="
                        + (regetMs.mVideoProxyInfo == null ? 0 : regetMs.mVideoProxyInfo.size()));

        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_REGETCHANNEL, userinfo.mSSrcId, regetMs,
                userinfo.mSid);
    }

    public void notifyCallIdle(int ssrcid, boolean uiTimeout) {
        synchronized (mQueueMessages) {
            // Clearing first makes the idle event the only queued message, so
            // addMessageAndSendIfNeed delivers it at once instead of leaving it behind unacked
            // events.
            mQueueMessages.clear();
        }

        Log.v(TAG, "notifyCallIdle");

        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_IDLE, ssrcid, ssrcid, uiTimeout);
        // Reset only after queueing, so the idle event itself can still reach a started UI.
        mUIStarted = false;
    }

    /**
     * Queues the uri together with the wall-clock milliseconds at which the event was recorded.
     */
    public void notifyCallEventStat(int ssrcid, int uri) {
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_STATEVENT, ssrcid, uri,
                System.currentTimeMillis());
    }

    /**
     * Appends under the queue lock and delivers only when the new message is the only one, i.e.
     * the head; later messages wait for ackCallMsg. Delivery happens outside the lock.
     */
    private void addMessageAndSendIfNeed(int messageId, int ssrcid, Object obj, Object objInfo) {
        QueueMessage msg = null;
        boolean needNotify = false;

        synchronized (mQueueMessages) {
            msg = new QueueMessage();
            msg.mMessageId = messageId;
            msg.mSSrcId = ssrcid;
            msg.mObject = obj;
            msg.mObjectInfo = objInfo;

            mQueueMessages.add(msg);
            if (mQueueMessages.size() == 1) {
                needNotify = true;
            }
        }

        if (needNotify) {
            notifyUI(msg);
        }
    }

    /**
     * 用户确认收到回调
     */
    @Override
    public boolean ackCallMsg(int messageId) {
        // Removes the head only when its id matches and returns false on a mismatch without
        // removing anything; an empty queue returns true. After removal the new head, if any, is
        // delivered outside the lock.
        Log.v(TAG, "ackCallMsg messageId = " + messageId);

        QueueMessage msg = null;
        QueueMessage second = null;

        synchronized (mQueueMessages) {
            if (!mQueueMessages.isEmpty()) {
                msg = mQueueMessages.getFirst();

                Log.d(TAG, "ackCallMsg, messageId=" + messageId + ", first msgId="
                        + msg.mMessageId);

                if (msg.mMessageId != messageId) {
                    Log.e(TAG, "ackCallMsg but messageId is not equal first=" + msg.mMessageId
                            + ", in messageId=" + messageId);
                    return false;
                }

                mQueueMessages.removeFirst();

                if (!mQueueMessages.isEmpty()) {
                    Log.d(TAG, "ackCallMsg, mQueueMessages not empty");
                    second = mQueueMessages.getFirst();
                }
            }
        }

        if (second != null) {
            notifyUI(second);
        }

        return true;
    }

    /**
     * Synchronized on this, separately from the queue lock; onUIStarted calls it while holding the
     * queue lock, so the lock order is queue first, then instance. With no listener or no started
     * UI it returns quietly and the message stays queued for replay.
     */
    public synchronized void notifyUI(QueueMessage msg) {
        if (mCallListener == null) {
            Log.e(TAG, "notifyUI but mCallListener = null");
            return;
        }

        if (!mUIStarted) {
            Log.e(TAG, "notifyUI but mUIStarted == false");
            return;
        }

        try {
            Log.v(TAG, "notifyUI msg.mMessageId = " + msg.mMessageId);

            // Used only for the log line, it stays -1 for reget, stat event and account change
            // messages.
            int ssrcid = -1;
            if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_ALERTING) {
                ssrcid = ((CallAlertingInfo) msg.mObject).mSSrcId;
                mCallListener.onCallAlerting((CallAlertingInfo) msg.mObject);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_ACCEPT) {
                ssrcid = ((CallAcceptInfo) msg.mObject).mSSrcId;
                mCallListener.onCallAccept((CallAcceptInfo) msg.mObject);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_REJECT) {
                ssrcid = ((CallRejectInfo) msg.mObject).mSSrcId;
                mCallListener.onCallReject((CallRejectInfo) msg.mObject);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_STARTAV) {
                ssrcid = ((CallStartAVInfo) msg.mObjectInfo).mSSrcId;
                mCallListener.onCallStartAV((CallStartAVInfo) msg.mObjectInfo,
                        (PYYMediaServerInfo) msg.mObject);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_END) {
                ssrcid = ((CallEndInfo) msg.mObject).mSSrcId;
                mCallListener.onCallEnd((CallEndInfo) msg.mObject);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_IDLE) {
                ssrcid = (Integer) msg.mObject;
                mCallListener.onCallIdle((Integer) msg.mObject, (Boolean) msg.mObjectInfo);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_EXCHANGE) {
                ssrcid = ((CallExChangeInfo) msg.mObject).mSSrcId;
                mCallListener.onCallExchange((CallExChangeInfo) msg.mObject);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_REGETCHANNEL) {
                mCallListener.onCallRegetRes((Integer) msg.mObjectInfo,
                        (PYYMediaServerInfo) msg.mObject);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_STATEVENT) {
                mCallListener.onCallEventReport(msg.mSSrcId, (Integer) msg.mObject,
                        (Long) msg.mObjectInfo);
            } else if (msg.mMessageId == QueueMessage.QUEUE_MESSAGE_ACCOUNT_CHANGE) {
                mCallListener.onCallAccountChange(msg.mSSrcId);
            }
            Log.d(TAG, "notifyUI, mMessageId=" + msg.mMessageId + ", ssrcid=" + ssrcid);
        } catch (RemoteException e) {
            Log.w(TAG, "notifyUI failed", e);
        }
    }

    /**
     * False only for state 1, which getCallState also returns when there is no session.
     */
    public boolean isExistCall() {
        boolean result = true;
        int curCallState = getCallState();
        if (curCallState == 1) {
            result = false;
        } else {
            Log.i(TAG, "isExistCall mCallSession state=" + curCallState);
        }
        return result;
    }

    public int getCallState() {
        return mCallSession == null ? 1 : mCallSession.getCallSessionState();
    }

    public CallSession getCurCallSession() {
        return mCallSession;
    }

    public void setCurCallSession(CallSession session) {
        mCallSession = session;
    }

    public int getWanIp() {
        return mConfig.userData().clientIp;
    }

    /**
     * Whenever the counter is 0 or negative it is reseeded from the low 32 bits of the wall clock
     * made positive, then post-incremented. Once it passes Integer.MAX_VALUE and wraps negative,
     * the next call reseeds instead of returning a negative id.
     */
    public int getReqId() {
        if (mReqId <= 0) {
            mReqId = (int) System.currentTimeMillis();
            mReqId = Math.abs(mReqId);
        }
        return mReqId++;
    }

    public int getUid() {
        return mConfig.uid();
    }

    /**
     * Same seeding and post-increment pattern as getReqId, on a separate counter.
     */
    public int getPCSForwardSeq() {
        if (mForwardSeq <= 0) {
            mForwardSeq = (int) System.currentTimeMillis();
            mForwardSeq = Math.abs(mForwardSeq);
        }
        return mForwardSeq++;
    }

    /**
     * Marks the UI as started, re-arms the timer, tells the session, replays the queued head, then
     * releases the wifi and CPU locks from lockWiFiAndCpu. The ssrcid is only logged and not
     * checked against the session.
     */
    @Override
    public boolean onUIStarted(int ssrcid) {
        Log.d(TAG, "onUIStarted ssrcid=" + ssrcid + ", state=" + getCallState());

        mUIStarted = true;

        stopUIAliveTimer();
        startUIAliveTimer(UI_ALIVE_INTERVAL);

        if (mCallSession != null) {
            mCallSession.onUIStarted();
        }

        synchronized (mQueueMessages) {
            if (!mQueueMessages.isEmpty()) {
                QueueMessage msg = mQueueMessages.getFirst();

                notifyUI(msg);
            }
        }

        unlockWifiAndCpu();

        return true;
    }

    /**
     * A ping with a different ssrcid, or with no session, returns false and leaves the timer
     * running, so the session can still time out. A matching ping re-arms the timer, echoes
     * onCallPingRes and returns whether the state is other than 1.
     */
    @Override
    public boolean onUIPing(int ssrcid) {
        int curSSrcid = mCallSession == null ? -1 : mCallSession.mUserInfo.mSSrcId;
        if (curSSrcid != ssrcid) {
            Log.e(TAG, "onUIPing error ssrcid =" + ssrcid + ", curSSrcid = " + curSSrcid);
            return false;
        }

        stopUIAliveTimer();
        startUIAliveTimer(UI_ALIVE_INTERVAL);

        if (mCallListener != null) {
            try {
                mCallListener.onCallPingRes(ssrcid);
            } catch (RemoteException e) {
                Log.w(TAG, "call listener on call ping res failed", e);
            }
        }

        if (getCallState() == 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ends the session with reason 9984 and stat 512 and queues an idle event flagged as a UI
     * timeout; the ssrcid is read before mCallSession is cleared.
     */
    private void onUIAliveTimeout() {
        Log.d(TAG, "onUIAliveTimeout");
        if (mCallSession != null && mCallSession.getCallSessionState() != 1) {
            Log.d(TAG, "onUIAliveTimeout stop current session");
            int reason = 9984;
            int stat = 512;
            mCallSession.stopCall(reason, stat, true);
            notifyCallIdle(mCallSession.mUserInfo.mSSrcId, true);
            mCallSession = null;
        }
    }

    public void startUIAliveTimer(int delay) {
        // Delays are in milliseconds; every caller here runs stopUIAliveTimer first, so at most
        // one check is pending.
        Daemon.handler().postDelayed(mCheckUIAlive, delay);
    }

    public void stopUIAliveTimer() {
        Daemon.handler().removeCallbacks(mCheckUIAlive);
    }

    /**
     * getCallState returns 1 for a null session, so passing the state check means mCallSession is
     * non-null. Copies the session's fields into the caller's info object and returns true only
     * for a matching ssrcid.
     */
    @Override
    public boolean getIncomingCall(CallStartUIInfo info, int ssrcid) {
        int callstate = getCallState();
        boolean result = false;
        if (callstate == 10 || callstate == 1) {
            Log.e(TAG, "getIncomingCall return false callstate = " + callstate);
            return result;
        }

        if (ssrcid != mCallSession.mUserInfo.mSSrcId) {
            Log.e(TAG, "getIncomingCall return false cur ssrcid = "
                    + mCallSession.mUserInfo.mSSrcId + ", in ssrcid = " + ssrcid);
            return result;
        }

        info.mUid = mCallSession.mUserInfo.mTargetUid;
        info.mSid = mCallSession.mUserInfo.mSid;
        info.mCalltype = mCallSession.mUserInfo.mCallType;
        info.mInitCalltype = mCallSession.mUserInfo.mInitCallType;
        info.mWidth = mCallSession.mUserInfo.mRemoteW;
        info.mHeight = mCallSession.mUserInfo.mRemoteH;
        info.mDecoderCfg = mCallSession.mUserInfo.mDecoderCfg;
        info.mSsrcid = mCallSession.mUserInfo.mSSrcId;
        info.mDsrcid = mCallSession.mUserInfo.mDSrcId;
        info.mNetworkType = mCallSession.mUserInfo.mNet;
        info.mCallerExtras = mCallSession.mUserInfo.mCallerExtras;
        info.mCallerExternInfo = mCallSession.mUserInfo.mCallerExternInfo;

        result = true;
        return result;
    }

    /**
     * Skips states 1 and 10; otherwise asks for a fresh media server list for the current sid and
     * notifies the session. The session is read once into a local so both calls use the same
     * object.
     */
    public void onLinkdConnected() {
        int callstate = getCallState();
        if (callstate == 1 || callstate == 10) {
            return;
        }

        final CallSession session = mCallSession;
        if (session != null) {
            regetMsList(session.getSid(), session.mUserInfo.mSSrcId);
            session.onLinkdConnected();
        }
    }

    /**
     * Returns the sid of the current call, or 0 if the call state is idle.
     */
    public int existCallSid() {
        int sid = 0;
        int curCallState = getCallState();
        if (curCallState != 1) {
            Log.i(TAG, "existCallSid mCallSession state=" + curCallState);
            if (mCallSession != null) {
                sid = mCallSession.mSid;
            }
        }
        return sid;
    }

    /**
     * Drops the current link and reconnects; on success onLinkdConnected re-requests the media
     * servers, and a failure is ignored. The listener is used in-process, which is why asBinder
     * returns null.
     */
    public void forceReconnectLinkd() {
        Log.v(TAG, "forceReconnectLinkd");
        if (mLinkdManager != null) {
            mLinkdManager.disconnect(true);
            mLinkdManager.connect(new IResultListener() {
                @Override
                public IBinder asBinder() {
                    return null;
                }

                @Override
                public void onOpSuccess() {
                    onLinkdConnected();
                }

                @Override
                public void onOpFailed(int reason) {
                }
            });
        }
    }

    /**
     * Returns -1 unless the data source is a LinkdManager.
     */
    public int getLinkdRTT() {
        int rtt = -1;
        if (mDataSource != null && mDataSource instanceof LinkdManager) {
            rtt = ((LinkdManager) mDataSource).linkRTT();
        }
        return rtt;
    }

    public CallSession getPreCallSession() {
        return mPreCallSession;
    }

    int getMyNetworkType() {
        return Utils.getMyNetworkType(mContext);
    }

    /**
     * Any exception is caught and logged, so a failure after the wifi lock is acquired leaves that
     * lock held until unlockWifiAndCpu. The CPU lock is also given a 10000 ms delayed release
     * through SafeWakeLock, and onUIStarted releases both.
     */
    synchronized void lockWiFiAndCpu() {
        // release any locks still held before acquiring new ones
        unlockWifiAndCpu();
        try {
            Log.v(TAG, "lock in call manager");
            WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = mgr.createWifiLock("lorlator-wifilock");
            mWifiLock.acquire();

            PowerManager pmgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            String info = "[" + HANDLE_PSTARTCALL_WAKELOCK + "@" + SystemClock.elapsedRealtime()
                    + "]";
            PowerManager.WakeLock cpuLock = pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    HANDLE_PSTARTCALL_WAKELOCK);
            mCpuWakeLock = new SafeWakeLock(cpuLock, info);
            mCpuWakeLock.acquire();
            mCpuWakeLock.releaseDelayed(10000);
        } catch (Exception e) {
            Log.w(TAG, "lock wifi and cpu failed", e);
        }
    }

    /**
     * Each lock is released once and its field cleared, so further calls find null and do nothing.
     */
    synchronized void unlockWifiAndCpu() {
        if (mWifiLock != null) {
            Log.v(TAG, "unlock in call manager");
            mWifiLock.release();
            mWifiLock = null;
        }

        if (mCpuWakeLock != null) {
            mCpuWakeLock.release();
            mCpuWakeLock = null;
        }
    }

    /**
     * Queues an account-change event, then stops the call with reason 5632, giving error stat 256.
     * stopCall clears the queue, so the account-change event reaches the UI only if it was the
     * head and went out at once.
     */
    @Override
    public void hangupExistedCall() {
        if (isExistCall()) {
            Log.v(TAG, "hangupExistedCall.");
            int ssrcId = mCallSession.mUserInfo.mSSrcId;
            int reason = 5632;
            notifyCallAccountChange(ssrcId);
            stopCall(reason, ssrcId, false);
        }
    }

    public CallModeQuery getCallModeQuery() {
        return mCallModeQuery;
    }

    /**
     * Rewrites a number to use a 00 international prefix; null or empty input is returned
     * unchanged. For " +86 10-1234" the first plus check fails because of the leading space;
     * removing spaces and dashes gives "+86101234", the plus is then dropped, and "86101234"
     * becomes "0086101234".
     */
    public static String getFormatPhone(String phone) {
        String orig = phone;
        if (!TextUtils.isEmpty(phone)) {
            if (phone.startsWith("+")) {
                phone = phone.substring(1);
            }
            phone = phone.replace(" ", "").replace("-", "");
            // This catches a plus that only leads after spaces are removed; a remaining lone "+"
            // is kept.
            if (phone.startsWith("+") && phone.length() > 1) {
                phone = phone.substring(1);
            }
            if (phone.startsWith("86")) {
                phone = "00" + phone;
            }
            // A zero right after 86 is dropped: "860123" becomes "00860123" and then "0086123".
            if (phone.startsWith("00860")) {
                phone = "0086" + phone.substring(5);
            }
        } else {
            return orig;
        }
        return phone;
    }
}
