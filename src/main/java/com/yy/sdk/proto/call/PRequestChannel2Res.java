/*
 * Decodes the reply to a channel request: a fixed header of four ints and a media-server list,
 * then a chain of optional trailing fields. Each optional field is read only when enough bytes
 * remain, so a shorter message leaves the later fields at their defaults instead of failing. size
 * and marshall throw, so the class only receives. toString dumps every decoded field, with each
 * media server and each line phone on its own line.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class PRequestChannel2Res implements Marshallable {
    public static final int mUri = 4808;
    public ArrayList<String> mYYmeetLinePhones = new ArrayList();
    public int mPartnerDialBackCallSpType;
    public AttachInfo mAttachInfo = new AttachInfo();
    public String mBillId;
    public String mBlockMsg;
    public int mReqId;
    public Vector<PYYMediaServerInfo> mMsInfos = new Vector();
    public int mSid;
    public int mSidTimestamp;
    public int mSrcId;
    public short resCode;
    public byte mWaitSec;
    public int mVipAllocateRes;

    public int size() {
        throw new UnsupportedOperationException("unsupport size()");
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException("unsupport marshall()");
    }

    /**
     * An underflow in the mandatory header, or inside an optional field that is only partly
     * present, is rethrown as InvalidProtocolData.
     */
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mReqId = in.getInt();
            this.mSrcId = in.getInt();
            this.mSid = in.getInt();
            this.mSidTimestamp = in.getInt();
            IProtoHelper.unMarshall(in, this.mMsInfos, PYYMediaServerInfo.class);
            // The optional fields must stay in this order because each guard checks only what
            // remains. If the message ends right after resCode, mBillId stays null and mAttachInfo
            // keeps its freshly constructed state.
            if (in.remaining() >= 2) {
                this.resCode = in.getShort();
            }
            if (in.remaining() >= 2) {
                this.mBillId = IProtoHelper.unMarshallShortString(in);
            }
            // These guards need only one byte, so a field that starts but is cut short raises an
            // underflow rather than being skipped.
            if (in.remaining() > 0) {
                this.mAttachInfo.unmarshall(in);
            }
            if (in.remaining() > 0) {
                IProtoHelper.unMarshall(in, this.mYYmeetLinePhones, String.class);
            }
            if (in.remaining() > 0) {
                this.mBlockMsg = IProtoHelper.unMarshallShortString(in);
            }
            if (in.remaining() > 0) {
                this.mWaitSec = in.get();
            }
            // Both int fields need 4 full bytes. With 1 to 3 bytes left, each is left at 0.
            if (in.remaining() >= 4) {
                this.mPartnerDialBackCallSpType = in.getInt();
            }
            if (in.remaining() >= 4) {
                this.mVipAllocateRes = in.getInt();
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        String ret = "";
        String ret2 = ret + "mReqId:" + (((long) this.mReqId) & 4294967295L);
        ret2 = (ret2 + " mSrcId:" + (((long) this.mSrcId) & 4294967295L)) + " mSid:" + (((long) this.mSid) & 4294967295L);
        ret2 = (ret2 + " mSidTimestamp:" + this.mSidTimestamp) + " resCode:" + this.resCode;
        ret = (ret2 + " attach info:" + this.mAttachInfo) + " mMsInfos.len:" + (this.mMsInfos == null ? 0 : this.mMsInfos.size());
        ret = ret + " \n";
        if (this.mMsInfos != null) {
            for (int i2 = 0; i2 < this.mMsInfos.size(); i2++) {
                ret2 = (ret + "i:" + i2) + "\n";
                ret = ret2 + this.mMsInfos.get(i2).toString();
                ret = ret + " \n";
            }
        }
        ret = new StringBuilder(String.valueOf(ret)).append(" mYYmeetLinePhones.len:").append(this.mYYmeetLinePhones == null ? 0 : this.mYYmeetLinePhones.size()).toString();
        ret = ret + " \n";
        if (this.mYYmeetLinePhones != null) {
            for (int i3 = 0; i3 < this.mYYmeetLinePhones.size(); i3++) {
                ret2 = (ret + "i:" + i3) + "\n";
                ret = ret2 + ((String) this.mYYmeetLinePhones.get(i3));
                ret = ret + " \n";
            }
        }
        ret = (ret + " mBlockMsg:" + this.mBlockMsg) + " \n";
        ret = (ret + " mWaitSec:" + this.mWaitSec) + " \n";
        ret = (ret + " mPartnerDialBackCallIsp:" + this.mPartnerDialBackCallSpType) + " \n";
        // mVipAllocateRes is shown in hex, so a value of 255 prints as 0xff.
        return (ret + " mVipAllocateRes:0x" + Integer.toHexString(this.mVipAllocateRes)) + " \n";
    }
}
