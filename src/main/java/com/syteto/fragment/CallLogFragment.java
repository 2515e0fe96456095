/*
 * Reads the device's call log through the content resolver, newest call first, and turns each row
 * into a ContactDetail with the cached name, the number, a call-type word and a formatted day and
 * time. onCreateView hands the whole list to CallLogAdapter in one go, so the log is queried again
 * each time the view is created, and calls made after that only appear on the next creation.
 */
package com.syteto.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syteto.adapter.CallLogAdapter;
import com.syteto.contact.ContactDetail;
import com.syteto.pipcalleridbubble.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the device's call log, newest first.
 */
public class CallLogFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_call_log, container, false);
		ListView callLogList = rootView.findViewById(R.id.list_call_log);
		callLogList.setAdapter(new CallLogAdapter(getActivity(), loadCallLogs()));
		return rootView;
	}

	private ArrayList<ContactDetail> loadCallLogs()
	{
		ArrayList<ContactDetail> callLogs = new ArrayList<ContactDetail>();
		// The order of these columns sets the cursor indexes 0 to 3 read below; reordering one
		// without the other puts values into the wrong fields.
		String[] projection = new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
				CallLog.Calls.DATE };
		Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null,
				CallLog.Calls.DATE + " DESC");
		DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		while (cursor.moveToNext())
		{
			ContactDetail callLog = new ContactDetail();
			callLog.setName(cursor.getString(0));
			callLog.setNumber(cursor.getString(1));
			callLog.setCallType(callType(cursor.getInt(2)));
			// DATE holds milliseconds since the epoch; both formats follow the device's default
			// locale and time zone, so the same call reads differently on differently set devices.
			Date date = new Date(cursor.getLong(3));
			callLog.setDay(dayFormat.format(date));
			callLog.setTime(timeFormat.format(date));
			callLogs.add(callLog);
		}
		cursor.close();
		return callLogs;
	}

	/** The adapter's name for a CallLog.Calls type, or null for any other type. */
	private static String callType(int type)
	{
		// Any type not matched here gives null, so the adapter receives a null call type for it.
		switch (type)
		{
			case CallLog.Calls.INCOMING_TYPE:
				return "INCOMING";
			case CallLog.Calls.OUTGOING_TYPE:
				return "OUTGOING";
			case CallLog.Calls.MISSED_TYPE:
				return "MISSED";
			default:
				return null;
		}
	}
}
