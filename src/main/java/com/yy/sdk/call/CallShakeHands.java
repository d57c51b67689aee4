/*
 * Runs the signalling for a call session. On the calling side it turns dialled phone numbers into
 * reachable app users, requests or reuses a media channel, and pages each target. On the called
 * side it alerts, confirms, joins the channel and answers. Every outgoing packet goes through
 * dispatchToLinkd or dispatchByPCSForwardToPeer, and both register the serialized buffer in the
 * session's quality-assurance list under a URI key; the matching response handlers later remove
 * those entries. Nearly all state lives in the owning CallSession and its mUserInfo, which these
 * methods read and change in place. Async queries keep their listener in a field, so a callback
 * from a replaced query is ignored.
 */
package com.yy.sdk.call;

import android.os.SystemClock;

import com.yy.sdk.call.CallUserInfo.PagingTargetUserInfo;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.call.PAlerting;
import com.yy.sdk.proto.call.PCheckConnection;
import com.yy.sdk.proto.call.PCheckConnectionAck;
import com.yy.sdk.proto.call.PContractAck;
import com.yy.sdk.proto.call.PExChangeInfo;
import com.yy.sdk.proto.call.PExChangeInfoAck;
import com.yy.sdk.proto.call.PJoinChannel2;
import com.yy.sdk.proto.call.PJoinChannelRes;
import com.yy.sdk.proto.call.PLeaveChannel;
import com.yy.sdk.proto.call.PReGetMediaServer;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PRequestChannel2;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.proto.call.PStartCall;
import com.yy.sdk.proto.call.PStartCallConfirm;
import com.yy.sdk.proto.call.PStartCallConfirmAck;
import com.yy.sdk.proto.call.PStartCallRes;
import com.yy.sdk.proto.call.PStopCall;
import com.yy.sdk.proto.call.PStopCallAck;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.call.PYYUserInfo;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.proto.linkd.CImForwardInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.protocol.ClientVerUtil;
import com.yy.sdk.protocol.userinfo.AppUserInfo;
import com.yy.sdk.protocol.userinfo.AppUserInfoMap;
import com.yy.sdk.protocol.userinfo.AppUserList;
import com.yy.sdk.protocol.userinfo.PhoneUserInfo;
import com.yy.sdk.protocol.userinfo.PhoneUserList;
import com.yy.sdk.userinfo.AppUInfoConfig;
import com.yy.sdk.userinfo.IAppUserInfoListener;
import com.yy.sdk.userinfo.IQueryAppUserInfoAndCallOptionListener;
import com.yy.sdk.userinfo.IQueryPhoneUserInfoListener;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.PhoneNumUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no call state of its own apart from the three pending-query listeners. Everything else is
 * read from or written to mCallSession, so the session must be fully built before any method here
 * runs.
 */
class CallShakeHands {
    private static final String TAG = "lorlator-call";
    /**
     * Owning session, set once. It supplies user info, the manager (mVCMgr), the QA list, call
     * stats and the session state that the async callbacks check.
     */
    final CallSession mCallSession;
    /**
     * Listener for the query issued last. Its callbacks compare themselves to this field by
     * identity, so only the latest query can act on the session.
     */
    IQueryAppUserInfoAndCallOptionListener mIQueryAppUserInfoAndCallOptionListener;
    /**
     * Listener for the phone-to-user lookup started by createCall; it uses the same identity check
     * as the field above.
     */
    IQueryPhoneUserInfoListener mIQueryAppUidTypeByPhoneListener;
    /**
     * Listener for the caller-info fetch started by fetchCallerUserInfoIfNeed. Replacing it makes
     * earlier fetches' callbacks return without effect.
     */
    IAppUserInfoListener mIAppUserInfoListener;

    public CallShakeHands(CallSession cs) {
        this.mCallSession = cs;
    }

    /**
     * Second step of createCall. It asks the app-user querier about every uid found for the
     * dialled phones, then turns the reply into paging targets. With at least one target it sets
     * mTargetUid and starts the call; otherwise it ends the UI with a reason code that depends on
     * the call type and on whether anyone was online.
     */
    private void queryAppUidTypeAndOnlineState(final int call_type, final HashMap<Long, PhoneUserList> infoMap) {
        Log.v(TAG, "queryAppUidTypeAndOnlineState");
        this.mIQueryAppUserInfoAndCallOptionListener = new IQueryAppUserInfoAndCallOptionListener() {
            public void onQueryAppUserInfoAndCallOptionSucceed(int callOption, AppUserList userList) {
                Log.v(CallShakeHands.TAG, "onQueryAppUserInfoAndCallOptionSucceed");
                // Results are dropped if a newer query replaced this listener or the session has
                // left state 2, the only state in which creation continues.
                if (this != CallShakeHands.this.mIQueryAppUserInfoAndCallOptionListener || CallShakeHands.this.mCallSession.getCallSessionState() != 2) {
                    return;
                }
                // A missing or empty reply ends with 10496, the same code used below when nobody
                // is reachable.
                if (userList == null || userList.isEmpty()) {
                    CallShakeHands.this.mCallSession.notifyUIEnd(10496);
                    return;
                }
                // Stays true only if no matched app user passes both offline tests. For non-zero
                // call types it decides between end codes 10496 and 11776.
                boolean allOffline = true;
                // Pairs each phone user with each returned app user by uid. Phones whose list is
                // null or empty are skipped, and app users with no matching uid are ignored.
                for (Long phone : infoMap.keySet()) {
                    PhoneUserList phoneUsers = infoMap.get(phone);
                    if (phoneUsers == null || phoneUsers.isEmpty()) {
                        continue;
                    }
                    for (int i = 0; i < phoneUsers.size(); i++) {
                        PhoneUserInfo phoneUser = phoneUsers.get(i);
                        for (int j = 0; j < userList.size(); j++) {
                            AppUserInfo appUser = userList.get(j);
                            if (appUser.peerUid != phoneUser.uid) {
                                continue;
                            }
                            boolean offline = false;
                            // A result code of 0 or 1 counts as offline. Any other code still
                            // counts as offline if the net-type test below matches.
                            if (appUser.resCode == 1 || appUser.resCode == 0) {
                                offline = true;
                            }
                            // net type 3 can not take calls
                            if (ClientVerUtil.getNetType(appUser.uVersion) == 3) {
                                offline = true;
                            }
                            if (!offline) {
                                allOffline = false;
                                // For call type 0, every online user becomes a target. For other
                                // types, only users whose phone entry supports video do. An online
                                // user without video support still clears allOffline but adds no
                                // target.
                                if (call_type == 0 || phoneUser.isSupportVideo()) {
                                    PagingTargetUserInfo info = new PagingTargetUserInfo();
                                    info.mPagingTargetUid = appUser.peerUid;
                                    info.mPagingTargetAppId = phoneUser.appId;
                                    // The paging phone is rebuilt from the numeric map key and
                                    // formatted with its area code.
                                    info.mPagingPhone = PhoneNumUtil.formatPhoneWithAreaCode(String.valueOf(phone));
                                    CallShakeHands.this.mCallSession.mUserInfo.mPagingTargetUserInfos.add(info);
                                }
                            }
                            // Uids are masked to their unsigned 32-bit value for logging, and the
                            // phone number is masked before it is printed.
                            Log.v(CallShakeHands.TAG, "query online uid(" + (4294967295L & ((long) appUser.peerUid)) + ") miui(" + (phoneUser.appId == CallShakeHands.this.mCallSession.mVCMgr.getAppId()) + ") offline(" + offline + ") phone(" + PhoneNumUtil.maskPhoneNumber(String.valueOf(phone), 2) + ") platfrom(" + ClientVerUtil.getPlatform(appUser.uVersion) + ") net(" + ClientVerUtil.getNetType(appUser.uVersion) + ")");
                        }
                    }
                }
                CallUserInfo userInfo = CallShakeHands.this.mCallSession.mUserInfo;
                // Example: a video call with one online user who lacks video support leaves the
                // target list empty with allOffline false, so the UI ends with 11776. If that user
                // were offline, it would end with 10496. Call type 0 never reaches 11776.
                if (call_type == 0) {
                    if (!userInfo.mPagingTargetUserInfos.isEmpty()) {
                        // The first target becomes mTargetUid. The whole list stays in
                        // mPagingTargetUserInfos, and sendRequestChannel and doStartPagingCall
                        // later read it.
                        userInfo.mTargetUid = userInfo.mPagingTargetUserInfos.get(0).mPagingTargetUid;
                        CallShakeHands.this.mCallSession.startCall();
                    } else {
                        CallShakeHands.this.mCallSession.notifyUIEnd(10496);
                    }
                } else if (!userInfo.mPagingTargetUserInfos.isEmpty()) {
                    userInfo.mTargetUid = userInfo.mPagingTargetUserInfos.get(0).mPagingTargetUid;
                    CallShakeHands.this.mCallSession.startCall();
                } else if (allOffline) {
                    CallShakeHands.this.mCallSession.notifyUIEnd(10496);
                } else {
                    CallShakeHands.this.mCallSession.notifyUIEnd(11776);
                }
            }

            public void onQueryAppUserInfoAndCallOptionFailed(int reason) {
                Log.v(CallShakeHands.TAG, "onQueryAppUserInfoAndCallOptionFailed");
                // A failure ends the UI with 10752 only when this listener is still current and
                // the session is in state 2.
                if (this == CallShakeHands.this.mIQueryAppUserInfoAndCallOptionListener && CallShakeHands.this.mCallSession.getCallSessionState() == 2) {
                    CallShakeHands.this.mCallSession.notifyUIEnd(10752);
                }
            }
        };
        // The field is assigned before the query starts because the callbacks compare themselves
        // to it. If it were assigned later, an early callback would see a mismatch and be dropped.
        this.mCallSession.mVCMgr.getAppUserQuerier().queryAppUserInfoAndCallOption(infoMap, 0, 0, 0, 0, 0, this.mIQueryAppUserInfoAndCallOptionListener);
    }

