/*
 * Sends a text message to a group of peers over the linkd connection and reports, through an
 * IDetectListener, whether any peer acknowledged it. transparentMsg wraps each PTransparentMsg in
 * a PCS_ForwardToPeer under uri 2340, records a pending listener by message id and posts a timeout
 * check. Incoming forwards reach mUriDataHandler. A PTransparentMsg is answered with an ack. An
 * ack stores the sender's receive time and completes the listeners whose main target is that
 * sender. mReceivedUids is shared by the receive path, the timeout check and later sends, so a
 * peer that acked recently counts as reached without a resend.
 */
package com.yy.sdk.online;

import android.os.Handler;
import android.os.SystemClock;

import com.yy.sdk.client.SeqIdGenerator;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.linkd.CImForwardInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.service.IDetectListener;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransparentTrasmitter {

    /**
     * Runs listener callbacks and the delayed expiry and timeout tasks.
     */
    private final Handler mHandler;
    private static String TAG = "lorlator-linkd";

    private final YYConfig mConfig;
    private final LinkdManager mLinkd;
    private final SeqIdGenerator mGenerator;

    /**
     * Pending sends keyed by message id; an entry leaves either on an ack from its main target or
     * when its timeout task runs, whichever comes first.
     */
    private final HashMap<Integer, DetectListener> mListeners = new HashMap<Integer, DetectListener>();
    /**
     * Peer uid mapped to the elapsedRealtime of its last ack; each entry is scheduled for removal
     * after mConfig.getWaitTs(), and the map is cleared once it holds more than eight entries.
     */
    private final HashMap<Integer, Long> mReceivedUids = new HashMap<Integer, Long>();

    public TransparentTrasmitter(YYConfig config, LinkdManager linkd, SeqIdGenerator generator) {
        mHandler = Daemon.reqHandler();


        mConfig = config;
        mLinkd = linkd;
        mGenerator = generator;
        // Uri 2340 is the same one sendToLinkd uses for outgoing messages, so both requests and
        // acks arrive here.
        mLinkd.regUriHandler(2340, mUriDataHandler);
    }

    UriDataHandler mUriDataHandler = new UriDataHandler() {
        public void onData(int uri, ByteBuffer in, boolean isNeedAck) {
            // The protocol header must be skipped before the forward body can be unmarshalled.
            IProtoHelper.skipHeader(in);
            switch (uri) {
                case 2340:
                    PCS_ForwardToPeer msg = new PCS_ForwardToPeer();
                    try {
                        msg.unmarshall(in);
                    } catch (InvalidProtocolData e) {
                        e.printStackTrace();
                        return;
                    }
                    // Forwards with no payload, or with a payload of another type, are not handled
                    // here; the buffer is rewound to its start before returning.
                    if (null == msg.mPacketData
                            || (msg.mUouri != PTransparentMsg.mUri
                            && msg.mUouri != PTransparentMsgAck.mUri)
                    ) {
                        in.rewind();
                        break;
                    }
                    handleForwardToPeer(msg);
                    break;
                default:
                    break;
            }
        }
    };

    private void handleForwardToPeer(final PCS_ForwardToPeer pkt) {
        Log.v(TAG, "TransparentTrasmitter handleForwardToPeer");
        // The inner payload is decoded little-endian, the same order sendToLinkd marshals it in.
        ByteBuffer bb = ByteBuffer.wrap(pkt.mPacketData);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        final int remoteUid = pkt.mForwardInfo.mSenderUid;
        if (pkt.mUouri == PTransparentMsgAck.mUri) {

            Log.v(TAG, "TransparentTrasmitter PTransparentMsgAck: " + (remoteUid & 0xFFFFFFFFL));

            PTransparentMsgAck msg = new PTransparentMsgAck();
            try {
                msg.unmarshall(bb);
            } catch (InvalidProtocolData e) {
                e.printStackTrace();
                return;
            }

            final Long receiveTime = SystemClock.elapsedRealtime();
            synchronized (mReceivedUids) {
                // With nine stored uids, the next ack clears all nine before storing its own.
                if (mReceivedUids.size() > 8) {
                    mReceivedUids.clear();
                }
                mReceivedUids.put(remoteUid, receiveTime);
            }

            // The expiry task removes remoteUid only while some entry still holds this ack's time;
            // a newer ack from the same uid replaces the value, so the entry outlives this task
            // unless another uid stored that same time.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (mReceivedUids) {
                        if (mReceivedUids.containsValue(receiveTime)) {
                            mReceivedUids.remove(remoteUid);
                        }
                    }
                }
            }, mConfig.getWaitTs());

            // Matching listeners are collected and removed under the lock, then called after it is
            // released.
            ArrayList<IDetectListener> listenerList = new ArrayList<>();
            synchronized (mListeners) {
                for (Iterator<Map.Entry<Integer, TransparentTrasmitter.DetectListener>> it = mListeners.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Integer, DetectListener> entry = it.next();
                    final DetectListener listener = entry.getValue();
                    // Only listeners whose main target is the sender finish here; acks from other
                    // targets are found later by the timeout task through mReceivedUids.
                    if (listener.mMainTargetUid == remoteUid) {
                        listenerList.add(listener.mListener);
                        it.remove();
                    }
                }
            }
            for (IDetectListener listener : listenerList) {
                try {
                    listener.onOpSuccess(remoteUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else { // received a transparent message, acknowledge it
            Log.v(TAG, "TransparentTrasmitter PTransparentMsg: " + (remoteUid & 0xFFFFFFFFL));
            PTransparentMsg inmsg = new PTransparentMsg();
            try {
                inmsg.unmarshall(bb);
            } catch (InvalidProtocolData e) {
                e.printStackTrace();
                return;
            }
            // The ack echoes the received message id back to its sender.
            transparentMsgAck(remoteUid, inmsg.mMsgId);

        }
    }


    private void transparentMsgAck(int userId, int msgid) {
        Log.v(TAG, "transparentMsgAck to user:" + (userId & 0xFFFFFFFFL));
        int seqId = mGenerator.nextSeqId();
        PTransparentMsgAck msg = new PTransparentMsgAck();
        msg.mMsgId = msgid;
        sendToLinkd(PTransparentMsgAck.mUri, msg, seqId, userId);
    }

    /**
     * Pending-send record: the uid whose ack completes it at once, every uid it was sent to, and
     * the callback to notify.
     */
    private class DetectListener {
        public int mMainTargetUid;
        public int[] mAllTargetUids;
        public IDetectListener mListener;
    }

    /**
     * The main target is the first nonzero uid; for example, targets {0, 42, 7} give main target
     * 42, and both 42 and 7 are sent to. The listener is always called through mHandler, and
     * timeout is passed to postDelayed in milliseconds.
     */
    public void transparentMsg(int[] targetUids, String msg, final IDetectListener listener, final int timeout) {
        int mainTargetUid = 0;
        if (targetUids != null) {
            for (int uid : targetUids) {
                if (uid != 0) {
                    mainTargetUid = uid;
                    break;
                }
            }
        }

        // With a null array or only zero uids, onOpFailed(15) is posted and nothing is sent.
        if (mainTargetUid == 0) {
            Log.d(TAG, "transparentMsg but have no main target uid");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onOpFailed(15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        final int finalMainTargetUid = mainTargetUid;

        Long lastTime;
        synchronized (mReceivedUids) {
            lastTime = mReceivedUids.get(mainTargetUid);
        }
        // If the main target acked within the last wait interval, success is posted at once and no
        // message or listener entry is created.
        if (lastTime != null && lastTime > 0) {
            Log.v(TAG, "transparentMsg but already received: " + (mainTargetUid & 0xFFFFFFFFL)
                    + " passTime: " + (SystemClock.elapsedRealtime() - lastTime));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onOpSuccess(finalMainTargetUid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // One message id is shared by every target of this call; it is both the key of the pending
        // entry and the id the peers echo back.
        final int msgId = genTransparentMsgId();

        for (int targetUid : targetUids) {
            if (targetUid != 0) {
                if (targetUid == mainTargetUid) {
                    // the main target is always sent to
                } else {
                    synchronized (mReceivedUids) {
                        lastTime = mReceivedUids.get(targetUid);
                    }
                    // A secondary target that acked recently gets no new message.
                    if (lastTime != null && lastTime > 0) {
                        Log.v(TAG, "transparentMsg but already received: " + (targetUid & 0xFFFFFFFFL)
                                + " passTime: " + (SystemClock.elapsedRealtime() - lastTime));
                        continue;
                    }
                }
                Log.v(TAG, "transparentMsg userId=" + (targetUid & 0xFFFFFFFFL) + ", msg=" + msg);
                int seqId = mGenerator.nextSeqId();
                PTransparentMsg outMsg = new PTransparentMsg();
                outMsg.mSrcUid = mConfig.uid();
                outMsg.mMsgId = msgId;
                outMsg.mTransparentMsg = msg;
                sendToLinkd(PTransparentMsg.mUri, outMsg, seqId, targetUid);
            }
        }
        synchronized (mListeners) {
            DetectListener detectListener = new DetectListener();
            detectListener.mMainTargetUid = finalMainTargetUid;
            detectListener.mAllTargetUids = targetUids;
            detectListener.mListener = listener;
            // The entry holds the caller's array itself, and the timeout task reads it later.
            mListeners.put(msgId, detectListener);
        }
        // If the entry is still pending when the timeout fires, an ack was not received from the
        // main target in time, so every target is checked in mReceivedUids before reporting
        // failure.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DetectListener detectListener;
                synchronized (mListeners) {
                    detectListener = mListeners.remove(msgId);
                }
                if (detectListener != null) {
                    for (int targetUid : detectListener.mAllTargetUids) {
                        if (targetUid != 0) {
                            Long lastTime;
                            synchronized (mReceivedUids) {
                                lastTime = mReceivedUids.get(targetUid);
                            }
                            // Only the first acknowledged target in array order is reported, and
                            // the method returns without calling onOpFailed.
                            if (lastTime != null && lastTime > 0) {
                                Log.v(TAG, "transparentMsg final received: " + targetUid + " passTime: " + (SystemClock.elapsedRealtime() - lastTime));
                                final int finalTargetUid = targetUid;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.onOpSuccess(finalTargetUid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                    try {
                        // Reached when no target has a stored ack time.
                        detectListener.mListener.onOpFailed(13);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, timeout);
    }

    /**
     * Marshals msg little-endian into a buffer of exactly msg.size() bytes, uses its backing array
     * as the payload, and wraps it with forward info naming this client as sender and targetUid as
     * receiver. The result goes to linkd as uri 2340, which the receiving side's mUriDataHandler
     * unpacks.
     */
    private void sendToLinkd(int uri, Marshallable msg, int seqId, int targetUid) {
        int msgSize = msg.size();

        PCS_ForwardToPeer forwardMsg = new PCS_ForwardToPeer();
        ByteBuffer bb = ByteBuffer.allocate(msgSize);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb = msg.marshall(bb);
        bb.rewind();
        forwardMsg.mPacketData = bb.array();
        CImForwardInfo forwardInfo = new CImForwardInfo();
        forwardInfo.SetUpType(1);
        forwardInfo.SetForwardType(1);
        forwardInfo.mSuffixId = 0x24;
        forwardInfo.mSenderUid = mConfig.uid();
        forwardInfo.mToUid = targetUid;
        forwardInfo.mSeqId = seqId;

        Log.v(TAG, "sendToLinkd userId:" + (targetUid & 0xFFFFFFFFL) + ", seqId:" + forwardInfo.mSeqId);

        forwardMsg.mUouri = uri;
        forwardMsg.mForwardInfo = forwardInfo;

        ByteBuffer bb1 = IProtoHelper.protoToByteBuffer(2340, forwardMsg);
        mLinkd.send(bb1);
    }

    /**
     * Zero means no id has been seeded yet.
     */
    int mLastTransparentMsgId = 0;

    /**
     * The first id comes from the absolute value of the current time truncated to int, and each
     * later call adds one; for example, a truncated time of -1000 yields 1000, then 1001. The
     * post-increment returns the current value before advancing it.
     */
    private int genTransparentMsgId() {
        if (mLastTransparentMsgId == 0) {
            mLastTransparentMsgId = (int) System.currentTimeMillis();
            mLastTransparentMsgId = Math.abs(mLastTransparentMsgId);
        }
        return mLastTransparentMsgId++;
    }

}
