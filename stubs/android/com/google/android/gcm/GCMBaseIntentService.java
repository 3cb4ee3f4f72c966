/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which is not served: the
 * IntentService the app's GCMIntentService extends. It reads the intents GCMBroadcastReceiver
 * passes on and calls onRegistered, onError or onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		mSenderIds = senderIds;
	}

	/** The sender ids given to the constructor. */
	protected String[] getSenderIds(Context context) {
		if (mSenderIds == null) {
			throw new IllegalStateException("sender id not set on constructor");
		}
		return mSenderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/** Returns true to have a failed registration tried again; nothing retries here. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	/** Called when the device is unregistered; this stand-in never unregisters it. */
	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else {
				// Every registration error comes here, even SERVICE_NOT_AVAILABLE, which the GCM
				// library passes to onRecoverableError instead.
				onError(context, intent.getStringExtra("error"));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
