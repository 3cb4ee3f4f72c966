/*
 * Shows a spinning loader and a logo, then either logs into a known subapp or, after a minimum
 * delay, moves on to the selection, login or search screen. onCreate reads or seeds the stored
 * subapp code and themes the screen. onResume starts the work, and a subapp code passed by a push
 * notification intent takes priority over the stored one. Login requests go through
 * HttpRequestServiceHelper, and the reply arrives in onHttpResponseSuccess or onHttpResponseError,
 * which open Start or Main on success and AppSelectActivity when the subapp is unavailable. With
 * no connection, a reusable retry dialog is shown; other errors show the response text and
 * continue.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen; logs into the stored subapp or moves on to the next screen
 */
public class SplashScreen extends HttpActivity{
	
	/**
	 * The application instance is cast once in onCreate and reused for every theme and config
	 * lookup.
	 */
	private RalnovioApplication mRalnovioApp;
	
	private ImageView mIvLoader;
	private ImageView mIvLogo;
	
	/**
	 * Read in onCreate. "NoCode" means no code is stored, which sends onResume down the
	 * wait-and-continue path instead of logging in.
	 */
	private String mSubappCode;
	
	/**
	 * Built on the first no-connection error and reused on later ones, so at most one instance
	 * exists.
	 */
	AlertDialog mNoConnectionAlertDialog; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        
        mRalnovioApp = (RalnovioApplication) getApplicationContext();
        
    	SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    	
    	// With a fixed code configured, the preference is seeded only when nothing is stored yet,
    	// so an existing code is never overwritten. commit writes synchronously, so the read just
    	// below sees the new value.
    	if(mRalnovioApp.getGlobalBool("fixed_code") && prefs.getString("code", "NoCode").equals("NoCode")){
    		prefs.edit().putString("code", mRalnovioApp.getCommonString("fixed_code_string")).commit();
    	}
    	
    	mSubappCode = prefs.getString("code", "NoCode");
    	
        //Loader:
    	Log.v("subappcode2", mSubappCode);
    	mIvLoader = (ImageView) findViewById(R.id.loader);
		mIvLoader.setImageResource(mRalnovioApp.getCommonImage("loader"));
		
