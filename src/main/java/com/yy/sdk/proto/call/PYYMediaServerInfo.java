/*
 * Holds one media server entry that travels both in the binary protocol and through Android
 * Parcels, and the Parcel path reuses the binary encoding. writeToParcel sizes a byte array with
 * size(), fills it with marshall and writes it as one byte array. readFromParcel reads that array
 * back and runs unmarshall over it. The wire order is three ints (mSrcId, mPipUid, mTimestamp),
 * then the cookie, then the media proxy list and then the video proxy list, and size(), marshall
 * and unmarshall must all keep this same order.
 */
package com.yy.sdk.proto.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PYYMediaServerInfo implements Marshallable, Parcelable {
    /**
     * Android rebuilds instances from a Parcel through this creator, which hands the Parcel to the
     * private constructor.
     */
    public static final Creator<PYYMediaServerInfo> CREATOR = new ParcelCreator();
    public byte[] mCookie;
    /**
     * Both proxy lists start non-null because unmarshall passes them to IProtoHelper to be filled
     * in place rather than assigning new lists.
     */
    public List<IpInfo> mMediaProxyInfo = new ArrayList();
    public int mPipUid;
    public int mSrcId;
    public int mTimestamp;
    public List<IpInfo> mVideoProxyInfo = new ArrayList();

    static class ParcelCreator implements Creator<PYYMediaServerInfo> {
        ParcelCreator() {
        }

        public PYYMediaServerInfo createFromParcel(Parcel source) {
            return new PYYMediaServerInfo(source);
        }

        public PYYMediaServerInfo[] newArray(int size) {
            return new PYYMediaServerInfo[size];
        }
    }

    public PYYMediaServerInfo() {
    }

    /**
     * If the byte array is malformed, readFromParcel only logs, so the object can come back partly
     * filled.
     */
    private PYYMediaServerInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * A null cookie or a null list is reported as length 0, and each list's entries are appended
     * followed by a newline.
     */
    public String toString() {
        int i;
        String ret = "";
        ret = (ret + "mSrcId:" + this.mSrcId) + " mPipUid:" + this.mPipUid;
        ret = ret + " mTimestamp:" + this.mTimestamp;
        ret = ret + " mCookie.len:" + (this.mCookie == null ? 0 : this.mCookie.length);
        String str = ret + " mMediaProxyInfo.len:" + (this.mMediaProxyInfo == null ? 0 : this.mMediaProxyInfo.size()) + " ";
        if (this.mMediaProxyInfo != null) {
            for (IpInfo item : this.mMediaProxyInfo) {
                str = str + item.toString();
            }
            str = str + "\n";
        }
        ret = str + " mVideoProxyInfo.len:";
        if (this.mVideoProxyInfo == null) {
            i = 0;
        } else {
            i = this.mVideoProxyInfo.size();
        }
        ret = ret + i;
        if (this.mVideoProxyInfo != null) {
            for (IpInfo item2 : this.mVideoProxyInfo) {
                ret = ret + item2.toString();
            }
            ret = ret + "\n";
        }
        return ret;
    }

    public int size() {
        // The 12 covers the three 4-byte ints; the helper adds the encoded sizes of the cookie and
        // of both lists.
        return ((IProtoHelper.calcMarshallSize(this.mCookie) + 12) + IProtoHelper.calcMarshallSize(this.mMediaProxyInfo, IpInfo.class)) + IProtoHelper.calcMarshallSize(this.mVideoProxyInfo, IpInfo.class);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcId);
        out.putInt(this.mPipUid);
        out.putInt(this.mTimestamp);
        IProtoHelper.marshall(out, this.mCookie);
        // The inner call writes the media list first, and its returned buffer then receives the
        // video list.
        return IProtoHelper.marshall(IProtoHelper.marshall(out, this.mMediaProxyInfo, IpInfo.class), this.mVideoProxyInfo, IpInfo.class);
    }

    /**
     * A buffer that is too short raises BufferUnderflowException, which is rethrown as
     * InvalidProtocolData; fields read before the failure keep their new values.
     */
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mSrcId = in.getInt();
            this.mPipUid = in.getInt();
            this.mTimestamp = in.getInt();
            this.mCookie = IProtoHelper.unMarshallByteArray(in);
            IProtoHelper.unMarshall(in, this.mMediaProxyInfo, IpInfo.class);
            IProtoHelper.unMarshall(in, this.mVideoProxyInfo, IpInfo.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The array is exactly size() bytes long, so size() and marshall must agree byte for byte
        // or the wrapped buffer overflows.
        byte[] tmp = new byte[size()];
        marshall(ByteBuffer.wrap(tmp));
        dest.writeByteArray(tmp);
    }

    public void readFromParcel(Parcel source) {
        byte[] tmp = source.createByteArray();
        try {
            unmarshall(ByteBuffer.wrap(tmp));
        } catch (InvalidProtocolData e) {
            // A parse failure is logged and not rethrown, so the Creator still returns an
            // instance.
            Log.w("lorlator-network", "parse from parcel failed", e);
        }
    }
}
