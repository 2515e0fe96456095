/*
 * Shows a dial keypad above a list of the device's phone contacts, filtering the list as a number
 * is typed. onCreateView inflates the layout, binds the views, loads every phone row into contacts
 * and a KeypadAdapter, then attaches a watcher so each change to the search field filters that
 * adapter. Keypad taps append to dialedNumber, and refreshInput copies it into the search field,
 * which drives the filter; backspace trims the field and copies it back. The call button asks for
 * CALL_PHONE if it is missing, and otherwise starts an ACTION_CALL intent. onCreateView and
 * onResume both reapply the saved background.
 */
package com.syteto.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syteto.adapter.KeypadAdapter;
import com.syteto.contact.Contact;
import com.syteto.pipcalleridbubble.R;
import com.syteto.pipcalleridbubble.SettingsActivity;
import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;

import java.util.ArrayList;

public class KeypadFragment extends Fragment implements View.OnClickListener
{

	ViewGroup container;
	LayoutInflater inflater;
	View rootView;
	ListView contactList;
	EditText searchField;
	LinearLayout keypadBackground;
	TextView noContactText;
	AppSettings settings;
	TextView digit0Label, digit1Label, digit2Label, digit3Label, digit4Label, digit5Label, digit6Label, digit7Label, digit8Label, digit9Label,
			starLabel, hashLabel;
	ImageView digit0Icon, digit1Icon, digit2Icon, digit3Icon, digit4Icon, digit5Icon, digit6Icon, digit7Icon, digit8Icon, digit9Icon, hashIcon,
			starIcon, callIcon;

	/**
	 * Every phone row read by loadContacts; it must be non-null before that call, which
	 * onCreateView ensures by creating it first.
	 */
	ArrayList<Contact> contacts;
	/**
	 * Built in loadContacts and null until then, which is why the search watcher checks it before
	 * filtering.
	 */
	KeypadAdapter contactAdapter;
	/**
	 * Symbols typed on the keypad; refreshInput mirrors it into searchField, and backspace resets
	 * it from the field's trimmed text.
	 */
	String dialedNumber = "";
	/**
	 * Click sound created once in onCreateView and started by refreshInput when dialing tones are
	 * enabled.
	 */
	MediaPlayer clickPlayer = null;

	/**
	 * Hides the soft keyboard for whichever view holds focus; with no focused view there is no
	 * window token, so nothing is done.
	 */
	public static void hideKeyboard(Activity activity)
	{
		View focus = activity.getCurrentFocus();
		if (focus != null)
		{
			((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus
					.getWindowToken(), 0);
		}
	}

	/**
	 * Queries the phone rows of the contacts provider, sorted by primary sort key, and appends one
	 * Contact per row, so a contact with two numbers appears twice. Column indices follow the
	 * projection order: 0 name, 1 photo URI, 2 number, 3 photo id. A second call adds the rows
	 * again because contacts is not cleared.
	 */
	public void loadContacts()
	{
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.DATA1,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID };
		Cursor people = getActivity().getContentResolver().query(uri, projection, null, null,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);

		// moveToFirst is false for an empty result, so the loop is skipped and contacts stays
		// empty.
		if (people.moveToFirst())
		{
			do
			{
				String name = people.getString(0);
				String number = people.getString(2);
				String photoUri = people.getString(1);
				long photoId = people.getLong(3);

				Contact contact = new Contact();
				contact.setName(name);
				contact.setNumber(number);
				contact.setPhotoUri(photoUri);
				contact.setPhotoId(photoId);

				contacts.add(contact);

			} while (people.moveToNext());
		}
		people.close();

		// The adapter is built even with no rows, but it is attached to the list only when there
		// is at least one contact.
		contactAdapter = new KeypadAdapter(getActivity(), contacts);
		if ((contacts != null) && (contacts.size() > 0))
		{
			contactList.setAdapter(contactAdapter);
		}
	}

