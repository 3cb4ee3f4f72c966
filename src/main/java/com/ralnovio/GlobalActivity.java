/*
 * Listens for "GCM_MESSAGE" broadcasts while the activity is in the foreground and shows each one
 * as a modal dialog with a logo, app title, title and message, then clears the app's
 * notifications. The receiver is registered in onCreate and onResume and unregistered in onPause
 * and onDestroy, with mReceiverRegistered tracking whether it is currently registered between
 * those calls.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.http.HttpActivity;

import fresh.mavie.R;

public class GlobalActivity extends Activity {


    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String code = intent.getExtras().getString("GCM_CODE");
            View alertView = getLayoutInflater().inflate(R.layout.pushnotificationdialog, null);

            // When no logo bitmap exists for the code, the standard_logo drawable is shown
            // instead.
            Bitmap bmLogo = ((RalnovioApplication)getApplicationContext()).getLogo(context, code);
            if (bmLogo != null) {
                ((ImageView) alertView.findViewById(R.id.logo)).setImageBitmap(bmLogo);
            } else {
                ((ImageView) alertView.findViewById(R.id.logo)).setImageResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("standard_logo"));
            }

            ((TextView) alertView.findViewById(R.id.apptitle)).setText(intent.getExtras().getString("GCM_APPTITLE"));
            ((TextView) alertView.findViewById(R.id.title)).setText(intent.getExtras().getString("GCM_TITLE"));
            ((TextView) alertView.findViewById(R.id.message)).setText(intent.getExtras().getString("GCM_MESSAGE"));

            AlertDialog ad = null;
            ad = new AlertDialog.Builder(context).create();
            // Back presses and outside taps can't close the dialog; only its single button
            // dismisses it.
            ad.setCancelable(false);
            ad.setView(alertView);

            String buttonText = "Sluit";
            ad.setButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            ad.show();

            NotificationManager notificationManager = (NotificationManager) GlobalActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);

            // cancelAll removes every notification this app has posted, since the message is now
            // shown in the dialog.
            notificationManager.cancelAll();

        }
    };

    private boolean mReceiverRegistered;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerMessageReceiver();

    }

    private void registerMessageReceiver() {
        IntentFilter filter = new IntentFilter("GCM_MESSAGE");
        // Registration happens in both onCreate and onResume; the flag keeps it to one
        // registration before the first onPause.
        if (mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = true;
        HttpActivity.registerAppReceiver(this, mHandleMessageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which is the usual case here because onPause has already removed it.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (IllegalArgumentException e) {

        }
        super.onDestroy();
    }

    public void onPause(){
        // Cleared first so the next onResume registers the receiver again.
        mReceiverRegistered = false;
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (IllegalArgumentException e) {

        }
        super.onPause();
    }

    public void onResume() {
        // Registers before super.onResume so broadcasts are received as soon as the activity is
        // back in the foreground.
        registerMessageReceiver();
        super.onResume();
    }
}
