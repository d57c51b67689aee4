/*
 * Encodes and decodes the call-start message. Its layout is source and target uid, a version byte,
 * sid, a counted map from attender id to string, a timestamp, a media-server block, a flag, a
 * two-byte slot, a group id and an optional PeerInfo. Bit 0 of mVersion selects whether the
 * media-server block is a full PYYMediaServerInfo or a 4-byte placeholder, and size, marshall and
 * unmarshall all branch on that bit. Trailing fields are decoded only if bytes remain.
 */
package com.yy.sdk.proto.call;

import android.annotation.SuppressLint;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"UseSparseArrays"})
public class PStartCall implements Marshallable {
    public static final short REMOTE_IS_BUDDY_FLAG = (short) 1;
    public static final short REMOTE_IS_NOT_BUDDY_FLAG = (short) 0;
    public static final int mUri = 6088;
    public Map<Integer, String> mAttenderInfo;
    public short mFlag;
    public int mGid;
    public PYYMediaServerInfo mMsInfo = new PYYMediaServerInfo();
    public String mOtherInfo;
    public PeerInfo mPeerInfo;
    public int mSid;
    public int mSrcUid;
    public int mTarUid;
    public int mTimestamp;
    public byte mVersion;

    public int size() {
        int result;
        // 21 bytes cover srcUid, tarUid, the version byte, sid, the attender count and the
        // timestamp. Each map entry then adds 5 bytes (a 4-byte key plus one separator byte) plus
        // its encoded string.
        int len = ((((4 + 4) + 1) + 4) + 4) + 4;
        if (this.mAttenderInfo != null && this.mAttenderInfo.size() > 0) {
            for (int key : this.mAttenderInfo.keySet()) {
                int len2 = len + 5;
                len = len2 + IProtoHelper.calcMarshallSize(this.mAttenderInfo.get(Integer.valueOf(key)));
            }
        }
        // With bit 0 set and mMsInfo present, the block costs mMsInfo.size(); otherwise marshall
        // writes a single zero int, hence 4. For example, mVersion 3 uses the full block and
        // mVersion 2 the placeholder.
        if ((this.mVersion & 1) > 0) {
            if (this.mMsInfo == null) {
                result = 4;
            } else {
                result = this.mMsInfo.size();
            }
        } else {
            result = 4;
        }
        len = (((len + result) + 2) + 2) + 4;
        if (this.mPeerInfo != null) {
            len += this.mPeerInfo.size();
        }
        return len;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mTarUid);
        out.put(this.mVersion);
        out.putInt(this.mSid);
        if (this.mAttenderInfo == null || this.mAttenderInfo.isEmpty()) {
            out.putInt(0);
        } else {
            out.putInt(this.mAttenderInfo.size());
            for (int key : this.mAttenderInfo.keySet()) {
                out.putInt(key);
                // Each key is followed by the byte 61, which unmarshall reads back and discards.
                out.put((byte) 61);
                IProtoHelper.marshall(out, this.mAttenderInfo.get(Integer.valueOf(key)));
            }
        }
        out.putInt(this.mTimestamp);
        if ((this.mVersion & 1) <= 0 || this.mMsInfo == null) {
            out.putInt(0);
        } else {
            out = this.mMsInfo.marshall(out);
        }
        out.putShort(this.mFlag);
        // This 2-byte zero sits in the position that unmarshall reads as mOtherInfo.
        out.putShort((short) 0);
        out.putInt(this.mGid);
        return this.mPeerInfo == null ? out : this.mPeerInfo.marshall(out);
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mSrcUid = in.getInt();
            this.mTarUid = in.getInt();
            this.mVersion = in.get();
            this.mSid = in.getInt();
            // The map and PeerInfo are replaced on every decode, so a reused instance keeps no
            // earlier entries. mPeerInfo is non-null afterwards even when no peer bytes arrive.
            this.mAttenderInfo = new HashMap();
            this.mPeerInfo = new PeerInfo();
            int size = in.getInt();
            for (int i = 0; i < size; i++) {
                int key = in.getInt();
                in.get();
                this.mAttenderInfo.put(Integer.valueOf(key), IProtoHelper.unMarshallShortString(in));
            }
            this.mTimestamp = in.getInt();
            if ((this.mVersion & 1) > 0) {
                this.mMsInfo = new PYYMediaServerInfo();
                this.mMsInfo.unmarshall(in);
            } else {
                // Without bit 0 the 4-byte placeholder is consumed and dropped, and mMsInfo keeps
                // whatever it held before.
                in.getInt();
            }
            this.mFlag = in.getShort();
            if (in.remaining() > 0) {
                this.mOtherInfo = IProtoHelper.unMarshallShortString(in);
            }
            if (in.remaining() > 0) {
                this.mGid = in.getInt();
            }
            if (in.remaining() > 0) {
                this.mPeerInfo.unmarshall(in);
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        String ret2 = "" + "mSrcUid:" + this.mSrcUid;
        ret2 = (ret2 + " mTarUid:" + this.mTarUid) + " mVersion:" + this.mVersion;
        ret2 = (ret2 + " mSid:" + this.mSid) + " mAttenderInfo.len:";
        ret2 = ret2 + (this.mAttenderInfo == null ? 0 : this.mAttenderInfo.size());
        if (this.mMsInfo != null) {
            ret2 = ret2 + "\n mMsInfo.info:" + this.mMsInfo.toString();
        }
        if (this.mOtherInfo == null) {
            return ret2;
        }
        return ret2 + "\n mOtherInfo.info:" + this.mOtherInfo;
    }
}
