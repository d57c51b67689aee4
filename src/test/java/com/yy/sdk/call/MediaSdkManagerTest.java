/*
 * Runs an outgoing audio session through MediaSdkManager against the media service, which
 * Robolectric creates and binds in-process. The listener records each callback as a line of text
 * in mEvents. awaitEvents runs the main looper until enough lines exist, since the manager posts
 * callbacks through a main-looper handler. The calls go in this order: prepare, bind, start with
 * the media server info, mute and unmute, accept, then unprepare. Each step's event or state is
 * checked before the next step.
 */
package com.yy.sdk.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorlator.mobile.mediasdk.YYMediaService;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaSdkManagerTest {
    /**
     * Callbacks in arrival order as text, for example "bound true 77", so assertions compare
     * strings by index.
     */
    private final List<String> mEvents = new ArrayList<String>();

    private final MediaSdkManager.OnMediaSDKStatusListener mListener = new MediaSdkManager.OnMediaSDKStatusListener() {
        @Override
        public void onMSSDKBound(boolean success, int ssrcId) {
            mEvents.add("bound " + success + " " + ssrcId);
        }

        @Override
        public void onMSSDKStatusChange(boolean isMSStatusChange, int status, int event) {
            mEvents.add("status " + isMSStatusChange + " " + status + " " + event);
        }

        @Override
        public void onCaptureStatusChanged() {
            mEvents.add("capture");
        }
    };

    /**
     * Runs the main looper until the listener has heard count events; the engine's events pass
     * the media SDK's own thread first.
     */
    private void awaitEvents(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; on timeout it simply returns and the following
        // assertion reports the mismatch.
        for (int i = 0; i < 500 && mEvents.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void outgoingAudioSessionConnectsMutesAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: the media service runs and bindService reaches it
        YYMediaService service = Robolectric.buildService(YYMediaService.class).create().get();
        Intent intent = new Intent(app, YYMediaService.class);
        // Registers the service's binder for this intent, so the manager's bindService reaches the
        // service created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, YYMediaService.class), service.onBind(intent));

        // The handler on the main looper is what delivers callbacks to the listener, which is why
        // awaitEvents idles that looper.
        MediaSdkManager manager = new MediaSdkManager(app, new Handler(Looper.getMainLooper()), mListener);
        manager.prepareMSSDK(false, CallType.AUDIO_ONLY);
        // 77 is the ssrc id that comes back in the bound event and is passed again to startMSSDK.
        manager.bindMSSDK(77, CallType.AUDIO_ONLY);
        awaitEvents(1);
        assertEquals("bound true 77", mEvents.get(0));
        assertTrue(manager.getYYMedia().IsServiceOK());

        PYYMediaServerInfo msInfo = new PYYMediaServerInfo();
        msInfo.mSrcId = 1001;
        msInfo.mTimestamp = 12345;
        msInfo.mCookie = new byte[] { 1, 2, 3, 4 };
        IpInfo server = new IpInfo();
        server.ip = 0x0100007f;
        server.tcpPorts.add((short) 4000);
        server.udpPorts.add((short) 4001);
        msInfo.mMediaProxyInfo.add(server);
        // Session info with one proxy server that has one TCP and one UDP port; startMSSDK must
        // accept it and return true.
        assertTrue(manager.startMSSDK(77, msInfo, CallType.AUDIO_ONLY));

        // media server connected: recording starts and the login time is reported
        awaitEvents(2);
        assertEquals("status true " + MediaSdkManager.MS_SERVER_CONNECTED + " "
                + MediaSdkManager.EVENT_MEDIA_RECORD_LOGINMS_TS, mEvents.get(1));

        manager.muteAudio();
        assertTrue(manager.isRecorderMuted());
        manager.unmuteAudio();

        // the call is accepted: the peer's voice arrives
        manager.getYYMedia().setCallAccepted(true);
        // Waits for four events; the one at index 2 carries the peer-connected status checked
        // next.
        awaitEvents(4);
        assertEquals("status true " + MediaSdkManager.MS_PEER_CONNECTED + " "
                + MediaSdkManager.EVENT_MEDIA_FIRST_VOICE_RECEIVED, mEvents.get(2));
        assertEquals(MediaSdkManager.MS_PEER_CONNECTED, manager.getMSState());

        // After unprepare the media object is null and the state is back at MS_CONNECTING.
        manager.unprepareMSSDK();
        assertNull(manager.getYYMedia());
        assertEquals(MediaSdkManager.MS_CONNECTING, manager.getMSState());
    }
}
