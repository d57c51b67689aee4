/*
 * Binds a local background service and wraps the remote client it returns, which VoipAccount and
 * the other methods reach through client(), linkd() and config(). init copies timeout and display
 * settings into static call configuration on every call, but binds only the first time. The
 * connection callback then stores the client, registers an event listener and completes the
 * pending init callback. mContext doubles as the alive flag: destroy clears it, and the connection
 * callbacks check it under the engine's lock, rebinding when the service drops while the engine
 * still lives. Statistics from the service and from connection attempts are posted through
 * Daemon.notifyHandler() to the EventTracker given at init.
 */
package com.yy.sdk.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.voiptalk.engine.Account;
import com.miui.voiptalk.engine.Engine;
import com.miui.voiptalk.engine.EngineConfigs;
import com.miui.voiptalk.engine.EngineStatEvent;
import com.miui.voiptalk.engine.EventTracker;
import com.yy.sdk.call.CallConfigs;
import com.yy.sdk.client.IYYClient;
import com.yy.sdk.config.ClientConfig;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.service.IEventResultListener;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.service.YYService;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.io.File;

public class VoipEngine extends Engine {
    private static final String TAG = "lorlator-engine";
    public static final String FILES_SUBFOLDER = "yymeet";

    /**
     * Set only in onServiceConnected, and cleared on disconnect or destroy. While it is null, most
     * methods skip the remote part or report failure.
     */
    private IYYClient mYYClient;
    /**
     * Read inside the posted runnables at run time. destroy leaves it set, so events already
     * posted are still delivered.
     */
    private EventTracker mEventTracker;

    private VoipAccount mVoipAccount;
    private Context mContext;
    /**
     * The callback waiting for the next connection. It is nulled after firing, so a later
     * reconnect does not report again.
     */
    private EngineInitCallback mEngineInitCallback;
    
