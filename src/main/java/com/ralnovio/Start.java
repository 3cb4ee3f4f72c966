/*
 * Shows the start screen of a sub-app whose code is stored in the "Prefs" preferences. onCreate
 * reads that sub-app's cached JSON file from internal storage and builds the Page list and style
 * maps from it. It then uses those styles to paint the action bar, background, logo, start message
 * and a paged grid of icons. The page list and the static icons-per-page count are shared with the
 * inner pager adapter, which passes each fragment its position, the whole list and the code. The
 * favourite menu action and the first launch start push registration and server requests through
 * HttpRequestServiceHelper. The success and error callbacks for those requests close the single
 * shared progress dialog and rebuild the menu.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpSherlockFragmentActivity;
import com.ralnovio.models.Page;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Start extends HttpSherlockFragmentActivity {

	/**
	 * Log tag used by registerDeviceForPush.
	 */
	private static final String TAG = "Start";
	
	private RalnovioApplication mRalnovioApp;
	/**
	 * Sub-app code read from preferences, with "NoCode" when no code is stored. It names the JSON
	 * file and is passed to every icon, logo and server call.
	 */
	private String mSubAppCode;
	
	/**
	 * Static, so every instance shares it, and each onCreate overwrites it. It decides how many
	 * icons one pager page holds: 3 (landscape) or 6 (portrait) on small and normal screens, and 6
	 * or 9 on large screens and up.
	 */
	public static int NUM_ICONS_ON_PAGE = 9;
	/**
	 * Filled once in onCreate from the "pages" array. The adapter reads it for its page count and
	 * passes it to each fragment.
	 */
	private ArrayList<Page> pages;
	/**
	 * One dialog shared by the register, login and unregister flows. It is created lazily by
	 * showProgressDialogUnregister and dismissed by the HTTP callbacks and onPause.
	 */
	private ProgressDialog mProgressDialogUnregister;
	
	/**
	 * Holds the activity itself so the anonymous dialog listeners and the adapter can reach it as
	 * a Context.
	 */
	private Context mContext;
	
	ImageLoader mImageLoader;
	private View container;
	private View bottomContainer;
	
	//*********************************************** Start Method
	
	public int getActionBarHeight() {
        // Stays 0 when the theme defines no action bar size.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // From Honeycomb on, the platform attribute is used. Older devices need the
        // ActionBarSherlock attribute of the same name instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
            	// Converts the theme dimension to pixels for this screen's density, so the same dp
            	// size gives more pixels on denser screens.
            	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } else {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
            {
            	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return actionBarHeight;
    }

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// the action bar overlays the content; the container gets a top padding of the action bar height
    	requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    	
    	// The application object holds the styles, icons, favourites and image loader that the
    	// rest of this screen reads.
    	mRalnovioApp = (RalnovioApplication) getApplicationContext();
		mSubAppCode = getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");
    	mImageLoader = mRalnovioApp.getImageLoader();
    	
        mContext = this;

    	// get action bar and initialize
		ActionBar ab = getSupportActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
	    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
	    ab.setHomeButtonEnabled(true);

	    // Icon counts per screen are set first from orientation alone. The large-screen check
	    // below may then raise them.
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	NUM_ICONS_ON_PAGE = 3;
        } else {
        	NUM_ICONS_ON_PAGE = 6;
        }
        // The masked size value is compared numerically, so both LARGE and XLARGE screens take
        // this branch.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            	NUM_ICONS_ON_PAGE = 6;
            } else {
            	NUM_ICONS_ON_PAGE = 9;
            }
        }
		
        // pages for the icon overview
		pages = new ArrayList<Page>();
		JSONObject json = null;
    	// The file name comes from the code. For example, code "abc" gives the files directory
    	// plus "/abc_json.data".
    	File file = new File(this.getFilesDir()+"/"+mSubAppCode+"_json.data");
    	try {
    		FileInputStream fis = new FileInputStream(file);
    		Writer writer = new StringWriter();
	    	char[] buffer = new char[1024];
	        Reader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
	        int n;
	        // Copies the stream in chunks of up to 1024 characters until read returns -1 at the
	        // end of the file.
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Parsing starts only after the whole file has been read into the writer. A file that
			// can't be read or parsed hands over to SplashScreen below; a page that fails to parse
			// leaves pages partly filled, and style_start may then be unset for the lookups below.
			json = new JSONObject(writer.toString());
			JSONArray jsonArray = json.getJSONArray("pages");
			for (int i=0; i < jsonArray.length(); i++){
				JSONObject page = jsonArray.getJSONObject(i);
				pages.add(new Page(page.getInt("pageid"), page.getString("title"), page.getString("iconurl"), page.getString("type"), page.getString("iconbackgroundurl")));
			}
			// The two style objects are stored on the application, and all the colour lookups
			// below depend on them. A JSON error thrown earlier leaves them unset.
			mRalnovioApp.setStyleStart(json.getJSONObject("style_start"));
			mRalnovioApp.setStyleContent(json.getJSONObject("style_content"));
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		// super.onCreate runs only after the file has been read, so the check below can leave
		// before any content view is set.
		super.onCreate(savedInstanceState);
		// Without the app's file (its app left the favourites, or none was chosen) SplashScreen
		// logs in again with the stored code.
		if (json == null) {
			startActivity(new Intent(this, SplashScreen.class));
			finish();
			return;
		}
        // This runs after requestWindowFeature at the top, as the overlay feature must be
        // requested before the content view is set.
        setContentView(fresh.mavie.R.layout.start);
        
		// apply Style to action bar objects retrieved from json
    	Drawable homeIcon = new BitmapDrawable(this.getResources(), mRalnovioApp.getIcon(mSubAppCode, "home"));
    	Bitmap bitmap = ((BitmapDrawable)homeIcon).getBitmap();
    	Drawable bitmapDrawable = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bitmap, getActionBarHeight(), getActionBarHeight(), true));
    	// MULTIPLY tints the white parts of the icon with header_icon_overlay, while transparent
    	// pixels stay transparent.
    	homeIcon.setColorFilter(Color.parseColor((String) mRalnovioApp.getStyleStart().get("header_icon_overlay")), android.graphics.PorterDuff.Mode.MULTIPLY);
    	// Builds without a home screen get a transparent icon and lose the home/up action. The
    	// menu code hides the favourite item for the same reason.
    	if(!getResources().getBoolean(fresh.mavie.R.bool.has_home_screen)){
    		ab.setIcon(fresh.mavie.R.color.transparent);
	    	ab.setHomeButtonEnabled(false);
	    	ab.setDisplayHomeAsUpEnabled(false);
    	} else {
    		ab.setIcon(homeIcon);
    	}
	    StringBuilder sb = new StringBuilder();
	    // Turns the 0..1 alpha string into two hex digits. For example, "0.5" gives 255 × 0.5 =
	    // 127.5, cast to 127, which is "7f". "0.02" gives 5, which is "5" and is padded to "05"
	    // below.
	    sb.append(Integer.toHexString((int) (255 * Float.parseFloat((String) mRalnovioApp.getStyleStart().get("header_background_alpha")))));
	    if (sb.length() < 2) {
	        sb.insert(0, '0');
	    } 
	    String hex = sb.toString();
	    // Prefixes the alpha to the colour with its "#" stripped. For example, "7f" and "#336699"
	    // give "#7f336699", which Color.parseColor reads as ARGB.
	    ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"+hex+((String) mRalnovioApp.getStyleStart().get("header_background")).replace("#", ""))));
		
		// container setup
	    container  = findViewById(fresh.mavie.R.id.container);
        // A sub-app with a background image but no stored bitmap leaves the container with its
        // layout background.
        if(mRalnovioApp.getStyleStart().containsKey("background_image")){
        	Bitmap bmBackground = mRalnovioApp.getBackground(mSubAppCode);
        	BackgroundBitmapDrawable mBBD = new BackgroundBitmapDrawable(getResources(), bmBackground);
        	if(bmBackground != null){
        		container.setBackgroundDrawable(mBBD);
        	}
        } else {
        	container.setBackgroundColor(Color.parseColor((String) mRalnovioApp.getStyleStart().get("background_color")));
        }
        
        // The real action bar height is known only after the first layout pass. The listener
        // removes itself so that the padding is set once and not on every later layout.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Before Jelly Bean, only the older removeGlobalOnLayoutListener name exists.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				container.setPadding(0,getSupportActionBar().getHeight(),0,0);
			}
		});
        
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
    	int windowContainerHeight;
    	
		// Display.getSize was added in API 13 (HONEYCOMB_MR2). Older devices need the deprecated
		// getHeight.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			windowContainerHeight = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			windowContainerHeight = size.y;
		}
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(fresh.mavie.R.id.logo_container).getLayoutParams();
        // The logo area takes a quarter of the screen height. For example, a 1280 px tall display
        // gives a logo container 320 px high.
        params.height = (int) (windowContainerHeight * 0.25);
        findViewById(fresh.mavie.R.id.logo_container).setLayoutParams(params);
        
		// set logo, falling back to the standard logo from the drawable folder
		ImageView ivLogo = ((ImageView) findViewById(fresh.mavie.R.id.logo));
		// A null bitmap falls back to the bundled "standard_logo" drawable.
		Bitmap bmLogo = mRalnovioApp.getLogo(mSubAppCode);
		if(bmLogo != null){
			ivLogo.setImageBitmap(bmLogo);
		} else {
			ivLogo.setImageResource(mRalnovioApp.getDrawableImage("standard_logo"));
		}

		// cool fadein effect for logo
		Animation fadeInLogo = AnimationUtils.loadAnimation(this, fresh.mavie.R.anim.fadein);
        // Start animation
        ivLogo.startAnimation(fadeInLogo);

        // Viewpager and Indicator setup - Add pages to adapter
        ViewPager mPager = (ViewPager) findViewById(fresh.mavie.R.id.pager);
        ViewPagerAdapter mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(fresh.mavie.R.id.cindicator);
        mIndicator.setViewPager(mPager);
        
        // hide indicator if there is only one page
        if(pages.size() <= NUM_ICONS_ON_PAGE){
        	mIndicator.setVisibility(View.GONE);
        }
        // apply style to indicator
		mIndicator.setFillColor(Color.parseColor((String) mRalnovioApp.getStyleStart().get("circle_indicator")));
		mIndicator.setStrokeColor(Color.parseColor((String) mRalnovioApp.getStyleStart().get("circle_indicator")));

		// Message Container
		LinearLayout mMessageContainer = (LinearLayout) findViewById(fresh.mavie.R.id.message_container);
		TextView mMessage = (TextView) findViewById(fresh.mavie.R.id.message);
		View mMessageBorderTop = findViewById(fresh.mavie.R.id.message_border_top);
		View mMessageBorderBottom = findViewById(fresh.mavie.R.id.message_border_bottom);
		// if there is a message in the JSON object we show the message area with all settings from it+Style
		if((json != null) && (json.has("start_message"))){
	        try {
				String startMessage = json.getString("start_message");
		        if(!startMessage.equals("")){

		    		StringBuilder sbMessageBackground = new StringBuilder();
		    		sbMessageBackground.append(Integer.toHexString((int) (255 * Float.parseFloat((String) mRalnovioApp.getStyleStart().get("message_background_alpha")))));
		    	    if (sbMessageBackground.length() < 2) {
		    	        sbMessageBackground.insert(0, '0');
		    	    } 
		    	    // The hex variable is reused here. It now holds the message background alpha
		    	    // in place of the header alpha, and next it takes the border alpha.
		    	    hex = sbMessageBackground.toString();
		    	    GradientDrawable backgroundDrawable = new GradientDrawable();
		    	    backgroundDrawable.setColor(Color.parseColor("#"+hex+((String) mRalnovioApp.getStyleStart().get("message_background")).replace("#", "")));
				    
		    	    StringBuilder sbMessageBorder = new StringBuilder();
		    		sbMessageBorder.append(Integer.toHexString((int) (255 * Float.parseFloat((String) mRalnovioApp.getStyleStart().get("message_border_alpha")))));
		    	    if (sbMessageBorder.length() < 2) {
		    	        sbMessageBorder.insert(0, '0');
		    	    } 
		    	    hex = sbMessageBorder.toString();
					ViewGroup.LayoutParams borderParams = mMessageBorderTop.getLayoutParams();
					// The border width string is read as a pixel height. The same LayoutParams
					// object is given to both the top and the bottom border.
					borderParams.height = Integer.parseInt((String) mRalnovioApp.getStyleStart().get("message_border_width"));
					mMessageBorderTop.setBackgroundColor(Color.parseColor("#"+hex+((String) mRalnovioApp.getStyleStart().get("message_border_color")).replace("#", "")));
					mMessageBorderTop.setLayoutParams(borderParams);
					mMessageBorderBottom.setBackgroundColor(Color.parseColor("#"+hex+((String) mRalnovioApp.getStyleStart().get("message_border_color")).replace("#", "")));
					mMessageBorderBottom.setLayoutParams(borderParams);
					
		    	    mMessage.setText(startMessage);
					mMessage.setTextColor(Color.parseColor((String) mRalnovioApp.getStyleStart().get("message_text_color")));
					mMessageContainer.setBackgroundDrawable(backgroundDrawable);
					mMessageContainer.setVisibility(View.VISIBLE);
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

		// wenn es initial gestartet wird und favorite, dann register for push
		if(savedInstanceState == null && mRalnovioApp.getFavoriteByCode(mSubAppCode) != null){
			registerDeviceForPush(false);
		}

		//If there is only one page, start Page Activity right away
		if(pages.size() == 1){
			try {
				// start page activity
				Intent i = new Intent(Start.this, RalnovioPageActivity.class);
				i.putExtra("page", pages.get(0).toJsonString());
				i.putExtra("code", mSubAppCode);
				startActivity(i);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
        // When a login or unregister request is still running, for example after the activity was
        // recreated, the progress dialog is shown again.
        if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP")){
        	showProgressDialogUnregister();
        } else if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_UNREGISTER")){
        	showProgressDialogUnregister();
        }
        
        Intent intent = getIntent();
        // A push-message id, set in the launching intent or by onNewIntent, opens MessageActivity
        // with that id. The id defaults to 0.
        if (intent.hasExtra("GCM_MESSAGE_ID")) {
	        Log.i("start","show message");
		    Intent messageIntent = new Intent(this, MessageActivity.class);
	        messageIntent.putExtra("GCM_MESSAGE_ID",intent.getIntExtra("GCM_MESSAGE_ID", 0));
	        startActivity(messageIntent);
	        // The extra is removed so the message does not open again on the next resume.
	        intent.removeExtra("GCM_MESSAGE_ID");
        }        

    };
    
    /**
	 * Keeps the new intent so that onResume() handles its extras.
	 */
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);		
		setIntent(intent);
		Log.i("start","new intent");
	}
    
    @Override
    public void onPause() {
    	super.onPause();

    	// Closes the dialog while the activity is paused. onResume shows it again if the request
    	// is still running.
    	if(mProgressDialogUnregister != null && mProgressDialogUnregister.isShowing())
    		mProgressDialogUnregister.dismiss();
    }

    
	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
    	// After an unregister or login finishes, the menu is rebuilt so that onCreateOptionsMenu
    	// picks the favourite icon for the new favourite state.
    	if (requestAction.equals("ACTION_UNREGISTER") || requestAction.equals("ACTION_LOGINTO_SUBAPP")){
    		if(mProgressDialogUnregister != null){
    			mProgressDialogUnregister.dismiss();
    		}
    		invalidateOptionsMenu();
    	}
    	
    	if (requestAction.equals("ACTION_REGISTER")){
			// A register request made to add a favourite carries this extra. Its success triggers
			// the sub-app login, and the progress dialog stays open until that login reports back.
			if (intent.getBooleanExtra("EXTRA_KEY_ADD_TO_FAVORITES", false)) {
		    	// Request SubApp info and add to Database and App List
		    	HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubAppCode, false, 0, true);
			}
    	}
    }
    
    @Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
    	// The dialog is closed on every request that showed it. A failed register request closes
    	// it only when it was part of adding a favourite, since only that path opened the dialog.
    	if (requestAction.equals("ACTION_UNREGISTER") || requestAction.equals("ACTION_LOGINTO_SUBAPP")
    			|| (requestAction.equals("ACTION_REGISTER") && intent.getBooleanExtra("EXTRA_KEY_ADD_TO_FAVORITES", false))){
    		if(mProgressDialogUnregister != null){
    			mProgressDialogUnregister.dismiss();
    		}
    	}
    }
    
    //********************************************* ActionBar

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(fresh.mavie.R.menu.start, menu);
		MenuItem favorites = menu.findItem(fresh.mavie.R.id.action_favorite);
		Drawable drawableFavorites;
		// The highlighted icon marks a sub-app already in the favourites. Both icons are tinted
		// with header_icon_overlay like the home icon.
		if(mRalnovioApp.getFavoriteByCode(mSubAppCode) != null){
			drawableFavorites = mRalnovioApp.getDrawableIcon(mSubAppCode, "android_favorites_highlighted");
		} else {
			drawableFavorites = mRalnovioApp.getDrawableIcon(mSubAppCode, "android_favorites");
		}
		Log.v("stylestart", ""+mRalnovioApp.getStyleStart().size());
		drawableFavorites.setColorFilter(Color.parseColor((String) mRalnovioApp.getStyleStart().get("header_icon_overlay")), android.graphics.PorterDuff.Mode.MULTIPLY);
		favorites.setIcon(drawableFavorites);
		if(!getResources().getBoolean(fresh.mavie.R.bool.has_home_screen)){
			favorites.setVisible(false);
		}
		
		MenuItem messages = menu.findItem(fresh.mavie.R.id.action_messages);
		Drawable drawableMessages = mRalnovioApp.getDrawableIcon(mSubAppCode, "android_messages");
		drawableMessages.setColorFilter(Color.parseColor((String) mRalnovioApp.getStyleStart().get("header_icon_overlay")), android.graphics.PorterDuff.Mode.MULTIPLY);
		messages.setIcon(drawableMessages);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case fresh.mavie.R.id.action_messages:
			Intent i = new Intent(Start.this, MessageActivity.class);
			startActivity(i);
			break;
		case fresh.mavie.R.id.action_favorite:
			toggleFavorite();
			break;
		case android.R.id.home:
			// When the screen was not opened from the app list, home starts AppSelectActivity and
			// finishes this screen. Otherwise it simply goes back. Every item, handled or not,
			// returns true.
			if(!getIntent().getBooleanExtra("came_from_app_select_activity", false)){
		    	Intent homeIntent = new Intent(Start.this, AppSelectActivity.class);
		    	startActivity(homeIntent);
		    	finish();
			} else {
				onBackPressed();
			}
			break;
		}

		return true;
	}


	private void toggleFavorite(){
		
		// For a favourite, confirming the dialog sends an unregister request with the current GCM
		// registration id. For a non-favourite, confirming it runs push registration with adding
		// enabled. Neither dialog can be cancelled, and "no" does nothing.
		if (mRalnovioApp.getFavoriteByCode(mSubAppCode) != null) {
			AlertDialog dialog = new AlertDialog.Builder(Start.this).create();
			
			dialog.setTitle(getResources().getString(fresh.mavie.R.string.delete_from_favorites_dialog_title));
			dialog.setMessage(getResources().getString(fresh.mavie.R.string.delete_from_favorites_dialog_msg));
			dialog.setCancelable(false);

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(fresh.mavie.R.string.leftmenu_delete_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonId) {
					// Request unregister of device
					showProgressDialogUnregister();
					HttpRequestServiceHelper.unregisterDevice(mRalnovioApp, mSubAppCode, GCMRegistrar.getRegistrationId(mContext), mSubAppCode);
				}
				});
			
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(fresh.mavie.R.string.leftmenu_delete_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonId) {
				}
			});
			
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.show();
			
		} else {

			AlertDialog dialog = new AlertDialog.Builder(Start.this).create();
			
			dialog.setTitle(getResources().getString(fresh.mavie.R.string.add_to_favorites_dialog_title));
			dialog.setMessage(getResources().getString(fresh.mavie.R.string.add_to_favorites_dialog_msg));
			dialog.setCancelable(false);

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(fresh.mavie.R.string.leftmenu_delete_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonId) {
					// Register device on the Ralnovio service
					showProgressDialogUnregister();
				    // check if is already registered with GCM else register for GCM first and add to favorites afterwards
					registerDeviceForPush(true);
				}
			});
			
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(fresh.mavie.R.string.leftmenu_delete_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonId) {
				}
			});
			
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.show();
		}
		
	}
	
	@Override
	public MenuItem getActionBarItemRefresh(){
		// Returns null for the refresh item that the base activity asks for.
		return null;
	};
	
	private void showProgressDialogUnregister() {
		// Created once as an indeterminate dialog that can't be cancelled. Later calls show the
		// same instance again.
		if(mProgressDialogUnregister == null){
			mProgressDialogUnregister = ProgressDialog.show(Start.this, getString(fresh.mavie.R.string.search_get_app), getString(fresh.mavie.R.string.login_label_checkingcode), true, false);
		} else {
			mProgressDialogUnregister.show();
		}
	}
	
	private void registerDeviceForPush(boolean addToFavorites){
		
		try{
			// GCMRegistrar throws from these checks on devices or manifests that can't use GCM.
			// The empty catch then sends control on to the favourite step below.
			GCMRegistrar.checkDevice(this);
		    GCMRegistrar.checkManifest(this);
			String regId = GCMRegistrar.getRegistrationId(this);
		    Log.i(TAG,"regId: "+regId);
		    // An existing registration id is sent to the server together with the favourite flag.
		    // onHttpResponseSuccess later checks that flag and runs the login.
		    if (! regId.equals("")){
		    	// if yes send regId to Ralnovio
		    	Log.i(TAG,"send regId to Ralnovio server");
		    	HttpRequestServiceHelper.registerDevice(mRalnovioApp, mSubAppCode, regId, addToFavorites);
		    	return;
		    } else {
	    		// if no register for GCM
	    		Log.i(TAG,"register for GCM");
	    		// With no id yet, GCM registration starts here. In that case the favourite is
	    		// added directly by the login call below, without waiting for a registration id.
	    		GCMRegistrar.register(getApplicationContext(), mRalnovioApp.getString(fresh.mavie.R.string.gcm_sender_id));
		    }
		} catch (Exception e){
		}
    	if(addToFavorites){
	    	HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubAppCode, false, 0, true);
    	}
	}
	
	/**
	 * Each pager page is a StartFragment built from a Bundle. The Bundle holds the page position,
	 * the full Serializable page list and the sub-app code.
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// we get the number of pages to create by the number of icons on the page
			return (int) Math.ceil((double)pages.size() / NUM_ICONS_ON_PAGE);
		}
		
		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes the ViewPager rebuild every fragment when the data set changes,
		    // instead of keeping the old ones.
		    return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int pagerPosition) {
			Bundle tmpArgs = new Bundle();
			tmpArgs.putInt("position", pagerPosition);
			tmpArgs.putSerializable("pages", pages);
			tmpArgs.putString("code", mSubAppCode);
			// Fragment.instantiate creates the fragment by class name and attaches the Bundle as
			// its arguments.
			return Fragment.instantiate(mContext, StartFragment.class.getName(), tmpArgs);
		}

	}// end of viewpageradapter

}
