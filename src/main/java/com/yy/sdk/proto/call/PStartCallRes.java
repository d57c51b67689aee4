/*
 * Encodes and decodes the answer to a call start: source uid, sid, an accept byte, then an info
 * string and an optional PeerInfo. size and marshall require mPeerInfo to be set, while unmarshall
 * creates a fresh PeerInfo before reading.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PStartCallRes implements Marshallable {
    public static final int mUri = 6600;
    public boolean mAccept;
    public String mOtherInfo;
    public PeerInfo mPeerInfo;
    public int mSid;
    public int mSrcUid;

    public int size() {
        // 11 fixed bytes: two ints, the accept byte and a 2-byte zero that unmarshall reads as
        // mOtherInfo.
        return ((((0 + 4) + 4) + 1) + 2) + this.mPeerInfo.size();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mSid);
        if (this.mAccept) {
            out.put((byte) 1);
        } else {
            out.put((byte) 0);
        }
        out.putShort((short) 0);
        return this.mPeerInfo.marshall(out);
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        boolean accept = true;
        try {
            this.mSrcUid = in.getInt();
            this.mSid = in.getInt();
            this.mPeerInfo = new PeerInfo();
            // Only the byte 1 means accepted; 0 or any other value yields false.
            if (in.get() != (byte) 1) {
                accept = false;
            }
            this.mAccept = accept;
            if (in.remaining() > 0) {
                this.mOtherInfo = IProtoHelper.unMarshallShortString(in);
            }
            if (in.remaining() > 0) {
                this.mPeerInfo.unmarshall(in);
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
