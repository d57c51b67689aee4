/*
 * Decodes the reply with URI 1051137 to the login request. It reads four ints, then a list of
 * CImLinkdInfo, then a map from Integer uid to byte array cookie. It is decode-only, since size
 * and marshall throw.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCS_MILoginLbsRes implements Marshallable {
    public static final int URI = 1051137;
    public int appId;
    public int clientIp;
    public List<CImLinkdInfo> linkds = new ArrayList();
    public int resCode;
    public int timestamp;
    /**
     * The map starts non-null so IProtoHelper can add the decoded entries to it.
     */
    public Map<Integer, byte[]> uid2Cookie = new HashMap();

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The first 16 bytes are fixed ints in the order resCode, timestamp, appId, clientIp,
            // and the variable-length parts follow.
            this.resCode = in.getInt();
            this.timestamp = in.getInt();
            this.appId = in.getInt();
            this.clientIp = in.getInt();
            IProtoHelper.unMarshall(in, this.linkds, CImLinkdInfo.class);
            // Keys are decoded as Integer and values as byte[]; a short buffer here becomes
            // InvalidProtocolData after linkds is already filled.
            IProtoHelper.unMarshall(in, this.uid2Cookie, Integer.class, byte[].class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_MILoginLbsRes").append(" resCode=").append(this.resCode);
        sb.append(", timestamp=").append(this.timestamp);
        sb.append(", appId=").append(this.appId);
        sb.append(", clientIp=").append(this.clientIp);
        sb.append(", linkds.length=").append(this.linkds.size());
        // Only the map's size is printed, so cookie bytes never reach logs.
        sb.append(", uidcookie.length=").append(this.uid2Cookie.size());
        return sb.toString();
    }
}
