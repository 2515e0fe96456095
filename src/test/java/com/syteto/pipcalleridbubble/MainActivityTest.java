/*
 * Checks MainActivity end to end under Robolectric: the permission request at start, switching
 * tabs by icon and by a horizontal fling on the tab container, the exit dialog on back, the rate
 * prompt and the ad dialog. Each test starts from DeviceData.setUp plus one contact, and most then
 * launch through DeviceData.launchGranted, which ends on the dialpad tab, while a plain build
 * stops at the permission request. The tab helper reads which fragment class fills
 * layoutToReplace, so every tab assertion compares fragment classes, not views.
 */
package com.syteto.pipcalleridbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.model.AdItem;
import com.syteto.DeviceData;
import com.syteto.fragment.CallLogFragment;
import com.syteto.fragment.ContactsFragment;
import com.syteto.fragment.KeypadFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fill colour that DeviceData.fill reports for the one tab icon marked as selected; every
     * other icon must report a different value.
     */
    private static final int SELECTED = 0xFFFFB300;

    @Before
    public void setUp() {
        // Runs before every test; the contact added after it is the only data these tests put in
        // on top of DeviceData's own preparation.
        DeviceData.setUp();
        DeviceData.addContact("Alice Brown", "555-0101", null);
    }

    /**
     * Throws a NullPointerException when no fragment is in the container, so tests that expect no
     * tab query the fragment manager directly instead of calling this.
     */
    private static Class<?> tab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layoutToReplace).getClass();
    }

    @Test
    public void startAsksForFivePermissionsAndShowsDialpadOnceGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A plain build records one request with code 214 for five permissions and adds no tab
        // until the result arrives.
        assertEquals(214, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.layoutToReplace));

        activity = DeviceData.launchGranted();
        assertEquals(KeypadFragment.class, tab(activity));
    }

    @Test
    public void refusedPermissionShowsToastAndNoTab() {
        // The denial is set on the application of a granted launch so that the following plain
        // build asks for permissions again instead of going straight to a tab.
        shadowOf(DeviceData.launchGranted().getApplication()).denyPermissions(android.Manifest.permission.READ_CALL_LOG);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // New int arrays hold 0, which is PERMISSION_GRANTED, so index 2 is the only refusal; that
        // single entry is enough for the toast and for leaving the container empty.
        results[2] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(214, asked, results);
        DeviceData.idle();
        assertEquals("Some Permission is Denied.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.layoutToReplace));
    }

    @Test
    public void tabIconsShowTheirFragmentAndMarkTheSelectedIcon() {
        MainActivity activity = DeviceData.launchGranted();
        ImageView log = activity.findViewById(R.id.img_call_log), contacts = activity.findViewById(R.id.img_contacts),
                dialpad = activity.findViewById(R.id.img_keypad);
        // Each case pairs an icon with the fragment class its click must show; the order ends on
        // the dialpad again.
        Object[][] cases = {{log, CallLogFragment.class}, {contacts, ContactsFragment.class}, {dialpad, KeypadFragment.class}};
        for (Object[] c : cases) {
            ((View) c[0]).performClick();
            DeviceData.idle();
            assertEquals(c[1], tab(activity));
            for (ImageView icon : new ImageView[]{log, contacts, dialpad}) {
                // Only the icon just clicked may report SELECTED, so the mark must move off the
                // previous icon, not pile up.
                assertEquals(icon == c[0], DeviceData.fill(icon) == SELECTED);
            }
        }
    }

    /** Sends a fling from (x1, y1) to (x2, y2) in 50 ms to the tab container. */
    private static void fling(MainActivity activity, float x1, float y1, float x2, float y2) {
        // Fires events straight into the container's touch listener: DOWN, five MOVEs 10 ms apart
        // along the straight line, then UP at 50 ms; from x 50 to 300 the moves land on x 100,
        // 150, 200, 250 and 300.
        View container = activity.findViewById(R.id.container);
        // The container must already have a touch listener, or the first onTouch call throws a
        // NullPointerException.
        View.OnTouchListener listener = shadowOf(container).getOnTouchListener();
        long down = SystemClock.uptimeMillis();
        listener.onTouch(container, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            listener.onTouch(container, MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        listener.onTouch(container, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idles after UP so a tab change started by the fling has finished before tab() reads the
        // container.
        DeviceData.idle();
    }

    @Test
    public void horizontalFlingsMoveOneTabWithinBounds() {
        MainActivity activity = DeviceData.launchGranted();
        // Left-to-right flings step keypad, contacts, call log and stop at call log; right-to-left
        // flings step back and stop at the keypad, so a fling moves exactly one tab and never
        // wraps.
        fling(activity, 50, 100, 300, 100);
        assertEquals(ContactsFragment.class, tab(activity));
        fling(activity, 50, 100, 300, 100);
        assertEquals(CallLogFragment.class, tab(activity));
        fling(activity, 50, 100, 300, 100);
        assertEquals(CallLogFragment.class, tab(activity));
        fling(activity, 300, 100, 50, 100);
        assertEquals(ContactsFragment.class, tab(activity));
        fling(activity, 300, 100, 50, 100);
        fling(activity, 300, 100, 50, 100);
        assertEquals(KeypadFragment.class, tab(activity));
        // After picking call log by icon, a right-to-left fling lands on contacts, so flings start
        // from whichever tab is current, however it was reached.
        activity.findViewById(R.id.img_call_log).performClick();
        fling(activity, 300, 100, 50, 100);
        assertEquals(ContactsFragment.class, tab(activity));
    }

    @Test
    public void flingWithLargeVerticalTravelOrShortReachIsIgnored() {
        MainActivity activity = DeviceData.launchGranted();
        // The first fling covers 250 px across but 300 px down, the second only 100 px across;
        // neither switches, while the 250 px level flings above do, so the reach limit lies
        // between 100 and 250 px here.
        fling(activity, 50, 50, 300, 350);
        fling(activity, 100, 100, 200, 100);
        assertEquals(KeypadFragment.class, tab(activity));
    }

    @Test
    public void backAsksToExitYesFinishesNoDismisses() {
        MainActivity activity = DeviceData.launchGranted();
        // Back does not finish at once; it shows an ExitDialog whose No button dismisses it and
        // leaves the activity running, and a second back shows a new dialog whose Yes button
        // finishes.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog);
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptShowsAfterTwoLaunchesAndTwoDaysAndOpensTheStorePage() {
        // AppRate keeps a static singleton; clearing it through reflection makes the launches
        // below build a fresh instance instead of reusing one from an earlier test.
        org.robolectric.util.ReflectionHelpers.setStaticField(hotchemi.android.rate.AppRate.class, "singleton", null);
        // Two launches alone show no alert dialog.
        DeviceData.launchGranted();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        DeviceData.launchGranted();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Back-dates the stored install date by 2 × 24 × 3600 × 1000 = 172,800,000 ms, two full
        // days, so the third launch meets both the launch and the day condition.
        DeviceData.context().getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();

        // With checkActivities(true) Robolectric throws when a started intent has no resolver, so
        // both the http and https forms of the store page are registered before the button is
        // pressed.
        for (String s : new String[]{"http", "https"})
            shadowOf(DeviceData.context().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(s + "://play.google.com/store/apps/details?id="
                            + DeviceData.context().getPackageName())), new ResolveInfo());
        MainActivity activity = DeviceData.launchGranted();
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceData.idle();
        // The page is opened with the http form and the app's own package id.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.syteto.pipcalleridbubble",
                opened.getDataString());
    }

    @Test
    public void adEntryOpensOnlyWithLoadedItemsAndInstallOpensTheItemsStorePage() {
        MainActivity activity = DeviceData.launchGranted();
        // With no loaded ad items a click on the ad entry opens no dialog.
        activity.findViewById(R.id.rl_ads).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // adItems is a static field, set here directly instead of through loading.
        MainActivity.adItems = new ArrayList<>(Arrays.asList(
                new AdItem("Flash Light", "A bright torch", "com.example.torch", "banner.png", "icon.png")));
        activity.findViewById(R.id.rl_ads).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Flash Light", ((TextView) dialog.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("A bright torch", ((TextView) dialog.findViewById(R.id.txt_short_desc)).getText().toString());
        // Install opens a market URI built from the item's package name, not the web page used by
        // the rate prompt.
        dialog.findViewById(R.id.img_install).performClick();
        assertEquals("market://details?id=com.example.torch",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
