package com.miui.voip.launch;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.miui.voip.base.VoipApp;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

/**
 * VoipApp as the Android host runs it: Robolectric records a bindService call but creates no
 * service, so here a bound service is created once and its binder handed to the caller, as
 * Android does; and the permissions that the manifest asks for are granted at install, as Android
 * grants them to an app that targets an API before 23. Nothing else differs from VoipApp.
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
        super.onCreate();
    }

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Android creates a service on the main thread, whichever thread binds it
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bindService(intent, connection, flags);
                }
            });
            return true;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return false;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        final ComponentName name = component;
        final IBinder binder;
        try {
            Service service = mServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent)
                        .create().get();
                mServices.put(name, service);
            }
            binder = service.onBind(intent);
        } catch (ClassNotFoundException e) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, binder);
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

    /**
     * Robolectric records a startService call but runs nothing: here the service is created once
     * (or the bound one reused) and gets the intent through onStartCommand, posted to the main
     * looper as Android delivers it; an IntentService hands it on to its own worker thread.
     */
    @Override
    public ComponentName startService(final Intent intent) {
        final ComponentName name = resolve(intent);
        if (name == null) {
            return null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Service service = service(name, intent);
                if (service != null) {
                    service.onStartCommand(intent, 0, ++mStartId);
                }
            }
        });
        return name;
    }

    private int mStartId;

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private Service service(ComponentName name, Intent intent) {
        Service service = mServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class),
                        intent).create().get();
            } catch (ClassNotFoundException e) {
                return null;
            }
            mServices.put(name, service);
        }
        return service;
    }
}
