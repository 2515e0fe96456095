/*
 * Drives the incoming-call flow and the caller screen on a faked telephony service. The ring
 * helper sets the saved caller-id setting, sends the phone-state broadcast, then moves the call
 * state and runs the main looper for set times so that delayed starts can happen. The screen tests
 * build CallerScreenActivity directly with the number and ringing state as extras. They check the
 * caller name, where the images come from, the slider, the audio buttons, recording, and closing
 * on end or idle.
 */
package com.syteto.pipcalleridbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteto.DeviceData;
import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private Context context;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        DeviceData.setUp();
        context = DeviceData.context();
        // The phone-state permission is granted before any broadcast so the app's call-state
        // handling can read the state and number.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DeviceData.addContact("Alice Brown", "555-0101", null);
    }

    /** The phone rings, then optionally goes idle after the given delay; returns what was started. */
    private Intent ring(boolean callerId, long idleAfterMillis) {
        AppSettings.getInstance(context).setCallerIdEnabled(callerId);
        // The call is set idle first, so each ring starts from a known idle state.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        for (int i = 0; i < 2; i++) { // twice, as Android sends it
            context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            DeviceData.idle();
        }
        // No broadcast is sent for the ringing state, so whatever starts next comes from the state
        // change itself after the idle broadcasts.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555-0101");
        // A negative delay keeps it ringing; otherwise the call goes idle after that many
        // milliseconds.
        if (idleAfterMillis >= 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleAfterMillis));
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        }
        // 600 ms is enough for a ring that is still going to start the screen, so a null return
        // means nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf((Application) context).getNextStartedActivity();
    }

    @Test
    public void ringingWithCallerIdOnOpensTheCallerScreen() {
        Intent started = ring(true, -1);
        assertEquals(CallerScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("555-0101", started.getStringExtra("incomingnumber"));
        assertEquals(TelephonyManager.CALL_STATE_RINGING, started.getIntExtra("state", -1));
        // Exactly one start comes from the two broadcasts.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void nothingOpensWithCallerIdOffOrIdleWithinHalfASecond() {
        assertNull(ring(false, -1));
        // Going idle 300 ms into the ring cancels the start even though the main looper then runs
        // on to 600 ms.
        assertNull(ring(true, 300));
    }

    private static CallerScreenActivity screen(String number) {
        Intent intent = new Intent(DeviceData.context(), CallerScreenActivity.class)
                .putExtra("incomingnumber", number).putExtra("state", TelephonyManager.CALL_STATE_RINGING);
        // Builds the screen the way the ringing path starts it, with "incomingnumber" and "state"
        // extras, and runs it through setup.
        return Robolectric.buildActivity(CallerScreenActivity.class, intent).setup().get();
    }

    private static int photo(CallerScreenActivity activity) {
        // photoView and blurLayout are read directly, and pixel (2,2) falls inside the 8×8 test
        // images.
        return ((BitmapDrawable) activity.photoView.getDrawable()).getBitmap().getPixel(2, 2);
    }

    private static int background(CallerScreenActivity activity) {
        return ((BitmapDrawable) activity.blurLayout.getBackground()).getBitmap().getPixel(2, 2);
    }

    @Test
    public void showsTheCallersNameOrUnknown() {
        // A number written as "(555) 0101" still matches the stored 555-0101, so formatting is
        // ignored in the lookup.
        assertEquals("Alice Brown", ((TextView) screen("(555) 0101").findViewById(R.id.txt_contact_name)).getText().toString());
        CallerScreenActivity stranger = screen("555-0999");
        assertEquals("Unknown", ((TextView) stranger.findViewById(R.id.txt_contact_name)).getText().toString());
        assertEquals("555-0999", ((TextView) stranger.findViewById(R.id.txt_contact_number)).getText().toString());
    }

    @Test
    public void imagesComeFromTheNumbersPairElseSettingsElseSamples() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "PIPCallerIdDialer");
        // With the folder an unlistable file and no saved images, the screen falls back to its
        // built-in sample images.
        folder.createNewFile(); // a folder that cannot be listed
        CallerScreenActivity activity = screen("555-0101");
        assertEquals(0xFF90CAF9, photo(activity));
        assertEquals(0xFF37474F, background(activity));

        AppSettings settings = AppSettings.getInstance(context);
        // Photo and blurred bytes stored in AppSettings come before the samples.
        settings.setPhotoBytes(AppUtils.toBytes(DeviceData.solid(8, 8, 0xFF111111)));
        settings.setBlurredBytes(AppUtils.toBytes(DeviceData.solid(8, 8, 0xFF222222)));
        activity = screen("555-0101");
        assertEquals(0xFF111111, photo(activity));
        assertEquals(0xFF222222, background(activity));

        folder.delete();
        folder.mkdirs();
        // A photo_/bg_ pair named after the number without its dash comes before settings.
        for (String name : new String[]{"photo_5550101.png", "bg_5550101.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                DeviceData.solid(8, 8, name.startsWith("bg") ? 0xFF444444 : 0xFF333333)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        activity = screen("555-0101");
        assertEquals(0xFF333333, photo(activity));
        assertEquals(0xFF444444, background(activity));
    }

    /**
     * Sends down at the middle, then move and up at the given fraction of the slider's width, all
     * as one gesture.
     */
    private static void slide(CallerScreenActivity activity, float toFraction) {
        View slider = activity.findViewById(R.id.slidetoanswercall);
        float width = slider.getWidth(), y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 2, y, 0));
        // The slider is read after setup, so the width used here is its laid-out width.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, width * toFraction, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, width * toFraction, y, 0));
    }

    @Test
    public void slideAnswersDeclinesOrReturnsToTheMiddle() {
        CallerScreenActivity activity = screen("555-0101");
        slide(activity, 0.7f);
        // Stopping at 0.7 neither answers nor declines, and progress snaps back to the middle, 50.
        assertEquals(50, ((SlideToAnswerCall) activity.findViewById(R.id.slidetoanswercall)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_call_accept_btns).getVisibility());

        slide(activity, 1f);
        // Sliding fully right answers: the call buttons and timer show and the slider hides.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_call_accept_btns).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chonometer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.slidetoanswercall).getVisibility());

        activity = screen("555-0101");
        // Sliding fully left declines and closes the screen.
        slide(activity, 0f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speakerAndMuteToggleTheAudioAndTheirIcons() {
        CallerScreenActivity activity = screen("555-0101");
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ImageView speaker = activity.findViewById(R.id.btn_speaker), mute = activity.findViewById(R.id.btn_mute);
        speaker.performClick();
        mute.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        // Speaker or mute puts the audio into in-call mode.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(0xFFFFB300, DeviceData.fill(speaker));
        assertEquals(0xFFFFB300, DeviceData.fill(mute));
        speaker.performClick();
        mute.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        // Each button's icon fill follows its own state.
        assertEquals(0xFF546E7A, DeviceData.fill(speaker));
        // Mute is left on before ending, and ending the call still puts the mode back to normal.
        mute.performClick();
        activity.findViewById(R.id.btn_call_end).performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // The dialpad button hands off to the system dialer with ACTION_DIAL.
        activity.findViewById(R.id.btn_dialpad).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void recordWritesTheNamedFileAndSecondTapStopsIt() {
        CallerScreenActivity activity = screen("555-0101");
        activity.findViewById(R.id.btn_record).performClick();
        // recordingName is a path relative to external storage, named after the caller.
        File recording = new File(Environment.getExternalStorageDirectory(), activity.recordingName);
        assertTrue(activity.recordingName.startsWith("PIPCallerIdDialer/Recording/Alice Brown_"));
        assertTrue(recording.isFile());
        activity.findViewById(R.id.btn_record).performClick();
        // The second tap stops recording and toasts the full path, and the screen stays open.
        assertEquals("Recording saved to : " + recording.getPath(), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.recording);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void endCallOrIdleAfterRingingClosesAndBackIsIgnored() {
        // Built and destroyed before the call-state changes, so it shows a destroyed screen no
        // longer reacts to them.
        CallerScreenActivity gone = Robolectric.buildActivity(CallerScreenActivity.class).setup().destroy().get();
        CallerScreenActivity activity = screen("555-0101");
        // Back is ignored while the screen is showing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A ringing call going idle closes the live screen.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555-0101");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(activity.isFinishing());
        assertFalse(gone.isFinishing());

        activity = screen("555-0101");
        activity.findViewById(R.id.btn_call_end).performClick();
        assertTrue(activity.isFinishing());
    }
}
