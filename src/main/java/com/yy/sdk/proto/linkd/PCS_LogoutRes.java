/*
 * Decodes a five-byte logout reply: an int uid and then a single result byte. Encoding throws.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_LogoutRes implements Marshallable {

    public int uid;
    public byte opRes;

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
            uid = in.getInt();
            // opRes is a signed byte, so result codes above 127 appear negative here.
            opRes = in.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

}
