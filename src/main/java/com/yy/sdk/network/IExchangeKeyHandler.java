package com.yy.sdk.network;

import java.nio.ByteBuffer;

public interface IExchangeKeyHandler {

    /** encrypt data */
    ByteBuffer encrypt(ByteBuffer buf);

    /** decrypt data */
    boolean decrypt(ByteBuffer buf);

    /** return server exchange key */
    ByteBuffer getRC4Key();

    /** read rc4 key from server */
    boolean readRC4Key(ByteBuffer buf);
}
