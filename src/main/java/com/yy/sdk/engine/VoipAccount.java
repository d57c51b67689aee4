/*
 * Implements the account operations by forwarding each one to the client that VoipEngine holds
 * once its service is bound. Each service answer, a phone list plus a long[] of results, becomes a
 * List<Long> passed to the caller's callback. When there is no client, or a remote call throws,
 * the callback still fires: activation then reports RESULT_FALSE for each phone, while the other
 * queries report a null result list. Only activation retries, and only when some result comes back
 * as RESULT_FALSE. Token and logout state are read through the engine's config() accessor, with
 * fixed answers when it is unavailable.
 */
package com.yy.sdk.engine;

import android.os.IBinder;
import android.os.RemoteException;

import com.miui.voiptalk.engine.Account;
import com.yy.sdk.client.IYYClient;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.service.IAccountResultListener;
import com.yy.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state besides the engine reference, and every call re-reads client(), so it follows the
 * engine's binds, disconnects and destroy.
 */
public class VoipAccount extends Account {
    private static final String TAG = "lorlator-engine";
    /**
     * Total attempts, counting the first. tryCount starts at 1, so a failed first round gets one
     * retry (1 < 2), and the second round (2 < 2 is false) is delivered as it is.
     */
    private static final int ACTIVATE_TRY_COUNT = 2;
    private final VoipEngine mVoipEngine;

    public VoipAccount(VoipEngine voipEngine) {
        this.mVoipEngine = voipEngine;
    }

    @Override
    public void activateAccount(final String deviceId, final List<String> phones, final IAccountResultCallback callback) {
        // phones must be non-null, because size() is dereferenced before any check.
        Log.trace(TAG, "activate account phone.length=" + phones.size());

        doActivateAccount(deviceId, phones, callback, 1/*try count*/);
    }