		Display display = getWindowManager().getDefaultDisplay();
		int displayHeight = display.getHeight();
		//Spin one turn in 1.2 seconds, fade in, repeat indefinitely
		RotateAnimation rotation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1200);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setRepeatCount(Animation.INFINITE);
		// Passing false lets each child keep its own interpolator, so the rotation stays linear
		// while the fade-in keeps its own timing.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
		animationSet.addAnimation(rotation);
		mIvLoader.startAnimation(animationSet);
        
		// The subapp-specific splash background is used only when a code is known and the standard
		// background is not forced; otherwise the common image is used.
		if(!mSubappCode.equals("NoCode") && !mRalnovioApp.getGlobalBool("splashscreen_standard_background")){
			//Background:
			Bitmap bmBackground = BitmapFactory.decodeResource(getResources(), mRalnovioApp.getDrawableImage("background_splashscreen"));
			BackgroundBitmapDrawable mBBD = new BackgroundBitmapDrawable(getResources(), bmBackground);
			findViewById(R.id.splashscreen_background).setBackgroundDrawable(mBBD);
		}else{
			Bitmap bmBackground = BitmapFactory.decodeResource(getResources(), mRalnovioApp.getCommonImage("background_splashscreen"));
			BackgroundBitmapDrawable mBBD = new BackgroundBitmapDrawable(getResources(), bmBackground);
			findViewById(R.id.splashscreen_background).setBackgroundDrawable(mBBD);
		}
		
		//Logo:
		mIvLogo = (ImageView) findViewById(R.id.logo);
		if(mRalnovioApp.getGlobalBool("splashscreen_standard_logo")){
			// A resource id of 0 means there is no common standard logo, so the view is hidden
			// instead of being given that id.
			if(mRalnovioApp.getCommonImage("standard_logo") == 0){
				mIvLogo.setVisibility(View.GONE);
			}else{
				mIvLogo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));				
			}
		}else{
			Bitmap bmLogo = mRalnovioApp.getLogo(this, mSubappCode);
			if(bmLogo != null){
				mIvLogo.setImageBitmap(bmLogo);
			}else{
				mIvLogo.setImageResource(mRalnovioApp.getDrawableImage("standard_logo"));
			}
		}
		// The top padding is a percentage of the display height. Multiplying before dividing keeps
		// integer precision, e.g. 20 percent of 1920px gives 20*1920/100 = 384px. The sides get
		// 20dp and the bottom 25dp, each converted to pixels.
		mIvLogo.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), mRalnovioApp.getGlobalInt("search_input_top_margin_percentage") * displayHeight/100, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
		// Caps the logo at half the display height, e.g. 960px on a 1920px display.
		mIvLogo.setMaxHeight((int)(displayHeight*0.5));
		
    }

    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	//If the app was opened by clicking on a Push-Notification:
    	Intent intent = getIntent();
    	// A notification launch carries both extras; its subapp code takes priority over the
    	// stored one, and the message id is passed along with it.
    	if(intent.hasExtra("GCM_MESSAGE_ID") && intent.hasExtra("subappCode")){
    		Log.v("intent", intent.getExtras().toString());
    		Log.v("test1", "test1");
    		// onResume runs again after every pause, so this check skips starting a login while
    		// the helper reports one already in progress.
    		if(!HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP"))
    		{
    			Log.v("test2", "test2");
    			Log.v("test3", intent.getStringExtra("subappCode"));

    			// The last argument is true only when the has_home_screen resource is false.
    			HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, intent.getStringExtra("subappCode"), true, intent.getIntExtra("GCM_MESSAGE_ID", 0), (getResources().getBoolean(R.bool.has_home_screen)?false:true));
    		}
    		
    	}else{
	    	//If we know which main code we're working
	    	//Otherwise, we need to wait the user choose a subapp
        	if(!mSubappCode.equals("NoCode") && !mRalnovioApp.getGlobalBool("keep_search_screen")){
        		if(!HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP")){
                	HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubappCode, false, 0, (getResources().getBoolean(R.bool.has_home_screen)?false:true));
        		}
        	}else{
            	// Reached when no code is stored or the search screen must be kept: the task waits
            	// the minimum loading time, then continues without logging in.
            	new WaitSplashTask().execute();
        	}
    	}
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	
    	// Dismissing on pause keeps the dialog from outliving the activity's window; the next
    	// no-connection error shows it again.
    	if(mNoConnectionAlertDialog != null && mNoConnectionAlertDialog.isShowing()){
    		mNoConnectionAlertDialog.dismiss();
    	}
    }
    
    /**
     * Runs Thread.sleep off the UI thread so the spinner keeps animating, and onPostExecute then
     * navigates on the UI thread. An interrupt only prints the trace, and the navigation still
     * happens.
     */
    private class WaitSplashTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(Constants.minLoadingTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}
    	
    	protected void onPostExecute(Void voi){
    		continueToNextActivity();
    	}
    }
    
    private void continueToNextActivity(){
        // Dashboard mode defaults to false when the key is missing.
        if(mRalnovioApp.getGlobalBool("use_dashboard", false)){
        	// One fade-out object drives both the loader and the logo. fillAfter keeps both
        	// invisible once it ends, and its end callback opens AppSelectActivity and finishes
        	// this screen.
        	Animation fadeOut = new AlphaAnimation(1, 0);
    		fadeOut.setDuration(1500);
    		fadeOut.setFillAfter(true);
    		mIvLoader.startAnimation(fadeOut);
    		fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					Intent intent = new Intent(SplashScreen.this, AppSelectActivity.class);
					intent.putExtra("startedAfterSplashscreen",true);
					intent.putExtra("continue", false);
					startActivity(intent);
					overridePendingTransition(R.anim.appear, R.anim.disappear);
					finish();
				}
			});
			mIvLogo.startAnimation(fadeOut);
        }else{
		    // The next screen is picked by boolean resources in priority order: the login screen,
		    // then extended search, then plain search.
		    if(getResources().getBoolean(R.bool.login_screen)){
		    	Intent intent = new Intent(SplashScreen.this, Login.class);
				intent.putExtra("startedAfterSplashscreen",true);
				intent.putExtra("continue", false);
				startActivity(intent);
		    }else if(getResources().getBoolean(R.bool.extended_search)){
		    	Intent i;
				i = new Intent(SplashScreen.this, ExtendedSearch.class);
				i.putExtra("startedAfterSplashscreen",true);
				startActivity(i);
		    }else{
		    	Intent i;
				i = new Intent(SplashScreen.this, Search.class);
				i.putExtra("startedAfterSplashscreen",true);
				startActivity(i);
		    }

			overridePendingTransition(R.anim.appear, R.anim.disappear);
			finish();
        }
    }
    
    @Override
    protected void onHttpResponseSuccess(String requestAction, String     strResponse,    JSONObject  jsonResponse, Intent requestData) {
    	try {
    	// Only login responses are handled; any other action is ignored.
    	if(requestAction.equals("ACTION_LOGINTO_SUBAPP")){
    		// getBoolean throws JSONException if "available" is missing; that is caught below, and
    		// the splash screen stays open with no navigation.
    		if(jsonResponse.getBoolean("available"))
    		{
		    	Intent i;
				if(mRalnovioApp.getGlobalBool("use_dashboard", false)){
					i = new Intent(SplashScreen.this, Start.class);
				}else{
					i = new Intent(SplashScreen.this, Main.class);
				}
				// The extras of the original login request are forwarded to the next screen.
				// CLEAR_TOP reuses an existing instance of that screen in the task by clearing the
				// activities above it.
				i.putExtras(requestData.getExtras());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
    		}
    		else
    		{
    	        Intent intent = new Intent(SplashScreen.this, AppSelectActivity.class);
    	    	intent.putExtra("startedAfterSplashscreen",true);
    	    	intent.putExtra("continue", false);
    			startActivity(intent);
    			overridePendingTransition(R.anim.appear, R.anim.disappear);
    			finish();
    		}
    	}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onHttpResponseError(String            requestAction, int     statusCode, String      strResponse,    JSONObject  jsonResponse, Intent requestData) {
    	// A status code of 0 is handled as no connection; any other code is treated as a server
    	// reply.
    	if (statusCode == 0)
    	{
    		if (mNoConnectionAlertDialog == null)
    		{
    			// The dialog cannot be cancelled, so the user must pick either close, which
    			// finishes the splash screen, or retry.
    			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
    				.setCancelable(false)
    				.setTitle(getString(R.string.no_connection_title))
    				.setMessage(getString(R.string.no_connection_message))
    				.setNegativeButton(getString(R.string.message_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							d.dismiss();
							SplashScreen.this.finish();
						}
					})
    				.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							d.dismiss();
							Intent intent = getIntent();
							// Retry repeats whichever login onResume chose, but always passes
							// false as the last argument.
							if(intent.hasExtra("GCM_MESSAGE_ID") && intent.hasExtra("subappCode")){
								HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, intent.getStringExtra("subappCode"), true, intent.getIntExtra("GCM_MESSAGE_ID", 0), false);
							}else{
								HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubappCode, false, 0, false);
							}
						}
					});
    			mNoConnectionAlertDialog = dialogBuilder.create();
    		}
			mNoConnectionAlertDialog.show();
    	}
    	else
    	{
    		// Shows the raw response text, then navigates as though no subapp had been stored.
    		Toast.makeText(this, strResponse, Toast.LENGTH_LONG).show();
    		continueToNextActivity();
    	}
    }
}
