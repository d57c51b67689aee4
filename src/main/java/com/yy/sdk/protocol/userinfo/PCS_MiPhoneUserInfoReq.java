/*
 * Outbound lookup by phone numbers held as longs. marshall() writes seqId, then the list, and
 * size() is 4 plus the helper's size of the list. Decoding always throws.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_MiPhoneUserInfoReq implements Marshallable {
    public static final int URI = 756253;
    public int seqId;
    public List<Long> phones = new ArrayList();

    public int size() {
        return IProtoHelper.calcMarshallSize(this.phones, Long.class) + 4;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.seqId);
        IProtoHelper.marshall(out, this.phones, Long.class);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        // Only the number of phones is printed, not the numbers themselves.
        return "PCS_MiPhoneUserInfoReq seqId(" + (((long) this.seqId) & 4294967295L) + ") " + "phones.size(" + this.phones.size() + ")";
    }
}