    /**
     * Runs one activation attempt. The listener then either starts the next attempt or delivers
     * the final answer, so the caller's callback is invoked once per activateAccount call.
     */
    private void doActivateAccount(final String deviceId, final List<String> phoneNumbers, 
        final IAccountResultCallback callback, final int tryCount) {
        IYYClient client = mVoipEngine.client();
        if (client == null) {
            // With no client there is nothing to ask, so each phone gets RESULT_FALSE and the
            // result list stays the same length as the phone list: 3 phones give [FALSE, FALSE,
            // FALSE].
            List<Long> result = new ArrayList<Long>(phoneNumbers.size());
            for (int i = 0; i < phoneNumbers.size(); ++i) {
                result.add(RESULT_FALSE);
            }
            if (callback != null) {
                callback.onResult(phoneNumbers, result);
            }
        } else {
            try {
                client.activateAccount(deviceId, phoneNumbers, new IAccountResultListener() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onResult(List<String> phones, long[] results) {
                        // A single RESULT_FALSE anywhere marks the whole round as failed. Results
                        // [TRUE, FALSE] resend both phones, not just the second one.
                        boolean failed = false;
                        List<Long> resultList = new ArrayList<Long>();
                        for (long result : results) {
                            failed |= (result == RESULT_FALSE);
                            resultList.add(result);
                        }

                        // The retry resends the original phoneNumbers with the same callback, so
                        // only the last attempt reaches the caller, and a failure on that attempt
                        // is passed through unchanged.
                        if (failed && tryCount < ACTIVATE_TRY_COUNT) {
                            Log.i(TAG, "retry activate");
                            doActivateAccount(deviceId, phoneNumbers, callback, tryCount + 1);
                            
                        } else if (callback != null) {
                            // Reports the phone list the service sent back rather than the list
                            // that was submitted.
                            callback.onResult(phones, resultList);
                        }
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "activate account throws exception", e);

                if (callback != null) {
                    // Unlike the no-client path, a remote failure yields a null result list, so
                    // callers must handle both shapes.
                    callback.onResult(phoneNumbers, null);
                }
            }
        }
    }

    @Override
    public void isAccountActivated(final List<String> phones, final IAccountResultCallback callback) {
        Log.i(TAG, "check account activated phone.length=" + phones.size());

        IYYClient client = mVoipEngine.client();
        if (client == null) {
            if (callback != null) {
                callback.onResult(phones, null);
            }
        } else {
            try {
                client.checkAccountActivated(phones, new IAccountResultListener() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onResult(List<String> phones, long[] results) {
                        // A null results array stays null instead of becoming an empty list.
                        List<Long> resultList = null;
                        if (results != null) {
                            resultList = new ArrayList<Long>();
                            for (long result : results) {
                                resultList.add(result);
                            }
                        }
                        if (callback != null) {
                            callback.onResult(phones, resultList);
                        }

                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "isAccountActivated throws exception", e);

                if (callback != null) {
                    callback.onResult(phones, null);
                }
            }
        }
    }
    
    @Override
    public void isAccountUnActive(final List<String> phones, final IAccountResultCallback callback) {
        // Uses the same remote activation check as isAccountActivated and negates its answer per
        // phone.
        Log.i(TAG, "check account unactivated phone.length=" + phones.size());
        IYYClient client = mVoipEngine.client();
        if (client == null) {
            if (callback != null) {
                callback.onResult(phones, null);
            }
        } else {
            try {
                client.checkAccountActivated(phones, new IAccountResultListener() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onResult(List<String> phones, long[] results) {
                        List<Long> resultList = null;
                        if (results != null) {
                            resultList = new ArrayList<Long>();
                            for (long result : results) {
                                // Only RESULT_TRUE maps to RESULT_FALSE. Every other value, not
                                // just RESULT_FALSE, maps to RESULT_TRUE.
                                if (result == RESULT_TRUE) {
                                    resultList.add(RESULT_FALSE);
                                }
                                else {
                                    resultList.add(RESULT_TRUE);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResult(phones, resultList);
                        }

                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "isAccountUnActive throws exception", e);

                if (callback != null) {
                    callback.onResult(phones, null);
                }
            }
        }
    }
    
    @Override
    public void getAccountStatus(final List<String> phones, final IAccountResultCallback callback) {
        // Passes the raw status values through unchanged, and null when there is no client or the
        // call fails.
        IYYClient client = mVoipEngine.client();
        if (client == null) {
            if (callback != null) {
                callback.onResult(phones, null);
            }
        } else {
            try {
                client.getAccountStatus(phones, new IAccountResultListener() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onResult(List<String> phones, long[] results) {
                        List<Long> resultList = null;
                        if (results != null) {
                            resultList = new ArrayList<Long>();
                            for (long result : results) {
                                resultList.add(result);
                            }
                        }
                        if (callback != null) {
                            callback.onResult(phones, resultList);
                        }

                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "getAccountStatus throws exception", e);

                if (callback != null) {
                    callback.onResult(phones, null);
                }
            }
        }
    }

    @Override
    public boolean isTokenValid() {
        IConfig config = mVoipEngine.config();
        if (config != null) {
            try {
                return config.isCookieValid();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // When there is no config or the remote call throws, the token is treated as valid.
        return true;
    }

    @Override
    public boolean isLogouted() {
        IConfig config = mVoipEngine.config();
        if (config != null) {
            try {
              return config.isLogouted();
            } catch (RemoteException e) {
              e.printStackTrace();
            }
        }
        // The fallback here reads as not logged out, so an unreachable service never reports a
        // logout.
        return false;
    }

    @Override
    public void logout(IAccountResultCallback callback) {
        Log.trace(TAG, "logout account");
        IYYClient client = mVoipEngine.client();
        if (client == null) {
            if (callback != null) {
                // Without a client the callback still gets an empty phone list and null results,
                // the same shape as after a real logout.
                callback.onResult(new ArrayList<String>(), null);
            }
        } else {
            try {
                client.logout();
            } catch (RemoteException e) {
                Log.e(TAG, "logout throws exception", e);
            } finally {
                // The finally block makes the callback fire whether or not the remote logout
                // threw, so its result cannot tell success from failure.
                if (callback != null) {
                    callback.onResult(new ArrayList<String>(), null);
                }
            }
        }
    }

}
