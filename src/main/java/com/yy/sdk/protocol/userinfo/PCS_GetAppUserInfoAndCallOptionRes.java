/*
 * Decodes senderUid, appId, seqId and a call-option int, then an AppUserList of AppUserInfo
 * records from the same buffer. unmarshall() delegates to the existing mAppUserInfoRes instead of
 * creating a new list. Encoding and size throw.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_GetAppUserInfoAndCallOptionRes implements Marshallable {
    public static final int URI = 538824;
    public int appId;
    public int calloption;
    public AppUserList mAppUserInfoRes = new AppUserList();
    public int senderUid;
    public int seqId;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.senderUid = in.getInt();
            this.appId = in.getInt();
            this.seqId = in.getInt();
            this.calloption = in.getInt();
            // Reads the list after the four ints (16 bytes). An underflow inside AppUserList
            // already arrives here as InvalidProtocolData and propagates through the throws
            // clause.
            this.mAppUserInfoRes.unmarshall(in);
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }

    public String toString() {
        // userInfo shows AppUserList.size(), which is the number of decoded entries.
        return (((("senderUid(" + (((long) this.senderUid) & 4294967295L) + ") ") + "appId(" + (((long) this.appId) & 4294967295L) + ") ") + "seqId(" + (((long) this.seqId) & 4294967295L) + ") ") + "calloption(" + (((long) this.calloption) & 4294967295L) + ") ") + "userInfo(" + this.mAppUserInfoRes.size() + ")";
    }
}
