/*
 * Decodes the reply with URI 1050113 to the activation request. It reads four fixed ints around a
 * short-string deviceId and then two lists, and each list element is decoded by IProtoHelper as a
 * CImLinkdInfo or MIRegInfo. It is decode-only, since size and marshall throw.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_ActivateMIAccountRes implements Marshallable {
    public static final int URI = 1050113;
    public int appId;
    public int clientIp;
    public String deviceId;
    /**
     * Both lists start non-null and are filled in place by IProtoHelper during unmarshall.
     */
    public List<CImLinkdInfo> linkds = new ArrayList();
    public List<MIRegInfo> regInfos = new ArrayList();
    public int resCode;
    public int seqId;
    public int timestamp;

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The read order is resCode, seqId, appId, deviceId, timestamp, clientIp, linkds,
            // regInfos. If the buffer runs short, the fields read so far keep their new values and
            // InvalidProtocolData is thrown.
            this.resCode = in.getInt();
            this.seqId = in.getInt();
            this.appId = in.getInt();
            this.deviceId = IProtoHelper.unMarshallShortString(in);
            this.timestamp = in.getInt();
            this.clientIp = in.getInt();
            IProtoHelper.unMarshall(in, this.linkds, CImLinkdInfo.class);
            IProtoHelper.unMarshall(in, this.regInfos, MIRegInfo.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_ActivateMIAccountRes").append(" resCode=").append(this.resCode);
        sb.append(", seqId=").append(this.seqId);
        sb.append(", appId=").append(this.appId);
        // deviceId is masked, clientIp prints as a raw int, and the lists print only their sizes.
        sb.append(", deviceId=").append("***");
        sb.append(", timestamp=").append(this.timestamp);
        sb.append(", clientIp=").append(this.clientIp);
        sb.append(", linkds.length=").append(this.linkds.size());
        sb.append(", regInfos.length=").append(this.regInfos.size());
        return sb.toString();
    }
}
