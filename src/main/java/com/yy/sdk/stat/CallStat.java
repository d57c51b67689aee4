/*
 * Holds the statistics of one call: ids, app, media and network types, per-phase timings, the stop
 * reason, status flags and two maps keyed by short. The copy constructor, Java serialization
 * (which CurrentCall uses to store the record in a file) and the Parcel methods all carry the same
 * fields. A new field has to be added to each of these paths and to toString. writeToParcel and
 * readFromParcel must keep exactly the same field order and widths, because the parcel holds no
 * field names.
 */
package com.yy.sdk.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CallStat implements Serializable,Parcelable {

    /**
     * Fixed explicitly so files written by CurrentCall stay readable. If it changes, or the fields
     * change incompatibly, old files fail with InvalidClassException, which is an IOException, and
     * CurrentCall.loadLastCall then deletes the file.
     */
    private static final long serialVersionUID = 2L;

    public long timestamp = 0; ///current timestamp

    public int uid = 0;
    public int sid = 0;
    /**
     * Values for appType, which starts at 0 and so matches none of them until set.
     */
    public static final int APP_TYPE_MILIAO = 1;// miliao call
    public static final int APP_TYPE_IMP2P = 2;
    public static final int APP_TYPE_YYCALL = 3; // yy call
    public static final int APP_TYPE_HAOJIXING = 4;// haojixing call
    public int appType = 0;

    /**
     * Values for mediaType, whose default 2 equals MEDIA_TYPE_AUDIO.
     */
    public static final int MEDIA_TYPE_AUDIO = 2; // 语音
    public static final int MEDIA_TYPE_AUDIO_VIDEO = 3; // 视频
    public static final int MEDIA_TYPE_GROUP_AUDIO = 6; // 群语音
    public static final int MEDIA_TYPE_VOIP = 7; // VOIP
    public short mediaType = 2;

    /**
     * Both network types start at 5; they are stored as short but sent through the parcel as int.
     */
    public short netType = 5; // 网络类型
    public short peerNetType = 5;// 通话中对方网络类型
    public int appVersion = 0;

    /* misc information */
    public HashMap<Short, Integer> extras = new HashMap<Short, Integer>();

    /**
     * Values for callPressAcceptOrReject, whose default 0 equals CALLED_PRESS_NONE.
     */
    public static final int CALLED_PRESS_NONE = 0;// nothing
    public static final int CALLED_PRESS_ACCEPT = 1; //  press accept
    public static final int CALLED_PRESS_REJECT = 2; //  press reject
    public static final int CALLING_PRESS_HANGUP = 3; //  press hangup
    /* call state information */
    public HashMap<Short, byte[]> infoMap = new HashMap<Short, byte[]>();

    /**
     * These counters all start at 0, and no unit is enforced here. The copy constructor, the
     * parcel methods and toString all handle them in this same order.
     */
    public int callStartReqTime = 0;			// request call to request linkd's startcall response
    public int callReqChannTime = 0;			// request call to request channel
    public int callStartCallTime = 0;		    // request call to send startcall response
    public int callRecvAlertTime = 0;		    // request call to receive alerting
    public int callStartCallResTime = 0;		// request call to receive startcall response, from alerting to receive responses
    public int callJoinChannTime = 0;		    // request call to joinchannel successfully
    public int callLoginMSTime = 0;			    // request call to loginmediaserver successfully
    public int callFirstVoiceTime = 0;			// request call to receiving the first voice
    public int callBrokenTime = 0;
    public int callBrokenCount = 0;
    public int callAllTime = 0; 			    // request call to stopcall successfully

    public int stopCallReason = 0; // stop call reason

    public boolean isCaller = false;

    public int peerOnlineStatus = 1;// 对端在线状态

    public boolean isLinkdConnected = true;  //网络连接是否断连
    public boolean isNetworkAvailable = true;

    public boolean isDebug = true;
    public boolean isJoinFail = false;

    /**
     * Stays -1 unless set.
     */
    public int joinFailReqId = -1;

    public int videoDuration = 0;

    public int callPressAcceptOrReject = 0;
    /**
     * Has no initializer, so it starts at 0; toString prints it as unsigned.
     */
    public int mSequence;

    /**
     * Leaves every field at its declared default, including two empty maps.
     */
    public CallStat() {

    }

    /**
     * Construct a copy
     */
    public CallStat(CallStat other) {
        // Throws NullPointerException if other is null; every instance field is copied one by one.
        timestamp = other.timestamp;
        uid = other.uid;
        sid = other.sid;
        appType = other.appType;
        mediaType = other.mediaType;
        netType = other.netType;
        peerNetType = other.peerNetType;
        appVersion = other.appVersion;
        callStartReqTime = other.callStartReqTime;
        callReqChannTime = other.callReqChannTime;
        callStartCallTime = other.callStartCallTime;
        callRecvAlertTime = other.callRecvAlertTime;
        callStartCallResTime  = other.callStartCallResTime  ;
        callJoinChannTime = other.callJoinChannTime;
        callLoginMSTime = other.callLoginMSTime;
        callFirstVoiceTime = other.callFirstVoiceTime;
        callBrokenTime = other.callBrokenTime;
        callBrokenCount = other.callBrokenCount;
        callAllTime = other.callAllTime;
        stopCallReason = other.stopCallReason;
        isCaller = other.isCaller;
        peerOnlineStatus = other.peerOnlineStatus;
        isLinkdConnected = other.isLinkdConnected;
        isNetworkAvailable = other.isNetworkAvailable;
        isDebug = other.isDebug;
        isJoinFail = other.isJoinFail;
        joinFailReqId = other.joinFailReqId;
        videoDuration = other.videoDuration;
        callPressAcceptOrReject = other.callPressAcceptOrReject;
        mSequence = other.mSequence;
        // Both maps get new HashMap instances, but the byte[] values in infoMap are the same array
        // objects as in other. Changing the contents of one of those arrays therefore shows in
        // both records.
        extras = new HashMap<Short, Integer>(other.extras);
        infoMap = new HashMap<Short, byte[]>(other.infoMap);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("===== call stat =====").append("\n");
        // uid, sid and mSequence are widened with a 0xFFFFFFFFL mask and printed as unsigned. For
        // example, a uid of -1 prints as 4294967295.
        sb.append("# uid:").append(uid & 0xFFFFFFFFL).append("\n");
        sb.append("# appType:").append(appType).append(", mediaType:").append(mediaType).append(", netType:").append(netType).append("\n");
        sb.append("# appVersion:").append(appVersion).append("\n");
        sb.append("# peer online:").append(peerOnlineStatus).append(", peer netType:").append(peerNetType).append("\n");
        sb.append("# sid:").append(sid & 0xFFFFFFFFL).append("\n");
        sb.append("# is caller:").append(isCaller).append("\n");
        sb.append("# start req time:").append(callStartReqTime).append("\n");
        sb.append("# channel req time:").append(callReqChannTime).append("\n");
        sb.append("# start call time:").append(callStartCallTime).append("\n");
        sb.append("# recv alerting time:").append(callRecvAlertTime).append("\n");
        sb.append("# recv startcall res time:").append(callStartCallResTime).append("\n");
        sb.append("# callee join channel time:").append(callJoinChannTime).append("\n");
        sb.append("# login ms time:").append(callLoginMSTime).append("\n");
        sb.append("# recv first voice time:").append(callFirstVoiceTime).append("\n");
        sb.append("# broken time:").append(callBrokenTime).append("\n");
        sb.append("# broken count:").append(callBrokenCount).append("\n");
        sb.append("# whole call time:").append(callAllTime).append("\n");
        sb.append("# stop call reason:").append(stopCallReason).append("\n");
        sb.append("@ linkd connected:").append(isLinkdConnected).append(", network avail:").append(isNetworkAvailable).append("\n");
        sb.append("@ is debug:").append(isDebug).append("\n");
        sb.append("@ is joinfail:").append(isJoinFail).append("\n");
        sb.append("@ joinReqId:").append(joinFailReqId).append("\n");
        sb.append("@ videoDuration:").append(videoDuration).append("\n");
        sb.append("@ callPressAcceptOrReject:").append(callPressAcceptOrReject).append("\n");
        sb.append("@ mSequence:").append(mSequence & 0xffffffffL).append("\n");
        sb.append("@ -- extra information --").append("\n");
        // Entries appear in HashMap iteration order, which is neither insertion order nor key
        // order.
        for (Map.Entry<Short, Integer> entry : extras.entrySet()) {
            sb.append("@ ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }

        // infoMap values are decoded with the platform default charset, and a null value prints as
        // an empty string.
        for (Map.Entry<Short, byte[]> entry : infoMap.entrySet()) {
            String s = entry.getValue() == null ? "" : new String(entry.getValue());
            sb.append("@ ").append(entry.getKey()).append(" = ").append(s).append("\n");
        }

        return sb.toString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    /** Save the contents of this object out to the Parcel. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each write here must match readFromParcel one for one. Shorts go out as ints, and each
        // boolean goes out as one byte: 1 for true, 0 for false.
        out.writeLong(timestamp);
        out.writeInt(uid);
        out.writeInt(sid);
        out.writeInt(appType);
        out.writeInt(mediaType);
        out.writeInt(netType);
        out.writeInt(peerNetType);
        out.writeInt(appVersion);
        out.writeInt(callStartReqTime);
        out.writeInt(callReqChannTime);
        out.writeInt(callStartCallTime);
        out.writeInt(callRecvAlertTime);
        out.writeInt(callStartCallResTime);
        out.writeInt(callJoinChannTime);
        out.writeInt(callLoginMSTime);
        out.writeInt(callFirstVoiceTime);
        out.writeInt(callBrokenTime);
        out.writeInt(callBrokenCount);
        out.writeInt(callAllTime);
        out.writeInt(stopCallReason);
        out.writeByte((byte) (isCaller ? 1 : 0));
        out.writeInt(peerOnlineStatus);
        out.writeByte((byte) (isLinkdConnected ? 1 : 0));
        out.writeByte((byte) (isNetworkAvailable ? 1 : 0));
        out.writeByte((byte) (isDebug ? 1 : 0));
        out.writeByte((byte) (isJoinFail ? 1 : 0));
        out.writeInt(joinFailReqId);
        out.writeInt(videoDuration);
        out.writeInt(callPressAcceptOrReject);
        out.writeInt(mSequence);
        // The maps are written last, and readFromParcel reads them back with readHashMap.
        out.writeMap(extras);
        out.writeMap(infoMap);
    }

    /** Creator is required for taking a parceled object and turning it into
     * an  actual object. */
    public static final Parcelable.Creator<CallStat> CREATOR
            = new Parcelable.Creator<CallStat>() {
        // Delegates to the private Parcel constructor, which reads the fields in writeToParcel's
        // order.
        public CallStat createFromParcel(Parcel in) {
            return new CallStat(in);
        }

        // Returns an array of nulls for the platform to fill.
        public CallStat[] newArray(int size) {
            return new CallStat[size];
        }
    };

    private CallStat(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Overwrites every field of this instance, including replacing both maps, so it can also
     * refill an existing object. The reads must match the writes exactly, or any data that follows
     * in the parcel is read from the wrong position.
     */
    public void readFromParcel(Parcel in) {
        timestamp = in.readLong();
        uid = in.readInt();
        sid = in.readInt();
        appType = in.readInt();
        // Casting back to short drops the high 16 bits, so values that came from short fields come
        // back unchanged.
        mediaType = (short) in.readInt();
        netType = (short) in.readInt();
        peerNetType = (short) in.readInt();
        appVersion = in.readInt();
        callStartReqTime = in.readInt();
        callReqChannTime = in.readInt();
        callStartCallTime = in.readInt();
        callRecvAlertTime = in.readInt();
        callStartCallResTime = in.readInt();
        callJoinChannTime = in.readInt();
        callLoginMSTime = in.readInt();
        callFirstVoiceTime = in.readInt();
        callBrokenTime = in.readInt();
        callBrokenCount = in.readInt();
        callAllTime = in.readInt();
        stopCallReason = in.readInt();
        // Any non-zero byte reads as true.
        isCaller = (in.readByte() != 0);
        peerOnlineStatus = in.readInt();
        isLinkdConnected = (in.readByte() != 0);
        isNetworkAvailable = (in.readByte() != 0);
        isDebug = (in.readByte() != 0);
        isJoinFail = (in.readByte() != 0);
        joinFailReqId = in.readInt();
        videoDuration = in.readInt();
        callPressAcceptOrReject = in.readInt();
        mSequence = in.readInt();
        // HashMap's class loader is passed to resolve the types stored in the map.
        extras = in.readHashMap(HashMap.class.getClassLoader());
        infoMap = in.readHashMap(HashMap.class.getClassLoader());
    }
}
