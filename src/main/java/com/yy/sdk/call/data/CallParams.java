/*
 * Carries the parameters of one call across process boundaries as a Parcelable: caller device
 * flags and location, caller and callee uids and phone numbers, session and billing ids,
 * timestamps, media server and user lists, and an ordered list of call modes. writeToParcel and
 * the CREATOR's createFromParcel must keep the same field order, because a Parcel stores values by
 * position with no names. copy makes a second instance with new lists that hold the same element
 * references. toString renders everything as one log line, and getNextCallMode walks
 * mCallModeQuence to find the mode after mCurCallMode.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.call.data.CallModeQueryResInfo.PCallUidUser;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

import java.util.ArrayList;

/**
 * Plain mutable holder: every field is public and set directly by callers, with no validation
 * anywhere in the class.
 */
public class CallParams implements Parcelable {

    public int mCallerLinkdRtt;
    public int mCallerChannel;
    public int mCallerUid;
    public int mCalleeUid;
    public boolean mCallerEnableWifiVoiceSet;
    public boolean mCallerHasSimCard;
    public boolean mCallerSwitchToPrivateLine;
    /**
     * Defaults to true, so an instance built with the no-arg constructor reports mic permission
     * until it is set; createFromParcel overwrites it with the flag read from the parcel.
     */
    public boolean mCallerHasMicPermission = true;
    public boolean mCallerIsAirPlaneMode;
    public boolean mIsVip = false;

    public int mCallerLongtitude;
    public int mCallerLatitude;
    public int mCallerCountryType;
    public int mCallerWifiSignal;
    public int mCallServiceId;
    public String mCallerPhone;
    public String mCalleePhone;
    public String mCalleeOrigPhone;
    public String mCallerMccMnc;
    public String mCallerCityCode;

    public int mSid;
    public int mFirstPeerUid;
    public int mPublicAccountUid;

    /**
     * Starts at 0; getNextCallMode looks this value up in mCallModeQuence.
     */
    public int mCurCallMode = 0;
    public int mCurCallModePos;

    public long mBillId;
    public long mStartTs;
    public long mReqTs;
    public long mResTs;

    public int mPartnerDialBackCallSpType;

    /**
     * The lists are created eagerly so that createFromParcel can append into them with
     * readTypedList and readList, which fill an existing list, and so copy and toString can call
     * addAll and size without null checks.
     */
    public ArrayList<PYYMediaServerInfo> mMsInfos = new ArrayList<PYYMediaServerInfo>();
    public ArrayList<PCallUidUser> mCallUidUser = new ArrayList<PCallUidUser>();
    /**
     * Ordered call modes; getNextCallMode returns the element that follows mCurCallMode in this
     * list.
     */
    public ArrayList<Integer> mCallModeQuence = new ArrayList<Integer>();
    public ArrayList<String> mYYMeetLinePhones = new ArrayList<String>();

    public int mMaxRtt;
    public int mCallWaitTs;
    /* vip user trial */
    public int mVipTrialReqMode;
    public int mVipTrialAllocRes;

    public boolean mNeedDialBackReqChannel;

