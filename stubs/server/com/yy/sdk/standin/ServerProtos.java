/*
 * Stand-in for the LBS/linkd servers' side of the wire protocol (test scope, never shipped).
 * The SDK's message classes are one-way: requests only marshall, replies only unmarshall. Each
 * class here extends one of them and adds the direction a server needs, in the same field order,
 * so the stand-in reads what the client wrote and writes what the client reads.
 */
package com.yy.sdk.standin;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PJoinChannel2;
import com.yy.sdk.proto.call.PJoinChannelRes;
import com.yy.sdk.proto.call.PLeaveChannel;
import com.yy.sdk.proto.call.PLeaveChannelRes;
import com.yy.sdk.proto.call.PReGetMediaServer;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PRequestChannel2;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.lbs.CImLinkdInfo;
import com.yy.sdk.proto.lbs.MIRegInfo;
import com.yy.sdk.proto.lbs.PCS_ActivateMIAccount;
import com.yy.sdk.proto.lbs.PCS_ActivateMIAccountRes;
import com.yy.sdk.proto.lbs.PCS_MILoginLbs;
import com.yy.sdk.proto.lbs.PCS_MILoginLbsRes;
import com.yy.sdk.proto.linkd.PCS_LoginLinkdRes;
import com.yy.sdk.proto.linkd.PCS_Logout;
import com.yy.sdk.proto.linkd.PCS_LogoutRes;
import com.yy.sdk.proto.linkd.PCS_PrepareLoginLinkd;
import com.yy.sdk.proto.linkd.PCS_PrepareLoginLinkdRes;
import com.yy.sdk.proto.sleep.PCS_IMSleepPingRes;
import com.yy.sdk.protocol.PExchangeKey;
import com.yy.sdk.protocol.PExchangeKeyRes;
import com.yy.sdk.protocol.userinfo.AppUserInfo;
import com.yy.sdk.protocol.userinfo.AppUserInfoMap;
import com.yy.sdk.protocol.userinfo.PCS_AppGetUserInfoReq;
import com.yy.sdk.protocol.userinfo.PCS_AppGetUserInfoRes;
import com.yy.sdk.protocol.userinfo.PCS_GetAppUserInfoAndCallOption;
import com.yy.sdk.protocol.userinfo.PCS_GetAppUserInfoAndCallOptionRes;
import com.yy.sdk.protocol.userinfo.PCS_MiPhoneUserInfoReq;
import com.yy.sdk.protocol.userinfo.PCS_MiPhoneUserInfoRes;
import com.yy.sdk.protocol.userinfo.PCS_MiUpdateVideoStatusReq;
import com.yy.sdk.protocol.userinfo.PCS_MiUpdateVideoStatusRes;
import com.yy.sdk.protocol.userinfo.PhoneUserList;
import com.yy.sdk.stat.PClientCallStaticPkg;
import com.yy.sdk.stat.PClientCallStaticPkgRes;
import com.yy.sdk.stat.PWeiHuiNormalStats;
import com.yy.sdk.stat.PWeiHuiNormalStatsRes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ServerProtos {

    private ServerProtos() {
    }

    // The readers of IProtoHelper throw a checked exception that the requests' unmarshall
    // signatures do not declare; the server drops a frame that fails here.
    static String str(ByteBuffer in) {
        try {
            return IProtoHelper.unMarshallShortString(in);
        } catch (InvalidProtocolData e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] bytes(ByteBuffer in) {
        try {
            return IProtoHelper.unMarshallByteArray(in);
        } catch (InvalidProtocolData e) {
            throw new IllegalArgumentException(e);
        }
    }

    static <T> void list(ByteBuffer in, Collection<T> out, Class<T> elemClass) {
        try {
            IProtoHelper.unMarshall(in, out, elemClass);
        } catch (InvalidProtocolData e) {
            throw new IllegalArgumentException(e);
        }
    }

    static <K, T> void map(ByteBuffer in, Map<K, T> out, Class<K> keyClass, Class<T> elemClass) {
        try {
            IProtoHelper.unMarshall(in, out, keyClass, elemClass);
        } catch (InvalidProtocolData e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The client's RSA public key: modulus first, then exponent. */
    static class KeyReq extends PExchangeKey {
        KeyReq() {
            super(null, null);
        }

        @Override
        public void unmarshall(ByteBuffer in) {
            publicKey = bytes(in);
            e = bytes(in);
        }
    }

    /** The RC4 key, encrypted with the client's public key. */
    static class KeyRes extends PExchangeKeyRes {
        KeyRes(byte[] encKey) {
            encSessionKey = encKey;
        }

        @Override
        public int size() {
            return IProtoHelper.calcMarshallSize(encSessionKey);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            IProtoHelper.marshall(out, encSessionKey);
            return out;
        }
    }

    static class ActivateReq extends PCS_ActivateMIAccount {
        @Override
        public void unmarshall(ByteBuffer in) {
            seqId = in.getInt();
            appId = str(in);
            signature = str(in);
            deviceId = str(in);
            list(in, phoneNos, Long.class);
        }
    }

    public static class LinkdInfo extends CImLinkdInfo {
        LinkdInfo(String ip, int port) {
            m_strIp = ip;
            m_uGrpId = 1;
            m_vecPort.add((short) port);
        }

        @Override
        public int size() {
            return IProtoHelper.calcMarshallSize(m_strIp) + 4
                    + IProtoHelper.calcMarshallSize(m_vecPort, Short.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            IProtoHelper.marshall(out, m_strIp);
            out.putInt(m_uGrpId);
            return IProtoHelper.marshall(out, m_vecPort, Short.class);
        }
    }

    public static class RegInfo extends MIRegInfo {
        RegInfo(int uid, long phone, byte[] cookie) {
            this.uid = uid;
            this.phone = phone;
            this.cookie = cookie;
        }

        @Override
        public int size() {
            return 12 + IProtoHelper.calcMarshallSize(cookie);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(uid);
            out.putLong(phone);
            IProtoHelper.marshall(out, cookie);
            return out;
        }
    }

    static class ActivateRes extends PCS_ActivateMIAccountRes {
        @Override
        public int size() {
            return 20 + IProtoHelper.calcMarshallSize(deviceId)
                    + IProtoHelper.calcMarshallSize(linkds, CImLinkdInfo.class)
                    + IProtoHelper.calcMarshallSize(regInfos, MIRegInfo.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(resCode);
            out.putInt(seqId);
            out.putInt(appId);
            IProtoHelper.marshall(out, deviceId);
            out.putInt(timestamp);
            out.putInt(clientIp);
            out = IProtoHelper.marshall(out, linkds, CImLinkdInfo.class);
            return IProtoHelper.marshall(out, regInfos, MIRegInfo.class);
        }
    }

    static class LoginLbsReq extends PCS_MILoginLbs {
        @Override
        public void unmarshall(ByteBuffer in) {
            seqId = in.getInt();
            appId = str(in);
            signature = str(in);
            authType = in.getInt();
            deviceId = str(in);
            sdkVersion = in.getInt();
            map(in, uid2Cookie, Integer.class, byte[].class);
        }
    }

    static class LoginLbsRes extends PCS_MILoginLbsRes {
        @Override
        public int size() {
            return 16 + IProtoHelper.calcMarshallSize(linkds, CImLinkdInfo.class)
                    + IProtoHelper.calcMarshallSize(uid2Cookie, byte[].class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(resCode);
            out.putInt(timestamp);
            out.putInt(appId);
            out.putInt(clientIp);
            out = IProtoHelper.marshall(out, linkds, CImLinkdInfo.class);
            return IProtoHelper.marshall(out, uid2Cookie, byte[].class);
        }
    }

    static class PrepareLoginReq extends PCS_PrepareLoginLinkd {
        @Override
        public void unmarshall(ByteBuffer in) {
            uid = in.getInt();
            cookie = bytes(in);
            secret = str(in);
            userName = str(in);
            deviceId = str(in);
            userFlag = in.getInt();
            status = in.getShort();
            passwordMd5 = str(in);
            sdkVersion = in.getInt();
            displayType = in.get();
            pbVersion = in.getInt();
            lang = in.getShort();
        }
    }

    static class PrepareLoginRes extends PCS_PrepareLoginLinkdRes {
        PrepareLoginRes(int uid, int res) {
            this.uid = uid;
            this.res = res;
        }

        @Override
        public int size() {
            return 8;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(uid);
            out.putInt(res);
            return out;
        }
    }

    static class LoginRes extends PCS_LoginLinkdRes {
        LoginRes(int res) {
            this.res = res;
        }

        @Override
        public int size() {
            return 4;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(res);
            return out;
        }
    }

    /** The ping and its reply carry the same map of shorts, so one class reads and writes both. */
    static class Ping extends PCS_IMSleepPingRes {
        @Override
        public int size() {
            return IProtoHelper.calcMarshallSize(data, Short.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            return IProtoHelper.marshall(out, data, Short.class);
        }
    }

    static class LogoutReq extends PCS_Logout {
        @Override
        public void unmarshall(ByteBuffer in) {
            uid = in.getInt();
        }
    }

    static class LogoutRes extends PCS_LogoutRes {
        LogoutRes(int uid, byte opRes) {
            this.uid = uid;
            this.opRes = opRes;
        }

        @Override
        public int size() {
            return 5;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(uid);
            out.put(opRes);
            return out;
        }
    }

    static class PhoneUsersReq extends PCS_MiPhoneUserInfoReq {
        @Override
        public void unmarshall(ByteBuffer in) {
            seqId = in.getInt();
            list(in, phones, Long.class);
        }
    }

    /** The users of one number: app id, uid and flags (bit 0: video) each. */
    public static class PhoneUsers extends PhoneUserList {
        final List<int[]> users = new ArrayList<int[]>();

        @Override
        public int size() {
            return 4 + 12 * users.size();
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(users.size());
            for (int[] u : users) {
                out.putInt(u[0]);
                out.putInt(u[1]);
                out.putInt(u[2]);
            }
            return out;
        }
    }

    static class PhoneUsersRes extends PCS_MiPhoneUserInfoRes {
        @Override
        public int size() {
            return 8 + IProtoHelper.calcMarshallSize(resultUids, PhoneUserList.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(seqId);
            out.putInt(err);
            return IProtoHelper.marshall(out, resultUids, PhoneUserList.class);
        }
    }

    public static class PeerQuery extends PCS_GetAppUserInfoAndCallOption.GetAppUserInfo {
        @Override
        public void unmarshall(ByteBuffer in) {
            peerUid = in.getInt();
            peerPhone = str(in);
        }
    }

    static class CallOptionReq extends PCS_GetAppUserInfoAndCallOption {
        @Override
        public void unmarshall(ByteBuffer in) {
            senderUid = in.getInt();
            senderChnn = in.getShort();
            senderLongtitude = in.getInt();
            senderLatitude = in.getInt();
            appId = in.getInt();
            seqId = in.getInt();
            callerLinkdRtt = in.getInt();
            callerSetting = in.getInt();
            callerPhone = str(in);
            List<PeerQuery> peers = new ArrayList<PeerQuery>();
            list(in, peers, PeerQuery.class);
            mAppUserInfos.addAll(peers);
        }
    }

    public static class PeerState extends AppUserInfo {
        PeerState(int peerUid, short resCode, int uVersion) {
            this.peerUid = peerUid;
            this.resCode = resCode;
            this.uVersion = uVersion;
        }

        @Override
        public int size() {
            return 10;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(peerUid);
            out.putShort(resCode);
            out.putInt(uVersion);
            return out;
        }
    }

    static class CallOptionRes extends PCS_GetAppUserInfoAndCallOptionRes {
        @Override
        public int size() {
            return 16 + IProtoHelper.calcMarshallSize(mAppUserInfoRes.mAppUserInfoRes, AppUserInfo.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(senderUid);
            out.putInt(appId);
            out.putInt(seqId);
            out.putInt(calloption);
            return IProtoHelper.marshall(out, mAppUserInfoRes.mAppUserInfoRes, AppUserInfo.class);
        }
    }

    static class UserInfoReq extends PCS_AppGetUserInfoReq {
        @Override
        public void unmarshall(ByteBuffer in) {
            myUid = in.getInt();
            appId = in.getInt();
            seqId = in.getInt();
            list(in, uids, Integer.class);
            list(in, userInfoColumns, String.class);
        }
    }

    public static class UserInfo extends AppUserInfoMap {
        @Override
        public int size() {
            return 4 + IProtoHelper.calcMarshallSize(infos, String.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(version);
            return IProtoHelper.marshall(out, infos, String.class);
        }
    }

    static class UserInfoRes extends PCS_AppGetUserInfoRes {
        @Override
        public int size() {
            return 12 + IProtoHelper.calcMarshallSize(userInfos, AppUserInfoMap.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(myUid);
            out.putInt(appId);
            out.putInt(seqId);
            return IProtoHelper.marshall(out, userInfos, AppUserInfoMap.class);
        }
    }

    static class VideoStatusReq extends PCS_MiUpdateVideoStatusReq {
        @Override
        public void unmarshall(ByteBuffer in) {
            seqId = in.getInt();
            status = in.get() != 0;
        }
    }

    static class VideoStatusRes extends PCS_MiUpdateVideoStatusRes {
        VideoStatusRes(int seqId, int err) {
            this.seqId = seqId;
            this.err = err;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(seqId);
            out.putInt(err);
            return out;
        }
    }

    /** A call's statistics; the server keeps only what its ack echoes. */
    static class CallStatsReq extends PClientCallStaticPkg {
        int sid;
        int seq;

        @Override
        public void unmarshall(ByteBuffer in) {
            in.getInt(); // from uid
            sid = in.getInt();
            in.getInt(); // app type
            in.getShort(); // media type
            for (int n = in.getInt(); n > 0; n--) {
                in.getShort();
                in.getInt();
            }
            in.getShort(); // net type
            for (int n = in.getInt(); n > 0; n--) {
                in.getShort();
                in.position(in.position() + (in.getShort() & 0xFFFF));
            }
            in.getShort(); // peer net type
            seq = in.getInt();
        }
    }

    static class CallStatsRes extends PClientCallStaticPkgRes {
        CallStatsRes(short opRes, int sid, int seq) {
            mOpRes = opRes;
            mSid = sid;
            mSequence = seq;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putShort(mOpRes);
            out.putInt(mSid);
            out.putInt(mSequence);
            return out;
        }
    }

    /** A wrapped statistics item: its uri, sequence id and payload. */
    static class NormalStatsReq extends PWeiHuiNormalStats {
        int itemUri;
        int itemSeq;

        @Override
        public void unmarshall(ByteBuffer in) {
            itemUri = in.getInt();
            itemSeq = in.getInt();
            bytes(in);
        }
    }

    static class NormalStatsRes extends PWeiHuiNormalStatsRes {
        final int itemUri;
        final int itemSeq;

        NormalStatsRes(int itemUri, int itemSeq) {
            this.itemUri = itemUri;
            this.itemSeq = itemSeq;
        }

        @Override
        public int size() {
            return 8;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(itemUri);
            out.putInt(itemSeq);
            return out;
        }
    }

    /** A channel request; the caller's statistics at its end are not read. */
    static class ChannelReq extends PRequestChannel2 {
        final List<Integer> srcIds = new ArrayList<Integer>();

        @Override
        public void unmarshall(ByteBuffer in) {
            mReqId = in.getInt();
            mSrcId = in.getInt();
            mFlag = in.getShort();
            for (int n = in.getInt(); n > 0; n--) {
                srcIds.add(in.getInt());
                in.getInt(); // ip
                in.get(); // client type
            }
            mSid = in.getInt();
            mAppId = in.getInt();
            calleePhone = bytes(in);
            callerPhone = bytes(in);
            mBillId = str(in);
            mIntervalTime = in.getInt();
            calleeUid = in.getInt();
        }
    }

    static class ChannelRes extends PRequestChannel2Res {
        @Override
        public int size() {
            return 27 + IProtoHelper.calcMarshallSize(mMsInfos, PYYMediaServerInfo.class)
                    + IProtoHelper.calcMarshallSize(mBillId) + mAttachInfo.size()
                    + IProtoHelper.calcMarshallSize(mYYmeetLinePhones, String.class)
                    + IProtoHelper.calcMarshallSize(mBlockMsg);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(mReqId);
            out.putInt(mSrcId);
            out.putInt(mSid);
            out.putInt(mSidTimestamp);
            out = IProtoHelper.marshall(out, mMsInfos, PYYMediaServerInfo.class);
            out.putShort(resCode);
            IProtoHelper.marshall(out, mBillId);
            out = mAttachInfo.marshall(out);
            out = IProtoHelper.marshall(out, mYYmeetLinePhones, String.class);
            IProtoHelper.marshall(out, mBlockMsg);
            out.put(mWaitSec);
            out.putInt(mPartnerDialBackCallSpType);
            out.putInt(mVipAllocateRes);
            return out;
        }
    }

    static class JoinReq extends PJoinChannel2 {
        @Override
        public void unmarshall(ByteBuffer in) {
            mReqId = in.getInt();
            mSrcId = in.getInt();
            mSid = in.getInt();
            mFlag = in.getShort();
            mIp = in.getInt();
            mClientType = in.get();
            mAppId = in.getInt();
        }
    }

    static class JoinRes extends PJoinChannelRes {
        @Override
        public int size() {
            return 26 + IProtoHelper.calcMarshallSize(mCookie)
                    + IProtoHelper.calcMarshallSize(mMediaProxyInfo, IpInfo.class)
                    + IProtoHelper.calcMarshallSize(mVideoProxyInfo, IpInfo.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putShort(mResCode);
            out.putInt(mReqId);
            out.putInt(mSrcId);
            out.putInt(mSid);
            out.putInt(mUid);
            IProtoHelper.marshall(out, mCookie);
            out.putInt(mTimestamp);
            out.putInt(mSidTimestamp);
            out = IProtoHelper.marshall(out, mMediaProxyInfo, IpInfo.class);
            return IProtoHelper.marshall(out, mVideoProxyInfo, IpInfo.class);
        }
    }

    static class LeaveReq extends PLeaveChannel {
        @Override
        public void unmarshall(ByteBuffer in) {
            mReqid = in.getInt();
            mSrcId = in.getInt();
            mUid = in.getInt();
            mSid = in.getInt();
        }
    }

    static class LeaveRes extends PLeaveChannelRes {
        @Override
        public int size() {
            return 18;
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putShort(mResCode);
            out.putInt(mReqid);
            out.putInt(mSrcId);
            out.putInt(mUid);
            out.putInt(mSid);
            return out;
        }
    }

    static class ReGetReq extends PReGetMediaServer {
        @Override
        public void unmarshall(ByteBuffer in) {
            mReqId = in.getInt();
            mSrcId = in.getInt();
            mUid = in.getInt();
            mIp = in.getInt();
            mSid = in.getInt();
            mFlag = in.getShort();
        }
    }

    static class ReGetRes extends PReGetMediaServerRes {
        @Override
        public int size() {
            return 16 + IProtoHelper.calcMarshallSize(mMediaProxyInfo, IpInfo.class)
                    + IProtoHelper.calcMarshallSize(mVideoProxyInfo, IpInfo.class);
        }

        @Override
        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(mReqId);
            out.putInt(mSrcId);
            out.putInt(mSid);
            out.putInt(mUid);
            out = IProtoHelper.marshall(out, mMediaProxyInfo, IpInfo.class);
            return IProtoHelper.marshall(out, mVideoProxyInfo, IpInfo.class);
        }
    }
}
