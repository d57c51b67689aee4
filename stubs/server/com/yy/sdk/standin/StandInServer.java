/*
 * Stand-in for the SDK's LBS and linkd servers (test scope: the launcher and the tests start it;
 * the app never ships it). One listener on 127.0.0.1 plays both roles: LBS activation and login
 * hand out this same address as the linkd. Every link starts with the SDK's key exchange (the
 * client's RSA public key in, an RC4 key back RSA-encrypted), then runs RC4 both ways through
 * EncryptCipher, with frames as IProtoHelper lays them out. It keeps its accounts in memory:
 * activation gives each number a uid and cookie, kept for later activations and logins. One
 * stand-in peer user is registered and online from the start.
 */
package com.yy.sdk.standin;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.call.AttachInfo;
import com.yy.sdk.proto.call.PUidInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.protocol.ClientVerUtil;
import com.yy.sdk.protocol.userinfo.PCS_GetAppUserInfoAndCallOption;
import com.yy.sdk.stat.PClientCallStaticPkg;
import com.yy.sdk.stat.PClientCallStaticPkgRes;
import com.yy.sdk.util.EncryptCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public class StandInServer {

    static final int RES_OK = 200;
    static final int RES_COOKIE_INVALID = 527;
    static final int RES_NOT_PREPARED = 401;
    static final int RES_FORBIDDEN = 403;
    /** A number whose activation this server refuses (RES_FORBIDDEN). */
    public static final long REFUSED_PHONE = 13500135000L;
    static final int APP_ID = 28;
    /** The country of the numbers that this server registers (mobile numbers without it). */
    static final String COUNTRY_CODE = "86";
    /** Seconds a caller may spend finding the callee, in a call-mode answer. */
    static final byte CALL_WAIT_SEC = 10;

    /** Receives the frames meant for one logged-in user: a client's link, or the peer. */
    interface Endpoint {
        void deliver(int uri, Marshallable msg);
    }

    static class Account {
        final long phone;
        final int uid;
        final byte[] cookie;
        boolean video;
        int clientVer;
        Endpoint online;

        Account(long phone, int uid, byte[] cookie) {
            this.phone = phone;
            this.uid = uid;
            this.cookie = cookie;
        }
    }

    private final ServerSocket mListener;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Long, Account> mByPhone = new HashMap<Long, Account>();
    private final Map<Integer, Account> mByUid = new HashMap<Integer, Account>();
    private int mNextUid = 10001;
    private int mNextSid = 50001;
    private final Set<Conn> mConns = new HashSet<Conn>();
    final StandInPeer mPeer;

    /** Starts listening on 127.0.0.1 at the given port (0: any free one). */
    public StandInServer(int port, long peerPhone) throws IOException {
        mListener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Account peer = register(peerPhone);
        peer.video = true;
        peer.clientVer = ClientVerUtil.composeClientVer(ClientVerUtil.ENUM_MOBILE_NET_WIFI);
        mPeer = new StandInPeer(this, peer);
        peer.online = mPeer;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "standin-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return mListener.getLocalPort();
    }

    /** The value for the SDK's LBS address setting. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** Stops listening and closes every link. */
    public void close() throws IOException {
        mListener.close();
        ArrayList<Conn> conns;
        synchronized (this) {
            conns = new ArrayList<Conn>(mConns);
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    /** The uid given to a number, 0 while it is not registered. */
    public synchronized int uidOf(long phone) {
        Account a = mByPhone.get(phone);
        return a == null ? 0 : a.uid;
    }

    public synchronized boolean isOnline(long phone) {
        Account a = mByPhone.get(phone);
        return a != null && a.online != null;
    }

    /** Registers a user with this number, offline, as one who activated VoIP on another phone. */
    public void addUser(long phone) {
        register(phone);
    }

    /** The stand-in peer calls the user with this number; false if that user is not online. */
    public boolean callFromPeer(long phone, boolean video) {
        Account a;
        synchronized (this) {
            a = mByPhone.get(phone);
            if (a == null || a.online == null) {
                return false;
            }
        }
        return mPeer.call(a, video);
    }

    /** The stand-in peer hangs up its current call. */
    public void hangUpPeer() {
        mPeer.hangUp();
    }

    /** Closes the linkd link of the user with this number, as a lost connection would. */
    public void dropConnection(long phone) {
        Endpoint e;
        synchronized (this) {
            Account a = mByPhone.get(phone);
            e = a == null ? null : a.online;
        }
        if (e instanceof Conn) {
            ((Conn) e).close();
        }
    }

    private void accept() {
        while (!mListener.isClosed()) {
            try {
                final Socket s = mListener.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new Conn(s).run();
                    }
                }, "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    synchronized Account register(long phone) {
        Account a = mByPhone.get(phone);
        if (a == null) {
            byte[] cookie = new byte[16];
            mRandom.nextBytes(cookie);
            a = new Account(phone, mNextUid++, cookie);
            mByPhone.put(phone, a);
            mByUid.put(a.uid, a);
        }
        return a;
    }

    synchronized Account account(int uid) {
        return mByUid.get(uid);
    }

    synchronized Account account(long phone) {
        return mByPhone.get(phone);
    }

    /** Hands a peer message on to its addressee, if that user is online. */
    void forward(PCS_ForwardToPeer fwd) {
        Endpoint to;
        synchronized (this) {
            Account a = mByUid.get(fwd.mForwardInfo.mToUid);
            to = a == null ? null : a.online;
        }
        if (to != null) {
            to.deliver(IProtoHelper.PCS_ForwardToPeerURI, fwd);
        }
    }

    synchronized int newSid() {
        return mNextSid++;
    }

    /**
     * One user's media server entry for a channel. No media server runs (the media engine is not
     * rebuilt); the entry names this host and port.
     */
    PYYMediaServerInfo mediaInfo(int uid) {
        PYYMediaServerInfo info = new PYYMediaServerInfo();
        info.mSrcId = uid;
        info.mPipUid = uid;
        info.mTimestamp = now();
        info.mCookie = new byte[8];
        mRandom.nextBytes(info.mCookie);
        info.mMediaProxyInfo.add(mediaAddress());
        info.mVideoProxyInfo.add(mediaAddress());
        return info;
    }

    private IpInfo mediaAddress() {
        IpInfo ip = new IpInfo();
        byte[] b = mListener.getInetAddress().getAddress();
        ip.ip = (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
        ip.tcpPorts.add((short) getPort());
        ip.udpPorts.add((short) getPort());
        return ip;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** One client link, LBS or linkd: the key exchange, then one request at a time. */
    class Conn implements Endpoint {
        private final Socket mSocket;
        private OutputStream mOut;
        private EncryptCipher mCipher;
        private Account mPrepared;
        private Account mAccount;

        Conn(Socket socket) {
            mSocket = socket;
            synchronized (StandInServer.this) {
                mConns.add(this);
            }
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                mOut = mSocket.getOutputStream();
                exchangeKey(in);
                while (true) {
                    ByteBuffer frame = readFrame(in);
                    try {
                        handle(IProtoHelper.peekUri(frame), frame);
                    } catch (RuntimeException e) {
                        // a frame that does not parse is dropped, as the client drops them
                    }
                }
            } catch (Exception e) {
                // link closed
            } finally {
                close();
            }
        }

        void close() {
            synchronized (StandInServer.this) {
                mConns.remove(this);
                if (mAccount != null && mAccount.online == this) {
                    mAccount.online = null;
                }
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void exchangeKey(DataInputStream in) throws Exception {
            ByteBuffer frame = readFrame(in);
            if (IProtoHelper.peekUri(frame) != IProtoHelper.PExchangeKeyURI) {
                throw new IOException("no key exchange");
            }
            ServerProtos.KeyReq req = read(new ServerProtos.KeyReq(), frame);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, req.publicKey), new BigInteger(1, req.e)));
            byte[] rc4Key = new byte[16];
            mRandom.nextBytes(rc4Key);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            deliver(IProtoHelper.PExchangeKeyResURI, new ServerProtos.KeyRes(rsa.doFinal(rc4Key)));
            mCipher = new EncryptCipher(rc4Key);
        }

        /** Length (counting the 10-byte header), uri, service id, body; decrypted once keyed. */
        private ByteBuffer readFrame(DataInputStream in) throws IOException {
            byte[] head = new byte[4];
            in.readFully(head);
            if (mCipher != null) {
                mCipher.decrypt(head);
            }
            int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (len < IProtoHelper.HEAD_LEN || len > (1 << 20)) {
                throw new IOException("bad frame length " + len);
            }
            byte[] rest = new byte[len - 4];
            in.readFully(rest);
            if (mCipher != null) {
                mCipher.decrypt(rest);
            }
            ByteBuffer frame = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
            frame.put(head).put(rest).flip();
            return frame;
        }

        private <T extends Marshallable> T read(T msg, ByteBuffer frame) {
            IProtoHelper.skipHeader(frame);
            try {
                msg.unmarshall(frame);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            return msg;
        }

        @Override
        public void deliver(int uri, Marshallable msg) {
            ByteBuffer bb = IProtoHelper.protoToByteBuffer(uri, msg);
            byte[] data = new byte[bb.remaining()];
            bb.get(data);
            synchronized (this) {
                try {
                    if (mCipher != null) {
                        mCipher.encrypt(data);
                    }
                    mOut.write(data);
                    mOut.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        private int clientIp() {
            byte[] b = mSocket.getInetAddress().getAddress();
            return (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
        }

        private Account callee(ServerProtos.ChannelReq req) {
            if (req.calleeUid != 0) {
                return account(req.calleeUid);
            }
            try {
                return req.calleePhone == null ? null : account(Long.parseLong(new String(req.calleePhone)));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private ServerProtos.LinkdInfo linkd() {
            return new ServerProtos.LinkdInfo(mListener.getInetAddress().getHostAddress(), getPort());
        }

        private void handle(int uri, ByteBuffer frame) {
            switch (uri) {
                case IProtoHelper.PCS_ActivateMIAccountURI:
                    onActivate(read(new ServerProtos.ActivateReq(), frame));
                    break;
                case IProtoHelper.PCS_MILoginLbsURI:
                    onLoginLbs(read(new ServerProtos.LoginLbsReq(), frame));
                    break;
                case IProtoHelper.PCS_PrepareLoginLinkdURI:
                    onPrepareLogin(read(new ServerProtos.PrepareLoginReq(), frame));
                    break;
                case IProtoHelper.PCS_LoginLinkdURI:
                    onLogin();
                    break;
                case IProtoHelper.PCS_IMSleepPingURI:
                    deliver(IProtoHelper.PCS_IMSleepPingResURI, read(new ServerProtos.Ping(), frame));
                    break;
                case IProtoHelper.PCS_LogoutURI:
                    onLogout(read(new ServerProtos.LogoutReq(), frame));
                    break;
                case IProtoHelper.PCS_MiPhoneUserInfoReqURI:
                    onPhoneUsers(read(new ServerProtos.PhoneUsersReq(), frame));
                    break;
                case IProtoHelper.PCS_GetAppUserInfoAndCallOptionURI:
                    onCallOption(read(new ServerProtos.CallOptionReq(), frame));
                    break;
                case IProtoHelper.PCS_AppGetUserInfoReqURI:
                    onUserInfo(read(new ServerProtos.UserInfoReq(), frame));
                    break;
                case IProtoHelper.PCS_MiUpdateVideoStatusReqURI:
                    onVideoStatus(read(new ServerProtos.VideoStatusReq(), frame));
                    break;
                case PClientCallStaticPkg.URI: {
                    ServerProtos.CallStatsReq req = read(new ServerProtos.CallStatsReq(), frame);
                    deliver(PClientCallStaticPkgRes.URI, new ServerProtos.CallStatsRes((short) RES_OK, req.sid, req.seq));
                    break;
                }
                case IProtoHelper.PCS_WeiHuiNormalStatsURI: {
                    ServerProtos.NormalStatsReq req = read(new ServerProtos.NormalStatsReq(), frame);
                    deliver(IProtoHelper.PCS_WeiHuiNormalStatsResURI,
                            new ServerProtos.NormalStatsRes(req.itemUri, req.itemSeq));
                    break;
                }
                case IProtoHelper.PRequestChannel2URI:
                    onRequestChannel(read(new ServerProtos.ChannelReq(), frame));
                    break;
                case IProtoHelper.PJoinChannel2URI:
                    onJoin(read(new ServerProtos.JoinReq(), frame));
                    break;
                case IProtoHelper.PLeaveChannelURI: {
                    ServerProtos.LeaveReq req = read(new ServerProtos.LeaveReq(), frame);
                    ServerProtos.LeaveRes res = new ServerProtos.LeaveRes();
                    res.mResCode = RES_OK;
                    res.mReqid = req.mReqid;
                    res.mSrcId = req.mSrcId;
                    res.mUid = req.mUid;
                    res.mSid = req.mSid;
                    deliver(IProtoHelper.PLeaveChannelResURI, res);
                    break;
                }
                case IProtoHelper.PReGetMediaServerURI: {
                    ServerProtos.ReGetReq req = read(new ServerProtos.ReGetReq(), frame);
                    ServerProtos.ReGetRes res = new ServerProtos.ReGetRes();
                    res.mReqId = req.mReqId;
                    res.mSrcId = req.mSrcId;
                    res.mSid = req.mSid;
                    res.mUid = req.mUid;
                    PYYMediaServerInfo info = mediaInfo(req.mUid);
                    res.mMediaProxyInfo = info.mMediaProxyInfo;
                    res.mVideoProxyInfo = info.mVideoProxyInfo;
                    deliver(IProtoHelper.PReGetMediaServerResURI, res);
                    break;
                }
                case IProtoHelper.PCS_ForwardToPeerURI:
                    if (mAccount != null) {
                        forward(read(new PCS_ForwardToPeer(), frame));
                    }
                    break;
                default:
                    // alert reports and anything else need no answer
                    break;
            }
        }

        private void onActivate(ServerProtos.ActivateReq req) {
            ServerProtos.ActivateRes res = new ServerProtos.ActivateRes();
            res.resCode = req.phoneNos.contains(REFUSED_PHONE) ? RES_FORBIDDEN : RES_OK;
            res.seqId = req.seqId;
            res.appId = Integer.parseInt(req.appId);
            res.deviceId = req.deviceId;
            res.timestamp = now();
            res.clientIp = clientIp();
            res.linkds.add(linkd());
            for (Long phone : req.phoneNos) {
                Account a = register(phone);
                res.regInfos.add(new ServerProtos.RegInfo(a.uid, phone, a.cookie));
            }
            deliver(IProtoHelper.PCS_ActivateMIAccountResURI, res);
        }

        private void onLoginLbs(ServerProtos.LoginLbsReq req) {
            ServerProtos.LoginLbsRes res = new ServerProtos.LoginLbsRes();
            res.resCode = RES_OK;
            for (Map.Entry<Integer, byte[]> e : req.uid2Cookie.entrySet()) {
                Account a = account(e.getKey());
                if (a != null && Arrays.equals(a.cookie, e.getValue())) {
                    res.uid2Cookie.put(a.uid, a.cookie);
                } else {
                    res.resCode = RES_COOKIE_INVALID;
                }
            }
            res.timestamp = now();
            res.appId = Integer.parseInt(req.appId);
            res.clientIp = clientIp();
            if (res.resCode == RES_OK) {
                res.linkds.add(linkd());
            }
            deliver(IProtoHelper.PCS_MILoginLbsResURI, res);
        }

        private void onPrepareLogin(ServerProtos.PrepareLoginReq req) {
            Account a = account(req.uid);
            int res = RES_COOKIE_INVALID;
            if (a != null && Arrays.equals(a.cookie, req.cookie)) {
                res = RES_OK;
                mPrepared = a;
                a.clientVer = req.userFlag;
            }
            deliver(IProtoHelper.PCS_PrepareLoginLinkdResURI, new ServerProtos.PrepareLoginRes(req.uid, res));
        }

        private void onLogin() {
            int res = RES_NOT_PREPARED;
            if (mPrepared != null) {
                res = RES_OK;
                synchronized (StandInServer.this) {
                    mAccount = mPrepared;
                    mAccount.online = this;
                }
            }
            deliver(IProtoHelper.PCS_LoginLinkdResURI, new ServerProtos.LoginRes(res));
        }

        private void onLogout(ServerProtos.LogoutReq req) {
            byte opRes = 0;
            synchronized (StandInServer.this) {
                if (mAccount != null && mAccount.uid == req.uid) {
                    opRes = 1;
                    if (mAccount.online == this) {
                        mAccount.online = null;
                    }
                    mAccount = null;
                    mPrepared = null;
                }
            }
            deliver(IProtoHelper.PCS_LogoutResURI, new ServerProtos.LogoutRes(req.uid, opRes));
        }

        private void onPhoneUsers(ServerProtos.PhoneUsersReq req) {
            ServerProtos.PhoneUsersRes res = new ServerProtos.PhoneUsersRes();
            res.seqId = req.seqId;
            res.err = RES_OK;
            for (Long phone : req.phones) {
                Account a = account(phone.longValue());
                if (a != null) {
                    ServerProtos.PhoneUsers users = new ServerProtos.PhoneUsers();
                    users.users.add(new int[] {APP_ID, a.uid, a.video ? 1 : 0});
                    res.resultUids.put(phone, users);
                }
            }
            deliver(IProtoHelper.PCS_MiPhoneUserInfoResURI, res);
        }

        private void onCallOption(ServerProtos.CallOptionReq req) {
            ServerProtos.CallOptionRes res = new ServerProtos.CallOptionRes();
            res.senderUid = req.senderUid;
            res.appId = req.appId;
            res.seqId = req.seqId;
            synchronized (StandInServer.this) {
                for (PCS_GetAppUserInfoAndCallOption.GetAppUserInfo q : req.mAppUserInfos) {
                    Account a = mByUid.get(q.peerUid);
                    short state = a == null ? PCS_GetAppUserInfoAndCallOption.FWD_RES_USER_NO_REGISTER
                            : a.online == null ? PCS_GetAppUserInfoAndCallOption.FWD_RES_USER_OFFLINE
                            : PCS_GetAppUserInfoAndCallOption.FWD_RES_USER_ACCESSIBLE;
                    res.mAppUserInfoRes.mAppUserInfoRes.add(
                            new ServerProtos.PeerState(q.peerUid, state, a == null ? 0 : a.clientVer));
                }
            }
            deliver(IProtoHelper.PCS_GetAppUserInfoAndCallOptionResURI, res);
        }

        private void onUserInfo(ServerProtos.UserInfoReq req) {
            ServerProtos.UserInfoRes res = new ServerProtos.UserInfoRes();
            res.myUid = req.myUid;
            res.appId = req.appId;
            res.seqId = req.seqId;
            for (Integer uid : req.uids) {
                Account a = account(uid.intValue());
                if (a != null) {
                    ServerProtos.UserInfo info = new ServerProtos.UserInfo();
                    for (String col : req.userInfoColumns) {
                        if ("telphone".equals(col)) {
                            // with the country code and no '+', which the client puts in front
                            info.infos.put(col, COUNTRY_CODE + a.phone);
                        }
                    }
                    res.userInfos.put(uid, info);
                }
            }
            deliver(IProtoHelper.PCS_AppGetUserInfoResURI, res);
        }

        /**
         * A call's channel, or a call-mode query when it names a callee: a session id and a media
         * server entry for each user listed, and for a registered callee its uid and, while it is
         * online, the direct mode.
         */
        private void onRequestChannel(ServerProtos.ChannelReq req) {
            ServerProtos.ChannelRes res = new ServerProtos.ChannelRes();
            res.mReqId = req.mReqId;
            res.mSrcId = req.mSrcId;
            res.mSid = req.mSid != 0 ? req.mSid : newSid();
            res.mSidTimestamp = now();
            for (Integer uid : req.srcIds) {
                res.mMsInfos.add(mediaInfo(uid));
            }
            res.resCode = RES_OK;
            res.mBillId = req.mBillId;
            Account callee = callee(req);
            if (callee != null) {
                PUidInfo u = new PUidInfo();
                u.uid = callee.uid;
                u.appId = APP_ID;
                u.telNo = callee.phone;
                res.mAttachInfo.uidInfos.add(u);
                res.mAttachInfo.calleePhone = String.valueOf(callee.phone);
                if (callee.online != null) {
                    res.mAttachInfo.openVoip = AttachInfo.FLAG_IP;
                }
                res.mWaitSec = CALL_WAIT_SEC;
            }
            deliver(IProtoHelper.PRequestChannel2ResURI, res);
        }

        private void onJoin(ServerProtos.JoinReq req) {
            PYYMediaServerInfo info = mediaInfo(req.mSrcId);
            ServerProtos.JoinRes res = new ServerProtos.JoinRes();
            res.mResCode = RES_OK;
            res.mReqId = req.mReqId;
            res.mSrcId = req.mSrcId;
            res.mSid = req.mSid;
            res.mUid = req.mSrcId;
            res.mCookie = info.mCookie;
            res.mTimestamp = info.mTimestamp;
            res.mSidTimestamp = info.mTimestamp;
            res.mMediaProxyInfo = info.mMediaProxyInfo;
            res.mVideoProxyInfo = info.mVideoProxyInfo;
            deliver(IProtoHelper.PJoinChannelResURI, res);
        }

        private void onVideoStatus(ServerProtos.VideoStatusReq req) {
            int err = RES_NOT_PREPARED;
            synchronized (StandInServer.this) {
                if (mAccount != null) {
                    mAccount.video = req.status;
                    err = RES_OK;
                }
            }
            deliver(IProtoHelper.PCS_MiUpdateVideoStatusResURI, new ServerProtos.VideoStatusRes(req.seqId, err));
        }
    }
}
