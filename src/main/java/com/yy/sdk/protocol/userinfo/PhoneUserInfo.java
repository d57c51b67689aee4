/*
 * Decodes a 12-byte record of appId, uid and flag ints, in that order. isSupportVideo tests bit 0
 * of flag.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PhoneUserInfo implements Marshallable {
    public int appId;
    public int flag;
    /**
     * An instance constant for the video bit. isSupportVideo uses the literal 1 rather than this
     * field.
     */
    public final int MiVideoMask = 1;
    public int uid;

    public int size() {
        return 12;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.appId = in.getInt();
            this.uid = in.getInt();
            this.flag = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        return "PhoneUserInfo(appId:" + this.appId + ", uid:" + (((long) this.uid) & 4294967295L) + ", flag:" + this.flag + ")";
    }

    public boolean isSupportVideo() {
        // Only the lowest bit counts: a flag of 3 gives true, and a flag of 2 gives false.
        return (this.flag & 1) == 1;
    }
}
