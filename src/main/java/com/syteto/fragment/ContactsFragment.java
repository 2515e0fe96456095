/*
 * Builds the contact list from phone-number rows, joined in memory with each contact's email, and
 * shows it through ContactAdapter. The emails are read first into a map keyed by contact id, then
 * each phone row takes its email from that map, which costs two queries in total rather than one
 * per contact. The search field passes every text change to the adapter's filter, and the
 * contactAdapter field is what lets that listener reach the adapter.
 */
package com.syteto.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.syteto.adapter.ContactAdapter;
import com.syteto.contact.Contact;
import com.syteto.pipcalleridbubble.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the contacts with their emails; the search field filters them by name.
 */
public class ContactsFragment extends Fragment
{
	/**
	 * Set in onCreateView before the text listener is attached, so the listener never sees it
	 * null.
	 */
	ContactAdapter contactAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
		ListView contactList = rootView.findViewById(R.id.list_contacts);
		contactAdapter = new ContactAdapter(getActivity(), loadContacts(), this);
		contactList.setAdapter(contactAdapter);
		((EditText) rootView.findViewById(R.id.edit_txt_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count)
			{
				// Each change starts a new filter pass with the whole current text, not just the
				// changed part.
				contactAdapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable text)
			{
			}
		});
		return rootView;
	}

	/** The phone rows as KeypadFragment reads them, each with its contact's email as extra. */
	private ArrayList<Contact> loadContacts()
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Map<String, String> emails = loadEmails();
		// Indexes 0 to 4 read below follow this order; DATA1 on a phone row is the number itself.
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.DATA1,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
		Cursor people = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
		while (people.moveToNext())
		{
			Contact contact = new Contact();
			contact.setName(people.getString(0));
			contact.setPhotoUri(people.getString(1));
			contact.setNumber(people.getString(2));
			contact.setPhotoId(people.getLong(3));
			// Contact ids are matched as strings, the form loadEmails used for its keys; a contact
			// with no email gets null.
			contact.setExtra(emails.get(people.getString(4)));
			contacts.add(contact);
		}
		people.close();
		return contacts;
	}

	/** Each contact's first email, by contact id, read in one query. */
	private Map<String, String> loadEmails()
	{
		Map<String, String> emails = new HashMap<String, String>();
		Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
						ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
		while (cursor.moveToNext())
		{
			// putIfAbsent keeps the first address the cursor returns for each contact; with no
			// sort order given, which address comes first is up to the provider.
			emails.putIfAbsent(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return emails;
	}
}
