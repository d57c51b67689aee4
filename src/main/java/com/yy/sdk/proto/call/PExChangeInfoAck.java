/*
 * Fixed 8-byte message with URI 8392 holding mSrcUid and mTimestamp as two ints, written and read
 * in that order.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PExChangeInfoAck implements Marshallable {
    private static final int SIZE = 8;
    public static final int mUri = 8392;
    public int mSrcUid;
    public int mTimestamp;

    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mTimestamp);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // Both ints are required, so a buffer shorter than 8 bytes raises InvalidProtocolData.
            this.mSrcUid = in.getInt();
            this.mTimestamp = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
