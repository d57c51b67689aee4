/*
 * Implements a non-blocking TCP connection driven by NIORunner. connect registers for connect
 * readiness, and onConnected finishes the connection and then either starts a key exchange or
 * reports the link as connected. onRead feeds received bytes into whichever stage mStatus names,
 * and the status moves from CONN_INIT through CONN_CONNECTING, optionally CONN_EXCHANGE_KEY, to
 * CONN_RECV_DATA, with close setting CONN_CLOSE. A delayed task on a Handler fails the connection
 * if the data stage is not reached in time. Received bytes are decrypted when a key handler exists
 * and reassembled into whole packets, whose lengths are peeked from the buffered bytes, before
 * they reach the link handler.
 */
package com.yy.sdk.network;

import android.os.Handler;
import android.os.SystemClock;

import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class TCPChannel extends AbstractChannel implements NIORunnable
{
    private SocketChannel mChannel;
    /**
     * Receives each socket read. After flip it is handed to doRead, and the onExchangeKey and
     * asmProto paths clear it for the next read.
     */
    private ByteBuffer mReadBuf;
    private Handler mHandler;
    
    private int mStatus;
    
    
    // variables of recv data
    private byte[] mBytesBuf;
    /**
     * Accumulates stream bytes in write mode, so its position is the count of bytes not yet
     * delivered. It is replaced by a larger buffer when a chunk would not fit.
     */
    private ByteBuffer mProtoBuf;
    /**
     * Reused for the key reply and for each delivered packet, so its contents last only until the
     * next one is handled.
     */
    private ByteBuffer mOutBuf;

    
    // timer to avoid connect time out
    private Runnable mConnectTimeTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Any status below CONN_RECV_DATA (init, connecting, key exchange) is a timeout.
            // CONN_CLOSE is higher, so a timer that fires after close does nothing.
            if (mStatus < CONN_RECV_DATA) {
                Log.w("lorlator-network", "TCP connecting timeout " + mSockAddr);
                onError();
            }
        }
    };
    private final int kConnTimeout;
    private final int kReadTimeout;
    
    public TCPChannel(InetSocketAddress addr, ILinkHandler linkHandler, IExchangeKeyHandler exchangeKeyHandler)
    {
        super(addr, linkHandler, exchangeKeyHandler);

        // allocate buffer
        mReadBuf = ByteBuffer.allocate(MAX_PKT_SIZE);
        mStatus = CONN_INIT;
        
        // allocate receive buffers
        mBytesBuf = new byte[MAX_PKT_SIZE * 2];
        mProtoBuf = ByteBuffer.allocate(MAX_PKT_SIZE * 2);
        mOutBuf = ByteBuffer.allocate(MAX_PKT_SIZE);
        
        // kConnTimeout bounds the whole connect attempt. kReadTimeout serves both as the socket
        // read timeout and as the timer for the key-exchange reply.
        kConnTimeout = YYTimeouts.TCP_CONN_TIMEOUT;
        kReadTimeout = YYTimeouts.IP_READ_TIMEOUT;
    }

    /**
     * Removes any pending timeout task before posting, so at most one task is queued per channel
     * and each call restarts the countdown.
     */
    private void startConnectTimer(long timeout) {
        if (mHandler == null) {
            mHandler = Daemon.handler();
        }
        mHandler.removeCallbacks(mConnectTimeTask);
        mHandler.postDelayed(mConnectTimeTask, timeout);
    }

    private void stopConnectTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mConnectTimeTask);
        }
    }
    
    
    @Override
    public boolean connect()
    {
        boolean success = false;
        
        Log.i("lorlator-network", "TCP Connecting to: " + mSockAddr.toString() + " connId = " + mConnId);
        // The timer starts before the socket opens, so setup and the non-blocking connect both
        // count against the timeout.
        startConnectTimer(kConnTimeout);
        long start = SystemClock.elapsedRealtime();
        try
        {
            mChannel = SocketChannel.open();
            mChannel.configureBlocking(false);
            mChannel.socket().setSoTimeout(kReadTimeout);
            mChannel.socket().setTcpNoDelay(true);
            // A non-blocking connect usually returns before the handshake completes. The selector
            // reports completion, and onConnected handles it.
            mChannel.connect(mSockAddr);
            mStatus = CONN_CONNECTING;
            NIORunner.getInstance().add(this, SelectionKey.OP_CONNECT);
            success = true;
        }
        catch (Exception e)
        {
            // Any failure stops the timer and runs onError, which closes the channel and notifies
            // the link handler, and connect returns false.
            int delay = (int) (SystemClock.elapsedRealtime() - start);
            Log.e("lorlator-network", "TCP Connect to "  + mSockAddr.toString() + " Failed, time use " + delay);
            stopConnectTimer();
            onError();
            success = false;
        } catch (AssertionError e) {
            int delay = (int) (SystemClock.elapsedRealtime() - start);
            Log.e("lorlator-network", "TCP Connect to "  + mSockAddr.toString() + " Failed, time use " + delay);
            stopConnectTimer();
            onError();
            success = false;
        }
        return success;
    }

    @Override
    public boolean onConnected()
    {
        // The result tells the runner whether to switch to read interest. It is true after a plain
        // connect or once the key request is sent, and false while finishConnect is still pending
        // (keeping OP_CONNECT) or after an error.
        boolean result = false;
        
        try
        {
            if( !mChannel.isConnectionPending() ) {
                // should never happen
                Log.e("lorlator-network", "TCP is not in connection pending state.");
                stopConnectTimer();
                onError();
            }
            else if (!mChannel.finishConnect())
            {
                Log.e("lorlator-network", "TCP still connecting..." + mSockAddr.toString() + " connId = " + mConnId);
            }
            else
            {
                Log.i("lorlator-network", "TCP Connected to: " + mSockAddr.toString() + " connId = " + mConnId);
                stopConnectTimer();

                if (null != mExchangeKeyHandler)
                {
                    // exchange rc4 key with server
                    ByteBuffer reqBuf = mExchangeKeyHandler.getRC4Key();
                    if (reqBuf == null) {
                         Log.e("lorlator-network", "getRC4Key failed connId = " + mConnId);
                         onError();
                         return false;
                    }

                    // In CONN_EXCHANGE_KEY incoming bytes go to onExchangeKey. The timer restarts
                    // with the read timeout to bound the wait for the server's reply.
                    mStatus = CONN_EXCHANGE_KEY;
                    startConnectTimer(kReadTimeout);
                    doSend(reqBuf);
                    return true;
                }

                // Without a key handler the channel goes straight to the data stage.
                mStatus = CONN_RECV_DATA;

                if (mLinkHandler != null)
                {
                    mLinkHandler.onConnected();
                }

                result = true;
            }
        }
        catch (IOException e)
        {
            Log.e("lorlator-network", "onConnected exception " + " connId = " + mConnId, e);
            stopConnectTimer();
            onError();
        } catch (NoConnectionPendingException e) {
            Log.e("lorlator-network", "onConnected exception " + " connId = " + mConnId, e);
            stopConnectTimer();
            onError();
        }
        catch (NullPointerException e)
        {
            // channel already closed
        }

        return result;
    }

    @Override
    public void onRead()
    {
        // mChannel is null after close, so a read event for a closed channel is only logged.
        if( mChannel == null){
            Log.e("lorlator-network", "trying to read null channel " + mSockAddr + " connId = " + mConnId);
            return;
        }
        try{
            int readLen = mChannel.read(mReadBuf);
            // -1 means the peer closed its side; 0 is treated the same, and both close the channel
            // through onError.
            if (readLen <= 0)
            {
                Log.e("lorlator-network", "readLen : " + readLen + ", generally it mean server has closed the connection conn:" + mSockAddr);
                onError();
            }
            else{
                // flip lets doRead see exactly the readLen bytes just read.
                mReadBuf.flip();
                doRead();
            }
        }catch(IOException e){
            Log.e("lorlator-network", "onRead exception, " + mSockAddr, e);
            onError();
        } 
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

    }
    
    /**
     * In CONN_EXCHANGE_KEY the raw chunk is the key reply. In CONN_RECV_DATA it is decrypted in
     * place when a key handler exists and then assembled, and in any other status it is only
     * logged.
     */
    private void doRead()
    {
        // decrypt data
        if (mStatus == CONN_EXCHANGE_KEY) {
            onExchangeKey(mReadBuf);
        } else if (mStatus == CONN_RECV_DATA) {
            if( mExchangeKeyHandler != null ){
                mExchangeKeyHandler.decrypt(mReadBuf);
            }
            asmProto( mReadBuf );
        }
        else
        {
            Log.w("lorlator-network", "recv data in invalid conn");
        }
    }

    @Override
    public SelectableChannel channel() {
        return mChannel;
    }
    
    @Override
    public void close(){
    	// Later calls do nothing once the status is CONN_CLOSE. The channel is closed through
    	// NIORunner so its key is cancelled under the guard, then nulled so later reads and sends
    	// find no channel.
    	if(mStatus != CONN_CLOSE)
    	{
                Log.i("lorlator-network", "close TCP channel " + mSockAddr + " connId = " + mConnId);
    		if (mChannel != null)
    	    {
    	    	NIORunner.getInstance().close(mChannel);
    	        mChannel = null;
    	    }
    	    stopConnectTimer();
    	    mStatus = CONN_CLOSE;
    	}
    }
    
    /**
     * Closing comes first, so by the time the link handler hears of the error the channel is
     * closed and its timer stopped.
     */
    public void onError(){
            Log.e("lorlator-network", "error happes " + mSockAddr + " connId = " + mConnId);
    	    
    	    close();
    	    
    	    if( mLinkHandler != null ){
    	        mLinkHandler.onError();
    	    }
    }
    
    @Override
    public boolean sendData(ByteBuffer data)
    {
        // True only when at least one byte was written.
        return doSend( data ) > 0;
    }
    
    /**
     * Returns -2 for a null buffer, -1 when no connected channel exists, 0 when encryption yields
     * null, and otherwise the total bytes written. If a write throws, onError runs and the count
     * accumulated so far is returned.
     */
    private int doSend( ByteBuffer buf ) {
        int ret = -1;
        if( buf == null ){
            return -2;
        }

        try
        {
            if (mChannel != null && mChannel.isConnected())
            {
                // encrypt data
                ByteBuffer data = buf;
                if (mExchangeKeyHandler != null) {
                    data = mExchangeKeyHandler.encrypt(buf);
                }
                if (data != null) {
                    ret = 0;
                    do {
                        // Writes repeat until the buffer is drained, because a non-blocking write
                        // may take only part of it per call.
                        ret += mChannel.write(data);
                    } while (data.hasRemaining());
                } else {
                    Log.e("lorlator-network", "doSend crypt failed");
                    ret = 0;
                }
            }
            else
            {
                Log.e("lorlator-network", "trying to write null or not connected channel " + mSockAddr + " connId = " + mConnId);
            }
        }catch(IOException e){
            Log.e("lorlator-network", "doSend exception, " + mSockAddr, e);
            onError();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * Copies the reply into mOutBuf, growing it when its limit is smaller than the chunk, and
     * clears buf for the next read. If readRC4Key accepts the copy, the channel enters the data
     * stage, the timer stops and the link handler gets onConnected; otherwise the channel fails.
     */
    private void onExchangeKey(ByteBuffer buf) {
        // read rc4 key
        if (mOutBuf.limit() < buf.limit()) {
            mOutBuf = ByteBuffer.allocate(buf.limit());
        }
        mOutBuf.clear();
        mOutBuf.put(buf);
        mOutBuf.flip();
        buf.clear();
        if (mExchangeKeyHandler != null && mExchangeKeyHandler.readRC4Key(mOutBuf)) {
            mStatus = CONN_RECV_DATA;
            stopConnectTimer();
            if (mLinkHandler != null) {
                mLinkHandler.onConnected();
            }
        }
        else
        {
            Log.e("lorlator-network", "readRC4Key failed connId = " + mConnId);
            onError();
        }
    }
    
    /**
     * All received packets may not be whole ones.
     * We will assemble them in {@link #mProtoBuf}.
     * When the buffer has enough data, {@link ILinkHandler#onData(ByteBuffer)} will be called.
     * @param buf
     */
    private void asmProto(ByteBuffer buf) {
        // If the space after position is smaller than the chunk, a buffer of exactly position plus
        // chunk length replaces it, holding the old bytes. Example: capacity 2068, position 2000
        // and a chunk of 100 give left 68, so a 2100-byte buffer is allocated.
        int left = mProtoBuf.capacity() - mProtoBuf.position();
        if( left < buf.limit() ){
            ByteBuffer nbuf = ByteBuffer.allocate( mProtoBuf.position() + buf.limit() );
            mProtoBuf.flip();
            nbuf.put(mProtoBuf);
            mProtoBuf = nbuf;
        }
        mProtoBuf.put(buf);
        buf.clear();

        // do assemble
        mProtoBuf.order(ByteOrder.LITTLE_ENDIAN);
        // Each pass delivers one whole packet once at least four bytes are buffered. Example: with
        // 10 bytes buffered and a length of 6, six bytes go out, compact leaves 4 at the front
        // with position 4, and the loop peeks again.
        while( mProtoBuf.position() >= 4 ){
            int mProtoLen = IProtoHelper.peekLength(mProtoBuf);
            // A length of zero or less could never be consumed, so the buffered bytes are dropped
            // and the connection fails.
            if( mProtoLen <= 0 ){
                Log.e("lorlator-network", "invalid proto length " + mProtoLen + " connId = " + mConnId);
                mProtoBuf.clear();
                onError();
                return;
            }
            // Bytes short of a whole packet stay buffered until the next read.
            if( mProtoBuf.position() < mProtoLen ){
                break;
            }
            if( mBytesBuf.length < mProtoLen ){
                mBytesBuf = new byte[mProtoLen];
            }
            // flip, get and compact take exactly mProtoLen bytes off the front and return the
            // buffer to write mode with the remainder kept.
            mProtoBuf.flip();
            mProtoBuf.get(mBytesBuf, 0, mProtoLen);
            mProtoBuf.compact();
            if(mOutBuf.capacity() < mProtoLen){
                mOutBuf = ByteBuffer.allocate(mProtoLen);
            }
            mOutBuf.clear();
            mOutBuf.put(mBytesBuf, 0, mProtoLen);
            mOutBuf.flip();
            // The next packet overwrites the same mOutBuf, so its contents are valid only during
            // onData.
            if (mLinkHandler != null) {
                mLinkHandler.onData(mOutBuf);
            }
        }
    }

}
