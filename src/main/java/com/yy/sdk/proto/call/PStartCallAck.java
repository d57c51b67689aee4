package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The server's ack of a started call: the sender's uid and the call's sid, as the first two ints
 * of PStartCallConfirmAck. Receive-only: size and marshall throw.
 */
public class PStartCallAck implements Marshallable {
    public static final int mUri = 11976;
    public int mSrcUid;
    public int mSid;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mSrcUid = in.getInt();
            this.mSid = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        return "srcUid(" + (this.mSrcUid & 4294967295L) + ") sid(" + (this.mSid & 4294967295L) + ")";
    }
}
