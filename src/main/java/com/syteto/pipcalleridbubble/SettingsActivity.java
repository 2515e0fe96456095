/*
 * Settings screen that switches caller id and dialing tone in AppSettings and starts picking the
 * caller photo, picking the dialpad photo, or opening the add-contact screen. When online, those
 * three rows record pendingChoice and go through showAdOrPick(), so a loaded interstitial is shown
 * first and its close listener then continues with pickImage(). Offline, pickImage() runs
 * directly. A picked image is decoded and handed on through application fields: tempBitmap for
 * SetPhotoActivity and dialpadPhoto for SetDialpadPhotoActivity. Permission request codes 1
 * (caller id) and 3 (storage) are both resolved in onRequestPermissionsResult().
 */
package com.syteto.pipcalleridbubble;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;
import com.syteto.util.LetterDrawables;

public class SettingsActivity extends Activity implements View.OnClickListener {

    RelativeLayout selectPhotoLayout, addContactLayout, setDialpadLayout, callerIdOnOffLayout;
    AppSettings settings;
    ImageView dialingToneCheck, callerIdOnOffImage;
    Uri imageUri;
    RelativeLayout mainLayout;
    /**
     * Decoded result of the last pick. It is handed to the application object rather than kept
     * here.
     */
    Bitmap selectedBitmap = null;
    /**
     * Set by pickImage() and read in onActivityResult() to decide which editor receives the image.
     */
    boolean forDialpad;
    /**
     * Storage access checked before either photo pick. The add-contact choice does not need it.
     */
    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * pendingChoice stays set across the ad and the permission request, so the action the user
     * chose still runs after either one.
     */
    int pendingChoice = 0, permissionRequestCode = 1;
    /**
     * Null when the screen opened offline, because setupAds() only creates it with a network
     * connection.
     */
    InterstitialAd interstitialAd;

