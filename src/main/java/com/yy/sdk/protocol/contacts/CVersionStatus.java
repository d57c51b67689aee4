/*
 * Decodes a 5-byte pair: a 4-byte int version, then a 1-byte status whose values the byte
 * constants name. Only decoding is supported, and marshall() always throws.
 */
package com.yy.sdk.protocol.contacts;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CVersionStatus implements Marshallable {
    /**
     * These are the possible status values, and unmarshall stores the raw byte without checking it
     * against them.
     */
    public static final byte ENUM_IMSTATUS_BUSY = 3;
    public static final byte ENUM_IMSTATUS_GAMING = 5;
    public static final byte ENUM_IMSTATUS_LEAVE = 4;
    public static final byte ENUM_IMSTATUS_PUSH = 8;
    public static final byte ENUM_IMSTATUS_SLEEP = 7;
    public static final byte IMHIDE = 1;
    public static final byte IMOFFLINE = 2;
    public static final byte IMONLINE = 0;
    public static final byte NO_REGISTER = 6;
    public int version;
    public byte status;

    public int size() {
        return 5;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // A short buffer raises BufferUnderflowException, which is rethrown as
        // InvalidProtocolData. If the buffer ends after the int, version is already set when
        // reading status fails.
        try {
            this.version = in.getInt();
            this.status = in.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