    /**
     * Entry point for an outgoing call. It converts the phone strings and looks up which users own
     * them. On success the reply goes to queryAppUidTypeAndOnlineState, an empty reply ends the UI
     * with 10240, and a failure ends it with 10752. The session must already be in state 2, or the
     * callbacks do nothing.
     */
    public void createCall(String[] phones, final int call_type) {
        Log.v(TAG, "createCall");
        this.mIQueryAppUidTypeByPhoneListener = new IQueryPhoneUserInfoListener() {
            public void onQueryPhoneUserInfoSucceed(HashMap<Long, PhoneUserList> infoMap) {
                if (this == CallShakeHands.this.mIQueryAppUidTypeByPhoneListener && CallShakeHands.this.mCallSession.getCallSessionState() == 2) {
                    Log.v(CallShakeHands.TAG, "createCall onQueryPhoneUserInfoSucceed.");
                    if (infoMap == null || infoMap.isEmpty()) {
                        CallShakeHands.this.mCallSession.notifyUIEnd(10240);
                        return;
                    }
                    CallShakeHands.this.queryAppUidTypeAndOnlineState(call_type, infoMap);
                }
            }

            public void onQueryPhoneUserInfoFailed(int reason) {
                if (this == CallShakeHands.this.mIQueryAppUidTypeByPhoneListener && CallShakeHands.this.mCallSession.getCallSessionState() == 2) {
                    Log.v(CallShakeHands.TAG, "createCall onQueryPhoneUserInfoFailed.");
                    CallShakeHands.this.mCallSession.notifyUIEnd(10752);
                }
            }
        };
        this.mCallSession.mVCMgr.getAppUserQuerier().queryPhoneUserInfo(PhoneNumUtil.convertPhones(phones), this.mIQueryAppUidTypeByPhoneListener);
    }

    /**
     * Builds a channel request that lists the caller, with its WAN IP, followed by each paging
     * target with IP 0, all with client type 4. It sends the request to linkd under 4552. A fresh
     * request id is taken from the manager and also stored on the session.
     */
    public void sendRequestChannel(CallUserInfo userInfo) {
        PRequestChannel2 req = new PRequestChannel2();
        req.mReqId = this.mCallSession.mVCMgr.getReqId();
        this.mCallSession.setReqId(req.mReqId);
        req.mSrcId = userInfo.mUid;
        req.mSid = userInfo.mSid;
        // Flag example: the base is 17, call type 2 adds 2 (giving 19), and a non-zero existing
        // sid adds 32 (giving 51). sendJoinChannel and sendRegetMSList use the same scheme.
        req.mFlag = 17;
        if (userInfo.mCallType == 2) {
            req.mFlag |= 2;
        }
        if (req.mSid != 0) {
            req.mFlag |= 32;
        }
        req.mAppId = this.mCallSession.mVCMgr.getAppId();
        // The caller is always the first entry, and targets follow in the order of
        // mPagingTargetUserInfos.
        req.mUinfos = new ArrayList();
        PYYUserInfo info = new PYYUserInfo();
        info.mSrcId = userInfo.mUid;
        info.mIP = this.mCallSession.mVCMgr.getWanIp();
        info.mClientType = 4;
        req.mUinfos.add(info);
        Iterator it = userInfo.mPagingTargetUserInfos.iterator();
        while (it.hasNext()) {
            PagingTargetUserInfo pagingInfo = (PagingTargetUserInfo) it.next();
            PYYUserInfo infoTo = new PYYUserInfo();
            infoTo.mSrcId = pagingInfo.mPagingTargetUid;
            infoTo.mIP = 0;
            infoTo.mClientType = 4;
            req.mUinfos.add(infoTo);
        }
        Log.v(TAG, "SendRequestChannel from:" + (4294967295L & ((long) userInfo.mUid)) + " flag:" + ((int) req.mFlag));
        Log.v(TAG, "SendRequestChannel toString:" + req.toString());
        int localNet = this.mCallSession.mVCMgr.getToPeerExtrasInfo().mNet;
        // Here the remote network type is passed as the constant 2, whereas the alerting paths
        // pass the peer's mUserInfo.mNet.
        this.mCallSession.mQualityAssurance.refreshNetworkType(localNet, 2);
        dispatchToLinkd(4552, req);
    }

