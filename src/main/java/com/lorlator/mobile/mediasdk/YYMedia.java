/*
 * Wraps the native audio engine for the app. bind() starts or attaches to YYMediaService. When it
 * connects, this object is registered with the service's YYMediaJniProxy and forwarders are
 * installed, so engine events flow through sendMediaMessage into the MediaMessageHandler, which
 * calls the app's listeners. Session setup takes two steps: prepare() stores the ids, then
 * networkOP(305) hands them to the engine together with the server lists. Most engine calls use
 * mProxy directly and must wait until IsServiceOK() is true; the audio device calls go to
 * AudioDeviceManager and need no bound service.
 */
package com.lorlator.mobile.mediasdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.cap.AudioRecordThread;
import com.lorlator.mobile.audio.statistics.CPUMemoryStatistics;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's face of the native audio engine. It binds YYMediaService, which hosts the engine, and
 * then passes each call on to the service's YYMediaJniProxy; route, volume and Bluetooth calls go
 * to the AudioDeviceManager. The engine's events reach the listeners through a
 * MediaMessageHandler, on its own thread.
 */
public class YYMedia extends YYMediaInterface {
    private static final String TAG = "yy-media";

    /** Device models (Build.MODEL) whose player must run in stereo. */
    public static final Set<String> MODELS_STEREO_ONLY = new HashSet<String>();

    /**
     * Receives the engine's status codes; they are delivered on the message handler's thread, not
     * the engine's.
     */
    public interface OnMediaConnectionStatusListener {
        void onMediaConnectionStatusChange(int status);
    }

    public interface OnSpeakerChangeListener {
        void onSpeakerChange(int[] uids, int size);
    }

    public interface LocalSpeakChangeListener {
        void onLocalSpeakChange(int speaking);
    }

    public interface LocalSpeakVolListener {
        void onLocalSpeakVol(int vol);
    }

    public interface onRingtoneCompletionListener {
        void onCompletion();
    }

    public interface onKaraokePlayerStatusListener {
        void onStart(int fileLengthInMs);

        void onStop(int reason);
    }

    /**
     * The app's listener gets the event through the message handler, built from the type and value
     * posted at the forwarder.
     */
    public interface StatEventListener {
        void onStatEvent(StatEvent event);
    }

    public interface CallerFeeUseoutListener {
        void onCallerFeeUseout(int uid, int sid);
    }

    public interface OnMediaServiceBoundListener {
        void onMediaServiceBound();
    }

    /**
     * type: 0 loss rate, 1 max delay, 2 min delay, 3 average delay, 4 play delay.
     */
    public static class StatEvent {
        public long time;
        public int type;
        public float value;
    }

    private final Context mContext;
    private final MediaMessageHandler mMessageHandler = new MediaMessageHandler();
    private final CPUMemoryStatistics mStatistics = new CPUMemoryStatistics();
    /**
     * Set on the main thread by the service connection callback and read from any caller thread,
     * hence volatile. It is null before the first connection, after a disconnect and after unbind.
     */
    private volatile YYMediaJniProxy mProxy = null;
    /**
     * Non-null from bind() until unbindService(); bind() always releases the previous one first.
     */
    private ServiceConnection mConnection = null;
    /**
     * At most one recorder thread exists at a time: startRecord creates one only when this is
     * null, and stopRecordThread clears it.
     */
    private AudioRecordThread mRecordThread = null;

    // prepare's ids, handed to the engine by networkOP(305)
    private int mUid;
    /**
     * Kept from prepare() and used again by networkOP(305) and by the pause and resume from server
     * calls.
     */
    private int mSid;
    private byte[] mCookie;
    private int mTimestamp;
    private int mVersion;
    /**
     * Starts as an empty array, so the pause and resume from server calls pass empty arrays, not
     * null, before any networkOP.
     */
    private int[] mServerIps = new int[0];
    /**
     * Holds the first UDP port of each server, or 0 when a server has none, in the same order as
     * mServerIps.
     */
    private int[] mServerPorts = new int[0];

    /**
     * Chooses the byte argument that networkOP(305) passes to yymedia_prepare: 2 when true, 5
     * otherwise.
     */
    private boolean mDebug = false;
    /**
     * Defaults for the jitter buffer; all four are sent together the first time any jitter setter
     * runs.
     */
    private int mJBMinDelay = 80;
    private int mJBMaxDelay = 5000;
    private int mMinBufferMs = 120;
    private int mMaxBufferMs = 8000;
    /**
     * Only enablePeerAliveCheck reads this, so setPeerAliveThreshold must come first, otherwise 0
     * is sent.
     */
    private int mPeerAliveThreshold = 0;

