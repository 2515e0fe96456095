/*
 * Robolectric tests of the AppUtils bitmap helpers: blurring, turning and fitting to the screen,
 * bounding size, string encoding and loading from a path. Each test builds bitmaps of known size
 * and colour, calls a helper, and checks sizes and chosen pixels. Expected sizes derive from
 * screenWidth, which is read from the shared context, so they follow the test device's screen.
 */
package com.syteto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.syteto.DeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = DeviceData.context();
    private final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

    @Test
    public void blurScalesThenAveragesAcrossAnEdge() {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Black left half, white right half; after halving, the edge falls at x 10.
        source.eraseColor(Color.BLACK);
        for (int y = 0; y < 20; y++) {
            for (int x = 20; x < 40; x++) {
                source.setPixel(x, y, Color.WHITE);
            }
        }
        // Halving gives 20 by 10. Pixels at x 2 and x 17 sit far from the edge and keep their pure
        // colour, while x 10 mixes both sides.
        Bitmap blurred = AppUtils.blurBitmap(source, 0.5f, 2);
        assertEquals(20, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        assertEquals(Color.BLACK, blurred.getPixel(2, 5));
        assertEquals(Color.WHITE, blurred.getPixel(17, 5));
        int edge = Color.red(blurred.getPixel(10, 5));
        assertTrue(edge > 60 && edge < 200);
    }

    @Test
    public void fixOrientationTurnsLandscapeOnPortraitScreenAndFitsItsWidth() {
        Bitmap landscape = DeviceData.solid(200, 100, Color.RED);
        landscape.setPixel(0, 0, Color.BLUE);
        // The top-left marker must end top-right, which is a clockwise quarter turn: 200 by 100
        // becomes 100 by 200, then is fitted to screenWidth wide and twice that tall.
        Bitmap fixed = AppUtils.fixOrientation(landscape, context);
        assertEquals(screenWidth, fixed.getWidth());
        assertEquals(screenWidth * 2, fixed.getHeight());
        assertEquals(Color.BLUE, fixed.getPixel(fixed.getWidth() - 1, 0));

        // Portrait input is only fitted: 100 by 300 becomes three screen widths tall.
        Bitmap portrait = AppUtils.fixOrientation(DeviceData.solid(100, 300, Color.RED), context);
        assertEquals(screenWidth * 3, portrait.getHeight());
    }

    @Test
    public void prepareAndThumbnailBoundTheirSize() {
        Bitmap large = DeviceData.solid(screenWidth * 4, screenWidth * 2, Color.RED);
        Bitmap prepared = AppUtils.prepareBitmap(large, context);
        assertEquals(screenWidth, prepared.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, prepared.getConfig());
        Bitmap thumbnail = AppUtils.makeThumbnail(large, context);
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
        assertTrue(thumbnail.getWidth() < screenWidth);
        // The expected width is 360 × screenWidth / 720, which is half the screen.
        assertEquals(screenWidth / 2, AppUtils.scaleBitmap(DeviceData.solid(360, 10, Color.RED), context, 720).getWidth());
    }

    @Test
    public void encodedBitmapDecodesBackAndBadInputGivesNull() {
        Bitmap source = DeviceData.solid(7, 5, 0xFF336699);
        Bitmap back = AppUtils.decodeBitmap(AppUtils.encodeBitmap(source));
        assertEquals(7, back.getWidth());
        assertEquals(0xFF336699, back.getPixel(3, 3));
        assertNull(AppUtils.encodeBitmap(null));
        assertNull(AppUtils.decodeBitmap(null));
        // Invalid text must give null rather than throw.
        assertNull(AppUtils.decodeBitmap("%%% not base64 %%%"));
    }

    @Test
    public void loadBitmapNeedsAnExistingFile() {
        assertNull(AppUtils.loadBitmap(null));
        assertNull(AppUtils.loadBitmap(""));
        assertNull(AppUtils.loadBitmap(new File(context.getFilesDir(), "absent.png").getPath()));
        // setPhotoBytes must come first, so that getPhotoPath names a file holding these bytes.
        AppSettings.getInstance(context).setPhotoBytes(AppUtils.toBytes(DeviceData.solid(4, 4, Color.GREEN)));
        assertEquals(Color.GREEN, AppUtils.loadBitmap(AppSettings.getInstance(context).getPhotoPath()).getPixel(1, 1));
    }
}
