/*
 * Callback contract the selector loop uses to reach a channel and dispatch connect and read
 * readiness.
 */
package com.yy.sdk.network;

import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;

interface NIORunnable {
    InetSocketAddress address();
    SelectableChannel channel();
    boolean onConnected();
    void onRead();
    
    final static int MAX_PKT_SIZE = 1034;
}
