/*
 * Builds an outbound query. It carries the sender's uid, channel and coordinates, plus appId,
 * seqId, link round-trip time, call setting and caller phone, then a list of GetAppUserInfo peers
 * (uid and phone). marshall() writes a fixed header of one short and seven ints, then the caller
 * phone and the peer list, and size() adds the same pieces. toString masks the caller phone before
 * printing. Decoding is unsupported in both the outer and nested class.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.util.PhoneNumUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_GetAppUserInfoAndCallOption implements Marshallable {
    /**
     * Named result codes with values 0 to 5. Nothing in this class reads them.
     */
    public static final short FWD_RES_QUERY_TIMEOUT = (short) 3;
    public static final short FWD_RES_USER_ACCESSIBLE = (short) 4;
    public static final short FWD_RES_USER_NO_REGISTER = (short) 2;
    public static final short FWD_RES_USER_OFFLINE = (short) 1;
    public static final short FWD_RES_USER_REGISTERED = (short) 0;
    public static final short FWD_RES_USER_SLEEP = (short) 5;
    public static final int URI = 538568;
    public int appId;
    public int callerLinkdRtt;
    public String callerPhone;
    public int callerSetting;
    public List<GetAppUserInfo> mAppUserInfos = new ArrayList();
    public short senderChnn;
    public int senderLatitude;
    public int senderLongtitude;
    public int senderUid;
    public int seqId;

    /**
     * One peer entry, written as uid then phone string. It is sized as 4 bytes plus the helper
     * size of the phone.
     */
    public static class GetAppUserInfo implements Marshallable {
        public String peerPhone;
        public int peerUid;

        public int size() {
            return IProtoHelper.calcMarshallSize(this.peerPhone) + 4;
        }

        public ByteBuffer marshall(ByteBuffer out) {
            out.putInt(this.peerUid);
            IProtoHelper.marshall(out, this.peerPhone);
            return out;
        }

        public void unmarshall(ByteBuffer in) {
            throw new UnsupportedOperationException();
        }

        public String toString() {
            // The uid is shown unsigned through the 32-bit mask.
            return "uid(" + (((long) this.peerUid) & 4294967295L) + ") " + "phone(" + this.peerPhone + ")";
        }
    }

    public int size() {
        // 4 bytes for senderUid and 2 for senderChnn, then six 4-byte ints (longitude, latitude,
        // appId, seqId, rtt, setting). That makes 30 bytes before the phone and peer list.
        return ((((((((4 + 2) + 4) + 4) + 4) + 4) + 4) + 4) + IProtoHelper.calcMarshallSize(this.callerPhone)) + IProtoHelper.calcMarshallSize(this.mAppUserInfos, GetAppUserInfo.class);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.senderUid);
        // The 2-byte channel follows senderUid, so every int after it starts at an offset of 6
        // plus a multiple of 4.
        out.putShort(this.senderChnn);
        out.putInt(this.senderLongtitude);
        out.putInt(this.senderLatitude);
        out.putInt(this.appId);
        out.putInt(this.seqId);
        out.putInt(this.callerLinkdRtt);
        out.putInt(this.callerSetting);
        IProtoHelper.marshall(out, this.callerPhone);
        IProtoHelper.marshall(out, this.mAppUserInfos, GetAppUserInfo.class);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        // Every int is printed unsigned through the 32-bit mask, so a latitude of -1 shows as
        // 4294967295.
        String str = (("senderUid(" + (((long) this.senderUid) & 4294967295L) + ") ") + "senderChnn(" + this.senderChnn + ") ") + "longtitude(" + (((long) this.senderLongtitude) & 4294967295L) + ") ";
        str = (str + "latitude(" + (((long) this.senderLatitude) & 4294967295L) + ") ") + "appId(" + (((long) this.appId) & 4294967295L) + ") ";
        str = (str + "seqId(" + (((long) this.seqId) & 4294967295L) + ") ") + "callerLinkdRtt(" + (((long) this.callerLinkdRtt) & 4294967295L) + ") ";
        // callerPhone passes through PhoneNumUtil.maskPhoneNumber before being printed. Peers
        // appear only as a count.
        str = (str + "callerSetting(" + (((long) this.callerSetting) & 4294967295L) + ") ") + "callerPhone(" + PhoneNumUtil.maskPhoneNumber(this.callerPhone, 2) + ") ";
        return str + "peerUserInfo(" + this.mAppUserInfos.size() + ")";
    }
}
