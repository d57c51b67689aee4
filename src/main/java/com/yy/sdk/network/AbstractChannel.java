/*
 * Base type for a network connection to one remote address. It holds the address, a link handler
 * that receives events, an optional key-exchange handler that encrypts and decrypts traffic, and a
 * per-process connection id. Subclasses supply connect, sendData and close, and the static factory
 * returns the TCP implementation.
 */
package com.yy.sdk.network;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractChannel
{
    // connect status
    protected static final int CONN_INIT          = 0;
    protected static final int CONN_CONNECTING    = 1;
    protected static final int CONN_EXCHANGE_KEY  = 2;
    protected static final int CONN_RECV_DATA     = 3;
    protected static final int CONN_CLOSE         = 4;
    
    /**
     * Assigned from the shared atomic counter in the constructor, so ids start at 1 and differ for
     * every channel created in the process, even across threads.
     */
    protected final int mConnId;
    
    /**
     * remote address
     */
    protected final InetSocketAddress mSockAddr;
    
    protected final ILinkHandler mLinkHandler;
    /**
     * exchanges the key and encrypts/decrypts data, can be null
     */
    protected final IExchangeKeyHandler mExchangeKeyHandler;
    
    private static final AtomicInteger globalConnId = new AtomicInteger(0);
    
    public AbstractChannel(InetSocketAddress addr, ILinkHandler handler, IExchangeKeyHandler exchangeKeyHandler)
    {
        mSockAddr = addr;
        mLinkHandler = handler;
        mExchangeKeyHandler = exchangeKeyHandler;
        mConnId = globalConnId.incrementAndGet();
    }
    
    public InetSocketAddress address()
    {
        return mSockAddr;
    }
    
    /**
     * create a tcp channel.
     */
    public static AbstractChannel createTCPChannel(
            InetSocketAddress addr,
            ILinkHandler linkHandler,
            IExchangeKeyHandler exchangeKeyHandler)
    {
        return new TCPChannel(addr, linkHandler, exchangeKeyHandler);
    }
    
    public abstract void close();
    public abstract boolean sendData(ByteBuffer data);
    public abstract boolean connect();
}
