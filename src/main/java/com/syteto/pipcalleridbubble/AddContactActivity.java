/*
 * Saves a new contact in one content-provider batch. onClick trims the three fields, rejects an
 * empty name or number with a toast, and otherwise queues a raw contact first, then a name row, a
 * mobile number row and, when an email was typed, a home email row, each linked to that raw
 * contact. The batch is applied in one call, so the activity closes only after it succeeds and
 * stays open with a toast when it throws.
 */
package com.syteto.pipcalleridbubble;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Adds a contact with a name, a number and an optional email to the device's contacts.
 */
public class AddContactActivity extends Activity implements View.OnClickListener {

    /**
     * Found once in onCreate and read again on every save.
     */
    EditText nameField, numberField, emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires requestWindowFeature before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_contact);
        nameField = findViewById(R.id.edit_name);
        numberField = findViewById(R.id.edit_number);
        emailField = findViewById(R.id.edit_email);
        findViewById(R.id.btn_save_contact).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = nameField.getText().toString().trim();
        String number = numberField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        // Only name and number are required; an empty email just skips its row.
        if (name.isEmpty() || number.isEmpty()) {
            Toast.makeText(this, "Please enter name and number.", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Null account type and name make a raw contact tied to no account. This insert must stay
        // first: dataRow's back reference reads the new id from result 0.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(dataRow(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(dataRow(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (!email.isEmpty()) {
            ops.add(dataRow(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_HOME).build());
        }
        try {
            // applyBatch can throw RemoteException or OperationApplicationException; any exception
            // lands in the catch and the filled form stays so the user can try again.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText(this, "Contact saved.", Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Contact not saved.", Toast.LENGTH_SHORT).show();
        }
    }

    /** A data row of this kind for the raw contact inserted first in the batch. */
    private ContentProviderOperation.Builder dataRow(String mimeType) {
        // withValueBackReference fills RAW_CONTACT_ID, when the batch runs, with the id returned
        // by the batch's operation 0.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
