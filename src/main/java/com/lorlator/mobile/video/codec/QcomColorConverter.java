package com.lorlator.mobile.video.codec;

import java.nio.ByteBuffer;

/**
 * Converts the Qualcomm decoders' tiled output (QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka)
 * to YV12. The source holds NV12 in tiles of 64x32 bytes: the luma tiles first, padded to a multiple
 * of 8 KB, then the interleaved chroma tiles. Tiles are laid out in pairs of tile rows, walked in a
 * Z pattern.
 */
public class QcomColorConverter {
    private static final int TILE_WIDTH = 64;
    private static final int TILE_HEIGHT = 32;
    private static final int TILE_SIZE = TILE_WIDTH * TILE_HEIGHT;
    private static final int TILE_GROUP_SIZE = 4 * TILE_SIZE;

    /**
     * Index of tile (x, y) in a plane of w tile columns (even) and h tile rows.
     */
    private static int tilePos(int x, int y, int w, int h) {
        int pos = x + (y & ~1) * w;
        if ((y & 1) != 0) {
            pos += (x & ~3) + 2;
        } else if ((h & 1) == 0 || y != (h - 1)) {
            pos += (x + 2) & ~3;
        }
        return pos;
    }

    /**
     * Writes width x height YV12 (Y, then V, then U) to out from its position on, reading in from
     * its position on; out's position ends after the frame.
     */
    public static void qcomConvert(ByteBuffer out, ByteBuffer in, int width, int height) {
        final int src = in.position();
        final int dstY = out.position();
        final int dstV = dstY + width * height;
        final int dstU = dstV + width * height / 4;

        int tilesX = (width + TILE_WIDTH - 1) / TILE_WIDTH;
        int tilesYLuma = (height + TILE_HEIGHT - 1) / TILE_HEIGHT;
        int tilesYChroma = (height / 2 + TILE_HEIGHT - 1) / TILE_HEIGHT;
        int tilesXAlign = (tilesX + 1) & ~1;
        int tilesYLumaAlign = (tilesYLuma + 1) & ~1;
        int lumaSize = tilesXAlign * tilesYLumaAlign * TILE_SIZE;
        if (lumaSize % TILE_GROUP_SIZE != 0) {
            lumaSize = ((lumaSize - 1) / TILE_GROUP_SIZE + 1) * TILE_GROUP_SIZE;
        }

        for (int ty = 0; ty < tilesYLuma; ty++) {
            int rows = Math.min(TILE_HEIGHT, height - ty * TILE_HEIGHT);
            for (int tx = 0; tx < tilesX; tx++) {
                int cols = Math.min(TILE_WIDTH, width - tx * TILE_WIDTH);
                int luma = src + tilePos(tx, ty, tilesXAlign, tilesYLuma) * TILE_SIZE;
                for (int r = 0; r < rows; r++) {
                    int d = dstY + (ty * TILE_HEIGHT + r) * width + tx * TILE_WIDTH;
                    for (int c = 0; c < cols; c++) {
                        out.put(d + c, in.get(luma + r * TILE_WIDTH + c));
                    }
                }
                // A tile row of luma covers half a tile row of chroma: the upper or lower half of
                // the chroma tile.
                int chroma = src + lumaSize + tilePos(tx, ty >> 1, tilesXAlign, tilesYChroma) * TILE_SIZE
                        + ((ty & 1) != 0 ? TILE_SIZE / 2 : 0);
                for (int r = 0; r < (rows + 1) / 2; r++) {
                    int row = ty * TILE_HEIGHT / 2 + r;
                    if (row >= height / 2) {
                        break;
                    }
                    int d = row * (width / 2) + tx * TILE_WIDTH / 2;
                    for (int c = 0; c + 1 < cols; c += 2) {
                        out.put(dstU + d + c / 2, in.get(chroma + r * TILE_WIDTH + c));
                        out.put(dstV + d + c / 2, in.get(chroma + r * TILE_WIDTH + c + 1));
                    }
                }
            }
        }
        out.position(dstY + width * height * 3 / 2);
    }
}
