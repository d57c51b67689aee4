/*
 * Serves VoIP status over a ContentProvider with three read-only URI shapes, picked by the
 * UriMatcher in query(). Number status is answered at once from VoipStatusManager's cache, and a
 * server lookup runs in the background if the cache misses or reports video supported but offline.
 * When that lookup finishes, it refreshes the cache and the activated-user list, then sends a
 * STATUS_CHANGED broadcast if the status differs from what was returned. Contact status blocks the
 * caller on a latch until the server answers. The users URIs build cursors from UserManager's
 * activated numbers. insert, update, delete and getType do nothing.
 */
package com.miui.voip.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.dao.User;
import com.miui.voip.engine.manager.AccountStatus;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.engine.manager.VoipStatusManager;
import com.miui.voip.manager.UserManager;
import com.miui.voip.utils.ContactUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voiptalk.engine.Account;
import com.miui.voiptalk.engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import miui.provider.VoipContract;

public class VoipStatusProvider extends ContentProvider {
    static final String TAG = "VoipStatusProvider";
    static final int STATUS_CODE = 1;
    static final int USERS_CODE = 2;
    static final int CONTACT_STATUS_CODE = 3;

    /**
     * "*" matches one path segment, so status/ and contact_status/ each need exactly one trailing
     * segment to match.
     */
    static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI("com.miui.voip", "status/*", STATUS_CODE);
        sURIMatcher.addURI("com.miui.voip", "users", USERS_CODE);
        sURIMatcher.addURI("com.miui.voip", "contact_status/*", CONTACT_STATUS_CODE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
            case STATUS_CODE:
                AccountStatus accountStatus = queryAccountStatus(ContactUtils.getNormalizedNumbers(selectionArgs));
                cursor = accountStatus.toCursor();
                break;
            case USERS_CODE:
                if (selectionArgs == null) {
                    cursor = queryActivatedUsers();
                } else {
                    cursor = queryActivatedUsers(ContactUtils.getNormalizedNumbers(selectionArgs));
                }
                break;
            case CONTACT_STATUS_CODE:
                String contactId = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(contactId)) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                // A non-numeric segment makes Long.valueOf throw NumberFormatException to the
                // caller.
                long contactID = Long.valueOf(contactId);
                // Blocks this binder thread until the server callback runs.
                AccountStatus status = queryAccountStatusFromServer(contactID);
                cursor = status.toCursor();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns an empty status when no engine runs. Otherwise it returns the cached status right
     * away, and any server refresh it starts only reaches clients later, through notifyChange.
     */
    AccountStatus queryAccountStatus(List<String> numbers) {
        AccountStatus hitStatus;
        if (!EngineFactory.getInstance().isEnginesRunning()) {
            Log.e(TAG, "query online status failed : none engine running");
            hitStatus = new AccountStatus();
        } else {
            Log.i(TAG, "query online status");
            hitStatus = queryAccountStatusFromCache(numbers);
            // The status returned before the refresh is passed along so the callback can skip the
            // broadcast when nothing changed.
            if (!hitStatus.isHit() || (hitStatus.isSupportVideo() && !hitStatus.isVideoOnline())) {
                Log.i(TAG, "cache is expired || cache support video&&video is offline ");
                queryAccountStatusFromServer(numbers, hitStatus);
            }
        }
        return hitStatus;
    }

    /**
     * Merges the cached entry of each number that has one into a single status, so one hit among
     * several numbers counts toward the result.
     */
    AccountStatus queryAccountStatusFromCache(List<String> numbers) {
        AccountStatus hitStatus = new AccountStatus();
        for (String number : numbers) {
            VoipStatusManager statusCache = VoipStatusManager.getInstance();
            if (statusCache.hasStatusCache(number)) {
                AccountStatus status = statusCache.getStatusCache(number);
                hitStatus.hit(status);
            }
        }
        hitStatus.updateIfNeed(numbers);
        Log.i(TAG, "queryAccountStatusFromCache HitStatus: " + hitStatus);
        return hitStatus;
    }

