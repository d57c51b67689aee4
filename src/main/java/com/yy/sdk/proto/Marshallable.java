package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * A protocol message or field that writes itself to and reads itself from a little-endian buffer.
 */
public interface Marshallable {

    /** Bytes that marshall writes. */
    int size();

    ByteBuffer marshall(ByteBuffer out);

    void unmarshall(ByteBuffer in) throws InvalidProtocolData;
}
