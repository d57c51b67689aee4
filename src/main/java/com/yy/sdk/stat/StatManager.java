/*
 * Queues statistics packets in a persisted history queue and uploads them one at a time over the
 * linkd connection, removing each only after a matching reply. The send methods marshal call stats
 * and generic normal stats into HistoryItems and hand them to saveStat. startStatSend then sends
 * the queue head and arms a timeout. onData matches the reply's sequence id against mSendItem, and
 * statSendSuccess drops the head and posts the next send. A disconnect or the timeout only clears
 * mIsSending, so the item stays queued and is resent on the next connect.
 */
package com.yy.sdk.stat;

import android.content.Context;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.linkd.ILinkdConnStatListener;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatManager extends IStatManager.Stub implements UriDataHandler {

	private static final String TAG = "lorlator-stat";
	
	private static final int SEND_TIMEOUT = YYTimeouts.IP_READ_TIMEOUT;
	
	private final Context mContext;
	private YYConfig mConfig;
	private final LinkdManager mLinkdManager;
	private final CurrentCall mCurrentCall;
	
	/**
	 * The head is the item being sent, and only statSendSuccess removes it, so unacknowledged
	 * items survive timeouts and disconnects.
	 */
	private HistoryQueue mHistories = new HistoryQueue();
	/**
	 * Set to the queue head on each send and cleared on success; incoming replies are compared
	 * with its seq.
	 */
	private HistoryItem mSendItem = null;
	
	/**
	 * Zero means not yet seeded; see getSeq.
	 */
	private int mSeqBegin = 0;
	
	private LinkdConnStatListener mLinkdConnStatLisntener = new LinkdConnStatListener();
	
	private class LinkdConnStatListener implements ILinkdConnStatListener {

		@Override
		public void onLinkdConnStat(int stat) {
			// 2 means linkd connected
			if (stat == 2) {
				Log.d(TAG, "LinkdConnStatListener, linkd connected");
				startStatSend();
			} else {
				Log.d(TAG, "LinkdConnStatListener, linkd disconnect + " + stat);
				stopSendAndSaveStat();
			}
		}
	}
	
	/**
	 * Read outside the lock by sendNormalStats to decide whether a send must be posted; volatile
	 * makes writes from the daemon thread visible.
	 */
	private volatile boolean mIsSending = false;
	
	/**
	 * Makes ensureHistoriesLoaded read storage at most once, even when that read yields no queue.
	 */
	private boolean mHistoriesLoaded = false;
	
	public StatManager(Context context, LinkdManager linkMgr, YYConfig config) {
		mContext = context;
		mConfig = config;
		mLinkdManager = linkMgr;
		
		// Both reply URIs are routed to onData; this first one is the reply expected for items
		// queued with uri 512200.
		mLinkdManager.regUriHandler(512456, this);
		mLinkdManager.regUriHandler(PWeiHuiNormalStatsRes.URI, this);
		mLinkdManager.addConnStatListener(mLinkdConnStatLisntener);
		
		mCurrentCall = new CurrentCall(mContext);
		
		// Loading runs on the daemon handler, or earlier on the first saveStat, and load may
		// return null.
		Daemon.handler().post(new Runnable() {
			public void run() {
				synchronized (StatManager.this) {
					ensureHistoriesLoaded();
					if (null == mHistories || mHistories.isEmpty()) {
						Log.d(TAG, "loaded histories, no histories.");
					} else {
						Log.i(TAG, "loaded histories count=" + mHistories.size());
					}
					
					loadLastCallStat();
				}
			}
		});
	}
	
	// Try to load the last call stat,
	// If it is not null,
	// 		It means that the last call crashed before call stat was sent
	// If is it null,
	//		Call stat was uploaded
	// then clear the current call on repository
	private void loadLastCallStat() {
		CallStat stat = mCurrentCall.loadLastCall();
		if (null != stat) {
			HistoryItem item = null;
			// queue it for sending
	        PClientCallStaticPkg cStat = new PClientCallStaticPkg();
	        cStat.convert(stat);
			
	        ByteBuffer data = IProtoHelper.protoToByteBuffer(512200, cStat);
	        item = new HistoryItem();
			item.mData = data.array();
			item.seq = stat.mSequence;
			item.uri = 512200;
	        
			if (null == mHistories) {
				mHistories = new HistoryQueue();
			}

			Log.e(TAG, "loaded a crashed call record, ts=" + stat.timestamp + "\n" + stat);
			
			saveStat(item);
		}
		
		// Cleared whether or not a record was found, so the same call is not recovered again on a
		// later start.
		mCurrentCall.clearCurCall();
	}
	
	@Override
	public void logCallStart(CallStat stat) {
	    // Persisted so that, if the process dies before sendStat, loadLastCallStat can queue it on
	    // the next start.
	    mCurrentCall.saveCurCall(stat);
	}
	
	/**
	 * Marshals msg little-endian into exactly msg.size() bytes, wraps them as the payload of a
	 * PWeiHuiNormalStats tagged with subUri and seqId, and queues it; the reply is matched on
	 * seqId against the head item.
	 */
	public void sendNormalStats(Marshallable msg, int subUri, int seqId) {
	    ByteBuffer bb = ByteBuffer.allocate(msg.size());
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    bb = msg.marshall(bb);
	    ((Buffer) bb).rewind();
	
	    PWeiHuiNormalStats stats = new PWeiHuiNormalStats();
	    stats.uri = subUri;
	    stats.seqId = seqId;
	    stats.payload = bb.array();
	    ByteBuffer data = IProtoHelper.protoToByteBuffer(PWeiHuiNormalStats.URI,
                stats);
	    
	    HistoryItem newItem = new HistoryItem();
        newItem.mData = data.array();
        newItem.seq = stats.seqId;
        newItem.uri = PWeiHuiNormalStats.URI;
        
        saveStat(newItem);
        
        // If a send is already in flight, the new item waits in the queue until statSendSuccess
        // posts the next send.
        if (!mIsSending) {
            Daemon.handler().post(new Runnable() {
                public void run() {
                    startStatSend();
                }
            });
        }
	}
	
	@Override
	public synchronized void sendStat(CallStat stat, PMiuiVoipCallStat miuiCallStat) {
	    
		PClientCallStaticPkg cStat = new PClientCallStaticPkg();
        cStat.convert(stat);
		
        ByteBuffer data = IProtoHelper.protoToByteBuffer(512200, cStat);
        HistoryItem newItem = new HistoryItem();
        newItem.mData = data.array();
        newItem.seq = stat.mSequence;
        newItem.uri = 512200;
        
        saveStat(newItem);
        
        if (miuiCallStat != null && miuiCallStat.uid != 0) {
            Log.d(TAG, "send miui call stat=" + miuiCallStat);
    	    sendNormalStats(miuiCallStat, 968, miuiCallStat.seq);
    	}
        
        if (!mIsSending) {
    		Daemon.handler().post(new Runnable() {
    			public void run() {
    				startStatSend();
    			}
    		});
    	}
        
        // The call is now queued and persisted, so its crash-recovery record is no longer needed.
        mCurrentCall.clearCurCall();
	}
	
	@Override
	public synchronized void sendClickCountStats(int clickCount, int eventId, int flag, int param0, String param1){
		PClickCountStats clickStats = new PClickCountStats();
		clickStats.mAppId = mConfig.appId();
		clickStats.mUid = mConfig.uid();
		clickStats.mSeqId = getSeq();
		clickStats.mClickCount = (short)clickCount;
		clickStats.mEventId = (short)eventId;
		clickStats.mParam0 = param0;
		clickStats.mParam1 = param1;
		clickStats.mFlag = flag;
		
		clickStats.mClientVersion = Utils.getPackageVersionCode(mContext);
		clickStats.mChannel = "";
		
		Log.d(TAG, "sendClickCountStats " + clickStats.toString());
		
		sendNormalStats(clickStats, PClickCountStats.URI, clickStats.mSeqId);
	}

	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
		// Byte order is set before any read, so both the header skip and unmarshall read
		// little-endian.
		data.order(ByteOrder.LITTLE_ENDIAN);
		
		if (hasHead) {
			IProtoHelper.skipHeader(data);
		}
		
        if (uri == PWeiHuiNormalStatsRes.URI) {
            Log.d(TAG, "onData, PWeiHuiNormalStatsRes");
            PWeiHuiNormalStatsRes res = new PWeiHuiNormalStatsRes();
            try {
                res.unmarshall(data);

                Log.v(TAG, res.toString());

                // Only a reply whose seq equals the item in flight advances the queue; any other
                // reply is just logged.
                synchronized (this) {
                    if (mSendItem != null) {
                        if (res.seqId == mSendItem.seq) {
                            statSendSuccess();
                        }
                    }
                }
            } catch (InvalidProtocolData e) {
                Log.w(TAG, "unmarshal normal stat res failed", e);
            }
        } else if (uri == 512456) {
            
			PClientCallStaticPkgRes res = new PClientCallStaticPkgRes();
			
			try {
				res.unmarshall(data);
				
				Log.v(TAG, res.toString());
				
				synchronized (this) {
					if (mSendItem != null) {
						if (res.mSequence == mSendItem.seq) {
							statSendSuccess();
						}
					}
				}
			} catch (InvalidProtocolData e) {
			    Log.w(TAG, "unmarshal client call stat package res failed", e);
			}
        }
	}
	
	private synchronized void ensureHistoriesLoaded() {
		if (!mHistoriesLoaded) {
			mHistories = HistoryQueue.load(mContext);
			mHistoriesLoaded = true;
		}
	}
	
	/**
	 * Each push is written to storage at once, so queued stats survive a process restart.
	 */
	private synchronized void saveStat(HistoryItem item) {
		ensureHistoriesLoaded();
		if (null == mHistories) {
			mHistories = new HistoryQueue();
		}
		
		mHistories.push(item);
		mHistories.save(mContext);
	}
	
	/**
	 * Each send arms one delayed check; success removes it, otherwise stopSendAndSaveStat runs
	 * after SEND_TIMEOUT.
	 */
	private void startTimeoutCheck() {
		Daemon.handler().postDelayed(mTimeoutCheck, SEND_TIMEOUT);
	}

	private void removeTimeoutCheck() {
		Daemon.handler().removeCallbacks(mTimeoutCheck);
	}
	
	private Runnable mTimeoutCheck = new Runnable() {

		@Override
		public void run() {
			stopSendAndSaveStat();
		}
		
	};
	
	/**
	 * Reached with the monitor held from onData; the head is dropped here only, and the next send
	 * is posted to the daemon handler.
	 */
	private void statSendSuccess() {
		removeTimeoutCheck();
		mSendItem = null;
		mHistories.removeFirst();
		mHistories.save(mContext);
		
		Daemon.handler().post(new Runnable() {
			@Override
			public void run() {
				startStatSend();
			}
		});
	}
	
	/**
	 * An empty queue ends the sending state, so the next send method posts a fresh start.
	 */
	private synchronized void startStatSend() {
		if (null == mHistories || mHistories.isEmpty()) {
			mIsSending = false;
			Log.d(TAG, "startStatSend, history queue empty");
			
			return;
		}
		
		mIsSending = true;
		
		mSendItem = mHistories.getFirst();
		
		// Defaults to the call-stat reply; a normal-stats item expects PWeiHuiNormalStatsRes
		// instead, and any other uri keeps the default.
		int resUri = 512456;
		
		if (mSendItem.uri == 512200) {
			resUri = 512456;
		} else if (mSendItem.uri == PWeiHuiNormalStats.URI) {
		    resUri = PWeiHuiNormalStatsRes.URI;
		}
		
		Log.d(TAG, "startStatSend, begin send uri=" + mSendItem.uri + " size=" + mHistories.size());
		mLinkdManager.ensureSend(mSendItem.mData, resUri);
		
		startTimeoutCheck();
	}
	
	/**
	 * Only marks sending stopped and cancels the timeout; the queue head is kept, so the next
	 * startStatSend resends the same item.
	 */
	public synchronized void stopSendAndSaveStat() {
		mIsSending = false;
		removeTimeoutCheck();
	}

    @Override
    public synchronized int getSeq() {
        if (mSeqBegin == 0) {
            mSeqBegin = (int)System.currentTimeMillis();
        }
        return mSeqBegin++;
    }
}
