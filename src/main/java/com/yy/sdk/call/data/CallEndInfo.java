/*
 * Packs the end of a call into a Parcel and reads it back in the same order: reason, sender uid,
 * all-end flag, source id and timestamp. CREATOR builds new instances from a Parcel.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallEndInfo implements Parcelable {
    public int mReason;
    public int mFromUid;
    public boolean mAllEnd;
    public int mSSrcId;
    public long mTimeStamp;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mReason);
        dest.writeInt(mFromUid);
        // mAllEnd goes out as a single byte between two ints, so moving it would shift every later
        // read in readFromParcel.
        dest.writeByte((byte)(mAllEnd?1:0));
        dest.writeInt(mSSrcId);
        dest.writeLong(mTimeStamp);
    }

    public void readFromParcel(Parcel in) {
        mReason = in.readInt();
        mFromUid = in.readInt();
        mAllEnd = in.readByte() != 0;
        mSSrcId = in.readInt();
        mTimeStamp = in.readLong();
    }

    public CallEndInfo() {
    }

    private CallEndInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CallEndInfo> CREATOR = new Creator<CallEndInfo>() {
        @Override
        public CallEndInfo createFromParcel(Parcel in) {
            return new CallEndInfo(in);
        }

        @Override
        public CallEndInfo[] newArray(int size) {
            return new CallEndInfo[size];
        }
    };
}