    /**
     * Handles the channel reply on the calling side. It returns false when the sid is 0 or when
     * the server list has no entry for the local uid. Otherwise it starts the AV server and pages
     * the targets, and returns true.
     */
    public boolean onRequestChannelRes(PRequestChannel2Res res) {
        Log.v(TAG, "OnRequestChannelRes sid:" + (4294967295L & ((long) res.mSid)) + " mMsInfos.len=" + (res.mMsInfos == null ? 0 : res.mMsInfos.size()));
        // The QA removal runs before validation, so it happens even when this method returns
        // false.
        this.mCallSession.mQualityAssurance.removeDataFromQAList(4808, 0);
        if (res.mSid == 0) {
            Log.e(TAG, "onRequestChannelRes sid == 0");
            return false;
        }
        // The sid and server list are stored before the local entry is searched for. A false
        // return caused by a missing local entry therefore still leaves both overwritten.
        this.mCallSession.mUserInfo.mSid = res.mSid;
        this.mCallSession.mUserInfo.msInfos = res.mMsInfos;
        this.mCallSession.setSid(res.mSid);
        PYYMediaServerInfo self = null;
        if (res.mMsInfos != null) {
            int i = 0;
            // The loop does not break, so if the local uid appears more than once the last entry
            // wins. Remote entries are only logged.
            while (i < res.mMsInfos.size()) {
                if (((PYYMediaServerInfo) res.mMsInfos.get(i)).mSrcId == this.mCallSession.mVCMgr.getUid()) {
                    self = (PYYMediaServerInfo) res.mMsInfos.get(i);
                    Log.i(TAG, "onRequestChannelRes ownUid.");
                } else {
                    int uid = ((PYYMediaServerInfo) res.mMsInfos.get(i)).mSrcId;
                    Log.i(TAG, "onRequestChannelRes remoteUid(" + (4294967295L & ((long) uid)) + ")");
                }
                i++;
            }
        }
        if (self == null) {
            Log.e(TAG, "onRequestChannelRes msinfo == null");
            return false;
        }
        // The AV server starts before any start-call packet is sent.
        this.mCallSession.startAVServer();
        doStartPagingCall();
        return true;
    }

    /**
     * Lets a caller that already holds a sid and a server list skip the channel request. It
     * returns true when a request is still needed, which happens when the sid is 0, the list is
     * null, or the list lacks the local uid. Otherwise it starts the AV server, pages the targets
     * and returns false. Unlike onRequestChannelRes, it writes neither mUserInfo.mSid nor
     * mUserInfo.msInfos.
     */
    public boolean isNeedRequestChannel(int sid, List<PYYMediaServerInfo> msInfos) {
        if (sid == 0 || msInfos == null) {
            Log.d(TAG, "isNeedRequestChannel sid == " + sid + " msInfos=" + msInfos);
            return true;
        }
        // The session sid is set before the list is checked, so it changes even when true is
        // returned because the local entry is missing.
        this.mCallSession.setSid(sid);
        PYYMediaServerInfo self = null;
        int i = 0;
        while (i < msInfos.size()) {
            if (((PYYMediaServerInfo) msInfos.get(i)).mSrcId == this.mCallSession.mVCMgr.getUid()) {
                self = (PYYMediaServerInfo) msInfos.get(i);
                Log.i(TAG, "isNeedRequestChannel ownUid.");
            } else {
                int uid = ((PYYMediaServerInfo) msInfos.get(i)).mSrcId;
                Log.i(TAG, "isNeedRequestChannel remoteUid(" + (4294967295L & ((long) uid)) + ")");
            }
            i++;
        }
        if (self == null) {
            Log.e(TAG, "isNeedRequestChannel msinfo == null");
            return true;
        }
        this.mCallSession.startAVServer();
        doStartPagingCall();
        return false;
    }

    /**
     * Returns true only for a mixed target list. Example: three targets with one from another app
     * id gives true. Zero such targets gives false, and three out of three gives false too,
     * because then nothing would be sent first.
     */
    private boolean isNeedDelaySendPStartCall() {
        int otherAppUserNum = 0;
        int pagingUserNum = this.mCallSession.mUserInfo.mPagingTargetUserInfos.size();
        Iterator it = this.mCallSession.mUserInfo.mPagingTargetUserInfos.iterator();
        while (it.hasNext()) {
            if (((PagingTargetUserInfo) it.next()).mPagingTargetAppId != this.mCallSession.mVCMgr.getAppId()) {
                otherAppUserNum++;
            }
        }
        if (otherAppUserNum == 0 || pagingUserNum == otherAppUserNum) {
            return false;
        }
        return true;
    }

    /**
     * Pages every target. The first target sent at once gets the real start-call URI 6088, and
     * each further one gets the next entry of FAKE_PSTARTCALL_URI, so each page has its own QA
     * key. In a mixed list, targets from other app ids are paged 5000 ms later, and their
     * numbering continues where the immediate ones stopped.
     */
    private void doStartPagingCall() {
        boolean addDelayTask = isNeedDelaySendPStartCall();
        // Captured so the delayed task can check that the current session is still this same call.
        final int ssrcId = this.mCallSession.mUserInfo.mSSrcId;
        final ArrayList<Integer> sendRemoteUids = new ArrayList();
        final ArrayList<Integer> delaySendRemoteUids = new ArrayList();
        Iterator it = this.mCallSession.mUserInfo.mPagingTargetUserInfos.iterator();
        while (it.hasNext()) {
            PagingTargetUserInfo info = (PagingTargetUserInfo) it.next();
            if (info.mPagingTargetAppId != this.mCallSession.mVCMgr.getAppId() && addDelayTask) {
                delaySendRemoteUids.add(Integer.valueOf(info.mPagingTargetUid));
            } else {
                sendRemoteUids.add(Integer.valueOf(info.mPagingTargetUid));
            }
        }
        // Example: three immediate targets are sent with 6088, FAKE[0] and FAKE[1], and fakePos
        // ends at 3. Delayed targets then start at FAKE[2].
        int fakePos = 0;
        for (Integer remote : sendRemoteUids) {
            if (fakePos == 0) {
                sendPStartCall(remote.intValue(), 6088);
            } else if (fakePos > CallQualityAssurance.FAKE_PSTARTCALL_URI.length) {
                return;
            } else {
                sendPStartCall(remote.intValue(), CallQualityAssurance.FAKE_PSTARTCALL_URI[fakePos - 1]);
            }
            fakePos++;
        }
        // Copied into a final local so the runnable can continue the numbering.
        final int delayStartPos = fakePos;
        if (delaySendRemoteUids.size() > 0 && fakePos <= CallQualityAssurance.FAKE_PSTARTCALL_URI.length) {
            // other-app targets are paged later, only if this call is still paging
            Daemon.handler().postDelayed(new Runnable() {
                public void run() {
                    CallSession curSession = CallShakeHands.this.mCallSession.mVCMgr.getCurCallSession();
                    // Delayed pages go out only if the manager's current session is in state 4 and
                    // has the same ssrc id captured above. Otherwise the task does nothing.
                    if (curSession != null && curSession.getCallSessionState() == 4 && curSession.getCurCallSessionSsrcId() == ssrcId) {
                        int pos = delayStartPos;
                        for (Integer remote : delaySendRemoteUids) {
                            if (pos > CallQualityAssurance.FAKE_PSTARTCALL_URI.length) {
                                return;
                            }
                            CallShakeHands.this.sendPStartCall(remote.intValue(), CallQualityAssurance.FAKE_PSTARTCALL_URI[pos - 1]);
                            pos++;
                        }
                    }
                }
            }, 5000);
        }
        // Stat 1 is reported once the immediate pages have been sent, without waiting for the
        // delayed task.
        this.mCallSession.mVCMgr.notifyCallEventStat(ssrcId, 1);
    }

