package com.miui.voip.launch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.miui.voip.R;
import com.miui.voip.base.ProcessManager;
import com.miui.voip.base.VoipApp;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * VoipApp as the Android host runs it: Robolectric records a bindService call but creates no
 * service, so here a bound service is created once and its binder handed to the caller, as
 * Android does; and the permissions that the manifest asks for are granted at install, as Android
 * grants them to an app that targets an API before 23; and the phone is up, with its SIM,
 * before the app starts. Nothing else differs from VoipApp.
 */
public class HostedVoipApp extends VoipApp {
    private final Map<ComponentName, Service> mServices = new HashMap<>();

    @Override
    public void onCreate() {
        try {
            Shadows.shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        AppHost.bootPhone();
        if (ProcessManager.getInstance().getProcessType() == ProcessManager.ProcessType.MainProcess) {
            startUiProcessForItsReceivers();
        }
        super.onCreate();
    }

    /**
     * A receiver that the manifest puts in the UI process: when a broadcast comes while only the
     * main role has started, the UI process starts first, as Android starts a receiver's process.
     */
    private void startUiProcessForItsReceivers() {
        for (ShadowApplication.Wrapper registered : Shadows.shadowOf(this).getRegisteredReceivers()) {
            final BroadcastReceiver receiver = registered.broadcastReceiver;
            String process;
            try {
                process = getPackageManager().getReceiverInfo(new ComponentName(this, receiver.getClass()), 0).processName;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            if (process == null || !process.endsWith(getString(R.string.process_ui))) {
                continue;
            }
            unregisterReceiver(receiver);
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ProcessManager.getInstance().getProcessType() != ProcessManager.ProcessType.UIProcess) {
                        AppHost.startUiRole();
                    }
                    receiver.onReceive(context, intent);
                }
            }, registered.intentFilter);
        }
    }

    @Override
    public boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return false;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        final ComponentName name = component;
        final Intent bindIntent = intent;
        try {
            Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            return false;
        }
        // as on Android, the service is made and bound on the main thread, after the call returns
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, service(name, bindIntent).onBind(bindIntent));
            }
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
    }

    /** The service instance that a bind created, or null. */
    public Service getService(Class<? extends Service> cls) {
        return mServices.get(new ComponentName(this, cls));
    }

    /** Android's part for startService: each recorded start reaches its service's onStartCommand. */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(this).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            ResolveInfo info = name == null ? getPackageManager().resolveService(intent, 0) : null;
            if (info != null) {
                // an implicit intent, as another app sends MAKE_VOIP_CALL, reaches the service it resolves to
                name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            if (name == null || !getPackageName().equals(name.getPackageName())) {
                continue;
            }
            Service service = service(name, intent);
            service.onStartCommand(intent, 0, ++mStartId);
        }
    }

    private int mStartId;

    /** The component's service, created at its first use. */
    private Service service(ComponentName name, Intent intent) {
        Service service = mServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(name, service);
        }
        return service;
    }
}
