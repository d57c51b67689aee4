/*
 * Decodes one 10-byte per-user result: peer uid (int), result code (short) and user version (int),
 * in that order. Encoding and size are unsupported and throw.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AppUserInfo implements Marshallable {
    public int peerUid;
    public short resCode;
    public int uVersion;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Fields are read in wire order. An underflow midway leaves the earlier fields set and
        // surfaces as InvalidProtocolData.
        try {
            this.peerUid = in.getInt();
            this.resCode = in.getShort();
            this.uVersion = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        // uid is printed unsigned through the 32-bit mask.
        String str = "(uid=" + (((long) this.peerUid) & 4294967295L) + " ";
        return str + "resCode=" + this.resCode + " " + ("uVersion=" + this.uVersion) + ")";
    }
}
