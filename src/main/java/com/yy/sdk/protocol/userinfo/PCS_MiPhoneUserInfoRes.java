/*
 * Decodes seqId, an error int, then a map from Long keys to PhoneUserList values, each list
 * holding PhoneUserInfo records. Encoding and size throw, and an underflow anywhere becomes
 * InvalidProtocolData.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PCS_MiPhoneUserInfoRes implements Marshallable {
    public static final int URI = 756509;
    public int err;
    public HashMap<Long, PhoneUserList> resultUids = new HashMap();
    public int seqId;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.seqId = in.getInt();
            this.err = in.getInt();
            // The helper decodes the map entries with Long keys and PhoneUserList values. A
            // truncated entry surfaces as InvalidProtocolData, with seqId and err already set.
            IProtoHelper.unMarshall(in, this.resultUids, Long.class, PhoneUserList.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        return "PCS_MiPhoneUserInfoReq seqId(" + (((long) this.seqId) & 4294967295L) + ") " + "phones(" + this.resultUids.size() + ")";
    }
}
