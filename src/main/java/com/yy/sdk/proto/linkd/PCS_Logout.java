/*
 * Encodes a logout request as the user's uid alone, so size() returns the four bytes of that one
 * int; decoding is not supported.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_Logout implements Marshallable {

    public int uid;

    @Override
    public int size() {

        return 4;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {

        out.putInt(uid);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {

        throw new UnsupportedOperationException();
    }

}
