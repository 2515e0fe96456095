/*
 * Checks SettingsActivity's rows against the values kept in AppSettings. The caller id switch
 * turns on only after its permission request succeeds, the dialing tone row flips a stored flag,
 * and the two picture rows ask for permissions, open a chooser around ACTION_PICK and pass the
 * picked bitmap to an editor screen through fields on the application object. setUp builds a fresh
 * activity and AppSettings before every test, and icon states are read as the ON or OFF fill
 * colour.
 */
package com.syteto.pipcalleridbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.syteto.DeviceData;
import com.syteto.util.AppSettings;
import com.syteto.util.LetterDrawables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The fill colours DeviceData.fill reports for an enabled and a disabled switch icon.
     */
    private static final int ON = 0xFF2E7D32, OFF = 0xFF546E7A;
    private SettingsActivity activity;
    private AppSettings settings;

    @Before
    public void setUp() {
        DeviceData.setUp();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings = AppSettings.getInstance(activity);
    }

    private int callerIdIcon() {
        return DeviceData.fill((ImageView) activity.findViewById(R.id.img_on_off_caller_id));
    }

    @Test
    public void callerIdTurnsOnOnlyOnceItsPermissionsAreGrantedAndOffOnTheNextTap() {
        assertEquals(OFF, callerIdIcon());
        // The tap asks for callerIdPermissions and leaves caller id off until the result arrives.
        activity.findViewById(R.id.rl_caller_id_on_off).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LetterDrawables.callerIdPermissions, request.requestedPermissions);
        assertFalse(settings.isCallerIdEnabled());

        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int[5] holds five zeros, PERMISSION_GRANTED for every requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[5]);
        assertEquals("Permissions granted.", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isCallerIdEnabled());
        assertEquals(ON, callerIdIcon());

        // With caller id on, a tap turns it off at once without asking again.
        activity.findViewById(R.id.rl_caller_id_on_off).performClick();
        assertFalse(settings.isCallerIdEnabled());
        assertEquals(OFF, callerIdIcon());
    }

    @Test
    public void refusedCallerIdPermissionsLeaveItOff() {
        activity.findViewById(R.id.rl_caller_id_on_off).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[5];
        // Refusing only the last of the five is enough for the refusal toast and for keeping
        // caller id off.
        results[4] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("Permissions not granted.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isCallerIdEnabled());
        assertEquals(OFF, callerIdIcon());
    }

    @Test
    public void dialingToneFlipsAndIconsFollowStoredValues() {
        // The dialing tone starts on, and one tap stores it as off.
        ImageView tone = activity.findViewById(R.id.img_check);
        assertEquals(ON, DeviceData.fill(tone));
        activity.findViewById(R.id.rl_dialing_tone).performClick();
        assertFalse(settings.isDialingToneEnabled());
        assertEquals(OFF, DeviceData.fill(tone));

        // A rebuilt activity takes both icons from the stored values: tone off, and caller id on
        // even though it was set directly without the permission path.
        settings.setCallerIdEnabled(true);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(OFF, DeviceData.fill((ImageView) activity.findViewById(R.id.img_check)));
        assertEquals(ON, callerIdIcon());
    }

    /** Picks the bitmap in the picker that the row opened, as the user would. */
    private void pick(int rowId, Bitmap bitmap) throws Exception {
        // The first started-for-result entry is the permission request itself, recorded as an
        // ACTION_REQUEST_PERMISSIONS intent.
        activity.findViewById(rowId).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, picker.intent.getAction());
        shadowOf(activity.getApplication()).grantPermissions(activity.permissions);
        // Reports two granted results under request code 3, after which the activity starts the
        // chooser.
        activity.onRequestPermissionsResult(3, activity.permissions, new int[2]);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(Intent.ACTION_PICK,
                ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A null bitmap sends a content Uri that DeviceData did not register, so no file lies
        // behind it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(bitmap == null ? Uri.parse("content://docs/1") : DeviceData.addImage(bitmap, "picked.png")));
    }

    @Test
    public void selectPhotoRoutesThePickedImageToTheCallerPhotoEditor() throws Exception {
        pick(R.id.rl_select_photo, DeviceData.solid(30, 40, 0xFFFF0000));
        // getBooleanExtra defaults to true here, so false proves the extra is present and false;
        // the picked bitmap arrives in tempBitmap with its width and pixels.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPhotoActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("fromContact", true));
        Bitmap handed = ((PIPCallerIdDialer) activity.getApplication()).tempBitmap;
        assertEquals(30, handed.getWidth());
        assertEquals(0xFFFF0000, handed.getPixel(1, 1));
    }

    @Test
    public void pictureWithoutFilePathOpensNoEditor() throws Exception {
        pick(R.id.rl_select_photo, null);
        // No editor is started for a picture without a file path; the next started activity is
        // still the chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void setDialpadRoutesThePickedImageToTheDialpadEditor() throws Exception {
        pick(R.id.rl_set_diapad, DeviceData.solid(30, 40, 0xFF0000FF));
        assertEquals(SetDialpadPhotoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The dialpad editor receives the picked bitmap through dialpadPhoto.
        assertEquals(0xFF0000FF, ((PIPCallerIdDialer) activity.getApplication()).dialpadPhoto.getPixel(1, 1));
    }

    @Test
    public void backFinishes() {
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
