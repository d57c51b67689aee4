package com.lorlator.mobile.video.codec;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QcomColorConverterTest {

    /**
     * A 256x64 frame: four tile columns, two tile rows. In memory the luma tiles run (0,0) (1,0)
     * (0,1) (1,1) (2,1) (3,1) (2,0) (3,0); the chroma plane, one tile row, starts at 16 KB. Each
     * source byte carries the number of its tile, so the output shows where each pixel came from.
     */
    @Test
    public void tilesAreReadInZOrderAndChromaIsSplitIntoVThenU() {
        int width = 256;
        int height = 64;
        int tile = 64 * 32;
        ByteBuffer in = ByteBuffer.allocate(16384 + 4 * tile);
        for (int t = 0; t < 8; t++) {
            for (int i = 0; i < tile; i++) {
                in.put(t * tile + i, (byte) t);
            }
        }
        // chroma tile order for one tile row: (0,0) (1,0) (2,0) (3,0); U bytes even, V odd
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < tile; i++) {
                in.put(16384 + t * tile + i, (byte) ((i % 2 == 0) ? 0x10 + t : 0x20 + t));
            }
        }
        ByteBuffer out = ByteBuffer.allocate(width * height * 3 / 2);

        QcomColorConverter.qcomConvert(out, in, width, height);

        int[][] lumaTileAt = { { 0, 1, 6, 7 }, { 2, 3, 4, 5 } };
        for (int ty = 0; ty < 2; ty++) {
            for (int tx = 0; tx < 4; tx++) {
                assertEquals(lumaTileAt[ty][tx], out.get((ty * 32 + 5) * width + tx * 64 + 9));
            }
        }
        int vPlane = width * height;
        int uPlane = vPlane + width * height / 4;
        for (int tx = 0; tx < 4; tx++) {
            assertEquals(0x20 + tx, out.get(vPlane + 31 * (width / 2) + tx * 32 + 3));
            assertEquals(0x10 + tx, out.get(uPlane + 31 * (width / 2) + tx * 32 + 3));
        }
        assertEquals(width * height * 3 / 2, out.position());
    }
}
