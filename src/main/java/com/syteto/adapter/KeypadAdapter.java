/*
 * Backs a keypad search list of contacts that is filtered by number rather than by name. Each
 * getView call inflates a fresh row showing the name, the number and a letter avatar. Each row
 * also has an info button that opens ContactDetailActivity for that contact. The filter reads the
 * full list kept in filteredContacts and replaces the shown list, contacts, which getCount,
 * getItem and getView all read.
 */
package com.syteto.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteto.util.LetterDrawables;
import com.syteto.contact.Contact;
import com.syteto.pipcalleridbubble.ContactDetailActivity;
import com.syteto.pipcalleridbubble.FrameImageView;
import com.syteto.pipcalleridbubble.R;

import java.util.ArrayList;

public class KeypadAdapter extends BaseAdapter  implements Filterable{
	 private Context context;
    private ArrayList<Contact> contacts,filteredContacts;
    private LayoutInflater inflater;
   
    public KeypadAdapter (Context c, ArrayList<Contact> contacts) {

		super();
		this.context = c;
		this.contacts = contacts;
		// filteredContacts keeps the constructor's full list; the filter reassigns only contacts.
		this.filteredContacts = contacts;
		
		inflater = LayoutInflater.from(this.context);
	}
	
    Filter contactFilter = new Filter() {
		@Override
		public FilterResults performFiltering(CharSequence constraint) {

			FilterResults filterResults = new FilterResults();
			ArrayList<Contact> list = new ArrayList<Contact>();
			// Keeps contacts whose number contains the query, ignoring case, so "55" keeps both
			// "+1 555 0100" and "0155". Lower-casing changes only letters in the number. With no
			// constraint, values stay unset and count is 0.
			if (constraint != null && filteredContacts != null) {
				int length = filteredContacts.size();
				int i = 0;
				while (i < length) {
					Contact contact = filteredContacts.get(i);
					if(contact.getNumber().toLowerCase().contains(constraint.toString().toLowerCase())) {
						list.add(contact);
					}
					i++;
				}
				filterResults.values = list;
				filterResults.count = list.size();
			}
			return filterResults;
		}

		@Override
		public void publishResults(CharSequence constraint, FilterResults results) {
			contacts = (ArrayList<Contact>) results.values;
			// A non-empty result reports a change; an empty one invalidates the data set.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	};
    
    @Override
	public int getCount() {
		
		return contacts.size();
	}

	@Override
	public Filter getFilter() {
	
		return contactFilter;
	}

	@Override
	public Object getItem(int index) {

		return contacts.get(index);
	}

	@Override
	public long getItemId(int index) {
		
		return index;
	}

	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		
		view = inflater.inflate(R.layout.adapter_keypad_list, null);
		KeypadViewHolder holder = new KeypadViewHolder();
		holder.photoView = view.findViewById(R.id.contact_pic);
		holder.nameView = view.findViewById(R.id.contact_name);
		holder.numberView = view.findViewById(R.id.contact_number);
        
        holder.infoButton = view.findViewById(R.id.btn_info);
		// The tag carries the row position to the click handler, which indexes whatever list
		// contacts holds at click time.
		holder.infoButton.setTag(index);
		holder.infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int pos = Integer.parseInt(view.getTag().toString());
				Intent i = new Intent(context, ContactDetailActivity.class);
				i.putExtra("contact", contacts.get(pos));
				context.startActivity(i);
			}
		});
		
		
		Contact contact = contacts.get(index);
		holder.nameView.setText(contact.getName());
		holder.numberView.setText(contact.getNumber());
		
		// A-Z and a-z map to indexes 0-25 in LetterDrawables.letterIds, so 'b' (98) gives 1. Any
		// other first character gives -1, which selects the default image.
		int letter = contact.getName().charAt(0);
		if(letter >= 65 && letter <= 90)//65-90 in ASCII
			letter -= 65;
		else if(letter >= 97 && letter <= 122) //97-122 in ASCII
			letter -= 97;
		else
			letter = -1;
		
		 // The mask is decoded only for its width and height, which the avatar is scaled to match.
		 Bitmap mask =BitmapFactory.decodeResource(context.getResources(), R.drawable.mask);
		 if(letter != -1)
		 {
			 Bitmap bgImage =BitmapFactory.decodeResource(context.getResources(), LetterDrawables.letterIds[letter]);
			 bgImage = Bitmap.createScaledBitmap(bgImage, mask.getWidth(), mask.getHeight(), true);
			 holder.photoView.setImageBitmap(bgImage);
			 holder.photoView.setTransformation(false);
		 }
		 else
		 {
			 Bitmap bgImage =BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_default);
			 bgImage = Bitmap.createScaledBitmap(bgImage, mask.getWidth(), mask.getHeight(), true);
			 holder.photoView.setImageBitmap(bgImage);
			 holder.photoView.setTransformation(false);
		 }
		return view;
	}
	
	/**
	 * Holds one row's views. Here it is built anew for each row and is not stored as a tag.
	 */
	private static class KeypadViewHolder {
		
		FrameImageView photoView;
		TextView nameView;
		TextView numberView;
		
		ImageView infoButton;
	}

}
