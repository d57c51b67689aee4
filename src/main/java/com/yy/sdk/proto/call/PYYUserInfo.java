/*
 * Encodes a fixed 9-byte user record: a 4-byte mSrcId, a 4-byte mIP and a 1-byte mClientType. It
 * only encodes, since unmarshall throws.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;

public class PYYUserInfo implements Marshallable {
    public static final byte CLIENT_TYPE_MOBILE = (byte) 1;
    public static final byte CLIENT_TYPE_OTHER = (byte) 3;
    public static final byte CLIENT_TYPE_PC = (byte) 0;
    public static final byte CLIENT_TYPE_WEIHUI = (byte) 4;
    /**
     * 9 bytes is 4 + 4 + 1, matching the three writes in marshall; size() returns the same
     * literal.
     */
    private static final int SIZE = 9;
    public byte mClientType;
    public int mIP;
    public int mSrcId;

    public String toString() {
        // The int IP is turned into text by Utils.getIpString.
        return String.format("[%s][mSrcId:%d, mIp:%s, mClientType:%d]", new Object[]{PYYUserInfo.class.getSimpleName(), Integer.valueOf(this.mSrcId), Utils.getIpString(this.mIP), Byte.valueOf(this.mClientType)});
    }

    public int size() {
        return 9;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcId);
        out.putInt(this.mIP);
        out.put(this.mClientType);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }
}
