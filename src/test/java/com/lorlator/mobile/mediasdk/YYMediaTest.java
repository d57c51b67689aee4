package com.lorlator.mobile.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lorlator.mobile.audio.AudioDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YYMediaTest {

    /**
     * Plays the host's part in binding: the service is created and its binder handed to bindService.
     */
    private YYMedia boundMedia(final List<String> events) {
        Application app = RuntimeEnvironment.getApplication();
        YYMediaService service = Robolectric.buildService(YYMediaService.class).create().get();
        Intent intent = new Intent(app, YYMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, YYMediaService.class), service.onBind(intent));
        YYMedia media = new YYMedia(app);
        media.bind(new YYMedia.OnMediaServiceBoundListener() {
            @Override
            public void onMediaServiceBound() {
                events.add("bound");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return media;
    }

    private static IPInfo server(int ip, int tcp, int udp) {
        IPInfo info = new IPInfo();
        info.setIP(ip);
        info.setTcpPorts(new ArrayList<Integer>(Arrays.asList(tcp)));
        info.setUdpPorts(new ArrayList<Integer>(Arrays.asList(udp)));
        return info;
    }

    @Test
    public void mediaSessionConnectsAndReportsToItsListener() throws Exception {
        List<String> events = new ArrayList<String>();
        YYMedia media = boundMedia(events);
        assertEquals(Arrays.asList("bound"), events);
        assertTrue(media.IsServiceOK());
        assertTrue(AudioDeviceManager.hasInstance());

        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
        media.setMediaReadyListener(new YYMedia.OnMediaConnectionStatusListener() {
            @Override
            public void onMediaConnectionStatusChange(int status) {
                statuses.add(status);
            }
        });
        media.prepare(1001, 2002, 2002, new byte[] { 1, 2, 3 }, 12345, 220090707);
        media.networkOP(305, Arrays.asList(server(0x0100007f, 4000, 4001)));
        media.muteMe(true);
        media.startMedia();
        media.connect();
        assertEquals(Integer.valueOf(901), statuses.poll(5, TimeUnit.SECONDS));

        media.muteMe(false);
        media.setIsCaller(true);
        media.setCallAccepted(true);
        assertEquals(Integer.valueOf(909), statuses.poll(5, TimeUnit.SECONDS));
        media.startRecord();
        media.stopRecord();
        media.disconnect();
        media.stopMedia();
        media.setMediaReadyListener(null);
        media.release();
        assertFalse(media.IsServiceOK());
    }
}
