/*
 * Decodes one registration entry: a 4-byte uid, an 8-byte phone value and then a cookie byte array
 * read by IProtoHelper. It is decode-only and is used as the element type of
 * PCS_ActivateMIAccountRes.regInfos.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class MIRegInfo implements Marshallable {
    public byte[] cookie;
    public long phone;
    public int uid;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The read order is uid, phone, cookie; an underflow at any step becomes
            // InvalidProtocolData.
            this.uid = in.getInt();
            this.phone = in.getLong();
            this.cookie = IProtoHelper.unMarshallByteArray(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
