/*
 * Uses the same three-int, 12-byte layout as PCheckConnection under URI 9672, with mSrcUid, mSid
 * and mDSrcId in that order.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCheckConnectionAck implements Marshallable {
    private static final int SIZE = 12;
    public static final int mUri = 9672;
    public int mDSrcId;
    public int mSid;
    public int mSrcUid;

    public int size() {
        // Equals SIZE: three 4-byte ints.
        return 12;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mSid);
        out.putInt(this.mDSrcId);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // All three ints are required, so fewer than 12 bytes raises InvalidProtocolData.
        try {
            this.mSrcUid = in.getInt();
            this.mSid = in.getInt();
            this.mDSrcId = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
