/*
 * Checks the main screen's tabs against a fake device: the call log, the contacts list with its
 * search, the per-row buttons, and the keypad with dialing, click sound and background. Each test
 * starts from the three contacts added in setUp and opens a fresh MainActivity through DeviceData.
 * Views are read from adapter rows built on demand, and photo-file and settings changes take
 * effect on the next row or launch. Colours are compared as the single fill DeviceData reads from
 * an icon.
 */
package com.syteto.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syteto.DeviceData;
import com.syteto.contact.Contact;
import com.syteto.pipcalleridbubble.ContactDetailActivity;
import com.syteto.pipcalleridbubble.MainActivity;
import com.syteto.pipcalleridbubble.R;
import com.syteto.pipcalleridbubble.SetPhotoActivity;
import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Icon fills the tests expect, named by hue; GREY marks a caller-id button whose photo pair is
     * incomplete.
     */
    private static final int GREEN = 0xFF2E7D32, BLUE = 0xFF1565C0, RED = 0xFFC62828, GREY = 0xFF546E7A;

    @Before
    public void setUp() {
        // The lowercase "bob" checks that sorting and search ignore case; 555-0202 is the one
        // number without "01" in it.
        DeviceData.setUp();
        DeviceData.addContact("Alice Brown", "555-0101", "alice@example.com");
        DeviceData.addContact("bob Stone", "555-0202", null);
        DeviceData.addContact("Carol White", "777-0101", null);
    }

    /**
     * Launches with permissions granted, taps a tab icon, and drains the main looper so the tab's
     * list has loaded before the caller reads it.
     */
    private static MainActivity openTab(int iconId) {
        MainActivity activity = DeviceData.launchGranted();
        activity.findViewById(iconId).performClick();
        DeviceData.idle();
        return activity;
    }

    /**
     * Building a row afresh with no recycled view makes the adapter bind it again, so file or
     * settings changes since the last call show up.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins the adapter's contact names with ';' after each, so an empty list gives "" and order
     * is checked along with content.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Contact) list.getAdapter().getItem(i)).getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void callLogListsCallsNewestFirstWithNameAndTypeIcon() {
        long now = System.currentTimeMillis();
        // The insertion order differs from time order (3000, 1000, 2000 ms ago), so the expected
        // order checks that the list is sorted by time, not by insertion.
        DeviceData.addCall("555-0101", "Alice Brown", CallLog.Calls.INCOMING_TYPE, now - 3000);
        DeviceData.addCall("555-0303", null, CallLog.Calls.MISSED_TYPE, now - 1000);
        DeviceData.addCall("555-0202", "bob Stone", CallLog.Calls.OUTGOING_TYPE, now - 2000);
        // Newest first gives the missed call (1000 ms ago), then outgoing (2000), then incoming
        // (3000); the missed call has no cached name, so it should show "Unknown".
        ListView list = openTab(R.id.img_call_log).findViewById(R.id.list_call_log);
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"Unknown", "bob Stone", "Alice Brown"};
        int[] colours = {RED, BLUE, GREEN};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(names[i], text(row, R.id.call_log_name));
            // Each call type has its own icon colour: missed RED, outgoing BLUE, incoming GREEN.
            assertEquals(colours[i], DeviceData.fill((ImageView) row.findViewById(R.id.call_log_incoming)));
            assertFalse(text(row, R.id.call_log_day).isEmpty());
            assertFalse(text(row, R.id.call_log_time).isEmpty());
        }
    }

    @Test
    public void contactsTabListsContactsWithEmailsAndFiltersByName() {
        MainActivity activity = openTab(R.id.img_contacts);
        ListView list = activity.findViewById(R.id.list_contacts);
        // bob sorts between Alice and Carol, so the ordering ignores case; the email is carried in
        // the contact's extra.
        assertEquals("Alice Brown;bob Stone;Carol White;", names(list));
        assertEquals("alice@example.com", ((Contact) list.getAdapter().getItem(0)).getExtra());
        assertEquals("Alice Brown", text(row(list, 0), R.id.contact_name));
        assertEquals("555-0101", text(row(list, 0), R.id.contact_number));

        EditText search = activity.findViewById(R.id.edit_txt_search);
        // "BO" matches "bob Stone" only, so the search ignores case.
        search.setText("BO");
        DeviceData.idle();
        assertEquals("bob Stone;", names(list));
        // Every name has an "o" (Brown, bob, Carol), so all three come back.
        search.setText("o");
        DeviceData.idle();
        assertEquals("Alice Brown;bob Stone;Carol White;", names(list));
        // No name contains "zed", and the list empties rather than falling back to everything.
        search.setText("zed");
        DeviceData.idle();
        assertEquals("", names(list));
    }

    @Test
    public void contactRowButtonsOpenDetailAndCallerPhotoScreens() {
        MainActivity activity = openTab(R.id.img_contacts);
        ListView list = activity.findViewById(R.id.list_contacts);
        // Row 1 is bob Stone; the whole Contact goes into the detail screen's intent as a
        // Serializable.
        row(list, 1).findViewById(R.id.btn_info).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("bob Stone", ((Contact) detail.getSerializableExtra("contact")).getName());

        // Row 2 is Carol White; the flag tells the photo screen it was opened from a contact.
        row(list, 2).findViewById(R.id.btn_set_caller_id).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getBooleanExtra("fromContact", false));
        assertEquals("777-0101", ((Contact) photo.getSerializableExtra("contact")).getNumber());
    }

    @Test
    public void callerIdButtonShowsWhetherBothPhotoFilesExist() throws Exception {
        MainActivity activity = openTab(R.id.img_contacts);
        ListView list = activity.findViewById(R.id.list_contacts);
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "PIPCallerIdDialer");
        folder.delete();
        // Building a row must not fail when the photo folder cannot be listed.
        folder.createNewFile(); // a folder that cannot be listed
        row(list, 0);
        folder.delete();
        folder.mkdirs();
        // The file name is the number without its dash, so 555-0101 becomes 5550101.
        new File(folder, "bg_5550101.png").createNewFile();
        // Only the background exists, so the button stays GREY; it turns GREEN only once photo_
        // exists too.
        assertEquals(GREY, DeviceData.fill((ImageView) row(list, 0).findViewById(R.id.btn_set_caller_id)));
        new File(folder, "photo_5550101.png").createNewFile();
        assertEquals(GREEN, DeviceData.fill((ImageView) row(list, 0).findViewById(R.id.btn_set_caller_id)));
    }

    @Test
    public void keypadTypesFiltersByNumberPlaysClickAndDeletes() {
        MainActivity activity = DeviceData.launchGranted();
        KeypadFragment keypad = (KeypadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layoutToReplace);
        EditText field = activity.findViewById(R.id.edit_txt_keypad_search);
        ListView list = activity.findViewById(R.id.list_keypad);
        // Digits are appended in tap order, and the list narrows as the field changes.
        activity.findViewById(R.id.fl_0).performClick();
        activity.findViewById(R.id.fl_1).performClick();
        DeviceData.idle();
        assertTrue(keypad.clickPlayer.isPlaying());
        assertEquals("01", field.getText().toString());
        // "01" is found in 555-0101 and 777-0101 but not in bob's 555-0202.
        assertEquals("Alice Brown;Carol White;", names(list));
        activity.findViewById(R.id.fl_star).performClick();
        activity.findViewById(R.id.fl_hash).performClick();
        activity.findViewById(R.id.fl_hash).performClick();
        // Backspace removes only the last character, so "01*##" becomes "01*#".
        activity.findViewById(R.id.img_keypad_backspace).performClick();
        assertEquals("01*#", field.getText().toString());

        // Without CALL_PHONE a tap starts nothing; the same tap works once the permission is
        // granted.
        activity.findViewById(R.id.img_keypad_call).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.img_keypad_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // '#' is percent-encoded as %23 in the tel: URI, while '*' is left as typed.
        assertEquals("tel:01*%23", call.getDataString());
    }

    @Test
    public void keypadIsSilentWithDialingToneOff() {
        // The setting is saved before launch because the keypad reads it when it is created.
        AppSettings.getInstance(DeviceData.context()).setDialingToneEnabled(false);
        MainActivity activity = DeviceData.launchGranted();
        KeypadFragment keypad = (KeypadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layoutToReplace);
        activity.findViewById(R.id.fl_5).performClick();
        assertFalse(keypad.clickPlayer.isPlaying());
    }

    @Test
    public void callWithEmptyNumberAsksForOne() {
        MainActivity activity = DeviceData.launchGranted();
        activity.findViewById(R.id.img_keypad_call).performClick();
        // With an empty field the call button only shows a toast and starts nothing.
        assertEquals("Please enter number.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keypadBackgroundIsTheSavedOneElseDefault() {
        MainActivity activity = DeviceData.launchGranted();
        View background = activity.findViewById(R.id.ll_keypad_bg);
        // With nothing saved, the keypad shows a default bitmap background.
        assertEquals(0xFF263238, ((BitmapDrawable) background.getBackground()).getBitmap().getPixel(5, 5));

        // The saved image is stored as an encoded bitmap string in AppSettings and decoded on the
        // next launch.
        AppSettings.getInstance(activity).setBackgroundImage(
                AppUtils.encodeBitmap(DeviceData.solid(20, 30, 0xFF00FF00)));
        activity = DeviceData.launchGranted();
        Bitmap shown = ((BitmapDrawable) activity.findViewById(R.id.ll_keypad_bg).getBackground()).getBitmap();
        assertEquals(0xFF00FF00, shown.getPixel(5, 5));
        // A non-zero width shows the decoded bitmap has real pixels.
        assertNotEquals(0, shown.getWidth());
    }
}
