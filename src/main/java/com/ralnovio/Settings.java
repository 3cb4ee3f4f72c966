/*
 * Builds the settings screen from the application's theme values. The background colour or image,
 * the header, the logo and the button styling all come from RalnovioApplication lookups by key.
 * The logo is chosen from the subapp code stored in the "Prefs" preferences, and the standard
 * drawable is used when no logo is found. The visible buttons close the screen with result 678,
 * show a placeholder toast, or open About, and the back container also closes the screen. All the
 * work happens once in onCreate.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fresh.mavie.R;

public class Settings extends GlobalActivity{
	/**
	 * Holds this activity so the anonymous click listeners below can use it as the Context for
	 * toasts and intents.
	 */
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		context = this;
		
		// The background is either a flat colour or a drawable, chosen by the has_background_image
		// flag; the two are exclusive.
		if (!((RalnovioApplication) getApplicationContext()).getBool("has_background_image")){
			((LinearLayout) findViewById(R.id.settings_background)).setBackgroundColor(((RalnovioApplication) getApplicationContext()).getColor("background_color"));
		}else{
			((LinearLayout) findViewById(R.id.settings_background)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("background"));
		}
		
		((LinearLayout) findViewById(R.id.header_background)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("header_background"));
		
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    	// "NoCode" marks that no subapp is stored; it is still passed to getLogo, and a null
    	// result falls back to the standard logo.
    	String code = prefs.getString("code", "NoCode");
		Bitmap bmLogo = ((RalnovioApplication) getApplicationContext()).getLogo(context, code);
    	
		ImageView logo = (ImageView) findViewById(R.id.logo);
		if (bmLogo!=null){
			logo.setImageBitmap(bmLogo);
		}else{
			logo.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("standard_logo"));
		}
		
		if (((RalnovioApplication) getApplicationContext()).getBool("double_logo_bottom_padding")){
			// Converts dp to pixels and adds 0.5 so the int cast rounds, e.g. at density 1.5, 5dp
			// gives 8px and 70dp gives 105px. Only the bottom and the sides get padding; the top
			// stays 0.
			int dpTopBottom = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
			int dpLeftRight = (int) (70 * getResources().getDisplayMetrics().density + 0.5);
			((ImageView) findViewById(R.id.logo)).setPadding(dpLeftRight, 0, dpLeftRight, dpTopBottom);
		}
		
		Typeface titleFont = ((RalnovioApplication) getApplicationContext()).getTitleFont();
		
		Button logout = (Button) findViewById(R.id.logout);
		logout.setVisibility(View.GONE);
		if (((RalnovioApplication) getApplicationContext()).getGlobalBool("fixed_code")){
			logout.setVisibility(View.GONE);
		}else{
			logout.setTextColor(((RalnovioApplication) getApplicationContext()).getColor("poll_button_text_color"));
			logout.setTypeface(titleFont);
			logout.setTextSize(((RalnovioApplication) context.getApplicationContext()).getInt("title_size"));
			logout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View vv){
					// When this screen is hosted inside a parent activity, the result is set on
					// the parent instead, since that is the activity whose result its caller
					// receives; 678 is the code the caller sees after finish.
					if (getParent()==null){
						Settings.this.setResult(678);
					}else{
						Settings.this.getParent().setResult(678);
					}
					finish();
				}
			});
			logout.setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("button_background"));
		}
		
		// Messages, about and logout share the same text colour, title font, title size and button
		// background.
		Button messages = (Button) findViewById(R.id.messages);
		messages.setTextColor(((RalnovioApplication) getApplicationContext()).getColor("poll_button_text_color"));
		messages.setTypeface(titleFont);
		messages.setTextSize(((RalnovioApplication) context.getApplicationContext()).getInt("title_size"));
		messages.setOnClickListener(new View.OnClickListener(){
			public void onClick(View vv){
				Toast.makeText(context, "Settings.java r.132: show messages", Toast.LENGTH_SHORT).show();
			}
		});
		messages.setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("button_background"));
		
		Button about = (Button) findViewById(R.id.about);
		about.setTextColor(((RalnovioApplication) getApplicationContext()).getColor("poll_button_text_color"));
		about.setTypeface(titleFont);
		about.setTextSize(((RalnovioApplication) context.getApplicationContext()).getInt("title_size"));
		about.setOnClickListener(new View.OnClickListener(){
			public void onClick(View vv){
				Intent intent = new Intent(context, About.class);
				startActivity(intent);
			}
		});
		about.setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("button_background"));
		
		Button preferences = (Button) findViewById(R.id.preferences);
		preferences.setVisibility(View.GONE);

		
		// The whole back container is the tap target, not just the back icon, and tapping it
		// closes the screen without setting a result.
		RelativeLayout backcontainer = (RelativeLayout) findViewById(R.id.backcontainer);
		backcontainer.setOnClickListener(new View.OnClickListener(){
			public void onClick(View vv){
				finish();
			}	
		});
		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("back"));
		
		// The settings icon is given its image but stays hidden on this screen, as the preferences
		// button above does.
		ImageView settings = (ImageView) findViewById(R.id.settings);
		settings.setVisibility(View.GONE);
		settings.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("settings"));
	}
}
