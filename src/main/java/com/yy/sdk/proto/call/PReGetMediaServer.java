/*
 * Outgoing-only message with URI 5576; unmarshall() throws UnsupportedOperationException.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PReGetMediaServer implements Marshallable {
    /**
     * 22 bytes: five ints (mReqId, mSrcId, mUid, mIp, mSid) written in that order, then the 2-byte
     * mFlag.
     */
    private static final int SIZE = 22;
    public static final int mUri = 5576;
    public short mFlag;
    public int mIp;
    public int mReqId;
    public int mSid;
    public int mSrcId;
    public int mUid;

    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mReqId);
        out.putInt(this.mSrcId);
        out.putInt(this.mUid);
        out.putInt(this.mIp);
        out.putInt(this.mSid);
        out.putShort(this.mFlag);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }
}
