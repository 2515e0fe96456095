/*
 * Constant tables shared by the screens: letter avatar drawables, the asset folders for the photo
 * shapes, and the groups of permissions requested together.
 */
package com.syteto.util;

import android.Manifest;

import com.syteto.pipcalleridbubble.R;

/**
 * The letter avatars, the photo shapes under assets/ and the permission sets the screens ask for.
 */
public class LetterDrawables {

	/** One avatar per letter, A to Z. */
	public static final int[] letterIds = {R.drawable.letter_a, R.drawable.letter_b, R.drawable.letter_c,
			R.drawable.letter_d, R.drawable.letter_e, R.drawable.letter_f, R.drawable.letter_g, R.drawable.letter_h,
			R.drawable.letter_i, R.drawable.letter_j, R.drawable.letter_k, R.drawable.letter_l, R.drawable.letter_m,
			R.drawable.letter_n, R.drawable.letter_o, R.drawable.letter_p, R.drawable.letter_q, R.drawable.letter_r,
			R.drawable.letter_s, R.drawable.letter_t, R.drawable.letter_u, R.drawable.letter_v, R.drawable.letter_w,
			R.drawable.letter_x, R.drawable.letter_y, R.drawable.letter_z};

	/** Asset folders, each holding mask.png, frame.png and sample.jpg. */
	public static final String[] samplePaths = {"samples/circle", "samples/square", "samples/diamond"};

	/**
	 * Requested as one array; checked with AppUtils.allGranted, a single denial fails the whole
	 * set.
	 */
	public static final String[] photoPermissions = {Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static final String[] callerIdPermissions = {Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
			Manifest.permission.RECORD_AUDIO};
}
