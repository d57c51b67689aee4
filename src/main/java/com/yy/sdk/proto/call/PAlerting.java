/*
 * Message with URI 7112. marshall() always writes all ten fields, while unmarshall() requires only
 * the first six ints and accepts packets that stop before any of the trailing four.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PAlerting implements Marshallable {
    public static final int mUri = 7112;
    public int mDSrcId;
    public int mDecoderCfg;
    public int mMediaFeatureMask;
    public byte mNet;
    public int mPlatform;
    public int mRemoteRTT;
    public int mSSrcId;
    public int mSid;
    public int mSrcUid;
    public int mUVersion;

    public int size() {
        // 37 is nine ints (36) plus the one-byte mNet, which is the length marshall() writes.
        return 37;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mSid);
        out.putInt(this.mSSrcId);
        out.putInt(this.mDSrcId);
        out.putInt(this.mDecoderCfg);
        out.putInt(this.mPlatform);
        out.putInt(this.mUVersion);
        out.put(this.mNet);
        out.putInt(this.mRemoteRTT);
        out.putInt(this.mMediaFeatureMask);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mSrcUid = in.getInt();
            this.mSid = in.getInt();
            this.mSSrcId = in.getInt();
            this.mDSrcId = in.getInt();
            this.mDecoderCfg = in.getInt();
            this.mPlatform = in.getInt();
            // trailing fields are optional in shorter packets
            if (in.remaining() >= 4) {
                this.mUVersion = in.getInt();
            }
            if (in.remaining() >= 1) {
                this.mNet = in.get();
            }
            if (in.remaining() >= 4) {
                this.mRemoteRTT = in.getInt();
            }
            if (in.remaining() >= 4) {
                this.mMediaFeatureMask = in.getInt();
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
