/*
 * Carries one client event (type, error code, uri, description, payload and string extras) as an
 * outbound-only record. size() predicts the encoded length, marshall() writes it, and unmarshall()
 * always throws. PCS_ClientAlertReportReq marshalls a list of these.
 */
package com.yy.sdk.protocol.alert;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class EventInfo implements Marshallable {
    public int mEventType;
    public int mEventError;
    public int mUri;
    public String mEventDesc;
    public String mPayload;
    public Map<String, String> mExtra = new HashMap<>();

    @Override
    public int size() {
        // Three fixed 4-byte ints plus the helper-computed sizes of the two strings and the map.
        // The terms are summed in a different order than marshall writes them, which leaves the
        // total unchanged.
        return IProtoHelper.calcMarshallSize(mEventDesc) + 4 + 4 + 4 + IProtoHelper.calcMarshallSize(mPayload) + IProtoHelper.calcMarshallSize(mExtra, String.class);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // The byte layout is fixed by this call order, so reordering these writes changes the
        // format.
        out.putInt(mEventType);
        out.putInt(mEventError);
        out.putInt(mUri);
        IProtoHelper.marshall(out, mEventDesc);
        IProtoHelper.marshall(out, mPayload);
        IProtoHelper.marshall(out, mExtra, String.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return "EventInfo : mEventType = " + mEventType + ", mEventError = " + mEventError + ", mUri = " + mUri;
    }
}
