/*
 * Turns a deep-link URI into a login code and hands it to AppSelectActivity as the "logincode"
 * extra, then finishes.
 */
package com.ralnovio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ParseDeepLinkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri;
		String logincode = "";

		Intent intent = getIntent();
		if (intent != null && intent.getData() != null) {
			uri = intent.getData();

			String sURI = uri.toString();
			sURI = sURI.replace("mijnclub://logincode/", "");
			logincode = sURI.replace("scouting://logincode/", "");
		}

		Intent startintent = new Intent(ParseDeepLinkActivity.this,
				AppSelectActivity.class);
		startintent.putExtra("logincode", logincode);
		startActivity(startintent);

		finish();
	}

}
