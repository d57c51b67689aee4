/*
 * Decodes a refusal of a call start: appId, source and target uid, a version byte, sid, a buddy
 * flag and a cause code, read strictly in that order. size and marshall throw, so the class only
 * receives. The REFUSE_* constants are the values 1 to 5, named for refusal causes.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PStartCallRefused implements Marshallable {
    public static final int REFUSE_EXCEED_C = 1;
    public static final int REFUSE_EXCEED_TOTAL_LIMITE = 3;
    public static final int REFUSE_EXCEED_VIDEO_C = 4;
    public static final int REFUSE_INTER_ERROR = 2;
    public static final int REFUSE_IN_BLACKLIST_C = 5;
    public static final int mUri = 11720;
    public int appId;
    public short buddyFlag;
    public short cause;
    public int sid;
    public int srcUid;
    public int tarUid;
    public byte version;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.appId = in.getInt();
            this.srcUid = in.getInt();
            this.tarUid = in.getInt();
            this.version = in.get();
            this.sid = in.getInt();
            this.buddyFlag = in.getShort();
            this.cause = in.getShort();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        // Uids and sid are printed as unsigned. buddyFlag is a short that is sign-extended before
        // the mask, so -1 prints as 4294967295 while 1 prints as 1.
        return (((((("" + "appId(" + this.appId + ") ") + "srcUid(" + (((long) this.srcUid) & 4294967295L) + ") ") + "tarUid(" + (4294967295L & ((long) this.tarUid)) + ") ") + "version(" + this.version + ") ") + "sid(" + (4294967295L & ((long) this.sid)) + ") ") + "buddyFlag(" + (4294967295L & ((long) this.buddyFlag)) + ") ") + "cause(" + this.cause + ") ";
    }
}
