/*
 * Builds an outgoing per-call statistics report from a CallStat and serializes it under URI
 * 0x7D0C8. convert must run first: it fills the scalar fields and two keyed maps, one from short
 * keys to int values and one from short keys to byte arrays. size and marshall then read only
 * those fields. On the wire, the int map follows mMediaType and the byte map follows mNetType, and
 * each map is preceded by an int entry count. Decoding is not supported.
 */
package com.yy.sdk.stat;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PClientCallStaticPkg implements Marshallable {
    public static final int URI = 0x7D0C8;
    private static final int CALL_STATIC_TYPE_1V1 = 0;

    // stat data type
    public static final short CALL_STAT_STOP_REASON = 0;
    // caller
    public static final short CALL_STAT_START_REQ_TIME = 100;
    public static final short CALL_STAT_REQ_TIME = 101;
    public static final short CALL_STAT_START_CALL_TIME = 102;
    public static final short CALL_STAT_ALERT_TIME = 103;
    public static final short CALL_STAT_START_CALL_RES_TIME = 104;
    // callee
    public static final short CALL_STAT_JOIN_TIME = 105;
    // public
    public static final short CALL_STAT_LOGIN_MS_TIME = 106;
    public static final short CALL_STAT_FIRST_VOICE_TIME = 107;
    public static final short CALL_STAT_BROKEN_TIME = 108;
    public static final short CALL_STAT_BROKEN_COUNT = 109;
    public static final short CALL_STAT_ALL_TIME = 110;
    public static final short CALL_STAT_PEER_STATUS = 111;
    public static final short CALL_STAT_NET_CONNECTED = 112;
    public static final short CALL_STAT_IMLINKD_CONNECTED = 113;
    public static final short CALL_STAT_IS_CALLER = 114;
    public static final short CALL_STAT_DEVICE_TYPE = 115;
    public static final short CALL_STAT_APP_VERSION = 116;
    public static final short CALL_STAT_IS_DEBUG = 117;
    public static final short CALL_STAT_JOIN_REQID = 118;
    public static final short CALL_STAT_VIDEO_DURATION = 119;
    public static final short CALL_STAT_CALLED_PRESS_ACCEPT_OR_REJECT = 120;

    /**
     * convert writes no keys in the 200 range itself; such keys reach the maps only through
     * CallStat's extras or infoMap.
     */
    public static final short CALL_STAT_KEY_MAP_MODEL = 200;
    public static final short CALL_STAT_KEY_MAP_CLIENTVERSION = 201;
    public static final short CALL_STAT_KEY_MAP_PROXYIP = 203;
    public static final short CALL_STAT_KEY_MAP_STRING_CALLID = 204;

    private int mSequence;
    private int mStaticType = CALL_STATIC_TYPE_1V1;
    private int mFromUid;
    private int mSid;
    private int mAppType;
    private short mMediaType;
    private short mNetType;
    private short mPeerNetType;
    /**
     * Filled from CallStat.infoMap by reference, so the byte arrays are shared rather than
     * duplicated, and changes to them after convert show up in the next marshall.
     */
    private HashMap<Short, byte[]> mInfoMap;
    /**
     * Keys are CALL_STAT_* codes or extra keys; values are measured numbers or 0/1 flags.
     */
    private HashMap<Short, Integer> mCallStatMap;

    public void convert(CallStat stat) {
        this.mStaticType = CALL_STATIC_TYPE_1V1;
        this.mFromUid = stat.uid;
        this.mSid = stat.sid;
        this.mAppType = stat.appType;
        this.mMediaType = stat.mediaType;
        this.mNetType = stat.netType;
        this.mPeerNetType = stat.peerNetType;

        // Fresh maps discard anything from an earlier convert, so calling convert twice never
        // mixes two calls' entries.
        this.mCallStatMap = new HashMap<Short, Integer>();
        this.mCallStatMap.put(CALL_STAT_STOP_REASON, stat.stopCallReason);
        // Callers report five request and setup timings, while callees report only the join time,
        // so before the optional entries a caller's map holds four more entries than a callee's.
        if (stat.isCaller) {
            this.mCallStatMap.put(CALL_STAT_START_REQ_TIME, stat.callStartReqTime);
            this.mCallStatMap.put(CALL_STAT_REQ_TIME, stat.callReqChannTime);
            this.mCallStatMap.put(CALL_STAT_START_CALL_TIME, stat.callStartCallTime);
            this.mCallStatMap.put(CALL_STAT_ALERT_TIME, stat.callRecvAlertTime);
            this.mCallStatMap.put(CALL_STAT_START_CALL_RES_TIME, stat.callStartCallResTime);
        } else {
            this.mCallStatMap.put(CALL_STAT_JOIN_TIME, stat.callJoinChannTime);
        }
        this.mCallStatMap.put(CALL_STAT_LOGIN_MS_TIME, stat.callLoginMSTime);
        this.mCallStatMap.put(CALL_STAT_FIRST_VOICE_TIME, stat.callFirstVoiceTime);
        this.mCallStatMap.put(CALL_STAT_BROKEN_TIME, stat.callBrokenTime);
        this.mCallStatMap.put(CALL_STAT_BROKEN_COUNT, stat.callBrokenCount);
        this.mCallStatMap.put(CALL_STAT_ALL_TIME, stat.callAllTime);
        this.mCallStatMap.put(CALL_STAT_PEER_STATUS, stat.peerOnlineStatus);
        this.mCallStatMap.put(CALL_STAT_NET_CONNECTED, stat.isNetworkAvailable ? 1 : 0);
        this.mCallStatMap.put(CALL_STAT_IMLINKD_CONNECTED, stat.isLinkdConnected ? 1 : 0);
        this.mCallStatMap.put(CALL_STAT_IS_CALLER, stat.isCaller ? 1 : 0);
        // Device type is always reported as 1, whatever CallStat holds.
        this.mCallStatMap.put(CALL_STAT_DEVICE_TYPE, 1);
        this.mCallStatMap.put(CALL_STAT_APP_VERSION, stat.appVersion);
        // The debug and join-failure entries are added only when their flags are set, so when the
        // flags are off these keys are absent rather than zero.
        if (stat.isDebug) {
            this.mCallStatMap.put(CALL_STAT_IS_DEBUG, 1);
        }
        if (stat.isJoinFail) {
            this.mCallStatMap.put(CALL_STAT_JOIN_REQID, stat.joinFailReqId);
        }
        this.mCallStatMap.put(CALL_STAT_VIDEO_DURATION, stat.videoDuration);
        // 被叫是否接听或挂断
        this.mCallStatMap.put(CALL_STAT_CALLED_PRESS_ACCEPT_OR_REJECT, stat.callPressAcceptOrReject);

        // Extras are applied after the fixed entries, so an extra that uses the same key as a
        // fixed code overwrites it.
        for (Map.Entry<Short, Integer> entry : stat.extras.entrySet()) {
            this.mCallStatMap.put(entry.getKey(), entry.getValue());
        }

        this.mInfoMap = new HashMap<Short, byte[]>();
        Set<Entry<Short, byte[]>> entries = stat.infoMap.entrySet();
        for (Map.Entry<Short, byte[]> entry : entries) {
            this.mInfoMap.put(entry.getKey(), entry.getValue());
        }

        this.mSequence = stat.mSequence;
    }

    @Override
    public int size() {
        // Example: three int entries and one 5-byte info entry give 4+4+4+2 = 14 bytes, then 4+3×6
        // = 22 for the int map, 2 for mNetType, 4+(2+2+5) = 13 for the byte map, and 2+4 at the
        // end, for 57 bytes in all.
        int size = 0;
        size += 4; // mFromUid
        size += 4; // mSid
        size += 4; // mAppType
        size += 2; // mMediaType
        // map<short, int>
        size += 4; // size of map
        // A null or empty map still costs its 4-byte count, matching the 0 that marshall writes.
        if (null != mCallStatMap && mCallStatMap.size() > 0) {
            size += mCallStatMap.size() * (2 + 4); // key, value
        }
        size += 2; // mNetType
        // map<short, bytes>
        size += 4; // size of map
        if (null != mInfoMap && mInfoMap.size() > 0) {
            Collection<byte[]> list = mInfoMap.values();
            for (byte[] val : list) {
                size += 2; // key
                size += 2; // value size
                size += val.length; // value
            }
        }
        size += 2; // mPeerNetType
        size += 4; // mSequence
        return size;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(mFromUid);
        out.putInt(mSid);
        out.putInt(mAppType);
        out.putShort(mMediaType);
        // HashMap iteration order is unspecified, so entries go out in no particular key order;
        // size() only depends on their count.
        if (null != mCallStatMap && mCallStatMap.size() > 0) {
            out.putInt(mCallStatMap.size());
            Set<Entry<Short, Integer>> entries = mCallStatMap.entrySet();
            for (Map.Entry<Short, Integer> entry : entries) {
                out.putShort(entry.getKey());
                out.putInt(entry.getValue());
            }
        } else {
            out.putInt(0);
        }

        out.putShort(mNetType);

        if (null != mInfoMap && mInfoMap.size() > 0) {
            out.putInt(mInfoMap.size());
            Set<Entry<Short, byte[]>> entries = mInfoMap.entrySet();
            for (Map.Entry<Short, byte[]> entry : entries) {
                out.putShort(entry.getKey());
                // Each byte value is preceded by its length as a 2-byte short, which is the "value
                // size" that size() counts.
                out.putShort((short) entry.getValue().length);
                out.put(entry.getValue());
            }
        } else {
            out.putInt(0);
        }

        out.putShort(mPeerNetType);
        out.putInt(mSequence);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }
}
