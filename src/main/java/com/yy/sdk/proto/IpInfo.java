/*
 * Holds an address as an int together with lists of TCP and UDP ports, and converts them to and
 * from IProtoHelper's wire layout. The layout is the int, then each port list as a 4-byte count
 * followed by 2-byte shorts. size() adds up the same pieces that marshall writes, so a buffer
 * sized from it by protoToByteBuffer fits exactly.
 */
package com.yy.sdk.proto;

import com.yy.sdk.util.Utils;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class IpInfo implements Marshallable, Serializable {
    private static final long serialVersionUID = -3976167868831809819L;
    public int ip = 0;
    public List<Short> tcpPorts = new ArrayList<Short>();
    public List<Short> udpPorts = new ArrayList<Short>();

    @Override
    public int size() {
        // Example: one TCP port and two UDP ports give 4 + (4 + 2) + (4 + 4) = 18 bytes.
        int size = 4;
        size += IProtoHelper.calcMarshallSize(tcpPorts, Short.class);
        size += IProtoHelper.calcMarshallSize(udpPorts, Short.class);
        return size;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer bb) {
        bb.putInt(ip);
        bb = IProtoHelper.marshall(bb, tcpPorts, Short.class);
        return IProtoHelper.marshall(bb, udpPorts, Short.class);
    }

    @Override
    public void unmarshall(ByteBuffer bb) throws InvalidProtocolData {
        // Ports are appended to the current lists, so unmarshalling into a used instance keeps its
        // earlier ports. Ports are Shorts, so values above 32767 come back negative.
        try {
            ip = bb.getInt();
            IProtoHelper.unMarshall(bb, tcpPorts, Short.class);
            IProtoHelper.unMarshall(bb, udpPorts, Short.class);

        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(Utils.getIpString(ip));
        sb.append("|");
        sb.append("Tcp Ports ");
        for (Short mTcpPort : tcpPorts) {
            sb.append(mTcpPort).append(" ");
        }
        sb.append("Udp Ports ");
        for (Short mUdpPort : udpPorts) {
            sb.append(mUdpPort).append(" ");
        }

        return sb.toString();
    }
}
