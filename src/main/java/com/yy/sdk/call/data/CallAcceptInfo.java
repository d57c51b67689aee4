/*
 * Moves a fixed set of call fields through a Parcel: accept flag, remote width and height, sender
 * uid, source id, timestamp, network type and accept type. A Parcel carries no field tags, so
 * writeToParcel and readFromParcel must keep the same order and widths. CREATOR builds each new
 * instance by running readFromParcel on a fresh object.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallAcceptInfo implements Parcelable {
    public boolean mAccept;
    public int mRemoteW;
    public int mRemoteH;
    public int mFromUid;
    public int mSSrcId;
    public long mTimeStamp;
    public int mNetworkType;
    public int mCallAcceptType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 or 0, and readFromParcel treats any non-zero byte as
        // true.
        dest.writeByte((byte)(mAccept?1:0));
        dest.writeInt(mRemoteW);
        dest.writeInt(mRemoteH);
        dest.writeInt(mFromUid);
        dest.writeInt(mSSrcId);
        dest.writeLong(mTimeStamp);
        dest.writeInt(mNetworkType);
        dest.writeInt(mCallAcceptType);
    }

    public void readFromParcel(Parcel in) {
        mAccept = in.readByte() != 0;
        mRemoteW = in.readInt();
        mRemoteH = in.readInt();
        mFromUid = in.readInt();
        mSSrcId = in.readInt();
        mTimeStamp = in.readLong();
        mNetworkType = in.readInt();
        mCallAcceptType = in.readInt();
    }

    public CallAcceptInfo() {
    }

    private CallAcceptInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CallAcceptInfo> CREATOR = new Creator<CallAcceptInfo>() {
        @Override
        public CallAcceptInfo createFromParcel(Parcel in) {
            return new CallAcceptInfo(in);
        }

        @Override
        public CallAcceptInfo[] newArray(int size) {
            return new CallAcceptInfo[size];
        }
    };
}
