/*
 * Outbound request carrying a uid list and a list of column names. marshall() writes myUid, appId
 * and seqId, then the two lists. Decoding always throws.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_AppGetUserInfoReq implements Marshallable {
    public static final int URI = 518685;
    public int appId;
    public int myUid;
    public int seqId;
    public List<Integer> uids = new ArrayList();
    public ArrayList<String> userInfoColumns = new ArrayList();

    public int size() {
        // Must match marshall: 12 bytes of ints plus the two lists. Adding a field means updating
        // both methods.
        return (((IProtoHelper.calcMarshallSize(this.uids, Integer.class) + 4) + 4) + 4) + IProtoHelper.calcMarshallSize(this.userInfoColumns, String.class);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.myUid);
        out.putInt(this.appId);
        out.putInt(this.seqId);
        IProtoHelper.marshall(out, this.uids, Integer.class);
        IProtoHelper.marshall(out, this.userInfoColumns, String.class);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }
}
