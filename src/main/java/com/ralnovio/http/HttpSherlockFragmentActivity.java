/*
 * Base activity that listens, while resumed, for HTTP response broadcasts and push message
 * broadcasts, and hands responses to subclass hooks. An HTTP response broadcast carries only a
 * request identifier and a status code; the body is read from shared preferences under that
 * identifier, parsed as JSON when possible, and routed to onHttpResponseSuccess or
 * onHttpResponseError. A push broadcast shows a non-cancelable dialog whose positive button opens
 * SplashScreen for the pushed message. Both receivers are registered in onResume and removed in
 * onPause, which also dismisses any open push dialog.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.SplashScreen;

import fresh.mavie.R;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity based on SherlockFragmentActivity that handles communication with http broadcast receiver
 * and gcm alert dialog
 */
public abstract class HttpSherlockFragmentActivity extends SherlockFragmentActivity {

	// =============================================================================
	// Private Members
	// =============================================================================

	AlertDialog mGCMAlertDialog;
	
	/**
	 * Drops responses meant for another subapp: unless the action is ACTION_LOGINTO_SUBAPP, a
	 * broadcast tagged with a subappCode different from the "code" stored in "Prefs" is ignored.
	 * Broadcasts without a subappCode, or arriving while no code is stored, are handled.
	 */
	private final BroadcastReceiver mHttpResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("httpfragmentactivity", "broadcast received");
			String requestAction = intent.getStringExtra("broadcastAction");
			if (!requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
				String curCode = getSharedPreferences("Prefs", Activity.MODE_PRIVATE).getString("code", null);
				if (curCode != null) {
					String requestedCode = intent.getStringExtra("subappCode");
					if (requestedCode != null && !requestedCode.equals(curCode)) {
						Log.i("httpactivity", "not ok");		
						return;
					}
				}
			}
			String requestId = intent.getStringExtra("REQUEST_IDENTIFIER");
			// The body is not carried in the intent; it is stored under the request id plus
			// "HTTP_RESPONSE", so id "42" reads key "42HTTP_RESPONSE". A missing entry yields "".
			String strResponse = HttpSherlockFragmentActivity.this.getSharedPreferences("HttpRequestServicePreferences", MODE_PRIVATE).getString(requestId + "HTTP_RESPONSE", "");
			// A missing status extra becomes 0, which is not 200 and so goes to the error hook.
			int statusCode = intent.getIntExtra("STATUS_CODE", 0);
			
			// Stays null when the body is not a JSON object, including the empty string, so
			// subclasses must accept a null jsonResponse.
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(strResponse);
			} catch (JSONException e1) {
			}
			// Only exactly 200 counts as success; other 2xx codes such as 201 reach
			// onHttpResponseError.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				Log.i("httpfragmentactivity", "statusCode == 200");
				onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			} else {
				Log.i("httpfragmentactivity", "statusCode == " + statusCode);
				onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
		}
	};
	
	/**
	 * Shows the push dialog, then sets the broadcast result code to RESULT_CANCELED, which later
	 * receivers of an ordered broadcast can read.
	 */
	private final BroadcastReceiver mGCMMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("push main", "handle push broadcast");
			showGCMAlertDialog(context, intent);
			setResultCode(Activity.RESULT_CANCELED);
		}
	};    
	
	protected void showGCMAlertDialog(Context context, Intent intent) {
		final String pushedCode = intent.getExtras().getString("subappCode");
		final View alertView = getLayoutInflater().inflate(R.layout.pushnotificationdialog, null);
		// The logo is looked up by the pushed subapp code; when none is found, the "standard_logo"
		// drawable is used.
		Bitmap bmLogo = ((RalnovioApplication) getApplication()).getLogo(pushedCode);
		if (bmLogo != null) {
			((ImageView) alertView.findViewById(R.id.logo)).setImageBitmap(bmLogo);
		} else {
	        ((ImageView) alertView.findViewById(R.id.logo)).setImageResource(((RalnovioApplication) getApplication()).getDrawableImage("standard_logo"));
		}
        ((TextView) alertView.findViewById(R.id.apptitle)).setText(intent.getExtras().getString("GCM_APP_TITLE"));
        ((TextView) alertView.findViewById(R.id.title)).setText(intent.getExtras().getString("GCM_MESSAGE_TITLE"));
        ((TextView) alertView.findViewById(R.id.message)).setText(intent.getExtras().getString("GCM_MESSAGE_MESSAGE"));
        
		// Copied into finals so the positive button listener can still use them after this method
		// returns.
		final int messageId = intent.getExtras().getInt("GCM_MESSAGE_ID");
		final String subAppCode = intent.getStringExtra("subappCode");

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setView(alertView)
	            .setNegativeButton(getString(R.string.message_close),
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	        	                dialog.dismiss();
	                        }
	                    })
				.setPositiveButton(getString(R.string.message_goto),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(HttpSherlockFragmentActivity.this.getApplicationContext(), SplashScreen.class);
							intent.putExtra("GCM_MESSAGE_ID", messageId);
							intent.putExtra("subappCode", subAppCode);
							startActivity(intent);
						}
					}
			);
		
		// Only one push dialog is kept: a new message dismisses the previous dialog before the new
		// one is created.
		if (mGCMAlertDialog != null) {
			mGCMAlertDialog.dismiss();
		}
		mGCMAlertDialog = builder.create();
		
		Log.i("push main", "show alert dialog");
		mGCMAlertDialog.show();
		
	}    
    
	// =============================================================================
	// Super Methods
	// =============================================================================

	public void onResume() {
		super.onResume();
		// Receivers exist only between onResume and onPause, so broadcasts sent while the activity
		// is paused are not handled here.
		HttpActivity.registerAppReceiver(this, mHttpResponseReceiver, new IntentFilter("BROADCAST_HTTP_RESPONSE"));
		HttpActivity.registerAppReceiver(this, mGCMMessageReceiver, new IntentFilter("BROADCAST_GCM_MESSAGE"));
	}
	
	public void onPause() {
		super.onPause();
		// The dialog is dismissed on pause so it is not left attached to an activity that is
		// leaving the foreground.
		if (mGCMAlertDialog != null && mGCMAlertDialog.isShowing()) {
			mGCMAlertDialog.dismiss();
		}
		// Each unregister has its own try, so a receiver that was never registered does not stop
		// the other from being removed.
		try {
			unregisterReceiver(mHttpResponseReceiver);
		} catch (IllegalArgumentException e) {
			// ignore if broadcast was not registered
		}
		try {
			unregisterReceiver(mGCMMessageReceiver);
		} catch (IllegalArgumentException e) {
			// ignore if broadcast was not registered
		}
	}
	
	// =============================================================================
	// Public Methods
	// =============================================================================
	
	public abstract MenuItem getActionBarItemRefresh();

	/**
	 * statusCode is 0 when the broadcast had no status, and jsonResponse is null when the body was
	 * not valid JSON.
	 */
	protected abstract void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent);

	protected abstract void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent);
	
}
