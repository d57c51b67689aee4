/*
 * Decodes a reply made of four 32-bit identifiers and then two lists of IpInfo entries, one for
 * media proxies and one for video proxies. The class only receives: size and marshall throw
 * UnsupportedOperationException, so an instance can be filled by unmarshall but never encoded.
 * toString prints the identifiers as unsigned values and then lists each proxy on its own line.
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

public class PReGetMediaServerRes implements Marshallable {
    public static final int mUri = 0x16c8;

    public List<IpInfo> mMediaProxyInfo = new ArrayList();
    public int mReqId;
    public int mSid;
    public int mSrcId;
    public int mUid;
    public List<IpInfo> mVideoProxyInfo = new ArrayList();

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the fields in wire order: request id, source id, sid, uid, then the media list before
     * the video list. A buffer that runs short at any point is rethrown as InvalidProtocolData.
     */
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mReqId = in.getInt();
            this.mSrcId = in.getInt();
            this.mSid = in.getInt();
            this.mUid = in.getInt();
            IProtoHelper.unMarshall(in, this.mMediaProxyInfo, IpInfo.class);
            IProtoHelper.unMarshall(in, this.mVideoProxyInfo, IpInfo.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        String ret = "";
        // Masking with 4294967295L prints the int as unsigned, so an mReqId of -1 appears as
        // 4294967295; [MS] and [VS] below tag media and video entries.
        String ret2 = ret + "mReqId:" + (((long) this.mReqId) & 4294967295L);
        ret2 = (ret2 + "mSrcId:" + (((long) this.mSrcId) & 4294967295L)) + "mSid:" + (((long) this.mSid) & 4294967295L);
        ret2 = (ret2 + "mUid:" + (4294967295L & ((long) this.mUid))) + " mMediaProxyInfo size:" + this.mMediaProxyInfo.size();
        ret2 = (ret2 + " mVideoProxyInfo size:" + this.mVideoProxyInfo.size()) + "\n";
        for (IpInfo ip : this.mMediaProxyInfo) {
            ret2 = (ret2 + "[MS]" + ip.toString()) + "\n";
        }
        for (IpInfo ip2 : this.mVideoProxyInfo) {
            ret2 = (ret2 + "[VS]" + ip2.toString()) + "\n";
        }
        return ret2;
    }
}
