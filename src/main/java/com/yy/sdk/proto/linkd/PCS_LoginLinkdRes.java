/*
 * Decodes the linkd login reply, which carries just one int result code. size and marshall throw
 * because the message is only received.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_LoginLinkdRes implements Marshallable {

    public static final int uri = 0x7D417; // 513047
    public int res;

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
            res = in.getInt();
        } catch (BufferUnderflowException e) {
            // Fewer than four bytes left surfaces as InvalidProtocolData rather than as a runtime
            // buffer exception.
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return "PCS_LoginLinkdRes res=" + res;
    }
}
