/*
 * Builds an outgoing login request identified by URI 1050881. The fields go out in the order
 * seqId, appId, signature, authType, deviceId, sdkVersion and then the uid-to-cookie map. size()
 * adds the same parts for exact buffer allocation, and unmarshall is not supported.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PCS_MILoginLbs implements Marshallable {
    public static final int URI = 1050881;
    public String appId;
    public int authType;
    public String deviceId;
    public int sdkVersion;
    public int seqId;
    public String signature;
    public Map<Integer, byte[]> uid2Cookie = new HashMap();

    public int size() {
        // The 12 is three 4-byte ints (seqId, authType, sdkVersion); the strings and map are sized
        // by the helper, and the map uses the same byte[] value class as in marshall.
        return (((IProtoHelper.calcMarshallSize(this.appId) + 12) + IProtoHelper.calcMarshallSize(this.signature)) + IProtoHelper.calcMarshallSize(this.deviceId)) + IProtoHelper.calcMarshallSize(this.uid2Cookie, byte[].class);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.seqId);
        IProtoHelper.marshall(out, this.appId);
        IProtoHelper.marshall(out, this.signature);
        // authType is written between signature and deviceId, so its position is fixed by the wire
        // order and not by the field order.
        out.putInt(this.authType);
        IProtoHelper.marshall(out, this.deviceId);
        out.putInt(this.sdkVersion);
        IProtoHelper.marshall(out, this.uid2Cookie, byte[].class);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_MILoginLbs").append(" seqId=").append(this.seqId);
        sb.append(", appId=").append(this.appId);
        sb.append(", signature=").append(this.signature);
        sb.append(", authType=").append(this.authType);
        // deviceId is masked and the cookie map prints only its entry count.
        sb.append(", deviceId=").append("***");
        sb.append(", sdkVersion=").append(this.sdkVersion);
        sb.append(", uidcookie.length=").append(this.uid2Cookie.size());
        return sb.toString();
    }
}
