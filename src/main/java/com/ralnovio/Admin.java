/*
 * Admin screen, themed like the other screens from values held by the application object, with the
 * logo chosen by the code stored in "Prefs". The back control shows the menu icon and acts as
 * logout: it clears the stored cookie header, shows a toast and closes the activity. On creation a
 * test login is started through HttpRequestServiceHelper for the stored code; results come back
 * through the two response callbacks overridden from HttpActivity, whose bodies are empty here.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import org.json.JSONObject;

/**
 * This activity is shown when you are logged in as an Admin.
 */
public class Admin extends HttpActivity {
	
	/**
	 * Application object, cached once so the logout handler and logo lookup can reach it.
	 */
	private RalnovioApplication mRalnovioApp;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin);

		this.mRalnovioApp = ((RalnovioApplication)getApplicationContext());
		
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// "NoCode" is the value when nothing has been stored under "code".
		String mSubAppCode = prefs.getString("code", "NoCode");

		//Retrieve variables and set Background and Logo
		findViewById(R.id.header_background).setBackgroundResource(
				((RalnovioApplication)getApplicationContext()).getDrawableImage("header_background"));
		
		// A boolean theme flag chooses between a colour and a drawable for the root content view.
		if(!((RalnovioApplication)getApplicationContext()).getBool("has_background_image")) {
			findViewById(android.R.id.content).setBackgroundColor(((RalnovioApplication)getApplicationContext()).getColor("background_color"));
		} else {
			findViewById(android.R.id.content).setBackgroundResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("background"));
		}
		
		((ImageView)findViewById(R.id.settings)).setVisibility(View.GONE);
		
		//Clicking the 'Back' arrow also means Logging out
		RelativeLayout mRlBackcontainer = (RelativeLayout) findViewById(R.id.backcontainer);
		ImageView mIvBack = (ImageView) findViewById(R.id.back);
		// The back container keeps the menu icon, while a tap on it logs out.
		mIvBack.setImageResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("menu"));
		mRlBackcontainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Clearing the cookie header drops the admin session before the toast is shown and
				// the activity is closed.
				Admin.this.mRalnovioApp.setCookieHeader(null);
				// The toast uses the application context, which outlives this activity as it
				// finishes.
				Context context = Admin.this.mRalnovioApp;
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, R.string.admin_logged_out, duration);
				toast.show();
				Admin.this.finish();
			}
		});
	
	    // Uses the getLogo overload that takes only the code; a null result falls back to the
	    // standard logo.
	    Bitmap bmLogo = mRalnovioApp.getLogo(mSubAppCode);
	    if(bmLogo != null) {
			((ImageView)findViewById(R.id.logo)).setImageBitmap(bmLogo);
		} else {
			((ImageView)findViewById(R.id.logo)).setImageResource(mRalnovioApp.getDrawableImage("standard_logo"));
		}
		
		if(mRalnovioApp.getBool("double_logo_bottom_padding")) {
			//takes 5 dp, you need to convert dp to pixel
			int paddingBotom = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
			int paddingLeftRight = (int) (70 * getResources().getDisplayMetrics().density + 0.5);

			((ImageView) findViewById(R.id.logo)).setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBotom);
		}
		
        //Hide unnecessary Text Views and Layouts
		((TextView) findViewById(R.id.tv_messages_badge)).setVisibility(View.GONE);
		
		/* Test the login of this sub app */
		HttpRequestServiceHelper.testLogin(
				(RalnovioApplication) this.getApplication(),
				getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"),
				1000,
				"test", "test"
				);
	}

	/**
	 * Called when an HTTP request succeeds; the body is empty, so a successful test login changes
	 * nothing on this screen.
	 */
	@Override
	protected void onHttpResponseSuccess(String requestAction,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		
	}

	/**
	 * Called when an HTTP request fails; the body is empty, so a failed test login is not shown to
	 * the user either.
	 */
	@Override
	protected void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		
	}
}
