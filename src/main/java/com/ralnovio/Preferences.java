/*
 * Shows a preference screen loaded in onCreate from the R.layout.preferences resource through
 * addPreferencesFromResource.
 */
package com.ralnovio;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import fresh.mavie.R;

public class Preferences extends PreferenceActivity {
	
	Context context;


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		addPreferencesFromResource(R.layout.preferences);
		
	}
	

   
}