    /**
     * Called-side channel join, sent to linkd under 5064. It records the request time in the call
     * stats, uses the flag scheme of sendRequestChannel, and identifies the local uid with client
     * type 1.
     */
    public void sendJoinChannel(CallUserInfo userInfo) {
        Log.v(TAG, "sendJoinChannel");
        PJoinChannel2 join2 = new PJoinChannel2();
        join2.mReqId = this.mCallSession.mVCMgr.getReqId();
        this.mCallSession.mCallStats.mChannelReqTs = SystemClock.elapsedRealtime();
        this.mCallSession.setReqId(join2.mReqId);
        join2.mSid = userInfo.mSid;
        join2.mFlag = 17;
        if (userInfo.mCallType == 2) {
            join2.mFlag |= 2;
        }
        if (join2.mSid != 0) {
            join2.mFlag |= 32;
        }
        join2.mSrcId = this.mCallSession.mVCMgr.getUid();
        join2.mIp = this.mCallSession.mVCMgr.getWanIp();
        join2.mClientType = 1;
        join2.mAppId = this.mCallSession.mVCMgr.getAppId();
        Log.v(TAG, "SendJoinChannel from:" + (4294967295L & ((long) userInfo.mUid)) + " sid:" + (4294967295L & ((long) userInfo.mSid)));
        dispatchToLinkd(5064, join2);
    }

    /**
     * Handles the join reply. It returns false when the sid is 0, the cookie is missing or empty,
     * or there are no media proxies. Otherwise it turns the reply into a PYYMediaServerInfo,
     * appends that to msInfos (creating the list if needed), starts the AV server and returns
     * true.
     */
    public boolean onJoinChannelRes(PJoinChannelRes res) {
        Log.v(TAG, "OnJoinChannelRes sid:" + (4294967295L & ((long) res.mSid)) + " ms.len=" + (res.mMediaProxyInfo == null ? 0 : res.mMediaProxyInfo.size()) + " vs.len=" + (res.mVideoProxyInfo == null ? 0 : res.mVideoProxyInfo.size()));
        // As in onRequestChannelRes, the QA removal happens before validation.
        this.mCallSession.mQualityAssurance.removeDataFromQAList(1224, 0);
        if (res.mSid == 0 || res.mCookie == null || res.mCookie.length == 0 || res.mMediaProxyInfo == null || res.mMediaProxyInfo.isEmpty()) {
            Log.i(TAG, "onJoinChannelRes mSid == 0 or mMediaProxyInfo empty");
            return false;
        }
        this.mCallSession.mUserInfo.mSid = res.mSid;
        PYYMediaServerInfo msinfo = new PYYMediaServerInfo();
        msinfo.mSrcId = res.mSrcId;
        msinfo.mTimestamp = res.mTimestamp;
        msinfo.mCookie = res.mCookie;
        msinfo.mMediaProxyInfo = res.mMediaProxyInfo;
        msinfo.mVideoProxyInfo = res.mVideoProxyInfo;
        // The new entry is appended, not substituted, so repeated replies add further entries to
        // msInfos.
        if (this.mCallSession.mUserInfo.msInfos == null) {
            this.mCallSession.mUserInfo.msInfos = new ArrayList();
        }
        this.mCallSession.mUserInfo.msInfos.add(msinfo);
        Log.v(TAG, "onJoinChannelRes msInfos:" + this.mCallSession.mUserInfo.msInfos.toString());
        this.mCallSession.startAVServer();
        return true;
    }

