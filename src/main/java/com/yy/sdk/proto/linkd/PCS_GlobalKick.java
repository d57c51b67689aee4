/*
 * Decodes a server notice that a user is kicked: an int uid followed by a short cause. Encoding is
 * not supported.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Notifies the kicking event. This may happen of other login, blacklist, cookie expiry and so
 * on.
 *
 */
public class PCS_GlobalKick implements Marshallable {

    static public int URI = 0x8817;

    static public short KICK_CAUSE_OTHER_LOGIN = 0x01;
    static public short KICK_CAUSE_BLACKLIST = 0x02;
    static public short KICK_CAUSE_COOKIE_EXPIRE = 0x03;

    public int uid;
    public short kickCause;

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
            // The cause is stored as read and is not checked against the KICK_CAUSE constants, so
            // unknown codes pass through to the caller.
            kickCause = in.getShort();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
