/*
 * Decodes the reply to PCS_PrepareLoginLinkd as two ints, uid then res. Encoding throws.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_PrepareLoginLinkdRes implements Marshallable {

    public static final int uri = 0x7D217; // 512535;

    public int uid; // unsigned int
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
            uid = in.getInt();
            // Eight bytes are needed; a shorter buffer becomes InvalidProtocolData.
            res = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        // The uid is widened through a mask so it prints unsigned; a stored -1 prints as
        // 4294967295.
        return "PCS_PrepareLoginLinkdRes uid=" + (uid & 0xFFFFFFFFL) + ", res=" + res;
    }
}
