/*
 * Fills a list of call-log rows from a list of ContactDetail entries, one row per entry in list
 * order. getView inflates the row layout only when it is given no view to recycle, and keeps that
 * row's child views in a holder stored as the view's tag. It then writes the name, number, day,
 * time and a call-type icon for the entry at that position. The list given to the constructor is
 * held by reference and read on every call.
 */
package com.syteto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteto.contact.ContactDetail;
import com.syteto.pipcalleridbubble.R;

import java.util.ArrayList;

public class CallLogAdapter extends BaseAdapter {
	 private Context context;
	    private ArrayList<ContactDetail> callLogs;
	    private LayoutInflater inflater;
	    String callType ;
	    
		public CallLogAdapter (Context c, ArrayList<ContactDetail> callLogs) {

			super();

			this.context = c;
			this.callLogs = callLogs;
			inflater = LayoutInflater.from(this.context);
		}
		
		
		@Override
		public int getCount() {
			return callLogs.size();
		}

		@Override
		public Object getItem(int index) {
			 
			return callLogs.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			
			CallLogViewHolder holder = null;

			// A null view means there is no row to recycle, so the layout is inflated and its
			// children are looked up once; a recycled view already carries its holder as the tag.
			if (view == null) {
				
				view = inflater.inflate(R.layout.adapter_call_log, null);
				holder = new CallLogViewHolder();
				holder.callTypeIcon = view.findViewById(R.id.call_log_incoming);
	            holder.nameView = view.findViewById(R.id.call_log_name);
	            holder.numberView = view.findViewById(R.id.call_log_number);
	            
	            holder.dayView = view.findViewById(R.id.call_log_day);
	            holder.timeView = view.findViewById(R.id.call_log_time);
	            
	            view.setTag(holder);
				
			} else {

				holder = (CallLogViewHolder) view.getTag();
			}
			
			ContactDetail callLog = callLogs.get(index);
	        // A null name shows the fixed text "Unknown", so a recycled row never keeps the name
	        // of a previous entry.
	        if(callLog.getName()== null)
	        {
	        	 holder.nameView.setText("Unknown");
	        }
	        else{
			 holder.nameView.setText(callLog.getName());
	        }
	        holder.numberView.setText(callLog.getNumber());
	        holder.dayView.setText(callLog.getDay());
	        holder.timeView.setText(callLog.getTime());
	        
	        callType = callLog.getCallType();
	        // Only the exact strings INCOMING, OUTGOING and MISSED choose an icon, and a null type
	        // shows the missed icon. Any other string sets no icon, so a recycled row keeps the
	        // icon it already had.
	        if(callType != null)
	        {
	        if(callType.equals("INCOMING"))
	        {
	        	holder.callTypeIcon.setImageResource(R.drawable.call_incoming);
	        	
	        }
	        else if (callType.equals("OUTGOING"))
	        {
	        	holder.callTypeIcon.setImageResource(R.drawable.call_outgoing);
	        	
	        }
	        else if (callType.equals("MISSED"))
	        {
	        	holder.callTypeIcon.setImageResource(R.drawable.call_missed);
	        	
	        }
	        }
	        else{
	        	holder.callTypeIcon.setImageResource(R.drawable.call_missed);
	        }
			
			return view;
		}

		
		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		private static class CallLogViewHolder {

			TextView nameView;
			TextView numberView;
			ImageView callTypeIcon;

			TextView dayView;
			TextView timeView;
			
		}

}
