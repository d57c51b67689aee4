/*
 * Stand-in for a second user of the service (test scope): registered and online on the stand-in
 * server from its start, so that one app has someone to see online and to call. It plays a
 * client's side of the call set-up that peers exchange through the server (PCS_ForwardToPeer):
 * called, it alerts, then accepts after ringing a while; calling, it confirms the app's alerting,
 * probes the connection each second until the app answers and acknowledges its answer; a
 * PStopCall from either side ends the call.
 */
package com.yy.sdk.standin;

import com.yy.sdk.call.CallManager;
import com.yy.sdk.online.PTransparentMsg;
import com.yy.sdk.online.PTransparentMsgAck;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.call.PAlerting;
import com.yy.sdk.proto.call.PCheckConnection;
import com.yy.sdk.proto.call.PCheckConnectionAck;
import com.yy.sdk.proto.call.PContractAck;
import com.yy.sdk.proto.call.PExChangeInfo;
import com.yy.sdk.proto.call.PExChangeInfoAck;
import com.yy.sdk.proto.call.PStartCall;
import com.yy.sdk.proto.call.PStartCallConfirm;
import com.yy.sdk.proto.call.PStartCallConfirmAck;
import com.yy.sdk.proto.call.PStartCallRes;
import com.yy.sdk.proto.call.PStopCall;
import com.yy.sdk.proto.call.PStopCallAck;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.proto.linkd.CImForwardInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.protocol.ClientVerUtil;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class StandInPeer implements StandInServer.Endpoint {
    /** How long the peer rings before it answers a call. */
    static final long ANSWER_DELAY_MS = 1000;
    /** How often a caller probes its callee until the call is answered, as the SDK's caller does. */
    static final long CHECK_INTERVAL_MS = 1000;
    /** The end reason a user's hang-up sends. */
    static final short HANGUP_REASON = 5632;
    private static final int NO_CALL = 0;

    private final StandInServer mServer;
    final StandInServer.Account mAccount;
    private final Timer mTimer = new Timer("standin-peer", true);
    private final Random mRandom = new Random();
    private int mSeq;

    // the current call, mSid NO_CALL when there is none
    private int mSid = NO_CALL;
    private int mRemoteUid;
    private int mSSrcId;
    private int mDSrcId;
    private int mCallType;
    private TimerTask mCheck;

    StandInPeer(StandInServer server, StandInServer.Account account) {
        mServer = server;
        mAccount = account;
    }

    @Override
    public void deliver(int uri, Marshallable msg) {
        if (uri != IProtoHelper.PCS_ForwardToPeerURI) {
            return;
        }
        PCS_ForwardToPeer fwd = (PCS_ForwardToPeer) msg;
        if (fwd.mPacketData == null) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(fwd.mPacketData).order(ByteOrder.LITTLE_ENDIAN);
        try {
            handle(fwd.mForwardInfo.mSenderUid, fwd.mUouri, in);
        } catch (Exception e) {
            // a message that does not parse is dropped
        }
    }

    private synchronized void handle(int from, int uri, ByteBuffer in) throws Exception {
        switch (uri) {
            case IProtoHelper.PStartCallURI: {
                PStartCall start = new PStartCall();
                start.unmarshall(in);
                if (mSid != NO_CALL && mSid != start.mSid) {
                    // busy: refuse, as a callee in another call does
                    PStartCallRes res = new PStartCallRes();
                    res.mSrcUid = mAccount.uid;
                    res.mSid = start.mSid;
                    res.mAccept = false;
                    res.mPeerInfo = peerInfo(start.mPeerInfo.mCallSeqid, start.mPeerInfo.mCallType);
                    send(from, IProtoHelper.PStartCallResURI, res);
                    return;
                }
                mSid = start.mSid;
                mRemoteUid = from;
                mDSrcId = start.mPeerInfo.mCallSeqid;
                mSSrcId = newSsrc();
                mCallType = (start.mFlag & 2) != 0 ? 2 : 0;
                PAlerting alerting = new PAlerting();
                alerting.mSrcUid = mAccount.uid;
                alerting.mSid = mSid;
                alerting.mSSrcId = mSSrcId;
                alerting.mDSrcId = mDSrcId;
                alerting.mPlatform = ClientVerUtil.getPlatform(mAccount.clientVer);
                alerting.mUVersion = mAccount.clientVer;
                alerting.mNet = (byte) ClientVerUtil.getNetType(mAccount.clientVer);
                send(from, IProtoHelper.PAlertingURI, alerting);
                break;
            }
            case IProtoHelper.PStartCallConfirmURI: {
                PStartCallConfirm confirm = new PStartCallConfirm();
                confirm.unmarshall(in);
                if (confirm.mSid != mSid) {
                    return;
                }
                PStartCallConfirmAck ack = new PStartCallConfirmAck();
                ack.mSrcUid = mAccount.uid;
                ack.mSid = mSid;
                ack.mDSrcId = mDSrcId;
                send(from, IProtoHelper.PStartCallConfirmAckURI, ack);
                final int sid = mSid;
                // The peer accepts every call that reaches this point, ANSWER_DELAY_MS after
                // confirming the app's alerting, with no user to decide; a person on a real client
                // may decline or let the call ring out, but here only a PStopCall or a hang-up
                // within that second stops the answer, because answer() drops it once the call's
                // sid has changed.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        answer(sid);
                    }
                }, ANSWER_DELAY_MS);
                break;
            }
            case IProtoHelper.PAlertingURI: {
                PAlerting alerting = new PAlerting();
                alerting.unmarshall(in);
                if (alerting.mSid != mSid) {
                    return;
                }
                mDSrcId = alerting.mSSrcId;
                PStartCallConfirm confirm = new PStartCallConfirm();
                confirm.mSrcUid = mAccount.uid;
                confirm.mSid = mSid;
                confirm.mDSrcId = mDSrcId;
                send(from, IProtoHelper.PStartCallConfirmURI, confirm);
                break;
            }
            case IProtoHelper.PStartCallResURI: {
                PStartCallRes res = new PStartCallRes();
                res.unmarshall(in);
                if (res.mSid != mSid) {
                    return;
                }
                stopCheck();
                if (res.mAccept) {
                    PContractAck ack = new PContractAck();
                    ack.mAckUri = IProtoHelper.PStartCallResURI;
                    ack.mSrcUid = mAccount.uid;
                    ack.mSid = mSid;
                    ack.mDSrcId = mDSrcId;
                    send(from, IProtoHelper.PContractAckURI, ack);
                } else {
                    mSid = NO_CALL;
                }
                break;
            }
            case IProtoHelper.PStopCallURI: {
                PStopCall stop = new PStopCall();
                stop.unmarshall(in);
                PStopCallAck ack = new PStopCallAck();
                ack.mSrcUid = mAccount.uid;
                ack.mSid = stop.mSid;
                ack.mDSrcId = stop.mSid == mSid ? mDSrcId : 0;
                send(from, IProtoHelper.PStopCallAckURI, ack);
                if (stop.mSid == mSid) {
                    mSid = NO_CALL;
                    stopCheck();
                }
                break;
            }
            case IProtoHelper.PCheckConnectionURI: {
                PCheckConnectionAck ack = new PCheckConnectionAck();
                ack.mSrcUid = mAccount.uid;
                ack.mSid = mSid;
                ack.mDSrcId = mDSrcId;
                send(from, IProtoHelper.PCheckConnectionAckURI, ack);
                break;
            }
            case IProtoHelper.PChangeInfoURI: {
                PExChangeInfo info = new PExChangeInfo();
                info.unmarshall(in);
                PExChangeInfoAck ack = new PExChangeInfoAck();
                ack.mSrcUid = mAccount.uid;
                ack.mTimestamp = info.mTimestamp;
                send(from, IProtoHelper.PChangeInfoAckURI, ack);
                break;
            }
            case IProtoHelper.PTransparentTrasmitMsgURI: {
                PTransparentMsg msg = new PTransparentMsg();
                msg.unmarshall(in);
                PTransparentMsgAck ack = new PTransparentMsgAck();
                ack.mMsgId = msg.mMsgId;
                send(from, IProtoHelper.PTransparentTrasmitMsgAckURI, ack);
                break;
            }
            default:
                // acks need no answer
                break;
        }
    }

    private synchronized void answer(int sid) {
        if (sid != mSid) {
            return;
        }
        PStartCallRes res = new PStartCallRes();
        res.mSrcUid = mAccount.uid;
        res.mSid = mSid;
        res.mAccept = true;
        res.mPeerInfo = peerInfo(mDSrcId, mCallType);
        send(mRemoteUid, IProtoHelper.PStartCallResURI, res);
    }

    /** Calls a user who is online; false while the peer is in a call. */
    synchronized boolean call(StandInServer.Account callee, boolean video) {
        if (mSid != NO_CALL) {
            return false;
        }
        mSid = mServer.newSid();
        mRemoteUid = callee.uid;
        mSSrcId = newSsrc();
        mDSrcId = 0;
        mCallType = video ? 2 : 0;
        PStartCall start = new PStartCall();
        start.mSrcUid = mAccount.uid;
        start.mTarUid = callee.uid;
        start.mVersion = 1;
        start.mSid = mSid;
        start.mTimestamp = (int) System.currentTimeMillis();
        start.mMsInfo = mServer.mediaInfo(callee.uid);
        start.mFlag = (short) (video ? 19 : 17);
        start.mPeerInfo = peerInfo(mSSrcId, mCallType);
        start.mPeerInfo.mInitCallType = (byte) mCallType;
        // the caller's extras, as the app's caller sends them: its number and the call type
        Map<String, Object> extrasInfo = new HashMap<String, Object>();
        extrasInfo.put("extra_call_type", video ? 1 : 0);
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put(CallManager.KEY_EXTRAS_INFO_MAP, extrasInfo);
        extras.put("number", "+" + StandInServer.COUNTRY_CODE + mAccount.phone);
        start.mPeerInfo.mExternInfo.put(PeerInfo.KEY_EXTERN_INFO_MIUI_1, new JSONObject(extras).toString().getBytes());
        send(callee.uid, IProtoHelper.PStartCallURI, start);
        final int sid = mSid;
        mCheck = new TimerTask() {
            @Override
            public void run() {
                checkConnection(sid);
            }
        };
        mTimer.schedule(mCheck, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
        return true;
    }

    private synchronized void checkConnection(int sid) {
        if (sid != mSid) {
            return;
        }
        PCheckConnection check = new PCheckConnection();
        check.mSrcUid = mAccount.uid;
        check.mSid = mSid;
        check.mDSrcId = mDSrcId;
        send(mRemoteUid, IProtoHelper.PCheckConnectionURI, check);
    }

    private void stopCheck() {
        if (mCheck != null) {
            mCheck.cancel();
            mCheck = null;
        }
    }

    synchronized void hangUp() {
        if (mSid == NO_CALL) {
            return;
        }
        PStopCall stop = new PStopCall();
        stop.mSrcUid = mAccount.uid;
        stop.mSid = mSid;
        stop.mErrorReason = HANGUP_REASON;
        stop.mDSrcId = mDSrcId;
        send(mRemoteUid, IProtoHelper.PStopCallURI, stop);
        mSid = NO_CALL;
        stopCheck();
    }

    /** What a client tells its peer about itself; the call sequence id is the one to echo. */
    private PeerInfo peerInfo(int callSeqId, int callType) {
        PeerInfo info = new PeerInfo();
        info.mCallSeqid = callSeqId;
        info.mCallType = (byte) callType;
        info.mPlatform = (byte) ClientVerUtil.getPlatform(mAccount.clientVer);
        info.mNet = (byte) ClientVerUtil.getNetType(mAccount.clientVer);
        info.mUVersion = mAccount.clientVer;
        info.mAppId = StandInServer.APP_ID;
        return info;
    }

    private int newSsrc() {
        return 1 + mRandom.nextInt(Integer.MAX_VALUE - 1);
    }

    private void send(int toUid, int uri, Marshallable msg) {
        ByteBuffer bb = ByteBuffer.allocate(msg.size()).order(ByteOrder.LITTLE_ENDIAN);
        msg.marshall(bb);
        PCS_ForwardToPeer fwd = new PCS_ForwardToPeer();
        fwd.mPacketData = bb.array();
        fwd.mUouri = uri;
        fwd.mForwardInfo = new CImForwardInfo();
        fwd.mForwardInfo.SetUpType(1);
        fwd.mForwardInfo.SetForwardType(1);
        fwd.mForwardInfo.mSuffixId = 36;
        fwd.mForwardInfo.mSenderUid = mAccount.uid;
        fwd.mForwardInfo.mToUid = toUid;
        fwd.mForwardInfo.mSeqId = ++mSeq;
        mServer.forward(fwd);
    }
}
