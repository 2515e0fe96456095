/*
 * Static helpers shared by the screens: a permission request and a check of its results, a network
 * check, and bitmap work such as decoding from assets, files and Base64, scaling to or within the
 * screen, square thumbnails, PNG bytes and a two-pass box blur. Screen sizes are read from the
 * current display metrics, so results follow the orientation in force at the call.
 */
package com.syteto.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Permission, network and bitmap helpers shared by the screens.
 */
public class AppUtils {

	/** Thumbnail side in dp. */
	private static final int THUMBNAIL_DP = 64;

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/** True when there is at least one result and every one is granted. */
	public static boolean allGranted(int[] grantResults) {
		// Android passes an empty array when the request was interrupted, so that counts as not
		// granted.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager is treated as no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean canShowAds(Context context) {
		// Only a connected active network is required.
		return isNetworkAvailable(context);
	}

	/** Decodes an asset, or null when it is absent. */
	public static Bitmap openAsset(Context context, String path) {
		// try-with-resources closes the stream; a missing asset throws IOException and gives null,
		// and data that is not an image also decodes to null.
		try (InputStream in = context.getAssets().open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** Scales to the screen's width, keeping the aspect ratio. */
	public static Bitmap loadAsset(Bitmap bitmap, Context context) {
		if (bitmap == null) {
			return null;
		}
		int width = screenWidth(context);
		// 1000 by 500 on a 1080-wide screen: 500 * 1080 / 1000 = 540. The float cast keeps the
		// ratio from truncating, and the floor of 1 stops a very wide, thin image from reaching
		// height 0.
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Turns the bitmap by 90 degrees when it is landscape on a portrait screen or portrait on a
	 * landscape one, then scales it to the screen's width.
	 */
	public static Bitmap fixOrientation(Bitmap bitmap, Context context) {
		// A square bitmap counts as portrait.
		boolean landscape = bitmap.getWidth() > bitmap.getHeight();
		boolean screenLandscape = screenWidth(context) > context.getResources().getDisplayMetrics().heightPixels;
		if (landscape != screenLandscape) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// The filter flag smooths the turned pixels.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return loadAsset(bitmap, context);
	}

	/** An ARGB_8888 copy, shrunk to fit the screen when larger. */
	public static Bitmap prepareBitmap(Bitmap bitmap, Context context) {
		// 4000 by 3000 on 1080 by 1920: min(0.27, 0.64) = 0.27, giving about 1080 by 810; a
		// smaller image keeps scale 1 and is never enlarged.
		float scale = Math.min(1f, Math.min((float) screenWidth(context) / bitmap.getWidth(),
				(float) context.getResources().getDisplayMetrics().heightPixels / bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		// Always a new mutable ARGB_8888 copy, so callers may draw on it.
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	/** A square thumbnail of the bitmap's centre. */
	public static Bitmap makeThumbnail(Bitmap bitmap, Context context) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Crops the middle: 300 by 200 gives side 200 starting at x 50, y 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		// 64 dp at density 2 is 128 pixels.
		int size = Math.round(THUMBNAIL_DP * context.getResources().getDisplayMetrics().density);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}

	/** Scales a bitmap drawn for a screen designWidth pixels wide to this screen. */
	public static Bitmap scaleBitmap(Bitmap bitmap, Context context, int designWidth) {
		// designWidth 720 on a 1080-wide screen gives 1.5; both sides use the same factor.
		float scale = (float) screenWidth(context) / designWidth;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/** Scales the bitmap by scale, then box-blurs it with this radius in each direction. */
	public static Bitmap blurBitmap(Bitmap bitmap, float scale, int radius) {
		// Scaling happens first, so radius counts in scaled pixels and a smaller scale widens the
		// blur's reach on the original.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] temp = new int[pixels.length];
		// The first pass runs along rows (step 1, lines width apart) from pixels into temp; the
		// second runs along columns (step width) from temp back into pixels, which is why the
		// buffers and the two steps swap places.
		boxBlur(pixels, temp, width, height, radius, 1, width);
		boxBlur(temp, pixels, height, width, radius, width, 1);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Averages each pixel with its neighbours within radius along one direction: lines of length
	 * pixels, step apart within a line, lineStep between lines. Edges repeat the end pixel.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
		// Clamped indexes repeat the end pixel, so each window always holds exactly window pixels
		// and the divisor never changes.
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			long a = 0, r = 0, g = 0, b = 0;
			// Seeds the sums with the window centred on index 0.
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, 0, length - 1) * step];
				// >>> keeps alpha unsigned; >> would make alpha above 127 negative.
				a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
			}
			for (int i = 0; i < length; i++) {
				// Radius 1 on [10, 20, 30]: 10 + 10 + 20 = 40 gives 13, then add 30 and drop 10
				// for 60, giving 20, then add 30 and drop 20 for 70, giving 23.
				out[start + i * step] = (int) (a / window) << 24 | (int) (r / window) << 16
						| (int) (g / window) << 8 | (int) (b / window);
				// After writing i the window moves to centre i + 1: it gains index i + radius + 1
				// and loses index i - radius.
				int add = in[start + clamp(i + radius + 1, 0, length - 1) * step];
				int drop = in[start + clamp(i - radius, 0, length - 1) * step];
				a += (add >>> 24) - (drop >>> 24);
				r += ((add >> 16) & 0xFF) - ((drop >> 16) & 0xFF);
				g += ((add >> 8) & 0xFF) - ((drop >> 8) & 0xFF);
				b += (add & 0xFF) - (drop & 0xFF);
			}
		}
	}

	static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public static Bitmap toSafeBitmap(Bitmap bitmap) {
		// An immutable ARGB_8888 copy.
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** PNG bytes of the bitmap. */
	public static byte[] toBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static String encodeBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// DEFAULT may add line breaks; decodeBitmap reads with the same flag.
		return Base64.encodeToString(toBytes(bitmap), Base64.DEFAULT);
	}

	/** The bitmap that encodeBitmap made, or null for null or bad input. */
	public static Bitmap decodeBitmap(String encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			// Bad Base64 throws IllegalArgumentException and gives null; valid Base64 that is not
			// an image makes decodeByteArray return null.
			byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Decodes a file, or null when the path is null, empty or absent. */
	public static Bitmap loadBitmap(String path) {
		// Checked first so a missing path returns null without a decode attempt.
		if (path == null || path.isEmpty() || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	private static int screenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
