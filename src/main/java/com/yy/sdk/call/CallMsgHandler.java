/*
 * Routes call-signalling messages that arrive over the linkd connection to per-message handlers.
 * onRecvLinkdMsg skips the header, unwraps the forward envelopes 2340 and 2596 into an inner uri
 * and payload, checks sequence numbers and duplicates with mDupMsgCleaner, then looks the inner
 * uri up in mCallMsgHandlerMap. Each inner handler unmarshals its protocol object and drops it if
 * decoding fails. It then checks the message against the CallManager's call state and current
 * CallSession (sid, source ids or request id) before calling back into that session. The
 * constructor runs init, so the map and the duplicate cleaner exist before any message is handled.
 * Incoming start-call requests that cannot be taken are answered through a short-lived CallSession
 * built by handleInvalidStartCall, which is never made the current session.
 */
package com.yy.sdk.call;

import android.content.Context;
import android.util.SparseArray;

import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.client.YYClient;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.call.PAlerting;
import com.yy.sdk.proto.call.PCheckConnection;
import com.yy.sdk.proto.call.PCheckConnectionAck;
import com.yy.sdk.proto.call.PContractAck;
import com.yy.sdk.proto.call.PExChangeInfo;
import com.yy.sdk.proto.call.PExChangeInfoAck;
import com.yy.sdk.proto.call.PJoinChannelRes;
import com.yy.sdk.proto.call.PLeaveChannelRes;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.proto.call.PStartCall;
import com.yy.sdk.proto.call.PStartCallAck;
import com.yy.sdk.proto.call.PStartCallConfirm;
import com.yy.sdk.proto.call.PStartCallConfirmAck;
import com.yy.sdk.proto.call.PStartCallRefused;
import com.yy.sdk.proto.call.PStartCallRes;
import com.yy.sdk.proto.call.PStopCall;
import com.yy.sdk.proto.call.PStopCallAck;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeerRes;
import com.yy.sdk.protocol.DuplicateCleaner;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The handler classes are inner classes, so they all read the same mVCMgr, mContext and
 * mDupMsgCleaner of the enclosing instance, and they see call-state changes made by earlier
 * messages.
 */
public class CallMsgHandler {
    final private static String TAG = "lorlator-call";
    private final Context mContext;
    /**
     * Keyed by the inner uri, not the envelope uri. It is filled only in init. onRecvLinkdMsg
     * consults it twice: with indexOfKey, before it bothers wrapping an envelope payload, and
     * again with get at dispatch time.
     */
    SparseArray<OnCallMsgHandle> mCallMsgHandlerMap = new
                                   SparseArray<OnCallMsgHandle>();
    private final CallManager mVCMgr;
    /**
     * Not final because init creates it. It holds per-sender sequence state and duplicate records
     * for the two envelope uris. The handlers for start-call and start-call-ack also reset entries
     * in it directly.
     */
    private DuplicateCleaner mDupMsgCleaner;


    /**
     * Handles the channel-request result. A query started through the call-mode query object gets
     * first claim on it. Otherwise the result must arrive in call state 3 and carry the request id
     * of the current session.
     */
    class RequestChannel2ResHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.d(TAG, "RequestChannel2ResHandler state=" + mVCMgr.getCallState());

            PRequestChannel2Res req2Res = new PRequestChannel2Res();

