/*
 * Connection contract: reports connection state, sends buffers, registers or unregisters per-URI
 * data handlers, and cancels a pending send.
 */
package com.yy.sdk.protocol;

import java.nio.ByteBuffer;

public interface DataSource {
	boolean isConnected();
	
	void send(ByteBuffer msg);
	void ensureSend(ByteBuffer msg, int resUri);
	void ensureSend(ByteBuffer msg, int resUri, int seq);

	void regUriHandler(int uri, UriDataHandler h);
	void unregUriHandler(int uri, UriDataHandler h);

	void removeSend(int uri, int seq);
}
