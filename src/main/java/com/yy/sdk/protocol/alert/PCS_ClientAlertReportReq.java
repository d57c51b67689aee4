/*
 * Builds the outbound alert report: appId, uid and seqId, then the list of EventInfo records, a
 * platform byte and a version string. size() adds up the same pieces that marshall() writes, and
 * unmarshall() always throws.
 */
package com.yy.sdk.protocol.alert;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_ClientAlertReportReq implements Marshallable {
    public static final int URI = 533533;
    public int seqId;
    public int appId;
    public int uid;
    public List<EventInfo> mEventInfo = new ArrayList<>();
    public byte platform;
    public String version;

    @Override
    public int size() {
        // The event list size, plus three 4-byte ints, one byte for platform and the helper size
        // of the version string.
        return IProtoHelper.calcMarshallSize(mEventInfo, EventInfo.class) + 4 + 4 + 4 + 1 + IProtoHelper.calcMarshallSize(version);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(appId);
        out.putInt(uid);
        out.putInt(seqId);
        IProtoHelper.marshall(out, mEventInfo, EventInfo.class);
        out.put(platform);
        IProtoHelper.marshall(out, version);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        // The 32-bit mask prints uid as unsigned, so a uid of -1 shows as 4294967295.
        return "PCS_ClientAlertReportReq : appId = " + appId + ", uid = " + (((long) uid) & 4294967295L) + ", seq = " + seqId + ", mEventInfo.size = " + mEventInfo.size();
    }
}
