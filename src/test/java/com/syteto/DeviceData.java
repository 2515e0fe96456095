/*
 * Test support that plays the device's part: setUp registers DeviceProvider for the contacts, call
 * log and media authorities and gives MediaPlayer media info, after which addContact, addCall and
 * addImage write rows through the ordinary content resolver so the app's own queries find them.
 * setUp must run before those. launchGranted starts MainActivity with the permissions it asks for
 * granted, and fill and screen read back what a view or the whole window shows.
 */
package com.syteto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import com.android.providers.DeviceProvider;
import com.syteto.pipcalleridbubble.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/** The host's part in tests: the device's providers and media, and the data they hold. */
public final class DeviceData {

    /**
     * Only static helpers; never instantiated.
     */
    private DeviceData() {
    }

    /** Registers the device's providers and lets MediaPlayer open the app's sounds. */
    public static void setUp() {
        // All three authorities go to DeviceProvider, so the app's resolver calls for contacts,
        // calls and images reach it.
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        // Every source reports a 100 ms duration and no preparation delay, so MediaPlayer can
        // prepare any sound the app opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a contact as the device's contacts app would; email may be null. */
    public static long addContact(String name, String number, String email) {
        ContentResolver resolver = context().getContentResolver();
        // An empty insert creates the raw contact; its id comes from the returned URI.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        addData(id, StructuredName.CONTENT_ITEM_TYPE, name);
        addData(id, Phone.CONTENT_ITEM_TYPE, number);
        if (email != null) {
            addData(id, Email.CONTENT_ITEM_TYPE, email);
        }
        return id;
    }

    private static void addData(long rawContactId, String mimeType, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        // DATA1 is the same column as StructuredName.DISPLAY_NAME, Phone.NUMBER and Email.ADDRESS,
        // so one helper fills each kind.
        values.put(ContactsContract.Data.DATA1, value);
        context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    public static void addCall(String number, String name, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        // date is milliseconds since the epoch, the form CallLogFragment turns into a day and a
        // time.
        values.put(CallLog.Calls.DATE, date);
        context().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Writes the bitmap as a picture file and enters it in the media store. */
    public static Uri addImage(Bitmap bitmap, String fileName) throws Exception {
        File file = new File(context().getExternalFilesDir(null), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        // DATA holds the file's path, so the row points at the file written above.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        return context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor sets every pixel, alpha included.
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Launches the app and grants the permissions it asks for, as the user would. */
    public static MainActivity launchGranted() {
        // setup runs create, start, resume and visible, so a permission request made during
        // startup is recorded by then.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the last request is read, so permissions asked in an earlier request are not
        // granted here.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, android.content.pm.PackageManager.PERMISSION_GRANTED);
        // Hands the grant to the activity as the system would, and idle then runs the work it
        // posts.
        activity.onRequestPermissionsResult(214, asked, granted);
        idle();
        // Each call removes one started intent, so the loop ends with the queue empty and later
        // checks see only new starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission prompt's own screen, which the host shows
        }
        return activity;
    }

    /** The colour an image view shows near its left edge, where each placeholder is filled. */
    public static int fill(android.widget.ImageView view) {
        // getCurrent picks the drawable actually showing; the cast holds only when that is a
        // BitmapDrawable.
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable().getCurrent()).getBitmap();
        return bitmap.getPixel(8, bitmap.getHeight() / 2);
    }

    /** Runs what the main thread has waiting. */
    public static void idle() {
        // Runs the tasks due now; tasks posted with a later time stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as a person sees it. */
    public static Bitmap screen(Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