            try {
                req2Res.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PRequestChannel2Res failed", invalidprotocoldata);
                return;
            }
            Log.v(TAG, "req2Res ==> " + req2Res.toString());
            // This is checked before the call-state gate, so a mode-query response is consumed in
            // any call state and never reaches the session.
            if (mVCMgr.getCallModeQuery().handleQueryCallModeRes(req2Res)) {
                return;
            }
            // In any state other than 3 the result is logged and dropped. The current session is
            // fetched only after this gate passes.
            if (mVCMgr.getCallState() != 3) {
                Log.e(TAG, "RequestChannel2ResHandler error callstate=" + mVCMgr.getCallState());
                return;
            }
            CallSession target = mVCMgr.getCurCallSession();
            // The request id ties the response to the request the current session issued. A
            // response to an older request, for example reqId 7 while the session now holds 8, is
            // logged and ignored.
            if (req2Res.mReqId == target.getReqId()) {
                Log.d(TAG, "RequestChannel2ResHandler confirm reqId");
                target.onRequestChannelRes(req2Res);
            } else {
                Log.e(TAG, "RequestChannel2ResHandler error req2Res.mReqId=" + req2Res.mReqId
                        + ", target.getReqId()=" + target.getReqId());
            }
        }
    }

    /**
     * Handles the join-channel result. It is accepted only in call states 8, 9 and 6, only with a
     * non-null current session and only when the request id matches that session.
     */
    class JoinChannel2ResHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "JoinChannel2ResHandler");

            PJoinChannelRes join2Res = new PJoinChannelRes();
            try {
                join2Res.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PJoinChannelRes failed", invalidprotocoldata);
                return;
            }
            Log.v(TAG, "join2Res ==> " + join2Res.toString());
            // In any other call state the result is only logged, so a late join response after the
            // call has moved on does not reach the session.
            if (mVCMgr.getCallState() == 8
                    || mVCMgr.getCallState() == 9
                    || mVCMgr.getCallState() == 6) {
                CallSession target = mVCMgr.getCurCallSession();
                if (null == target) {
                    Log.v(TAG, "JoinChannel2ResHandler return for target == null");
                    return;
                }
                if (join2Res.mReqId == target.getReqId()) {
                    Log.d(TAG, "JoinChannel2ResHandler confirm reqId");
                    target.onJoinChannelRes(join2Res);
                } else {
                    Log.e(TAG, "JoinChannel2ResHandler error join2Res.mReqId=" + join2Res.mReqId
                            + ", target.getReqId()=" + target.getReqId());

                }

            } else {
                Log.v(TAG, "CallSession return for state not correct ==> state = " + mVCMgr.getCallState());
            }
        }
    }

    /**
     * Only logs the leave-channel result. No session or call state is touched, so a failed or
     * unexpected leave has no effect beyond the log.
     */
    class LeaveChannelResHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "LeaveChannelResHandler");

            PLeaveChannelRes leaveRes = new PLeaveChannelRes();
            try {
                leaveRes.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PLeaveChannelRes failed", invalidprotocoldata);
                return;
            }
            // Masking with 0xFFFFFFFFL prints each 32-bit id as unsigned. For example, an int of
            // -1 is logged as 4294967295 instead of -1. The same idiom is used for every sid and
            // uid logged in this file.
            Log.i(TAG, "onLeaveChannelRes leaveRes uid:" + (leaveRes.mUid & 0xFFFFFFFFL)
                    + " mSid:" + (leaveRes.mSid & 0xFFFFFFFFL)
                    + " mReqid:" + (leaveRes.mReqid & 0xFFFFFFFFL));
        }
    }

    /**
     * Handles the media-server-list refresh result. It is dropped in call state 1, otherwise
     * delivered to the current session when the request id matches.
     */
    class ReGetMediaServerResHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "PReGetMediaServerRes state=" + mVCMgr.getCallState());

            PReGetMediaServerRes regetMsRes = new PReGetMediaServerRes();
            try {
                regetMsRes.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PReGetMediaServerRes failed", invalidprotocoldata);
                return;
            }
            Log.v(TAG, "regetMsRes ==> " + regetMsRes.toString());
            // Call state 1 is the only state that stops this result; every other state goes on to
            // the request-id comparison.
            if (mVCMgr.getCallState() == 1) {
                Log.v(TAG, "ReGetMediaServerResHandler return for target == null");
                return;
            }
            CallSession target = mVCMgr.getCurCallSession();
            if (regetMsRes.mReqId == target.getReqId()) {
                Log.d(TAG, "ReGetMediaServerResHandler confirm reqId");
                target.onRegetMSListRes(regetMsRes);
            } else {
                Log.e(TAG, "ReGetMediaServerResHandler error regetMsRes.mReqId=" + regetMsRes.mReqId
                        + ", target.getReqId()=" + target.getReqId());
            }
        }
    }

    /**
     * Handles the callee's answer to a start-call request that we sent. The session must exist and
     * be in session state 4 or 5. The peer must echo our source id in mCallSeqid, and the sid must
     * match. Only then are the peer's media details copied in and onStartCallRes is called with
     * the sender, the accept flag and the peer's reason.
     */
    class StartCallResHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "StartCallResHandler");

            PStartCallRes startcallRes = new PStartCallRes();
            try {
                startcallRes.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStartCallRes failed", invalidprotocoldata);
                return;
            }
            Log.v(TAG, "StartCallResHandler mPeerInfo = " + startcallRes.mPeerInfo.toString());
            Log.v(TAG, "StartCallResHandler mSid:" + (startcallRes.mSid & 0xFFFFFFFFL) + ", mDSrcId:"
                    + (startcallRes.mPeerInfo.mCallSeqid & 0xFFFFFFFFL)
                    + ", mNetworkType:" + (int) startcallRes.mPeerInfo.mNet);
            Log.d(TAG, "StartCallResHandler state=" + mVCMgr.getCallState()
                    + ", mAccept=" + startcallRes.mAccept
                    + ", dsrcId=" + startcallRes.mPeerInfo.mCallSeqid
                    + ", sid=" + (startcallRes.mSid & 0xFFFFFFFFL)
                    + ", mNetworkType=" + (int) startcallRes.mPeerInfo.mNet);
            CallSession session = mVCMgr.getCurCallSession();
            if (session == null) {
                Log.e(TAG, "StartCallResHandler session == null");
                return;
            }
            // This uses the session's own state rather than the manager's call state, unlike the
            // channel handlers above.
            int callstate = session.getCallSessionState();
            if (callstate != 5 && callstate != 4) {
                Log.e(TAG, "StartCallResHandler session state = " + callstate);
                return;
            }
            // The peer returns our own source id as its call sequence id. A mismatch means the
            // answer belongs to another call attempt, so it is dropped.
            if (startcallRes.mPeerInfo.mCallSeqid != session.mUserInfo.mSSrcId) {
                Log.e(TAG, "StartCallResHandler startcallRes.mDSrcId="
                        + startcallRes.mPeerInfo.mCallSeqid + " session.mUserInfo.mSSrcId="
                        + session.mUserInfo.mSSrcId);
                return;
            }
            if (session.mUserInfo.mSid != startcallRes.mSid) {
                Log.e(TAG, "StartCallResHandler sid not correct sid = "
                        + (session.mUserInfo.mSid & 0xFFFFFFFFL)
                        + ", remote = " + (startcallRes.mSid & 0xFFFFFFFFL));
                return;
            }
            Log.v(TAG, "StartCallResHandler session ok.");
            // With exactly one paged target, only that target's answer counts. An answer from any
            // other uid is logged and ignored.
            if (session.mUserInfo.mPagingTargetUserInfos.size() == 1
                    && startcallRes.mSrcUid != session.getCurCallSessionTargetUid()) {
                Log.e(TAG, "StartCallResHandler uid not correct inUid("
                        + (startcallRes.mSrcUid & 0xFFFFFFFFL)
                        + ") targetUid(" + (session.getCurCallSessionTargetUid() & 0xFFFFFFFFL) + ")");
                return;
            }
            // With several paged targets in session state 4, an answer from one of them removes
            // that target from the list and stops paging it, then returns without calling
            // onStartCallRes. For example, with targets 11 and 12 and an answer from 12, only 11
            // is left. A sender not in the list falls through to the normal handling below.
            if (session.mUserInfo.mPagingTargetUserInfos.size() > 1
                    && session.getCallSessionState() == 4
                    ) {
                CallUserInfo.PagingTargetUserInfo targetUserInfo = null;
                for (CallUserInfo.PagingTargetUserInfo one : session.mUserInfo.mPagingTargetUserInfos) {
                    if (one.mPagingTargetUid == startcallRes.mSrcUid) {
                        targetUserInfo = one;
                        break;
                    }
                }
                if (targetUserInfo != null) {
                    session.mUserInfo.mPagingTargetUserInfos.remove(targetUserInfo);
                    session.stopPaging(targetUserInfo);
                    return;
                }
            }
            // These fields are stored before onStartCallRes so that the session already holds the
            // peer's video size, network type and accepted call type when it reacts to the answer.
            session.mUserInfo.mRemoteW = startcallRes.mPeerInfo.mWidth;
            session.mUserInfo.mRemoteH = startcallRes.mPeerInfo.mHeight;
            session.mUserInfo.mNet = startcallRes.mPeerInfo.mNet;
            session.mUserInfo.mCallAcceptType = startcallRes.mPeerInfo.mCallType;
            session.onStartCallRes(startcallRes.mSrcUid, startcallRes.mAccept, startcallRes.mPeerInfo.mCallReason);
        }
    }

    /**
     * Handles the start-call confirmation. It requires a nonzero sid and call state 7, then
     * matches the current session either by sid or by source id.
     */
    class StartCallFirmHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "StartCallFirmHandler");

            PStartCallConfirm confirm = new PStartCallConfirm();
            // The buffer is switched to little-endian before unmarshalling. Forwarded payloads are
            // already little-endian, but a buffer passed straight from onRecvLinkdMsg keeps
            // whatever order it arrived with.
            in.order(ByteOrder.LITTLE_ENDIAN);
            try {
                confirm.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStartCallConfirm failed", invalidprotocoldata);
                return;
            }
            // A confirmation with sid 0 is rejected before any state or session check.
            if (confirm.mSid == 0) {
                Log.e(TAG, "startCallConfirm.mSid == 0");
                return;
            }

            // Outside call state 7 the confirmation is only logged. The current session is read
            // only after this gate passes.
            if (mVCMgr.getCallState() != 7) {
                Log.i(TAG, "StartCallFirmHandler session state error state = "
                        + mVCMgr.getCallState());
                return;
            }
            CallSession session = mVCMgr.getCurCallSession();
            Log.v(TAG, "startCallConfirm mSid:" + (confirm.mSid & 0xFFFFFFFFL)
                    + "mDSrcId:" + (confirm.mDSrcId & 0xFFFFFFFFL));

            // A null session means the confirmation is ignored without a log entry.
            if (session != null) {
                // The matching rule is as follows. When the peer sent no destination source id
                // (mDSrcId 0), the sid must equal the session's sid. When it sent one, only the
                // source id is compared. For example, mDSrcId 5 with a local mSSrcId of 5 is
                // accepted even if the sids differ.
                if (confirm.mDSrcId == 0
                        && session.getSid() != confirm.mSid) {
                    Log.e(TAG, "StartCallFirmAckHandler confirm.mSid="
                            + (confirm.mSid & 0xFFFFFFFFL) + " session.getSid()=" + (session.getSid() & 0xFFFFFFFFL));
                    return;
                } else if (confirm.mDSrcId != 0
                        && session.mUserInfo.mSSrcId != confirm.mDSrcId) {
                    Log.e(TAG, "StartCallFirmAckHandler confirm.mDSrcId="
                            + confirm.mDSrcId + " session.mUserInfo.mSSrcId=" + session.mUserInfo.mSSrcId);
                    return;
                }

                Log.d(TAG, "StartCallFirmHandler find session dsrcId="
                        + confirm.mDSrcId + ", sid=" + (session.getSid() & 0xFFFFFFFFL));
                session.onStartCallConfirm(confirm.mSrcUid);
            }
        }
    }

    /**
     * Handles the acknowledgement of our confirmation. The matching rules are the same as for the
     * confirmation (nonzero sid, then sid or source id), but there is no call-state gate, so it is
     * accepted in any state while a session exists.
     */
    class StartCallFirmAckHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "StartCallFirmAckHandler");

            PStartCallConfirmAck confirmAck = new PStartCallConfirmAck();
            in.order(ByteOrder.LITTLE_ENDIAN);
            try {
                confirmAck.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStartCallConfirmAck failed", invalidprotocoldata);
                return;
            }
            if (confirmAck.mSid == 0) {
                Log.e(TAG, "PStartCallConfirmAck.mSid == 0");
                return;
            }
            Log.v(TAG, "startCallConfirmAck mSid:" + (confirmAck.mSid & 0xFFFFFFFFL)
                    + " mDSrcId" + (confirmAck.mDSrcId & 0xFFFFFFFFL));
            // With no current session the acknowledgement is dropped silently.
            CallSession session = mVCMgr.getCurCallSession();
            if (session != null) {
                if (confirmAck.mDSrcId == 0
                        && session.getSid() != confirmAck.mSid) {
                    Log.e(TAG, "StartCallFirmAckHandler confirmAck.mSid="
                            + (confirmAck.mSid & 0xFFFFFFFFL) + " session.getSid()=" + (session.getSid() & 0xFFFFFFFFL));
                    return;
                } else if (confirmAck.mDSrcId != 0
                        && session.mUserInfo.mSSrcId != confirmAck.mDSrcId) {
                    Log.e(TAG, "StartCallFirmAckHandler confirm.mDSrcId="
                            + confirmAck.mDSrcId + " session.mUserInfo.mSSrcId=" + session.mUserInfo.mSSrcId);
                    return;
                }

                Log.d(TAG, "StartCallFirmAckHandler find session dsrcId="
                        + confirmAck.mDSrcId + ", sid=" + (session.getSid() & 0xFFFFFFFFL));
                session.onStartCallConfirmAck(confirmAck.mSrcUid);
            }
        }
    }

    /**
     * Handles an incoming start-call request. The third parameter carries the forward sequence
     * number, which the glare branch needs to reset the duplicate record. The request is rejected
     * if the system phone is busy, arbitrated or rejected if a local call is busy, and otherwise
     * accepted as a new session.
     */
    class OnStartCallHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int seq) {
            Log.v(TAG, "OnStartCallHandler");

            PStartCall startcall = new PStartCall();
            in.order(ByteOrder.LITTLE_ENDIAN);
            try {
                startcall.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStartCall failed", invalidprotocoldata);
                return;
            }
            // A request with sid 0 is dropped without any reply to the caller.
            if (startcall.mSid == 0) {
                Log.e(TAG, "startcall.mSid == 0");
                return;
            }
            // A busy system telephone call takes priority over every local check. The request is
            // rejected with reason 6144 and never reaches the glare arbitration below.
            if (!Utils.isSysPhoneIdle(mContext)) {
                Log.e(TAG, "OnStartCallHandler SysPhoneCall busy");
                int endReason = 6144;
                handleInvalidStartCall(startcall, endReason, ipaddr);
            } else if (YYClient.isLocalCallBusy()) {
                int endReason = 6912;
                if (mVCMgr.getCurCallSession() != null) {
                    if (mVCMgr.getCurCallSession().getCallSessionState() == 6) {
                        endReason = 7168;
                    } else if (mVCMgr.getCurCallSession().getDirection() == CallDirection.INCOMING) {
                        endReason = 6656;
                    }
                }
                // Glare handling applies only when the reason stayed at 6912 and a session exists,
                // and only when our outgoing target is the uid now calling us. The smaller source
                // id keeps its call. With local 10 and remote 20 the incoming request is dropped
                // silently. With local 30 and remote 20 our outgoing call is ended as refused, and
                // the duplicate record for this caller and seq under envelope 2340 is cleared,
                // without replying. Equal ids fall through to a rejection.
                if (endReason == 6912
                        && mVCMgr.getCurCallSession() != null) {
                    int localOutCallingUid = mVCMgr.getCurCallSession().getCurCallSessionTargetUid();
                    int localInCallingUid = startcall.mSrcUid;
                    int localSsrcId = mVCMgr.getCurCallSession().getCurCallSessionSsrcId();
                    int remoteSsrcId = startcall.mPeerInfo.mCallSeqid;
                    Log.v(TAG, "OnStartCallHandler localOut(" + (localOutCallingUid & 0xFFFFFFFFL) + ") localIn("
                            + (localInCallingUid & 0xFFFFFFFFL) + ") localSsrcId(" + localSsrcId
                            + ") remoteSsrcId(" + remoteSsrcId + ")");
                    // both sides are calling each other: the source ids decide which call survives
                    if (localOutCallingUid == localInCallingUid) {
                        if (localSsrcId < remoteSsrcId) {
                            return;
                        } else if (localSsrcId > remoteSsrcId) {
                            mVCMgr.getCurCallSession().onStartCallRes(
                                    startcall.mSrcUid, false, endReason);
                            mDupMsgCleaner.resetDuplicateMsgSeq(2340, seq, startcall.mSrcUid);
                            return;
                        }
                    }
                }
                // Every busy case not settled by the glare comparison sends a rejection carrying
                // the chosen reason.
                handleInvalidStartCall(startcall, endReason, ipaddr);
                return;
            } else {
                handleValidPStartCall(startcall, ipaddr);
            }
        }
    }

    /**
     * Handles a refusal of our start-call request. The session must be in session state 4 and its
     * sid must match. The refusal's cause is then translated into an end reason for
     * onStartCallRefused.
     */
    class StartCallRefusedHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "StartCallRefusedHandler state=" + mVCMgr.getCallState());

            PStartCallRefused refused = new PStartCallRefused();
            try {
                refused.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStartCallRefused failed", invalidprotocoldata);
                return;
            }
            Log.v(TAG, "StartCallRefusedHandler refused=" + refused.toString());

            CallSession session = mVCMgr.getCurCallSession();
            if (session == null) {
                Log.e(TAG, "StartCallRefusedHandler session == null");
                return;
            }
            int callstate = session.getCallSessionState();
            if (callstate != 4) {
                Log.e(TAG, "StartCallResHandler session state = " + callstate);
                return;
            }
            if (session.mUserInfo.mSid != refused.sid) {
                Log.e(TAG, "StartCallRefusedHandler sid not correct sid = "
                        + (session.mUserInfo.mSid & 0x00000000ffffffffL)
                        + ", remote = " + (refused.sid & 0x00000000ffffffffL));
                return;
            }

            // The cause-to-reason mapping is: cause 1 gives 25856, 3 gives 26368, 4 gives 26624
            // and 5 gives 5888. Any other cause, such as 0 or 2, keeps the default 26112.
            int endreason = 26112;
            if (refused.cause == 1) {
                endreason = 25856;
            } else if (refused.cause == 3) {
                endreason = 26368;
            } else if (refused.cause == 4) {
                endreason = 26624;
            } else if (refused.cause == 5) {
                endreason = 5888;
            }
            session.onStartCallRefused(refused.tarUid, endreason);
        }
    }

    /**
     * Handles the acknowledgement that our start-call request arrived. It needs a session in
     * session state 4 with a matching sid, and it returns silently in any other session state.
     */
    class StartCallAckHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int seq) {
            Log.v(TAG, "StartCallAckHandler state=" + mVCMgr.getCallState());

            PStartCallAck ack = new PStartCallAck();
            try {
                ack.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStartCallAck failed", invalidprotocoldata);
                return;
            }

            Log.v(TAG, "StartCallAckHandler ack=" + ack.toString());

            CallSession session = mVCMgr.getCurCallSession();
            if (session == null) {
                Log.e(TAG, "StartCallAckHandler session == null");
                return;
            }
            int callstate = session.getCallSessionState();
            if (callstate != 4) {
                return;
            }
            if (session.mUserInfo.mSid != ack.mSid) {
                Log.e(TAG, "StartCallAckHandler sid not correct sid = "
                        + (session.mUserInfo.mSid & 0x00000000ffffffffL)
                        + ", remote = " + (ack.mSid & 0x00000000ffffffffL));
                return;
            }
            session.onStartCallAck();
            // This runs only after the session has accepted the ack. It clears the duplicate
            // record held under envelope 2596 for this seq and the ack's sender, using the third
            // handler argument, which is the forward seq.
            mDupMsgCleaner.resetDuplicateMsgSeq(2596, seq, ack.mSrcUid);
        }
    }

    /**
     * Handles the contract acknowledgement. It is accepted only in call state 6 and uses the same
     * sid-or-source-id match as the confirmation handlers.
     */
    class ContractAckHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "ContractAckHandler");

            PContractAck ack = new PContractAck();
            try {
                ack.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PContractAck failed", invalidprotocoldata);
                return;
            }
            Log.v(TAG, "ContractAckHandler ack.mSid:" + (ack.mSid & 0xFFFFFFFFL)
                    + " ack.mDSrcId" + (ack.mDSrcId & 0xFFFFFFFFL));
            if (mVCMgr.getCallState() != 6) {
                Log.e(TAG, "ContractAckHandler session state error state = "
                        + mVCMgr.getCallState());
                return;
            }
            CallSession session = mVCMgr.getCurCallSession();
            // When mDSrcId is 0 the sid must match; otherwise only the source id is compared, and
            // the sid is then not checked.
            if (ack.mDSrcId == 0
                    && session.getSid() != ack.mSid) {
                Log.e(TAG, "ContractAckHandler ack.mSid=" + (ack.mSid & 0xFFFFFFFFL)
                        + " session.getSid()=" + (session.getSid() & 0xFFFFFFFFL));
                return;
            } else if (ack.mDSrcId != 0
                    && ack.mDSrcId != session.mUserInfo.mSSrcId) {
                Log.e(TAG, "ContractAckHandler ack.mDSrcId=" + ack.mDSrcId
                        + " session.mUserInfo.mSSrcId=" + session.mUserInfo.mSSrcId);
                return;
            }
            session.onPContractAck(ack);
        }
    }

    /**
     * Handles the alerting message from a called peer, which is expected only in call state 4.
     * Out-of-state or mismatched alerts are answered through handleInvalidPAlerting. An accepted
     * alert copies the peer's media details into the session and narrows paging to the answering
     * target.
     */
    class AlertingHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "AlertingHandler");

            PAlerting alerting = new PAlerting();
            try {
                alerting.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PAlerting failed", invalidprotocoldata);
                return;
            }
            Log.d(TAG, "AlertingHandler SSrc:" + (alerting.mSSrcId & 0XFFFFFFFFL)
                    + " DSrc:" + (alerting.mDSrcId & 0XFFFFFFFFL)
                    + " DecoderCfg:" + alerting.mDecoderCfg
                    + " Platform:" + (alerting.mPlatform & 0XFFFFFFFFL)
                    + " RemoteRtt:" + alerting.mRemoteRTT
                    + " sid:" + (alerting.mSid & 0XFFFFFFFFL));
            // 6912 is the reason used for every rejection below, except for the out-of-state case
            // where the alert names our own current source id.
            int reason = 6912;
            // Outside state 4, a reply is sent only when a current session exists. When the
            // alert's destination source id equals that session's source id, the reason becomes
            // 11008. With no session the alert is dropped silently.
            if (mVCMgr.getCallState() != 4) {
                Log.e(TAG, "AlertingHandler session state error state = "
                        + mVCMgr.getCallState());
                if (mVCMgr.getCurCallSession() != null) {
                    if (alerting.mDSrcId == mVCMgr.getCurCallSession().getCurCallSessionSsrcId()) {
                        reason = 11008;
                    }
                    handleInvalidPAlerting(alerting.mSrcUid, alerting.mSid,
                            alerting.mDSrcId, alerting.mSSrcId, reason);
                }
                return;
            }
            // In state 4 the session is not null-checked here; the code relies on state 4 implying
            // a current session.
            CallSession session = mVCMgr.getCurCallSession();
            // match by source ids when both are set, otherwise by sid
            if (alerting.mSSrcId != 0 && alerting.mDSrcId != 0) {
                // When both source ids are present, the alert must name our source id as its
                // destination. The sid is not compared in this branch.
                if (alerting.mDSrcId != session.mUserInfo.mSSrcId) {
                    Log.e(TAG, "AlertingHandler alerting.mDSrcId=" + alerting.mDSrcId
                            + " session.mUserInfo.mSSrcId=" + session.mUserInfo.mSSrcId);
                    handleInvalidPAlerting(alerting.mSrcUid, alerting.mSid,
                        alerting.mDSrcId, alerting.mSSrcId, reason);
                    return;
                }
            } else {
                // When either source id is 0, the sid alone decides whether the alert belongs to
                // this session.
                if (session.getSid() != alerting.mSid) {
                    Log.e(TAG, "AlertingHandler alerting.mSid=" + (alerting.mSid & 0XFFFFFFFFL)
                            + " alerting.mSSrcId=" + alerting.mSSrcId
                            + " alerting.mDSrcId=" + alerting.mDSrcId);
                    handleInvalidPAlerting(alerting.mSrcUid, alerting.mSid,
                        alerting.mDSrcId, alerting.mSSrcId, reason);
                    return;
                }
            }

            Log.d(TAG, "AlertingHandler confirm find session");
            // The matching paging entry is looked up before the list is cleared. After the clear
            // it would be gone, and only the answering target could not be re-added.
            CallUserInfo.PagingTargetUserInfo acceptPagingInfo = null;
            for (CallUserInfo.PagingTargetUserInfo one : session.mUserInfo.mPagingTargetUserInfos) {
                if (one.mPagingTargetUid == alerting.mSrcUid) {
                    acceptPagingInfo = one;
                    break;
                }
            }
            // The peer's own source id becomes our destination id. Later handlers use this when
            // comparing ids.
            session.mUserInfo.mDSrcId = alerting.mSSrcId;
            session.mUserInfo.mDecoderCfg = alerting.mDecoderCfg;
            session.mUserInfo.mPlatform = alerting.mPlatform;
            session.mUserInfo.mTargetUid = alerting.mSrcUid;
            session.mUserInfo.mUVersion = alerting.mUVersion;
            session.mUserInfo.mNet = alerting.mNet;
            session.mUserInfo.mRemoteRTT = alerting.mRemoteRTT;
            // After this step the paging list holds only the target that answered. If the sender
            // was not among the paged targets, the list is left empty.
            session.mUserInfo.mPagingTargetUserInfos.clear();
            if (acceptPagingInfo != null) {
                session.mUserInfo.mPagingTargetUserInfos.add(acceptPagingInfo);
            }
            session.mUserInfo.mMediaFeatureMask = alerting.mMediaFeatureMask;
            session.onPAlertingNeedConfirm(alerting.mSrcUid);
        }
    }

    /**
     * Handles an info exchange from the peer. It is accepted whenever a session exists outside
     * session states 10 and 1, with no sid or source-id matching.
     */
    class ExChangeInfoHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "ExChangeInfoHandler");

            PExChangeInfo info = new PExChangeInfo();
            try {
                info.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PExChangeInfo failed", invalidprotocoldata);
                return;
            }

            Log.d(TAG, "ExChangeInfoHandler state=" + mVCMgr.getCallState());
            CallSession session = mVCMgr.getCurCallSession();
            if (session == null || session.getCallSessionState() == 10
                    || session.getCallSessionState() == 1) {
                Log.e(TAG, "ExChangeInfoHandler not find session");
                return;
            }
            session.onExChangeInfo(info.mSrcUid, info.mExChangeInfo);
        }
    }

    /**
     * Handles the acknowledgement of our info exchange. The session-state rule is the same as for
     * the exchange itself, and the sender uid is passed on unchecked.
     */
    class ExChangeInfoAckHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "ExChangeInfoAckHandler");

            PExChangeInfoAck ack = new PExChangeInfoAck();
            try {
                ack.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PExChangeInfoAck failed", invalidprotocoldata);
                return;
            }

            Log.d(TAG, "ExChangeInfoAckHandler state=" + mVCMgr.getCallState());
            CallSession session = mVCMgr.getCurCallSession();
            if (session == null || session.getCallSessionState() == 10
                    || session.getCallSessionState() == 1) {
                Log.e(TAG, "ExChangeInfoHandler not find session");
                return;
            }
            session.onExChangeInfoAck(ack.mSrcUid);
        }
    }

    /**
     * Handles a connection check from the peer. Session states 10, 1 and 6 are excluded. The peer
     * must name our source id as its destination; the sid is logged but not compared.
     */
    class CheckConnectionHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "CheckConnectionHandler");

            PCheckConnection info = new PCheckConnection();
            try {
                info.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PCheckConnection failed", invalidprotocoldata);
                return;
            }

            Log.d(TAG, "CheckConnectionHandler state=" + mVCMgr.getCallState()
                    + ", dsrcid=" + info.mDSrcId + ", sid=" + (info.mSid & 0xFFFFFFFFL));
            CallSession session = mVCMgr.getCurCallSession();
            if (session == null || session.getCallSessionState() == 10
                    || session.getCallSessionState() == 1
                    || session.getCallSessionState() == 6) {
                Log.e(TAG, "CheckConnectionHandler not find session");
                return;
            }
            // This is a strict source-id comparison with no sid fallback, so a check carrying
            // mDSrcId 0 is accepted only if our own source id is also 0.
            if (info.mDSrcId != session.mUserInfo.mSSrcId) {
                Log.e(TAG, "CheckConnectionHandler ssrcId not correct info.mDSrcId="
                        + info.mDSrcId + " local mSSrcId=" + session.mUserInfo.mSSrcId);
                return;
            }
            Log.d(TAG, "CheckConnectionHandler confirm find session");
            session.onCheckConnection();
        }
    }

    /**
     * Handles the answer to our connection check. The state rules and the destination source-id
     * match are the same as for the incoming check.
     */
    class CheckConnectionAckHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "CheckConnectionAckHandler");

            PCheckConnectionAck ack = new PCheckConnectionAck();
            try {
                ack.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PCheckConnectionAck failed", invalidprotocoldata);
                return;
            }

            Log.d(TAG, "CheckConnectionAckHandler state=" + mVCMgr.getCallState()
                    + ", dsrcid=" + ack.mDSrcId + ", sid=" + (ack.mSid & 0xFFFFFFFFL));
            CallSession session = mVCMgr.getCurCallSession();
            if (session == null || session.getCallSessionState() == 10
                    || session.getCallSessionState() == 1
                    || session.getCallSessionState() == 6) {
                Log.e(TAG, "ExChangeInfoHandler not find session");
                return;
            }
            if (ack.mDSrcId != session.mUserInfo.mSSrcId) {
                Log.e(TAG, "CheckConnectionAckHandler ssrcId not correct info.mDSrcId="
                        + ack.mDSrcId + " local mSSrcId=" + session.mUserInfo.mSSrcId);
                return;
            }
            Log.d(TAG, "CheckConnectionAckHandler confirm find session");
            session.onCheckConnectionAck();
        }
    }

    /**
     * Handles the peer's request to stop the call. The session must be alive (not session state 1
     * or 10) and is matched by sid when mDSrcId is 0, otherwise by source id. The peer's error
     * reason is passed on unchanged.
     */
    class StopCallHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "StopCallHandler");
            PStopCall stopcall = new PStopCall();
            try {
                stopcall.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStopCall failed", invalidprotocoldata);
                return;
            }
            Log.d(TAG, "StopCallHandler state=" + mVCMgr.getCallState() + ", reason="
                    + (int) stopcall.mErrorReason + ", dsrcId=" + (stopcall.mDSrcId & 0xFFFFFFFFL)
                    + ", sid=" + (stopcall.mSid & 0xFFFFFFFFL));
            CallSession session = mVCMgr.getCurCallSession();
            if (session == null
                    || session.getCallSessionState() == 1
                    || session.getCallSessionState() == 10) {
                Log.e(TAG, "StopCallHandler session not alive state = " + mVCMgr.getCallState());
                return;
            }
            // When mDSrcId is nonzero the sid is ignored, so a stop naming our source id ends the
            // call even under a different sid.
            if (stopcall.mDSrcId == 0
                    && session.getSid() != stopcall.mSid) {
                Log.e(TAG, "StopCallHandler stopcall.mSid="
                        + (stopcall.mSid & 0xFFFFFFFFL) + " session.getSid()=" + (session.getSid() & 0xFFFFFFFFL));
                return;
            } else if (stopcall.mDSrcId != 0
                    && stopcall.mDSrcId != session.mUserInfo.mSSrcId) {
                Log.e(TAG, "StopCallHandler stopcall.mDSrcId=" + stopcall.mDSrcId
                        + " session.mUserInfo.mSSrcId=" + session.mUserInfo.mSSrcId);
                return;
            }

            Log.d(TAG, "StopCallHandler confirm find session");
            session.onStopCall(stopcall.mSrcUid, stopcall.mErrorReason);
        }
    }

    /**
     * Handles the acknowledgement of our stop request. It is matched against the manager's
     * previous session, not the current one, because a new call may already be current by the time
     * the ack arrives.
     */
    class StopCallAckHandler implements OnCallMsgHandle {
        @Override
        public void onMessageHandle(ByteBuffer in, String ipaddr, int size) {
            Log.v(TAG, "StopCallAckHandler");

            PStopCallAck stopcallAck = new PStopCallAck();
            try {
                stopcallAck.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PStopCallAck failed", invalidprotocoldata);
                return;
            }
            CallSession session = mVCMgr.getPreCallSession();

            // A missing previous session is logged with sid 0 and then dropped by the check below.
            int prevSid = (session == null) ? 0 : session.getSid();
            Log.v(TAG, "StopCallAckHandler mSid:" + (stopcallAck.mSid & 0xFFFFFFFFL)
                    + " mDSrcId:" + (stopcallAck.mDSrcId & 0xFFFFFFFFL)
                    + " prev mSid:" + (prevSid & 0XFFFFFFFFL));
            // Only the sid is compared here; source ids play no part in matching a stop
            // acknowledgement.
            if (session == null
                    || prevSid != stopcallAck.mSid) {
                return;
            }
            // The acknowledgement is delivered before release, so the session can still act on it
            // before it frees its resources.
            session.onStopCallAck();
            session.release();
        }
    }

    /**
     * Registers one handler object per inner uri; a later put with the same key would replace the
     * earlier one. It then creates the duplicate cleaner with checks for the two envelope uris,
     * each configured with 100.
     */
    private void init() {
        mCallMsgHandlerMap.put(4808, new RequestChannel2ResHandler());
        mCallMsgHandlerMap.put(1224, new JoinChannel2ResHandler());
        mCallMsgHandlerMap.put(1736, new LeaveChannelResHandler());
        mCallMsgHandlerMap.put(6088, new OnStartCallHandler());
        mCallMsgHandlerMap.put(6600, new StartCallResHandler());
        mCallMsgHandlerMap.put(8648, new StartCallFirmHandler());
        mCallMsgHandlerMap.put(8904, new StartCallFirmAckHandler());
        mCallMsgHandlerMap.put(6344, new StopCallHandler());
        mCallMsgHandlerMap.put(7112, new AlertingHandler());
        mCallMsgHandlerMap.put(7368, new ContractAckHandler());
        mCallMsgHandlerMap.put(8136, new ExChangeInfoHandler());
        mCallMsgHandlerMap.put(8392, new ExChangeInfoAckHandler());
        mCallMsgHandlerMap.put(5832, new ReGetMediaServerResHandler());
        mCallMsgHandlerMap.put(9160, new StopCallAckHandler());
        mCallMsgHandlerMap.put(9416, new CheckConnectionHandler());
        mCallMsgHandlerMap.put(9672, new CheckConnectionAckHandler());
        mCallMsgHandlerMap.put(11720, new StartCallRefusedHandler());
        mCallMsgHandlerMap.put(11976, new StartCallAckHandler());
        mDupMsgCleaner = new DuplicateCleaner();
        mDupMsgCleaner.addDuplicateCheck(2340, 100);
        mDupMsgCleaner.addDuplicateCheck(2596, 100);
    }

    /**
     * The constructor needs the CallManager before init, because handlers reach it through mVCMgr
     * only when messages arrive. Nothing is dispatched during construction.
     */
    public CallMsgHandler(Context context, CallManager mgr) {
        mContext = context;
        mVCMgr = mgr;
        init();
    }

    /**
     * Entry point for every linkd call message. For envelopes 2340 and 2596 it swaps the uri and
     * buffer for the inner ones; any other uri is dispatched with its own buffer, seq 0 and uid 0.
     * After the sequence and duplicate checks, exactly one handler is called at most.
     */
    public void onRecvLinkdMsg(int uri, ByteBuffer in) {
        Log.v(TAG, "onRecvLinkdMsg");
        int new_uri = uri;
        ByteBuffer newin = in;
        // These defaults hold for messages that are not forwarded. seq and uid stay 0, and ipaddr
        // is never filled in here, so every handler receives it as initialised.
        int seq = 0;
        String ipaddr = "";
        int uid = 0;
        // Advances the position of in past the protocol header, so the envelope unmarshal below
        // starts at the body.
        IProtoHelper.skipHeader(in);
        if (uri == 2340) {
            PCS_ForwardToPeer forward = new PCS_ForwardToPeer();
            try {
                forward.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PCS_ForwardToPeer failed", invalidprotocoldata);
                return;
            }
            new_uri = forward.mUouri;
            // When the payload is missing or no handler exists for the inner uri, in is rewound to
            // position 0. This undoes the header skip and envelope read before returning without
            // dispatch.
            if (forward.mPacketData == null
                    || mCallMsgHandlerMap.indexOfKey(new_uri) < 0) {
                ((Buffer) in).rewind();
                return;
            }
            // The inner payload is wrapped in its own little-endian buffer. Handlers therefore
            // read from position 0 of the forwarded bytes, not from the envelope buffer.
            ByteBuffer buf = ByteBuffer.wrap(forward.mPacketData);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            newin = buf;
            seq = forward.mForwardInfo.mSeqId;
            uid = forward.mForwardInfo.mSenderUid;

            // Inner uris 8136 and 9160 skip the sequence check entirely. For the other uris a
            // failed check drops the message, and a start-call request (6088) is additionally
            // answered through handleInValidStartCall.
            if (new_uri != 8136
                    && new_uri != 9160
                    && !isValidSeq(seq, forward.mForwardInfo.mSenderUid, new_uri)) {
                if (new_uri == 6088) {
                    handleInValidStartCall(newin, ipaddr);
                }
                return;
            }
        } else if (uri == 2596) {
            PCS_ForwardToPeerRes forward = new PCS_ForwardToPeerRes();
            try {
                forward.unmarshall(in);
            } catch (InvalidProtocolData invalidprotocoldata) {
                Log.w(TAG, "unmarshal PCS_ForwardToPeerRes failed", invalidprotocoldata);
                return;
            }
            // Same unwrapping as for 2340, but every inner uri goes through the sequence check,
            // and a failure just drops the message.
            new_uri = forward.mUouri;
            if (forward.mPacketData == null
                    || mCallMsgHandlerMap.indexOfKey(new_uri) < 0) {
                ((Buffer) in).rewind();
                return;
            }
            ByteBuffer buf = ByteBuffer.wrap(forward.mPacketData);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            newin = buf;
            seq = forward.mForwardInfo.mSeqId;
            uid = forward.mForwardInfo.mSenderUid;
            if (!isValidSeq(seq, forward.mForwardInfo.mSenderUid, new_uri)) {
                return;
            }
        }
        Log.v(TAG, "onRecvLinkdMsg userUri:" + new_uri + " seq:" + seq
                + " uid:" + (uid & 0xFFFFFFFFL));
        // The duplicate check is keyed by the outer uri together with seq and sender uid. Only
        // 2340 and 2596 were registered in init, and non-forwarded messages reach it with seq 0
        // and uid 0.
        if (mDupMsgCleaner.isDuplicateMsg(uri, seq, uid)) {
            Log.v(TAG, "onRecvLinkdMsg recv duplicate msg");
            return;
        }
        OnCallMsgHandle handler = mCallMsgHandlerMap.get(new_uri);
        if (handler == null) {
            Log.e(TAG, "onRecvLinkdMsg userUri error");
            return;
        }
        // The third argument is the forward seq, not a size. Handlers that name it size do not use
        // it; the start-call and start-call-ack handlers use it to reset duplicate records.
        handler.onMessageHandle(newin, ipaddr, seq);
    }

    /**
     * Records a positive seq for the sender and rejects only a start-call request (6088) whose seq
     * the cleaner refuses. Any other uri passes even when the cleaner refuses its seq. A seq of 0
     * or below resets the sender's maximum seq and passes. For example, seq 0 resets and returns
     * true, and seq 5 for uri 7112 returns true even if addSeqByUid returned false.
     */
    public boolean isValidSeq(int seq, int senderUid, int uri) {
        if (seq > 0) {
            boolean isValidSeq = mDupMsgCleaner.addSeqByUid(senderUid, seq);
            if (!isValidSeq && uri == 6088) {
                Log.e(TAG, "onRecvLinkdMsg but not isValidSeq");
                return false;
            }
        } else {
            mDupMsgCleaner.resetMaxSeqByUid(senderUid);
        }
        return true;
    }

    /**
     * Builds the local view of an accepted incoming call from the request and the peer info. It
     * makes that the current session, then starts it. The session is created with a fresh request
     * id from the manager.
     */
    private void handleValidPStartCall(PStartCall startcall, String inSrcIp) {
        CallUserInfo userinfo = new CallUserInfo(mVCMgr.getUid());
        userinfo.mTargetUid = startcall.mSrcUid;
        userinfo.mSid = startcall.mSid;
        userinfo.mRemoteIsBuddy = true;
        // When media server info is present, the list is always created, but it keeps the entry
        // only if its mSrcId equals our own uid; otherwise the list stays empty. Without any info,
        // msInfos keeps whatever CallUserInfo starts with.
        if (startcall.mMsInfo != null) {
            userinfo.msInfos = new ArrayList<>();
            if (startcall.mMsInfo.mSrcId == mVCMgr.getUid()) {
                userinfo.msInfos.add(startcall.mMsInfo);
            }
            Log.v(TAG, "OnStartCallHandler remote MsInfo:" + startcall.mMsInfo.toString());
        }
        PeerInfo extras = startcall.mPeerInfo;
        userinfo.mRemoteW = extras.mWidth;
        userinfo.mRemoteH = extras.mHeight;
        userinfo.mNet = extras.mNet;
        userinfo.mDecoderCfg = extras.mDecoderCfg;
        userinfo.mPlatform = extras.mPlatform;
        userinfo.mDSrcId = extras.mCallSeqid;
        userinfo.mUVersion = extras.mUVersion;
        userinfo.mInitCallType = extras.mInitCallType;
        // The two extern-info entries are read by key from the peer info map and are kept for the
        // missed-call notice that an invalid start call sends.
        userinfo.mCallerExtras = extras.mExternInfo.get(PeerInfo.KEY_EXTERN_INFO_MIUI_1);
        userinfo.mCallerExternInfo = extras.mExternInfo.get(PeerInfo.KEY_EXTERN_INFO_MIUI_2);
        userinfo.mMediaFeatureMask = extras.mMediaFeatureMask;

        Log.d(TAG, "handleValidPStartCall mDSrcId=" + (userinfo.mDSrcId & 0XFFFFFFFFL));

        Log.v(TAG, "OnStartCallHandler userinfo.mDecoderCfg:"
                + userinfo.mDecoderCfg + " userinfo.mDSrcId:"
                + (userinfo.mDSrcId & 0XFFFFFFFFL) + " mNet:" + userinfo.mNet
                + " userinfo.mPlatform:" + (userinfo.mPlatform & 0xFFFFFFFFL));
        // Bit value 2 of mFlag selects the call type. mFlag 3 gives call type 2, while mFlag 1 or
        // 0 gives call type 0. No other bit affects the type.
        int videoflag = (startcall.mFlag & 2);

        userinfo.mCallType = videoflag == 0 ? 0 : 2;

        Log.v(TAG, "startcall.mFlag:" + (int) startcall.mFlag + " userinfo.mCallType:" + userinfo.mCallType);

        // The locks are taken before the session exists, so they are already held when onStartCall
        // begins.
        mVCMgr.lockWiFiAndCpu();

        CallSession session = new CallSession(mVCMgr, userinfo, mVCMgr.getReqId());
        session.setSid(userinfo.mSid);
        // The session becomes current before onStartCall, so later handlers find it through
        // getCurCallSession and match replies against its sid and source ids.
        mVCMgr.setCurCallSession(session);
        session.onStartCall();
    }

    /**
     * Used when a forwarded start-call request fails the sequence check. It decodes the raw
     * payload itself, forcing little-endian, because the request has not gone through
     * OnStartCallHandler.
     */
    private void handleInValidStartCall(ByteBuffer in, String inSrcIp) {
        PStartCall startcall = new PStartCall();
        in.order(ByteOrder.LITTLE_ENDIAN);
        try {
            startcall.unmarshall(in);
        } catch (InvalidProtocolData invalidprotocoldata) {
            Log.w(TAG, "unmarshal PStartCall failed", invalidprotocoldata);
            return;
        }
        // When a local call is busy and the current session has a nonzero destination source id, a
        // request with that same id from that same target uid is taken as one already handled, and
        // no second rejection is sent.
        if (YYClient.isLocalCallBusy() && mVCMgr.getCurCallSession() != null) {
            int curCallingDrscId = mVCMgr.getCurCallSession().getCurCallSessionDsrcId();
            int curCallingTargetUid = mVCMgr.getCurCallSession().getCurCallSessionTargetUid();
            int inRemoteDrscId = startcall.mPeerInfo.mCallSeqid;
            int inRemoteUid = startcall.mSrcUid;
            if (curCallingDrscId != 0
                    && curCallingDrscId == inRemoteDrscId
                    && curCallingTargetUid == inRemoteUid) {
                Log.e(TAG, "ignore handleInValidStartCall for has handled the same pStartCall.");
                return;
            }
        }
        // Every other case is rejected with reason 6912, the same reason used for a busy local
        // call.
        handleInvalidStartCall(startcall, 6912, inSrcIp);
    }

    /**
     * Answers a rejected alert through a short-lived session that is never made current. The third
     * argument is stored as our source id and the fourth as our destination id. Callers pass the
     * alert's destination id, then its source id, so the ids are mirrored into our point of view.
     */
    private void handleInvalidPAlerting(int srcUid, int sid, int ssrcId, int dsrcId, int endReason) {
        Log.i(TAG, "handleInvalidPAlerting endReason=" + (endReason));
        CallUserInfo userinfo = new CallUserInfo(mVCMgr.getUid());
        userinfo.mTargetUid = srcUid;
        userinfo.mSid = sid;

        userinfo.mDSrcId = dsrcId;
        userinfo.mSSrcId = ssrcId;
        CallSession session = new CallSession(mVCMgr, userinfo, mVCMgr.getReqId());
        session.setSid(userinfo.mSid);
        session.onInvalidPAlerting(endReason);
    }

    /**
     * Rejects an incoming request through a short-lived session that is never made current, then
     * notifies the manager of a missed call and sends call statistics.
     */
    private void handleInvalidStartCall(PStartCall startcall, int endReason, String inSrcIp) {
        Log.i(TAG, "handleInvalidStartCall endReason=" + (endReason));
        CallUserInfo userinfo = new CallUserInfo(mVCMgr.getUid());
        userinfo.mTargetUid = startcall.mSrcUid;
        userinfo.mSid = startcall.mSid;

        PeerInfo extras = startcall.mPeerInfo;
        userinfo.mDSrcId = extras.mCallSeqid;
        userinfo.mCallerExtras = extras.mExternInfo.get(PeerInfo.KEY_EXTERN_INFO_MIUI_1);
        userinfo.mCallerExternInfo = extras.mExternInfo.get(PeerInfo.KEY_EXTERN_INFO_MIUI_2);

        // A fresh request id is drawn even for this session, which exists only to send the
        // rejection.
        CallSession session = new CallSession(mVCMgr, userinfo, mVCMgr.getReqId());
        session.setSid(userinfo.mSid);
        // The end reason and source id are set on the manager only for the duration of
        // onInvalidStartCall. Afterwards they are put back to 5632 and 0, so this rejected call
        // does not leave its values behind for the current session.
        mVCMgr.setCallEndReason(endReason);
        mVCMgr.setSrcId(extras.mCallSeqid);
        Log.d(TAG, "handleInvalidStartCall endReason=" + (endReason & 0XFFFFFFFFL) + ", DssrcId=" + (extras.mCallSeqid & 0XFFFFFFFFL));
        session.onInvalidStartCall(endReason);
        mVCMgr.setCallEndReason(5632);
        mVCMgr.setSrcId(0);
        // Every reason except 5888 produces a missed-call notice carrying the caller's uid, sid,
        // source id and the two extern-info entries.
        if (endReason != 5888) {
            mVCMgr.notifyMissCall(startcall.mSrcUid, startcall.mSid, userinfo.mDSrcId,
                    userinfo.mCallerExtras, userinfo.mCallerExternInfo);
        }
        // Call statistics are sent after every rejection, whether or not a missed-call notice went
        // out.
        mVCMgr.sendCallStatForInvalidIncomingCall(userinfo.mSid, 3584);
    }

    /**
     * Every handler receives the payload positioned at its message body, the ipaddr value from
     * onRecvLinkdMsg, and the forward seq, which is 0 for messages that were not forwarded.
     */
    interface OnCallMsgHandle {
        public void onMessageHandle(ByteBuffer in, String ipaddr, int seq);
    }


}
