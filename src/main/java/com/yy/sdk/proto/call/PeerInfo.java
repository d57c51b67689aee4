/*
 * Carries a call peer's video size, decoder, call and client parameters, plus a map of extra byte
 * values keyed by int. marshall always writes every field, and size() adds the map's encoded size
 * to a fixed 34 bytes. unmarshall requires only the first 19 bytes (height through mCallType).
 * Each later field is read only when enough bytes remain, so a shorter message leaves those fields
 * at their previous values.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PeerInfo implements Marshallable {
    public static int KEY_EXTERN_INFO_MIUI_1 = 1;
    public static int KEY_EXTERN_INFO_MIUI_2 = 2;
    public int mAppId;
    public short mBuddyFlag;
    public int mCallReason;
    public int mCallSeqid;
    public byte mCallType;
    public HashMap<Integer, byte[]> mExternInfo = new HashMap();
    public int mMediaFeatureMask;
    public byte mNet;
    public byte mPlatform;
    public int mUVersion;
    public short mWidth;
    public byte mInitCallType;
    public int mDecoderCfg;
    public short mHeight;

    public String toString() {
        // mCallSeqid is masked to print as unsigned, so -1 shows as 4294967295.
        return "PeerInfo mWidth:" + this.mWidth + ", mHeight:" + this.mHeight + ", mDecoderCfg:" + this.mDecoderCfg + ", mCallReason:" + this.mCallReason + ", mCallSeqid:" + (((long) this.mCallSeqid) & 4294967295L) + ", mPlatform:" + this.mPlatform + ", mNet:" + this.mNet + ", mCallType:" + this.mCallType + ", mUVersion:" + this.mUVersion + ", appId:" + this.mAppId + ", mBuddyFlag:" + this.mBuddyFlag + ", mExternInfo:" + this.mExternInfo.size() + ", mMediaFeatureMask:" + this.mMediaFeatureMask;
    }

    public int size() {
        // 34 = 2+2 (height, width) + 4+4+4 (decoderCfg, callReason, callSeqid) + 1+1+1 + 4
        // (uVersion) + 1 (initCallType) + 4 (appId) + 2 (buddyFlag) + 4 (mediaFeatureMask).
        return IProtoHelper.calcMarshallSize(this.mExternInfo, byte[].class) + 34;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putShort(this.mHeight);
        out.putShort(this.mWidth);
        out.putInt(this.mDecoderCfg);
        out.putInt(this.mCallReason);
        out.putInt(this.mCallSeqid);
        out.put(this.mPlatform);
        out.put(this.mNet);
        out.put(this.mCallType);
        out.putInt(this.mUVersion);
        out.put(this.mInitCallType);
        out.putInt(this.mAppId);
        out.putShort(this.mBuddyFlag);
        // The extern map sits between mBuddyFlag and mMediaFeatureMask on the wire, so unmarshall
        // must read it in that position.
        IProtoHelper.marshall(out, this.mExternInfo, byte[].class);
        out.putInt(this.mMediaFeatureMask);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mHeight = in.getShort();
            this.mWidth = in.getShort();
            this.mDecoderCfg = in.getInt();
            this.mCallReason = in.getInt();
            this.mCallSeqid = in.getInt();
            this.mPlatform = in.get();
            this.mNet = in.get();
            this.mCallType = in.get();
            // Optional tail: if exactly 4 bytes follow mCallType, only mUVersion is read and every
            // later check finds nothing left.
            if (in.remaining() >= 4) {
                this.mUVersion = in.getInt();
            }
            if (in.remaining() >= 1) {
                this.mInitCallType = in.get();
            }
            // mAppId and mBuddyFlag are read together and only when at least 6 bytes remain.
            if (in.remaining() >= 6) {
                this.mAppId = in.getInt();
                this.mBuddyFlag = in.getShort();
            }
            // Any leftover byte triggers the map decode, which adds entries to the existing
            // mExternInfo.
            if (in.hasRemaining()) {
                IProtoHelper.unMarshall(in, this.mExternInfo, Integer.class, byte[].class);
            }
            if (in.hasRemaining()) {
                // If only 1 to 3 bytes remain here, getInt underflows and the whole call fails
                // with InvalidProtocolData.
                this.mMediaFeatureMask = in.getInt();
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
