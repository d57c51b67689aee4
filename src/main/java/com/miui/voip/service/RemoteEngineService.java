/*
 * Answers IEngineService calls from RemoteEngineManager by reading engine-side singletons.
 * EngineFactory supplies engine state, VoipStatusManager cached account status, and
 * SimStatusManager SIM and activated-number data. Each binder method is a direct query, and the
 * service keeps no state of its own.
 */
package com.miui.voip.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.log.Log;
import com.miui.voip.engine.manager.AccountStatus;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.engine.manager.IEngineService;
import com.miui.voip.engine.manager.SimStatusManager;
import com.miui.voip.engine.manager.VoipStatusManager;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.engine.Engine;

import java.util.List;

public class RemoteEngineService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Binder mBinder = new IEngineService.Stub() {

        @Override
        public boolean isEnginesRunning() throws RemoteException {
            return EngineFactory.getInstance().isEnginesRunning();
        }

        @Override
        public boolean isAccountOnline(String[] phones, boolean isVideo) throws RemoteException {
            // A null or empty phone list counts as offline without consulting the status cache.
            if (phones == null || phones.length == 0) {
                return false;
            }

            AccountStatus accountStatus = VoipStatusManager.getInstance().getStatusCache(phones);
            // Video needs both support and video presence, while audio needs only audio presence.
            // An account can therefore be audio-online yet report false for video.
            if (isVideo) {
                return accountStatus.isSupportVideo() && accountStatus.isVideoOnline();
            } else {
                return accountStatus.isAudioOnline();
            }
        }

        @Override
        public int getSubscriptionId() throws RemoteException {
            // Looks up the subscription for the number stored as activated in the engine settings.
            return SimStatusManager.getInstance().getSubscriptionId(MiuiVoipSettings.EngineSettings.getActivatedNumber());
        }

        @Override
        public void setDebugMode(boolean isDebuged) throws RemoteException {
            // Log is initialised before the mode changes. With no current engine, only that
            // initialisation happens.
            Log.init();
            Engine engine = EngineFactory.getInstance().getCurrentEngine();
            if (engine != null) {
                engine.setDeveloperMode(isDebuged);
            }
        }

        @Override
        public List<String> getMSimPhoneNumbers() throws RemoteException {
            return SimStatusManager.getInstance().getActivatedNumbers();
        }

        @Override
        public boolean hasSimInserted() throws RemoteException {
            return SimStatusManager.getInstance().isSimInserted();
        }

        @Override
        public boolean hasMultiActivatedNumbers() throws RemoteException {
            return SimStatusManager.getInstance().hasMultipleActivatedNumbers();
        }

    };

}
