/*
 * Hosts the dialer's three tabs (call log, contacts and keypad) in one container and switches them
 * either when an icon is tapped or when the user flings sideways. Flings are turned into the same
 * onClick calls as icon taps, so onClick is the one place that updates currentTab, selectedTab,
 * the icons and the fragment. At start it asks for permissions and shows the first tab only once
 * they are known to be held. It then sets up a rating prompt, requests ad data and plays a GIF
 * from assets. The static adItems list, filled by the ad loader callback, feeds the ad dialog that
 * opens when the ad area is tapped.
 */
package com.syteto.pipcalleridbubble;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.loader.AdLoader;
import com.ads.model.AdImage;
import com.ads.model.AdItem;
import com.felipecsl.gifimageview.library.GifImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.syteto.fragment.CallLogFragment;
import com.syteto.fragment.ContactsFragment;
import com.syteto.fragment.KeypadFragment;
import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    public static int adTapCount = 2;
    private GestureDetector gestureDetector;
    CallLogFragment callLogFragment;
    ContactsFragment contactsFragment;
    KeypadFragment dialpadFragment;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    ImageView callLogIcon, contactsIcon, dialpadIcon, settingsIcon, adBanner;
    /**
     * Tab indices are 0 for call log, 1 for contacts and 2 for keypad. All three start on the
     * keypad, matching the icons onCreate sets.
     */
    int currentTab = 2;
    /**
     * Highest tab index; a right-to-left fling stops here.
     */
    int maxTab = 2;
    /**
     * The tab that checkPermissions and the permission result show once access is confirmed.
     */
    int selectedTab = 2;
    AppSettings appSettings;
    private boolean swiped;
    AdLoader adLoader;
    public static ArrayList<AdImage> cachedAdImages = null;
    /**
     * Stays null until the loader's onItemsLoaded callback runs, so every reader has to allow for
     * null. It is static, so it is shared by all instances.
     */
    public static ArrayList<AdItem> adItems = null;
    ArrayList<AdImage> pendingAdImages = null;
    /**
     * refreshDelay is in milliseconds and is the repost delay of refreshTask; refreshCount counts
     * its runs that found items.
     */
    int adIndex = 0, refreshDelay = 3000, refreshCount = 0;
    GifImageView adGif;
    Dialog adDialog;
    /**
     * Written by showAdDialog and read again by its install button, so the click opens the same ad
     * that was drawn.
     */
    int randomAdIndex = 0;
    Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        appSettings = AppSettings.getInstance(this);
        callLogIcon = findViewById(R.id.img_call_log);
        contactsIcon = findViewById(R.id.img_contacts);
        dialpadIcon = findViewById(R.id.img_keypad);
        settingsIcon = findViewById(R.id.img_settings);
        callLogIcon.setOnClickListener(this);
        contactsIcon.setOnClickListener(this);
        dialpadIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        fragmentManager = getSupportFragmentManager();
        // These icon states must agree with currentTab's starting value of 2, or the first swipe
        // would start from a tab that is not shown.
        callLogIcon.setImageResource(R.drawable.log_deselected);
        contactsIcon.setImageResource(R.drawable.contact_deselected);
        dialpadIcon.setImageResource(R.drawable.dialpad_selected);


        // Receives every touch on the container through the listener below; SwipeListener turns
        // horizontal flings into tab changes.
        gestureDetector = new GestureDetector(new SwipeListener());
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        findViewById(R.id.container).setOnTouchListener(gestureListener);


        // checkPermissions may show the first tab right away, before the rating and ad setup run.
        checkPermissions();
        setupRating();
        setupAds();

        // Taps on the ad area go to onClick's rl_ads case, which opens the ad dialog only once
        // items have loaded.
        findViewById(R.id.rl_ads).setOnClickListener(this);

        adGif = findViewById(R.id.ads_gifview);

        try {
            // The whole asset is read into one buffer whose size is taken from available(). On an
            // IOException the stack trace is printed and the view is left without animation.
            InputStream inputStream = getAssets().open("ads_gift_icon.gif");
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            adGif.setBytes(bytes);
            adGif.startAnimation();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Maps a fling to the next or previous tab, clamped to the range 0 to maxTab.
     */
    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX,
                               float velocityY) {
            try {
                // right to left swipe
                if (Math.abs(downEvent.getY() - moveEvent.getY()) > 250) {
                    return false;
                } else {
                    // Needs more than 120 px of leftward travel and over 200 px/s of horizontal
                    // speed. For example, down at x=400 and up at x=250 at 300 px/s gives 150 px,
                    // so the next tab is shown.
                    if (downEvent.getX() - moveEvent.getX() > 120
                            && Math.abs(velocityX) > 200) {
                        swiped = true;

                        // On the last tab nothing happens. Otherwise the new index goes through
                        // onClick, so icons and fragment update exactly as for a tap.
                        if (currentTab != maxTab) {
                            currentTab = (currentTab + 1);
                            if (currentTab == 0) {
                                onClick(callLogIcon);
                            } else if (currentTab == 1) {
                                onClick(contactsIcon);
                            } else if (currentTab == 2) {
                                onClick(dialpadIcon);
                            }
                        }

                    } else if (moveEvent.getX() - downEvent.getX() > 120
                            && Math.abs(velocityX) > 200) {
                        swiped = true;

                        // The mirror case: a rightward fling moves one tab back and stops at tab
                        // 0.
                        if (currentTab != 0) {
                            currentTab = (currentTab - 1);
                            if (currentTab == 0) {
                                onClick(callLogIcon);
                            } else if (currentTab == 1) {
                                onClick(contactsIcon);
                            } else if (currentTab == 2) {
                                onClick(dialpadIcon);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
            // Returns false even after a tab change.
            return false;
        }

    }


    /**
     * Each call builds a fresh fragment with an empty argument bundle, replaces the container's
     * content and adds a back-stack entry. Indices outside 0 to 2 do nothing.
     */
    private void showTab(int selectedTab) {
        switch (selectedTab) {
            case 0://Call Log Fragment
                callLogFragment = new CallLogFragment();
                Bundle callLogbundle = new Bundle();
                callLogFragment.setArguments(callLogbundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.layoutToReplace,
                        callLogFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case 1://Contact Fragment
                contactsFragment = new ContactsFragment();
                Bundle contactsbundle = new Bundle();
                contactsFragment.setArguments(contactsbundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.layoutToReplace,
                        contactsFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case 2://Dialpad Fragment
                Log.e("in 3rd position", "dialpad fragment");
                dialpadFragment = new KeypadFragment();
                Bundle dialpadbundle = new Bundle();
                dialpadFragment.setArguments(dialpadbundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.layoutToReplace,
                        dialpadFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens a full-screen ExitDialog, and super is not called, so the fragment
        // back-stack entries from showTab are not popped by this key.
        new ExitDialog(this, this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
    }

    private void setupRating() {
        // The prompt is allowed after 2 days since install and 2 launches, with a reminder
        // interval of 2 and no later button. The positive button opens the store app's listing for
        // this package, or its web page when no app handles the market scheme.
        AppRate.with(this).setInstallDays(2).setLaunchTimes(2).setRemindInterval(2).setShowLaterButton(false).setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException localActivityNotFoundException) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }
        }).monitor();
        // Shows the dialog only when the conditions set above are met.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    private void setupAds() {

        // Only onItemsLoaded keeps data; loaded images and the finish flag are ignored.
        adLoader = new AdLoader(this, new AdLoader.AdLoadListener() {
            @Override
            public void onImagesLoaded(String s, ArrayList<AdImage> arrayList, String s1) {

            }

            @Override
            public void onLoadFinished(boolean loaded) {

            }

            @Override
            public void onItemsLoaded(String s, ArrayList<AdItem> arrayList) {

                // Replaces the static list as a whole, so any later ad dialog draws from the
                // newest items.
                adItems = arrayList;
            }

        });

        // Items and images are both requested with the same app id string resource.
        adLoader.requestAdItems(getResources().getString(R.string.las_app_id));
        adLoader.requestAdImages(getResources().getString(R.string.las_app_id));

    }

    /**
     * Precondition: adItems is non-null and non-empty, because Random.nextInt throws on a bound of
     * 0. onClick checks both before calling.
     */
    private void showAdDialog() {
        adDialog = new Dialog(this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.setContentView(R.layout.dialog_single_ads);
        // An outside touch does not close the dialog; the close icon dismisses it.
        adDialog.setCanceledOnTouchOutside(false);
        adDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ImageView bannerImageView = adDialog.findViewById(R.id.img_banner);
        final ImageView iconImageView = adDialog.findViewById(R.id.img_icon);
        ImageView closeImageView = adDialog.findViewById(R.id.img_close);
        TextView installTextView = adDialog.findViewById(R.id.img_install);
        TextView nameTextView = adDialog.findViewById(R.id.txt_name);
        TextView shortDescTextView = adDialog.findViewById(R.id.txt_short_desc);
        // Draws a uniform index from 0 to size minus 1. With 5 items, for example, any of 0 to 4.
        randomAdIndex = random.nextInt(adItems.size());

        final String bannerUrl =
                "http://ads.example/APICall/GetImageData.aspx?ImageName="
                        + adItems.get(randomAdIndex).getBannerImageName() + "&Type=Exit";

        // Loads the banner asynchronously. On failure the view keeps its layout content, and a
        // loaded bitmap is passed through AppUtils.scaleBitmap with 720 before display.
        Picasso.with(this)
                .load(bannerUrl)
                .into(new Target() {
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (bitmap != null) {
                            bannerImageView.setImageBitmap(AppUtils.scaleBitmap(bitmap, MainActivity.this, 720));
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

        final String iconUrl =
                "http://ads.example/APICall/GetImageData.aspx?ImageName="
                        + adItems.get(randomAdIndex).getIconImageName() + "&Type=Exit";


        Picasso.with(this)
                .load(iconUrl)
                .into(new Target() {
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (bitmap != null) {
                            // The icon is scaled the same way but with 1620.
                            iconImageView.setImageBitmap(AppUtils.scaleBitmap(bitmap, MainActivity.this, 1620));
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

        // Text fields fill at once, while both images may still be loading.
        nameTextView.setText(adItems.get(randomAdIndex).getName());
        shortDescTextView.setText(adItems.get(randomAdIndex).getShortDescription());

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
            }
        });

        installTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package is read at click time, using the index drawn when the dialog opened.
                final String appPackageName = adItems.get(randomAdIndex).getPackageName();

                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        adDialog.show();

    }

    /**
     * Created while the activity is constructed, so the posted task runs on that thread's looper.
     */
    Handler handler = new Handler();
    final Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            // Each run that finds items counts one refresh. Runs 1 to 4 wait 3000 ms; on run 5 the
            // delay becomes 10000 ms and stays there. The task reposts itself whether or not items
            // were present.
            if (adItems.size() > 0) {
                refreshCount++;
                if (refreshCount == 5) {
                    refreshDelay = 10000;
                }
                loadAdBanner();
            }
            handler.postDelayed(this, refreshDelay);

        }
    };

    /**
     * Loads the banner of the item at adIndex into adBanner, scaled with 720 as in the dialog.
     */
    private void loadAdBanner() {

        final String bannerUrl =
                "http://ads.example/APICall/GetImageData.aspx?ImageName="
                        + adItems.get(adIndex).getBannerImageName() + "&Type=Exit";

        Picasso.with(this)
                .load(bannerUrl)
                .into(new Target() {
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (bitmap != null) {
                            adBanner.setImageBitmap(AppUtils.scaleBitmap(bitmap, MainActivity.this, 720));
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_call_log:
                // currentTab follows icon taps too, so the next swipe moves on from the tab shown.
                selectedTab = currentTab = 0;
                showTab(0);
                // Exactly one icon shows its selected image after any tab change; the other two
                // are reset.
                callLogIcon.setImageResource(R.drawable.log_selected);
                contactsIcon.setImageResource(R.drawable.contact_deselected);
                dialpadIcon.setImageResource(R.drawable.dialpad_deselected);
                break;
            case R.id.img_contacts:
                selectedTab = currentTab = 1;
                showTab(1);
                callLogIcon.setImageResource(R.drawable.log_deselected);
                contactsIcon.setImageResource(R.drawable.contact_selected);
                dialpadIcon.setImageResource(R.drawable.dialpad_deselected);
                break;
            case R.id.img_keypad:
                selectedTab = currentTab = 2;
                showTab(2);
                callLogIcon.setImageResource(R.drawable.log_deselected);
                contactsIcon.setImageResource(R.drawable.contact_deselected);
                dialpadIcon.setImageResource(R.drawable.dialpad_selected);
                break;
            case R.id.img_settings:
                // Opens settings without changing the current tab.
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;

            case R.id.rl_ads:
                // adItems is null until the loader callback runs, and it may also arrive empty; in
                // both cases the tap does nothing.
                if (adItems != null) {
                    if (adItems.size() > 0) {
                        showAdDialog();
                    }
                }
                break;


        }

    }


    /**
     * On API 23 and later, asks for five permissions with request code 214. The tab is shown at
     * once only if an earlier full grant was stored in AppSettings and the permissions are still
     * held, as the user can revoke them later; otherwise it waits for the result callback. Below
     * API 23 permissions come with the install, so the tab shows directly.
     */
    public void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            AppUtils.requestPermissions(MainActivity.this, permissions, 214);
            if (appSettings.isPermissionGranted() && SettingsActivity.hasPermissions(this, permissions)) {
                showTab(selectedTab);
            }
        } else {
            showTab(selectedTab);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 214, the one checkPermissions uses, is handled here; others go to
        // super.
        switch (requestCode) {
            case 214: {
                // Every permission starts as granted, so only entries present in the result arrays
                // can fail the check below; empty arrays, from an interrupted request, fail it too.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_CALL_LOG, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Overwrites the granted defaults with each result the system returned; the two
                // arrays are index-aligned.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Passes only with a non-empty result and all five permissions granted. The stored
                // flag lets later launches show the tab straight from checkPermissions.
                if (grantResults.length > 0 && perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    appSettings.setPermissionGranted(true);

                    try {
                        // Any exception from showing the tab is caught and logged with an empty
                        // message.
                        showTab(selectedTab);
                    } catch (Exception e) {
                        Log.i("Photo Dialer", "");
                    }


                } else {
                    // No tab is shown on this path; icon taps still call showTab directly.
                    Toast.makeText(MainActivity.this, "Some Permission is Denied.", Toast.LENGTH_SHORT).show();

                }

            }
            break;


            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
