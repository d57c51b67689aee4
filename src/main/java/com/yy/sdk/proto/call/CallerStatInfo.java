/*
 * Carries caller-side device and network status and serializes it through the Marshallable
 * methods. marshall() and unmarshall() walk the same sixteen fields in one identical order: two
 * ints, three shorts, two bytes, two IProtoHelper strings, two shorts, two ints and two bytes. A
 * field added or moved has to be changed in size(), marshall() and unmarshall() together, or reads
 * will shift out of step with writes.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CallerStatInfo implements Marshallable {
    /**
     * The emulator bits are distinct powers of two (1, 2, 4), with 0 meaning none, so several can
     * be OR-ed into the single byte emulatorBits.
     */
    public static final byte EMULATOR_BIT_BATTERY = (byte) 4;
    public static final byte EMULATOR_BIT_MODEL = (byte) 1;
    public static final byte EMULATOR_BIT_NONE = (byte) 0;
    public static final byte EMULATOR_BIT_QEMU = (byte) 2;
    public static final boolean ENABLE_ANDROID_PUSH = true;
    /**
     * The FLAG_ values are distinct bits from 1 to 32 and all fit in a short, so several can be
     * combined in one value.
     */
    public static final short FLAG_AIR_PLANE_MODE = (short) 8;
    public static final short FLAG_DO_NOT_REQ_RESOUCES_BY_SVR = (short) 32;
    public static final short FLAG_HAS_MIC_PERMISSION = (short) 16;
    public static final short FLAG_HAS_SIM_CARD = (short) 1;
    public static final short FLAG_SPECIAL_LINE = (short) 2;
    public static final short FLAG_WIFI_SHIFT = (short) 4;
    /**
     * The location values are plain enumerated codes 0 to 3, not bits; a new instance starts at
     * LOCATION_COUNTRY_DEFAULT.
     */
    public static final short LOCATION_COUNTRY_CHINA_PR = (short) 1;
    public static final short LOCATION_COUNTRY_DEFAULT = (short) 0;
    public static final short LOCATION_COUNTRY_FETCH_FAILED = (short) 3;
    public static final short LOCATION_COUNTRY_NOT_CHINA_PR = (short) 2;
    public static final short PROTO_NEW_QUERY_CALLMODE_1 = (short) 1;
    public static final short PROTO_NEW_QUERY_CALLMODE_2 = (short) 2;
    public static final short PROTO_NEW_QUERY_CALLMODE_3 = (short) 3;
    public static final short PROTO_NEW_QUERY_CALLMODE_4 = (short) 4;
    public static final byte VIP_TRIAL_MODE_0 = (byte) 0;
    public static final byte VIP_TRIAL_MODE_1 = (byte) 1;
    public static final byte VIP_TRIAL_MODE_2 = (byte) 2;
    public byte calleePhoneType;
    public short channelInfo;
    public int clientVer;
    public short flag;
    public short linkdRTT;
    public String mccMnc;
    public String model;
    public byte netType;
    public int senderLatitude;
    public int senderLongtitude;
    public int serviceId;
    /**
     * A new instance defaults to query mode 4, the highest listed, along with the default location
     * code and trial mode 0; unmarshall() overwrites all of these.
     */
    public short protoVersion = PROTO_NEW_QUERY_CALLMODE_4;
    public short location = LOCATION_COUNTRY_DEFAULT;
    public byte vip_trial = VIP_TRIAL_MODE_0;
    public byte wifisig;
    public byte emulatorBits = 0;

    public int size() {
        // Fixed part: before the strings, two ints, three shorts and two bytes give 4+4+2+2+2+1+1
        // = 16; after them, two shorts, two ints and two bytes give 2+2+4+4+1+1 = 14. The total is
        // therefore 30 plus the two string sizes reported by IProtoHelper.
        return ((((((((IProtoHelper.calcMarshallSize(this.mccMnc) + 16) + IProtoHelper.calcMarshallSize(this.model)) + 2) + 2) + 4) + 4) + 1) + 1);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.senderLongtitude);
        out.putInt(this.senderLatitude);
        out.putShort(this.linkdRTT);
        out.putShort(this.channelInfo);
        out.putShort(this.flag);
        out.put(this.wifisig);
        out.put(this.netType);
        IProtoHelper.marshall(out, this.mccMnc);
        IProtoHelper.marshall(out, this.model);
        out.putShort(this.protoVersion);
        out.putShort(this.location);
        out.putInt(this.serviceId);
        out.putInt(this.clientVer);
        out.put(this.vip_trial);
        out.put(this.emulatorBits);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.senderLongtitude = in.getInt();
            this.senderLatitude = in.getInt();
            this.linkdRTT = in.getShort();
            this.channelInfo = in.getShort();
            this.flag = in.getShort();
            this.wifisig = in.get();
            this.netType = in.get();
            this.mccMnc = IProtoHelper.unMarshallShortString(in);
            this.model = IProtoHelper.unMarshallShortString(in);
            // Every field after the strings is read without a length check, so a buffer that stops
            // early, for example right after model, raises InvalidProtocolData instead of leaving
            // the defaults in place.
            this.protoVersion = in.getShort();
            this.location = in.getShort();
            this.serviceId = in.getInt();
            this.clientVer = in.getInt();
            this.vip_trial = in.get();
            this.emulatorBits = in.get();
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" senderLongtitude:").append(this.senderLongtitude);
        sb.append(" senderLatitude:").append(this.senderLatitude);
        sb.append(" linkdRTT:").append(this.linkdRTT);
        sb.append(" channelInfo:").append(this.channelInfo);
        sb.append(" wifisig:").append(this.wifisig);
        sb.append(" flag:").append(this.flag);
        sb.append(" netType:").append(this.netType);
        sb.append(" mccmnc:").append(this.mccMnc);
        sb.append(" model:").append(this.model);
        sb.append(" protoVersion:").append(this.protoVersion);
        sb.append(" location:").append(this.location);
        sb.append(" serviceId:").append(this.serviceId);
        sb.append(" clientVer:").append(this.clientVer);
        sb.append(" vip_trial:").append(this.vip_trial);
        sb.append(" emulator_bits:").append(this.emulatorBits);
        return sb.toString();
    }
}
