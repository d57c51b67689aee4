/*
 * Incoming-only message with URI 1736. unmarshall() reads a short result code and four ints (18
 * bytes), while size() and marshall() throw UnsupportedOperationException.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PLeaveChannelRes implements Marshallable {
    /**
     * Unlike the other mUri constants here, this one has package visibility only.
     */
    static final int mUri = 1736;
    public int mReqid;
    public short mResCode;
    public int mSid;
    public int mSrcId;
    public int mUid;

    public String toString() {
        String result = "";
        // mUid and mSid are masked so they print as unsigned 32-bit values, while mSrcId prints
        // signed, so an mSrcId of -1 shows as -1.
        return (((((result + "mResCode:" + this.mResCode) + " mReqId:" + this.mReqid) + " mSrcId:" + this.mSrcId) + " mUid:" + (((long) this.mUid) & 4294967295L)) + " mSid:" + (4294967295L & ((long) this.mSid)));
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mResCode = in.getShort();
            this.mReqid = in.getInt();
            this.mSrcId = in.getInt();
            this.mUid = in.getInt();
            this.mSid = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
