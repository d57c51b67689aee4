/*
 * Packs a uid, an app id and a telephone number into a fixed 16-byte record of two ints then a
 * long, and marshall and unmarshall both use that order.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PUidInfo implements Marshallable {
    public int appId;
    public long telNo;
    public int uid;

    public int size() {
        return 16;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.uid);
        out.putInt(this.appId);
        out.putLong(this.telNo);
        return out;
    }

    /**
     * A short buffer is not caught here, so it surfaces as BufferUnderflowException rather than
     * InvalidProtocolData.
     */
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        this.uid = in.getInt();
        this.appId = in.getInt();
        this.telNo = in.getLong();
    }

    public String toString() {
        return ((("(uid=" + (((long) this.uid) & 4294967295L) + " ") + "appId=" + this.appId + " ") + "telNo=" + this.telNo) + ")";
    }
}
