/*
 * Receives broadcasts, returns at once on a null intent, and otherwise reads the action without
 * acting on it.
 */
package za.co.cyrezo.android.financials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {

	 
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 if (intent == null) 
			 return;  
		
		intent.getAction();
	 }
	 
	}
