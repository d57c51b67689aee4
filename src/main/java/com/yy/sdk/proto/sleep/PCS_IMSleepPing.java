package com.yy.sdk.proto.sleep;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Send-only keep-alive; the body is a map with Short keys and values, as in the reply.
 */
public class PCS_IMSleepPing implements Marshallable {

    final static public int URI = 11799;

    public HashMap<Short, Short> data = new HashMap<Short, Short>();

    @Override
    public int size() {

        return IProtoHelper.calcMarshallSize(data, Short.class);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {

        return IProtoHelper.marshall(out, data, Short.class);
    }

    @Override
    public void unmarshall(ByteBuffer in) {

        throw new UnsupportedOperationException();
    }
}
