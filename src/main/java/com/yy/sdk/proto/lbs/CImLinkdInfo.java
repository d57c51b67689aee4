/*
 * Decodes one link server entry: a short string IP, a 4-byte group id and a list of 16-bit ports.
 * It is decode-only, and the shown login responses use it as the element type of their linkds
 * lists.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CImLinkdInfo implements Marshallable {
    public String m_strIp;
    public int m_uGrpId;
    /**
     * The list starts non-null so IProtoHelper can fill it during unmarshall.
     */
    public List<Short> m_vecPort = new ArrayList();

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.m_strIp = IProtoHelper.unMarshallShortString(in);
            this.m_uGrpId = in.getInt();
            IProtoHelper.unMarshall(in, this.m_vecPort, Short.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        String ret = "m_uGrpId:" + this.m_uGrpId + ", m_strIp:" + this.m_strIp + ", m_vecPort:[";
        int i = 0;
        StringBuilder stringBuilder = new StringBuilder(ret);
        while (i < this.m_vecPort.size()) {
            // Ports arrive as signed shorts and are masked to 0..65535, so a stored -1 prints as
            // 65535.
            int port = ((Short) this.m_vecPort.get(i)).shortValue() & 65535;
            stringBuilder.append(port);
            // A colon goes between ports but not after the last one, so two ports print as
            // [80:443].
            if (i < this.m_vecPort.size() - 1) {
                stringBuilder.append(":");
            }
            i++;
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
