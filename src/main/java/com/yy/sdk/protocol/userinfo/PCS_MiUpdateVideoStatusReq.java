/*
 * Outbound 5-byte message: seqId as an int, then status as one byte.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_MiUpdateVideoStatusReq implements Marshallable {
    public static final int URI = 756765;
    public int seqId;
    public boolean status;

    /**
     * 4 bytes for seqId plus 1 for status, matching marshall.
     */
    public int size() {
        return 5;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.seqId);
        // true is written as 1 and false as 0.
        out.put(this.status ? (byte) 1 : (byte) 0);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return "PCS_MiUpdateVideoStatusReq " + "seqId(" + (((long) this.seqId) & 4294967295L) + ") " + "status(" + this.status + ")";
    }
}
