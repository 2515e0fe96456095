/*
 * Shows a full-screen incoming-call screen for the number passed in the "incomingnumber" extra.
 * onCreate looks up the contact name, fills the name and number, picks a photo and background, and
 * registers a call-state listener. The slide control answers by sending a headset-hook key event,
 * or declines through hangUp. The buttons toggle speaker, mute and recording, open the dialer, or
 * end the call. The recording, speakerOn and muted flags are shared between onClick and hangUp,
 * which uses them to undo each change before it ends the call and finishes.
 */
package com.syteto.pipcalleridbubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;
import com.syteto.util.CallRecorder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * onCreate registers this activity both as the click handler for the in-call buttons and as the
 * answer and decline listener of the slide control, so the callbacks below share these fields.
 */
public class CallerScreenActivity extends Activity implements View.OnClickListener, SlideToAnswerCall.OnAnswerListener {

    // ---data for displaying region---//
    String contactName = "";
    /**
     * Stays empty when the intent carries no extras; otherwise holds the raw number, and its
     * digits alone name the per-caller image files.
     */
    String phoneNumber = "";

    // ---slide to answer or decline---//
    private SlideToAnswerCall slideToAnswer;

    // ---views for displaying different state---//
    TextView nameText, numberText, callingText;
    /**
     * Made visible in onAnswer, together with the call timer, when the slide control is hidden.
     */
    LinearLayout acceptButtons;

    // ---call control state---//
    boolean recording = false, speakerOn = false, muted = false;
    /**
     * Fetched in onCreate and again on each mute tap; the speaker, mute and hangUp paths all use
     * it.
     */
    private AudioManager audioManager;
    /**
     * The last call state seen by the listener. It starts at 0, the value of CALL_STATE_IDLE, so
     * an IDLE event hangs up only after a RINGING or OFFHOOK state has been recorded.
     */
    private int lastState;

    /**
     * Path relative to the external storage root: the app folder, then Recording, then the contact
     * name, an underscore and the current milliseconds; the toasts prefix it with the storage
     * root.
     */
    String recordingName;
    /**
     * A new recorder is created each time recording starts; stop is called only while the
     * recording flag is set.
     */
    CallRecorder recorder;
    ImageView photoView, muteButton, speakerButton, recordButton;
    Chronometer callTimer;
    /**
     * Receives the chosen background image as its drawable.
     */
    RelativeLayout blurLayout;

    int callState;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    PhoneStateListener phoneStateListener;

    /**
     * Supplies the global photo and background paths that loadImages falls back on.
     */
    AppSettings settings;

