/*
 * Message with URI 7368 carrying mAckUri, mSrcUid, mSid and mDSrcId as four ints. size() always
 * reports the full 16 bytes.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PContractAck implements Marshallable {
    private static final int SIZE = 16;
    public static final int mUri = 7368;
    public int mAckUri;
    public int mDSrcId = 0;
    public int mSid;
    public int mSrcUid;

    public int size() {
        return SIZE;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mAckUri);
        out.putInt(this.mSrcUid);
        out.putInt(this.mSid);
        out.putInt(this.mDSrcId);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mAckUri = in.getInt();
            this.mSrcUid = in.getInt();
            this.mSid = in.getInt();
            // mDSrcId is optional on input: a 12-byte packet is accepted and leaves mDSrcId at its
            // prior value, which is 0 on a new instance.
            if (in.remaining() >= 4) {
                this.mDSrcId = in.getInt();
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
