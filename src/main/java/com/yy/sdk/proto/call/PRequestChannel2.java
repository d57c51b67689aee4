/*
 * Builds an outgoing channel request. marshall writes, in order, header ints, a flag word, a list
 * of PYYUserInfo, sid and app id, two phone byte arrays, a bill id, two trailing ints and finally
 * the nested CallerStatInfo. size must predict exactly the bytes marshall writes, so both follow
 * the same field order, and unmarshall throws, so the class only sends. The USER_FLAG_* values are
 * each a distinct power of two from 1 to 512, so any combination of them fits in a short without
 * overlap.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PRequestChannel2 implements Marshallable {
    public static final int TYPE_CALL_DIALBACK = 4;
    public static final int TYPE_CALL_IP = 2;
    public static final int TYPE_CALL_QUERY = 1;
    public static final int TYPE_CALL_VOIP = 3;
    public static final short USER_FLAG_GROUP_CHAT = (short) 128;
    public static final short USER_FLAG_NEED_AUDIO = (short) 1;
    public static final short USER_FLAG_NEED_REQ_FOR_CALLEE = (short) 4;
    public static final short USER_FLAG_NEED_VIDEO = (short) 2;
    public static final short USER_FLAG_NO_COOKIE = (short) 64;
    public static final short USER_FLAG_NO_PIPSID = (short) 32;
    public static final short USER_FLAG_NO_PIPUID = (short) 16;
    public static final short USER_FLAG_VOIP_DIALBACK = (short) 512;
    public static final short USER_FLAG_VOIP_VOS = (short) 256;
    public static final int mUri = 4552;
    public byte[] calleePhone;
    public int calleeUid;
    public byte[] callerPhone;
    public CallerStatInfo mCallerStatInfo = new CallerStatInfo();
    public int mAppId;
    public String mBillId;
    public short mFlag;
    public int mIntervalTime;
    public int mReqId;
    public int mSid;
    public int mSrcId;
    public List<PYYUserInfo> mUinfos = new ArrayList();

    /**
     * Handles null mUinfos and null phone arrays. The phone bytes are turned into text with the
     * platform default charset, and calleeUid is printed as unsigned.
     */
    public String toString() {
        int len = this.mUinfos == null ? 0 : this.mUinfos.size();
        String ret = String.format("[%s][mReqId:%d, mSrcId:%d, mFlag:%d, mAppId:%d, mUinfos.len:%d]\n", new Object[]{PRequestChannel2.class.getSimpleName(), Integer.valueOf(this.mReqId), Integer.valueOf(this.mSrcId), Short.valueOf(this.mFlag), Integer.valueOf(this.mAppId), Integer.valueOf(len)});
        if (len > 0) {
            for (Object one : this.mUinfos) {
                ret = (ret + one.toString()) + "\n";
            }
        }
        ret = new StringBuilder(String.valueOf(ret)).append("calleePhone").append(this.calleePhone == null ? "" : new String(this.calleePhone)).toString();
        ret = new StringBuilder(String.valueOf(ret)).append(" callerPhone").append(this.callerPhone == null ? "" : new String(this.callerPhone)).toString();
        ret = ret + " mBillId=" + this.mBillId;
        ret = ret + " mIntervalTime=" + this.mIntervalTime;
        ret = ret + " calleeUid=" + (((long) this.calleeUid) & 4294967295L);
        return ret + " callerStatInfo=" + this.mCallerStatInfo.toString();
    }

    public int size() {
        // 18 covers the fixed fields mReqId (4), mSrcId (4), mFlag (2), mSid (4) and mAppId (4).
        // The two trailing 4s add mIntervalTime and calleeUid.
        int len = 0 + 18;
        len += IProtoHelper.calcMarshallSize(this.mUinfos, PYYUserInfo.class);
        len += IProtoHelper.calcMarshallSize(this.calleePhone);
        len += IProtoHelper.calcMarshallSize(this.callerPhone);
        return (((len + IProtoHelper.calcMarshallSize(this.mBillId)) + 4) + 4) + this.mCallerStatInfo.size();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mReqId);
        out.putInt(this.mSrcId);
        out.putShort(this.mFlag);
        // Writing continues on the buffer the helper returns, so every field after the user list
        // goes through that returned reference.
        ByteBuffer out2 = IProtoHelper.marshall(out, this.mUinfos, PYYUserInfo.class);
        out2.putInt(this.mSid);
        out2.putInt(this.mAppId);
        IProtoHelper.marshall(out2, this.calleePhone);
        IProtoHelper.marshall(out2, this.callerPhone);
        IProtoHelper.marshall(out2, this.mBillId);
        out2.putInt(this.mIntervalTime);
        out2.putInt(this.calleeUid);
        // CallerStatInfo is written last, and the buffer it returns is what the caller receives.
        return this.mCallerStatInfo.marshall(out2);
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException("PRequestChannel2 Unsupported unmarshall.");
    }
}
