/*
 * Client-side facade, exposed over binder, that builds and wires the account, connection, call,
 * query and statistics managers, then answers account and connection requests from other
 * processes. Activation goes through the LBS manager and then logs in to linkd. Checks and status
 * queries go through the user querier, opening the linkd connection first when needed. Status
 * requests are queued and merged into batches on the shared request handler. mConnectionOpened is
 * copied into linkd on every change, and init must be called before isLocalCallBusy or network
 * callbacks can see this instance; deinit undoes both.
 */
package com.yy.sdk.client;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.miui.voiptalk.engine.Account;
import com.yy.sdk.alert.AlertEventManager;
import com.yy.sdk.alert.HttpAlertEventManager;
import com.yy.sdk.call.CallConfigs;
import com.yy.sdk.call.CallManager;
import com.yy.sdk.call.CallModeQuery;
import com.yy.sdk.config.ClientConfig;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.linkd.ILinkdConnStatListener;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.network.NIORunner;
import com.yy.sdk.online.TransparentTrasmitter;
import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.protocol.ClientVerUtil;
import com.yy.sdk.protocol.userinfo.AppUserInfo;
import com.yy.sdk.protocol.userinfo.AppUserList;
import com.yy.sdk.protocol.userinfo.PhoneUserInfo;
import com.yy.sdk.protocol.userinfo.PhoneUserList;
import com.yy.sdk.service.IAccountResultListener;
import com.yy.sdk.service.IDetectListener;
import com.yy.sdk.service.IEventResultListener;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.service.YYService;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.stat.StatManager;
import com.yy.sdk.userinfo.AppUserQuerier;
import com.yy.sdk.userinfo.IQueryAppUserInfoAndCallOptionListener;
import com.yy.sdk.userinfo.IQueryPhoneUserInfoListener;
import com.yy.sdk.userinfo.IUpdateUserConfigResultListener;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens to its own LinkdManager for connection state and kick-off events, and to NetworkReceiver
 * for connectivity changes once init has registered it.
 */
