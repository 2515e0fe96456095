/*
 * Shows one contact passed in as a serialized "contact" extra: name, number, an optional email, a
 * letter image picked from the name's first character, and an ad banner. Taps call, text or email
 * the contact, share it as a generated vCard file, or star it in the system contacts. The contact
 * is also written to the saved state, so a recreated screen can rebuild itself after the intent
 * extra has been removed.
 */
package com.syteto.pipcalleridbubble;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.syteto.util.AppUtils;
import com.syteto.util.LetterDrawables;
import com.syteto.contact.Contact;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ContactDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Read once in onCreate; the actions below take their data from it or from the text views it
     * filled.
     */
    Contact contact;
    TextView nameText, phoneText, emailText;
    ImageView contactPhoto;
    String email = "";

    /**
     * Requests an ad only when the network is available; otherwise the ad view is set to GONE so
     * it takes no space.
     */
    private void loadAd() {
        if (AppUtils.isNetworkAvailable(this)) {
            NativeExpressAdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else {
            NativeExpressAdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;

            // On Android 6.0 (M) and later, the call starts only if CALL_PHONE is already granted;
            // no permission request is made, so the tap is ignored without it.
            case R.id.img_phone:
                Intent call_intent = new Intent(Intent.ACTION_CALL);
                // The number is encoded so characters such as '#' survive in the tel: URI as
                // "%23".
                call_intent.setData(Uri.parse("tel:" + Uri.encode(phoneText.getText().toString())));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(call_intent);
                    }
                }
                else {
                    startActivity(call_intent);
                }
                break;

            case R.id.img_msg:
            case R.id.txt_send_msg:
                // Offers a chooser of apps that handle an sms: URI, with the encoded number as the
                // recipient.
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                smsIntent.setType("text/plain");
                smsIntent.setData(Uri.parse("sms:"
                        + Uri.encode(phoneText.getText().toString())));
                startActivity(Intent.createChooser(smsIntent,
                        "Complete action using"));
                break;

            case R.id.img_email:
                // The address comes from the text view, which onCreate fills only when the contact
                // has an email.
                String to = emailText.getText().toString();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/plain");
                emailIntent.setData(Uri.parse("mailto:"
                        + to));
                startActivity(Intent.createChooser(emailIntent,
                        "Complete action using"));
                break;

            case R.id.txt_share_contact:
                // The file lives in the app's external files folder and is overwritten on every
                // share, since FileWriter truncates it.
                File myFile = new File(getExternalFilesDir(null), "generated.vcf");
                try {
                    FileWriter out = new FileWriter(myFile);

                    // Lines end in CRLF, as vCard expects. The N, ORG, TITLE, work phone and work
                    // address fields are written with empty values.
                    out.write("BEGIN:VCARD" + "\r\n");
                    out.write("VERSION:3.0" + "\r\n");
                    out.write("N:" + "" + "\r\n");
                    out.write("FN:" + contact.getName() + "\r\n"); // Full name
                    out.write("ORG:" + "" + "\r\n");
                    out.write("TITLE:" + "" + "\r\n");
                    out.write("PHOTO;VALUE=URL;TYPE=JPG:" + contact.getPhotoUri() + "\r\n");
                    out.write("TEL;TYPE=WORK,VOICE:" + "" + "\r\n");
                    out.write("TEL;TYPE=HOME,VOICE:" + contact.getNumber() + "\r\n");
                    out.write("ADR;TYPE=WORK:;;" + "\r\n");
                    String email = contact.getExtra();
                    // A null email gives an empty EMAIL value instead of the text "null".
                    out.write("EMAIL;TYPE=PREF,INTERNET:" + (email == null ? "" : email) + "\r\n");
                    out.write("END:VCARD" + "\r\n");
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The file is handed over as a file URI with the vCard MIME type to whatever app
                // handles ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/x-vcard");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myFile));
                startActivity(intent);
                break;

            // Stars every contact whose display name equals this one, so two contacts with the
            // same name are both starred; the toast appears without checking how many rows
            // changed.
            case R.id.txt_add_to_fav:
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.STARRED, 1);
                String name = contact.getName();
                getContentResolver().update(
                        ContactsContract.Contacts.CONTENT_URI, values,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                + "= ?",
                        new String[]{name});

                Toast.makeText(this, "Contact added to Favourite.",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_contact_detail);

        // A screen recreated after a configuration change reads the contact from its saved state,
        // because the extra is gone from the intent by then.
        contact = (Contact) (savedInstanceState != null ? savedInstanceState.getSerializable("contact")
                : getIntent().getSerializableExtra("contact"));
        getIntent().removeExtra("contact");
        nameText = findViewById(R.id.txt_contact_name);
        contactPhoto = findViewById(R.id.img_dialog_contact);
        phoneText = findViewById(R.id.txt_phone_num);
        nameText.setText(contact.getName());
        phoneText.setText(contact.getNumber());

        emailText = findViewById(R.id.txt_email);
        email = contact.getExtra();
        // A null or empty email hides the whole email row.
        if (email == null || email.isEmpty()) {
            findViewById(R.id.ll_email).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_email).setVisibility(View.VISIBLE);
            emailText.setText(contact.getExtra());
        }
        // Maps the first character to a letter image: 'A'–'Z' (65–90) and 'a'–'z' (97–122) become
        // indexes 0–25. For example, 'M' (77) and 'm' (109) both give 12. Digits, symbols and
        // accented letters keep -1 and get the default image. letterIds must hold 26 entries
        // in A–Z order.
        int charValue = nameText.getText().toString().charAt(0);
        int index = -1;
        if (charValue > 64 && charValue < 91) {
            index = charValue - 65;
        } else if (charValue > 96 && charValue < 123) {
            index = charValue - 97;
        }

        // The mask is decoded only for its size; the letter image and the default image are both
        // scaled to its width and height.
        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.mask);

        Bitmap imageWithoutFrame;
        if (index != -1) {
            imageWithoutFrame = BitmapFactory.decodeResource(getResources(),
                    LetterDrawables.letterIds[index]);
            Bitmap imageWithoutFrameMutable = Bitmap.createScaledBitmap(imageWithoutFrame, mask.getWidth(), mask.getHeight(), true);
            contactPhoto.setImageBitmap(imageWithoutFrameMutable);
        } else {
            imageWithoutFrame = BitmapFactory.decodeResource(getResources(),
                    R.drawable.contact_default);
            Bitmap imageWithoutFrameMutable = Bitmap.createScaledBitmap(imageWithoutFrame, mask.getWidth(), mask.getHeight(), true);
            contactPhoto.setImageBitmap(imageWithoutFrameMutable);
        }

        findViewById(R.id.img_phone).setOnClickListener(this);
        findViewById(R.id.img_msg).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.img_email).setOnClickListener(this);
        findViewById(R.id.txt_send_msg).setOnClickListener(this);
        findViewById(R.id.txt_share_contact).setOnClickListener(this);
        findViewById(R.id.txt_add_to_fav).setOnClickListener(this);

        // The ad loads last, after every view and listener is in place.
        loadAd();
    }

    /**
     * Stores the contact so the saved-state branch in onCreate can find it after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("contact", contact);
    }
}
