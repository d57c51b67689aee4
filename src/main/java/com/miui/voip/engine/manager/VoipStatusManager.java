/*
 * Caches account online status per phone number, normalizing each number before using it as a key
 * so that adding and reading agree on the key. A ConcurrentHashMap backs the cache, so several
 * threads can add and read without outside locking. getInstance offers a shared instance.
 */
package com.miui.voip.engine.manager;

import android.text.TextUtils;
import android.util.Log;

import com.miui.voip.utils.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoipStatusManager {
    private static final String TAG = VoipStatusManager.class.getSimpleName();

    private Map<String, AccountStatus> mCachedStatus;

    public VoipStatusManager() {
        // The HashMap passed in is empty, so the concurrent map starts empty.
        mCachedStatus = new ConcurrentHashMap<String, AccountStatus>(new HashMap<String, AccountStatus>());
    }

    /**
     * A null or empty number is rejected with false. Otherwise, a later status for the same
     * normalized number replaces the earlier one.
     */
    public boolean addStatusCache(String phoneNumber, AccountStatus status) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.e(TAG, "addContactStatus: phoneNumber is empty");
            return false;
        } else {
            phoneNumber = PhoneNumberUtils.getNormalizedNumber(phoneNumber);
            mCachedStatus.put(phoneNumber, status);
            return true;
        }
    }

    public AccountStatus getStatusCache(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        } else {
            phoneNumber = PhoneNumberUtils.getNormalizedNumber(phoneNumber);
            return mCachedStatus.get(phoneNumber);
        }
    }

    // 获取任何指定的number是否在线，只要有一个在线就返回在线
    public AccountStatus getStatusCache(String[] numberOrAccount) {
        // Starts from a status built with 0L and ORs each flag across every cached entry. For
        // example, one number that is audio-online and another that supports video give both flags
        // set. Unknown numbers add nothing, so an array with no cached numbers returns the
        // starting status.
        AccountStatus status = new AccountStatus(0L);
        for (String number : numberOrAccount) {
            AccountStatus cacheStatus = getStatusCache(number);
            if (cacheStatus != null) {
                status.setAudioOnline(status.mIsAudioOnline || cacheStatus.mIsAudioOnline);
                status.setSupportVideo(status.mIsSupportVideo || cacheStatus.mIsSupportVideo);
                status.setVideoOnline(status.mIsVideoOnline || cacheStatus.mIsVideoOnline);
            }
        }
        return status;
    }

    public boolean hasStatusCache(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        } else {
            phoneNumber = PhoneNumberUtils.getNormalizedNumber(phoneNumber);
            return mCachedStatus.containsKey(phoneNumber);
        }
    }

    public void clearStatusCache() {
        mCachedStatus.clear();
    }

    /**
     * Created on the first getInstance call; the public constructor still lets callers build
     * separate caches.
     */
    private static class Holder {
        private static VoipStatusManager INSTANCE = new VoipStatusManager();
    }

    public static VoipStatusManager getInstance() {
        return Holder.INSTANCE;
    }
}
