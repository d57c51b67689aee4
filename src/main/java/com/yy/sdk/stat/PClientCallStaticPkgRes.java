/*
 * Reply to the call-statistics report under URI 0x7D1C8. It is only ever decoded: unmarshall fills
 * the result code, sid and sequence, and marshall is unsupported.
 */
package com.yy.sdk.stat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PClientCallStaticPkgRes implements Marshallable {
    public static final int URI = 0x7D1C8;

    public int mSequence;
    public short mOpRes;
    public int mSid;

    @Override
    public int size() {
        int size = 0;
        size += 2; // mOpRes
        size += 4; // mSid
        size += 4; // mSequence
        return size;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The wire order is mOpRes, mSid, mSequence, which differs from the field declaration
            // order. A buffer shorter than 10 bytes surfaces as InvalidProtocolData rather than
            // BufferUnderflowException.
            this.mOpRes = in.getShort();
            this.mSid = in.getInt();
            this.mSequence = in.getInt();
        } catch (BufferUnderflowException bue) {
            throw new InvalidProtocolData(bue);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Statistics res: opRes = " + mOpRes)
          .append(", sid = " + (mSid & 0xFFFFFFFFL))
          .append(", seq = " + (mSequence & 0xFFFFFFFFL));

        return sb.toString();
    }
}
