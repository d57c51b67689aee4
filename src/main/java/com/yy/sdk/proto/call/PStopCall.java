/*
 * Carries a stop-call notice in a fixed 16-byte layout: source uid, sid, two shorts for error
 * reason and error status, and mDSrcId. marshall and unmarshall use the same order, so a change to
 * one requires the same change to the other and to SIZE.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PStopCall implements Marshallable {
    /**
     * 4 + 4 + 2 + 2 + 4 bytes, matching what marshall writes.
     */
    private static final int SIZE = 16;
    public static final int mUri = 6344;
    public int mDSrcId;
    public short mErrStat;
    public short mErrorReason;
    public int mSid;
    public int mSrcUid;

    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mSid);
        out.putShort(this.mErrorReason);
        out.putShort(this.mErrStat);
        out.putInt(this.mDSrcId);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mSrcUid = in.getInt();
            this.mSid = in.getInt();
            this.mErrorReason = in.getShort();
            this.mErrStat = in.getShort();
            this.mDSrcId = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
