/*
 * Checks the contact screens against the device's fake contacts provider: the detail screen's
 * fields, its call, SMS, email, share and favourite actions, and the add-contact screen's
 * validation and saving. The detail screen is built from a Contact passed as a Serializable extra,
 * then recreated to check that it survives a rotation. Saved contacts are checked by reading the
 * provider directly or through the main screen's contacts tab.
 */
package com.syteto.pipcalleridbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syteto.DeviceData;
import com.syteto.contact.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    @Before
    public void setUp() {
        DeviceData.setUp();
    }

    /**
     * The email goes in the Contact's extra field, which the detail screen shows as its email.
     */
    private static ContactDetailActivity detail(String name, String number, String email) {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setNumber(number);
        contact.setExtra(email);
        Intent intent = new Intent(DeviceData.context(), ContactDetailActivity.class).putExtra("contact", contact);
        // recreate destroys and rebuilds the activity from the same intent, as on rotation, so
        // every check below runs on the rebuilt instance.
        return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().recreate().get(); // as on rotation
    }

    @Test
    public void detailShowsNameNumberLetterAvatarAndEmailRowOnlyWithEmail() {
        ContactDetailActivity activity = detail("alice Brown", "555-0101", "alice@example.com");
        assertEquals("alice Brown", ((TextView) activity.findViewById(R.id.txt_contact_name)).getText().toString());
        assertEquals("555-0101", ((TextView) activity.findViewById(R.id.txt_phone_num)).getText().toString());
        assertEquals("alice@example.com", ((TextView) activity.findViewById(R.id.txt_email)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_email).getVisibility());
        // The avatar is a letter tile whose fill comes from the name's first letter, and a
        // lowercase "a" still gets a letter colour.
        assertEquals(0xFFE53935, DeviceData.fill((ImageView) activity.findViewById(R.id.img_dialog_contact)));

        activity = detail("#1 Plumber", "555-0199", null);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_email).getVisibility());
        // A name starting with '#' gets the grey fallback fill, and with no email the email row is
        // hidden.
        assertEquals(0xFF546E7A, DeviceData.fill((ImageView) activity.findViewById(R.id.img_dialog_contact)));
    }

    @Test
    public void callStartsOnlyWithCallPermission() {
        ContactDetailActivity activity = detail("Alice", "555-0101", null);
        activity.findViewById(R.id.img_phone).performClick();
        // Without CALL_PHONE the tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.img_phone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0101", call.getDataString());
    }

    /**
     * Unwraps a chooser: checks the started intent is ACTION_CHOOSER and returns the intent it
     * wraps.
     */
    private static Intent chosen(ContactDetailActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void smsAndEmailOpenChoosersForTheirAddress() {
        ContactDetailActivity activity = detail("Alice", "555-0101", "alice@example.com");
        activity.findViewById(R.id.img_msg).performClick();
        // SMS uses an sms: URI and email a mailto: URI, each wrapped in a chooser.
        assertEquals("sms:555-0101", chosen(activity).getDataString());
        activity.findViewById(R.id.img_email).performClick();
        assertEquals("mailto:alice@example.com", chosen(activity).getDataString());
    }

    @Test
    public void shareWritesVcardAndSendsIt() throws Exception {
        ContactDetailActivity activity = detail("Alice", "555-0101", "alice@example.com");
        activity.findViewById(R.id.txt_share_contact).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/x-vcard", send.getType());
        // The shared URI is a file URI, so its path is the file on disk.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(activity.getExternalFilesDir(null), "generated.vcf"), file);
        String card = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // vCard lines end in CRLF, so each check includes the line breaks on both sides.
        assertTrue(card.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\n"));
        assertTrue(card.contains("\r\nFN:Alice\r\n"));
        assertTrue(card.contains("\r\nTEL;TYPE=HOME,VOICE:555-0101\r\n"));
        assertTrue(card.contains("\r\nEMAIL;TYPE=PREF,INTERNET:alice@example.com\r\n"));
        assertTrue(card.endsWith("END:VCARD\r\n"));
    }

    /**
     * Reads one contact's STARRED column by id; it assumes the row exists.
     */
    private static int starred(long id) {
        Cursor cursor = DeviceData.context().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, ContactsContract.Contacts._ID + " = ?",
                new String[]{String.valueOf(id)}, null);
        cursor.moveToFirst();
        int starred = cursor.getInt(0);
        cursor.close();
        return starred;
    }

    @Test
    public void favouriteStarsEveryContactOfThatName() {
        // Two contacts share the name "Alice" with different numbers.
        long alice = DeviceData.addContact("Alice", "555-0101", null);
        long aliceWork = DeviceData.addContact("Alice", "555-0111", null);
        long bob = DeviceData.addContact("Bob", "555-0202", null);
        ContactDetailActivity activity = detail("Alice", "555-0101", null);
        // Starring matches by name, so both Alices become starred and Bob does not.
        activity.findViewById(R.id.txt_add_to_fav).performClick();
        assertEquals("Contact added to Favourite.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, starred(alice));
        assertEquals(1, starred(aliceWork));
        assertEquals(0, starred(bob));
    }

    @Test
    public void backFinishes() {
        ContactDetailActivity activity = detail("Alice", "555-0101", null);
        activity.findViewById(R.id.ll_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Fills the three fields, taps save, and returns the activity to check whether it finished.
     */
    private static AddContactActivity addContact(String name, String number, String email) {
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_number)).setText(number);
        ((EditText) activity.findViewById(R.id.edit_email)).setText(email);
        // On success the screen toasts and finishes; on refusal it stays open.
        activity.findViewById(R.id.btn_save_contact).performClick();
        return activity;
    }

    @Test
    public void addedContactIsListedByTheContactsTab() {
        AddContactActivity activity = addContact("Dora Green", "555-0404", "dora@example.com");
        assertEquals("Contact saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // An empty email is saved as no email, so that contact's extra reads null.
        addContact("Evan Gray", "555-0505", "");

        MainActivity main = DeviceData.launchGranted();
        main.findViewById(R.id.img_contacts).performClick();
        DeviceData.idle();
        ListView list = main.findViewById(R.id.list_contacts);
        // Only the two saved contacts are listed, since setUp added none.
        assertEquals(2, list.getAdapter().getCount());
        Contact dora = (Contact) list.getAdapter().getItem(0);
        assertEquals("Dora Green", dora.getName());
        assertEquals("555-0404", dora.getNumber());
        assertEquals("dora@example.com", dora.getExtra());
        assertNull(((Contact) list.getAdapter().getItem(1)).getExtra());
    }

    @Test
    public void emptyNameOrNumberIsRefusedAndNothingInserted() {
        // An empty name is refused with a toast and the screen stays open.
        assertFalse(addContact("", "555-0404", null).isFinishing());
        assertEquals("Please enter name and number.", ShadowToast.getTextOfLatestToast());
        // A number of only a space is refused too, so the value is trimmed before it is checked.
        assertFalse(addContact("Dora", " ", null).isFinishing());
        Cursor cursor = DeviceData.context().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        // Neither refused save reached the provider.
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void settingsAddContactRowOpensTheAddScreen() {
        ConnectivityManager network = (ConnectivityManager) DeviceData.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The settings screen is created while offline and the network is put back afterwards; the
        // add-contact row must still work.
        shadowOf(network).setActiveNetworkInfo(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);
        settings.findViewById(R.id.rl_add_contact).performClick();
        assertEquals(AddContactActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
