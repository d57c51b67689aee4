/*
 * Builds an outgoing request identified by URI 1049857. It writes seqId, appId, signature,
 * deviceId and then the phone number list. size() adds the same parts so a caller can allocate an
 * exact buffer; unmarshall is not supported.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_ActivateMIAccount implements Marshallable {
    public static final int URI = 1049857;
    public String appId;
    public String deviceId;
    public List<Long> phoneNos = new ArrayList();
    public int seqId;
    public String signature;

    public int size() {
        // The 4 is seqId; the three strings and the Long list are sized by the helper, and this
        // sum must stay equal to what marshall writes.
        return (((IProtoHelper.calcMarshallSize(this.appId) + 4) + IProtoHelper.calcMarshallSize(this.signature)) + IProtoHelper.calcMarshallSize(this.deviceId)) + IProtoHelper.calcMarshallSize(this.phoneNos, Long.class);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.seqId);
        IProtoHelper.marshall(out, this.appId);
        IProtoHelper.marshall(out, this.signature);
        IProtoHelper.marshall(out, this.deviceId);
        IProtoHelper.marshall(out, this.phoneNos, Long.class);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_ActivateMIAccount").append(" seqId=").append(this.seqId);
        sb.append(", appId=").append(this.appId);
        sb.append(", signature=").append(this.signature);
        // deviceId is masked and the phone list shows only its count, so neither value appears in
        // logs.
        sb.append(", deviceId=").append("***");
        sb.append(", phoneNos.length=").append(this.phoneNos.size());
        return sb.toString();
    }
}
