/*
 * Outgoing click-count statistic message under URI 0x4C8. size and marshall walk the fields in one
 * fixed order and must agree byte for byte. unmarshall is unsupported because the message is only
 * sent.
 */
package com.yy.sdk.stat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PClickCountStats implements Marshallable {
    public static int URI = 0x4C8;

    public int mAppId;
    public int mUid;
    public int mSeqId;
    public short mClickCount;
    public short mEventId;
    public int mParam0;
    public String mParam1;
    public int mFlag;
    public int mClientVersion;
    public String mChannel;

    @Override
    public int size() {
        // The fixed part is 4+4+4+2+2+4+4+4 = 28 bytes, and the two strings add whatever
        // IProtoHelper reports for their encoding.
        int size = 0;
        size += 4; // mAppId
        size += 4; // mUid
        size += 4; // mSeqId
        size += 2; // mClickCount
        size += 2; // mEventId
        size += 4; // mParam0
        size += IProtoHelper.calcMarshallSize(mParam1); // mParam1
        size += 4; // mFlag
        size += 4; // mClientVersion
        size += IProtoHelper.calcMarshallSize(mChannel); // mChannel
        return size;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // This order must match size(): the two shorts sit between mSeqId and mParam0, and mParam1
        // sits between mParam0 and mFlag.
        out.putInt(mAppId);
        out.putInt(mUid);
        out.putInt(mSeqId);
        out.putShort(mClickCount);
        out.putShort(mEventId);
        out.putInt(mParam0);
        IProtoHelper.marshall(out, mParam1);
        out.putInt(mFlag);
        out.putInt(mClientVersion);
        IProtoHelper.marshall(out, mChannel);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "PClickCountStats [mAppId=" + mAppId + ", mUid=" + mUid + ", mSeqId=" + mSeqId + ", mClickCount="
                + mClickCount + ", mEventId=" + mEventId + ", mParam0=" + mParam0 + ", mParam1=" + mParam1
                + ", mFlag=" + mFlag + ", mClientVersion=" + mClientVersion + ", mChannel=" + mChannel + "]";
    }
}
