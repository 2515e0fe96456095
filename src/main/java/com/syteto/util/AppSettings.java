/*
 * Wraps one private SharedPreferences file with typed getters and setters for the app's flags, its
 * encoded dialpad background and a selected sample. getInstance hands out one shared object built
 * on the application context. The caller photo and its blurred background are written as files by
 * saveFile, which stores only each file's absolute path under its key, so reading them back means
 * loading the file at getPhotoPath or getBackgroundPath.
 */
package com.syteto.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's stored settings, one instance per application, over SharedPreferences. The caller
 * photo and its blurred background are kept as files in the app's files dir; only their paths are
 * stored.
 */
public class AppSettings {
	private static final String PERMISSION_GRANTED = "permission_granted";
	private static final String CALLER_ID_ENABLED = "caller_id_enabled";
	private static final String DIALING_TONE_ENABLED = "dialing_tone_enabled";
	private static final String BACKGROUND_IMAGE = "background_image";
	private static final String SELECTED_SAMPLE = "selected_sample";
	private static final String PHOTO_PATH = "photo_path";
	private static final String BACKGROUND_PATH = "background_path";

	/**
	 * Rebuilt only when a different application context is passed in.
	 */
	private static AppSettings instance;
	private final Context context;
	private final SharedPreferences prefs;

	private AppSettings(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}

	public static synchronized AppSettings getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Compared by reference with the application context, so any activity or service of the
		// same app gets the same instance.
		if (instance == null || instance.context != app) {
			instance = new AppSettings(app);
		}
		return instance;
	}

	public boolean isPermissionGranted() {
		return prefs.getBoolean(PERMISSION_GRANTED, false);
	}

	public void setPermissionGranted(boolean granted) {
		// apply writes to disk in the background, while later reads through prefs already see the
		// new value.
		prefs.edit().putBoolean(PERMISSION_GRANTED, granted).apply();
	}

	/** Off until the user turns it on in Settings, which first asks for the permissions. */
	public boolean isCallerIdEnabled() {
		return prefs.getBoolean(CALLER_ID_ENABLED, false);
	}

	public void setCallerIdEnabled(boolean enabled) {
		prefs.edit().putBoolean(CALLER_ID_ENABLED, enabled).apply();
	}

	public boolean isDialingToneEnabled() {
		// Defaults to true, unlike the other flags, so the tone is on until turned off.
		return prefs.getBoolean(DIALING_TONE_ENABLED, true);
	}

	public void setDialingToneEnabled(boolean enabled) {
		prefs.edit().putBoolean(DIALING_TONE_ENABLED, enabled).apply();
	}

	/** The dialpad background as AppUtils.encodeBitmap made it, or null. */
	public String getBackgroundImage() {
		// Base64 text of the PNG bytes, so the stored string grows with the image.
		return prefs.getString(BACKGROUND_IMAGE, null);
	}

	public void setBackgroundImage(String encoded) {
		prefs.edit().putString(BACKGROUND_IMAGE, encoded).apply();
	}

	public void setSelectedSample(int sample) {
		prefs.edit().putInt(SELECTED_SAMPLE, sample).apply();
	}

	public void setPhotoBytes(byte[] bytes) {
		// Always the same file name, so each call replaces the earlier photo.
		saveFile(bytes, "caller_photo.png", PHOTO_PATH);
	}

	public void setBlurredBytes(byte[] bytes) {
		saveFile(bytes, "caller_background.png", BACKGROUND_PATH);
	}

	public String getPhotoPath() {
		return prefs.getString(PHOTO_PATH, null);
	}

	public String getBackgroundPath() {
		return prefs.getString(BACKGROUND_PATH, null);
	}

	private void saveFile(byte[] bytes, String fileName, String key) {
		File file = new File(context.getFilesDir(), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
			// The path is stored only after the bytes were written; on IOException the stack trace
			// is printed and the key keeps whatever it held before.
			prefs.edit().putString(key, file.getAbsolutePath()).apply();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
