package com.yy.sdk.network;

import java.nio.ByteBuffer;

/**
 * Receives a channel's events: connected (after the key exchange), error, and each whole packet.
 */
public interface ILinkHandler {

    void onConnected();

    void onError();

    void onData(ByteBuffer data);
}