    public int mReason;
    public String mBlockMsg;

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed sequence that createFromParcel reads back in exactly the same
     * order. Adding, removing or reordering a write here without the matching read shifts every
     * later value. Booleans go out as the ints 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCallerLinkdRtt);
        dest.writeInt(mCallerChannel);
        dest.writeInt(mCallerUid);
        dest.writeInt(mCalleeUid);
        dest.writeInt(mFirstPeerUid);
        dest.writeInt(mPublicAccountUid);
        dest.writeInt(mCallerEnableWifiVoiceSet ? 1 : 0);
        dest.writeInt(mCallerHasSimCard ? 1 : 0);
        dest.writeInt(mCallerSwitchToPrivateLine ? 1 : 0);
        dest.writeInt(mCallerHasMicPermission ? 1 : 0);
        dest.writeInt(mCallerIsAirPlaneMode ? 1 : 0);
        dest.writeInt(mIsVip ? 1 : 0);
        dest.writeInt(mCallerLongtitude);
        dest.writeInt(mCallerLatitude);
        dest.writeInt(mCallerCountryType);
        dest.writeInt(mCallerWifiSignal);
        dest.writeInt(mCallServiceId);
        // writeString accepts null, so unset phone and region strings come back as null.
        dest.writeString(mCallerPhone);
        dest.writeString(mCalleePhone);
        dest.writeString(mCalleeOrigPhone);
        dest.writeString(mCallerMccMnc);
        dest.writeString(mCallerCityCode);
        dest.writeInt(mSid);
        // mFirstPeerUid occupies a second slot here, after mSid; createFromParcel reads the same
        // two slots, so both writes must stay paired with those reads.
        dest.writeInt(mFirstPeerUid);
        dest.writeInt(mCurCallMode);
        dest.writeInt(mCurCallModePos);
        dest.writeInt(mMaxRtt);
        dest.writeInt(mCallWaitTs);
        dest.writeInt(mPartnerDialBackCallSpType);
        dest.writeInt(mVipTrialReqMode);
        dest.writeInt(mVipTrialAllocRes);
        dest.writeInt(mNeedDialBackReqChannel ? 1 : 0);
        dest.writeInt(mReason);
        dest.writeString(mBlockMsg);
        dest.writeLong(mBillId);
        dest.writeLong(mStartTs);
        dest.writeLong(mReqTs);
        dest.writeLong(mResTs);
        // Typed lists are written with each element's own writeToParcel, so they must be read back
        // with the PYYMediaServerInfo and PCallUidUser CREATORs. The Integer and String lists go
        // through writeList, which tags each value with its type.
        dest.writeTypedList(mMsInfos);
        dest.writeTypedList(mCallUidUser);
        dest.writeList(mCallModeQuence);
        dest.writeList(mYYMeetLinePhones);
    }

    /**
     * Rebuilds a CallParams by reading the slots in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<CallParams> CREATOR =
            new Parcelable.Creator<CallParams>() {

                @Override
                public CallParams createFromParcel(Parcel source) {
                    CallParams mInfo = new CallParams();
                    mInfo.mCallerLinkdRtt = source.readInt();
                    mInfo.mCallerChannel = source.readInt();
                    mInfo.mCallerUid = source.readInt();
                    mInfo.mCalleeUid = source.readInt();
                    mInfo.mFirstPeerUid = source.readInt();
                    mInfo.mPublicAccountUid = source.readInt();
                    mInfo.mCallerEnableWifiVoiceSet = source.readInt() == 1;
                    mInfo.mCallerHasSimCard = source.readInt() == 1;
                    mInfo.mCallerSwitchToPrivateLine = source.readInt() == 1;
                    mInfo.mCallerHasMicPermission = source.readInt() == 1;
                    mInfo.mCallerIsAirPlaneMode = source.readInt() == 1;
                    mInfo.mIsVip = source.readInt() == 1;
                    mInfo.mCallerLongtitude = source.readInt();
                    mInfo.mCallerLatitude = source.readInt();
                    mInfo.mCallerCountryType = source.readInt();
                    mInfo.mCallerWifiSignal = source.readInt();
                    mInfo.mCallServiceId = source.readInt();
                    mInfo.mCallerPhone = source.readString();
                    mInfo.mCalleePhone = source.readString();
                    mInfo.mCalleeOrigPhone = source.readString();
                    mInfo.mCallerMccMnc = source.readString();
                    mInfo.mCallerCityCode = source.readString();
                    mInfo.mSid = source.readInt();
                    mInfo.mFirstPeerUid = source.readInt();
                    mInfo.mCurCallMode = source.readInt();
                    mInfo.mCurCallModePos = source.readInt();
                    mInfo.mMaxRtt = source.readInt();
                    mInfo.mCallWaitTs = source.readInt();
                    mInfo.mPartnerDialBackCallSpType = source.readInt();
                    mInfo.mVipTrialReqMode = source.readInt();
                    mInfo.mVipTrialAllocRes = source.readInt();
                    mInfo.mNeedDialBackReqChannel = source.readInt() == 1;
                    mInfo.mReason = source.readInt();
                    mInfo.mBlockMsg = source.readString();
                    mInfo.mBillId = source.readLong();
                    mInfo.mStartTs = source.readLong();
                    mInfo.mReqTs = source.readLong();
                    mInfo.mResTs = source.readLong();
                    source.readTypedList(mInfo.mMsInfos, PYYMediaServerInfo.CREATOR);
                    source.readTypedList(mInfo.mCallUidUser, PCallUidUser.CREATOR);
                    // A null class loader is enough here because Parcel decodes Integer and String
                    // values itself.
                    source.readList(mInfo.mCallModeQuence, null);
                    source.readList(mInfo.mYYMeetLinePhones, null);
                    return mInfo;
                }

                @Override
                public CallParams[] newArray(int size) {
                    return new CallParams[size];
                }
            };

    /**
     * No-arg constructor used by the CREATOR and by copy, which then assign fields directly.
     */
    public CallParams() {
    }

    /**
     * Builds a new instance field by field. The four lists are new ArrayList objects, but their
     * elements are the same references as in this instance, so changing a PYYMediaServerInfo or
     * PCallUidUser through the copy also changes the original. Fields not assigned here keep their
     * declared defaults in the copy.
     */
    public CallParams copy() {
        CallParams info = new CallParams();
        info.mCallerLinkdRtt = mCallerLinkdRtt;
        info.mCallerChannel = mCallerChannel;
        info.mCallerUid = mCallerUid;
        info.mCalleeUid = mCalleeUid;
        info.mCallerEnableWifiVoiceSet = mCallerEnableWifiVoiceSet;
        info.mCallerHasSimCard = mCallerHasSimCard;
        info.mCallerSwitchToPrivateLine = mCallerSwitchToPrivateLine;
        info.mCallerLongtitude = mCallerLongtitude;
        info.mCallerLatitude = mCallerLatitude;
        info.mCallerCountryType = mCallerCountryType;
        info.mCallServiceId = mCallServiceId;
        info.mCallerPhone = mCallerPhone;
        info.mCalleePhone = mCalleePhone;
        info.mCalleeOrigPhone = mCalleeOrigPhone;
        info.mCallerMccMnc = mCallerMccMnc;
        info.mCallerCityCode = mCallerCityCode;
        info.mSid = mSid;
        info.mFirstPeerUid = mFirstPeerUid;
        info.mPublicAccountUid = mPublicAccountUid;
        info.mCurCallMode = mCurCallMode;
        info.mCurCallModePos = mCurCallModePos;
        info.mBillId = mBillId;
        info.mStartTs = mStartTs;
        info.mReqTs = mReqTs;
        info.mResTs = mResTs;
        info.mPartnerDialBackCallSpType = mPartnerDialBackCallSpType;
        info.mMsInfos.addAll(mMsInfos);
        info.mCallUidUser.addAll(mCallUidUser);
        info.mCallModeQuence.addAll(mCallModeQuence);
        info.mYYMeetLinePhones.addAll(mYYMeetLinePhones);
        return info;
    }

    /**
     * Builds one log line in three sections, each value prefixed by "# ". Contents are expanded
     * only for the call-mode and line-phone lists; the other two lists show just their sizes.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("caller stat info:");
        // Masking with 0xFFFFFFFFL widens the int as unsigned, so a uid stored as -1 prints as
        // 4294967295. The same masking is applied to the callee, peer and public-account uids and
        // to the sid.
        sb.append("# uid:").append(mCallerUid & 0xFFFFFFFFl);
        sb.append("# rtt:").append(mCallerLinkdRtt);
        sb.append("# waitTs:").append(mCallWaitTs);
        sb.append("# channel:").append(mCallerChannel);
        sb.append("# wifiVoiceSet:").append(mCallerEnableWifiVoiceSet);
        sb.append("# hasSimCard:").append(mCallerHasSimCard);
        sb.append("# spLine:").append(mCallerSwitchToPrivateLine);
        sb.append("# micpermission:").append(mCallerHasMicPermission);
        sb.append("# airplane:").append(mCallerIsAirPlaneMode);
        sb.append("# mccmnc:").append(mCallerMccMnc);
        sb.append("# cityCode:").append(mCallerCityCode);
        sb.append("# longtitude:").append(mCallerLongtitude);
        sb.append("# latitude:").append(mCallerLatitude);
        sb.append("# country type:").append(mCallerCountryType);
        sb.append("# myphone:").append(mCallerPhone);
        sb.append("# wifisignal:").append(mCallerWifiSignal);
        sb.append("# isvip:").append(mIsVip);

        sb.append("callee stat info:");
        sb.append("# origphone:").append(mCalleeOrigPhone);
        sb.append("# phone:").append(mCalleePhone);
        sb.append("# calleeUid:").append(mCalleeUid & 0xFFFFFFFFl);
        sb.append("# mainPeerUid:").append(mFirstPeerUid & 0xFFFFFFFFl);
        sb.append("# publicAccountUid:").append(mPublicAccountUid & 0xFFFFFFFFl);

        sb.append("call info:");
        sb.append("# sid:").append(mSid & 0xFFFFFFFFl);
        sb.append("# cur callmode:").append(mCurCallMode);
        sb.append("# cur callmode pos:").append(mCurCallModePos);
        sb.append("# reason:").append(mReason);
        sb.append("# blockMsg:").append(mBlockMsg);
        sb.append("# billId:").append(mBillId);
        sb.append("# startTs:").append(mStartTs);
        sb.append("# startTs:").append(mStartTs);
        sb.append("# reqTs:").append(mReqTs).append(" resTs:").append(mResTs).append(" spType:")
                .append(mPartnerDialBackCallSpType);
        sb.append("# msinfo size:").append(mMsInfos.size());
        sb.append("# uid users size:").append(mCallUidUser.size());
        sb.append("# call mode size:").append(mCallModeQuence.size());
        // Each element is written as "@ " plus the value and a space; modes [2, 5] give "@ 2 @ 5
        // ".
        for (Integer i : mCallModeQuence) {
            sb.append("@ ").append(i + " ");
        }
        sb.append("# call yymeet line size:").append(mYYMeetLinePhones.size());
        for (String s : mYYMeetLinePhones) {
            sb.append("@ ").append(s + " ");
        }
        return sb.toString();
    }

    /**
     * @return the call mode following the current one in the call mode sequence,
     *         or 0 if there is none.
     */
    public int getNextCallMode() {
        if (mCallModeQuence.size() == 0) {
            return 0;
        }
        int findPos = -1;
        // The loop runs to the end instead of stopping at the first match, so if mCurCallMode
        // appears more than once, the last occurrence that has a successor decides. For the
        // sequence [1, 2, 1, 3] with current mode 1, findPos becomes 1 and then 3, and the method
        // returns 3. A match in the final slot leaves findPos unchanged, so current mode 3 returns
        // 0.
        for (int ix = 0; ix < mCallModeQuence.size(); ix++) {
            // get(ix) returns an Integer; comparing it with the int field unboxes it, so this is a
            // comparison of values, not of references.
            if (mCallModeQuence.get(ix) == mCurCallMode) {
                if (ix + 1 < mCallModeQuence.size()) {
                    findPos = ix + 1;
                }
            }
        }
        if (findPos == -1) {
            return 0;
        } else {
            return mCallModeQuence.get(findPos);
        }
    }
}
