/*
 * Holds the result of a call mode query and moves it through a Parcel. It covers session id and
 * timestamp, result code, reason, RTT limit, wait time, bill id, callee phone, block message,
 * media servers, callee uid entries, a list of mode integers and a list of phone strings. Scalars
 * are written first, then strings, then two typed lists and two plain lists. readFromParcel fills
 * the lists that the field initializers already created, and PCallUidUser supplies the per-uid
 * entries through its own CREATOR.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.proto.call.PYYMediaServerInfo;

import java.util.ArrayList;

public class CallModeQueryResInfo implements Parcelable {
    public int mSid;
    public int mResCode;
    public int mReason;
    public int mMaxRtt;
    public int mSidTimestamp;
    public int mCallWaitTs;
    public int mPartnerDialBackCallSpType;
    public int mVipTrialAllocRes;
    public boolean mNeedDialBackReqChannel = false;  //是否需要回拨构建通道
    public String mBillId;
    public String mCalleePhone;
    public String mBlockMsg;
    /**
     * The four lists start empty and non-null; readFromParcel fills these existing objects instead
     * of assigning new ones, so they must not be null when a read runs.
     */
    public ArrayList<PYYMediaServerInfo> mMsInfos = new ArrayList<>();
    public ArrayList<PCallUidUser> mCallUidUser = new ArrayList<>();
    //call mode quence
    public ArrayList<Integer> mCallModeQuence = new ArrayList<>();
    public ArrayList<String> mYYMeetLinePhones = new ArrayList<>();

    /**
     * Integer codes for call modes, 0 through 4; nothing in this class checks list entries against
     * them.
     */
    static public final int CALL_MODE_NONE = 0;
    static public final int CALL_MODE_IP = 1;
    static public final int CALL_MODE_VOIP = 2;
    static public final int CALL_MODE_DIALBACK = 3;
    static public final int CALL_MODE_PARTNER_DIALBACK = 4;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the field declaration order, with mSidTimestamp second;
        // readFromParcel mirrors this write order, not the declarations.
        dest.writeInt(mSid);
        dest.writeInt(mSidTimestamp);
        dest.writeInt(mResCode);
        dest.writeInt(mReason);
        dest.writeInt(mMaxRtt);
        dest.writeInt(mCallWaitTs);
        dest.writeInt(mPartnerDialBackCallSpType);
        dest.writeInt(mVipTrialAllocRes);
        dest.writeInt(mNeedDialBackReqChannel ? 1 : 0);
        dest.writeString(mBillId);
        dest.writeString(mCalleePhone);
        dest.writeString(mBlockMsg);
        dest.writeTypedList(mMsInfos);
        dest.writeTypedList(mCallUidUser);
        dest.writeList(mCallModeQuence);
        dest.writeList(mYYMeetLinePhones);
    }

    public void readFromParcel(Parcel in) {
        mSid = in.readInt();
        mSidTimestamp = in.readInt();
        mResCode = in.readInt();
        mReason = in.readInt();
        mMaxRtt = in.readInt();
        mCallWaitTs = in.readInt();
        mPartnerDialBackCallSpType = in.readInt();
        mVipTrialAllocRes = in.readInt();
        mNeedDialBackReqChannel = (in.readInt() > 0 ? true : false);
        mBillId = in.readString();
        mCalleePhone = in.readString();
        mBlockMsg = in.readString();
        // Each element is rebuilt by its creator: PYYMediaServerInfo.CREATOR for media servers and
        // PCallUidUser.CREATOR for uid entries.
        in.readTypedList(mMsInfos, PYYMediaServerInfo.CREATOR);
        in.readTypedList(mCallUidUser, PCallUidUser.CREATOR);
        // A null class loader is passed; Parcel reads back the Integer and String values stored by
        // writeList without needing one.
        in.readList(mCallModeQuence, null);
        in.readList(mYYMeetLinePhones, null);
    }

    public CallModeQueryResInfo() {
    }

    /**
     * Public, unlike the Parcel constructors of the other classes in this package, so callers can
     * build an instance straight from a Parcel.
     */
    public CallModeQueryResInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CallModeQueryResInfo> CREATOR = new Creator<CallModeQueryResInfo>() {
        @Override
        public CallModeQueryResInfo createFromParcel(Parcel in) {
            return new CallModeQueryResInfo(in);
        }

        @Override
        public CallModeQueryResInfo[] newArray(int size) {
            return new CallModeQueryResInfo[size];
        }
    };

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The session id is masked to print as unsigned, so -2 shows as 4294967294.
        sb.append("# sid:").append(mSid & 0xffffffffL).append("\n");
        sb.append("# sid timestamp:").append(mSidTimestamp).append("\n");
        sb.append("# rescode:").append(mResCode).append("\n");
        sb.append("# reason:").append(mReason).append("\n");
        sb.append("# maxRtt:").append(mMaxRtt).append("\n");
        sb.append("# callWaitTs:").append(mCallWaitTs).append("\n");
        sb.append("# partnerSpType:").append(mPartnerDialBackCallSpType).append("\n");
        sb.append("# vip trial alloc res:").append(mVipTrialAllocRes).append("\n");
        sb.append("# mNeedDialBackReqChannel:").append(mNeedDialBackReqChannel).append("\n");
        sb.append("# billId:").append(mBillId).append("\n");
        sb.append("# callee phone:").append(mCalleePhone).append("\n");
        sb.append("# block msg:").append(mBlockMsg).append("\n");
        sb.append("# msInfos size:").append(mMsInfos.size()).append("\n");
        sb.append("# call uid user size:").append(mCallUidUser.size()).append("\n");
        sb.append("# call mode quence size:").append(mCallModeQuence.size()).append("\n");
        for (int i = 0; i < mCallModeQuence.size(); i++) {
            sb.append(i + "(").append(String.valueOf(mCallModeQuence.get(i)) + ")").append("\n");
        }
        // The phone section is written only when that list is non-null and non-empty, while the
        // other lists always print their size.
        if (mYYMeetLinePhones != null && mYYMeetLinePhones.size() > 0) {
            sb.append("# yymeet line phones size:").append(mYYMeetLinePhones.size()).append("\n");
            for (int i = 0; i < mYYMeetLinePhones.size(); i++)
                sb.append(i + "(").append(mYYMeetLinePhones.get(i) + ")").append("\n");
        }
        return sb.toString();
    }

    /**
     * One callee uid entry in the result; toString prints the uid unsigned, followed by appId and
     * callPriority.
     */
    public static class PCallUidUser implements Parcelable {
        public int uid;
        public int appId;
        public byte callPriority;
        /**
         * mPagingMsgResendReqUri, mPagingMsgResendResUri and mPushFailed are not written to the
         * Parcel, so an entry rebuilt by CREATOR holds 0, 0 and false in them.
         */
        public int mPagingMsgResendReqUri;
        public int mPagingMsgResendResUri;
        public boolean mPushFailed = false;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("uid(").append(uid & 0xffffffffL).append(")appId(");
            sb.append(appId).append(")callPriority(").append(callPriority).append(")");
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes uid, appId, then callPriority; createFromParcel must read them in that order.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(uid);
            parcel.writeInt(appId);
            parcel.writeByte(callPriority);
        }

        public static final Parcelable.Creator<PCallUidUser> CREATOR = new Parcelable.Creator<PCallUidUser>() {
            @Override
            public PCallUidUser createFromParcel(Parcel source) {
                PCallUidUser mInfo = new PCallUidUser();
                mInfo.uid = source.readInt();
                mInfo.appId = source.readInt();
                mInfo.callPriority = source.readByte();
                return mInfo;
            }

            @Override
            public PCallUidUser[] newArray(int size) {
                return new PCallUidUser[size];
            }
        };
    }
}
