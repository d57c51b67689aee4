/*
 * Incoming-only message with URI 1224. unmarshall() fills the fields from a buffer, while size()
 * and marshall() throw UnsupportedOperationException. The fields are read in a fixed order: a
 * short result code, four ints, a byte-array cookie, two int timestamps, then two IpInfo lists
 * decoded by IProtoHelper.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PJoinChannelRes implements Marshallable {
    public static final int mUri = 1224;
    public byte[] mCookie;
    /**
     * Both lists start empty and non-null, so toString() can call size() on them even before
     * unmarshall() has run.
     */
    public List<IpInfo> mMediaProxyInfo = new ArrayList();
    public int mReqId;
    public short mResCode;
    public int mSid;
    public int mSidTimestamp;
    public int mSrcId;
    public int mTimestamp;
    public int mUid;
    public List<IpInfo> mVideoProxyInfo = new ArrayList();

    public String toString() {
        String result = "";
        // Masking with 4294967295L widens the ids as unsigned values, so an mSrcId of -1 prints as
        // 4294967295. A null cookie prints as length 0.
        result = ((((((((result + "mResCode:" + this.mResCode) + " mReqid:" + this.mReqId) + " mSrcId:" + (((long) this.mSrcId) & 4294967295L)) + " mUid:" + (((long) this.mUid) & 4294967295L)) + " mCookie.len:" + (this.mCookie == null ? 0 : this.mCookie.length)) + " mTimestamp:" + this.mTimestamp) + " mSidTimestamp:" + this.mSidTimestamp) + " mMediaProxyInfo.len:" + this.mMediaProxyInfo.size());
        for (IpInfo one : this.mMediaProxyInfo) {
            result = result + one.toString();
        }
        result = result + "\n";
        result = result + " mVideoProxyInfo.len:" + this.mVideoProxyInfo.size();
        for (IpInfo one : this.mVideoProxyInfo) {
            result = result + one.toString();
        }
        return result;
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mResCode = in.getShort();
            this.mReqId = in.getInt();
            this.mSrcId = in.getInt();
            this.mSid = in.getInt();
            this.mUid = in.getInt();
            // The cookie's length varies, so the offsets of the timestamps and lists read after it
            // depend on it.
            this.mCookie = IProtoHelper.unMarshallByteArray(in);
            this.mTimestamp = in.getInt();
            this.mSidTimestamp = in.getInt();
            IProtoHelper.unMarshall(in, this.mMediaProxyInfo, IpInfo.class);
            IProtoHelper.unMarshall(in, this.mVideoProxyInfo, IpInfo.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
