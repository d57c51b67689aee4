/*
 * Outgoing-only message with URI 5064. marshall() writes seven fields in a fixed order, while
 * unmarshall() throws UnsupportedOperationException.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;

public class PJoinChannel2 implements Marshallable {
    /**
     * 23 bytes: five ints (20), the short mFlag (2) and the byte mClientType (1).
     */
    private static final int SIZE = 23;
    public static final int mUri = 5064;
    public int mAppId;
    public byte mClientType;
    public short mFlag;
    public int mIp;
    public int mReqId;
    public int mSid;
    public int mSrcId;

    public String toString() {
        String result = "";
        // mIp is shown through Utils.getIpString rather than as a raw int; the other fields print
        // as signed numbers.
        return (((((((result + "mReqId:" + this.mReqId) + " mSrcId:" + this.mSrcId) + " mSid:" + this.mSid) + " mFlag:" + this.mFlag) + " mIp:" + Utils.getIpString(this.mIp)) + " mClientType:" + this.mClientType) + " mAppId:" + this.mAppId);
    }

    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mReqId);
        out.putInt(this.mSrcId);
        out.putInt(this.mSid);
        out.putShort(this.mFlag);
        out.putInt(this.mIp);
        out.put(this.mClientType);
        out.putInt(this.mAppId);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }
}
