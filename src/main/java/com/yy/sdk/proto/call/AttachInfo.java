/*
 * Holds call-attachment data and moves it to and from a ByteBuffer through the Marshallable
 * methods. size() reports the byte count, marshall() writes the fields and unmarshall() reads them
 * back in one fixed order: maxRTT, openVoip, reason, calleePhone, then the uidInfos list, with the
 * string and list encoded by IProtoHelper.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class AttachInfo implements Marshallable {
    /**
     * The four flag constants are distinct single bits (1, 2, 4, 8), so they can be combined with
     * bitwise OR and tested with AND.
     */
    public static final int FLAG_DIRECT_VOIP = 1;
    public static final int FLAG_IP = 8;
    public static final int FLAG_OWN_DIALBACK = 2;
    public static final int FLAG_PARTNER_DIALBACK = 4;
    public String calleePhone;
    public short maxRTT;
    public int reason;
    public short openVoip;
    public ArrayList<PUidInfo> uidInfos = new ArrayList();

    public int size() {
        // The constant 8 covers the fixed fields, two shorts (2 + 2) and one int (4); the string
        // and list sizes come from IProtoHelper, matching what marshall() writes.
        return (IProtoHelper.calcMarshallSize(this.calleePhone) + 8) + IProtoHelper.calcMarshallSize(this.uidInfos, PUidInfo.class);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putShort(this.maxRTT);
        out.putShort(this.openVoip);
        out.putInt(this.reason);
        IProtoHelper.marshall(out, this.calleePhone);
        return IProtoHelper.marshall(out, this.uidInfos, PUidInfo.class);
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.maxRTT = in.getShort();
            this.openVoip = in.getShort();
            this.reason = in.getInt();
            this.calleePhone = IProtoHelper.unMarshallShortString(in);
            IProtoHelper.unMarshall(in, this.uidInfos, PUidInfo.class);
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            // A buffer that ends before every field is read surfaces as InvalidProtocolData, with
            // the underflow kept as its cause.
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" maxRTT:").append(this.maxRTT);
        sb.append(" calleePhone:").append(this.calleePhone);
        sb.append(" openVoip:").append(this.openVoip);
        sb.append(" reason:").append(this.reason);
        Iterator<PUidInfo> it = this.uidInfos.iterator();
        while (it.hasNext()) {
            sb.append("(").append(((PUidInfo) it.next()).toString() + ") ");
        }
        return sb.toString();
    }
}