    /**
     * Records which request/response URI pair tracks the page to this target, so stopPaging can
     * later remove it. The real URI 6088 pairs with 7112, and a fake URI u pairs with u + 1. The
     * range test uses only the first and last array entries. A URI outside that range leaves the
     * fields unchanged, and only the first target with a matching uid is updated.
     */
    private void fillPStartCallResendUri(int remote, int uri) {
        Iterator it = this.mCallSession.mUserInfo.mPagingTargetUserInfos.iterator();
        while (it.hasNext()) {
            PagingTargetUserInfo info = (PagingTargetUserInfo) it.next();
            if (info.mPagingTargetUid == remote) {
                if (uri == 6088) {
                    info.mPagingMsgResendReqUri = 6088;
                    info.mPagingMsgResendResUri = 7112;
                } else {
                    int maxLen = CallQualityAssurance.FAKE_PSTARTCALL_URI.length;
                    if (uri >= CallQualityAssurance.FAKE_PSTARTCALL_URI[0] && uri <= CallQualityAssurance.FAKE_PSTARTCALL_URI[maxLen - 1]) {
                        info.mPagingMsgResendReqUri = uri;
                        info.mPagingMsgResendResUri = uri + 1;
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds and forwards one start-call page to a single target under the given URI, which may be
     * fake. The manager's src id is set to this call's SSrcId only around this send and reset to 0
     * afterwards.
     */
    private void sendPStartCall(int remote, int uri) {
        PStartCall start = new PStartCall();
        Log.v(TAG, "SendPStartCall remote:" + (4294967295L & ((long) remote)) + " sid:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mSid)) + " appId:" + this.mCallSession.mVCMgr.getAppId());
        this.mCallSession.mVCMgr.setSrcId(this.mCallSession.mUserInfo.mSSrcId);
        fillPStartCallResendUri(remote, uri);
        start.mSrcUid = this.mCallSession.mUserInfo.mUid;
        start.mTarUid = remote;
        start.mVersion = 0;
        // If msInfos has an entry for the target, it is attached and the version becomes 1.
        // Otherwise the version stays 0 and no server info is sent.
        PYYMediaServerInfo serverInfo = null;
        List<PYYMediaServerInfo> serverList = this.mCallSession.mUserInfo.msInfos;
        if (serverList != null) {
            for (PYYMediaServerInfo server : serverList) {
                if (server.mSrcId == remote) {
                    serverInfo = server;
                    break;
                }
            }
        }
        if (serverInfo != null) {
            start.mVersion = 1;
            start.mMsInfo = serverInfo;
        }
        start.mSid = this.mCallSession.mUserInfo.mSid;
        // Only the low 32 bits of the millisecond clock fit in the int timestamp.
        start.mTimestamp = (int) System.currentTimeMillis();
        start.mFlag = 17;
        if (this.mCallSession.mUserInfo.mCallType == 2) {
            start.mFlag |= 2;
        }
        // Call type, initial call type, app id, buddy flag and extras are written into the object
        // returned by getToPeerExtrasInfo.
        start.mPeerInfo = this.mCallSession.mVCMgr.getToPeerExtrasInfo();
        start.mPeerInfo.mCallType = (byte) this.mCallSession.mUserInfo.mCallType;
        start.mPeerInfo.mInitCallType = (byte) this.mCallSession.mUserInfo.mInitCallType;
        PeerInfo peerInfo = start.mPeerInfo;
        peerInfo.mAppId = this.mCallSession.mVCMgr.getAppId();
        peerInfo = start.mPeerInfo;
        short s = this.mCallSession.mUserInfo.mRemoteIsBuddy ? (short) 1 : (short) 0;
        peerInfo.mBuddyFlag = s;
        // Extern-info entries are added only when the caller data exists, so a call placed without
        // extras sends none.
        if (this.mCallSession.mUserInfo.mCallerExtras != null) {
            start.mPeerInfo.mExternInfo.put(PeerInfo.KEY_EXTERN_INFO_MIUI_1, this.mCallSession.mUserInfo.mCallerExtras);
        }
        if (this.mCallSession.mUserInfo.mCallerExternInfo != null) {
            start.mPeerInfo.mExternInfo.put(PeerInfo.KEY_EXTERN_INFO_MIUI_2, this.mCallSession.mUserInfo.mCallerExternInfo);
        }
        // The QA entry is keyed by this URI, which may be fake, while the forwarded packet carries
        // 6088.
        dispatchByPCSForwardToPeer(uri, start, remote);
        this.mCallSession.mVCMgr.setSrcId(0);
    }

    /**
     * Called side's accept or reject, forwarded to mTargetUid under 6600. A rejection sets end
     * reason 8704 before sending, and 5632 is set after sending in both cases. A non-zero DSrcId
     * is applied as the manager's src id just for this send.
     */
    public void answerCall(boolean accept, int call_type) {
        Log.v(TAG, "AnswerCall accept:" + accept + " sid:" + (4294967295L & ((long) this.mCallSession.getSid())) + " from:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mUid)) + " type:" + (4294967295L & ((long) call_type)));
        PStartCallRes res = new PStartCallRes();
        res.mAccept = accept;
        res.mSid = this.mCallSession.getSid();
        res.mSrcUid = this.mCallSession.mUserInfo.mUid;
        if (!accept) {
            this.mCallSession.mVCMgr.setCallEndReason(8704);
        }
        if (this.mCallSession.mUserInfo.mDSrcId != 0) {
            this.mCallSession.mVCMgr.setSrcId(this.mCallSession.mUserInfo.mDSrcId);
        }
        res.mPeerInfo = this.mCallSession.mVCMgr.getToPeerExtrasInfo();
        res.mPeerInfo.mCallType = (byte) call_type;
        dispatchByPCSForwardToPeer(6600, res, this.mCallSession.mUserInfo.mTargetUid);
        this.mCallSession.mVCMgr.setSrcId(0);
        this.mCallSession.mVCMgr.setCallEndReason(5632);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 25);
    }

    /**
     * Forwards a key/value map to a peer under 8136. The reply arrives through onExChangeInfoAck,
     * which clears the pair (8392, 8136).
     */
    public void exChangeInfo(int toUid, Map<Integer, String> info) {
        Log.v(TAG, "exChangeInfo to:" + (0xFFFFFFFFL & ((long) toUid)));
        PExChangeInfo exChangeInfo = new PExChangeInfo();
        exChangeInfo.mSrcUid = this.mCallSession.mUserInfo.mUid;
        exChangeInfo.mTarUid = toUid;
        exChangeInfo.mTimestamp = (int) System.currentTimeMillis();
        exChangeInfo.mExChangeInfo = info;
        dispatchByPCSForwardToPeer(8136, exChangeInfo, toUid);
    }

    /**
     * Acknowledges a received exchange under 8392, the key that onExChangeInfoAck on the other
     * side removes.
     */
    public void exChangeInfoAck(int toUid) {
        Log.v(TAG, "exChangeInfoAck");
        PExChangeInfoAck ack = new PExChangeInfoAck();
        ack.mSrcUid = this.mCallSession.mUserInfo.mUid;
        ack.mTimestamp = (int) System.currentTimeMillis();
        dispatchByPCSForwardToPeer(8392, ack, toUid);
    }

    public void onExChangeInfoAck(int uid) {
        Log.v(TAG, "onExChangeInfoAck");
        this.mCallSession.mQualityAssurance.removeDataFromQAList(8392, 8136);
    }

    /**
     * Clears the same three QA entries as onPStartCallRes, but sends no contract ack and reports
     * no stats.
     */
    public void onPStartCallRefused(int uid, int reason) {
        Log.v(TAG, "onPStartCallRefused srcUid:" + (4294967295L & ((long) uid)) + " endReason:" + reason);
        this.mCallSession.mQualityAssurance.removeDataFromQAList(7112, 0);
        this.mCallSession.mQualityAssurance.removeDataFromQAList(8904, 8648);
        this.mCallSession.mQualityAssurance.removeDataFromQAList(2, 1);
    }

    /**
     * Resets the ack-check count of the 6088 start-call entry. resetAckCheckTimes does exactly the
     * same.
     */
    public void onStartCallAck() {
        this.mCallSession.mQualityAssurance.resetAckCheckTimesFromQAList(6088);
    }

    public void resetAckCheckTimes() {
        this.mCallSession.mQualityAssurance.resetAckCheckTimesFromQAList(6088);
    }

    /**
     * Removes the QA entry for one target's page, using the pair stored by fillPStartCallResendUri
     * when that target was paged.
     */
    public void stopPaging(PagingTargetUserInfo userInfo) {
        this.mCallSession.mQualityAssurance.removeDataFromQAList(userInfo.mPagingMsgResendResUri, userInfo.mPagingMsgResendReqUri);
    }

    /**
     * Calling side's handling of the callee's answer. It clears the pending start-call,
     * confirm-ack and key-1 QA entries, then sends a PContractAck under 7368 whose mAckUri is
     * 6600. The peer's onPContractAck uses that field to remove its pending answer entry. Stats 5
     * and 6 bracket the ack.
     */
    public void onPStartCallRes(int uid, boolean accept, int reason) {
        Log.v(TAG, "OnPStartCallRes srcUid:" + (4294967295L & ((long) uid)) + " accept:" + accept + " endReason:" + reason);
        this.mCallSession.mQualityAssurance.removeDataFromQAList(7112, 0);
        this.mCallSession.mQualityAssurance.removeDataFromQAList(8904, 8648);
        this.mCallSession.mQualityAssurance.removeDataFromQAList(2, 1);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 5);
        PContractAck ack = new PContractAck();
        ack.mAckUri = 6600;
        ack.mSid = this.mCallSession.getSid();
        ack.mSrcUid = this.mCallSession.mUserInfo.mUid;
        ack.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
        dispatchByPCSForwardToPeer(7368, ack, uid);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 6);
    }

    /**
     * Fetches the caller's basic info only when mCallerExtras is still null. On success it stores
     * a JSON object {"number": "+<telphone>"} as bytes. A missing entry for the caller, or a
     * failed fetch, stops the call with 11520 and 512. Callbacks do nothing if the listener was
     * replaced or the state is 10 or 1.
     */
    private void fetchCallerUserInfoIfNeed(final int callerUid) {
        Log.v(TAG, "fetchCallerUserInfoIfNeed callerUid:" + (4294967295L & ((long) callerUid)));
        if (this.mCallSession.mUserInfo.mCallerExtras == null) {
            this.mIAppUserInfoListener = new IAppUserInfoListener() {
                public void onFetchSucceed(HashMap<Integer, AppUserInfoMap> infos) {
                    Log.v(CallShakeHands.TAG, "fetchCallerUserInfoIfNeed onFetchSucceed.");
                    int state = CallShakeHands.this.mCallSession.getCallSessionState();
                    if (this != CallShakeHands.this.mIAppUserInfoListener || state == 10 || state == 1) {
                        return;
                    }
                    CallUserInfo userinfo;
                    AppUserInfoMap uinfos = (AppUserInfoMap) infos.get(Integer.valueOf(callerUid));
                    if (uinfos != null) {
                        userinfo = CallShakeHands.this.mCallSession.mUserInfo;
                        String phone = (String) uinfos.infos.get("telphone");
                        JSONObject json = new JSONObject();
                        try {
                            json.put("number", "+" + phone);
                        } catch (JSONException e) {
                            Log.w(CallShakeHands.TAG, "compose extras failed", e);
                        }
                        // getBytes uses the platform default charset. The JSON is built even if
                        // the put failed, in which case it is "{}".
                        userinfo.mCallerExtras = json.toString().getBytes();
                        Log.v(CallShakeHands.TAG, "fetchCallerUserInfoIfNeed mCallerExtras:" + ((String) uinfos.infos.get("telphone")));
                        // The call-arrival notification is raised here only in state 8. In other
                        // states the extras are just stored for later use.
                        if (state == 8) {
                            CallShakeHands.this.mCallSession.mVCMgr.notifyCallArrive(userinfo.mTargetUid, userinfo.mUid, userinfo);
                        }
                        return;
                    }
                    int reason = 11520;
                    CallShakeHands.this.mCallSession.stopCall(reason, 512, false);
                }

                public void onFetchFailed(int error) {
                    Log.v(CallShakeHands.TAG, "fetchCallerUserInfoIfNeed onFetchFailed.");
                    int state = CallShakeHands.this.mCallSession.getCallSessionState();
                    if (this != CallShakeHands.this.mIAppUserInfoListener || state == 10 || state == 1) {
                        return;
                    }
                    int reason = 11520;
                    CallShakeHands.this.mCallSession.stopCall(reason, 512, false);
                }
            };
            ArrayList<Integer> uidArray = new ArrayList();
            uidArray.add(Integer.valueOf(callerUid));
            this.mCallSession.mVCMgr.getAppUserQuerier().fetchUserInfo(uidArray, AppUInfoConfig.BASIC_USER_INFO_COLS, this.mIAppUserInfoListener);
        }
    }

    /**
     * Called side's reply to a page. It starts the async caller-info fetch, generates a new
     * SSrcId, and forwards a PAlerting to mTargetUid under 7112, the response key that the
     * caller's 6088 page is waiting on. Media details (decoder config, platform, version, network,
     * RTT, feature mask) are included only when DSrcId is non-zero.
     */
    public void sendPAlerting() {
        Log.v(TAG, "SendPAlerting from:" + (4294967295L & ((long) this.mCallSession.mVCMgr.getUid())) + " to:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mTargetUid)) + " sid:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mSid)) + " decoderCfg:" + this.mCallSession.mVCMgr.getDecoderCfg());
        fetchCallerUserInfoIfNeed(this.mCallSession.mUserInfo.mTargetUid);
        // A new SSrcId is generated on every call, replacing any earlier one.
        this.mCallSession.mUserInfo.mSSrcId = this.mCallSession.mVCMgr.genCallSSrcId();
        PAlerting alering = new PAlerting();
        alering.mSid = this.mCallSession.mUserInfo.mSid;
        alering.mSrcUid = this.mCallSession.mVCMgr.getUid();
        if (this.mCallSession.mUserInfo.mDSrcId != 0) {
            alering.mSSrcId = this.mCallSession.mUserInfo.mSSrcId;
            alering.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
            alering.mDecoderCfg = this.mCallSession.mVCMgr.getDecoderCfg();
            alering.mPlatform = this.mCallSession.mVCMgr.getPlatform();
            alering.mUVersion = this.mCallSession.mVCMgr.getUVersion();
            alering.mNet = this.mCallSession.mVCMgr.getToPeerExtrasInfo().mNet;
            alering.mRemoteRTT = this.mCallSession.mVCMgr.getLinkdRTT();
            alering.mMediaFeatureMask = this.mCallSession.mVCMgr.getMediaFeatureMask();
        }
        Log.v(TAG, "PAlerting  ssrc:" + this.mCallSession.mUserInfo.mSSrcId + " dsrc:" + this.mCallSession.mUserInfo.mDSrcId + " decoderCfg:" + alering.mDecoderCfg + " rtt:" + alering.mRemoteRTT);
        int localNet = this.mCallSession.mVCMgr.getToPeerExtrasInfo().mNet;
        int remoteNet = this.mCallSession.mUserInfo.mNet;
        // Uses both the local network type and the peer's, unlike sendRequestChannel, which passes
        // the constant 2 as remote.
        this.mCallSession.mQualityAssurance.refreshNetworkType(localNet, remoteNet);
        dispatchByPCSForwardToPeer(7112, alering, this.mCallSession.mUserInfo.mTargetUid);
        int ssrcId = this.mCallSession.getCurCallSessionSsrcId();
        this.mCallSession.mVCMgr.notifyCallEventStat(ssrcId, 21);
        this.mCallSession.mVCMgr.notifyCallEventStat(ssrcId, 22);
    }

    /**
     * Calling side's receipt of an alert. It clears the 7112 entry and every fake start-call
     * response URI, refreshes the network types and reports stat 2.
     */
    public void onPAlerting(int uid) {
        Log.v(TAG, "OnPAlerting from:" + (4294967295L & ((long) uid)) + " sid:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mSid)));
        this.mCallSession.mQualityAssurance.removeDataFromQAList(7112, 0);
        int[] fakeResUris = CallQualityAssurance.FAKE_PSTARTCALLRES_URI;
        int length = fakeResUris.length;
        int i = 0;
        while (i < length) {
            this.mCallSession.mQualityAssurance.removeDataFromQAList(fakeResUris[i], 0);
            i++;
        }
        int localNet = this.mCallSession.mVCMgr.getToPeerExtrasInfo().mNet;
        int remoteNet = this.mCallSession.mUserInfo.mNet;
        this.mCallSession.mQualityAssurance.refreshNetworkType(localNet, remoteNet);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 2);
    }

    /**
     * Same as onPAlerting, followed at once by a start-call confirm to mTargetUid.
     */
    public void onPAlertingNeedConfirm(int uid) {
        onPAlerting(uid);
        sendPStartCallConfirm();
    }

    /**
     * Forwards the confirm under 8648. dispatchByPCSForwardToPeer also registers this buffer under
     * key 1.
     */
    public void sendPStartCallConfirm() {
        Log.v(TAG, "SendPStartCallConfirm from:" + (4294967295L & ((long) this.mCallSession.mVCMgr.getUid())) + " sid:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mSid)));
        PStartCallConfirm confirm = new PStartCallConfirm();
        confirm.mSid = this.mCallSession.mUserInfo.mSid;
        confirm.mSrcUid = this.mCallSession.mVCMgr.getUid();
        confirm.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
        dispatchByPCSForwardToPeer(8648, confirm, this.mCallSession.mUserInfo.mTargetUid);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 3);
    }

    public void sendPStartCallConfirmAck() {
        Log.v(TAG, "SendPStartCallConfirmAck from:" + (4294967295L & ((long) this.mCallSession.mVCMgr.getUid())) + " sid:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mSid)));
        PStartCallConfirmAck ack = new PStartCallConfirmAck();
        ack.mSid = this.mCallSession.mUserInfo.mSid;
        ack.mSrcUid = this.mCallSession.mVCMgr.getUid();
        ack.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
        dispatchByPCSForwardToPeer(8904, ack, this.mCallSession.mUserInfo.mTargetUid);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 24);
    }

    /**
     * Called side's receipt of the confirm. It clears 8648, sends the confirm ack, then starts the
     * AV server at once if msInfos already holds the local uid. Otherwise it sends a join request
     * first, and the AV server starts in onJoinChannelRes.
     */
    public void onPStartCallConfirm(int uid) {
        Log.v(TAG, "OnPStartCallConfirm uid:" + (4294967295L & ((long) uid)));
        this.mCallSession.mQualityAssurance.removeDataFromQAList(8648, 0);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 23);
        sendPStartCallConfirmAck();
        boolean localInMsInfos = false;
        if (this.mCallSession.mUserInfo.msInfos != null) {
            for (PYYMediaServerInfo msinfo : this.mCallSession.mUserInfo.msInfos) {
                if (msinfo.mSrcId == this.mCallSession.mVCMgr.getUid()) {
                    localInMsInfos = true;
                    break;
                }
            }
        }
        if (localInMsInfos) {
            Log.v(TAG, "onPStartCallConfirm msInfos:" + this.mCallSession.mUserInfo.msInfos.toString());
            this.mCallSession.startAVServer();
            return;
        }
        sendJoinChannel(this.mCallSession.mUserInfo);
    }

    /**
     * Clears the pending 8904 confirm-ack entry and reports stat 4.
     */
    public void onPStartCallConfirmAck(int uid) {
        Log.v(TAG, "OnPStartCallConfirmAck from:" + (4294967295L & ((long) uid)) + " sid:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mSid)));
        this.mCallSession.mQualityAssurance.removeDataFromQAList(8904, 0);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 4);
    }

    /**
     * Sends a rejecting start-call reply under 6600. Unlike answerCall, it sets no end reason, no
     * src id and no call type on the peer info.
     */
    public void onInvalidStartCall(int reason) {
        Log.v(TAG, "OnInvalidStartCall reason:" + reason + " sid:" + (4294967295L & ((long) this.mCallSession.getSid())));
        PStartCallRes res = new PStartCallRes();
        res.mAccept = false;
        res.mSid = this.mCallSession.getSid();
        res.mSrcUid = this.mCallSession.mUserInfo.mUid;
        res.mPeerInfo = this.mCallSession.mVCMgr.getToPeerExtrasInfo();
        dispatchByPCSForwardToPeer(6600, res, this.mCallSession.mUserInfo.mTargetUid);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 5);
    }

