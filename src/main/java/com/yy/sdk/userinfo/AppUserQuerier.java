/*
 * Sends four kinds of user-info requests over a DataSource, matches each response to its caller by
 * sequence id, and keeps a bounded cache from phone to users. Each request method takes a fresh id
 * from getNextSeq, stores the listener under that id, sends with ensureSend and posts a timeout on
 * mHandler. onData unmarshals each response and routes it to the matching handle method. A handler
 * and its timeout both get and remove the listener under that map's lock, so whichever runs first
 * calls it and the other finds nothing. The cache and map-comparison methods work only on local
 * data and send nothing.
 */
package com.yy.sdk.userinfo;

import android.os.Handler;
import android.util.SparseArray;

import com.yy.sdk.alert.AlertEvent;
import com.yy.sdk.alert.AlertEventManager;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.protocol.DataSource;
import com.yy.sdk.protocol.UriDataHandler;
import com.yy.sdk.protocol.userinfo.PCS_AppGetUserInfoReq;
import com.yy.sdk.protocol.userinfo.PCS_AppGetUserInfoRes;
import com.yy.sdk.protocol.userinfo.PCS_GetAppUserInfoAndCallOption;
import com.yy.sdk.protocol.userinfo.PCS_GetAppUserInfoAndCallOptionRes;
import com.yy.sdk.protocol.userinfo.PCS_MiPhoneUserInfoReq;
import com.yy.sdk.protocol.userinfo.PCS_MiPhoneUserInfoRes;
import com.yy.sdk.protocol.userinfo.PCS_MiUpdateVideoStatusReq;
import com.yy.sdk.protocol.userinfo.PCS_MiUpdateVideoStatusRes;
import com.yy.sdk.protocol.userinfo.PhoneUserInfo;
import com.yy.sdk.protocol.userinfo.PhoneUserList;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUserQuerier implements UriDataHandler {
    private static final String TAG = "lorlator-query";
    private final DataSource mDataSource;
    /**
     * Source of request sequence ids, shared by all four request kinds, so ids differ across kinds
     * as well as within one.
     */
    private final AtomicInteger mCurSeq;
    private final YYConfig mConfig;

    /**
     * Pending listeners keyed by sequence id, one map per request kind. Each map is its own lock.
     * An entry lives from send until its response or its timeout removes it.
     */
    final SparseArray<IQueryPhoneUserInfoListener> mPhoneUserInfoListeners;
    final SparseArray<IQueryAppUserInfoAndCallOptionListener> mAppUserInfoAndCallOptionListeners;
    final SparseArray<IAppUserInfoListener> mAppFetchUserInfoListeners;
    final SparseArray<IUpdateUserConfigResultListener> mUpdateConfigListeners;
    final AlertEventManager mAlertEventManager;

    /**
     * Maps a phone to its users. It keeps insertion order, and the cache methods remove and re-put
     * a key to move it to the newest end, so iteration starts at the phone touched longest ago.
     */
    private final LinkedHashMap<Long, PhoneUserList> mCachedAppUidTypeInfo;

    // Timeout callbacks to listeners run on this handler's thread.
    private final Handler mHandler;

    /**
     * Seeds the counter from the clock truncated to int and made positive. It then registers this
     * object for the four response URIs that onData dispatches on; without those registrations no
     * response would reach onData.
     */
    public AppUserQuerier(DataSource data, YYConfig config, AlertEventManager alertEventManager) {
        mPhoneUserInfoListeners = new SparseArray<IQueryPhoneUserInfoListener>();
        mAppUserInfoAndCallOptionListeners = new SparseArray<IQueryAppUserInfoAndCallOptionListener>();
        mAppFetchUserInfoListeners = new SparseArray<IAppUserInfoListener>();

        mUpdateConfigListeners = new SparseArray<IUpdateUserConfigResultListener>();

        mCachedAppUidTypeInfo = new LinkedHashMap<Long, PhoneUserList>();
        mHandler = Daemon.reqHandler();
        mDataSource = data;
        mConfig = config;
        mCurSeq = new AtomicInteger(Math.abs((int) System.currentTimeMillis()));
        mAlertEventManager = alertEventManager;

        mDataSource.regUriHandler(756509, this);
        mDataSource.regUriHandler(538824, this);
        mDataSource.regUriHandler(518941, this);
        mDataSource.regUriHandler(757021, this);
    }

    /**
     * Hands out the next id. When the counter overflows, for example Integer.MAX_VALUE + 1
     * wrapping to Integer.MIN_VALUE, the non-positive result is replaced by a fresh clock value
     * and counting continues from there.
     */
    private int getNextSeq() {
        int seq = mCurSeq.incrementAndGet();
        if (seq <= 0) {
            seq = Math.abs((int) System.currentTimeMillis());
            mCurSeq.set(seq);
        }

        return seq;
    }

    public void queryPhoneUserInfo(List<Long> phones, final IQueryPhoneUserInfoListener listener) {
        final int kSeqId = getNextSeq();
        // Connection state is captured at send time, so the timeout adds an alert only for
        // requests that went out while connected.
        final boolean isLinkdConnectedBefore = mDataSource.isConnected();
        // The listener is registered before sending, so a response that arrives before this method
        // returns still finds it.
        synchronized (mPhoneUserInfoListeners) {
            mPhoneUserInfoListeners.append(kSeqId, listener);
        }

        final PCS_MiPhoneUserInfoReq msg = new PCS_MiPhoneUserInfoReq();
        msg.seqId = kSeqId;
        msg.phones = phones;

        Log.d(TAG, "queryPhoneUserInfo " + msg.toString());
        Log.trace(TAG, "query uid by phone seq=" + kSeqId);

        ByteBuffer data = IProtoHelper.protoToByteBuffer(756253, msg);
        // The request is serialized under one URI but registered with the response URI and seq,
        // the same pair that handleMiPhoneUserInfoRes later passes to removeSend.
        mDataSource.ensureSend(data, 756509, kSeqId);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after IP_READ_TIMEOUT. A null listener means the response was already
                // handled, so nothing happens. Otherwise the caller gets code 13, and an alert
                // naming the request URI may be added.
                IQueryPhoneUserInfoListener listener;
                synchronized (mPhoneUserInfoListeners) {
                    listener = mPhoneUserInfoListeners.get(kSeqId);
                    mPhoneUserInfoListeners.remove(kSeqId);
                }
                if (listener != null) {
                    Log.trace(TAG, "query uid by phone timeout seq=" + kSeqId);
                    listener.onQueryPhoneUserInfoFailed(13);
                    if (isLinkdConnectedBefore && mAlertEventManager.shouldReportAlert()) {
                        AlertEvent event = new AlertEvent(12, 1, 756253);
                        mAlertEventManager.addAlertEvent(event);
                    }
                }
            }
        }, YYTimeouts.IP_READ_TIMEOUT);
    }

    private void handleMiPhoneUserInfoRes(PCS_MiPhoneUserInfoRes res) {
        Log.v(TAG, "handleMiPhoneUserInfoRes " + res.toString());
        // Clears the pending send stored under the same URI and seq before the listener is looked
        // up.
        mDataSource.removeSend(756509, res.seqId);
        IQueryPhoneUserInfoListener listener = null;
        // Getting and removing under the lock keeps this handler and the timeout runnable from
        // both calling the listener. An unknown or timed-out seq yields null, and the result is
        // only logged.
        synchronized (mPhoneUserInfoListeners) {
            listener = mPhoneUserInfoListeners.get(res.seqId);
            mPhoneUserInfoListeners.remove(res.seqId);
        }

        Log.trace(TAG, "query uid by phone res size=" + res.resultUids.size() + ", seq=" + res.seqId);
        if (listener != null) {
            listener.onQueryPhoneUserInfoSucceed(res.resultUids);
        }
    }

    /**
     * Queries app user info and the call option for the users of the given phones.
     */
    public void queryAppUserInfoAndCallOption(HashMap<Long, PhoneUserList> phoneUserInfoMap, int channel, int latitude,
        int longtitude, int linkdRtt, int callsetting, final IQueryAppUserInfoAndCallOptionListener listener) {

        final int kSeqId = getNextSeq();
        final boolean isLinkdConnectedBefore = mDataSource.isConnected();
        PCS_GetAppUserInfoAndCallOption msg = new PCS_GetAppUserInfoAndCallOption();
        msg.appId = mConfig.appId();

        // The uid of the person to make the query.
        msg.senderUid = mConfig.uid();

        // The channel is narrowed to short, so values outside -32768..32767 lose their high bits.
        msg.senderChnn = (short) channel;
        msg.senderLatitude = latitude;
        msg.senderLongtitude = longtitude;
        msg.seqId = kSeqId;
        msg.callerLinkdRtt = linkdRtt;
        msg.callerSetting = callsetting;
        // The phone number of the person to make the query.
        msg.callerPhone = String.valueOf(mConfig.phoneNo());

        // Flattens the map into one entry per user, each carrying the user's uid and its phone as
        // a decimal string. For example, {100: [uid 1, uid 2]} yields two entries with peerPhone
        // "100". Phones with a null or empty list add nothing.
        Set<Long> key = phoneUserInfoMap.keySet();
        for (Long phone : key) {
            PhoneUserList phoneUserList = phoneUserInfoMap.get(phone);
            if (phoneUserList != null && !phoneUserList.isEmpty()) {
                int phoneUserSize = phoneUserList.size();
                for (int i = 0; i < phoneUserSize; i++) {
                    PCS_GetAppUserInfoAndCallOption.GetAppUserInfo appUserInfo =
                        new PCS_GetAppUserInfoAndCallOption.GetAppUserInfo();
                    appUserInfo.peerUid = phoneUserList.get(i).uid;
                    appUserInfo.peerPhone = Long.toString(phone);
                    msg.mAppUserInfos.add(appUserInfo);
                }
            }
        }

        Log.v(TAG, "queryAppUserInfoAndCallOption req=" + msg.toString());
        Log.trace(TAG, "query call info seq=" + kSeqId);

        ByteBuffer data = IProtoHelper.protoToByteBuffer(538568, msg);

        // Registered after the payload is built but before ensureSend, so the listener is in place
        // before any response can match it.
        synchronized (mAppUserInfoAndCallOptionListeners) {
            mAppUserInfoAndCallOptionListeners.append(kSeqId, listener);
        }

        mDataSource.ensureSend(data,
            538824, kSeqId);

        // Same timeout contract as queryPhoneUserInfo: code 13 to the listener, and an alert
        // carrying this request's URI if the request went out while connected.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IQueryAppUserInfoAndCallOptionListener listener;
                synchronized (mAppUserInfoAndCallOptionListeners) {
                    listener = mAppUserInfoAndCallOptionListeners.get(kSeqId);
                    mAppUserInfoAndCallOptionListeners.remove(kSeqId);
                }
                if (listener != null) {
                    Log.trace(TAG, "query call info timeout seq=" + kSeqId);
                    listener.onQueryAppUserInfoAndCallOptionFailed(13);
                    if (isLinkdConnectedBefore && mAlertEventManager.shouldReportAlert()) {
                        AlertEvent event = new AlertEvent(12, 1, 538568);
                        mAlertEventManager.addAlertEvent(event);
                    }
                }
            }
        }, YYTimeouts.IP_READ_TIMEOUT);
    }

    private void handleGetAppUserInfoAndCallOptionRes(PCS_GetAppUserInfoAndCallOptionRes res) {
        Log.v(TAG, "handleGetAppUserInfoAndCallOptionRes res=" + res.toString());

        // Clears the pending send, then takes the listener out under the lock. The call option and
        // user list are delivered only if the timeout has not already claimed the listener.
        mDataSource.removeSend(538824,
            res.seqId);

        IQueryAppUserInfoAndCallOptionListener listener = null;
        synchronized (mAppUserInfoAndCallOptionListeners) {
            listener = mAppUserInfoAndCallOptionListeners.get(res.seqId);
            mAppUserInfoAndCallOptionListeners.remove(res.seqId);
        }
        Log.trace(TAG, "query call info res size=" + res.mAppUserInfoRes.size()
            + ", seq=" + res.seqId);
        if (listener != null) {
            listener.onQueryAppUserInfoAndCallOptionSucceed(res.calloption, res.mAppUserInfoRes);
        }
    }

    public void fetchUserInfo(List<Integer> uids, ArrayList<String> infoCols,
        final IAppUserInfoListener listener) {
        // uids must be non-null, since its size is read for logging before anything else.
        Log.v(TAG, "fetchUserInfo:" + uids.size());

        final int kSeqId = getNextSeq();
        final boolean isLinkdConnectedBefore = mDataSource.isConnected();
        PCS_AppGetUserInfoReq msg = new PCS_AppGetUserInfoReq();
        msg.appId = mConfig.appId();
        msg.myUid = mConfig.uid();
        msg.seqId = kSeqId;
        // uids and infoCols are assigned by reference and read when the message is serialized a
        // few lines below.
        msg.uids = uids;

        msg.userInfoColumns = infoCols;

        Log.trace(TAG, "fetch user info seq=" + kSeqId);

        // Registration comes before ensureSend so a fast response can find the listener.
        synchronized (mAppFetchUserInfoListeners) {
            mAppFetchUserInfoListeners.append(kSeqId, listener);
        }

        ByteBuffer bb = IProtoHelper.protoToByteBuffer(518685, msg);

        mDataSource.ensureSend(bb, 518941, kSeqId);

        // On timeout the listener gets code 13 through onFetchFailed, plus an alert with this
        // request's URI under the same connection rule.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IAppUserInfoListener l;
                synchronized (mAppFetchUserInfoListeners) {
                    l = mAppFetchUserInfoListeners.get(kSeqId);
                    mAppFetchUserInfoListeners.remove(kSeqId);
                }
                if (l != null) {
                    Log.trace(TAG, "fetch user info timeout seq=" + kSeqId);
                    l.onFetchFailed(13);
                    if (isLinkdConnectedBefore && mAlertEventManager.shouldReportAlert()) {
                        AlertEvent event = new AlertEvent(12, 1, 518685);
                        mAlertEventManager.addAlertEvent(event);
                    }
                }
            }
        }, YYTimeouts.IP_READ_TIMEOUT);
    }

    private void handleGetUserInfoRes(PCS_AppGetUserInfoRes response) {
        Log.d(TAG, "handleGetUserInfoRes:" + response.seqId + ", " + response.toString());

        // Clears the pending send for this seq. If the listener has already timed out, the
        // response is only logged.
        mDataSource.removeSend(518941, response.seqId);

        IAppUserInfoListener l;
        synchronized (mAppFetchUserInfoListeners) {
            l = mAppFetchUserInfoListeners.get(response.seqId);
            mAppFetchUserInfoListeners.remove(response.seqId);
        }

        Log.trace(TAG, "fetch use info res size=" + response.userInfos.size() + ", seq=" + response.seqId);
        if (l != null) {
            l.onFetchSucceed(response.userInfos);
        }
    }

    public void updateVideoSupportStatus(boolean isSupport, final IUpdateUserConfigResultListener listener) {
        final int kSeqId = getNextSeq();
        final boolean isLinkdConnectedBefore = mDataSource.isConnected();
        PCS_MiUpdateVideoStatusReq msg = new PCS_MiUpdateVideoStatusReq();
        msg.seqId = kSeqId;
        msg.status = isSupport;

        Log.trace(TAG, "update video support: seq=" + kSeqId + " status=" + isSupport);

        // Registered before sending, like the other request kinds.
        synchronized (mUpdateConfigListeners) {
            mUpdateConfigListeners.append(kSeqId, listener);
        }

        ByteBuffer bb = IProtoHelper.protoToByteBuffer(756765, msg);

        mDataSource.ensureSend(bb, 757021, kSeqId);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IUpdateUserConfigResultListener l;
                synchronized (mUpdateConfigListeners) {
                    l = mUpdateConfigListeners.get(kSeqId);
                    mUpdateConfigListeners.remove(kSeqId);
                }
                if (l != null) {
                    Log.trace(TAG, "update video support timeout seq=" + kSeqId);
                    // This request kind reports a timeout as 408 instead of 13, through the same
                    // onFailed callback that carries server errors.
                    l.onFailed(408);
                    if (isLinkdConnectedBefore && mAlertEventManager.shouldReportAlert()) {
                        AlertEvent event = new AlertEvent(12, 1, 756765);
                        mAlertEventManager.addAlertEvent(event);
                    }
                }
            }
        }, YYTimeouts.IP_READ_TIMEOUT);
    }

    private void handleUpdateVideoStatusRes(PCS_MiUpdateVideoStatusRes response) {
        Log.d(TAG, "handleUpdateVideoStatusRes:" + response.seqId + ", " + response.toString());

        mDataSource.removeSend(757021, response.seqId);

        IUpdateUserConfigResultListener l;
        synchronized (mUpdateConfigListeners) {
            l = mUpdateConfigListeners.get(response.seqId);
            mUpdateConfigListeners.remove(response.seqId);
        }

        Log.d(TAG, "update video status res=" + response);

        Log.trace(TAG, "update video status seq=" + response.seqId + ", res=" + response.err);
        if (l != null) {
            // Only err 200 counts as success. Any other server value goes straight to onFailed, so
            // callers cannot tell it from the timeout by callback alone.
            if (response.err == 200) {
                l.onSuccess();
            } else {
                l.onFailed(response.err);
            }
        }
    }

    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        // The buffer is switched to little-endian before any read, and the header is skipped when
        // present, so unmarshall starts at the payload. A URI outside the four registered ones is
        // ignored.
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (hasHead) {
            IProtoHelper.skipHeader(data);
        }

        if (uri == 756509) {
            PCS_MiPhoneUserInfoRes res = new PCS_MiPhoneUserInfoRes();
            try {
                res.unmarshall(data);
            } catch (InvalidProtocolData e) {
                Log.w(TAG, "unmarshal PCS_MiPhoneUserInfoRes failed", e);
                return;
            }
            handleMiPhoneUserInfoRes(res);

        } else if (uri == 538824) {
            PCS_GetAppUserInfoAndCallOptionRes res = new PCS_GetAppUserInfoAndCallOptionRes();
            try {
                res.unmarshall(data);
            } catch (InvalidProtocolData e) {
                Log.w(TAG, "unmarshal PCS_GetAppUserInfoAndCallOptionRes failed", e);
                return;
            }
            handleGetAppUserInfoAndCallOptionRes(res);
        } else if (uri == 518941) {
            PCS_AppGetUserInfoRes res = new PCS_AppGetUserInfoRes();
            try {
                res.unmarshall(data);
            } catch (InvalidProtocolData e) {
                Log.w(TAG, "unmarshal PCS_AppGetUserInfoRes failed", e);
                return;
            }
            handleGetUserInfoRes(res);
        } else if (uri == 757021) {
            PCS_MiUpdateVideoStatusRes res = new PCS_MiUpdateVideoStatusRes();
            try {
                res.unmarshall(data);
            } catch (InvalidProtocolData e) {
                Log.w(TAG, "unmarshal PCS_MiUpdateVideoStatusRes failed", e);
                return;
            }
            handleUpdateVideoStatusRes(res);
        }
    }

    /**
     * Answers from the cache alone, with no network request. It succeeds only if every given phone
     * is cached; otherwise the listener gets code 19.
     */
    public void getCachedAppUidTypeByPhone(List<Long> phones, final IQueryPhoneUserInfoListener listener) {
        HashMap<Long, PhoneUserList> phoneUserInfoMap = new HashMap<Long, PhoneUserList>();

        boolean isCacheFailed = false;
        synchronized (mCachedAppUidTypeInfo) {
            for (long phone : phones) {
                // Stops at the first uncached phone. Phones before it have already been moved to
                // the newest end of the cache.
                if (!mCachedAppUidTypeInfo.containsKey(phone)) {
                    isCacheFailed = true;
                    break;
                }
                // Removing and re-putting moves the phone to the newest end so it is evicted last.
                // A cached null or empty list still counts as a hit but is left out of the result,
                // e.g. phones [1, 2] with 2 cached as empty give {1: list}.
                PhoneUserList phoneUserList = mCachedAppUidTypeInfo.remove(phone);
                if (phoneUserList != null && !phoneUserList.isEmpty()) {
                    phoneUserInfoMap.put(phone, phoneUserList);
                }

                mCachedAppUidTypeInfo.put(phone, phoneUserList);
            }
        }
        // The listener is called on the caller's thread after the cache lock is released.
        if (isCacheFailed) {
            listener.onQueryPhoneUserInfoFailed(19);
        } else {
            listener.onQueryPhoneUserInfoSucceed(phoneUserInfoMap);
        }
    }

    /**
     * Caches an entry for every phone in phones. When phoneUserInfoMap is null or lacks a phone,
     * it stores null for that phone, so the phone is still a cache hit later.
     */
    public void putPhoneUserInfoToCache(List<Long> phones,
        HashMap<Long, PhoneUserList> phoneUserInfoMap) {
        synchronized (mCachedAppUidTypeInfo) {
            for (long phone : phones) {
                // Removing first makes the later put insert at the newest end instead of keeping
                // the old position.
                if (mCachedAppUidTypeInfo.containsKey(phone)) {
                    mCachedAppUidTypeInfo.remove(phone);
                }

                PhoneUserList newPhoneUserList = null;
                if (phoneUserInfoMap != null && phoneUserInfoMap.containsKey(phone)) {
                    newPhoneUserList = phoneUserInfoMap.get(phone);
                }

                // Once the cache grows past 400 entries, drop the 10 oldest.
                if (mCachedAppUidTypeInfo.size() > 400) {
                    // The iterator walks from the oldest entry. The size check runs before each
                    // put, so with 401 entries a new phone first drops 10 (to 391) and then adds
                    // itself (to 392).
                    Iterator<Long> iterator = mCachedAppUidTypeInfo.keySet().iterator();
                    int count = 10;
                    while (iterator.hasNext() && count-- > 0) {
                        iterator.next();
                        iterator.remove();
                    }
                }
                mCachedAppUidTypeInfo.put(phone, newPhoneUserList);
            }
        }
    }

    // Checks whether the old and the new user info maps hold the same phones and uids.
    public boolean isPhoneUserInfoMapMatch(HashMap<Long, PhoneUserList> oldUserInfoMap,
        HashMap<Long, PhoneUserList> newUserInfoMap) {
        // Null and empty maps count as the same, so null against {} matches, while {} against a
        // non-empty map does not.
        if (newUserInfoMap == null || newUserInfoMap.isEmpty()) {
            return oldUserInfoMap == null || oldUserInfoMap.isEmpty();
        }

        if (oldUserInfoMap == null || oldUserInfoMap.isEmpty()) {
            return false;
        }

        // Equal sizes plus every old phone being present in the new map means both hold the same
        // phone set. Each pair of lists is then compared by uid.
        if (newUserInfoMap.size() != oldUserInfoMap.size()) {
            return false;
        }

        Set<Long> phoneSet = oldUserInfoMap.keySet();
        for (long phone : phoneSet) {
            if (!newUserInfoMap.containsKey(phone)) {
                return false;
            }
            if (!isUserInfoListEqual(oldUserInfoMap.get(phone), newUserInfoMap.get(phone))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null list and an empty list count as the same, and a non-empty list never equals either.
     */
    private boolean isUserInfoListEqual(PhoneUserList oldPhoneUserList, PhoneUserList newPhoneUserList) {
        if (newPhoneUserList == null) {
            return oldPhoneUserList == null || oldPhoneUserList.isEmpty();
        }
        if (oldPhoneUserList == null || oldPhoneUserList.isEmpty()) {
            return newPhoneUserList.isEmpty();
        }

        if (oldPhoneUserList.size() != newPhoneUserList.size()) {
            return false;
        }

        // count rises for each new entry and falls again when an old entry has the same uid, so it
        // ends as the number of new uids missing from old. Order is ignored: old [5,7] against new
        // [7,5] gives 0 and true, while new [7,9] leaves 1 and false.
        int count = 0;
        int newAppUserInfoListSize = newPhoneUserList.size();
        for (int i = 0; i < newAppUserInfoListSize; i++) {
            count++;
            PhoneUserInfo newUserInfo = newPhoneUserList.get(i);
            int oldAppUserInfoListSize = oldPhoneUserList.size();
            for (int j = 0; j < oldAppUserInfoListSize; j++) {
                PhoneUserInfo oldUserInfo = oldPhoneUserList.get(j);
                if (oldUserInfo.uid == newUserInfo.uid) {
                    count--;
                    break;
                }
            }
        }
        if (count != 0) {
            return false;
        } else {
            return true;
        }
    }
}
