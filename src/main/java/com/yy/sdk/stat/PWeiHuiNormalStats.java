/*
 * Wraps an opaque payload, with a uri and a sequence id, as one outgoing message under URI
 * 0x7dec8. The fields are package-private, so same-package code fills them before marshall, and
 * decoding is unsupported.
 */
package com.yy.sdk.stat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PWeiHuiNormalStats implements Marshallable {
    public static int URI = 0x7dec8;
    /**
     * This instance uri is what goes on the wire; it is independent of the static URI above.
     */
    int uri;
    int seqId;
    byte[] payload;

    public int size() {
        int size = 0;
        size += 4; // uri
        size += 4; // seqId
        size += IProtoHelper.calcMarshallSize(payload);
        return size;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(uri);
        out.putInt(seqId);
        IProtoHelper.marshall(out, payload);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("uri("+uri+")");
        sb.append("seqId("+seqId+")");
        // A null payload is reported as size 0 instead of throwing.
        sb.append("payload size("+(payload==null?0:payload.length)+")");
        return sb.toString();
    }
}
