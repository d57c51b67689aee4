/*
 * Runs one background thread that owns a single NIO selector and dispatches connect and read
 * readiness to NIORunnable attachments. The first add creates the thread and selector lazily, and
 * tryStop tears them down only when no channels remain registered. Threads that register or close
 * channels take mSelectorGuard and wake the selector. The loop briefly takes the same lock before
 * every select, so those callers finish their selector work before it blocks again.
 */
package com.yy.sdk.network;

import com.yy.sdk.util.Log;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class NIORunner implements Runnable {
    
    private final static NIORunner mNIORunner = new NIORunner();
    
    public static NIORunner getInstance(){
        return mNIORunner;
    }
    
    private volatile Thread mThread = null;
    private volatile boolean mRunning = false;
    /**
     * Select timeout in milliseconds; it bounds how long the loop takes to notice that mRunning
     * was cleared.
     */
    public final static int LOOP_INTERVAL  = 1000;
    /**
     * the guard to get mSelector variable change safety
     */
    private final ReentrantLock mSelectorGuard = new ReentrantLock();
    private volatile Selector mSelector = null;
    
    /**
     * Starts the loop only while mThread is null. If Selector.open fails, mThread stays null, so
     * the next add retries, and add then sees a null mSelector and returns.
     */
    private synchronized void ensureStart(){
        if(mThread == null){
            try {
                mSelector = Selector.open();
            } catch (Exception e) {
                Log.e("lorlator-network", "NIO selector.open", e);
                mRunning = false;
                return;
            }
            mThread = new Thread(this, "yymeet-NetLoop");
            Log.i("lorlator-network", "NIO selector thread starting...");
            mRunning = true;
            mThread.start();
        }
    }
    
    /**
     * Leaves the thread running and only logs while any key is still registered. Otherwise it
     * clears mRunning, interrupts and joins the loop thread, and then closes the selector, so the
     * selector is closed after run returns unless the join itself is interrupted.
     */
    public synchronized void tryStop(){
        if( mThread != null ){
            mSelectorGuard.lock();
            try{
                mSelector.wakeup();
                // check whether there are registered channels;
                if(!mSelector.keys().isEmpty()){
                    Log.w("lorlator-network", "NIO selector still running");
                    return;
                }
            }finally{
                mSelectorGuard.unlock();
            }
            
            mRunning = false;
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Log.w("lorlator-network", "join nio thread interrupted", e);
            }
            mThread = null;
            try {
                mSelector.close();
            } catch (IOException e) {
                Log.w("lorlator-network", "close selector failed", e);
            }
            mSelector = null;
        }
    }
    
    /**
     * Starts the loop if needed, then registers the runnable's channel for op with the runnable as
     * the key attachment. The wakeup under the guard pulls the loop out of select, and it cannot
     * re-enter select until the guard is released. A null channel is skipped without a log.
     */
    public void add(NIORunnable r, int op){
        ensureStart();
        if( r == null ){
            Log.e("lorlator-network", "null NIORunnable");
            return;
        }
        if( mSelector == null ){
            Log.e("lorlator-network", "mSelector is not started yet");
            return;
        }
        
        mSelectorGuard.lock();
        try{
            mSelector.wakeup();
            SelectableChannel channel = r.channel();
            if(channel != null){
                channel.register(mSelector, op, r);
            }
        } catch (ClosedChannelException e) {
            Log.w("lorlator-network", "nio channel closed", e);
        }
        finally{
            mSelectorGuard.unlock();
        }
    }
    
    /**
     * close a socket channel using {@link SocketChannel#close()},
     * holding the selector guard while the selector is running.
     * @param channel
     */
    public void close(SocketChannel channel){
        // With no selector the channel is simply closed. Otherwise it is closed under the guard
        // after waking the loop, so the loop is not inside select while the channel's key is being
        // cancelled.
        try{
            if( mSelector == null ){
                channel.close();
                return;
            }
            
            mSelectorGuard.lock();
            try{
                mSelector.wakeup();
                mSelector.keys();
                // closing the channel deregisters its keys
                channel.close();
                
            }finally{
                mSelectorGuard.unlock();
            }
        }catch(Exception e){
            Log.w("lorlator-network", "close channel throws exception", e);
        }
    }

    @Override
    public void run() {
        Log.i("lorlator-network", "NIO selector thread started");
        while(mRunning){
            // Taking and releasing the guard makes the loop wait here while add or close holds it
            // after waking the selector.
            mSelectorGuard.lock();
            mSelectorGuard.unlock();

            try {
                try{
                    mSelector.select(LOOP_INTERVAL);
                }catch(CancelledKeyException e){
                    // cancelled key in selected keys ?
                    continue;
                }
                Set<SelectionKey> keys = mSelector.selectedKeys();
                Iterator<SelectionKey> it = keys.iterator();
                // The finally block removes each key from the selected set, on the continue paths
                // too, so a key is handled again only when it becomes ready again.
                while(it.hasNext())
                {
                    SelectionKey key = it.next();
                    try{
                        NIORunnable r = (NIORunnable) key.attachment();
                        if( r == null ){
                            continue;
                        }
    
                        if(!key.isValid()){
                            continue;
                        }
    
                        SelectableChannel ch = r.channel();
                        if(ch == null){
                            key.cancel();
                            continue;
                        }
                        
                        // Reads are handled before connect completion. onRead can close the
                        // channel through its error path, which invalidates the key, hence the
                        // validity check that follows.
                        if( key.isReadable()){
                            r.onRead();
                        }
    
                        if( !key.isValid()){
                            continue;
                        }
    
                        if( key.isConnectable() ){
                            if( r.onConnected() ){ // once connected, register for reading
                                // Registering again on the same selector replaces the key's
                                // interest set with OP_READ, so connect readiness is no longer
                                // reported.
                                ch = r.channel();
                                if( ch != null)
                                    ch.register(mSelector, SelectionKey.OP_READ, r);
                            }
                        }
                        
                    }finally{
                        it.remove();
                    }
                }
            } catch (Exception e) {
                // An exception from select or from a callback is logged, and the loop goes on to
                // the next select.
                Log.e("lorlator-network", "NIO selector thread exception", e);
            }
        }
        Log.i("lorlator-network", "NIO selector thread stopped");
    }
}
