/*
 * Parcelable holding a reason, a sender uid, an ssrcid and a long timestamp, written as three ints
 * and then a long. CREATOR rebuilds an instance through readFromParcel.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallRejectInfo implements Parcelable {
    public int mReason;
    public int mFromUid;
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
        dest.writeInt(mSSrcId);
        dest.writeLong(mTimeStamp);
    }

    /**
     * Must read in the same order writeToParcel writes: three ints, then the long. A change in one
     * method without the other would shift every later field.
     */
    public void readFromParcel(Parcel in) {
        mReason = in.readInt();
        mFromUid = in.readInt();
        mSSrcId = in.readInt();
        mTimeStamp = in.readLong();
    }

    public CallRejectInfo() {
    }

    private CallRejectInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CallRejectInfo> CREATOR = new Creator<CallRejectInfo>() {
        @Override
        public CallRejectInfo createFromParcel(Parcel in) {
            return new CallRejectInfo(in);
        }

        @Override
        public CallRejectInfo[] newArray(int size) {
            return new CallRejectInfo[size];
        }
    };
}
