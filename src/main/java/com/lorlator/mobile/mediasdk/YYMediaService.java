package com.lorlator.mobile.mediasdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

/**
 * Bound service that hosts the native audio engine: it loads the library, owns the audio device
 * manager and the JNI proxy, and creates the engine instance. YYMedia binds it.
 */
public class YYMediaService extends Service {
    private static final String TAG = "yy-media";
    static final String LIBRARY = "yymedia";

    public interface IRingtoneCompletionListener {
        void onCompletion();
    }

    public interface IKaraokePlayerkListener {
        void onStart(int duration);

        void onStop(int msg);
    }

    private final IBinder mBinder = new LocalBinder();
    private YYMediaJniProxy mJniProxy = null;
    private AudioDeviceManager mAudioDeviceManager = null;

    /**
     * Returns the service object itself, so the binder is only usable from the same process.
     */
    public class LocalBinder extends Binder {
        YYMediaService getService() {
            return YYMediaService.this;
        }
    }

    /**
     * The device manager is built before the proxy, which reaches it through
     * AudioDeviceManager.instance(). A failed library load leaves the proxy null, so
     * YYMedia.IsServiceOK() stays false.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (SdkEnvironment.appFilesDir.length() == 0) {
            SdkEnvironment.appFilesDir = getFilesDir().getPath();
        }
        SdkEnvironment.CONFIG.init();
        mAudioDeviceManager = new AudioDeviceManager(this);
        try {
            CPUFeatures.init(this);
            System.loadLibrary(LIBRARY);
            mJniProxy = new YYMediaJniProxy();
            mJniProxy.setYYMediaService(this);
            mJniProxy.yymedia_createSdkIns();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "### load library failed in YYMediaService!!!", e);
            mJniProxy = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "### YYMediaService onDestroy()");
        if (mJniProxy != null) {
            mJniProxy.yymedia_releaseSdkIns();
            mJniProxy = null;
        }
        mAudioDeviceManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "### YYMediaService onBind()");
        return mBinder;
    }

    YYMediaJniProxy getJniProxy() {
        return mJniProxy;
    }
}
