/*
 * Holds the fixed 20-byte forwarding header that the forward messages place before their payload,
 * written and read as five ints in the order flag, sender, receiver, sequence, suffix. The two
 * setters pack small type codes into separate nibbles of mFlag, so they can be called in either
 * order without disturbing each other.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CImForwardInfo implements Marshallable {

    public static final int ENUM_FRONT_NONE = -1;
    public static final int ENUM_FRONT_TCP = 1;
    public static final int ENUM_FRONT_UDP = 2;
    public static final int ENUM_FRONT_MUL_UDP1 = 3;
    public static final int ENUM_FRONT_MUL_UDP2 = 4;
    public static final int ENUM_FRONT_MULTI_TCP_UDP1 = 5;

    public int mFlag;
    public int mSenderUid;
    public int mToUid;
    public int mSeqId;
    public int mSuffixId;

    /**
     * Replaces only bits 0-3 and keeps the rest; with mFlag 0x30, SetUpType(2) gives 0x32, and a
     * type above 15 is cut to its low four bits.
     */
    public void SetUpType(int type) {
        mFlag &= (~0x0F);
        mFlag |= (type & 0x0F);
    }

    public void SetForwardType(int type) {
        mFlag &= (~0xF0);
        mFlag |= ((type << 4) & 0xF0);
    }

    @Override
    public int size() {
        return 20;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(mFlag);
        out.putInt(mSenderUid);
        out.putInt(mToUid);
        out.putInt(mSeqId);
        out.putInt(mSuffixId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            mFlag = in.getInt();
            mSenderUid = in.getInt();
            mToUid = in.getInt();
            mSeqId = in.getInt();
            mSuffixId = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