    public YYMedia(Context context) {
        // The application context lets the service binding outlive any single activity; the given
        // context is used only when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setProxy(boolean useProxy, int ip, short port) {
        YYMediaJniProxy.yymedia_set_proxy_info(useProxy, ip, port);
    }

    /**
     * Binds YYMediaService; the listener is told once the engine is up. Each bind replaces the
     * previous one.
     */
    public void bind(final OnMediaServiceBoundListener listener) {
        // Unbinding first keeps at most one live connection and detaches any earlier proxy from
        // this object.
        unbindService();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast to LocalBinder works only because the service runs in the same process
                // and returns itself.
                YYMediaJniProxy proxy = ((YYMediaService.LocalBinder) service).getService().getJniProxy();
                // A null proxy means the service failed to load the library. mProxy stays null and
                // the listener is not called, so IsServiceOK() remains false.
                if (proxy == null) {
                    Log.e(TAG, "media engine not loaded");
                    return;
                }
                // This object is attached and the forwarders are installed before mProxy is
                // published. By the time IsServiceOK() turns true, engine events already reach the
                // message handler.
                proxy.setYYMediaInterface(YYMedia.this);
                installForwarders(proxy);
                mProxy = proxy;
                Log.i(TAG, "media service bound");
                if (listener != null) {
                    listener.onMediaServiceBound();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "media service disconnected");
                // The connection object is kept. If Android restarts the service,
                // onServiceConnected runs again and sets the proxy up anew.
                mProxy = null;
            }
        };
        // Binding is asynchronous: onServiceConnected runs later on the main thread, so mProxy is
        // still null right after this returns.
        mContext.bindService(new Intent(mContext, YYMediaService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
        // The volatile field is read once into a local and cleared before detaching. After that,
        // callers see the service as gone and the proxy stops posting to this object.
        YYMediaJniProxy proxy = mProxy;
        mProxy = null;
        if (proxy != null) {
            proxy.setYYMediaInterface(null);
        }
    }

    /**
     * Unbinds the service and stops the event thread; the object is not usable afterwards.
     */
    public void release() {
        // The recorder thread stops before the engine connection is dropped.
        stopRecordThread();
        unbindService();
        // Once the handler is shut down, no more events reach the listeners.
        mMessageHandler.shutdown();
    }

    public boolean IsServiceOK() {
        return mProxy != null;
    }

    @Override
    public void sendMediaMessage(int cmd, Object... args) {
        // The proxy calls this through YYMediaInterface, from its own threads; the handler queues
        // the event and delivers it on its own thread.
        mMessageHandler.sendMessage(cmd, args);
    }

    @Override
    public CPUMemoryStatistics getStatistics() {
        return mStatistics;
    }

    /**
     * type 1 is the app-private folder for the engine's config, 0 the folder for debug output.
     */
    public void setFileOutputDir(int type, String dir) {
        // Any type other than 0 or 1 is ignored. The values are stored in SdkEnvironment globals
        // that the whole process shares.
        if (type == 1) {
            SdkEnvironment.configOutputDir = dir;
        } else if (type == 0) {
            SdkEnvironment.debugOutputDir = dir;
        }
    }

    // ---- listeners: the proxy's events are posted to the message handler, which calls the
    // app's listeners on its own thread

    /**
     * The device manager's recorder status reaches the same listener as the engine's status,
     * through the proxy.
     */
    private void installForwarders(YYMediaJniProxy proxy) {
        // installForwarders runs on every connection, so a new proxy after a service restart is
        // wired up again.
        proxy.setMediaReadyListener(new OnMediaConnectionStatusListener() {
            @Override
            public void onMediaConnectionStatusChange(int status) {
                sendMediaMessage(MediaMessageHandler.MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER, status);
            }
        });
        proxy.setOnSpeakerChangeListener(new OnSpeakerChangeListener() {
            @Override
            public void onSpeakerChange(int[] uids, int size) {
                sendMediaMessage(MediaMessageHandler.MSG_OF_SPEAKER_CHANGE_LISTENER, uids, size);
            }
        });
        proxy.setLocalSpeakChangeListener(new LocalSpeakChangeListener() {
            @Override
            public void onLocalSpeakChange(int speaking) {
                sendMediaMessage(MediaMessageHandler.MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER, speaking);
            }
        });
        proxy.setStatEventListener(new StatEventListener() {
            @Override
            public void onStatEvent(StatEvent event) {
                // Only the type and the value are posted; the event's time field is not passed on.
                sendMediaMessage(MediaMessageHandler.MSG_OF_STAT_EVENT_LISTENER, event.type, event.value);
            }
        });
    }

    public void setMediaReadyListener(OnMediaConnectionStatusListener l) {
        // Listeners are stored in the message handler, not in the proxy. They can be set before
        // binding and stay in place across reconnections.
        mMessageHandler.setMediaReadyListener(l);
    }

    public void setOnSpeakerChangeListener(OnSpeakerChangeListener l) {
        mMessageHandler.setOnSpeakerChangeListener(l);
    }

    public void setLocalSpeakChangeListener(LocalSpeakChangeListener l) {
        mMessageHandler.setLocalSpeakChangeListener(l);
    }

    public void setStatEventListener(StatEventListener l) {
        mMessageHandler.setStatEventListener(l);
    }

    // ---- session

    /**
     * Keeps the session's ids; networkOP(305, servers) hands them to the engine with the servers.
     */
    public void prepare(int uid, int sid, int ssrcId, byte[] cookie, int timestamp, int version) {
        // The mask prints the ids as unsigned values: uid -1 is logged as 4294967295. The ssrcId
        // is only logged, not stored.
        Log.i(TAG, "prepare: uid=" + (uid & 0xffffffffL) + ", sid=" + (sid & 0xffffffffL) + ", ssrc=" + ssrcId
                + ", timestamp=" + timestamp);
        mUid = uid;
        mSid = sid;
        mCookie = cookie;
        mTimestamp = timestamp;
        mVersion = version;
    }

    /**
     * 305 prepares the engine with prepare's ids and these media servers; 301 replaces the servers
     * of a running session.
     */
    public void networkOP(int op, List<IPInfo> servers) {
        // These are parallel arrays indexed by server: entry i of each array describes
        // servers.get(i).
        int[] ips = new int[servers.size()];
        short[][] tcpPorts = new short[servers.size()][];
        short[][] udpPorts = new short[servers.size()][];
        int[] ports = new int[servers.size()];
        for (int i = 0; i < servers.size(); i++) {
            IPInfo info = servers.get(i);
            ips[i] = info.getIP();
            tcpPorts[i] = toShorts(info.getTcpPorts());
            udpPorts[i] = toShorts(info.getUdpPorts());
            // The first UDP port of each server is kept for the pause and resume from server
            // calls, or 0 when the list is empty.
            ports[i] = info.getUdpPorts().isEmpty() ? 0 : info.getUdpPorts().get(0);
        }
        // The server lists are stored whatever op is given, including an unknown one.
        mServerIps = ips;
        mServerPorts = ports;
        if (op == 305) {
            // The ids come from the last prepare() call. Without one, 0 and a null cookie are
            // sent.
            mProxy.yymedia_prepare(mVersion, mTimestamp, mUid, mCookie, mSid,
                    YYMediaJniProxy.MediaCodecType.kCodecSILK16k, (byte) (mDebug ? 2 : 5), ips, tcpPorts, udpPorts);
        } else if (op == 301) {
            mProxy.yymedia_update_ms(ips, tcpPorts, udpPorts);
        } else {
            Log.e(TAG, "unknown network op " + op);
        }
    }

    private static short[] toShorts(List<Integer> list) {
        short[] out = new short[list.size()];
        for (int i = 0; i < out.length; i++) {
            // The cast keeps the low 16 bits, so ports above 32767 turn negative: 40000 becomes
            // -25536, with the same bits.
            out[i] = (short) list.get(i).intValue();
        }
        return out;
    }

    public void startMedia() {
        mProxy.yymedia_start();
    }

    public void stopMedia() {
        mProxy.yymedia_stop();
    }

    public void connect() {
        mProxy.yymedia_connect();
    }

    public void disconnect() {
        mProxy.yymedia_disconnect();
    }

    public void pauseMedia() {
        mProxy.yymedia_pause_media();
    }

    public void resumeMedia() {
        mProxy.yymedia_resume_media();
    }

    public void pauseMediaFromServer() {
        // This uses the uid and sid from prepare() and the servers from the last networkOP call.
        mProxy.yymedia_pause_media_from_server(mUid, mSid, mServerIps, mServerPorts);
    }

    public void resumeMediaFromServer() {
        mProxy.yymedia_resume_media_from_server(mUid, mSid, mServerIps, mServerPorts);
    }

    /**
     * Starts the engine's capture and the thread that feeds it from the microphone.
     */
    public void startRecord() {
        // Engine capture starts before the thread that feeds it. Calling this again restarts
        // capture but creates no second thread.
        mProxy.yymedia_start_capture();
        if (mRecordThread == null) {
            mRecordThread = new AudioRecordThread(SdkEnvironment.CONFIG.audioRecordMicType);
            mRecordThread.start();
        }
    }

    public void stopRecord() {
        // This undoes startRecord in reverse order: the feeding thread stops before engine capture
        // does.
        stopRecordThread();
        mProxy.yymedia_stop_capture();
    }

    private void stopRecordThread() {
        if (mRecordThread != null) {
            mRecordThread.stopRecord();
            mRecordThread = null;
        }
    }

    public void startAudioStatusCheck() {
        mProxy.yymedia_start_audio_status_check();
    }

    public void stopAudioStatusCheck() {
        mProxy.yymedia_stop_audio_status_check();
    }

    public void stopStatistics() {
        mProxy.yymedia_stop_statistics();
    }

    // ---- settings

    public void muteMe(boolean mute) {
        mProxy.yymedia_mute_me(mute);
    }

    public void mutePlayer(boolean mute) {
        mProxy.yymedia_mute_player(mute);
    }

    public void setIsCaller(boolean isCaller) {
        // Both the engine and the device manager need the caller role.
        mProxy.yymedia_set_is_caller(isCaller);
        AudioDeviceManager.instance().setIsCaller(isCaller);
    }

    public void setCallAccepted(boolean accepted) {
        mProxy.yymedia_set_call_accepted(accepted);
        AudioDeviceManager.instance().setCallAccepted(accepted);
    }

    public void setIsGroupCall(boolean isGroupCall) {
        mProxy.yymedia_set_is_group_call(isGroupCall);
    }

    public void enableVoipCall(boolean enable) {
        mProxy.yymedia_enable_voip_call(enable);
    }

    public void setDebugMode(boolean debug) {
        // The flag also changes the byte that the next networkOP(305) sends to yymedia_prepare.
        mDebug = debug;
        mProxy.yymedia_set_debug_mode(debug);
    }

    /** Only logs the request and the debug output folder: the proxy has no call that records to a file. */
    public void enableRecordToFile(boolean enable) {
        Log.i(TAG, "record to file " + enable + ", folder " + SdkEnvironment.debugOutputDir);
    }

    public void enableCompactVoiceHeader(boolean enable) {
        mProxy.yymedia_enable_compact_voice_header(enable);
    }

    public void setStereoPlayer(boolean stereo) {
        mProxy.yymedia_set_use_stereo_player(stereo);
    }

    public void enableYYCallAudioRS(boolean enable) {
        mProxy.yymedia_enable_app_rs(enable);
    }

    public void enableSendDoubleVoice(boolean enable) {
        mProxy.yymedia_enable_send_double_voice(enable);
    }

    public void enableSupportFastMode(boolean enable) {
        mProxy.yymedia_enable_support_fast_mode(enable);
    }

    public void enableMultiFrameSwitch(boolean enable) {
        mProxy.yymedia_enable_multiframe_switch(enable);
    }

    public void enableCongAvoid(boolean enable) {
        mProxy.yymedia_enable_app_cong_avoid(enable);
    }

    public void enableP2p(boolean enable, boolean isBackground) {
        mProxy.yymedia_enable_p2p(enable, isBackground);
    }

    public void enableAGC(boolean enable, int level) {
        mProxy.yymedia_enable_agc(enable);
    }

    public void setVadConfig(int enabled, int len) {
        mProxy.yymedia_set_vad_config(enabled, len);
    }

    /**
     * The jitter buffer's bounds in ms: the buffer between min and max size, the delay between
     * min and max delay. Each setter sends all four.
     */
    public void setBufferSize(int minBufferMs, int maxBufferMs) {
        mMinBufferMs = minBufferMs;
        mMaxBufferMs = maxBufferMs;
        // Each setter sends all four values: min buffer, min delay, max buffer and max delay. With
        // the defaults, setJBMinDelay(100) sends 120, 100, 8000, 5000.
        applyJitterConfig();
    }

    public void setJBMinDelay(int ms) {
        mJBMinDelay = ms;
        applyJitterConfig();
    }

    public void setJBMaxDelay(int ms) {
        mJBMaxDelay = ms;
        applyJitterConfig();
    }

    private void applyJitterConfig() {
        mProxy.yymedia_set_jitter_config(mMinBufferMs, mJBMinDelay, mMaxBufferMs, mJBMaxDelay);
    }

    public void setPeerAliveThreshold(int ms) {
        // This only caches the value; nothing reaches the engine until enablePeerAliveCheck is
        // called.
        mPeerAliveThreshold = ms;
    }

    public void enablePeerAliveCheck(boolean enable) {
        // This sends the cached threshold, which is 0 if setPeerAliveThreshold was never called.
        mProxy.yymedia_enable_peer_alive_check(enable, mPeerAliveThreshold);
    }

    public void setNewEncoderType(int type) {
        mProxy.yymedia_set_new_encoder_type(type);
    }

    public void setVolLevel(int level) {
        mProxy.yymedia_set_volume_level(level);
    }

    public void updatePeersNetworkType(int myNetType, int peerNetType) {
        // The network types also go into SdkEnvironment globals, where other SDK code can read
        // them.
        SdkEnvironment.localNetType = myNetType;
        SdkEnvironment.remoteNetType = peerNetType;
        mProxy.yymedia_update_peers_network_type(myNetType, peerNetType);
    }

    /** Only logs the request: the engine's proxy has no call that turns echo cancellation on or off. */
    public void enableAEC(boolean enable) {
        Log.i(TAG, "AEC " + enable);
    }

    /** Only logs the AECM routing (0 headset, 1 earpiece, 3 speaker): the proxy has no call for it. */
    public void setAecMRoutingMode(int mode) {
        Log.i(TAG, "AECM routing mode " + mode);
    }

    /** Only logs the request: the proxy has no call for the sound-touch effect. */
    public void setSoundTouchEffect(boolean enable, float pitch) {
        Log.i(TAG, "sound touch " + enable + " " + pitch);
    }

    // ---- audio device

    public void switchToCallMode(boolean callMode) {
        // Audio device calls go to the AudioDeviceManager singleton and do not need a bound
        // service.
        AudioDeviceManager.instance().switchToCallMode(callMode);
    }

    public void changeSpeakerType() {
        AudioDeviceManager.instance().changeSpeakerType();
    }

    public void changeSystemVol(int level) {
        // The level counts in the SDK's volume levels (SdkConfig.getMaxVolumeLevel, 10 by
        // default), not in the stream's own steps.
        AudioDeviceManager.instance().setPlayStreamVolume(level);
    }

    /**
     * Raises or lowers the play stream one step; returns the stream's volume afterwards.
     */
    public int adjustSystemVol(boolean raise, boolean extraVolume) {
        AudioDeviceManager adm = AudioDeviceManager.instance();
        adm.adjustPlayStreamVolume(raise, extraVolume);
        // The volume is read back after the change, so the caller gets the value the stream
        // actually holds.
        return adm.getPlayStreamVolume();
    }

    public void setBluetoothManagementEnabled(boolean enable) {
        AudioDeviceManager.instance().enableBluetooth(enable);
    }

    public boolean isBluetoothManagementEnabled() {
        return AudioDeviceManager.instance().isBluetoothEnabled();
    }

    public void notifyBluetoothScoOn(boolean on) {
        AudioDeviceManager.instance().notifyBluetoothScoOn(on);
    }

    // ---- statistics

    public int getBytesRead() {
        return mProxy.yymedia_get_bytes_read();
    }

    public int getBytesWrite() {
        return mProxy.yymedia_get_bytes_write();
    }

    public int getBytesReadPerSecond() {
        return mProxy.yymedia_get_bytes_read_per_second();
    }

    public int getBytesWritePerSecond() {
        return mProxy.yymedia_get_bytes_write_per_second();
    }

    public int getTotalBytesRead() {
        // This and getTotalBytesWrite return 0 while unbound. The other statistics getters need a
        // bound service.
        return mProxy == null ? 0 : mProxy.yymedia_get_total_bytes_read();
    }

    public int getTotalBytesWrite() {
        return mProxy == null ? 0 : mProxy.yymedia_get_total_bytes_write();
    }

    public int getRTT() {
        return mProxy.yymedia_get_rtt();
    }

    public int getRTTMS() {
        return mProxy.yymedia_get_rttMs();
    }

    public int getRTTRS() {
        return mProxy.yymedia_get_rttRs();
    }

    public int getMissingRate() {
        // This returns the engine's play loss rate under the name missing rate.
        return mProxy.yymedia_get_play_loss_rate();
    }

    public int getVoiceBrokenCount() {
        return mProxy.yymedia_get_voice_broken_count();
    }

    public int getVoiceBrokenTime() {
        return mProxy.yymedia_get_voice_broken_time();
    }

    public boolean isInP2pMode() {
        return mProxy.yymedia_is_in_p2p_mode();
    }

    public boolean isAudioRSEnable() {
        return mProxy.yymedia_is_rs_enable();
    }
}
