/*
 * Base activity that listens, while resumed, for broadcasts of push messages and of finished HTTP
 * requests. Push messages are shown in a modal dialog. HTTP results are filtered by the stored
 * sub-app code and their body is read from shared preferences under the request identifier. They
 * are then handed to the subclass's onHttpResponseSuccess or onHttpResponseError depending on the
 * status code. Receivers are registered in onResume and removed in onPause, so subclasses get
 * callbacks only between those two calls.
 */
package com.ralnovio.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpActivity extends Activity {

	/**
	 * The single push dialog on screen; a new message replaces it and onPause dismisses it.
	 */
	AlertDialog mGCMAlertDialog;
	
	@Override
	public void onResume() {
        super.onResume();
        
        registerAppReceiver(this, mGCMMessageReceiver, new IntentFilter("BROADCAST_GCM_MESSAGE"));        
        registerAppReceiver(this, mHttpResponseReceiver, new IntentFilter("BROADCAST_HTTP_RESPONSE"));        
    }

	/**
	 * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it; earlier versions use the plain registration.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
	
	@Override
    public void onPause() {
		
		try {
			unregisterReceiver(mGCMMessageReceiver);
        	unregisterReceiver(mHttpResponseReceiver);
		}
		catch (IllegalArgumentException e) {
			// unregisterReceiver throws an error if the receiver is not registered
			// however no public method to check existence
		}
		
		// Dismissing here keeps the dialog from outliving the visible activity.
		if (mGCMAlertDialog != null && mGCMAlertDialog.isShowing()) {
			mGCMAlertDialog.dismiss();
		}
		
        super.onPause();
    }
	
	/**
     * Handle a Google Cloud Messaging message
     * 
     * returns true if the message was shown
     * 
     * */    
	protected boolean handleGCMMessage(Context context, Intent gcmIntent) {
		
		// popup the message
    	final String code = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");    
    	// The dialog shows the logo for the stored app code, or the standard logo when none is
    	// available, plus the app title, message title and text from the intent extras.
    	View retView = getLayoutInflater().inflate(R.layout.pushnotificationdialog, null);
    	
    	Bitmap bmLogo = ((RalnovioApplication) getApplication()).getLogo(context, code);
    	if (bmLogo != null) {
    		((ImageView)retView.findViewById(R.id.logo)).setImageBitmap(bmLogo);
    	} else {
    		((ImageView)retView.findViewById(R.id.logo)).setImageResource(((RalnovioApplication) getApplication()).getDrawableImage("standard_logo"));
    	}
		
	    ((TextView)retView.findViewById(R.id.apptitle)).setText(gcmIntent.getExtras().getString("GCM_APP_TITLE"));
	    ((TextView)retView.findViewById(R.id.title)).setText(gcmIntent.getExtras().getString("GCM_MESSAGE_TITLE"));
	    ((TextView)retView.findViewById(R.id.message)).setText(gcmIntent.getExtras().getString("GCM_MESSAGE_MESSAGE"));
		
		// Only one push dialog is kept: any earlier one is dismissed before the reference is
		// replaced.
		if (mGCMAlertDialog != null) {
			mGCMAlertDialog.dismiss();
		}
	    
		mGCMAlertDialog = new AlertDialog.Builder(context)
    	.setCancelable(false)
    	.setView(retView)
	    .setPositiveButton(getString(R.string.message_goto), 
	        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface arg0, int arg1) {
				// The go-to button closes this activity.
				finish();
	        }
	     })
	    .setNegativeButton(getString(R.string.message_close),
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        }
		 })
	    .create();
		
		mGCMAlertDialog.show();
		
		// The message is always shown, so the result is always true.
		return true;
	}
	
	private final BroadcastReceiver mGCMMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {    		
       		if (handleGCMMessage(context, intent)) {
				// Marks the broadcast result as cancelled once the message is shown; this only has
				// an effect for ordered broadcasts.
				setResultCode(Activity.RESULT_CANCELED);
			}
    	}
	};
	
	private final BroadcastReceiver mHttpResponseReceiver = new BroadcastReceiver() {

		/**
		* Receive broadcast intents to handle
		* 
		* intent MUST have the following extras:
		* String broadcastAction
		* String REQUEST_IDENTIFIER
		* int STATUS_CODE
		* 
		*/
    	@Override
    	public void onReceive(Context context, Intent intent) {    		
    		
    		// Login replies skip the code check; for other actions, a reply whose "subappCode"
    		// differs from the stored "code" is ignored, while a missing code on either side lets
    		// it through.
    		String requestAction = intent.getStringExtra("broadcastAction");    		
    		
    		// compare subappCode to current code, if not equal, skip!!!
    		if(!requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
	    		String code = HttpActivity.this.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null);    		
	    		if (code != null) { 
		    		// check code if different from null
	    			// if intentcode != null, check if equal to current code
	    			// if not equal, skip this intent
	    			String intentCode = intent.getStringExtra("subappCode");
	    			if (intentCode != null && !intentCode.equals(code)) {
	    				Log.i("httpactivity", "not ok");
	    				return;
	    			}
	    		} 
    		}		
    		
    		String requestIdentifier = intent.getStringExtra("REQUEST_IDENTIFIER");
    		// The body is not in the intent; it is looked up in shared preferences under the
    		// request identifier plus "HTTP_RESPONSE", so identifier "r1" reads key
    		// "r1HTTP_RESPONSE", defaulting to an empty string.
    		String strResponse = HttpActivity.this.getSharedPreferences("HttpRequestServicePreferences", Context.MODE_PRIVATE)
    		.getString(requestIdentifier+"HTTP_RESPONSE", "");
    		int statusCode = intent.getIntExtra("STATUS_CODE",0);
    		JSONObject jsonResponse = null;
    		try {
    			// A body that is not a JSON object, including the empty default, leaves
    			// jsonResponse null, so the callbacks must accept null.
    			jsonResponse = new JSONObject(strResponse);
    		} catch (JSONException e) {
    		}
    		
    		// Only status 200 counts as success; a missing STATUS_CODE reads as 0 and goes to the
    		// error callback.
    		if (statusCode == 200) {
    			onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
    		} else {
    			onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);                    	
            }
    	}    		
	};
	
	/**
	 * Subclasses receive the action name, the raw body, the parsed object or null, and the
	 * original intent for further extras.
	 */
	protected abstract void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent);
	protected abstract void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent);
}
