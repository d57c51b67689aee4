/*
 * Outbound forward message: a CImForwardInfo header, an int mUouri and a length-prefixed byte
 * payload. unmarshall reads the same layout back and rejects a length that does not fit in the
 * buffer.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_ForwardToPeer implements Marshallable {

    public static final int uri = 2340; // 0x924

    public CImForwardInfo mForwardInfo;
    public int mUouri;
    public byte[] mPacketData;

    @Override
    public int size() {
        // The eight bytes cover mUouri and the length prefix; a 10-byte payload gives 8 + 10 + 20
        // = 38.
        int eachSize = 8;
        if (mPacketData != null) {
            eachSize += mPacketData.length;
        }
        return eachSize + mForwardInfo.size();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        ByteBuffer eout = mForwardInfo.marshall(out);
        eout.putInt(mUouri);
        if (mPacketData != null) {
            eout.putInt(mPacketData.length);
            eout.put(mPacketData);
        } else {
            // A null payload is still written as a zero length, so the reader sees the same
            // layout.
            eout.putInt(0);
        }
        return eout;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            mForwardInfo = new CImForwardInfo();
            mForwardInfo.unmarshall(in);

            mUouri = in.getInt();
            int dataSize = in.getInt();

            if (dataSize < 0 || dataSize > in.remaining()) {
                throw new InvalidProtocolData(1);
            }

            // A zero-length payload comes back as null, so an empty array that was sent is read in
            // as null.
            if (dataSize > 0) {
                mPacketData = new byte[dataSize];
                in.get(mPacketData);
            } else {
                mPacketData = null;
            }
        } catch (BufferUnderflowException e) {

            throw new InvalidProtocolData(e);
        }
    }
}
