/*
 * Records from the microphone into a 3GPP file with AMR narrowband audio. start opens the file and
 * runs a new recorder; stop ends it, releases it and closes the file, so stop must follow a
 * successful start. The path is resolved against the external storage root when the object is
 * built.
 */
package com.syteto.util;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the call's audio to a file given by its path under the external storage root.
 */
public class CallRecorder {
	private final File file;
	private MediaRecorder recorder;
	private FileOutputStream out;

	public CallRecorder(String path) {
		file = new File(Environment.getExternalStorageDirectory(), path);
	}

	public void start() throws IOException {
		out = new FileOutputStream(file);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// MediaRecorder needs source, format, encoder and output set in this order, then prepare,
		// before start.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// The recorder writes through the descriptor of the stream opened above, which stop closes
		// after release.
		recorder.setOutputFile(out.getFD());
		recorder.prepare();
		recorder.start();
	}

	public void stop() throws IOException {
		recorder.stop();
		recorder.release();
		out.close();
	}
}
