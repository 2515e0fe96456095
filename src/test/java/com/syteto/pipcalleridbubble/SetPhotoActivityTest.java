/*
 * Checks SetPhotoActivity in both of its modes: opened for a contact, with fromContact true and a
 * Contact extra, or opened from settings, with fromContact false and the bitmap passed through the
 * application's tempBitmap field. Gallery and camera buttons first ask for the photo permissions
 * and then start a picker whose result is delivered through the shadow; the photo then shows in
 * maskImageView and fills the effects strip. The shape and effect panels change that view, and
 * save writes files either named after the contact number's digits or to paths kept in
 * AppSettings.
 */
package com.syteto.pipcalleridbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.syteto.DeviceData;
import com.syteto.contact.Contact;
import com.syteto.util.AppSettings;
import com.syteto.util.LetterDrawables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetPhotoActivityTest {
    /**
     * Solid photo colour, so one centre pixel shows whether the photo is displayed.
     */
    private static final int PHOTO = 0xFFCC3322;

    @Before
    public void setUp() {
        DeviceData.setUp();
    }

    private static SetPhotoActivity fromContact() {
        Contact contact = new Contact();
        contact.setName("Alice");
        // The number holds a plus, a space and a dash; the saved file names keep only the digits,
        // so "+1 555-0101" becomes 15550101.
        contact.setNumber("+1 555-0101");
        Intent intent = new Intent(DeviceData.context(), SetPhotoActivity.class)
                .putExtra("fromContact", true).putExtra("contact", contact);
        return Robolectric.buildActivity(SetPhotoActivity.class, intent).setup().get();
    }

    private static SetPhotoActivity fromSettings(Bitmap photo) {
        ((PIPCallerIdDialer) DeviceData.context()).tempBitmap = photo;
        return Robolectric.buildActivity(SetPhotoActivity.class,
                new Intent(DeviceData.context(), SetPhotoActivity.class).putExtra("fromContact", false)).setup().get();
    }

    /** Grants the photo permissions the button asks for and returns the picker it then opens. */
    private static ShadowActivity.IntentForResult openPicker(SetPhotoActivity activity, int buttonId) {
        // Performs the whole path: click, check the requested permissions, grant them and report
        // the result, then return the picker intent that follows.
        activity.findViewById(buttonId).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // This assertEquals overload compares the two arrays element by element.
        assertEquals(LetterDrawables.photoPermissions, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int[3] holds three zeros, PERMISSION_GRANTED for each of the three photo
        // permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        // Discards started-for-result entries with a negative request code until the picker is at
        // the head of the list.
        while (shadowOf(activity).peekNextStartedActivityForResult().requestCode < 0) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void assertPhotoShown(SetPhotoActivity activity) {
        // A shown photo hides the placeholder, fills the centre with PHOTO and adds 16 entries to
        // the effects strip.
        assertEquals(View.GONE, activity.findViewById(R.id.img_noimg).getVisibility());
        Bitmap shown = activity.maskImageView.getBitmap();
        assertEquals(PHOTO, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(16, ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildCount());
    }

    @Test
    public void withoutPhotoShapeEffectAndSaveAskForOne() {
        SetPhotoActivity activity = fromContact();
        for (int id : new int[]{R.id.btn_shape, R.id.btn_effect, R.id.btn_save}) {
            // Reset before each click so the toast checked is that button's own, not one left from
            // the previous click.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals("Please select image first.", ShadowToast.getTextOfLatestToast());
        }
        // Without a photo the shape panel stays hidden and the screen does not finish.
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_shapes).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void galleryPhotoIsShownUnderTheFirstShape() throws Exception {
        SetPhotoActivity activity = fromContact();
        ShadowActivity.IntentForResult picker = openPicker(activity, R.id.btn_gallery);
        // The gallery picker is started with request code 1.
        assertEquals(1, picker.requestCode);
        Uri picked = DeviceData.addImage(DeviceData.solid(300, 400, PHOTO), "gallery.png");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertPhotoShown(activity);
    }

    @Test
    public void cameraPhotoIsReadFromTempJpgAtTheStorageRoot() throws Exception {
        SetPhotoActivity activity = fromContact();
        ShadowActivity.IntentForResult camera = openPicker(activity, R.id.btn_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's output Uri resolves through the content resolver to temp.jpg at the
        // external storage root; the test writes a PNG there under that name and returns an empty
        // result intent.
        File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        Cursor output = activity.getContentResolver().query(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        output.moveToFirst();
        assertEquals(temp.getPath(), output.getString(0));
        output.close();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            DeviceData.solid(300, 400, PHOTO).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertPhotoShown(activity);
        // The file is deleted once it has been read.
        assertFalse(temp.exists());
    }

    @Test
    public void shapesPanelListsEverySampleAndATapShowsThatShape() {
        SetPhotoActivity activity = fromSettings(DeviceData.solid(300, 400, PHOTO));
        activity.findViewById(R.id.btn_shape).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_shapes).getVisibility());
        LinearLayout shapes = activity.findViewById(R.id.ll_shapes);
        // One entry per sample path.
        assertEquals(LetterDrawables.samplePaths.length, shapes.getChildCount());

        Bitmap circle = activity.maskImageView.getBitmap();
        // A point 12% in from the top-left corner, for example 36 px on a 300 px bitmap; it is
        // transparent under the starting shape and shows PHOTO once sample 1 is chosen.
        int corner = circle.getWidth() * 12 / 100;
        assertEquals(0, Color.alpha(circle.getPixel(corner, corner)));
        shapes.getChildAt(1).performClick();
        Bitmap square = activity.maskImageView.getBitmap();
        assertEquals(PHOTO, square.getPixel(corner, corner));
        assertEquals(1, activity.selectedSample);
    }

    @Test
    public void effectTapAppliesThatEffect() throws Exception {
        SetPhotoActivity activity = fromSettings(DeviceData.solid(300, 400, PHOTO));
        activity.findViewById(R.id.btn_effect).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_effects).getVisibility());
        Bitmap before = activity.maskImageView.getBitmap();
        ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildAt(1).performClick();
        // The effect lands later, so this polls up to 100 times with 20 ms sleeps, about two
        // seconds, until maskImageView returns a different bitmap object; the check compares
        // references, not pixels.
        for (int i = 0; i < 100 && activity.maskImageView.getBitmap() == before; i++) {
            Thread.sleep(20);
            DeviceData.idle();
        }
        Bitmap shown = activity.maskImageView.getBitmap();
        int grey = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Equal red, green and blue channels mean effect 1 turns the photo grey.
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));
    }

    @Test
    public void contactSaveWritesBackgroundAndPhotoFilesNamedByDigits() throws Exception {
        SetPhotoActivity activity = fromContact();
        ShadowActivity.IntentForResult picker = openPicker(activity, R.id.btn_gallery);
        Uri picked = DeviceData.addImage(DeviceData.solid(300, 400, PHOTO), "gallery.png");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap shown = activity.maskImageView.getBitmap();
        activity.findViewById(R.id.btn_save).performClick();

        // Contact saves go to a PIPCallerIdDialer folder at the storage root, with bg_ and photo_
        // prefixes on the number's digits.
        File folder = new File(Environment.getExternalStorageDirectory(), "PIPCallerIdDialer");
        Bitmap background = BitmapFactory.decodeFile(new File(folder, "bg_15550101.png").getPath());
        Bitmap photo = BitmapFactory.decodeFile(new File(folder, "photo_15550101.png").getPath());
        // The background has blurredBitmap's width and PHOTO at its centre, and the photo has the
        // shown bitmap's width and the same pixel on row 5.
        assertEquals(activity.blurredBitmap.getWidth(), background.getWidth());
        assertEquals(PHOTO, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
        assertEquals(shown.getWidth(), photo.getWidth());
        assertEquals(shown.getPixel(shown.getWidth() / 2, 5), photo.getPixel(photo.getWidth() / 2, 5));
        assertEquals("Save Image successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSaveStoresPhotoBackgroundAndShape() {
        SetPhotoActivity activity = fromSettings(DeviceData.solid(300, 400, PHOTO));
        activity.findViewById(R.id.btn_shape).performClick();
        ((LinearLayout) activity.findViewById(R.id.ll_shapes)).getChildAt(2).performClick();
        activity.findViewById(R.id.btn_save).performClick();

        AppSettings settings = AppSettings.getInstance(activity);
        Bitmap photo = BitmapFactory.decodeFile(settings.getPhotoPath());
        Bitmap background = BitmapFactory.decodeFile(settings.getBackgroundPath());
        assertNotNull(photo);
        assertEquals(activity.maskImageView.getBitmap().getWidth(), photo.getWidth());
        // (3, 3) in the background holds PHOTO even in the corner.
        assertEquals(PHOTO, background.getPixel(3, 3));
        // The -1 default tells a missing selected_sample apart from a stored 0; the chosen index 2
        // must be saved.
        assertEquals(2, activity.getSharedPreferences("app_settings", 0).getInt("selected_sample", -1));
        assertTrue(activity.isFinishing());
    }
}
