/*
 * Outgoing-only message with URI 1480. Four ints are written in the order mReqid, mSrcId, mUid,
 * mSid, while unmarshall() throws UnsupportedOperationException.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PLeaveChannel implements Marshallable {
    /**
     * 16 bytes: four 4-byte ints.
     */
    private static final int SIZE = 16;
    public static final int mUri = 1480;
    public int mReqid;
    public int mSid;
    public int mSrcId;
    public int mUid;

    public String toString() {
        String result = "";
        // Lists the fields in the same order marshall() writes them.
        return ((((result + "mReqId:" + this.mReqid) + " mSrcId:" + this.mSrcId) + " mUid:" + this.mUid) + " mSid:" + this.mSid);
    }

    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mReqid);
        out.putInt(this.mSrcId);
        out.putInt(this.mUid);
        out.putInt(this.mSid);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }
}
