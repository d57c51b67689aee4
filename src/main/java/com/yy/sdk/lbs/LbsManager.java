/*
 * Routes LBS requests, such as the linkd address lookup and account activation, over a link owned
 * by LbsLinkManager. Each LbsOperation is posted to the daemon request handler when the link is
 * up; otherwise it is queued in mPendingOps and a connect is triggered. onLbsLinkConnect drains
 * that queue once the link reports its result, either running each operation or calling its
 * onFailed. Requests and network changes restart a two-minute idle timer that disconnects the
 * link. The DataSource methods forward straight to the link manager.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.yy.sdk.client.SeqIdGenerator;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.protocol.DataSource;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.service.IAccountResultListener;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LbsManager implements DataSource, ILbsLinkListener, NetworkReceiver.NetworkStateListener {
	private static final String TAG = "lorlator-lbs";

	/**
	 * Idle period in milliseconds after which mDisconnectTask closes the link, unless another
	 * request or network change reschedules it.
	 */
	private static final int DISCONNECT_TIMEOUT = 120000;
	private static final long LBS_CONNECT_ALERT_INTERNAL = 60000;

	/**
	 * Set only when a connect succeeds while operations are waiting; onLbsLinkConnect returns
	 * early on an empty queue, so a connect with nothing pending leaves these unchanged.
	 */
	private String mLastConnectedAddress;
	private long mLastconnectedTimestamp;

	private final Context mContext;
	private final YYConfig mConfig;
	private final LbsLinkManager mLbsLinkManager;
	private final SeqIdGenerator mSeqIdGenerator;

	/**
	 * Operations, the disconnect timer and the connect runnable are all posted to this handler, so
	 * they run in posting order on its looper thread.
	 */
	private final Handler mHandler = Daemon.reqHandler();

	final List<LbsOperation> mPendingOps = new ArrayList<LbsOperation>(); // 这个库存主要是防止网络断了后，连Linkd的请求都没有

	/**
	 * Network availability and type seen at construction or at the last checkNetworkAndConnect
	 * call, compared against the current values to detect a change.
	 */
	private boolean mLastConnectionAvailable;
	private int mLastNetworkType;

	
	public LbsManager(Context context, YYConfig config, SeqIdGenerator seqGenetor) {
		mContext = context;
		mConfig = config;
		mLbsLinkManager = new LbsLinkManager(mContext, mConfig.getNetworkData(), this);
		mSeqIdGenerator = seqGenetor;

		mLastConnectionAvailable = Utils.isNetworkAvailable(mContext);
		mLastNetworkType = Utils.getMyNetworkType(mContext);

		// Registration lets onNetworkStateChanged restart the timer and reconnect when
		// connectivity changes.
		NetworkReceiver.addNetworkStateListener(this);
	}
	
	public short getDefaultLbsAddressVersion(){
		return mConfig.getNetworkData().getDefaultLbsVersion();
	}
	
	public void saveDefaultLbsAddress(short version, LinkedHashMap<Integer, Short> ipmap){
		mConfig.getNetworkData().saveDefaultLbsAddress(version, ipmap);
	}

	public int nextReqId() {
		return mSeqIdGenerator.nextSeqId();
	}

	/**
	 * disconnect also removes this task from the handler, so a manual disconnect cancels any
	 * pending timeout.
	 */
	private Runnable mDisconnectTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "mDisconnectTask run()");
			disconnect();
		}
	};

	/** 获取LinkdIP*/
	public boolean requestLinkdIp(IResultListener listener) {
		// Returns false only when the link is down and a LbsGetLinkd is already queued; duplicates
		// are not checked while connected, because the operation is posted at once.
		Log.v(TAG, "requestLinkdIp");
		restartDisconnectTimeout();

		Map<Integer, byte[]> uid2Cookie = new HashMap<Integer, byte[]>();
		uid2Cookie.put(mConfig.uid(), mConfig.cookie());

		LbsOperation op = new LbsGetLinkd(mContext, this, mConfig, listener, 3, uid2Cookie);

		if (isConnected()) {
			mHandler.post(op);
			return true;
		}

		// The duplicate check and the add share one lock, so two callers cannot both queue a
		// LbsGetLinkd.
		synchronized (mPendingOps) {
			for (LbsOperation operation : mPendingOps) {
				if (operation instanceof LbsGetLinkd) {
					Log.w(TAG, "LbsManager.requestLinkd: " + "a same request is pending, ignore.");
					return false;
				}
			}
			mPendingOps.add(op);
		}
		checkNetworkAndConnect();
		return true;
	}
	
	public String getLastConnectedAddress(){
		return mLastConnectedAddress;
	}
	
	public long getConnectedTime(){
		// Milliseconds since the last recorded successful connect; before one exists the timestamp
		// is 0, so this gives the full elapsed time since boot.
		return SystemClock.elapsedRealtime() - mLastconnectedTimestamp;
	}

	/**激活账号*/
	public void activateAccount(String imei, List<String> imsi, List<Long> phone, IAccountResultListener listener) {
		Log.i(TAG, "LbsManager activate account");
		restartDisconnectTimeout();
		LbsActivateMIAccount op = new LbsActivateMIAccount(mContext, this, mConfig, listener, imei, imsi, phone);
		// Unlike requestLinkdIp, activations are not deduplicated: every call is posted or queued.
		postLbsOperation(op);
	}

	public void onLogout() {
		Log.d(TAG, "onLogout");
		disconnect();
	}

	public void disconnect() {
		Log.d(TAG, "disconnect");
		mLbsLinkManager.disconnect(false);
		stopDisconnectTimeout();
	}

	private void restartDisconnectTimeout() {
		Log.v(TAG, "restartDisconnectTimeout");
		// Removing first keeps at most one disconnect pending, so each call moves the deadline to
		// two minutes from now.
		mHandler.removeCallbacks(mDisconnectTask);
		mHandler.postDelayed(mDisconnectTask, DISCONNECT_TIMEOUT);
	}

	private void stopDisconnectTimeout() {
		Log.v(TAG, "stopDisconnectTimeout");
		mHandler.removeCallbacks(mDisconnectTask);
	}

	@Override
	public boolean isConnected() {
		return mLbsLinkManager.isConnected();
	}

	@Override
	public void send(ByteBuffer data) {
		mLbsLinkManager.send(data);
	}

	@Override
	public void ensureSend(ByteBuffer buffer, int resUri) {
		mLbsLinkManager.ensureSend(buffer, resUri);
	}

	@Override
	public void ensureSend(ByteBuffer buffer, int resUri, int seq) {
		mLbsLinkManager.ensureSend(buffer, resUri, seq);
	}

	@Override
	public void removeSend(int resUri, int seq) {
		mLbsLinkManager.removeSend(resUri, seq);
	}

	@Override
	public void regUriHandler(int uri, UriDataHandler h) {
		mLbsLinkManager.regUriHandler(uri, h);
	}

	@Override
	public void unregUriHandler(int uri, UriDataHandler h) {
		mLbsLinkManager.unregUriHandler(uri, h);
	}

	private long mLastConnectAlertTime = 0;
	
	@Override
	public void onLbsLinkConnect(boolean isOK) {
		// The queue is copied and cleared under the lock, then handled outside it; operations
		// queued during dispatch wait for the next connect result and are not run twice.
		Log.i(TAG, "onLbsLinkConnect: " + isOK);

		/** 处理所有未完成的操作*/
		ArrayList<LbsOperation> tmp = new ArrayList<LbsOperation>();
		synchronized (mPendingOps) {
			if (mPendingOps.isEmpty()) {
				return;
			}

			tmp.addAll(mPendingOps);
			mPendingOps.clear();
		}
		if (isOK) {
			for (LbsOperation op : tmp) {
				mHandler.post(op);
			}

			mLastConnectedAddress = mLbsLinkManager.getConnectedLinkAddress();
			mLastconnectedTimestamp = SystemClock.elapsedRealtime();
		} else {
			for (LbsOperation operation : tmp) {
				// A failed connect is reported to each waiting operation through onFailed; nothing
				// is re-queued for a retry.
				operation.onFailed();
			}
			
			final long currentTimeMillis = SystemClock.uptimeMillis();
		}
	}

	@Override
	public void onNetworkStateChanged(boolean isAvailable) {
		Log.d(TAG, "LbsManager.onNetworkStateChanged available:" + isAvailable);
		restartDisconnectTimeout();
		checkNetworkAndConnect();
	}

	private boolean postLbsOperation(LbsOperation operation) {
		if (mLbsLinkManager.isConnected()) {
			mHandler.post(operation);
		} else {
			synchronized (mPendingOps) {
				mPendingOps.add(operation);
			}
			checkNetworkAndConnect();
		}
		// Returns true on both paths, whether the operation was posted or queued.
		return true;
	}

	/**
	 * synchronized keeps the read, compare and update of the saved network state together across
	 * callers. needReconnect is true only when a network is available and either none was
	 * available last time or the type changed, which forces disconnect(true) before connecting.
	 */
	private synchronized void checkNetworkAndConnect() {
		final boolean isNetworkAvailable = Utils.isNetworkAvailable(mContext);
		final int currentNetworkType = Utils.getMyNetworkType(mContext);

		final boolean needReconnect = isNetworkAvailable && (!mLastConnectionAvailable || mLastNetworkType != currentNetworkType);

		// The queue is checked when this runs on the handler, so if onLbsLinkConnect drained it
		// first, no new connect starts.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (needReconnect) {
					mLbsLinkManager.disconnect(true);
				}
				synchronized (mPendingOps) {
					if (!mPendingOps.isEmpty()) {
						mLbsLinkManager.doConnect();
					}
				}
			}
		});

		// The saved state is updated now rather than in the runnable, so an immediate second call
		// sees no change and requests no extra reconnect.
		mLastConnectionAvailable = isNetworkAvailable;
		mLastNetworkType = currentNetworkType;
	}
}