    /**
     * Convenience overload that stops the call toward mTargetUid.
     */
    public void sendStopCall(int reason, int errorReason) {
        Log.v(TAG, "sendStopCall reason:" + reason + " error:" + errorReason);
        sendStopCall(reason, errorReason, this.mCallSession.mUserInfo.mTargetUid);
    }

    /**
     * Forwards a stop to the given uid under 6344. Reason and error are narrowed to short, so
     * values outside the 16-bit range wrap. The QA list is released before dispatch, so the stop
     * packet itself is registered after the release.
     */
    public void sendStopCall(int reason, int errorReason, int to) {
        Log.v(TAG, "SendStopCall reason:" + reason + " error:" + errorReason + " to:" + (4294967295L & ((long) to)) + " sid:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mSid)) + " dsrcId:" + (4294967295L & ((long) this.mCallSession.mUserInfo.mDSrcId)));
        PStopCall stopCall = new PStopCall();
        stopCall.mSid = this.mCallSession.mUserInfo.mSid;
        stopCall.mSrcUid = this.mCallSession.mUserInfo.mUid;
        stopCall.mErrorReason = (short) reason;
        stopCall.mErrStat = (short) errorReason;
        stopCall.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
        this.mCallSession.mQualityAssurance.release();
        dispatchByPCSForwardToPeer(6344, stopCall, to);
        // Stat 7 is reported for outgoing calls and 27 otherwise.
        int reportState = this.mCallSession.getDirection() == CallDirection.OUTGOING ? 7 : 27;
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), reportState);
    }

    /**
     * Sid and sender come from the arguments, not the session, while DSrcId is taken from
     * mUserInfo. Stat 9 is reported for outgoing calls and 29 otherwise.
     */
    public void sendStopCallAck(int sid, int from, int to) {
        Log.v(TAG, "SendStopCallAck sid=" + (4294967295L & ((long) sid)) + " to=" + (0xFFFFFFFFL & ((long) to)));
        PStopCallAck ack = new PStopCallAck();
        ack.mSid = sid;
        ack.mSrcUid = from;
        ack.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
        dispatchByPCSForwardToPeer(9160, ack, to);
        int reportState = this.mCallSession.getDirection() == CallDirection.OUTGOING ? 9 : 29;
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), reportState);
    }

    /**
     * Sends a leave request for the session's sid to linkd under 1480, using the local uid as both
     * source and user id, with a fresh request id also stored on the session.
     */
    public void sendPLeaveChannel() {
        Log.v(TAG, "SendPLeaveChannel sid=" + (4294967295L & ((long) this.mCallSession.getSid())));
        PLeaveChannel Leave = new PLeaveChannel();
        Leave.mReqid = this.mCallSession.mVCMgr.getReqId();
        this.mCallSession.setReqId(Leave.mReqid);
        Leave.mSrcId = this.mCallSession.mVCMgr.getUid();
        Leave.mUid = this.mCallSession.mVCMgr.getUid();
        Leave.mSid = this.mCallSession.getSid();
        dispatchToLinkd(1480, Leave);
    }

    public void sendCheckConnection(int toUid) {
        Log.v(TAG, "sendCheckConnection ToUid=" + (0xFFFFFFFFL & ((long) toUid)));
        PCheckConnection msg = new PCheckConnection();
        msg.mSrcUid = this.mCallSession.mVCMgr.getUid();
        msg.mSid = this.mCallSession.mUserInfo.mSid;
        msg.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
        dispatchByPCSForwardToPeer(9416, msg, toUid);
    }

    public void sendCheckConnectionAck(int toUid) {
        Log.v(TAG, "sendCheckConnectionAck ToUid=" + (0xFFFFFFFFL & ((long) toUid)));
        PCheckConnectionAck msg = new PCheckConnectionAck();
        msg.mSrcUid = this.mCallSession.mVCMgr.getUid();
        msg.mSid = this.mCallSession.mUserInfo.mSid;
        msg.mDSrcId = this.mCallSession.mUserInfo.mDSrcId;
        dispatchByPCSForwardToPeer(9672, msg, toUid);
    }

    /**
     * Asks linkd under 5576 for a fresh media server list. Nothing is sent when the session sid is
     * 0 or -1.
     */
    public void sendRegetMSList() {
        Log.v(TAG, "SendRegetMSList sid=" + (4294967295L & ((long) this.mCallSession.getSid())));
        int sid = this.mCallSession.getSid();
        if (sid != -1 && sid != 0) {
            PReGetMediaServer Leave = new PReGetMediaServer();
            Leave.mReqId = this.mCallSession.mVCMgr.getReqId();
            this.mCallSession.setReqId(Leave.mReqId);
            Leave.mSrcId = this.mCallSession.mVCMgr.getUid();
            Leave.mUid = this.mCallSession.mVCMgr.getUid();
            Leave.mIp = this.mCallSession.mVCMgr.getWanIp();
            Leave.mSid = sid;
            Leave.mFlag = 17;
            if (this.mCallSession.mUserInfo.mCallType == 2) {
                Leave.mFlag |= 2;
            }
            // The sid is known to be non-zero here, so 32 is always set. Example: 17 | 32 = 49, or
            // 51 for call type 2.
            Leave.mFlag |= 32;
            dispatchToLinkd(5576, Leave);
        }
    }

    /**
     * Clears the 5832 entry, stores the new media and video proxy lists in fields separate from
     * msInfos, and hands mUserInfo to the manager.
     */
    public void onRegetMSListRes(PReGetMediaServerRes resGet) {
        Log.v(TAG, "OnRegetMSListRes sid=" + (4294967295L & ((long) this.mCallSession.getSid())));
        this.mCallSession.mQualityAssurance.removeDataFromQAList(5832, 0);
        this.mCallSession.mUserInfo.mOnRegetMediaProxyInfo = resGet.mMediaProxyInfo;
        this.mCallSession.mUserInfo.mOnRegetVideoProxyInfo = resGet.mVideoProxyInfo;
        this.mCallSession.mVCMgr.notifyCallReget(this.mCallSession.mUserInfo);
    }

    /**
     * Removes the entry for the URI that the peer reports as acknowledged, paired with 7368, then
     * reports stat 26.
     */
    public void onPContractAck(PContractAck ackMsg) {
        this.mCallSession.mQualityAssurance.removeDataFromQAList(7368, ackMsg.mAckUri);
        this.mCallSession.mVCMgr.notifyCallEventStat(this.mCallSession.getCurCallSessionSsrcId(), 26);
    }

    /**
     * Serializes msg with its URI, sends it to linkd, then registers the same buffer in the QA
     * list under msgURI.
     */
    public void dispatchToLinkd(int msgURI, Marshallable msg) {
        ByteBuffer content = IProtoHelper.protoToByteBuffer(msgURI, msg);
        this.mCallSession.mVCMgr.dispatchToLinkd(content);
        this.mCallSession.mQualityAssurance.addToQAList(msgURI, content);
    }

    /**
     * Wraps a marshalled message in a forward-to-peer envelope sent to linkd under 2340. The QA
     * entry is keyed by innerURI, so several fake start-call URIs stay tracked separately even
     * though each one goes out as 6088. It is synchronized on this instance.
     */
    public synchronized void dispatchByPCSForwardToPeer(int innerURI, Marshallable msg, int toUid) {
        Log.v(TAG, "dispatchByPCSForwardToPeer uri:" + innerURI);
        int length = msg.size();
        PCS_ForwardToPeer fwd = new PCS_ForwardToPeer();
        // A zero-size message is sent with a null payload.
        if (length == 0) {
            fwd.mPacketData = null;
        } else {
            // The buffer is allocated to exactly size() bytes, so marshall must write no more than
            // that. The inner payload is little-endian.
            ByteBuffer bb = ByteBuffer.allocate(length);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb = (ByteBuffer) msg.marshall(bb);
            ((Buffer) bb).rewind();
            // array() returns the whole backing array of the heap buffer, which is exactly length
            // bytes.
            fwd.mPacketData = bb.array();
        }
        // fake start-call uris go out on the wire as the real start-call uri
        fwd.mUouri = CallQualityAssurance.isFakePStartCallUri(innerURI) ? 6088 : innerURI;
        fwd.mForwardInfo = new CImForwardInfo();
        fwd.mForwardInfo.SetUpType(1);
        fwd.mForwardInfo.SetForwardType(1);
        fwd.mForwardInfo.mSuffixId = 36;
        fwd.mForwardInfo.mToUid = toUid;
        fwd.mForwardInfo.mSenderUid = this.mCallSession.mVCMgr.getUid();
        // Each envelope takes its own sequence number from the manager.
        fwd.mForwardInfo.mSeqId = this.mCallSession.mVCMgr.getPCSForwardSeq();
        ByteBuffer ppushBuf = IProtoHelper.protoToByteBuffer(2340, fwd);
        this.mCallSession.mVCMgr.dispatchToLinkd(ppushBuf);
        this.mCallSession.mQualityAssurance.addToQAList(innerURI, ppushBuf);
        // A confirm (8648) is registered a second time under key 1. onPStartCallRes and
        // onPStartCallRefused clear key 1 by calling removeDataFromQAList(2, 1).
        if (innerURI == 8648) {
            this.mCallSession.mQualityAssurance.addToQAList(1, ppushBuf);
        }
    }
}
