/*
 * Base activity on the plain FragmentActivity that, while resumed, routes HTTP response broadcasts
 * to subclass hooks and shows a dialog for push broadcasts. Responses are filtered by subapp code,
 * their body read from shared preferences by request id, parsed as JSON when possible, and split
 * into success or error by status 200. Push broadcasts arrive under the "GCM_MESSAGE" action; the
 * dialog shows the logo of the currently stored subapp and its positive button finishes this
 * activity. Receivers are registered in onResume and removed in onPause before the dialog is
 * dismissed.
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity based on FragmentActivity that handles communication with http broadcast receiver
 * and gcm alert dialog
 */
public abstract class HttpStartFragmentActivity extends FragmentActivity {

	// =============================================================================
	// Private Members
	// =============================================================================

	AlertDialog mGCMAlertDialog;

	/**
	 * Sets RESULT_CANCELED only when handleGCMMessage reports the message as handled; in this
	 * class it always does, but an override can return false to leave the result code alone.
	 */
	private final BroadcastReceiver mGCMMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (HttpStartFragmentActivity.this.handleGCMMessage(context, intent)) {
				setResultCode(Activity.RESULT_CANCELED);
			}
		}
	};
	
	/**
	 * Same filter as the other base activities: except for ACTION_LOGINTO_SUBAPP, a response
	 * tagged with a subappCode other than the stored "code" is ignored.
	 */
	private final BroadcastReceiver mHttpResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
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
			// Body read from the key request id + "HTTP_RESPONSE"; an absent entry gives "", which
			// fails JSON parsing and leaves jsonResponse null.
			String strResponse = HttpStartFragmentActivity.this.getSharedPreferences("HttpRequestServicePreferences", MODE_PRIVATE).getString(requestId + "HTTP_RESPONSE", "");
			int statusCode = intent.getIntExtra("STATUS_CODE", 0);
			
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(strResponse);
			} catch (JSONException e1) {
			}
			if (statusCode == HttpURLConnection.HTTP_OK) {
				onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			} else {
				onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
		}
	};

	// =============================================================================
	// Super Methods
	// =============================================================================
	
	public void onResume() {
		super.onResume();
		// Listens for "GCM_MESSAGE", not the "BROADCAST_GCM_MESSAGE" action used by the
		// Sherlock-based activity.
		HttpActivity.registerAppReceiver(this, mGCMMessageReceiver, new IntentFilter("GCM_MESSAGE"));
		HttpActivity.registerAppReceiver(this, mHttpResponseReceiver, new IntentFilter("BROADCAST_HTTP_RESPONSE"));
	}
	
	public void onPause() {
		// IllegalArgumentException, thrown for a receiver that is not registered, is swallowed.
		try {
			unregisterReceiver(mGCMMessageReceiver);
			unregisterReceiver(mHttpResponseReceiver);
		} catch (IllegalArgumentException e) {
			// ignore if broadcast was not registered
		}
		if (mGCMAlertDialog != null && mGCMAlertDialog.isShowing()) {
			mGCMAlertDialog.dismiss();
		}
		// Unlike the Sherlock-based activity, cleanup runs before super.onPause.
		super.onPause();
	}
	
	// =============================================================================
	// Private Methods
	// =============================================================================
	
	protected boolean handleGCMMessage(Context context, Intent intent) {
		// The logo comes from the stored subapp code, with "NoCode" when none is stored, rather
		// than from a code carried by the push message.
		String code = getSharedPreferences("Prefs", Activity.MODE_PRIVATE).getString("code", "NoCode");
		final View alertView = getLayoutInflater().inflate(R.layout.pushnotificationdialog, null);
		Bitmap bmLogo = ((RalnovioApplication) getApplication()).getLogo(context, code);
		if (bmLogo != null) {
			((ImageView) alertView.findViewById(R.id.logo)).setImageBitmap(bmLogo);
		} else {
	        ((ImageView) alertView.findViewById(R.id.logo)).setImageResource(((RalnovioApplication) getApplication()).getDrawableImage("standard_logo"));
		}
        ((TextView) alertView.findViewById(R.id.apptitle)).setText(intent.getExtras().getString("GCM_APPTITLE"));
        ((TextView) alertView.findViewById(R.id.title)).setText(intent.getExtras().getString("GCM_TITLE"));
        ((TextView) alertView.findViewById(R.id.message)).setText(intent.getExtras().getString("GCM_MESSAGE"));
        
		// Any dialog already showing is dismissed so only the newest message is displayed.
		if (mGCMAlertDialog != null) {
			mGCMAlertDialog.dismiss();
		}
		mGCMAlertDialog = new AlertDialog.Builder(context)
			.setCancelable(false)
			.setView(alertView)
			.setPositiveButton(getString(R.string.message_goto), new DialogInterface.OnClickListener() {
				// The positive button closes this activity instead of opening a new screen.
				public void onClick(DialogInterface dialog, int which) {
					HttpStartFragmentActivity.this.finish();
				}
			  }
			)
			.setNegativeButton(getString(R.string.message_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
    	                dialog.dismiss();
                    }
                  }
            ).create();
		mGCMAlertDialog.show();
		// Always reports the message as handled, so the receiver always sets RESULT_CANCELED.
		return true;
	}

	protected abstract void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent);

	protected abstract void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent);
}
