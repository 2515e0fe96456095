/*
 * Backs a searchable contact list in which each row shows a name, a number, a letter avatar and
 * two buttons. The info button opens ContactDetailActivity. The caller-id button opens
 * SetPhotoActivity, sometimes after an interstitial ad. The tap and the ad share state: the tap
 * stores selectedPosition and pickMode, and openSetPhoto reads them either at once or later from
 * the ad's onAdClosed callback. The name filter replaces the shown list, contacts, while
 * filteredContacts keeps the full list given to the constructor.
 */
package com.syteto.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.syteto.util.AppUtils;
import com.syteto.util.LetterDrawables;
import com.syteto.contact.Contact;
import com.syteto.fragment.ContactsFragment;
import com.syteto.pipcalleridbubble.ContactDetailActivity;
import com.syteto.pipcalleridbubble.FrameImageView;
import com.syteto.pipcalleridbubble.MainActivity;
import com.syteto.pipcalleridbubble.R;
import com.syteto.pipcalleridbubble.SetPhotoActivity;

import java.io.File;
import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter  implements Filterable{	
	private Context context;
    private ArrayList<Contact> contacts, filteredContacts;
    private ContactsFragment contactListener;
    private LayoutInflater inflater;
    /**
     * openSetPhoto acts only while pickMode is 0. selectedPosition is the index into contacts of
     * the caller-id button tapped last.
     */
    int pickMode = 0;
    int selectedPosition;
    
    InterstitialAd interstitialAd;
  
    	public ContactAdapter (Context c, ArrayList<Contact> contacts, ContactsFragment contactListener) {

    		super();
    		this.context = c;
    		this.contacts = contacts;
    		this.contactListener = contactListener;
    		// Both fields start as the same list. Filtering reassigns only contacts, so
    		// filteredContacts stays the full list that every search starts from.
    		this.filteredContacts = contacts;
    		inflater = LayoutInflater.from(this.context);
    		
    		 setupAds();
    	}
    	
    	private void setupAds() {
    	    // When ads are not allowed, interstitialAd stays null, and showAdThenSetPhoto checks
    	    // for that before using it.
    	    if (AppUtils.canShowAds(context)) {
    	      // Create the interstitial.
    	     
    	      interstitialAd = new InterstitialAd(context);
    	      interstitialAd.setAdUnitId(context.getResources().
    	 	          getString(R.string.admob_interstitial_id));
    	      interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
    	      	@Override
    	        public void onAdClosed() {
    	          // Once an ad is closed, the next ad is loaded and the photo screen opens for the
    	          // contact chosen before the ad was shown.
    	          loadAdRequest();
    	           openSetPhoto();
    	        }
    	      });
    	      // Load the interstitial ad.
    	      loadAdRequest();
    	    }
    	  }

    	private boolean hasPhotos(String number)
    	{
    		// Non-digits are stripped, so "+44 20-7" gives bg_44207.png and photo_44207.png. Both
    		// files must exist for this to return true.
    		String bgfile = "bg_"+number.replaceAll("[^0-9]", "")+".png";
    		String photofile = "photo_"+number.replaceAll("[^0-9]", "")+".png";
    		
    		return (hasFileInAppFolder(bgfile) && hasFileInAppFolder (photofile));
    	}

    	private void loadAdRequest() {
    	  AdRequest adRequest  = new AdRequest.Builder().build();
    	  interstitialAd.loadAd(adRequest);
    	}
		/**
		 * Looks for a file directly inside a folder named after app_name under the external
		 * storage root, creating the folder first if it is absent. A folder that cannot be
		 * listed holds no file.
		 */
		private boolean hasFileInAppFolder(String fname){
			
			String path = Environment.getExternalStorageDirectory().toString();
			String fileName = context.getString(R.string.app_name);
			File myDir = new File(path+"/"+fileName+"/");
			if(!myDir.exists())
			{
				myDir.mkdirs();
			}
			File[] files = myDir.listFiles();
			if(files != null && files.length !=0 )
			{
				for (File file : files) {
					// Only regular files count; a directory with the same name does not match.
					if (file.isFile())
						if(file.getName().equals(fname)) {
							return true;
						}
				}
			}
			return false;
	    }

    	Filter contactFilter = new Filter() {
    		@Override
    		public FilterResults performFiltering(CharSequence constraint) {

    			FilterResults filterResults = new FilterResults();
    			ArrayList<Contact> list = new ArrayList<Contact>();
    			// Keeps contacts whose name contains the query, ignoring case, so "an" keeps both
    			// "Anna" and "Dan". Each search scans the full list, so a shorter query widens the
    			// result again. With no constraint, values stay unset and count stays 0.
    			if (constraint != null && filteredContacts != null) {
    				int length = filteredContacts.size();
    				int i = 0;
    				while (i < length) {
    					Contact contact = filteredContacts.get(i);
    					if(contact.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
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
    			// An empty result invalidates the data set instead of only reporting a change.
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
			
			view = inflater.inflate(R.layout.adapter_contact_list, null);
			
			ContactViewHolder holder = new ContactViewHolder ();
			
			holder.photoView = view.findViewById(R.id.contact_pic);
			holder.nameView = view.findViewById(R.id.contact_name);
			holder.numberView = view.findViewById(R.id.contact_number);
            
            holder.infoButton = view.findViewById(R.id.btn_info);
			// The row position is stored as the button's tag and read back on click. It indexes
			// contacts as that list stands at click time, after any filtering.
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
			
			holder.callerIdButton = view.findViewById(R.id.btn_set_caller_id);
			holder.callerIdButton.setTag(index);
			holder.callerIdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = Integer.parseInt(view.getTag().toString());
					// selectedPosition must be set before an ad is shown, because openSetPhoto may
					// run later from onAdClosed and reads it then.
					selectedPosition = pos;
					pickMode = 0;
					
				// The shared MainActivity.adTapCount counter rises on every tap, so an ad is tried
				// only on even counts, for example at counts 0, 2 and 4.
				if (AppUtils.canShowAds(context) && MainActivity.adTapCount % 2 == 0) {
				          showAdThenSetPhoto();
				    } else {
				        openSetPhoto();
				    }
				MainActivity.adTapCount++;

				}
			});
			
			Contact contact = contacts.get(index);
			holder.nameView.setText(contact.getName());
			holder.numberView.setText(contact.getNumber());
			
			
			// The caller-id button shows its "on" image only when both the background file and the
			// photo file for this number exist.
			if(hasPhotos(contact.getNumber()))
			{
				holder.callerIdButton.setImageResource(R.drawable.set_caller_id_on_selector);
			}
			else
			{
				holder.callerIdButton.setImageResource(R.drawable.set_caller_id_off_selector);
			}

			// The first character picks the avatar. A-Z and a-z map to 0-25, so 'M' (77) and 'm'
			// (109) both give 12. Any other character gives -1, which selects the default contact
			// image.
			int letter = contact.getName().charAt(0);
			if(letter >= 65 && letter <= 90)//65-90 in ASCII
				letter -= 65;
			else if(letter >= 97 && letter <= 122) //97-122 in ASCII
				letter -= 97;
			else
				letter = -1;
			
			 // The mask bitmap is decoded only for its size; the chosen avatar is scaled to match
			 // it.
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
		
		 private void showAdThenSetPhoto() {
			    // If the ad is missing, not yet loaded or no longer allowed, the photo screen
			    // opens at once instead of waiting on onAdClosed.
			    if (interstitialAd != null && interstitialAd.isLoaded() && AppUtils.canShowAds(context)) {
			      interstitialAd.show();
			    } else {
			       openSetPhoto();
			    }
			  }

			  private void openSetPhoto() {
				// Only pickMode 0 starts SetPhotoActivity, passing the selected contact with the
				// fromContact flag set.
				if(pickMode == 0)
				{
				    Intent intent = new Intent(context, SetPhotoActivity.class);
				    intent.putExtra("fromContact", true);
				    intent.putExtra("contact", contacts.get(selectedPosition));
					context.startActivity(intent);
				}
			  }
		
		private static class ContactViewHolder {
			
			FrameImageView photoView;
			TextView nameView;
			TextView numberView;
			
			ImageView infoButton;
			ImageView callerIdButton;
		}

}
