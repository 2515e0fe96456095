package com.syteto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syteto.util.AppSettings;
import com.syteto.pipcalleridbubble.CallerScreenActivity;

public class Receiver extends BroadcastReceiver {
	// Static, so that the one listener below reads those of the latest broadcast.
	static AppSettings settings;
	
	static Context context;	
	TelephonyManager telephonyManager;
	private static CallStateListener customPhoneListener;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		settings = AppSettings.getInstance(this.context);
				
	    try {   	
	    	telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (customPhoneListener == null) {
	    		customPhoneListener = new CallStateListener();
	    	}
	    	// Each broadcast registers the same listener again, which replaces its registration
	    	// instead of adding one, so one call opens one caller screen.
	    	telephonyManager.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	    } 
	    catch (Exception e) {
	    	Log.e("Phone Receive Error", " " + e);
	    }
	 
	}				   
	
   private class CallStateListener extends PhoneStateListener {
		private final Handler handler = new Handler();
		private Runnable pendingCallScreen;

		@Override
		public void onCallStateChanged(final int state, String incomingNumber) {
			Runnable r = new Runnable(){ 
			    public void run() {
			    	
					if(state == TelephonyManager.CALL_STATE_RINGING){
						if(settings.isCallerIdEnabled()){
							Intent callscreen = new Intent(context, CallerScreenActivity.class);
							callscreen.putExtra("incomingnumber", incomingNumber);
							callscreen.putExtra("state", state);
							// NEW_TASK is required to start an activity from a receiver's
							// non-activity context.
							callscreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callscreen);
						}						
					} 
			     
			    }
			};			 
			 
		    if (state == TelephonyManager.CALL_STATE_RINGING) {
		    	// Only the most recently posted runnable is kept: an earlier one still waiting is
		    	// removed, as registering again reports RINGING once more.
		    	handler.removeCallbacks(pendingCallScreen);
		    	pendingCallScreen = r;
		    	// The 500 ms delay leaves a window in which an IDLE state removes this runnable
		    	// before the caller screen is started.
		    	handler.postDelayed(r, 500);
		    }
		     
		    // cancel the caller screen still waiting to be shown
		    if (state == TelephonyManager.CALL_STATE_IDLE) {
		    	if (pendingCallScreen != null) {
		    		handler.removeCallbacks(pendingCallScreen);
		    		pendingCallScreen = null;
		    	}
		    } 		    					
		}	
    };
		
}