    public static final String APP_ID = "YOUR_APP_ID";
    public static final int  VERSION_CODE = 1;
    /**
     * Filled from the context's signature on the first init, and null before that.
     */
    public static String APP_SECRET; 
    
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "VoipEngine.onServiceConnected");
            // Locks on the engine itself, which orders this callback against the synchronized init
            // and destroy.
            synchronized (VoipEngine.this) {
                if (mContext == null) {
                    // we should not reach here as mContext will be set to null
                    // when engine is destroyed
                    return;
                }

                mYYClient = IYYClient.Stub.asInterface(service);
                // Registered on every connection, including rebinds, so each new client gets a
                // listener.
                setEventResultListener();
                
                if (mEngineInitCallback != null) {
                    mEngineInitCallback.onComplete(true);
                    mEngineInitCallback = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VoipEngine.onServiceDisconnected");
            synchronized (VoipEngine.this) {
                // Cleared before the mContext check, so a destroyed engine also drops the dead
                // client.
                mYYClient = null;
                if (mContext == null) {
                    // engine is destroyed, so we do nothing
                    return;
                }

                // service is gone while the engine is still alive, we need to rebind
                Log.w(TAG, "VoipEngine service disconnected, rebind");
                // The rebind adds BIND_IMPORTANT on API 14 and later, whereas the first bind in
                // init uses BIND_AUTO_CREATE alone.
                int flag = Context.BIND_AUTO_CREATE;
                if (Build.VERSION.SDK_INT >= 14) {
                    flag |= Context.BIND_IMPORTANT;
                }
                
                Intent intent = new Intent(mContext, YYService.class);
                // Reuses mConnection, so a successful rebind runs onServiceConnected again and
                // restores mYYClient.
                mContext.bindService(intent, mConnection, flag);
            }
        }
    };
    
    @Override
    public synchronized boolean init(Context context, EngineConfigs config, EventTracker eventTracker,
        EngineInitCallback callback) {
        Log.i(TAG, "VoipEngine init mContext=" + (mContext != null));
        
        Log.d(TAG, "timeout call=" + config.mCallTimeout 
            + ", command=" + config.mCommandTimeout_gprs + "," + config.mCommandTimeout_3g + "," + config.mCommandTimeout_wifi
            + ", ring=" + config.mRingTimeout
            + ", packet=" + config.mPacketTimeout_gprs + "," + config.mPacketTimeout_3g + "," + config.mPacketTimeout_wifi);
        
        // Each timeout is divided by 1000 with truncation, and a result of zero or less falls back
        // to a default. mCallTimeout 2500 gives 2, while 999 gives 0 and so becomes 30.
        int value = (int)(config.mCallTimeout / 1000);
        CallConfigs.CALL_TIMEOUT = (value > 0) ? value : 30;
        
        value = (int)(config.mCommandTimeout_gprs / 1000);
        CallConfigs.COMMAND_TIMEOUT_2G = (value > 0) ? value : 20;
        value = (int)(config.mCommandTimeout_3g / 1000);
        CallConfigs.COMMAND_TIMEOUT_3G = (value > 0) ? value : 15;
        value = (int)(config.mCommandTimeout_wifi / 1000);
        CallConfigs.COMMAND_TIMEOUT_WIFI = (value > 0) ? value : 10;
        
        value = (int)(config.mRingTimeout / 1000);
        CallConfigs.RING_TIMEOUT = (value > 0) ? value : 45;
        
        value = (int)(config.mPacketTimeout_gprs / 1000);
        CallConfigs.PACKET_TIMEOUT_2G = (value > 0) ? value : 25;
        value = (int)(config.mPacketTimeout_3g / 1000);
        CallConfigs.PACKET_TIMEOUT_3G = (value > 0) ? value : 15;
        value = (int)(config.mPacketTimeout_wifi / 1000);
        CallConfigs.PACKET_TIMEOUT_WIFI = (value > 0) ? value : 12;
        
        // These statics are overwritten on every init, including later calls that do not bind.
        CallConfigs.screenWidth = config.mScreenWidth;
        CallConfigs.screenHeight = config.mScreenHeight;
        
        ClientConfig.supportVideo = config.mSupprotVideo;
        
        // Only the first init binds the service. Later calls return true and keep the original
        // context and tracker.
        if (mContext == null) {
            mContext = context;
            mEventTracker = eventTracker;
            mEngineInitCallback = callback;
            
            APP_SECRET = Utils.getSignature(context);
            mVoipAccount = new VoipAccount(this);

            try {
                File folder = new File(context.getFilesDir(), FILES_SUBFOLDER);
                if (!folder.exists()) {
                    Log.trace(TAG, "create folder " + folder.getAbsolutePath());
                    // The mkdir result is ignored, and any exception from either folder is only
                    // logged, so a missing folder never stops the bind.
                    folder.mkdir();
                }
                
                // The external folder is tried after the internal one, so an exception here still
                // leaves the internal folder created.
                folder = new File(Environment.getExternalStorageDirectory(), FILES_SUBFOLDER);
                if (!folder.exists()) {
                    folder.mkdir();
                }
            } catch (Exception e) {
                Log.w(TAG, "create folder throws exception", e);
            }

            Intent intent = new Intent(mContext, YYService.class);
            
            // Returns whether the bind request was accepted. Completion itself arrives later
            // through mConnection's onServiceConnected.
            return mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // Already bound: the new caller hears success now; while the bind is pending, it is the
        // one told when the service connects.
        if (mYYClient != null) {
            callback.onComplete(true);
        } else {
            mEngineInitCallback = callback;
        }
        return true;
    }

    @Override
    public synchronized void destroy() {
        Log.i(TAG, "VoipEngine destroy mContext=" + (mContext != null));
        
        // Hangs up any existing call and closes the connection while the client is still
        // reachable, before the service is unbound.
        if (mYYClient != null) {
            try {
                if (mYYClient.callManager() != null) {
                    mYYClient.callManager().hangupExistedCall();
                }
                
                mYYClient.closeConnection();
            } catch (RemoteException e) {
                Log.w(TAG, "close connection failed", e);
            }
        }
        
        if (mContext != null) {
            // Cleared here, because the disconnect callback does not run for a bind that is
            // deliberately undone.
            mYYClient = null;
            try {
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                Log.w(TAG, "unbind service throws exception", e);
            }
        }
        // After this, callbacks that still arrive see a null mContext and return, and a new init
        // binds again.
        mContext = null;
    }

    @Override
    public void openConnection() {
        // The start event is posted first. Each path then posts one ACTION_TCP_CONNECT_COMPLETE,
        // except when openConnection itself throws.
        reportConnectionEvent("ACTION_START_TCP_CONNECT", 0);
        if (mYYClient != null) {
            try {
                mYYClient.openConnection(new IResultListener() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onOpSuccess() {
                        reportConnectionEvent("ACTION_TCP_CONNECT_COMPLETE", 0);
                    }

                    @Override
                    public void onOpFailed(int errorType) {
                        // Failure codes map to event values: 2 gives -3, 22 gives -2, and anything
                        // else gives -1, while success reports 0.
                        if(errorType == 2) {
                            reportConnectionEvent("ACTION_TCP_CONNECT_COMPLETE", -3.0F);
                        } else if(errorType == 22) {
                            reportConnectionEvent("ACTION_TCP_CONNECT_COMPLETE", -2.0F);
                        } else {
                            reportConnectionEvent("ACTION_TCP_CONNECT_COMPLETE", -1.0F);
                        }
                        
                    }
                });
            } catch (RemoteException e) {
                Log.w(TAG, "open  connection failed", e);
            }
        } else {
            // Having no client is reported as the generic failure value, -1.
            reportConnectionEvent("ACTION_TCP_CONNECT_COMPLETE", -1.0F);
        }
    }

    @Override
    public boolean isConnectionAlive() {
        if (mYYClient != null) {
            try {
                return mYYClient.linkd().isConnected();
            } catch (RemoteException e) {
                Log.w(TAG, "check connection alive failed", e);
            }
        }
        // Reached when there is no client or the remote check throws; both read as not connected.
        return false;
    }

    @Override
    public Account getAccount() {
        return mVoipAccount;
    }

    @Override
    public void setBgIncomingCallBoardCast(String cls) {
        if (mYYClient != null) {
            try {
                if (mYYClient.callManager() != null) {
                    mYYClient.callManager().setBgIncomingCallBoardCast(cls);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "setBgIncomingCallBoardCast ", e);
            }
        }
    }

    @Override
    public void setDeveloperMode(boolean on) {
        YYDebug.DEBUG = on;

        if (on) {
            // Level 0 in developer mode and 2 otherwise. Local settings change even when no client
            // is bound.
            Log.setLogLevel(0);
        } else {
            Log.setLogLevel(2);
        }
        if (mYYClient != null) {
            try {
                mYYClient.setDebug(on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isDeveloperMode() {
        return YYDebug.DEBUG;
    }

    public ILinkd linkd() {
        // Null when unbound or when the remote fetch throws, so callers must null-check.
        ILinkd linkd = null;
        if (mYYClient != null) {
            try {
                linkd = mYYClient.linkd();
            } catch (RemoteException e) {
                Log.w(TAG, "get linkd failed", e);
            }
        }
        return linkd;
    }

    public IConfig config() {
        // Null in the same cases as linkd(). VoipAccount relies on that to fall back in
        // isTokenValid and isLogouted.
        IConfig config = null;
        if (mYYClient != null) {
            try {
                config = mYYClient.config();
            } catch (RemoteException e) {
                Log.w(TAG, "get config failed", e);
            }
        }
        return config;
    }
    
    public IYYClient client() {
        // Null before the first connection and after a disconnect or destroy.
        return mYYClient;
    }
    
    /**
     * Dereferences mYYClient without a check. It is only called from onServiceConnected, right
     * after the field is assigned.
     */
    void setEventResultListener() {
        try {
            mYYClient.setEventResultListener(new IEventResultListener() {

                @Override
                public void onEventResult(String sessionId, int ev, String command, long time,
                        float value) throws RemoteException {
                    // Service events are copied field by field and reported through the same
                    // handler path as connection events.
                    EngineStatEvent event = new EngineStatEvent();
                    event.sessionId = sessionId;
                    event.event = ev;
                    event.command = command;
                    event.time = time;
                    event.value = value;
                    
                    reportEvent(event);
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void reportEvent(final EngineStatEvent event) {
        // Posting moves delivery off the calling thread, and the tracker is read when the runnable
        // runs, not when it is posted.
        Daemon.notifyHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mEventTracker != null) {
                    mEventTracker.reportEvent(event);
                }
            }
        });
    }
    
    private void reportConnectionEvent(final String action, final float value) {
        Daemon.notifyHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mEventTracker != null) {
                    // Connection events carry no session, event code -1, the action as command,
                    // and the time the runnable runs rather than when it was posted.
                    EngineStatEvent event = new EngineStatEvent();
                    event.sessionId = null;
                    event.event = -1;
                    event.command = action;
                    event.time = System.currentTimeMillis();
                    event.value = value;
                    
                    mEventTracker.reportEvent(event);
                }
            }
        });
    }
    
}
