/*
 * Checks MapHelper's two cell routines on Robolectric bitmaps: invertMap reversing the row order
 * in place, and setPixels drawing a cell array at an offset, clipped to the bitmap.
 */
package com.veldevel.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapHelperTest {
    private static final int RED = 0xFFFF0000;
    private static final int BACKGROUND = 0xFF112233;

    @Test
    public void invertMapSwapsRowsTopForBottom() {
        byte[] cells = {1, 2, 3, 4, 5, 6};
        // Three rows of two, {1,2}, {3,4}, {5,6}, come back as {5,6}, {3,4}, {1,2}, with the
        // middle row unchanged.
        MapHelper.invertMap(cells, 2, 3);
        assertArrayEquals(new byte[]{5, 6, 3, 4, 1, 2}, cells);
    }

    @Test
    public void setPixelsDrawsCellsAtTheOffsetAndClipsAtTheEdges() {
        Bitmap bmp = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(BACKGROUND);
        // Cells start at bitmap (1, 2): cell value 0 draws in the given red and other values draw
        // as that grey level with alpha 0x80, so 100 becomes 0x80646464; pixels outside the 3 x 2
        // block keep the background.
        MapHelper.setPixels(bmp, TestMaps.CELLS, 3, 2, 0x80, 1, 2, RED);

        assertEquals(RED, bmp.getPixel(1, 2));
        assertEquals(0x80646464, bmp.getPixel(2, 2));
        assertEquals(0x80FEFEFE, bmp.getPixel(3, 2));
        assertEquals(0x80FFFFFF, bmp.getPixel(3, 3));
        assertEquals(BACKGROUND, bmp.getPixel(0, 0));
        assertEquals(BACKGROUND, bmp.getPixel(4, 2));
        assertEquals(BACKGROUND, bmp.getPixel(1, 1));

        Bitmap small = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Offset (-1, -1) in a 1 x 1 bitmap shows only cell (1, 1), whose value 0 draws red.
        MapHelper.setPixels(small, TestMaps.CELLS, 3, 2, 0x80, -1, -1, RED);
        assertEquals(RED, small.getPixel(0, 0));
    }
}
