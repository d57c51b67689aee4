/*
 * Robolectric tests of how the media JNI proxy turns engine callbacks into state the app can see.
 * The first test sends onMsgCallBack codes and checks the connection-status callbacks they
 * produce. The second passes onCallConfig parallel key and value arrays and checks the
 * SdkEnvironment.CONFIG settings that result. It then checks persistence by building a fresh
 * ConfigList and calling init, which must reload the saved values.
 */
package com.lorlator.mobile.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.util.SdkEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YYMediaJniProxyTest {
    private YYMediaJniProxy mProxy;

    @Before
    public void setUp() {
        // The AudioDeviceManager is built only for its construction; the reference is discarded.
        new AudioDeviceManager(RuntimeEnvironment.getApplication());
        mProxy = new YYMediaJniProxy();
    }

    @Test
    public void engineCodesBecomeConnectionStatusesAndUnknownOnesAreDropped() {
        final List<Integer> statuses = new ArrayList<Integer>();
        mProxy.setMediaReadyListener(new YYMedia.OnMediaConnectionStatusListener() {
            @Override
            public void onMediaConnectionStatusChange(int status) {
                statuses.add(status);
            }
        });
        // Each code is sent once, in increasing order, so the expected list pins down both which
        // statuses appear and their order; five of the 21 codes must produce no callback.
        for (int code = 0; code <= 20; code++) {
            mProxy.onMsgCallBack(code);
        }
        assertEquals(Arrays.asList(901, 902, 903, 904, 909, 910, 911, 920, 912, 905, 906, 913, 915, 916, 917, 918),
                statuses);
    }

    @Test
    public void callConfigSetsTheSettingsAndSavesThem() {
        // Keys and values are parallel arrays: the value at index i belongs to key i, so both
        // arrays must keep the same length and order.
        mProxy.onCallConfig(new int[] { 3, 206, 121, 123, 114 },
                new int[] { 0, 0x0002 | 0x0008 | 0x00010000, 201048, 2, 1 });

        SdkEnvironment.ConfigList config = SdkEnvironment.CONFIG;
        assertTrue(config.audioDoNotUseStereo);
        assertFalse(config.audioUseStereo);
        assertEquals(1 | 4, config.videoEncodecConfig);
        assertEquals(Integer.MIN_VALUE, config.videoDecodecConfig);
        assertEquals(1, config.useOpenslPlay);
        assertEquals(48, config.openslPlaySampleRateInKHz);
        assertEquals(10, config.openslPlayMinBufSizeIn10ms);
        assertEquals(20, config.openslPlayRingBufSizeIn10ms);
        // The start order came first, so the later reset-recorder key is refused.
        assertEquals(2, config.audioStartOrderMRP);
        assertFalse(config.resetRecorderOnAudioTrackUp);

        // A fresh ConfigList has not read anything yet, so what init returns shows the values were
        // persisted and not only set on CONFIG.
        SdkEnvironment.ConfigList stored = new SdkEnvironment.ConfigList();
        stored.init();
        assertEquals(5, stored.videoEncodecConfig);
        assertEquals(Integer.MIN_VALUE, stored.videoDecodecConfig);
        assertEquals(2, stored.audioStartOrderMRP);
    }
}
