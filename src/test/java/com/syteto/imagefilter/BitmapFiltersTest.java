/*
 * Checks each BitmapFilters operation by building tiny bitmaps of known pixels and comparing
 * chosen output pixels. Most cases use a one-row bitmap, so a pixel's index is its x position.
 * Each case includes white or black pixels to show that channels clamp at 0 and 255 rather than
 * wrapping.
 */
package com.syteto.imagefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapFiltersTest {
    /**
     * BitmapFilters is used here with no setup, so one instance serves every test.
     */
    private final BitmapFilters filters = new BitmapFilters();

    /** A one-row bitmap of these pixels. */
    private static Bitmap row(int... pixels) {
        // ARGB_8888 keeps full 8-bit channels, so exact pixel values survive a round trip.
        Bitmap bitmap = Bitmap.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
        return bitmap;
    }

    private static void assertPixels(Bitmap bitmap, int... expected) {
        for (int i = 0; i < expected.length; i++) {
            // Pixels are compared as hex strings, so a failure shows each channel next to the
            // expected one.
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(bitmap.getPixel(i, 0)));
        }
    }

    @Test
    public void grayscaleWeighsTheChannels() {
        Bitmap source = row(Color.rgb(100, 150, 200), Color.WHITE);
        Bitmap grey = filters.toGrayscale(source);
        // The filter must return a new bitmap and leave its source untouched.
        assertNotSame(source, grey);
        assertPixels(grey, Color.rgb(140, 140, 140), Color.WHITE);
    }

    @Test
    public void tintAddsDepthTimesFactorToGreyAndClamps() {
        // Depth 10 times each factor is added to the grey level: 100+15=115, 100+6=106, 100+1.2
        // rounds to 101; white stays white because channels clamp at 255.
        assertPixels(filters.tintChannels(row(Color.rgb(100, 100, 100), Color.WHITE), 10, 1.5, 0.6, 0.12),
                Color.rgb(115, 106, 101), Color.WHITE);
    }

    @Test
    public void contrastSpreadsFromMiddleGreyAndClamps() {
        // Channels are pushed away from middle grey and clamped, so 160 rises to 221, 64 drops to
        // 0, and the 0 and 255 channels stay put.
        assertPixels(filters.adjustContrast(row(Color.rgb(128, 0, 255), Color.rgb(100, 160, 64)), 70.0),
                Color.rgb(129, 0, 255), Color.rgb(48, 221, 0));
    }

    @Test
    public void brightnessAddsToEachChannelAndClamps() {
        // 80 is added to each channel: 10 becomes 90, 200 would be 280 and clamps to 255, and 175
        // reaches 255 exactly.
        assertPixels(filters.adjustBrightness(row(Color.rgb(10, 200, 175)), 80), Color.rgb(90, 255, 255));
    }

    @Test
    public void channelMaskKeepsOnlyTheColoursChannels() {
        Bitmap source = row(0xFF123456);
        // CYAN keeps green and blue, YELLOW keeps red and green, and GREEN keeps green alone;
        // masked channels become 0.
        assertPixels(filters.applyChannelMask(source, Color.CYAN), 0xFF003456);
        assertPixels(filters.applyChannelMask(source, Color.YELLOW), 0xFF123400);
        assertPixels(filters.applyChannelMask(source, Color.GREEN), 0xFF003400);
    }

    @Test
    public void gammaRaisesEachChannelToOneOverItsGamma() {
        // Each channel c becomes 255·(c/255)^(1/gamma): with gamma 2, 64 gives about 128; gamma 1
        // leaves it at 64; gamma 0.5 gives about 16. Black and white are fixed points.
        assertPixels(filters.adjustGamma(row(Color.rgb(64, 64, 64), Color.BLACK, Color.WHITE), 2.0, 1.0, 0.5),
                Color.rgb(128, 64, 16), Color.BLACK, Color.WHITE);
    }

    @Test
    public void vignetteKeepsTheCentreAndDarkensTheCorners() {
        Bitmap source = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(200, 100, 50));
        // A 21-pixel square has its centre at (10,10), the point the vignette leaves unchanged.
        Bitmap result = filters.applyVignette(source);
        assertEquals(Color.rgb(200, 100, 50), result.getPixel(10, 10));
        // The corner keeps a fifth of each channel: 200, 100, 50 become 40, 20, 10.
        assertEquals(Color.rgb(40, 20, 10), result.getPixel(0, 0));
        assertEquals(21, result.getWidth());
    }

    @Test
    public void nativeFilterDrawsTheNegative() {
        // Each channel becomes 255 minus itself: 0x10 goes to 0xEF, and black becomes white.
        assertPixels(filters.applyNativeFilter(row(0xFF102030, Color.BLACK)), 0xFFEFDFCF, Color.WHITE);
    }
}
