/*
 * Acknowledges a call-start confirmation with the same 12-byte layout of source uid, sid and
 * mDSrcId, used in that order by both marshall and unmarshall. An underflow is rethrown as
 * InvalidProtocolData.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PStartCallConfirmAck implements Marshallable {
    private static final int SIZE = 12;
    public static final int mUri = 8904;
    /**
     * Starts at 0, so an ack built without setting this field sends zero in the last slot.
     */
    public int mDSrcId = 0;
    public int mSid;
    public int mSrcUid;

    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mSid);
        out.putInt(this.mDSrcId);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mSrcUid = in.getInt();
            this.mSid = in.getInt();
            this.mDSrcId = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