public class YYClient extends IYYClient.Stub
		implements ILinkdConnStatListener, LinkdManager.OnLinkdEventListener, NetworkReceiver.NetworkStateListener {

	private final static String TAG = "lorlator-biz";

	private final Context mContext;
	private final LbsManager mLbs;
	private final LinkdManager mLinkd;
	private final CallManager mCallManager;
	private final YYConfig mConfig;
	private final AppUserQuerier mAppUserQuerier;
	private final TransparentTrasmitter mMsgTransmitter;
	private final StatManager mStatManager;
	/**
	 * Logout, login and the status-request queue are all posted to this handler, so they run one
	 * after another in post order.
	 */
	private final Handler mHandler = Daemon.reqHandler();
	private final AlertEventManager mAlertEventManger;
	private CallModeQuery mCallModeQuery;
	/**
	 * Set to true by openConnection, by activation and by the check and status paths, and set to
	 * false by closeConnection and logout; each write is copied into mLinkd. onNetworkStateChanged
	 * reads it.
	 */
	private boolean mConnectionOpened = false;
	/**
	 * Set by init and cleared by deinit; isLocalCallBusy reads only this static.
	 */
	private static YYClient sInstance;

	private IDeveloperModeListener mIDeveloperModeListener;
	private IEventResultListener mIEventResultListener;

	/**
	 * One SeqIdGenerator is shared by the LBS manager, linkd and the transmitter. Each manager is
	 * built after the managers it takes as arguments, for example AlertEventManager before
	 * CallModeQuery and CallManager.
	 */
	public YYClient(Context context) {
		mContext = context;
		mConfig = new YYConfig(mContext);
		SeqIdGenerator seqIdGenerator = new SeqIdGenerator();
		mLbs = new LbsManager(mContext, mConfig, seqIdGenerator);
		mLinkd = new LinkdManager(mContext, mConfig, mLbs, seqIdGenerator);
		mLinkd.addConnStatListener(this);
		mLinkd.setEventListener(this);
		mAlertEventManger = new AlertEventManager(mLinkd, mConfig);
		mCallModeQuery = new CallModeQuery(mConfig, mAlertEventManger);
		mCallManager = new CallManager(context, mConfig, mAlertEventManger, mCallModeQuery);

		// The CallConfigs size is used only when both values are positive. Otherwise 240x320 is
		// set first and then replaced by the display metrics when resources and metrics exist; a
		// 1920x1080 landscape screen becomes setResolution(1080, 1920).
		if (CallConfigs.screenWidth > 0 && CallConfigs.screenHeight > 0) {
			mCallManager.setResolution(CallConfigs.screenWidth, CallConfigs.screenHeight);
		} else {
			mCallManager.setResolution(240, 320);
			Resources res = context.getResources();
			if (res != null) {
				DisplayMetrics dm = res.getDisplayMetrics();
				if (dm != null) { // shorter side is passed as width
					if (dm.heightPixels > dm.widthPixels) {
						mCallManager.setResolution(dm.widthPixels, dm.heightPixels);
					} else {
						mCallManager.setResolution(dm.heightPixels, dm.widthPixels);
					}
				}
			}
		}
		// These setters run last because the querier and stat manager they pass are created just
		// above.
		mCallManager.setDataSource(mLinkd);
		mAppUserQuerier = new AppUserQuerier(mLinkd, mConfig, mAlertEventManger);
		mMsgTransmitter = new TransparentTrasmitter(mConfig, mLinkd, seqIdGenerator);
		mStatManager = new StatManager(mContext, mLinkd, mConfig);
		mCallManager.setStatManager(mStatManager);
		mCallManager.setAppUserQuerier(mAppUserQuerier);
		mCallManager.setLinkdManager(mLinkd);
	}

	/**
	 * Returns false when no instance is registered through init or the call manager is null;
	 * otherwise it asks the call manager whether a call exists.
	 */
	public static boolean isLocalCallBusy() {
		YYClient client = sInstance;
		if (client != null) {
			CallManager manager = client.callManager();
			if (manager != null) {
				return manager.isExistCall();
			}
		}
		return false;
	}

	@Override
	public void onNetworkStateChanged(boolean isNetworkAvaliable) {
		// The service is re-checked only when the network is back and a connection was requested,
		// so a closed or logged-out client stays idle.
		if (isNetworkAvaliable && mConnectionOpened) {
			YYService.check(mContext);
		}
	}

	/**
	 * Publishing sInstance here rather than in the constructor means an unregistered client is
	 * never seen by isLocalCallBusy.
	 */
	public void init() {
		sInstance = this;
		NetworkReceiver.addNetworkStateListener(this);
		HttpAlertEventManager.getInstance().init(mContext, mConfig);
	}

	/**
	 * Undoes init in reverse order.
	 */
	public void deinit() {
		HttpAlertEventManager.getInstance().deinit();
		NetworkReceiver.removeNetworkStateListener(this);
		sInstance = null;
	}

	@Override
	public void onLinkdKickOff(int reason) {
		// Being kicked off clears local account data through the handler-posted logoutLocal.
		Log.e(TAG, "You are kicked off reason=" + reason);
		logoutLocal();
	}

	/**
	 * Runs only while ClientConfig says an upload is needed; activateAccount sets that mark.
	 * Success marks the upload done, and failure only logs, so the mark is checked again at the
	 * next call, which comes after a linkd state change.
	 */
	void uploadVideoStatus() {
		if (ClientConfig.isNeedUploadVideoStatus(mContext)) {
			Log.d(TAG, "upload video status: " + ClientConfig.supportVideo);
			mAppUserQuerier.updateVideoSupportStatus(ClientConfig.supportVideo, new IUpdateUserConfigResultListener() {

				@Override
				public void onSuccess() {
					Log.d(TAG, "upload video status success");
					ClientConfig.markUploadVideoSuccess(mContext);
				}

				@Override
				public void onFailed(int error) {
					Log.d(TAG, "upload video status fail error=" + error + ", connected=" + mLinkd.isConnected());
				}
			});
		}
	}

	@Override
	public void onLinkdConnStat(int stat) {
		// Masking with 0xFFFFFFFFL prints the uid as unsigned, so -1 is logged as 4294967295.
		Log.trace(TAG, "linkd state=" + stat + ", uid=" + (mConfig.uid() & 0xFFFFFFFFL));
		YYDebug.updateConnNotification(mContext, mConfig.uid(), mLinkd.isConnected());
		// Only state value 2 notifies the call manager and tries the video status upload; every
		// other state only refreshes the debug notification.
		if (stat == 2) {
			mCallManager.onLinkdConnected();
			uploadVideoStatus();
		}
	}

	/**
	 * A null listener ends in the NullPointerException branch and is only logged, so callers may
	 * pass null.
	 */
	private void notifyResult(IResultListener l, boolean success, int reason) {
		try {
			if (success) {
				l.onOpSuccess();
			} else {
				l.onOpFailed(reason);
			}
		} catch (RemoteException e) {
			Log.w(TAG, "notify result failed", e);
		} catch (NullPointerException e) {
			Log.w(TAG, "notify result npe", e);
		}
	}

	@Override
	public void logoutFromServer(final IResultListener l) {
		// Posted so that the linkd logout is ordered with the other handler work.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLinkd.logout(l);
			}
		});
	}

	@Override
	public void activateAccount(String deviceId, final List<String> phones, final IAccountResultListener l) {
		// phones and convertedPhones can differ in length; every reply array is sized by the
		// original phones list, and only the first converted number is used below.
		List<Long> convertedPhones = PhoneNumUtil.convertPhones(phones);
		if (convertedPhones.isEmpty()) {
			// No usable number: every entry reports RESULT_FALSE and the LBS manager is not
			// contacted.
			long[] result = new long[phones.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = Account.RESULT_FALSE;
			}
			if (l != null) {
				try {
					l.onResult(phones, result);
				} catch (RemoteException e) {
					Log.w(TAG, "activate account callback throws exception", e);
				}
			}
			return;
		} else if (convertedPhones.size() > 1) {
			Log.w(TAG, "activate account phones number=" + convertedPhones.size());
		}

		// The mark is set before any path continues, so the next linkd state change uploads the
		// video status.
		ClientConfig.markNeedUploadVideoStatus(mContext);

		// A valid cookie for the same number answers RESULT_TRUE for all entries at once and
		// clears the logout mark. A different number first clears the old account synchronously,
		// not posted, so its user data is gone before the LBS activation starts.
		if (mConfig.isCookieValid()) {
			if (mConfig.phoneNo() == convertedPhones.get(0)) {
				Log.i(TAG, "phone already activated");
				mConfig.clearLogoutMark();

				long[] result = new long[phones.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = Account.RESULT_TRUE;
				}

				if (l != null) {
					try {
						l.onResult(phones, result);
					} catch (RemoteException e) {
						Log.w(TAG, "activate account callback throws exception", e);
					}
				}
				return;
			} else {
				Log.i(TAG, "logout previous phone before activate new phone");
				doLogoutLocal();
			}
		}

		// After the LBS reply is forwarded, a login starts only if linkd is not connected and the
		// activation left a valid cookie. doLogin runs directly on the callback thread, and its
		// listener only logs.
		mLbs.activateAccount(deviceId, phones, convertedPhones, new IAccountResultListener() {
			@Override
			public void onResult(List<String> phones, long[] result) {
				try {
					if (l != null) {
						l.onResult(phones, result);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "activate account callback throws exception", e);
				}
				if (!mLinkd.isConnected()) {
					if (mConfig.isCookieValid()) {
						mConnectionOpened = true;
						mLinkd.setConnectionOpened(mConnectionOpened);
						doLogin(new IResultListener() {

							@Override
							public IBinder asBinder() {
								return null;
							}

							@Override
							public void onOpSuccess() {
								Log.i(TAG, "login success after activate");
							}

							@Override
							public void onOpFailed(int reason) {
								Log.i(TAG, "login fail after activate reason=" + reason);
							}
						});
					}
				}

				// Runs after every LBS reply, whether or not a login was started.
				YYDebug.updateConnNotification(mContext, mConfig.uid(), mLinkd.isConnected());
			}

			@Override
			public IBinder asBinder() {
				return null;
			}
		});
	}

	@Override
	public void checkAccountActivated(final List<String> phoneNos, final IAccountResultListener l) {
		if (mConfig.isCookieValid()) {
			Log.i(TAG, "check account through linkd");
			if (!mLinkd.isConnected()) {
				Log.i(TAG, "check account open connection first");
				mConnectionOpened = true;
				mLinkd.setConnectionOpened(mConnectionOpened);
				openConnection(new IResultListener() {

					@Override
					public IBinder asBinder() {
						return null;
					}

					@Override
					public void onOpSuccess() {
						doCheckAccountActivated(phoneNos, l);
					}

					@Override
					public void onOpFailed(int reason) {
						try {
							if (l != null) {
								l.onResult(phoneNos, null);
							}
						} catch (RemoteException e) {
							Log.w(TAG, "check account activated callback throws exception", e);
						}
					}
				});
			} else {
				doCheckAccountActivated(phoneNos, l);
			}
		} else {
			Log.e(TAG, "checkAccountActivated cookie is invalid");
			if (l != null) {
				try {
					l.onResult(phoneNos, null);
				} catch (RemoteException e) {
					Log.w(TAG, "checkAccountActivated callback throws exception", e);
				}
			}
		}
	}

	/**
	 * The reply keeps the caller's order. An entry becomes RESULT_TRUE only when its filtered
	 * number is non-zero and maps to a non-empty user list, so for ["a", "b"] with only b
	 * registered the result is [RESULT_FALSE, RESULT_TRUE].
	 */
	private void doCheckAccountActivated(final List<String> phoneNos, final IAccountResultListener l) {
		Log.d(TAG, "doCheckAccountActivated phoneNo.length=" + phoneNos.size());
		mAppUserQuerier.queryPhoneUserInfo(PhoneNumUtil.convertPhones(phoneNos), new IQueryPhoneUserInfoListener() {
			@Override
			public void onQueryPhoneUserInfoSucceed(HashMap<Long, PhoneUserList> phoneUserInfoMap) {
				long[] result = new long[phoneNos.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = Account.RESULT_FALSE;
				}
				if (phoneUserInfoMap != null) {
					for (int i = 0; i < phoneNos.size(); i++) {
						long convertedPhone = PhoneNumUtil.filterMobilePhone(phoneNos.get(i));
						if (convertedPhone != 0L) {
							PhoneUserList phoneUserList = phoneUserInfoMap.get(convertedPhone);
							if (phoneUserList != null && !phoneUserList.isEmpty()) {
								result[i] = Account.RESULT_TRUE;
							}
						}
					}
				}

				try {
					if (l != null) {
						l.onResult(phoneNos, result);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "check account activated callback throws exception", e);
				}
			}

			@Override
			public void onQueryPhoneUserInfoFailed(int error) {
				try {
					if (l != null) {
						l.onResult(phoneNos, null);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "check account activated callback throws exception", e);
				}
			}
		});
	}

	/**
	 * One pending getAccountStatus caller. mIsWaiting stays true until the merge task puts its
	 * numbers into a batch. The entry stays in the list until mAccountResultListener answers it.
	 */
	private class GetAccountStatusReq {
		List<String> mPhoneNumbers;
		IAccountResultListener mCallback;
		long mStartTime;
		boolean mIsWaiting;

		public GetAccountStatusReq(List<String> phoneNumbers, IAccountResultListener callback) {
			mPhoneNumbers = phoneNumbers;
			mCallback = callback;
			mStartTime = SystemClock.elapsedRealtime();
			mIsWaiting = true;
		}

		/**
		 * A negative elapsed time is replaced by IP_READ_TIMEOUT, so the request counts as old
		 * rather than new.
		 */
		public long getPassTime() {
			long time = SystemClock.elapsedRealtime() - mStartTime;
			if (time < 0) {
				time = YYTimeouts.IP_READ_TIMEOUT;
			}
			return time;
		}
	}

	/**
	 * Entries are added only by handler posts. The merge task scans the list, and
	 * mAccountResultListener removes answered entries.
	 */
	private final LinkedList<GetAccountStatusReq> mGetAccountStatusReqList = new LinkedList<GetAccountStatusReq>();

	/**
	 * Walks the queue. Entries already sent record their age in lastPassTime. The first waiting
	 * entry either starts a batch or stops the walk, and all later waiting entries join the batch.
	 * If no batch is formed, the task runs again in 10 ms. After a batch is sent the task is not
	 * re-posted, so later requests depend on getAccountStatus posting it.
	 */
	private final Runnable mCheckGetAccountStatusReqListTask = new Runnable() {

		@Override
		public void run() {
			List<String> merge = null;
			long lastPassTime = 0;
			int count = 0;
			Iterator<GetAccountStatusReq> it = mGetAccountStatusReqList.iterator();
			while (it.hasNext()) {
				GetAccountStatusReq req = it.next();
				if (!req.mIsWaiting) {
					lastPassTime = req.getPassTime();
					continue;
				}

				if (merge != null) {
					merge.addAll(req.mPhoneNumbers);
					req.mIsWaiting = false;
					count++;
					continue;
				}

				// isCheck is true when more entries follow. Example: a single 3-number request is
				// held while younger than 20 ms and then sent alone. If a second request arrives
				// at 8 ms, the first is held until it is 50 ms old, and then both go in one batch.
				boolean isCheck = it.hasNext();

				// the first waiting request is not yet due, so wait for more requests to merge
				if ((!isCheck && lastPassTime != 0 && lastPassTime < 50L && req.mPhoneNumbers.size() < 10)
						|| (!isCheck && req.getPassTime() < 20L && req.mPhoneNumbers.size() < 10)
						|| (isCheck && req.getPassTime() < 50L)) {
					break;
				}

				merge = new ArrayList<String>();
				merge.addAll(req.mPhoneNumbers);
				req.mIsWaiting = false;
				count++;
			}

			if (merge != null) {
				Log.i(TAG, "doGetAccountStatus size:" + merge.size() + " time:" + SystemClock.elapsedRealtime()
						+ " count:" + count);
				doGetAccountStatus(merge, mAccountResultListener);
			} else {
				// Nothing was due yet, so the queue is polled again after a short delay.
				mHandler.postDelayed(this, 10L);
			}
		}
	};

	@Override
	public void getAccountStatus(final List<String> phoneNos, final IAccountResultListener l) {
		Log.i(TAG, "getAccountStatus size:" + phoneNos.size() + " time:" + SystemClock.elapsedRealtime());
		if (mConfig.isCookieValid()) {
			if (!mLinkd.isConnected()) {
				Log.i(TAG, "get account status open connection first");
				mConnectionOpened = true;
				mLinkd.setConnectionOpened(mConnectionOpened);
				openConnection(new IResultListener() {

					@Override
					public IBinder asBinder() {
						return null;
					}

					@Override
					public void onOpSuccess() {
						final GetAccountStatusReq getAccountStatusReq = new GetAccountStatusReq(phoneNos, l);
						// The add is posted before the task is re-posted, so handler order
						// guarantees the task sees the new request. removeCallbacks drops any
						// pending 10 ms retry so the check runs at once.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mGetAccountStatusReqList.add(getAccountStatusReq);
							}
						});
						mHandler.removeCallbacks(mCheckGetAccountStatusReqListTask);
						mHandler.post(mCheckGetAccountStatusReqListTask);
					}

					@Override
					public void onOpFailed(int reason) {
						try {
							if (l != null) {
								l.onResult(phoneNos, null);
							}
						} catch (RemoteException e) {
							Log.w(TAG, "check account activated callback throws exception", e);
						}
					}
				});
			} else {
				final GetAccountStatusReq getAccountStatusReq = new GetAccountStatusReq(phoneNos, l);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mGetAccountStatusReqList.add(getAccountStatusReq);
					}
				});
				mHandler.removeCallbacks(mCheckGetAccountStatusReqListTask);
				mHandler.post(mCheckGetAccountStatusReqListTask);
			}
		} else {
			Log.e(TAG, "getAccountStatus cookie is invalid");
			if (l != null) {
				try {
					l.onResult(phoneNos, null);
				} catch (RemoteException e) {
					Log.w(TAG, "getAccountStatus callback throws exception", e);
				}
			}
		}
	}

	/**
	 * Receives each batch answer. Every sent entry whose numbers are all in the batch gets its own
	 * slice, mapped by indexOf. For batch ["a","b","c"] with results [r0,r1,r2], a request
	 * ["c","a"] gets [r2,r0]. A null results array is passed on as null, and answered entries are
	 * removed.
	 */
	private IAccountResultListener mAccountResultListener = new IAccountResultListener() {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onResult(List<String> phones, long[] results) throws RemoteException {
			Iterator<GetAccountStatusReq> it = mGetAccountStatusReqList.iterator();
			while (it.hasNext()) {
				GetAccountStatusReq req = it.next();
				// Entries still waiting were not in any batch, so they are skipped.
				if (req.mIsWaiting || !phones.containsAll(req.mPhoneNumbers)) {
					continue;
				}

				Log.i(TAG, "getAccountStatus cost:" + req.getPassTime());
				if (results == null) {
					try {
						if (req.mCallback != null) {
							req.mCallback.onResult(req.mPhoneNumbers, null);
						}
					} catch (RemoteException e) {
						Log.w(TAG, "getAccountStatus callback throws exception", e);
					}
				} else {
					long[] resResult = new long[req.mPhoneNumbers.size()];
					for (int j = 0; j < req.mPhoneNumbers.size(); j++) {
						resResult[j] = results[phones.indexOf(req.mPhoneNumbers.get(j))];
					}
					try {
						if (req.mCallback != null) {
							req.mCallback.onResult(req.mPhoneNumbers, resResult);
						}
					} catch (RemoteException e) {
						Log.w(TAG, "getAccountStatus callback throws exception", e);
					}
				}
				it.remove();
			}
		}
	};

	/**
	 * Shared by the cached and fresh query chains of one doGetAccountStatus call and guarded by
	 * synchronizing on itself. The cached side stores appUserList or isQueryFailed. The fresh side
	 * stores newPhoneUserInfoMap when it matched the cache and no app-info outcome had arrived
	 * yet.
	 */
	private class CachedAccountInfo {
		boolean isQueryFailed = false;
		HashMap<Long, PhoneUserList> oldPhoneUserInfoMap;
		HashMap<Long, PhoneUserList> newPhoneUserInfoMap;
		AppUserList appUserList;
	}

	/**
	 * Starts two lookups together. The cached one reads cached phone users and queries their app
	 * info; the fresh one queries phone users from the server. If the fresh map matches the cached
	 * one, whichever side finishes second answers, combining the fresh map with the cached app
	 * list. Otherwise the fresh side queries app info itself.
	 */
	public void doGetAccountStatus(final List<String> phoneNos, final IAccountResultListener l) {
		final List<Long> convertedPhones = PhoneNumUtil.convertPhones(phoneNos);
		Log.d(TAG, "get account status phoneNos.length=" + phoneNos.size() + ", convertedPhones.size="
				+ convertedPhones.size());
		final CachedAccountInfo cachedAccountInfo = new CachedAccountInfo();
		mAppUserQuerier.getCachedAppUidTypeByPhone(convertedPhones, new IQueryPhoneUserInfoListener() {
			@Override
			public void onQueryPhoneUserInfoSucceed(HashMap<Long, PhoneUserList> phoneUserInfoMap) {
				if (phoneUserInfoMap != null && !phoneUserInfoMap.isEmpty()) {
					cachedAccountInfo.oldPhoneUserInfoMap = phoneUserInfoMap;
					mAppUserQuerier.queryAppUserInfoAndCallOption(phoneUserInfoMap, 0, 0, 0, 0, 0,
							new IQueryAppUserInfoAndCallOptionListener() {
						@Override
						public void onQueryAppUserInfoAndCallOptionSucceed(int callOption, AppUserList appUserList) {
							// Without a stored fresh map, the list is kept for the fresh side.
							// With one, the fresh side has already matched and is waiting, so this
							// side answers.
							synchronized (cachedAccountInfo) {
								if (cachedAccountInfo.newPhoneUserInfoMap == null) {
									cachedAccountInfo.appUserList = appUserList;
								} else {
									long[] result = getResultForGetAccountStatus(phoneNos,
											cachedAccountInfo.newPhoneUserInfoMap, appUserList);
									Log.i(TAG, "get account status cache return by cache hits point 1");
									try {
										if (l != null) {
											l.onResult(phoneNos, result);
										}
									} catch (RemoteException e) {
										Log.w(TAG, "get account status cache callback throws exception", e);
									}
								}
							}
						}

						@Override
						public void onQueryAppUserInfoAndCallOptionFailed(int error) {
							// Recording the failure makes the fresh side answer with a null app
							// list, which sets only activation and video-support flags.
							synchronized (cachedAccountInfo) {
								if (cachedAccountInfo.newPhoneUserInfoMap == null) {
									cachedAccountInfo.isQueryFailed = true;
								} else {
									long[] result = getResultForGetAccountStatus(phoneNos,
											cachedAccountInfo.newPhoneUserInfoMap, null);
									Log.i(TAG, "get account status cache return by cache hits point 2");
									try {
										if (l != null) {
											l.onResult(phoneNos, result);
										}
									} catch (RemoteException e) {
										Log.w(TAG, "get account status cache callback throws exception", e);
									}
								}
							}
						}
					});
				} else {
					// oldPhoneUserInfoMap stays null and is passed as such to the fresh side's
					// match check.
					Log.i(TAG, "get account status cache result is empty");
				}
			}

			@Override
			public void onQueryPhoneUserInfoFailed(int error) {
				Log.i(TAG, "get account status cache hits failed point 1");
			}
		});

		mAppUserQuerier.queryPhoneUserInfo(convertedPhones, new IQueryPhoneUserInfoListener() {
			@Override
			public void onQueryPhoneUserInfoSucceed(final HashMap<Long, PhoneUserList> phoneUserInfoMap) {
				// The fresh result is cached before anything else, so the cached path of later
				// calls can see it.
				mAppUserQuerier.putPhoneUserInfoToCache(convertedPhones, phoneUserInfoMap);
				if (phoneUserInfoMap != null && !phoneUserInfoMap.isEmpty()) {
					synchronized (cachedAccountInfo) {
						if (mAppUserQuerier.isPhoneUserInfoMapMatch(cachedAccountInfo.oldPhoneUserInfoMap,
								phoneUserInfoMap)) {
							Log.i(TAG, "get account status cache hits success");
							// newPhoneUserInfoMap is set only here, when no app-info outcome has
							// arrived, and the cached side answers only once it is set; this gives
							// one answer per call.
							if (cachedAccountInfo.appUserList == null && !cachedAccountInfo.isQueryFailed) {
								cachedAccountInfo.newPhoneUserInfoMap = phoneUserInfoMap;
							} else {
								long[] result = getResultForGetAccountStatus(phoneNos, phoneUserInfoMap,
										cachedAccountInfo.appUserList);
								Log.i(TAG, "get account status return by cache hits point 3");
								try {
									if (l != null) {
										l.onResult(phoneNos, result);
									}
								} catch (RemoteException e) {
									Log.w(TAG, "get account status callback throws exception", e);
								}
							}
							// The separate app-info query is skipped because the cached query
							// already covers the same users.
							return;
						} else {
							Log.i(TAG, "get account status cache hits failed point 2");
						}
					}

					// Reached when the cache did not match. A failed query still answers, with a
					// null app list.
					mAppUserQuerier.queryAppUserInfoAndCallOption(phoneUserInfoMap, 0, 0, 0, 0, 0,
							new IQueryAppUserInfoAndCallOptionListener() {
						@Override
						public void onQueryAppUserInfoAndCallOptionSucceed(int calloption, AppUserList appUserList) {
							long[] result = getResultForGetAccountStatus(phoneNos, phoneUserInfoMap, appUserList);
							try {
								if (l != null) {
									l.onResult(phoneNos, result);
								}
							} catch (RemoteException e) {
								Log.w(TAG, "get account status callback throws exception", e);
							}
						}

						@Override
						public void onQueryAppUserInfoAndCallOptionFailed(int error) {
							long[] result = getResultForGetAccountStatus(phoneNos, phoneUserInfoMap, null);
							try {
								if (l != null) {
									l.onResult(phoneNos, result);
								}
							} catch (RemoteException e) {
								Log.w(TAG, "get account status callback throws exception", e);
							}
						}
					});
				} else {
					// An empty or null fresh map means no number is registered, so every entry is
					// 0.
					long[] result = new long[phoneNos.size()];
					for (int i = 0; i < result.length; i++) {
						result[i] = 0;
					}
					synchronized (cachedAccountInfo) {
						Log.i(TAG, "get account status return by phoneUserList is empty");
						try {
							if (l != null) {
								l.onResult(phoneNos, result);
							}
						} catch (RemoteException e) {
							Log.w(TAG, "get account status callback throws exception", e);
						}
					}
				}
			}

			@Override
			public void onQueryPhoneUserInfoFailed(int error) {
				try {
					Log.i(TAG, "get account status return onQueryPhoneUserInfoFailed");
					if (l != null) {
						l.onResult(phoneNos, null);
					}
				} catch (RemoteException e) {
					Log.w(TAG, "get account status callback throws exception", e);
				}
			}
		});
	}

	/**
	 * Builds one flag word per caller entry, in the caller's order. A non-empty user list gives
	 * ACCOUNT_ACTIVATED, and any user that supports video adds VIDEO_SUPPORT. With a null
	 * appUserList only those two flags can be set.
	 */
	private long[] getResultForGetAccountStatus(List<String> phoneNos,
			HashMap<Long, PhoneUserList> phoneUserInfoMap, AppUserList appUserList) {
		final int myNetworkType = Utils.getMyNetworkType(mContext);
		long[] result = new long[phoneNos.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = 0;
		}

		for (int i = 0; i < phoneNos.size(); i++) {
			long convertedPhone = PhoneNumUtil.filterMobilePhone(phoneNos.get(i));
			if (convertedPhone != 0L) {
				PhoneUserList phoneUserList = phoneUserInfoMap.get(convertedPhone);
				if (phoneUserList != null && !phoneUserList.isEmpty()) {
					result[i] |= Account.ACCOUNT_ACTIVATED;
					int j, k;
					for (j = 0; j < phoneUserList.size(); j++) {
						PhoneUserInfo phoneUserInfo = phoneUserList.get(j);
						if (phoneUserInfo.isSupportVideo()) {
							result[i] |= Account.VIDEO_SUPPORT;
						}
						if (appUserList == null) {
							continue;
						}

						for (k = 0; k < appUserList.size(); k++) {
							AppUserInfo appUserInfo = appUserList.get(k);
							// Only the first app entry with the same uid decides. It is offline
							// when the local network type is 2, resCode is 0 or 1, or its
							// version's net type is 3. Otherwise VOICE_ONLINE is set, and
							// VIDEO_ONLINE too if this phone user supports video.
							if (phoneUserInfo.uid == appUserInfo.peerUid) {
								boolean isOffline = false;
								if (myNetworkType == 2) {
									isOffline = true;
								}
								if (appUserInfo.resCode == 1 || appUserInfo.resCode == 0) {
									isOffline = true;
								}
								if (ClientVerUtil.getNetType(appUserInfo.uVersion) == 3) {
									isOffline = true;
								}
								if (!isOffline) {
									result[i] |= Account.VOICE_ONLINE;
									if (phoneUserInfo.isSupportVideo()) {
										result[i] |= Account.VIDEO_ONLINE;
									}
								}
								// The phone number is logged masked and the uid unsigned.
								Log.v(TAG,
										new StringBuilder().append("get account status uid(")
												.append(phoneUserInfo.uid & 0xFFFFFFFFL)
												.append(")")
												.append(" miui(")
												.append(phoneUserInfo.appId == mConfig.appId())
												.append(")")
												.append(" offline(")
												.append(isOffline)
												.append(")")
												.append(" phone(")
												.append(PhoneNumUtil.maskPhoneNumber(phoneNos.get(i),
														2)).append(")").append(" uversion(")
												.append(appUserInfo.uVersion).append(")").append(" video(")
												.append(phoneUserInfo.isSupportVideo()).append(")").append(" myNet(")
												.append(myNetworkType).append(")")
												.toString());
								break;
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public void detectLink(int[] uid, IDetectListener callback, int timeOut) {
		// Sends the fixed CheckOnline command to the given uids through the transmitter, passing
		// the callback and timeout through.
		mMsgTransmitter.transparentMsg(uid, "{\"cmd\":\"CheckOnline\"}", callback, timeOut);
	}

	/**
	 * Runs synchronously. activateAccount calls it directly, while logoutLocal posts it. User data
	 * is cleared before the notification refresh, so the refresh shows the cleared uid.
	 */
	private void doLogoutLocal() {
		Log.trace(TAG, "logout local");
		mLbs.onLogout();
		mLinkd.onLogout();
		mConfig.clearUserData();
		NIORunner.getInstance().tryStop();
		YYDebug.updateConnNotification(mContext, mConfig.uid(), mLinkd.isConnected());
	}

	@Override
	public void closeConnection() {
		Log.i(TAG, "close connection");
		mConnectionOpened = false;
		mLinkd.setConnectionOpened(mConnectionOpened);
		mLbs.disconnect();
		mLinkd.disconnect(false);

		NIORunner.getInstance().tryStop();
	}

	@Override
	public void logout() {
		Log.i(TAG, "logout");
		mConnectionOpened = false;
		mLinkd.setConnectionOpened(mConnectionOpened);
		mLbs.disconnect();
		mLinkd.disconnect(false);
		// activateAccount clears this mark again when the same number is activated with a valid
		// cookie.
		mConfig.markLogouted();

		NIORunner.getInstance().tryStop();
	}

	@Override
	public void logoutLocal() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				doLogoutLocal();
			}
		});
	}

	@Override
	public YYConfig config() {
		return mConfig;
	}

	@Override
	public LinkdManager linkd() {
		return mLinkd;
	}

	@Override
	public CallManager callManager() {
		return mCallManager;
	}

	@Override
	public void setDebug(boolean open) {
		// The developer-mode listener is told after the notification is shown or hidden.
		if (open) {
			YYDebug.updateConnNotification(mContext, mConfig.uid(), mLinkd.isConnected());
		} else {
			YYDebug.hideConnNotification(mContext);
		}
		notifyDeveloperModeChange();
	}

	/**
	 * Checks are made in order: already connected reports success with code 4, no network reports
	 * failure with code 2, and otherwise linkd connects and answers the listener itself.
	 */
	private void doLogin(IResultListener l) {
		Log.i(TAG, "YYClient doLogin");
		if (mLinkd.isConnected()) {
			Log.i(TAG, "[client]linkd is already connected.");
			notifyResult(l, true, 4);
		} else if (!Utils.isNetworkAvailable(mContext)) {
			Log.w(TAG, "[client]login fail due to no network.");
			notifyResult(l, false, 2);
		} else {
			Log.i(TAG, "YYClient doLogin to linkd with cookie");
			mLinkd.connect(l);
		}
	}

	@Override
	public void openConnection(final IResultListener l) {
		Log.i(TAG, "open connection");
		// The flag is set before the post, so a network change arriving in between already sees
		// the requested connection.
		mConnectionOpened = true;
		mLinkd.setConnectionOpened(mConnectionOpened);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				doLogin(l);
			}
		});
	}

	@Override
	public IStatManager statManager() {
		return mStatManager;
	}

	@Override
	public void setDecoderCfg(int cfg) {
		mCallManager.setDecoderCfg(cfg);
	}

	@Override
	public int getDecoderCfg() {
		return mCallManager.getDecoderCfg();
	}

	@Override
	public void setEventResultListener(IEventResultListener listener) throws RemoteException {
		mIEventResultListener = listener;
	}

	/**
	 * Forwarded only when a listener is set; a RemoteException from it propagates to the caller.
	 */
	@Override
	public void reportEventResult(String sessionId, int event, String command, long time, float value)
			throws RemoteException {
		if (mIEventResultListener != null) {
			mIEventResultListener.onEventResult(sessionId, event, command, time, value);
		}
	}

	@Override
	public void setDeveloperModeListener(IDeveloperModeListener listener) throws RemoteException {
		mIDeveloperModeListener = listener;
		notifyDeveloperModeChange();
	}

	/**
	 * Sends YYDebug.DEBUG, and a remote failure is only logged.
	 */
	public void notifyDeveloperModeChange() {
		if (mIDeveloperModeListener != null) {
			try {
				mIDeveloperModeListener.onDevModeChange(YYDebug.DEBUG);
			} catch (RemoteException e) {
				Log.e(TAG, "notifyDeveloperModeChange e=", e);
			}
		}
	}
}
