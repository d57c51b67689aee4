/*
 * Moves a peer's call alert details through a Parcel: sender uid, decoder config, source id,
 * timestamp, and the peer's platform, version, RTT, phone and media feature mask. Only the shared
 * field order in writeToParcel and readFromParcel ties the bytes to the fields. CREATOR calls the
 * private constructor, which hands off to readFromParcel.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallAlertingInfo implements Parcelable {

    public int mFromUid;
    public int mDecoderCfg;
    public int mSSrcId;
    public long mTimeStamp;
    public int mPeerPlatform;
    public int mPeerUVersion;
    public int mPeerRTT;
    public String mPeerPhone;
    public int mPeerMediaFeatureMask;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFromUid);
        dest.writeInt(mDecoderCfg);
        dest.writeInt(mSSrcId);
        dest.writeLong(mTimeStamp);
        dest.writeInt(mPeerPlatform);
        dest.writeInt(mPeerUVersion);
        dest.writeInt(mPeerRTT);
        // mPeerPhone is the only object field here; Parcel writes a null string as a null marker
        // and readString returns null, so an unset phone survives the round trip.
        dest.writeString(mPeerPhone);
        dest.writeInt(mPeerMediaFeatureMask);
    }

    public void readFromParcel(Parcel in) {
        mFromUid = in.readInt();
        mDecoderCfg = in.readInt();
        mSSrcId = in.readInt();
        mTimeStamp = in.readLong();
        mPeerPlatform = in.readInt();
        mPeerUVersion = in.readInt();
        mPeerRTT = in.readInt();
        mPeerPhone = in.readString();
        mPeerMediaFeatureMask = in.readInt();
    }

    public CallAlertingInfo() {
    }

    private CallAlertingInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CallAlertingInfo> CREATOR = new Creator<CallAlertingInfo>() {
        @Override
        public CallAlertingInfo createFromParcel(Parcel in) {
            return new CallAlertingInfo(in);
        }

        @Override
        public CallAlertingInfo[] newArray(int size) {
            return new CallAlertingInfo[size];
        }
    };
}
