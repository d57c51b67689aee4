/*
 * Parcelable holding a sender uid, an ssrcid and a map from Integer keys to strings. writeToParcel
 * and readFromParcel use the same field order, and CREATOR rebuilds an instance through
 * readFromParcel.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CallExChangeInfo implements Parcelable {
    public int mFromUid;
    public int mSSrcId;
    public Map<Integer, String> mInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFromUid);
        dest.writeInt(mSSrcId);
        dest.writeMap(mInfo);
    }

    public void readFromParcel(Parcel in) {
        mFromUid = in.readInt();
        mSSrcId = in.readInt();
        // readMap fills the map it is given, so a new HashMap is made here on each read, and the
        // map that comes back is always a HashMap whatever Map type was written.
        mInfo = new HashMap<Integer, String>();
        in.readMap(mInfo, CallExChangeInfo.class.getClassLoader());
    }

    public CallExChangeInfo() {
    }

    private CallExChangeInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CallExChangeInfo> CREATOR = new Creator<CallExChangeInfo>() {
        @Override
        public CallExChangeInfo createFromParcel(Parcel in) {
            return new CallExChangeInfo(in);
        }

        @Override
        public CallExChangeInfo[] newArray(int size) {
            return new CallExChangeInfo[size];
        }
    };
}
