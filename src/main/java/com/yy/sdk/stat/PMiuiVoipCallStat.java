/*
 * Carries the timing details of one VoIP call under URI 968, and the object can leave this code
 * three ways. marshall writes it into a protocol buffer, the Parcelable methods move it between
 * Android components, and Serializable allows Java serialization. marshall and the parcel methods
 * use the same field order, but the parcel writes sessionId with Parcel.writeString while marshall
 * uses IProtoHelper. unmarshall is unsupported, so the protocol form is only ever sent.
 */
package com.yy.sdk.stat;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class PMiuiVoipCallStat implements Marshallable, Serializable, Parcelable {

    public static final int URI = 968;
    public static final byte PROTOCOL_VERSION = 1;
    /**
     * callFlag packs two bits. Bit 0 separates callee (1) from caller (0), and bit 1 separates
     * accepted (2) from rejected (0). A callee that accepted has callFlag 1|2 = 3, and masking
     * with FLAG_CALLEER_CALLEE_MASK or FLAG_ACCEPT_REJECT_MASK extracts each bit again.
     */
    public static final byte FLAG_CALLEE = 1;
    public static final byte FLAG_CALLER = 0;
    public static final byte FLAG_ACCEPT = 2;
    public static final byte FLAG_REJECT = 0;
    public static final byte FLAG_CALLEER_CALLEE_MASK = 1;
    public static final byte FLAG_ACCEPT_REJECT_MASK = 2;

    public int uid;
    public int appId;
    /**
     * The constructor does not default this field to PROTOCOL_VERSION; marshall writes whatever
     * value was set.
     */
    public byte protocolVersion;
    public int seq;
    public String sessionId;
    public long myPhone;
    public long peerPhone;
    public int peerUid;
    public byte callFlag;
    /**
     * The p-prefixed timestamps are longs, each written as 8 bytes, and they cover call start,
     * alerting, confirmation, result, contract ack and the stop handshake.
     */
    public long pStartCallTime;
    public long pAlertingTime;
    public long pStartCallConfirmTime;
    public long pStartCallConfirmAckTime;
    public long pStartCallResTime;
    public long pContractAckTime;
    public long pStopCallSendTime;
    public long pStopCallReceiveTime;
    public long pStopCallAckSendTime;
    public long pStopCallAckReceiveTime;
    public long firstVoiceTime;
    public long mediaSdkStartTime;
    public long mediaSdkStartCompleteTime;

    @Override
    public int size() {
        // The fixed fields total 4+4+1+4 = 13, plus 8+8+4+1 = 21, plus 13 longs of 8 = 104, giving
        // 138 bytes, plus whatever IProtoHelper reports for sessionId.
        int size = 0;
        size += 4; // mUid
        size += 4; // mAppId
        size += 1; // mProtocolVersion
        size += 4; // mSeq
        size += IProtoHelper.calcMarshallSize(sessionId); // mSessionId
        size += 8; // mMyPhone
        size += 8; // mPeerPhone
        size += 4; // mPeerUid
        size += 1; // mCallFlag
        size += 8; // mPStartCallTime
        size += 8; // mPAlterTime
        size += 8; // mPStartCallConfirmTime
        size += 8; // mPStartCallConfirmAckTime
        size += 8; // mPStartCallResTime
        size += 8; // mPContractAckTime
        size += 8; // mPStopCallTime
        size += 8; // mPStopCallReceiveTime
        size += 8; // mPStopCallAckSendTime
        size += 8; // mPStopCallAckReceiveTime
        size += 8; // mFirstVoiceTime
        size += 8; // mMediaSdkStartTime
        size += 8; // mMediaSdkStartCompleteTime
        return size;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // This order must match size(); protocolVersion and callFlag are the only single-byte
        // fields.
        out.putInt(uid);
        out.putInt(appId);
        out.put(protocolVersion);
        out.putInt(seq);
        IProtoHelper.marshall(out, sessionId);

        out.putLong(myPhone);
        out.putLong(peerPhone);
        out.putInt(peerUid);
        out.put(callFlag);
        out.putLong(pStartCallTime);
        out.putLong(pAlertingTime);
        out.putLong(pStartCallConfirmTime);
        out.putLong(pStartCallConfirmAckTime);
        out.putLong(pStartCallResTime);
        out.putLong(pContractAckTime);
        out.putLong(pStopCallSendTime);
        out.putLong(pStopCallReceiveTime);
        out.putLong(pStopCallAckSendTime);
        out.putLong(pStopCallAckReceiveTime);

        out.putLong(firstVoiceTime);
        out.putLong(mediaSdkStartTime);
        out.putLong(mediaSdkStartCompleteTime);

        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here and in readFromParcel must stay identical, because a Parcel stores no
        // field names; adding a field to one method but not the other shifts every later value.
        dest.writeInt(uid);
        dest.writeInt(appId);
        dest.writeByte(protocolVersion);
        dest.writeInt(seq);
        dest.writeString(sessionId);

        dest.writeLong(myPhone);
        dest.writeLong(peerPhone);
        dest.writeInt(peerUid);
        dest.writeByte(callFlag);

        dest.writeLong(pStartCallTime);
        dest.writeLong(pAlertingTime);
        dest.writeLong(pStartCallConfirmTime);
        dest.writeLong(pStartCallConfirmAckTime);
        dest.writeLong(pStartCallResTime);
        dest.writeLong(pContractAckTime);
        dest.writeLong(pStopCallSendTime);
        dest.writeLong(pStopCallReceiveTime);
        dest.writeLong(pStopCallAckSendTime);
        dest.writeLong(pStopCallAckReceiveTime);

        dest.writeLong(firstVoiceTime);
        dest.writeLong(mediaSdkStartTime);
        dest.writeLong(mediaSdkStartCompleteTime);
    }

    public void readFromParcel(Parcel in) {
        uid = in.readInt();
        appId = in.readInt();
        protocolVersion = in.readByte();
        seq = in.readInt();
        // Parcel.readString returns null when null was written, so a null sessionId survives the
        // parcel round trip.
        sessionId = in.readString();

        myPhone = in.readLong();
        peerPhone = in.readLong();
        peerUid = in.readInt();
        callFlag = in.readByte();

        pStartCallTime = in.readLong();
        pAlertingTime = in.readLong();
        pStartCallConfirmTime = in.readLong();
        pStartCallConfirmAckTime = in.readLong();
        pStartCallResTime = in.readLong();
        pContractAckTime = in.readLong();
        pStopCallSendTime = in.readLong();
        pStopCallReceiveTime = in.readLong();
        pStopCallAckSendTime = in.readLong();
        pStopCallAckReceiveTime = in.readLong();

        firstVoiceTime = in.readLong();
        mediaSdkStartTime = in.readLong();
        mediaSdkStartCompleteTime = in.readLong();
    }

    /**
     * Public no-arg constructor for building a stat to send; the private Parcel constructor below
     * is reached only through CREATOR.
     */
    public PMiuiVoipCallStat() {}

    private PMiuiVoipCallStat(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android rebuilds instances from a Parcel through this public static CREATOR field, so its
     * name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<PMiuiVoipCallStat> CREATOR = new Parcelable.Creator<PMiuiVoipCallStat>() {

        @Override
        public PMiuiVoipCallStat[] newArray(int size) {
            return new PMiuiVoipCallStat[size];
        }

        @Override
        public PMiuiVoipCallStat createFromParcel(Parcel in) {
            return new PMiuiVoipCallStat(in);
        }
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The text includes every field except myPhone and peerPhone.
        sb.append("PMiuiVoipCallStat appId=" + appId)
        .append(", uid=" + uid)
        .append(", seq=" + seq)
        .append(", protocol=" + protocolVersion)
        .append(", sessionId=" + sessionId)
        .append(", peerUid=" + peerUid)
        .append(", flag=" + callFlag)
        .append(", pStartCallTime=" + pStartCallTime)
        .append(", pAlertingTime=" + pAlertingTime)
        .append(", pStartCallConfirmTime=" + pStartCallConfirmTime)
        .append(", pStartCallConfirmAckTime=" + pStartCallConfirmAckTime)
        .append(", pStartCallResTime=" + pStartCallResTime)
        .append(", pContractAckTime=" + pContractAckTime)
        .append(", pStopCallSendTime=" + pStopCallSendTime)
        .append(", pStopCallReceiveTime=" + pStopCallReceiveTime)
        .append(", pStopCallAckSendTime=" + pStopCallAckSendTime)
        .append(", pStopCallAckReceiveTime=" + pStopCallAckReceiveTime)
        .append(", firstVoiceTime=" + firstVoiceTime)
        .append(", mediaSdkStartTime=" + mediaSdkStartTime)
        .append(", mediaSdkStartCompleteTime=" + mediaSdkStartCompleteTime);
        return sb.toString();
    }
}
