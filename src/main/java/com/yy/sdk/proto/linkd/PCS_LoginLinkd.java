package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

/**
 * Send-only: the login step after PCS_PrepareLoginLinkd; the link already carries who logs in,
 * so the body is empty.
 */
public class PCS_LoginLinkd implements Marshallable {

    public static final int uri = 0x7D317; // 512791

    @Override
    public int size() {

        return 0;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {

        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {

        throw new UnsupportedOperationException();
    }
}