    /**
     * Runs asynchronously. When no engine is current it returns without a refresh, and the caller
     * keeps the cached answer.
     */
    void queryAccountStatusFromServer(final List<String> phoneNumbers, final AccountStatus preHitStatus) {

        Engine engine = EngineFactory.getInstance().getCurrentEngine();
        if (engine == null) {
            Log.e(TAG, "queryAccountStatusFromServer failed : engine is null");
            return;
        }
        Log.i(TAG, "queryAccountStatusFromServer");
        engine.getAccount().getAccountStatus(phoneNumbers, new Account.IAccountResultCallback() {
            @Override
            public void onResult(List<String> numbers, List<Long> results) {
                if (results == null || results.size() <= 0) {
                    return;
                }
                // Results are paired with numbers by index, so a list of a different length is
                // dropped whole and no cache entry is written.
                if (results.size() != numbers.size()) {
                    return;
                }
                List<User> newActivatedUsers = new ArrayList<User>();
                for (int i = 0; i < results.size(); i++) {
                    AccountStatus status = new AccountStatus(results.get(i).longValue());
                    Log.i(TAG, String.valueOf(results.get(i)) + " queryAccountStatusFromServer HitStatus: " + status);
                    VoipStatusManager statusCache = VoipStatusManager.getInstance();
                    statusCache.addStatusCache(numbers.get(i), status);
                    String phoneNumber = numbers.get(i);
                    // Only numbers that the server reports activated and UserManager does not yet
                    // know are collected, so known users are not added again.
                    if (status.isAccountActivated() && !UserManager.getInstance().isActivated(phoneNumber)) {
                        User user = new User(phoneNumber, 1);
                        newActivatedUsers.add(user);
                    }
                }
                UserManager.getInstance().addUsersToCache(newActivatedUsers);
                UserManager.getInstance().addUsersToDB(newActivatedUsers);
                // Recomputes over the numbers first asked for, not the callback's list, so the
                // result can be compared with the same key set as preHitStatus.
                AccountStatus hitStatus = queryAccountStatusFromCache(phoneNumbers);
                if (!hitStatus.equals(preHitStatus)) {
                    notifyChange(hitStatus);
                }
            }
        });
    }

    /**
     * Merges the status of every number on the contact. It returns an empty status when the
     * contact has no normalized numbers or no engine is current.
     */
    AccountStatus queryAccountStatusFromServer(final long contactId) {
        final AccountStatus accountStatus = new AccountStatus();
        List<String> phoneNumbers = ContactUtils.getNormalizedNumbersByContactId(contactId);
        Engine engine = EngineFactory.getInstance().getCurrentEngine();
        if (engine == null || phoneNumbers.size() <= 0) {
            return accountStatus;
        }
        Log.i(TAG, "getStatusFromServer: " + contactId);
        // One count suffices because onResult runs once per request. The latch lets the
        // synchronous query() return the server's answer.
        final CountDownLatch latch = new CountDownLatch(1);
        engine.getAccount().getAccountStatus(phoneNumbers, new Account.IAccountResultCallback() {
            @Override
            public void onResult(List<String> phoneNumbers, List<Long> results) {
                if (results != null && results.size() > 0) {
                    // A length mismatch leaves accountStatus empty, but the latch is still counted
                    // down below so the caller is released.
                    if (results.size() == phoneNumbers.size()) {
                        // success
                        for (int i = 0; i < results.size(); i++) {
                            AccountStatus status = new AccountStatus(results.get(i).longValue());
                            Log.i(TAG, PhoneNumberUtils.maskPhoneNumber(phoneNumbers.get(i))+ "--->" + String.valueOf(results.get(i)) + " queryAccountStatusFromServer HitStatus: " + status);
                            accountStatus.hit(status);
                        }
                    }
                }
                Log.i(TAG, "queryAccountStatusFromServer onResult complete: " + contactId);
                latch.countDown();
            }
        });
        try {
            // On interrupt, the status gathered so far is returned. These results are not written
            // to the status cache.
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "latch error", e);
        }
        return accountStatus;
    }

    /**
     * The broadcast carries the merged status as extras through AccountStatus.toBundle().
     */
    void notifyChange(AccountStatus hitStatus) {
        Log.i(TAG, "notifyChange");
        Intent intent = new Intent("com.miui.voip.action.STATUS_CHANGED");
        intent.putExtras(hitStatus.toBundle());
        getContext().sendBroadcast(intent);
    }

    /**
     * Returns a null cursor rather than an empty one when no user is activated. Each row sets only
     * column 0, the number, and leaves the other columns null.
     */
    Cursor queryActivatedUsers() {
        Log.i(TAG, "query all activated users");
        List<String> numbers = UserManager.getInstance().getActivatedNumbers();
        Log.i(TAG, "query all activated users : " + numbers.size());
        if (numbers.size() < 1) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(VoipContract.UsersColumn.PROJECTION);
        for (String number : numbers) {
            Object[] objs = new Object[VoipContract.UsersColumn.PROJECTION.length];
            objs[0] = number;
            cursor.addRow(objs);
        }
        return cursor;
    }

    /**
     * Echoes the queried numbers back as rows when VoIP is enabled and UserManager's check on the
     * whole list passes. In every other case, including an empty list, it returns null.
     */
    Cursor queryActivatedUsers (final List<String> queryNumbers) {
        Log.i(TAG, "query activated users by numbers: " + queryNumbers.size());
        if (queryNumbers.size() > 0) {
            if (MiuiVoipSettings.isVoipEnabled() && UserManager.getInstance().isActivated(queryNumbers)) {
                Log.i(TAG, "query activated users by numbers: true");
                MatrixCursor cursor = new MatrixCursor(VoipContract.UsersColumn.PROJECTION);
                for (String number : queryNumbers) {
                    Object[] objs = new Object[VoipContract.UsersColumn.PROJECTION.length];
                    objs[0] = number;
                    cursor.addRow(objs);
                }
                return cursor;
            } else {
                Log.i(TAG, "query activated users by numbers: false");
            }
        }
        return null;
    }
}
