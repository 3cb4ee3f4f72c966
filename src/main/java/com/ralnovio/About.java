/*
 * Builds the about screen from theme values held by the application object: a background colour or
 * image, header image, logo, text and link colours and a back icon. The logo is looked up by the
 * code saved in the "Prefs" preferences, and a standard drawable is used when no bitmap comes
 * back. The about text is parsed as HTML and then linkified, and tapping the back container closes
 * the activity.
 */
package com.ralnovio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fresh.mavie.R;

public class About extends GlobalActivity {
	/**
	 * The activity itself, passed to getLogo.
	 */
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
    context = this;
    
	// A boolean theme flag chooses between a plain background colour and a background drawable.
	if(!((RalnovioApplication)getApplicationContext()).getBool("has_background_image")) {
		((LinearLayout)findViewById(R.id.settings_background)).setBackgroundColor(((RalnovioApplication)getApplicationContext()).getColor("background_color"));
	} else {
		((LinearLayout)findViewById(R.id.settings_background)).setBackgroundResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("background"));
	}
	
	((LinearLayout)findViewById(R.id.header_background)).setBackgroundResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("header_background"));
	
    SharedPreferences prefs = getSharedPreferences(
			"Prefs", 0);
    // "NoCode" is the value when no code has been stored, and it is still passed to getLogo.
    String code = prefs.getString("code", "NoCode");
    
    Bitmap bmLogo = ((RalnovioApplication)getApplicationContext()).getLogo(context, code);
    ImageView logo = (ImageView)findViewById(R.id.logo);
    // A null bitmap falls back to the standard logo drawable.
    if(bmLogo != null) {
    	logo.setImageBitmap(bmLogo);
    } else {
    	logo.setImageResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("standard_logo"));
	}

	if(((RalnovioApplication)getApplicationContext()).getBool("double_logo_bottom_padding")) {
	    //takes 5 dp, you need to convert dp to pixel
	    int paddingBotom = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
	    int paddingLeftRight = (int) (70 * getResources().getDisplayMetrics().density + 0.5);
	    ((ImageView) findViewById(R.id.logo)).setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBotom);
	}
    
    ((TextView)findViewById(R.id.abouttext)).setText(Html.fromHtml(getString(R.string.about_text)));
    ((TextView)findViewById(R.id.abouttext)).setTextColor(((RalnovioApplication)getApplicationContext()).getColor("regular_text_color"));
    ((TextView)findViewById(R.id.abouttext)).setLinkTextColor(((RalnovioApplication)getApplicationContext()).getColor("selected_color"));
    // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
    // text tappable, in the link colour set above.
    Linkify.addLinks((TextView)findViewById(R.id.abouttext), Linkify.ALL);
    
    ImageView back = (ImageView) findViewById(R.id.back);
	back.setImageResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("back"));
	
	RelativeLayout backcontainer = (RelativeLayout) findViewById(R.id.backcontainer);
	// The whole back container is the tap target, not only the icon, and a tap just finishes the
	// activity.
	backcontainer.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v) {
			About.this.finish();
		}
	});
    
	((ImageView)findViewById(R.id.settings)).setVisibility(View.GONE);
    
	}
}
