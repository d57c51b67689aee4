/*
 * Checks that DenoiseFilter reports the denoise type and Y-plane input, and that adjust accepts id
 * 101 only with a second argument from 0 to 5.
 */
package com.lorlator.mobile.video.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DenoiseFilterTest {

    @Test
    public void adjustSelectsOneOfTheSixProgramsOfItsOwnType() {
        DenoiseFilter filter = new DenoiseFilter();
        assertEquals(FilterEffectBase.FILTER_TYPE_DENOISE, filter.getFilterType());
        assertEquals(FilterEffectBase.FILTER_FORMAT_Y, filter.getInputFormat());
        assertTrue(filter.adjust(101, 0));
        assertTrue(filter.adjust(101, 5));
        // 6 and -1 lie just outside the range 0 to 5, and 106 is a different id, so all three must
        // be refused.
        assertFalse(filter.adjust(101, 6));
        assertFalse(filter.adjust(101, -1));
        assertFalse(filter.adjust(106, 2));
    }
}