    /**
     * Online, it loads the native ad and prepares an interstitial. Offline, it hides the ad view
     * and leaves interstitialAd null.
     */
    private void setupAds() {
        if (AppUtils.isNetworkAvailable(this)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            ((NativeExpressAdView) findViewById(R.id.adView)).loadAd(adRequest);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitial();
                    pickImage();
                }
            });
            loadInterstitial();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    /**
     * True below API 23 or when context or permissions is null. Otherwise false at the first
     * permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Expects interstitialAd to exist. It is called only right after setupAds() creates it and
     * from that ad's own listener.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * When the ad cannot be shown, the pending choice runs at once. Otherwise it runs from the ad
     * listener. interstitialAd is null when the screen was opened offline.
     */
    private void showAdOrPick() {
        // The network is checked again because the connection can drop after setupAds() ran.
        if (interstitialAd != null && interstitialAd.isLoaded() && AppUtils.isNetworkAvailable(SettingsActivity.this)) {
            interstitialAd.show();
        } else {
            pickImage();
        }
    }

    /**
     * pendingChoice selects the action: 0 picks the caller photo, 1 picks the dialpad photo, 2
     * opens AddContactActivity. forDialpad is read in onActivityResult to route the picked image.
     * Without storage access the picker does not open yet: the request here uses code 3, and
     * onRequestPermissionsResult runs this again once it is granted.
     */
    private void pickImage() {
        // The add-contact choice needs no storage access, so only the two photo choices are gated.
        if (pendingChoice != 2 && !hasPermissions(this, permissions)) {
            AppUtils.requestPermissions(SettingsActivity.this, permissions, 3);
            return;
        }
        // Both photo choices open the same chooser with request code 1. Only forDialpad tells the
        // results apart.
        if (pendingChoice == 0) {
            forDialpad = false;
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
        } else if (pendingChoice == 1) {
            forDialpad = true;
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
        } else if (pendingChoice == 2) {
            startActivity(new Intent(SettingsActivity.this, AddContactActivity.class));
        }
    }

    /**
     * Flips the stored caller-id flag and sets the switch image to the new value. It runs from a
     * click, or after the caller-id permissions are granted.
     */
    private void toggleCallerId() {
        if (settings.isCallerIdEnabled()) {
            callerIdOnOffImage.setImageResource(R.drawable.btn_false);
            settings.setCallerIdEnabled(false);
        } else {
            callerIdOnOffImage.setImageResource(R.drawable.btn_true);
            settings.setCallerIdEnabled(true);
        }
    }

    /**
     * Null when the provider gives no file path, as cloud and document providers do.
     */
    public String getRealPath(Uri contentUri, Activity activity) {
        Cursor cursor = activity.managedQuery(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        return cursor.getString(column_index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only request code 1 is sent from this screen, and it is used for both photo choices.
            if (requestCode == 1) {
                imageUri = data.getData();
                selectedBitmap = BitmapFactory.decodeFile(getRealPath(imageUri, SettingsActivity.this), new BitmapFactory.Options());
                // A picture that could not be read opens no editor.
                if (selectedBitmap == null) {
                    return;
                }
                if (!forDialpad) {
                    ((PIPCallerIdDialer) getApplication()).tempBitmap = selectedBitmap;
                    Intent intent = new Intent(SettingsActivity.this, SetPhotoActivity.class);
                    intent.putExtra("fromContact", false);
                    startActivity(intent);
                } else {
                    ((PIPCallerIdDialer) getApplication()).dialpadPhoto = selectedBitmap;
                    startActivity(new Intent(SettingsActivity.this, SetDialpadPhotoActivity.class));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_caller_id_on_off:
                // Without the caller-id permissions, the switch is not flipped here. The request
                // uses code 1, and the toggle happens after the grant.
                if (!hasPermissions(SettingsActivity.this, LetterDrawables.callerIdPermissions)) {
                    ActivityCompat.requestPermissions(this, LetterDrawables.callerIdPermissions, permissionRequestCode);
                } else {
                    toggleCallerId();
                }
                break;
            case R.id.rl_dialing_tone:
                // The dialing tone flips at once and needs no permission.
                if (settings.isDialingToneEnabled()) {
                    dialingToneCheck.setImageResource(R.drawable.btn_false);
                    settings.setDialingToneEnabled(false);
                } else {
                    dialingToneCheck.setImageResource(R.drawable.btn_true);
                    settings.setDialingToneEnabled(true);
                }
                break;
            case R.id.rl_select_photo:
                pendingChoice = 0;
                // When online, the interstitial may come first. Offline, the choice runs directly.
                if (AppUtils.isNetworkAvailable(this)) {
                    showAdOrPick();
                } else {
                    pickImage();
                }
                break;
            case R.id.rl_set_diapad:
                pendingChoice = 1;
                if (AppUtils.isNetworkAvailable(this)) {
                    showAdOrPick();
                } else {
                    pickImage();
                }
                break;
            case R.id.rl_add_contact:
                pendingChoice = 2;
                if (AppUtils.isNetworkAvailable(this)) {
                    showAdOrPick();
                } else {
                    pickImage();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        mainLayout = findViewById(R.id.rl_setting_main);
        settings = AppSettings.getInstance(this);
        dialingToneCheck = findViewById(R.id.img_check);
        callerIdOnOffImage = findViewById(R.id.img_on_off_caller_id);
        // The switch images start from the stored values, so they match AppSettings when the
        // screen opens.
        if (settings.isDialingToneEnabled()) {
            dialingToneCheck.setImageResource(R.drawable.btn_true);
        } else {
            dialingToneCheck.setImageResource(R.drawable.btn_false);
        }
        if (settings.isCallerIdEnabled()) {
            callerIdOnOffImage.setImageResource(R.drawable.btn_true);
        } else {
            callerIdOnOffImage.setImageResource(R.drawable.btn_false);
        }
        selectPhotoLayout = findViewById(R.id.rl_select_photo);
        addContactLayout = findViewById(R.id.rl_add_contact);
        setDialpadLayout = findViewById(R.id.rl_set_diapad);
        callerIdOnOffLayout = findViewById(R.id.rl_caller_id_on_off);
        callerIdOnOffLayout.setOnClickListener(this);
        setDialpadLayout.setOnClickListener(this);
        addContactLayout.setOnClickListener(this);
        selectPhotoLayout.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.rl_dialing_tone).setOnClickListener(this);
        // Runs after setContentView(), since it looks up and may hide R.id.adView.
        setupAds();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the caller-id request. Code 3 from pickImage() opens the picker once granted.
        // Other codes go to super.
        if (requestCode == permissionRequestCode) {
            if (AppUtils.allGranted(grantResults)) {
                Snackbar.make(mainLayout, R.string.permision_available_contacts, Snackbar.LENGTH_SHORT).show();
                toggleCallerId();
            } else {
                Snackbar.make(mainLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == 3 && AppUtils.allGranted(grantResults)) {
            pickImage();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
