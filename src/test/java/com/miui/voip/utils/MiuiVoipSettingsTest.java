/*
 * Checks how settings values are kept in system settings storage. A value written through the
 * setter is stored with a Base64 prefix and without its plain text. A plain value stored through
 * setString is still read back correctly, and after that first read it is stored in encoded form.
 * GlobalManager is initialised before each test so the content resolver is available.
 */
package com.miui.voip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.miui.voip.base.GlobalManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MiuiVoipSettingsTest {

    @Before
    public void setUp() {
        GlobalManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void activatedNumberIsStoredEncodedAndReadBack() {
        MiuiVoipSettings.EngineSettings.setActivatedNumber("13800138000");
        // Reads the raw system setting directly, bypassing the getter that decodes it.
        String stored = Settings.System.getString(GlobalManager.getContentResolver(),
                MiuiVoipSettings.SettingConstants.ACTIVATED_NUMBER);
        assertTrue(stored, stored.startsWith("Base64"));
        assertFalse(stored, stored.contains("13800138000"));
        assertEquals("13800138000", MiuiVoipSettings.EngineSettings.getActivatedNumber());
    }

    @Test
    public void aPlainValueIsReadAndRewrittenEncoded() {
        MiuiVoipSettings.setString(MiuiVoipSettings.SettingConstants.DEVICE_ID, "device-1");
        assertEquals("device-1", MiuiVoipSettings.BasicSettings.getDeviceId());
        // getString returns the raw stored text; it carries the Base64 prefix only because the
        // getDeviceId call above rewrote the plain value.
        String stored = MiuiVoipSettings.getString(MiuiVoipSettings.SettingConstants.DEVICE_ID, null);
        assertTrue(stored, stored.startsWith("Base64"));
        // A second read decodes the rewritten value back to the same text.
        assertEquals("device-1", MiuiVoipSettings.BasicSettings.getDeviceId());
    }
}
