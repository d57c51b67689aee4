/*
 * Decodes an account status record: one status byte followed by an 8-byte phone value. It is
 * decode-only, since size and marshall throw.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AccountStatus implements Marshallable {
    public long phone;
    public byte status;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The status byte comes before the phone value; a buffer shorter than 9 bytes ends in
            // InvalidProtocolData.
            this.status = in.get();
            this.phone = in.getLong();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
