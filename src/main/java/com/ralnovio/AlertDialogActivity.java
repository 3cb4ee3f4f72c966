/*
 * Fetches the latest message for an app code with an HTTPS POST in a background task, then shows
 * it in a dialog that cannot be cancelled, with the logo, app title, title and message. The
 * starting intent must carry "code" and "apptitle" extras. A progress dialog stays up during the
 * fetch, and onDestroy cancels the task and dismisses it. When no title was parsed (for a non-200
 * status or a JSON error), the activity finishes without a dialog; each caught failure also shows
 * a toast through showError.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fresh.mavie.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertDialogActivity extends Activity {

	Context context;
	ProgressDialog pd;
	/**
	 * Stays "" unless a 200 response is parsed; onPostExecute checks it to choose between showing
	 * the dialog and finishing.
	 */
	String title = "";
	String message = "";
	String code = "";
	String apptitle = "";
	LoadViewTask viewTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent intent = getIntent();
		// getExtras() is dereferenced directly, so the intent must include extras.
		code = intent.getExtras().getString("code");
		apptitle = intent.getExtras().getString("apptitle");
		
		// Called before any content is set, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Not cancellable, so it stays until onPostExecute or onDestroy dismisses it.
		pd = ProgressDialog.show(this,"Informatie ophalen", "Bezig met ophalen van het bericht", true, false);
		// The activity is passed as a parameter, but doInBackground works on the outer fields
		// directly.
		viewTask = new LoadViewTask();
		viewTask.execute(this);
	}

	@Override
	protected void onDestroy() {
		if (viewTask != null) {
			// cancel(false) does not interrupt a running doInBackground, but AsyncTask then calls
			// onCancelled instead of onPostExecute, so no dialog is built for a destroyed
			// activity.
			viewTask.cancel(false);
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Can be called from the background thread; the toast is posted to the UI thread.
	 */
	public void showError() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				Context context = AlertDialogActivity.this.context;
				CharSequence text = "Oeps, er is iets fout gegaan bij het ophalen van het bericht.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
			
		});
	}
	
	private class LoadViewTask extends AsyncTask<AlertDialogActivity, Integer, Void>
	{
		@Override
		protected void onPostExecute(Void unused) {
			// Runs on the UI thread after doInBackground, so the title and message it wrote are
			// visible here.
			pd.dismiss();
			if(title.equals("")) {
				AlertDialogActivity.this.finish();
			} else {
				View alertView = getLayoutInflater().inflate(R.layout.pushnotificationdialog, null);

				Bitmap bmLogo = ((RalnovioApplication)getApplicationContext()).getLogo(context, code);
				if(bmLogo != null) {
					((ImageView)alertView.findViewById(R.id.logo)).setImageBitmap(bmLogo);
				} else {
					((ImageView)alertView.findViewById(R.id.logo)).setImageResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("standard_logo"));
				}
				
				((TextView)alertView.findViewById(R.id.apptitle)).setText(apptitle);
				((TextView)alertView.findViewById(R.id.title)).setText(title);
				((TextView)alertView.findViewById(R.id.message)).setText(message);
				
				AlertDialog ad = new AlertDialog.Builder(context).create();
				ad.setCancelable(false); // This blocks the 'BACK' button
				ad.setView(alertView);
				// Both the button and a cancel end the activity along with the dialog, so no empty
				// activity stays behind.
				ad.setButton("Sluit", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				    	AlertDialogActivity.this.finish();
				    }
				});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					  public void onCancel(DialogInterface dialog) {
				    	AlertDialogActivity.this.finish();
					  }
				});
				// Any key event finishes the activity; true is returned only for the first press
				// of the search key, which consumes it.
				ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						AlertDialogActivity.this.finish();
						return (keyCode == KeyEvent.KEYCODE_SEARCH &&
							    event.getRepeatCount() == 0);
					}
				});
				ad.show();
			}
		}
		@Override
		protected Void doInBackground(AlertDialogActivity... params) {
			HttpsURLConnection con = null;
			try {
				// The endpoint is a base URL from resources with the code and a version parameter
				// appended in the query string.
				con = (HttpsURLConnection) new URL(context.getResources().getString(R.string.appfunctions) + "latestmessage?code=" + code + "&v=1").openConnection();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				showError();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				showError();

			} catch (IOException e) {
				e.printStackTrace();
				showError();

			}
			
			try {
				// A ProtocolException is reported through the toast, and the setup below
				// continues.
				con.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
				showError();

			}
			
			//add request header
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Language", "nl-NL");
			con.setRequestProperty("Connection", "close");
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);
			
			//Make request
			try {
				con.connect();
			} catch (IOException e) {
				e.printStackTrace();
				showError();

			}
			
			try {
				// The output stream is opened and closed without writing, so the POST body is
				// empty and all parameters travel in the query string.
				PrintWriter out = new PrintWriter(con.getOutputStream());		
				out.close();			
			} catch (IOException e) {
				e.printStackTrace();
				showError();

			}
			
			try {
				// Reading the response code makes the request complete; the value itself is not
				// checked.
				con.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
				showError();

			}
			


			String response = "";
			Scanner inStream = null;
			
			//Get Response data
			try {
				inStream = new Scanner(con.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
				showError();

			}
			
			if(inStream != null) {
			
				// Lines are joined without separators, which is harmless for JSON.
				while(inStream.hasNextLine())
					response+=(inStream.nextLine());
				
				inStream.close();
			} else {
				showError();
			}
			
			con.disconnect();
			
			
			try {
				Log.v("response", response);
				JSONObject json = new JSONObject(response);
				// Expects {"statuscode":200,"message":{"title":...,"content":...}}; any other
				// status leaves title empty, so onPostExecute finishes the activity.
				if(json.getInt("statuscode") == 200) {
					Log.v("test3", "test3");
					JSONObject tmp = json.getJSONObject("message");
					message = tmp.getString("content");
					title = tmp.getString("title");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showError();

			}
			return null;
		}
    }
}
