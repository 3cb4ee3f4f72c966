/*
 * Abstract GCM service that turns push messages into unread counts and status-bar notifications,
 * and stores the device's registration id. A message is dropped if notifications are switched off,
 * if it has no code, if its code matches no favourite, or if its id equals the previous message's
 * id. A surviving message increments the favourite's unread count and goes out as an ordered
 * broadcast. A receiver that handles it sets RESULT_CANCELED; otherwise the final receiver posts
 * the notification. Registration ids live in the c2dmPref preferences, and each new id is sent to
 * the server along with the code stored in Prefs.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.FavoritesItem;

import fresh.mavie.R;

import java.util.ArrayList;

abstract public class RalnovioGCMIntentService  extends GCMBaseIntentService {

	/**
	 * Only the no-argument constructor passes this to the superclass; getSenderIds reads the
	 * sender id from resources instead.
	 */
	protected static String senderID = "SHOULD BE OVERWRITTEN BY SUBCLASS!";

	/**
	 * Static, and holds just one id, so only back-to-back repeats within the same process are
	 * caught. Example: ids 5, 5 ignores the second, but 5, 6, 5 shows all three.
	 */
	private static int lastMessageId = 0;

	private static String TAG = "GCMIntentService";

	public static String PREFS_KEY = "c2dmPref";
	public static String REGISTRATION_ID = "registrationKey";
	public static String PREV_REGISTRATION_ID = "prevRegistrationKey";
	public static String NOTIFICATIONS_ACTIVE = "notificationsActive";

	public static final String GCM_MESSAGE_ID = "GCM_MESSAGE_ID";
	public static final String GCM_MESSAGE_TITLE = "GCM_MESSAGE_TITLE";
	public static final String GCM_SUBAPP_TITLE = "GCM_APP_TITLE";
	public static final String GCM_MESSAGE_CONTENT = "GCM_MESSAGE_MESSAGE";

	public static final String BROADCAST_GCM_MESSAGE = "BROADCAST_GCM_MESSAGE";


	public RalnovioGCMIntentService() { 
		super(senderID); 
		Log.v(TAG , "GCMIntentService() - senderId: " + senderID);
	}
	public RalnovioGCMIntentService(String senderId) {
		super(senderId);
		Log.d(TAG, "GCMIntentService(String senderId): " + senderId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		Log.i("RalnovioGCMIntentService","SenderId: " + context.getApplicationContext().getResources().getString(R.string.gcm_sender_id));
		// Single sender id taken from the gcm_sender_id string resource.
		String[] ids = {context.getApplicationContext().getResources().getString(R.string.gcm_sender_id)};
		return ids;
	}

	@Override
	protected void onError(Context context, String errorMessage) {
		Log.d(TAG, "onError: " + errorMessage);

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "onRecoverableError: " + errorId);

		// Returning false tells the GCM library not to retry after this error.
		return false;
	}

	public static boolean isNotificationsActive(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		// Defaults to true, so notifications are on until setNotificationsActive turns them off.
		return prefs.getBoolean(NOTIFICATIONS_ACTIVE, true);
	}

	public static void setNotificationsActive(Context context, boolean active) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		// commit() writes synchronously before returning.
		prefs.edit().putBoolean(NOTIFICATIONS_ACTIVE, active).commit();
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage: " + intent);
		Log.d(TAG, "extras: " + intent.getExtras());
		// Checked first, so while notifications are off, messages neither raise unread counts nor
		// reach any receiver.
		if (!isNotificationsActive(context)) {
			return;
		}

		// Messages without a code extra are ignored entirely.
		if (intent.hasExtra("code") ) {

		final String pushedSubAppCode = intent.getStringExtra("code");


		ArrayList<FavoritesItem> fList = ((RalnovioApplication) context.getApplicationContext()).readFavorites();
		if ( fList == null || fList.size() == 0 ){
			return;
		}
		boolean subAppFoundInFavorites = false;
		String subAppTitle = "";
		for (int i = 0; i < fList.size(); i++) {
			// The first favourite with the same code wins, and its name becomes the title shown in
			// the notification.
			if (fList.get(i).getCode().equals(pushedSubAppCode)) {
				subAppFoundInFavorites = true;
				subAppTitle = fList.get(i).getName();
				Log.i("push intentservice", "app title: " + subAppTitle);
				break;
			}
		}

		if (!subAppFoundInFavorites) {
			Log.e("push intentservice", "app not in favorites, so ignore");
			return;
		}
		
		final String fSubAppTitle = subAppTitle;

		final String fPushedMessageTitle = intent.getStringExtra("message");
		final String fPushedMessageContent = intent.getStringExtra("content");
		// The id extra must be present and numeric, because it is parsed with Integer.parseInt.
		final int fPushedMessageId = Integer.parseInt(intent.getStringExtra("id"));

		if (fPushedMessageId == lastMessageId) {
			Log.d("push intentservice","we already received this message, so ignore it now");
			return;
		}
		// Recorded before any other work, so a quick duplicate is dropped even while this one is
		// still being handled.
		lastMessageId = fPushedMessageId;

		Log.i("push intentservice","+1 unread message");
		// The favourite is looked up again by code, its count is incremented, and it is written
		// back through the application.
		FavoritesItem fi = ((RalnovioApplication)getApplication()).getFavoriteByCode(pushedSubAppCode);
		fi.setNumMessages(fi.getNumMessages() + 1);
		((RalnovioApplication)getApplication()).writeFavoritesItem(fi);
		
		
		
		BroadcastReceiver notifyReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent i) {

				// Runs last in the ordered broadcast. Its result starts as RESULT_OK, so the
				// status-bar notification appears only when no earlier receiver changed it to
				// RESULT_CANCELED.
				if (getResultCode() == Activity.RESULT_CANCELED) {
					Log.i("push intentservice","push broadcast was handled, so ignore it here");
				} else {
					Log.i("push intentservice","push broadcast was not handled, so show notification in status bar");
					
					CharSequence notifTickerText = fSubAppTitle +": " + fPushedMessageTitle;
					long notifWhen = System.currentTimeMillis();
					Notification notification = new Notification(R.drawable.status_icon, notifTickerText, notifWhen);
					CharSequence notifContentTitle = notifTickerText;
					CharSequence notifContentText   = fPushedMessageContent;
					
					
					Intent notificationIntent = new Intent(context, Main.class);
					// The notification opens SplashScreen when the use_dashboard flag is set, and
					// Main otherwise.
					if(getResources().getBoolean(R.bool.use_dashboard))
						notificationIntent = new Intent(context, SplashScreen.class);

					Log.v(GCM_MESSAGE_ID,""+fPushedMessageId);
					Log.v(GCM_MESSAGE_TITLE,""+fPushedMessageTitle);
					Log.v(GCM_SUBAPP_TITLE,fSubAppTitle);
					Log.v("subappcode",pushedSubAppCode);
					notificationIntent.putExtra(GCM_MESSAGE_ID,fPushedMessageId);
					notificationIntent.putExtra(GCM_MESSAGE_TITLE,fPushedMessageTitle);
					notificationIntent.putExtra(GCM_SUBAPP_TITLE,fSubAppTitle);
					notificationIntent.putExtra("subappCode",pushedSubAppCode);
	
					// The message id is the request code, so each notification keeps its own
					// PendingIntent and opens the extras of its own message.
					PendingIntent contentIntent = PendingIntent.getActivity(
							context.getApplicationContext(), fPushedMessageId,
							notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					
					notification.setLatestEventInfo(context,
							notifContentTitle, notifContentText,
							contentIntent);
					
					// The notification is removed when tapped, and it alerts only once if it is
					// posted again under the same id.
					notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
					notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
					notification.vibrate = new long[]{100,100,200,500};

					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The message id is also the notification id, so a later message with the same
					// id replaces this entry.
					mNotificationManager.notify(fPushedMessageId, notification);



					
				}
			}
		};
		Intent broadcastIntent = new Intent(BROADCAST_GCM_MESSAGE);
		
		broadcastIntent.putExtra(GCM_MESSAGE_ID,fPushedMessageId);
		broadcastIntent.putExtra(GCM_MESSAGE_TITLE,fPushedMessageTitle);
		broadcastIntent.putExtra(GCM_MESSAGE_CONTENT,fPushedMessageContent);
		broadcastIntent.putExtra(GCM_SUBAPP_TITLE,fSubAppTitle);
		Log.v("testintentcode", pushedSubAppCode);
		broadcastIntent.putExtra("subappCode",pushedSubAppCode);
		Log.i("push intentservice","send push broadcast");
		// Sent with no permission and with notifyReceiver as the final result receiver. RESULT_OK
		// is the initial code that earlier receivers may overwrite.
		context.sendOrderedBroadcast(broadcastIntent, null, notifyReceiver, null, Activity.RESULT_OK, null, null);
		}
	}

	/**
	 * Returns the previous registration id when one is stored, otherwise the current one, or an
	 * empty string if neither exists. Example: after registering A and then B, the previous id is
	 * A, so A is returned.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences gcmPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		String prevRegId = gcmPrefs.getString(PREV_REGISTRATION_ID, "");
		
		if (prevRegId.equals("")) {
			
			prevRegId = gcmPrefs.getString(REGISTRATION_ID, "");
		}

		return prevRegId;
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d(TAG, "onRegistered");
		SharedPreferences gcmPrefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		String prevRegId = gcmPrefs.getString(REGISTRATION_ID, "");
		SharedPreferences.Editor editor = gcmPrefs.edit();

		// The current id is moved to PREV_REGISTRATION_ID before being overwritten, so
		// getRegistrationId can still return the older id.
		if (!prevRegId.equals("")) {
			editor.putString(PREV_REGISTRATION_ID, prevRegId);
		}

		editor.putString(REGISTRATION_ID, regId);
		editor.commit();

		Log.i(TAG, "send regId to Ralnovio server");

		// Sends the new id together with the code stored under "code" in the Prefs preferences, or
		// NoCode when no code has been stored.
		HttpRequestServiceHelper
				.registerDevice(
						(RalnovioApplication) getApplication(),
						getSharedPreferences("Prefs", Context.MODE_PRIVATE)
								.getString("code", "NoCode"), regId);

	}

	@Override
	protected void onUnregistered(Context context, String registration) {
		Log.d(TAG, "onUnRegistered");

	}
}