    /**
     * Matches a file with exactly this name directly inside the app folder on external storage,
     * which is named after the app_name string. Subfolders are not searched. The folder is created
     * first, so a fresh install returns false, as does a folder that cannot be listed.
     */
    private boolean fileExists(String fileName) {
        String appFolderPath = "", storagePath = Environment.getExternalStorageDirectory() + "";
        String folder = this.getString(R.string.app_name);
        appFolderPath = storagePath + "/" + folder + "/";

        File f = new File(appFolderPath);
        if (!f.exists()) {
            // The result of mkdirs is not checked; a folder that still does not exist gives a null
            // listing below.
            f.mkdirs();
        }

        boolean found = false;
        File[] files = f.listFiles();
        for (File children : files == null ? new File[0] : files) {
            if (children.isFile()) {
                String childName = children.getName();
                // The match is exact and case-sensitive, so "photo_123.PNG" does not match
                // "photo_123.png".
                if (childName.equals(fileName)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Queries the PhoneLookup filter URI, which matches the number against stored contact numbers,
     * and copies the first row's display name into contactName. When nothing matches, contactName
     * keeps its current value, which updateViews later turns into "Unknown".
     */
    private void lookupContactName(String phoneNumber) {

        String contactId = "";
        // define the columns I want the query to return
        String[] projection = new String[]{

                ContactsContract.Contacts.DISPLAY_NAME,

                ContactsContract.Contacts._ID}

                ;
        // Encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // Query the contact matching the phone number
        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
        // When several contacts share the number, only the first row is used.
        if (cursor.moveToFirst()) {

            // Get values from contacts database:
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        cursor.close();
    }
    /**
     * Must run after lookupContactName because it reads contactName. It also stores "Unknown" back
     * into contactName, which the recording file name then uses.
     */
    private void updateViews() {
        if (contactName == null || contactName.isEmpty()) {
            contactName = "Unknown";
            nameText.setText(contactName);
        } else {
            nameText.setText(contactName);
        }
        numberText.setText(phoneNumber);

        loadImages();
    }

    /**
     * Chooses images in three tiers: per-caller files in the app folder, then the global photo and
     * background from settings, then the bundled sample assets. Each tier needs both images, so a
     * tier that has only one of them falls through to the next.
     */
    private void loadImages() {
        // Keeps digits only, so "+1 (555) 010-2000" becomes "15550102000" and the files looked for
        // are "bg_15550102000.png" and "photo_15550102000.png".
        String phoneNo = this.phoneNumber.replaceAll("[^0-9]", "");
        String backgroundImgName = "bg_" + phoneNo + ".png";
        String photoImgName = "photo_" + phoneNo + ".png";
        // Both global bitmaps are decoded up front, even when the per-caller pair is used.
        Bitmap globalPhoto = AppUtils.loadBitmap(settings.getPhotoPath()), globalBackground = AppUtils.loadBitmap(settings.getBackgroundPath());
        if (fileExists(backgroundImgName) && fileExists(photoImgName)) {
            Bitmap photo = BitmapFactory.decodeFile(getAppFolderPath() + photoImgName);
            Bitmap background = BitmapFactory.decodeFile(getAppFolderPath() + backgroundImgName);
            BitmapDrawable bd = new BitmapDrawable(getResources(), background);
            blurLayout.setBackgroundDrawable(bd);
            photoView.setImageBitmap(photo);
        } else {
            if (globalPhoto != null && globalBackground != null) {
                photoView.setImageBitmap(globalPhoto);
                BitmapDrawable bd = new BitmapDrawable(getResources(), globalBackground);
                blurLayout.setBackgroundDrawable(bd);
            } else {
                Bitmap samplePhoto = AppUtils.openAsset(this, "sample_photo.png");
                // Only the sample photo goes through scaleBitmap with 1080; the sample background
                // is used as it is decoded.
                Bitmap scaledPhoto = AppUtils.scaleBitmap(samplePhoto, this, 1080);
                photoView.setImageBitmap(scaledPhoto);
                Bitmap sampleBackground = AppUtils.openAsset(this, "sample_bg.png");
                BitmapDrawable bd = new BitmapDrawable(getResources(), sampleBackground);
                blurLayout.setBackgroundDrawable(bd);
            }

        }
    }

    /**
     * Builds the same folder path as fileExists, with a trailing slash so a file name can be
     * appended directly; unlike fileExists, it does not create the folder.
     */
    private String getAppFolderPath() {
        String path = "";
        String folder = this.getString(R.string.app_name);
        path = Environment.getExternalStorageDirectory() + "" + "/" + folder + "/";

        return path;
    }

    /**
     * Switches the screen to the in-call layout first, then answers the call from a background
     * thread. That thread runs the shell "input keyevent" command with the headset-hook key code;
     * if the process cannot be started, it broadcasts a media-button down event and then an up
     * event instead.
     */
    @Override
    public void onAnswer() {
        callingText.setVisibility(View.GONE);
        acceptButtons.setVisibility(View.VISIBLE);
        callTimer.setVisibility(View.VISIBLE);
        slideToAnswer.setVisibility(View.GONE);
        // Runtime.exec runs on its own thread so the UI is not held up while the process starts.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String keyCommand = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
                    Runtime.getRuntime().exec(keyCommand);
                } catch (IOException e) {
                    // A key press is a pair of events, so the down event is built and sent before
                    // the up event.
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    // The permission argument limits delivery to receivers that hold
                    // CALL_PRIVILEGED.
                    sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
                    sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
                }
            }
        });
        t.start();
        // Setting the base to the current elapsed time makes the chronometer count from 00:00.
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
    }

    /**
     * Declining and ending a call take the same path.
     */
    @Override
    public void onDecline() {
        hangUp();
    }

    /**
     * Tears down in a fixed order: stop the timer, stop any recording, turn off speaker and mute,
     * then end the call and finish. Each flag is cleared as its step completes, so the undo steps
     * check only flags that are still set.
     */
    public void hangUp() {
        callTimer.stop();
        callTimer.setVisibility(View.GONE);
        if (recording) {
            try {
                // If stop throws, the error is only printed, and the button and flag are still
                // reset below.
                recorder.stop();
                Toast.makeText(this, "Recording saved to : " + Environment.getExternalStorageDirectory() + "/" + recordingName, Toast.LENGTH_LONG).show();
                recording = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
            recordButton.setImageResource(R.drawable.record_deselected);
            recording = false;
        }
        if (speakerOn) {
            speakerOn = false;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(speakerOn);
            speakerButton.setImageResource(R.drawable.speaker_deselected);
        }
        if (muted) {
            muted = false;
            muteButton.setImageResource(R.drawable.mute_deselected);
            audioManager.setMicrophoneMute(muted);
            // The call is over, so the mode goes back to normal as it does for the speaker.
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        slideToAnswer.setVisibility(View.GONE);
        // The call is ended through reflection. The hidden getITelephony method of the
        // TelephonyManager class returns the internal telephony object, and its endCall method is
        // then invoked. Any failure, from a missing method to a refused invocation, is logged, and
        // the screen still closes.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Method m = tm.getClass().getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);
            Method m1 = telephonyService.getClass().getDeclaredMethod("endCall");
            m1.invoke(telephonyService);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Error", "FATAL ERROR: could not connect to telephony subsystem");
            Log.e("Error", "Exception object: " + ex);
        }

        // Runs whether or not endCall succeeded.
        finish();
    }

    /**
     * Left empty so the Back key cannot close the screen; it closes through hangUp, from the
     * buttons or from the call-state listener.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Dispatches on the tapped view's id. Each toggle flips its flag, swaps the button image and
     * applies the audio change; hangUp later reads the same flags to undo them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_speaker:
                int last = audioManager.getMode();
                if (speakerOn == false) {
                    speakerButton.setImageResource(R.drawable.speaker_selected);
                    speakerOn = true;
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(speakerOn);
                    Toast.makeText(this, "Speaker is on.", Toast.LENGTH_SHORT).show();
                } else {
                    speakerButton.setImageResource(R.drawable.speaker_deselected);
                    speakerOn = false;
                    audioManager.setMode(last);
                    audioManager.setSpeakerphoneOn(speakerOn);
                    Toast.makeText(this, "Speaker is off.", Toast.LENGTH_SHORT).show();
                }
                break;
            // Opens the dialer with no number filled in.
            case R.id.btn_dialpad:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                startActivity(intent);
                break;

            case R.id.btn_mute:
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (!muted) {
                    muted = true;
                    muteButton.setImageResource(R.drawable.mute_selected);
                    audioManager.setMicrophoneMute(muted);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    audioManager.setMicrophoneMute(false);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    muted = false;
                    muteButton.setImageResource(R.drawable.mute_deselected);
                }

                break;
            case R.id.btn_record:
                if (!recording) {
                    recordButton.setImageResource(R.drawable.record_selected);
                    recording = true;
                    // Creates the Recording folder that recordingName points into before the
                    // recorder starts.
                    File sdDir = new File(Environment.getExternalStorageDirectory() + "/" + this.getString(R.string.app_name) + "/Recording/");
                    if (!sdDir.exists()) {
                        sdDir.mkdirs();
                    }
                    // For example, a caller shown as "Unknown" at 123456 ms gives
                    // "<app_name>/Recording/Unknown_123456".
                    recordingName = this.getString(R.string.app_name) + "/Recording/" + contactName + "_" + System.currentTimeMillis();
                    recorder = new CallRecorder(recordingName);
                    try {
                        recorder.start();
                        Toast.makeText(this, "Recording start.", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing records, so the button and the flag go back to off.
                        recordButton.setImageResource(R.drawable.record_deselected);
                        recording = false;
                    }
                    break;
                } else {
                    // The flag and image are cleared before stop runs, so the button shows off
                    // even if stop throws.
                    recordButton.setImageResource(R.drawable.record_deselected);
                    recording = false;
                    try {
                        recorder.stop();
                        Toast.makeText(this, "Recording saved to : " + Environment.getExternalStorageDirectory() + "/" + recordingName, Toast.LENGTH_LONG).show();
                        recording = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }

            case R.id.btn_call_end:
                hangUp();
                break;
        }
    }

    /**
     * Sets up in this order: window and layout, audio manager and settings, views and listeners,
     * intent extras and the contact lookup, updateViews, and last the call-state listener. The
     * views must be bound before updateViews writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_caller_screen);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        settings = AppSettings.getInstance(this);

        slideToAnswer = findViewById(R.id.slidetoanswercall);
        slideToAnswer.setOnAnswerListener(this);

        callTimer = findViewById(R.id.chonometer);

        nameText = findViewById(R.id.txt_contact_name);
        numberText = findViewById(R.id.txt_contact_number);
        callingText = findViewById(R.id.txt_calling);
        blurLayout = findViewById(R.id.rl_blur_photo);
        acceptButtons = findViewById(R.id.ll_call_accept_btns);
        photoView = findViewById(R.id.img_caller_photo);

        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speaker);
        recordButton = findViewById(R.id.btn_record);

        findViewById(R.id.btn_dialpad).setOnClickListener(this);
        muteButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        findViewById(R.id.btn_call_end).setOnClickListener(this);

        // Without extras, phoneNumber stays empty and no lookup runs, so the screen shows
        // "Unknown" and falls back past the per-caller images.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("incomingnumber");
            callState = extras.getInt("state");
            lookupContactName(phoneNumber);
        }
        updateViews();

        // Tracks the last call state and hangs up when the line goes idle after ringing or after
        // off-hook. For example, RINGING followed by IDLE closes the screen, while IDLE followed
        // by IDLE does not.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    lastState = state;
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        hangUp();
                    }

                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        // missed call
                        hangUp();
                    }
                    // Resetting to IDLE after the checks makes a repeated IDLE event do nothing.
                    lastState = state;
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    lastState = state;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Registered last, once every view that hangUp touches has been bound.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * The listener goes with the screen, so a closed screen does not hang up later calls.
     */
    @Override
    protected void onDestroy() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }
}
