/*
 * Decodes an 8-byte reply: seqId, then err, both ints. size() reports that fixed length, while
 * marshall() throws.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_MiUpdateVideoStatusRes implements Marshallable {
    public static final int URI = 757021;
    public int err;
    public int seqId;

    public int size() {
        return 8;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // seqId is read first. If only 4 bytes remain, reading err fails and the underflow
            // becomes InvalidProtocolData, with seqId already set.
            this.seqId = in.getInt();
            this.err = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        return "PCS_MiUpdateVideoStatusRes seqId(" + (((long) this.seqId) & 4294967295L) + ") " + "err(" + this.err + ")";
    }
}
