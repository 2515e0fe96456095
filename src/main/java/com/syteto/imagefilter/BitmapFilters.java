/*
 * Applies per-pixel colour effects to bitmaps. Every public effect but the negative passes a
 * PixelOp to filter, which copies the source's pixels into an array, unpacks each into a shared
 * {r, g, b} array, lets the op rewrite it, then clamps each channel to 0..255 and repacks it with
 * the pixel's own alpha. Because clamping happens only there, ops may produce values out of range.
 * The negative instead draws the source through a ColorMatrix on a Canvas.
 */
package com.syteto.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Photo effects. Each returns a new ARGB_8888 bitmap of the source's size and keeps each pixel's
 * alpha.
 */
public class BitmapFilters {

	/** Changes one pixel's red, green and blue, given and returned as {r, g, b}. */
	private interface PixelOp {
		/**
		 * x and y give the pixel's position; only the vignette uses them.
		 */
		void apply(int[] rgb, int x, int y);
	}

	private static Bitmap filter(Bitmap src, PixelOp op) {
		int width = src.getWidth(), height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		// One array is reused for every pixel, so an op must not keep a reference to it after its
		// call returns.
		int[] rgb = new int[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = pixels[y * width + x];
				rgb[0] = (p >> 16) & 0xFF;
				rgb[1] = (p >> 8) & 0xFF;
				rgb[2] = p & 0xFF;
				op.apply(rgb, x, y);
				// Shifts bind tighter than |, so each clamped channel moves into place before the
				// parts are joined.
				pixels[y * width + x] = (p & 0xFF000000) | clamp(rgb[0]) << 16 | clamp(rgb[1]) << 8 | clamp(rgb[2]);
			}
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	private static int grey(int[] rgb) {
		// Weighted sum, truncated: r 200, g 100, b 50 gives 59.8 + 58.7 + 5.7 = 124.2, so 124.
		return (int) (0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);
	}

	public Bitmap toGrayscale(Bitmap src) {
		return filter(src, (rgb, x, y) -> rgb[0] = rgb[1] = rgb[2] = grey(rgb));
	}

	/** Grey plus depth times each channel's factor. */
	public Bitmap tintChannels(Bitmap src, int depth, double red, double green, double blue) {
		return filter(src, (rgb, x, y) -> {
			int grey = grey(rgb);
			rgb[0] = (int) (grey + depth * red);
			rgb[1] = (int) (grey + depth * green);
			rgb[2] = (int) (grey + depth * blue);
		});
	}

	/** Spreads each channel away from the middle grey by ((100 + value) / 100) squared. */
	public Bitmap adjustContrast(Bitmap src, double value) {
		// value 50 gives 2.25, value 0 gives 1 and leaves channels as they were, value -100 gives
		// 0 and turns every channel into round(127.5) = 128. Channel 200 at 2.25: (0.784 - 0.5) *
		// 2.25 + 0.5 = 1.14, times 255 is about 291, clamped to 255.
		double contrast = Math.pow((100 + value) / 100, 2);
		return filter(src, (rgb, x, y) -> {
			for (int i = 0; i < 3; i++) {
				rgb[i] = (int) Math.round(((rgb[i] / 255.0 - 0.5) * contrast + 0.5) * 255);
			}
		});
	}

	public Bitmap adjustBrightness(Bitmap src, int value) {
		return filter(src, (rgb, x, y) -> {
			// 250 plus 10 is 260, which filter clamps to 255; a negative value darkens the same
			// way down to 0.
			rgb[0] += value;
			rgb[1] += value;
			rgb[2] += value;
		});
	}

	/** Keeps only the colour channels that color has. */
	public Bitmap applyChannelMask(Bitmap src, int color) {
		return filter(src, (rgb, x, y) -> {
			// color 0xFF00FF00 keeps green whole and zeroes red and blue; a partial byte keeps
			// only the matching bits.
			rgb[0] &= (color >> 16) & 0xFF;
			rgb[1] &= (color >> 8) & 0xFF;
			rgb[2] &= color & 0xFF;
		});
	}

	/** Darkens towards the edges: unchanged at the centre, down to a fifth at the corners. */
	public Bitmap applyVignette(Bitmap src) {
		final double cx = (src.getWidth() - 1) / 2.0, cy = (src.getHeight() - 1) / 2.0;
		// A 1 by 1 bitmap has centre-to-corner distance 0; the floor of 1 keeps the division below
		// defined.
		final double maxDistance = Math.max(Math.hypot(cx, cy), 1);
		return filter(src, (rgb, x, y) -> {
			double d = Math.hypot(x - cx, y - cy) / maxDistance;
			// d runs from 0 at the centre to 1 at the corners, so factor falls from 1 to 0.2 with
			// the square of the distance.
			double factor = 1 - 0.8 * d * d;
			for (int i = 0; i < 3; i++) {
				rgb[i] = (int) Math.round(rgb[i] * factor);
			}
		});
	}

	/** Raises each channel to the power 1 / its gamma, on a 0..1 scale. */
	public Bitmap adjustGamma(Bitmap src, double red, double green, double blue) {
		final double[] gammas = {red, green, blue};
		return filter(src, (rgb, x, y) -> {
			for (int i = 0; i < 3; i++) {
				// Gamma 2 on channel 64: (64 / 255) ^ 0.5 is about 0.501, times 255 rounds to 128;
				// gamma 1 keeps the channel.
				rgb[i] = (int) Math.round(255 * Math.pow(rgb[i] / 255.0, 1 / gammas[i]));
			}
		});
	}

	/** The negative, drawn by the platform's Canvas through a ColorMatrix filter. */
	public Bitmap applyNativeFilter(Bitmap src) {
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// Each colour row gives 255 minus its own channel; the last row passes alpha through
		// unchanged.
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0})));
		new Canvas(result).drawBitmap(src, 0, 0, paint);
		return result;
	}
}