	// inflates the keypad layout and wires up its views
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.container = container;
		this.inflater = inflater;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_keypad, container, false);

		// Settings must be fetched before updateBackground, which reads the background image from
		// them.
		settings = AppSettings.getInstance(getActivity());

		contactList = rootView.findViewById(R.id.list_keypad);
		searchField = rootView.findViewById(R.id.edit_txt_keypad_search);
		keypadBackground = rootView.findViewById(R.id.ll_keypad_bg);
		noContactText = rootView.findViewById(R.id.txt_no_contact);

		digit0Label = rootView.findViewById(R.id.txt_0);
		digit1Label = rootView.findViewById(R.id.txt_1);
		digit2Label = rootView.findViewById(R.id.txt_2);
		digit3Label = rootView.findViewById(R.id.txt_3);
		digit4Label = rootView.findViewById(R.id.txt_4);
		digit5Label = rootView.findViewById(R.id.txt_5);
		digit6Label = rootView.findViewById(R.id.txt_6);
		digit7Label = rootView.findViewById(R.id.txt_7);
		digit8Label = rootView.findViewById(R.id.txt_8);
		digit9Label = rootView.findViewById(R.id.txt_9);
		starLabel = rootView.findViewById(R.id.txt_star);
		hashLabel = rootView.findViewById(R.id.txt_hash);

		digit0Icon = rootView.findViewById(R.id.img_0);
		digit1Icon = rootView.findViewById(R.id.img_1);
		digit2Icon = rootView.findViewById(R.id.img_2);
		digit3Icon = rootView.findViewById(R.id.img_3);
		digit4Icon = rootView.findViewById(R.id.img_4);
		digit5Icon = rootView.findViewById(R.id.img_5);
		digit6Icon = rootView.findViewById(R.id.img_6);
		digit7Icon = rootView.findViewById(R.id.img_7);
		digit8Icon = rootView.findViewById(R.id.img_8);
		digit9Icon = rootView.findViewById(R.id.img_9);
		hashIcon = rootView.findViewById(R.id.img_hash);
		starIcon = rootView.findViewById(R.id.img_star);
		callIcon = rootView.findViewById(R.id.img_keypad_call);
		callIcon.setOnClickListener(this);

		// setting keypad background
		updateBackground();

		// taking input
		rootView.findViewById(R.id.img_keypad_backspace).setOnClickListener(this);
		// The frame around each keypad cell takes the tap, and every tap is routed to onClick.
		rootView.findViewById(R.id.fl_0).setOnClickListener(this);
		rootView.findViewById(R.id.fl_1).setOnClickListener(this);
		rootView.findViewById(R.id.fl_2).setOnClickListener(this);
		rootView.findViewById(R.id.fl_3).setOnClickListener(this);
		rootView.findViewById(R.id.fl_4).setOnClickListener(this);
		rootView.findViewById(R.id.fl_5).setOnClickListener(this);
		rootView.findViewById(R.id.fl_6).setOnClickListener(this);
		rootView.findViewById(R.id.fl_7).setOnClickListener(this);
		rootView.findViewById(R.id.fl_8).setOnClickListener(this);
		rootView.findViewById(R.id.fl_9).setOnClickListener(this);
		rootView.findViewById(R.id.fl_star).setOnClickListener(this);
		rootView.findViewById(R.id.fl_hash).setOnClickListener(this);

		clickPlayer = MediaPlayer.create(getActivity(), R.raw.buttonclick);
		// Created before loadContacts, which adds into it.
		contacts = new ArrayList<Contact>();
		loadContacts();
		// Attached after loadContacts, so contactAdapter is already set when text changes reach
		// the watcher.
		searchField.addTextChangedListener(searchWatcher);
		searchField.setSelection(0);
		searchField.requestFocus();

		searchField.setOnClickListener(this);

		// With no phone rows at all, the empty message replaces the contact list and keypad area.
		if (contacts.isEmpty())
		{
			noContactText.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.rl_contact_keypad).setVisibility(View.GONE);
		}
		else
		{
			noContactText.setVisibility(View.GONE);
			rootView.findViewById(R.id.rl_contact_keypad).setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
		{
			if (contactAdapter != null)
			{
				// The whole current text is the filter constraint, whether it was typed or set by
				// refreshInput or backspace.
				contactAdapter.getFilter().filter(cs);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
		{
		}

		@Override
		public void afterTextChanged(Editable arg0)
		{
		}

	};

	/**
	 * Decodes the saved background image with AppUtils.decodeBitmap when the setting is a
	 * non-empty string, and falls back to the default drawable otherwise. Because onResume also
	 * calls it, a background changed while the fragment was hidden shows when it returns.
	 */
	public void updateBackground()
	{
		if ((settings.getBackgroundImage() != null) && (!settings.getBackgroundImage().isEmpty()))
		{
			Bitmap bitmap = AppUtils.decodeBitmap(settings.getBackgroundImage());
			BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
			keypadBackground.setBackgroundDrawable(background);
		}
		else
		{
			keypadBackground.setBackgroundResource(R.drawable.default_bg);
		}
	}

	// refreshes the background and hides the soft keyboard
	@Override
	public void onResume()
	{
		super.onResume();
		updateBackground();
		hideKeyboard(getActivity());
	}

	@Override
	public void onClick(View v)
	{
		// Each keypad cell appends its symbol and refreshes the field; for example, pressing 1, 2
		// and then # makes dialedNumber "12#".
		switch (v.getId())
		{
			case R.id.fl_1:
				dialedNumber += "1";
				refreshInput();
				break;
			case R.id.fl_2:
				dialedNumber += "2";
				refreshInput();
				break;
			case R.id.fl_3:
				dialedNumber += "3";
				refreshInput();
				break;
			case R.id.fl_4:
				dialedNumber += "4";
				refreshInput();
				break;
			case R.id.fl_5:
				dialedNumber += "5";
				refreshInput();
				break;
			case R.id.fl_6:
				dialedNumber += "6";
				refreshInput();
				break;
			case R.id.fl_7:
				dialedNumber += "7";
				refreshInput();
				break;
			case R.id.fl_8:
				dialedNumber += "8";
				refreshInput();
				break;
			case R.id.fl_9:
				dialedNumber += "9";
				refreshInput();
				break;
			case R.id.fl_hash:
				dialedNumber += "#";
				refreshInput();
				break;
			case R.id.fl_0:
				dialedNumber += "0";
				refreshInput();
				break;
			case R.id.fl_star:
				dialedNumber += "*";
				refreshInput();
				break;
			case R.id.img_keypad_backspace:
				// The trim works on the field's text rather than on dialedNumber and copies the
				// result back, so the two agree even if the field was edited directly. For
				// example, "123" becomes "12", and an empty field is left unchanged.
				String textField = searchField.getText().toString();
				if (textField.length() > 0)
				{
					textField = textField.substring(0, textField.length() - 1);
					searchField.setText(textField);
					dialedNumber = textField;
					searchField.setSelection(searchField.length());
				}
				break;
			case R.id.img_keypad_call:
				// An empty number shows a toast instead of dialing.
				if (dialedNumber.length() > 0)
				{
					String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
					int requestCode = 1;
					// Without CALL_PHONE the tap only asks for it; the next tap places the call.
					if (!SettingsActivity.hasPermissions(getActivity(), permissions))
					{
						AppUtils.requestPermissions(getActivity(), permissions, requestCode);
						break;
					}

					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// The number is encoded into the URI, so a '#' is kept in the number instead of
					// starting a fragment. For example, "12#" becomes "tel:12%23".
					callIntent.setData(Uri.parse("tel:" + Uri.encode(dialedNumber)));
					startActivity(callIntent);
				}
				else
				{
					Toast.makeText(getActivity(), "Please enter number.", Toast.LENGTH_LONG).show();
				}
				break;
			// Tapping the search field hides the soft keyboard instead of leaving it open.
			case R.id.edit_txt_keypad_search:
				hideKeyboard(getActivity());
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces the field text with dialedNumber, which fires the search watcher and filters the
	 * list, then moves the cursor to the end. The click sound plays only when dialing tones are
	 * enabled in settings.
	 */
	public void refreshInput()
	{
		searchField.setText(dialedNumber);
		searchField.setSelection(searchField.length());

		if (settings.isDialingToneEnabled())
		{
			clickPlayer.start();
		}
		else
			Log.i("media player", "nothing to do");
	}
}
