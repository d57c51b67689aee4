/*
 * Decodes a sleep-ping reply into a map of short keys to short values. The wire format of the map
 * is left to IProtoHelper.unMarshall, and encoding throws.
 */
package com.yy.sdk.proto.sleep;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class PCS_IMSleepPingRes implements Marshallable {

    final static public int URI = 12055;

    /**
     * The map is created once per object and is never reassigned; unmarshall passes this same
     * instance to the helper.
     */
    public HashMap<Short, Short> data = new HashMap<Short, Short>();

    @Override
    public int size() {

        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {

        throw new UnsupportedOperationException();
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {

        IProtoHelper.unMarshall(in, data, Short.class, Short.class);
    }
}
