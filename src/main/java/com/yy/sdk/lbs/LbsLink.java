/*
 * Wraps one TCP channel to an LBS server and moves its callbacks onto the handler from
 * Daemon.reqHandler. The channel calls onConnected, onError and onData, and each posts a task so
 * that LbsLinkManager and the UriDataHandler run through that handler rather than on the channel's
 * call. isClosed, set by closeLink, suppresses connect notifications. setUriDataHandler must be
 * called before data arrives, or the data is logged and dropped.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.os.Handler;

import com.yy.sdk.network.AbstractChannel;
import com.yy.sdk.network.ILinkHandler;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.protocol.ExchangeKeyImpl;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LbsLink implements ILinkHandler {
    private static final boolean TEST_MODE = false;
    private static final String TEST_SERVER_IP = "203.0.113.18";
    private static final short TEST_SERVER_PORT = (short) 120;
    private final Handler mCallHandler;
    private AbstractChannel mChannel;
    private Context mContext;
    private UriDataHandler mDataHandler;
    /**
     * Set only by closeLink and never cleared in this class, so a closed link stays closed.
     */
    private boolean isClosed;
    private LbsLinkManager mLinkManager;
    private InetSocketAddress mSocketAddress;

    class ConnectedTask implements Runnable {
        ConnectedTask() {
        }

        public void run() {
            // Checked again here because closeLink may run between the post in onConnected and
            // this task.
            if (!LbsLink.this.isClosed) {
                LbsLink.this.mLinkManager.onConnected(LbsLink.this);
            }
        }
    }

    class ErrorTask implements Runnable {
        ErrorTask() {
        }

        public void run() {
            // Error reports are not gated by isClosed; the manager always receives code 11.
            LbsLink.this.mLinkManager.onError(LbsLink.this, 11);
        }
    }

    class DataTask implements Runnable {
        private final ByteBuffer mData;
        private final int mUri;

        DataTask(int uri, ByteBuffer data) {
            this.mUri = uri;
            this.mData = data;
        }

        public void run() {
            // fromPcs is true, so the handler skips the protocol header itself.
            LbsLink.this.mDataHandler.onData(this.mUri, this.mData, true);
        }
    }

    public LbsLink(Context context, LbsLinkManager manager) {
        this.mChannel = null;
        this.mSocketAddress = null;
        this.mContext = null;
        this.mLinkManager = null;
        this.isClosed = false;
        this.mCallHandler = Daemon.reqHandler();
        this.mContext = context;
        this.mLinkManager = manager;
    }

    /**
     * Without network it returns false and keeps any earlier channel and address; otherwise it
     * returns the channel's connect result.
     */
    public boolean openLink(InetSocketAddress socketAddress) {
        if (Utils.isNetworkAvailable(this.mContext)) {
            this.mSocketAddress = socketAddress;
            this.mChannel = AbstractChannel.createTCPChannel(this.mSocketAddress, this, new ExchangeKeyImpl());
            Log.i("lorlator-lbs", "connecting to " + this.mSocketAddress.toString());
            return this.mChannel.connect();
        }
        Log.w("lorlator-lbs", "network not available when lbs.connect");
        return false;
    }

    public void closeLink() {
        Log.d("lorlator-lbs", "closeLink " + this.mSocketAddress + ", isClosed = " + this.isClosed);
        // Calls after the first do nothing.
        if (!this.isClosed) {
            this.isClosed = true;
            if (this.mChannel != null) {
                this.mChannel.close();
            }
        }
    }

    public InetSocketAddress getSocketAddress() {
        return this.mSocketAddress;
    }

    public boolean sendData(ByteBuffer bb) {
        if (this.mChannel != null) {
            return this.mChannel.sendData(bb);
        }
        return false;
    }

    public void onConnected() {
        Log.i("lorlator-lbs", "connected to " + this.mSocketAddress.toString());
        if (!this.isClosed) {
            this.mCallHandler.post(new ConnectedTask());
        }
    }

    public void onError() {
        Log.w("lorlator-lbs", "failed to connect " + this.mSocketAddress.toString());
        this.mCallHandler.post(new ErrorTask());
    }

    public void setUriDataHandler(UriDataHandler dataHandler) {
        this.mDataHandler = dataHandler;
    }

    public void onData(ByteBuffer bb) {
        int uri = IProtoHelper.peekUri(bb);
        Log.v("lorlator-lbs", "onData uri=" + uri + ", len=" + bb.limit());
        if (this.mDataHandler != null) {
            // The task runs later, so it gets its own copy. The source is rewound to read from the
            // start and rewound again, leaving the caller's buffer at position 0. Example: a limit
            // of 40 copies 40 bytes, and flip leaves the copy at position 0 with limit 40.
            ByteBuffer data = ByteBuffer.allocate(bb.limit());
            data.order(ByteOrder.LITTLE_ENDIAN);
            bb.rewind();
            data.put(bb);
            bb.rewind();
            data.flip();
            this.mCallHandler.post(new DataTask(uri, data));
            return;
        }
        Log.w("lorlator-lbs", "LbsLink.onData UriDataHandler not found for uri=" + uri);
    }

    /**
     * Shows the server address once openLink has set it.
     */
    public String toString() {
        return this.mSocketAddress != null ? this.mSocketAddress.toString() : super.toString();
    }
}
