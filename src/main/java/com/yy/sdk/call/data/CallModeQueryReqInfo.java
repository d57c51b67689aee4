/*
 * Holds the caller-side facts sent with a call mode query (network, location, device flags,
 * phones, bill and start time) and moves them through a Parcel. writeToParcel and readFromParcel
 * walk the same 23 fields in the same order. toString turns each field into its own "# name:value"
 * line for logs. Any new field has to be added to both parcel methods at the same position.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallModeQueryReqInfo implements Parcelable {
    public String mCallerMccMnc;
    public String mCallerCityCode;
    public int mCallerNet;
    public int mCallerLinkdRtt;
    public int mCallerUid;
    public int mCalleeUid;
    public int mCallerChannel;
    public int mCallerLongtitude;
    public int mCallerLatitude;
    public int mCallerCountryType;
    public int mCallerWifiSignal;
    public int mCallServiceId;
    public boolean mCallerEnableWifiVoiceSet;
    public boolean mCallerHasSimCard;
    public boolean mCallerSwitchToPrivateLine;
    /**
     * A freshly built object starts with this set to true; readFromParcel overwrites it with
     * whatever the sender wrote.
     */
    public boolean mCallerHasMicPermission = true;
    public boolean mCallerIsAirPlaneMode;
    public String mCallerPhone;
    public String mCalleePhone;
    public long mBillId;
    public long mStartTs;
    /**
     * These are signed bytes, so a raw 0xFF is stored and printed as -1.
     */
    public byte mVipTrialMode;
    public byte mEmulatorBits;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go first; a null mCallerMccMnc or mCallerCityCode is written as a null marker
        // and read back as null.
        dest.writeString(mCallerMccMnc);
        dest.writeString(mCallerCityCode);
        dest.writeInt(mCallerNet);
        dest.writeInt(mCallerLinkdRtt);
        dest.writeInt(mCallerUid);
        dest.writeInt(mCalleeUid);
        dest.writeInt(mCallerChannel);
        dest.writeInt(mCallerLongtitude);
        dest.writeInt(mCallerLatitude);
        dest.writeInt(mCallerCountryType);
        dest.writeInt(mCallerWifiSignal);
        dest.writeInt(mCallServiceId);
        // Booleans here travel as full ints, 1 or 0, unlike the single-byte encoding used in
        // CallAcceptInfo and CallEndInfo.
        dest.writeInt(mCallerEnableWifiVoiceSet ? 1 : 0);
        dest.writeInt(mCallerHasSimCard ? 1 : 0);
        dest.writeInt(mCallerSwitchToPrivateLine ? 1 : 0);
        dest.writeInt(mCallerHasMicPermission ? 1 : 0);
        dest.writeInt(mCallerIsAirPlaneMode ? 1 : 0);
        dest.writeString(mCallerPhone);
        dest.writeString(mCalleePhone);
        // mBillId is a long here, while the query result carries its bill id as a String.
        dest.writeLong(mBillId);
        dest.writeLong(mStartTs);
        dest.writeByte(mVipTrialMode);
        dest.writeByte(mEmulatorBits);
    }

    /**
     * The Parcel must be positioned at data written by writeToParcel; any other layout misassigns
     * every field after the first mismatch.
     */
    public void readFromParcel(Parcel in) {
        mCallerMccMnc = in.readString();
        mCallerCityCode = in.readString();
        mCallerNet = in.readInt();
        mCallerLinkdRtt = in.readInt();
        mCallerUid = in.readInt();
        mCalleeUid = in.readInt();
        mCallerChannel = in.readInt();
        mCallerLongtitude = in.readInt();
        mCallerLatitude = in.readInt();
        mCallerCountryType = in.readInt();
        mCallerWifiSignal = in.readInt();
        mCallServiceId = in.readInt();
        // Any positive int reads as true, so 1 gives true while 0 and negative values give false.
        mCallerEnableWifiVoiceSet = in.readInt() > 0 ? true : false;
        mCallerHasSimCard = in.readInt() > 0 ? true : false;
        mCallerSwitchToPrivateLine = in.readInt() > 0 ? true : false;
        mCallerHasMicPermission = in.readInt() > 0 ? true : false;
        mCallerIsAirPlaneMode = in.readInt() > 0 ? true : false;
        mCallerPhone = in.readString();
        mCalleePhone = in.readString();
        mBillId = in.readLong();
        mStartTs = in.readLong();
        mVipTrialMode = in.readByte();
        mEmulatorBits = in.readByte();
    }

    public CallModeQueryReqInfo() {
    }

    /**
     * Reached only from CREATOR; the field defaults stay in place only until readFromParcel
     * overwrites every one of them.
     */
    private CallModeQueryReqInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CallModeQueryReqInfo> CREATOR = new Creator<CallModeQueryReqInfo>() {
        @Override
        public CallModeQueryReqInfo createFromParcel(Parcel in) {
            return new CallModeQueryReqInfo(in);
        }

        @Override
        public CallModeQueryReqInfo[] newArray(int size) {
            return new CallModeQueryReqInfo[size];
        }
    };

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("# mccmnc:").append(mCallerMccMnc).append("\n");
        sb.append("# cityCode:").append(mCallerCityCode).append("\n");
        sb.append("# net:").append(mCallerNet).append("\n");
        sb.append("# rtt:").append(mCallerLinkdRtt).append("\n");
        // The mask widens the uid to long and drops the sign, so a stored -1 prints as 4294967295.
        sb.append("# caller uid:").append(mCallerUid & 0xffffffffL).append("\n");
        sb.append("# callee uid:").append(mCalleeUid & 0xffffffffL).append("\n");
        sb.append("# channel:").append(mCallerChannel).append("\n");
        sb.append("# longtitude:").append(mCallerLongtitude).append("\n");
        sb.append("# latitude:").append(mCallerLatitude).append("\n");
        sb.append("# country type:").append(mCallerCountryType).append("\n");
        sb.append("# wifiSignal:").append(mCallerWifiSignal).append("\n");
        sb.append("# serviceId:").append(mCallServiceId).append("\n");
        sb.append("# wifiVoiceSet:").append(mCallerEnableWifiVoiceSet).append("\n");
        sb.append("# hasSimCard:").append(mCallerHasSimCard).append("\n");
        sb.append("# switchPrivateLine:").append(mCallerSwitchToPrivateLine).append("\n");
        sb.append("# hasMicPermission:").append(mCallerHasMicPermission).append("\n");
        sb.append("# isAirPlane:").append(mCallerIsAirPlaneMode).append("\n");
        // An unset phone prints as the text null, because StringBuilder.append writes a null
        // reference that way.
        sb.append("# caller phone:").append(mCallerPhone).append("\n");
        sb.append("# callee phone:").append(mCalleePhone).append("\n");
        sb.append("# billId:").append(mBillId).append("\n");
        sb.append("# startTs:").append(mStartTs).append("\n");
        sb.append("# vip trial mode:").append(mVipTrialMode).append("\n");
        sb.append("# emulator bits:").append(mEmulatorBits).append("\n");

        return sb.toString();
    }
}
