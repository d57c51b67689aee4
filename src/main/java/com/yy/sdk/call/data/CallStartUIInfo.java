/*
 * Carries call setup values across processes as a Parcelable: uid, sid, current and initial call
 * type, width and height, decoder config, two source ids, network type and two opaque byte arrays.
 * Building from a Parcel goes through readFromParcel, whose read order must mirror writeToParcel.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallStartUIInfo implements Parcelable {

    public int mUid;
    public int mSid;
    public int mCalltype;
    public int mInitCalltype;
    public int mWidth;
    public int mHeight;
    public int mDecoderCfg;
    public int mSsrcid;
    public int mDsrcid;
    public int mNetworkType;
    /**
     * Opaque payloads; this class only stores and transfers them and never looks inside.
     */
    public byte[] mCallerExtras;
    public byte[] mCallerExternInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The ten ints come first and the two byte arrays last. writeByteArray stores a length before
     * the bytes and writes a null array as length -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mUid);
        dest.writeInt(mSid);
        dest.writeInt(mCalltype);
        dest.writeInt(mInitCalltype);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mDecoderCfg);
        dest.writeInt(mSsrcid);
        dest.writeInt(mDsrcid);
        dest.writeInt(mNetworkType);
        dest.writeByteArray(mCallerExtras);
        dest.writeByteArray(mCallerExternInfo);
    }
    
    private CallStartUIInfo(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * Public so an existing instance can be refilled; it overwrites all twelve fields.
     */
    public void readFromParcel(Parcel in) {
        mUid = in.readInt();
        mSid = in.readInt();
        mCalltype = in.readInt();
        mInitCalltype = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mDecoderCfg = in.readInt();
        mSsrcid = in.readInt();
        mDsrcid = in.readInt();
        mNetworkType = in.readInt();
        // createByteArray returns a new array, or null when a null array was written, so both
        // array fields may be null after reading.
        mCallerExtras = in.createByteArray();
        mCallerExternInfo = in.createByteArray();
    }

    public static final Parcelable.Creator<CallStartUIInfo> CREATOR =
            new Parcelable.Creator<CallStartUIInfo>() {

                @Override
                public CallStartUIInfo createFromParcel(Parcel in) {
                    return new CallStartUIInfo(in);
                }

                @Override
                public CallStartUIInfo[] newArray(int size) {
                    return new CallStartUIInfo[size];
                }
            };

    public CallStartUIInfo() {
    }
}
