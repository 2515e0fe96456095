/*
 * Sets up a fake device, launches the app with its permissions granted, prints what the first
 * screen lists, and saves a picture of that screen. DeviceData must be set up before contacts and
 * calls are added, and both must happen before launch, because the first tab reads them as it
 * opens. The contact casts, list ids and output path tie it to the keypad tab and to the target
 * folder existing.
 */
package com.syteto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.syteto.contact.Contact;
import com.syteto.pipcalleridbubble.MainActivity;
import com.syteto.pipcalleridbubble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: does the host's part (the device's providers with a few contacts and calls, the
 * user granting the permissions asked for), launches the app and shows its first screen. Run as
 * mvn -B -ntp test -Dtest=StartApp; the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h700dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must run first: it puts the device back to a known state before any rows are added.
        DeviceData.setUp();
        DeviceData.addContact("Alice Brown", "555-0101", "alice@example.com");
        DeviceData.addContact("Bob Stone", "555-0102", null);
        DeviceData.addContact("Carol White", "555-0103", null);
        // One incoming call from a listed number, so the call log is not empty.
        DeviceData.addCall("555-0101", "Alice Brown", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());

        // Returns only once the permission request has been answered, so the tab below already has
        // its data.
        MainActivity activity = DeviceData.launchGranted();
        System.out.println("Permissions asked and granted: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The fragment in the replace container is the tab shown at launch.
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.layoutToReplace);
        System.out.println("Tab shown: " + tab.getClass().getSimpleName());
        // The keypad list shows contacts before anything is typed.
        ListView list = (ListView) activity.findViewById(R.id.list_keypad);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Contact contact = (Contact) list.getAdapter().getItem(i);
            System.out.println("Listed: " + contact.getName() + " " + contact.getNumber());
        }
        // Try-with-resources closes the stream even if compress throws; quality 100 is ignored for
        // PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            DeviceData.screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
