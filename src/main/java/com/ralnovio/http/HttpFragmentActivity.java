package com.ralnovio.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract Class that allows you to listen to the finish of an async http request
 * and obtain a response if it succeeded.
 */
abstract public class HttpFragmentActivity extends SlidingFragmentActivity {

	@Override
	public void onResume() {
		super.onResume();
		// Only a resumed activity receives responses; broadcasts that arrive while paused are
		// lost.
		HttpActivity.registerAppReceiver(this, mHttpResponseReceiver, new IntentFilter(HttpRequestService.BROADCAST_HTTP_RESPONSE));
	}

	@Override
	public void onPause() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is ignored here.
			unregisterReceiver(mHttpResponseReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onPause();
	}

	/**
	 * Override this method to receive the parsed response
	 * 
	 * If you override this in your Activity make sure to check if the
	 * code matches the current sub-app
	 * 
	 * @param jsonResponse
	 *            Will be null if the data isn't correctly formatted
	 */
	abstract protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent broadcastIntent);

	abstract protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent broadcastIntent);

	private final BroadcastReceiver mHttpResponseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When request is a Loginto request, the code doesn't necessarily have to match the current code
			Log.i("httpfragmentactivity", "broadcast received");
			String requestAction = intent.getStringExtra("broadcastAction");
			// Login responses skip the sub-app check because they may switch the current code.
			if (!requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
				String curCode = getSharedPreferences("Prefs", MODE_PRIVATE).getString("code", null);
				if (curCode != null) {
					String requestedCode = intent.getStringExtra("subappCode");
					// A response tagged with another sub-app's code is dropped; untagged
					// responses, or no stored current code, always pass.
					if (requestedCode != null && !requestedCode.equals(curCode)) {
						Log.i("httpactivity", "not ok");
						return;
					}
				}
			} // end check for subapp

			final String requestIdentifier = intent.getStringExtra("REQUEST_IDENTIFIER");
			// A missing body reads as "", which fails JSON parsing and leaves jsonResponse null.
			final String strResponse = getSharedPreferences(HttpRequestService.PREFS_NAME, MODE_PRIVATE).getString(
				requestIdentifier + HttpRequestService.RESPONSE, "");
			final int statusCode = intent.getIntExtra(HttpRequestService.STATUS_CODE, 0);
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(strResponse);
			} catch (JSONException e) {
			}
			// Only status 200 counts as success; any other code, including 0, goes to the error
			// callback.
			if (statusCode == 200) {
				Log.i("httpfragmentactivity", "statusCode == 200");
				onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			} else {
				Log.i("httpfragmentactivity", "statusCode == " + statusCode);
				onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
		}
	};
}
