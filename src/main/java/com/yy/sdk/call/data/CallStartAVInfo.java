/*
 * Holds session, source and peer ids, a peer feature mask, peer platform and version values, and
 * three timestamps, and passes them across processes as a Parcelable. The private Parcel
 * constructor delegates to readFromParcel, whose read order must match writeToParcel exactly.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallStartAVInfo implements Parcelable {

    public int mSid;
    public int mSSrcId;
    public int mPeerUid;
    public int mPeerMediaFeatureMask;
    public long mBeginTs;
    public long mReqTs;
    public long mResTs;

    public int mPeerPlatform;
    public int mPeerUVersion;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The wire order differs from the declaration order: mPeerUid and mPeerMediaFeatureMask come
     * last, after the three longs and the platform and version ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSid);
        dest.writeInt(mSSrcId);
        dest.writeLong(mBeginTs);
        dest.writeLong(mReqTs);
        dest.writeLong(mResTs);
        dest.writeInt(mPeerPlatform);
        dest.writeInt(mPeerUVersion);
        dest.writeInt(mPeerUid);
        dest.writeInt(mPeerMediaFeatureMask);
    }
    
    private CallStartAVInfo(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * Public so an existing instance can be refilled from a parcel; it overwrites all nine fields.
     */
    public void readFromParcel(Parcel in) {
        mSid = in.readInt();
        mSSrcId = in.readInt();
        mBeginTs = in.readLong();
        mReqTs = in.readLong();
        mResTs = in.readLong();
        mPeerPlatform = in.readInt();
        mPeerUVersion = in.readInt();
        mPeerUid = in.readInt();
        mPeerMediaFeatureMask = in.readInt();
    }

    public static final Parcelable.Creator<CallStartAVInfo> CREATOR =
            new Parcelable.Creator<CallStartAVInfo>() {

                @Override
                public CallStartAVInfo createFromParcel(Parcel in) {
                    return new CallStartAVInfo(in);
                }

                @Override
                public CallStartAVInfo[] newArray(int size) {
                    return new CallStartAVInfo[size];
                }
            };

    /**
     * No-arg constructor for callers that set fields directly before writing.
     */
    public CallStartAVInfo() {
    }
}
