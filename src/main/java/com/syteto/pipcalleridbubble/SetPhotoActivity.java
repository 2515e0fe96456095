/*
 * Lets the user load a photo from the gallery or camera, preview it inside a shape mask and frame
 * over a blurred copy of itself, try colour filters, and save the result. The photo moves from the
 * application's shared tempBitmap or a picker result into photoBitmap. setupPhoto() then builds
 * the blurred background, the default shape and sixteen effect thumbnails. Tapping a thumbnail
 * runs applyEffect() on a worker thread, and tapping a shape runs showTemplate(). save() reads the
 * composed image back from maskImageView and writes it either to files named by the contact's
 * number or into AppSettings. A non-null tempBitmap serves as the "photo loaded" flag that the
 * shape, effect and save buttons check.
 */
package com.syteto.pipcalleridbubble;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;
import com.syteto.util.LetterDrawables;
import com.syteto.contact.Contact;
import com.syteto.imagefilter.BitmapFilters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SetPhotoActivity extends Activity implements View.OnClickListener {

    /**
     * Composes the photo with the current mask and frame. Its getBitmap() is what save() stores,
     * so whatever it shows is what gets saved.
     */
    MaskImageView maskImageView;
    LinearLayout effectsLayout, shapesLayout;
    RelativeLayout blurLayout;

    AppSettings prefs;

    String phoneNumber;
    /**
     * Index into LetterDrawables.samplePaths. It starts at 0, the shape setupPhoto() loads, and
     * only the non-contact save path stores it.
     */
    int selectedSample;

    BitmapFilters imageEffects;
    Uri imageUri;

    /**
     * Set from the "fromContact" intent extra in onCreate(). It decides whether save() writes
     * files or stores bytes in prefs.
     */
    boolean fromContact = false;

    Contact contact;
    ProgressDialog progressDialog;
    ImageView noImageView;

    /**
     * Null until loadEffects() runs. A thumbnail's position in this list is the id its click
     * passes to applyEffect().
     */
    private ArrayList<Bitmap> effectBitmaps = null;
    /**
     * originalBitmap is the full-size source every filter reads. blurredBitmap is both the screen
     * background and the saved background. scaledBitmap is the 150x150 source for the thumbnails.
     */
    Bitmap originalBitmap, blurredBitmap, photoBitmap, scaledBitmap, maskBitmap, frameBitmap;

    /**
     * Set by onClick() before pickImage(). Both pickImage() and onRequestPermissionsResult() read
     * it to choose between camera capture and the gallery.
     */
    boolean useCamera = false;

    /**
     * onRequestPermissionsResult() matches this code to resume the pick after the user answers.
     */
    int permissionRequestCode = 44;
    String savedPath = "";

    /**
     * save() acts only while this is 0. The save button resets it to 0 just before calling save().
     */
    int pendingAction = 0;

    // Index 0 restores the unfiltered photo, the others match the thumbnails built in loadEffects()
    private void applyEffect(final int id) {
        // Filtering runs off the UI thread so large photos do not block the screen. The dialog and
        // the view changes are posted back with runOnUiThread, because views may only be touched
        // on the UI thread.
        new Thread() {
            Bitmap result;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
                // tempBitmap holds the photo as setupPhoto() stored it, so id 0 removes any
                // filter. All other ids filter originalBitmap, so effects never stack: choosing 1
                // and then 2 gives the tint of the original photo, not of the grey one.
                if (id == 0) {
                    result = ((PIPCallerIdDialer) getApplication()).tempBitmap;
                } else if (id == 1) {
                    result = imageEffects.toGrayscale(originalBitmap);
                } else if (id == 2) {
                    // These arguments repeat the matching line in loadEffects(). If one changes
                    // without the other, the thumbnail no longer previews the result.
                    result = imageEffects.tintChannels(originalBitmap, 10, 1.5, 0.6, 0.12);
                } else if (id == 3) {
                    result = imageEffects.tintChannels(originalBitmap, 10, 0.88, 2.45, 1.43);
                } else if (id == 4) {
                    result = imageEffects.tintChannels(originalBitmap, 10, 1.2, 0.87, 2.1);
                } else if (id == 5) {
                    result = imageEffects.adjustContrast(originalBitmap, 70.0);
                } else if (id == 6) {
                    result = imageEffects.adjustBrightness(originalBitmap, 80);
                } else if (id == 7) {
                    result = imageEffects.applyChannelMask(originalBitmap, Color.CYAN);
                } else if (id == 8) {
                    result = imageEffects.applyChannelMask(originalBitmap, Color.YELLOW);
                } else if (id == 9) {
                    result = imageEffects.applyChannelMask(originalBitmap, Color.GREEN);
                } else if (id == 10) {
                    result = imageEffects.applyVignette(originalBitmap);
                } else if (id == 11) {
                    result = imageEffects.adjustGamma(originalBitmap, 2.0, 1.8, 3.0);
                } else if (id == 12) {
                    result = imageEffects.adjustGamma(originalBitmap, 2.0, 2.5, 1.8);
                } else if (id == 13) {
                    result = imageEffects.adjustGamma(originalBitmap, 3.0, 2.0, 1.8);
                } else if (id == 14) {
                    result = imageEffects.adjustGamma(originalBitmap, 2.8, 3.0, 3.0);
                } else if (id == 15) {
                    result = imageEffects.applyNativeFilter(originalBitmap);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noImageView.setVisibility(View.GONE);
                        // Passing the current maskBitmap and frameBitmap keeps the shape the user
                        // last chose.
                        maskImageView.setImages(result, maskBitmap, frameBitmap, true);
                        maskImageView.setTransformation(true);
                        // Dropping the thread's reference leaves the bitmap held only by the view.
                        result = null;
                        progressDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Below API 23, or with a null context or permission array, the loop is skipped and the result
     * is true, since runtime permissions only exist from API 23. Otherwise the method returns
     * false at the first permission not granted. An empty array gives true.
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
     * Loads mask.png and frame.png from the chosen sample's asset folder and redraws photoBitmap
     * inside them.
     */
    private void showTemplate(int sample) {
        maskBitmap = AppUtils.loadAsset(AppUtils.openAsset(this, LetterDrawables.samplePaths[sample] + "/mask.png"), this);
        frameBitmap = AppUtils.loadAsset(AppUtils.openAsset(this, LetterDrawables.samplePaths[sample] + "/frame.png"), this);
        noImageView.setVisibility(View.GONE);
        maskImageView.setImages(photoBitmap, maskBitmap, frameBitmap, true);
        maskImageView.setTransformation(true);
    }

    /**
     * Builds one clickable thumbnail per samplePaths entry. Each view's tag holds its index, which
     * the click listener reads back with parseInt on the tag's string form.
     */
    private void loadSamples() {
        // Clears earlier thumbnails so a second call does not add duplicates.
        shapesLayout.removeAllViewsInLayout();
        for (int i = 0; i < LetterDrawables.samplePaths.length; i++) {
            View singleSample = getLayoutInflater().inflate(R.layout.layout_single_sample, null);
            singleSample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = Integer.parseInt(view.getTag().toString());
                    selectedSample = index;
                    showTemplate(index);
                }
            });
            ImageView imageView = singleSample.findViewById(R.id.img_single_sample);
            Bitmap sample = AppUtils.openAsset(this, LetterDrawables.samplePaths[i] + "/sample.jpg");
            sample = AppUtils.makeThumbnail(sample, this);
            imageView.setImageBitmap(sample);
            singleSample.setTag(i);
            shapesLayout.addView(singleSample);
        }
    }

    /**
     * Needs loadEffects() to have filled effectBitmaps first; setupPhoto() calls the two in that
     * order. Tags are list indexes, so the list order must match the id chain in applyEffect().
     */
    private void populateEffectViews() {
        effectsLayout.removeAllViewsInLayout();
        for (int i = 0; i < effectBitmaps.size(); i++) {
            View singlePhoto = getLayoutInflater().inflate(R.layout.layout_single_photo, null);
            singlePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = Integer.parseInt(view.getTag().toString());
                    applyEffect(index);
                }
            });
            ((ImageView) singlePhoto.findViewById(R.id.img_single)).setImageBitmap(effectBitmaps.get(i));
            singlePhoto.setTag(i);
            effectsLayout.addView(singlePhoto);
        }
    }

    /**
     * Returns a folder named after the app at the external storage root. mkdirs() returns false
     * when the folder already exists, which is why its result is not used.
     */
    private File getSaveDirectory() {
        String root = Environment.getExternalStorageDirectory().toString();
        String appName = getString(R.string.app_name);
        File myDir = new File(root + "/" + appName + "/");
        myDir.mkdirs();

        return myDir;
    }

    /**
     * Does nothing unless pendingAction is 0. With a contact, the blurred background and the
     * masked photo are written to files named after the contact's number. Otherwise both are
     * stored in prefs as bytes, together with the chosen shape. In both cases tempBitmap is
     * cleared once saved, so onCreate() starts empty the next time.
     */
    private void save() {
        if (pendingAction == 0) {
            if (((PIPCallerIdDialer) getApplication()).tempBitmap != null) {
                if (fromContact) {
                    // The background is written first. Each call overwrites savedPath, so
                    // afterwards it holds the photo file's path. When a file cannot be written the
                    // screen stays open with the edit.
                    if (saveBitmap(blurredBitmap, true) && saveBitmap(AppUtils.toSafeBitmap(maskImageView.getBitmap()), false)) {
                        ((PIPCallerIdDialer) getApplication()).tempBitmap = null;
                        finish();
                    } else {
                        Toast.makeText(SetPhotoActivity.this, "Could not save image.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The shape index is saved along with the images, so the chosen shape is
                    // stored with the photo.
                    prefs.setSelectedSample(selectedSample);
                    prefs.setPhotoBytes(AppUtils.toBytes(AppUtils.toSafeBitmap(maskImageView.getBitmap())));
                    prefs.setBlurredBytes(AppUtils.toBytes(blurredBitmap));
                    Toast.makeText(SetPhotoActivity.this, "Save Image successfully", Toast.LENGTH_SHORT).show();
                    ((PIPCallerIdDialer) getApplication()).tempBitmap = null;
                    finish();
                }
            } else {
                Toast.makeText(SetPhotoActivity.this, "Please select image first.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * tempBitmap is set first because loadEffects() reads it, and the shape, effect and save
     * buttons treat it as the "photo loaded" flag. The shape resets to samplePaths[0], and the
     * thumbnails are rebuilt for the new photo.
     */
    private void setupPhoto() {
        ((PIPCallerIdDialer) getApplication()).tempBitmap = photoBitmap;
        originalBitmap = photoBitmap;
        blurredBitmap = AppUtils.blurBitmap(photoBitmap, 1f, 50);
        // The blurred copy fills the area behind the masked photo, and save() reuses the same
        // bitmap.
        blurLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurredBitmap));
        maskBitmap = AppUtils.loadAsset(AppUtils.openAsset(this, LetterDrawables.samplePaths[0] + "/mask.png"), this);
        frameBitmap = AppUtils.loadAsset(AppUtils.openAsset(this, LetterDrawables.samplePaths[0] + "/frame.png"), this);
        noImageView.setVisibility(View.GONE);
        maskImageView.setImages(photoBitmap, maskBitmap, frameBitmap, true);
        maskImageView.setTransformation(true);
        loadEffects();
        populateEffectViews();
    }

    /**
     * Maps a content Uri to a file path through the MediaStore DATA column. Null when the
     * provider gives no file path, as cloud and document providers do.
     */
    public String getRealPath(Uri contentUri, Activity activity) {
        Cursor cursor = activity.managedQuery(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // The index is -1 for a null cursor or a missing DATA column. moveToFirst() is false for
        // an empty result. Both cases return null, and decodeFile then yields null.
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        return cursor.getString(column_index);
    }

    /**
     * Creates sixteen thumbnails from a 150x150 copy of the prepared tempBitmap. Entry 0 is
     * unfiltered, and entries 1 to 15 use the same filter and arguments as applyEffect() ids 1 to
     * 15.
     */
    public void loadEffects() {
        effectBitmaps = new ArrayList<>();
        scaledBitmap = Bitmap.createScaledBitmap(AppUtils.prepareBitmap(((PIPCallerIdDialer) getApplication()).tempBitmap, this), 150, 150, true);
        effectBitmaps.add(scaledBitmap);
        effectBitmaps.add(imageEffects.toGrayscale(scaledBitmap));
        effectBitmaps.add(imageEffects.tintChannels(scaledBitmap, 10, 1.5, 0.6, 0.12));
        effectBitmaps.add(imageEffects.tintChannels(scaledBitmap, 10, 0.88, 2.45, 1.43));
        effectBitmaps.add(imageEffects.tintChannels(scaledBitmap, 10, 1.2, 0.87, 2.1));
        effectBitmaps.add(imageEffects.adjustContrast(scaledBitmap, 70.0));
        effectBitmaps.add(imageEffects.adjustBrightness(scaledBitmap, 80));
        effectBitmaps.add(imageEffects.applyChannelMask(scaledBitmap, Color.CYAN));
        effectBitmaps.add(imageEffects.applyChannelMask(scaledBitmap, Color.YELLOW));
        effectBitmaps.add(imageEffects.applyChannelMask(scaledBitmap, Color.GREEN));
        effectBitmaps.add(imageEffects.applyVignette(scaledBitmap));
        effectBitmaps.add(imageEffects.adjustGamma(scaledBitmap, 2.0, 1.8, 3.0));
        effectBitmaps.add(imageEffects.adjustGamma(scaledBitmap, 2.0, 2.5, 1.8));
        effectBitmaps.add(imageEffects.adjustGamma(scaledBitmap, 3.0, 2.0, 1.8));
        effectBitmaps.add(imageEffects.adjustGamma(scaledBitmap, 2.8, 3.0, 3.0));
        effectBitmaps.add(imageEffects.applyNativeFilter(scaledBitmap));
    }

    /**
     * Writes a PNG named by the digits of phoneNumber. For example, "+1 (555) 010-2030" becomes
     * "15550102030", giving "bg_15550102030.png" for the blur and "photo_15550102030.png" for the
     * photo. The field itself is overwritten with the digits-only form. PNG is lossless, so the
     * quality value 100 has no effect.
     */
    public boolean saveBitmap(Bitmap bitmap, boolean isBlur) {
        File dir = getSaveDirectory();
        String fileName = "";

        if (isBlur) {
            // Numbers that differ only in spaces, dashes or brackets map to the same file.
            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            fileName = "bg_" + phoneNumber + ".png";
        } else {
            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            fileName = "photo_" + phoneNumber + ".png";
        }

        File file = new File(dir, fileName);
        // Set before the write, so the field holds this path even when writing fails.
        savedPath = file.getAbsolutePath();
        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            // The toast appears only for the photo, so one save of the pair shows it once.
            if (!isBlur)
                Toast.makeText(SetPhotoActivity.this, "Save Image successfully", Toast.LENGTH_SHORT).show();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e1) {
            Log.e("GREC", e1.getMessage(), e1);
        }
        return false;
    }

    /**
     * From API 23 without the photo permissions, this only sends the request with code 44, and
     * onRequestPermissionsResult() opens the same picker once access is granted. The gallery uses
     * request code 1. The camera uses code 0 and writes to temp.jpg at the storage root, the file
     * onActivityResult() looks for.
     */
    public void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, LetterDrawables.photoPermissions)) {
                ActivityCompat.requestPermissions(this, LetterDrawables.photoPermissions, permissionRequestCode);
            } else {
                if (!useCamera) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, 0);
                }
            }
        } else {
            if (!useCamera) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current photo unchanged.
        if (resultCode == RESULT_OK) {
            // Camera result: the capture is found by listing the storage root for "temp.jpg".
            if (requestCode == 0) {
                File temp = new File(Environment.getExternalStorageDirectory().toString());
                try {
                    for (File tempdir : temp.listFiles()) {
                        if (tempdir.getName().equals("temp.jpg")) {
                            temp = tempdir;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // the storage directory itself is used when it cannot be listed
                }
                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    photoBitmap = BitmapFactory.decodeFile(temp.getAbsolutePath(), bitmapOptions);
                    photoBitmap = AppUtils.fixOrientation(photoBitmap, this);
                    // setupPhoto() runs before the copy is written, so the editor already shows
                    // the photo even if the copy fails.
                    setupPhoto();
                    String path = Environment.getExternalStorageDirectory() + File.separator + "Phoenix" + File.separator + "default";
                    new File(path).mkdirs();
                    // temp.jpg can be removed here because photoBitmap already holds the decoded
                    // image.
                    temp.delete();
                    OutputStream fOut = null;
                    // Naming by the current time in milliseconds means each capture adds a new
                    // JPEG instead of replacing the last one.
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        fOut = new FileOutputStream(file);
                        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1) {
                // Gallery result: the Uri is turned into a file path through getRealPath(), and
                // the photo is decoded from that path.
                imageUri = data.getData();
                photoBitmap = BitmapFactory.decodeFile(getRealPath(imageUri, this), new BitmapFactory.Options());
                // A picture that could not be read leaves the current photo unchanged.
                if (photoBitmap != null) {
                    photoBitmap = AppUtils.fixOrientation(photoBitmap, this);
                    setupPhoto();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_gallery:
                // useCamera must be set before pickImage(), because both the direct path and the
                // permission callback read it.
                useCamera = false;
                pickImage();
                break;
            case R.id.btn_camera:
                useCamera = true;
                pickImage();
                break;
            case R.id.btn_shape:
                // The shape and effect strips hide each other, so at most one is open. Each opens
                // only once a photo has been loaded.
                findViewById(R.id.scroll_effects).setVisibility(View.GONE);
                if (((PIPCallerIdDialer) getApplication()).tempBitmap != null) {
                    if (findViewById(R.id.scroll_shapes).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.scroll_shapes).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.scroll_shapes).setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(SetPhotoActivity.this, "Please select image first.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_effect:
                findViewById(R.id.scroll_shapes).setVisibility(View.GONE);
                if (((PIPCallerIdDialer) getApplication()).tempBitmap != null) {
                    if (findViewById(R.id.scroll_effects).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.scroll_effects).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.scroll_effects).setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(SetPhotoActivity.this, "Please select image first.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_save:
                pendingAction = 0;
                save();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_photo);
        prefs = AppSettings.getInstance(this);
        imageEffects = new BitmapFilters();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");

        effectsLayout = findViewById(R.id.ll_effects);
        blurLayout = findViewById(R.id.rl_blur_photo);
        maskImageView = findViewById(R.id.img_photo);
        // Transformation stays off until a photo is shown. Every path that sets images turns it
        // back on.
        maskImageView.setTransformation(false);
        shapesLayout = findViewById(R.id.ll_shapes);
        noImageView = findViewById(R.id.img_noimg);

        Bundle extras = getIntent().getExtras();

        // Without extras, fromContact keeps its default of false, and the prefs save path is used.
        if (extras != null)
            fromContact = extras.getBoolean("fromContact");

        if (fromContact) {
            contact = (Contact) getIntent().getSerializableExtra("contact");
            // phoneNumber, taken from the contact, later names the files saveBitmap() writes. The
            // contact path loads no photo here, so the screen stays empty until the user picks
            // one.
            getIntent().removeExtra("contact");
            phoneNumber = contact.getNumber();
        } else {
            // A photo that SettingsActivity handed over through tempBitmap is shown at once.
            if (((PIPCallerIdDialer) getApplication()).tempBitmap != null) {
                photoBitmap = AppUtils.fixOrientation(((PIPCallerIdDialer) getApplication()).tempBitmap, this);
                setupPhoto();
            }
        }

        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_effect).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_shape).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        // The shape strip is filled on both paths, even before a photo exists.
        loadSamples();
    }

    /**
     * Handles only request code 44 from pickImage(). When every permission is granted, it opens
     * the same camera or gallery intent pickImage() would, chosen by useCamera. If not, it only
     * shows a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (AppUtils.allGranted(grantResults)) {
                Snackbar.make(blurLayout, R.string.permision_available_contacts, Snackbar.LENGTH_SHORT).show();
                if (!useCamera) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, 0);
                }
            } else {
                Snackbar.make(blurLayout, "Some Permission is Denied, Please Allow it to start.", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
