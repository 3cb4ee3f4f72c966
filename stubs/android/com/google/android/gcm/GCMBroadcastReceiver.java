/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which is not served: the
 * receiver the manifest declares. It hands each GCM intent (REGISTRATION, or RECEIVE with the
 * message's data as string extras) to the app's <package>.GCMIntentService, as GCM's does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// No wake lock is held, unlike GCM's.
		context.startService(serviceIntent);
	}
}
