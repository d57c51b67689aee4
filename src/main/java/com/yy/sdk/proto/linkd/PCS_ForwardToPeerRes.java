/*
 * Inbound counterpart of PCS_ForwardToPeer, with the same header, mUouri and length-prefixed
 * payload plus an optional trailing app id. Sizing and marshalling throw, so it can only be
 * decoded.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_ForwardToPeerRes implements Marshallable {

    public final static int uri = 2596; // 0xA24;

    public CImForwardInfo mForwardInfo;
    public int mUouri;
    public byte[] mPacketData;
    public int mAppId;

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            mForwardInfo = new CImForwardInfo();
            mForwardInfo.unmarshall(in);

            mUouri = in.getInt();
            int dataSize = in.getInt();

            // A negative length, or one larger than the bytes left, is reported as
            // InvalidProtocolData(1) before any array is allocated.
            if (dataSize < 0 || dataSize > in.remaining()) {
                throw new InvalidProtocolData(1);
            }

            if (dataSize > 0) {
                mPacketData = new byte[dataSize];
                in.get(mPacketData);
            } else {
                mPacketData = null;
            }
            // The app id is read only when four more bytes are present; otherwise mAppId keeps its
            // current value, which is 0 on a new object.
            if (in.remaining() >= 4)
                mAppId = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

}
