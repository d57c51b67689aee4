/*
 * Callback registered per URI through DataSource.regUriHandler to receive incoming data.
 */
package com.yy.sdk.protocol;

import java.nio.ByteBuffer;

public interface UriDataHandler {
    void onData(int uri, ByteBuffer data, boolean orderedStream);
}
