/*
 * Hosts one content fragment in android.R.id.tabcontent and styles the action bar and shared
 * drawables from the application's style map. onCreate reads the sub-app code from preferences,
 * themes the window, and stores paddings and block backgrounds on RalnovioApplication for the
 * fragments. It then adds either the message category list or, when launched with a GCM_MESSAGE_ID
 * extra, a single message. Fragments push replacements through replaceFragment onto the back
 * stack, which onBackPressed pops. HTTP results arrive here and go to the current sub-tab fragment
 * when its page id matches the request, otherwise to the root fragment.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.http.HttpSherlockFragmentActivity;
import com.ralnovio.pages.Message;
import com.ralnovio.pages.MessageCategories;

import fresh.mavie.R;

import org.json.JSONObject;

public class MessageActivity extends HttpSherlockFragmentActivity implements SubTabFragmentHandler {

	private final static String TAG = "MessageActivity";

	private MenuItem actionBarItemRefresh;
	private View container;

	RalnovioApplication mRalnovioApp;

	/**
	 * Root fragment added or reattached in init; it receives every HTTP error and any success that
	 * no sub-tab claims.
	 */
	Fragment fragment;
	String mSubAppCode;
	/**
	 * Set by fragments through setSubTabFragment; it is the first target for refresh and for
	 * responses whose pageId matches its own.
	 */
	private Fragment mCurSubTabFragment;

	public Fragment getLastTabFragment() {
		return fragment;
	}

	public void setLastTabFragment(Fragment f) {
		fragment = f;
	}

	@Override
	public void setSubTabFragment(Fragment fragment) {
		mCurSubTabFragment = fragment;
	}		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because window features cannot be
		// requested once content is added. Overlay mode draws content under the action bar, which
		// the layout listener below offsets.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		mRalnovioApp = (RalnovioApplication) getApplicationContext();

		setContentView(R.layout.messageactivity);

		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		// The code selects icons and background images from the application; "NoCode" is used when
		// the preference was never saved.
		mSubAppCode = getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code",
				"NoCode");

		ActionBar ab = getSupportActionBar();

		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setHomeButtonEnabled(true);

		// The tint multiplies the icon's pixels by header_icon_overlay, so a white icon takes
		// exactly the overlay color.
		Drawable backIcon = mRalnovioApp.getDrawableIcon(mSubAppCode,
				"android_back");
		backIcon
				.setColorFilter(
						Color.parseColor((String) mRalnovioApp.getStyleContent()
								.get("header_icon_overlay")),
						PorterDuff.Mode.MULTIPLY);
		ab.setIcon(backIcon);

		container = findViewById(R.id.container);
		// The action bar height is only known after layout, so this waits for the first layout
		// pass. It unregisters itself so the padding is applied once, then pads the container top
		// so content starts below the overlaid bar.
		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Before Jelly Bean only the older method name exists for removing the
						// listener.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							container
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							container.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
						container
								.setPadding(0,
										getSupportActionBar().getHeight(), 0, 0);
					}
				});

		container.setBackgroundColor(Color.parseColor((String) mRalnovioApp
				.getStyleContent().get("container_background_color")));

		// The image replaces the flat color only when the style declares an image and the
		// application returns a bitmap for this code.
		if (mRalnovioApp.getStyleContent().containsKey(
				"container_background_image")) {

			Bitmap bmBackground = mRalnovioApp.getBackground(mSubAppCode);
			BackgroundBitmapDrawable mbbd = new BackgroundBitmapDrawable(
					getResources(), bmBackground);

			if (bmBackground != null) {
				container.setBackgroundDrawable(mbbd);
			}
		}

		StringBuilder sb = new StringBuilder();
		// The alpha fraction becomes two hex digits prefixed to the header color. For example 0.5
		// × 255 = 127.5, cast to 127, gives "7f", so "#336699" becomes "#7f336699". A value of
		// 0.02 gives 5, written "5" and padded to "05", so parseColor sees eight digits.
		sb.append(Integer.toHexString((int) (Float.parseFloat((String) mRalnovioApp
				.getStyleContent().get("header_background_alpha")) * 255)));
		if (sb.length() < 2) {
			sb.insert(0, '0'); // pad with leading zero if needed
		}
		String abAlpha = sb.toString();
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"
				+ abAlpha
				+ ((String) mRalnovioApp.getStyleContent().get("header_background"))
						.replace("#", ""))));

		// Action Bar Title
		int titleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");
		// getIdentifier returns 0 when the platform has no action_bar_title id, so
		// ActionBarSherlock's own title id is used instead. If neither view exists, the title
		// color is left unchanged.
		if (titleId <= 0) {
			titleId = com.actionbarsherlock.R.id.abs__action_bar_title;
		}

		TextView abTitle = (TextView) findViewById(titleId);
		if (abTitle != null) {
			abTitle.setTextColor(Color.parseColor((String) mRalnovioApp
					.getStyleContent().get("header_title")));
		}
		
		int deviceWidth;
		Display display = getWindowManager().getDefaultDisplay();
		
		// Display.getSize exists only from Honeycomb MR2, so older versions read the width
		// directly.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			deviceWidth = display.getWidth(); 
			int deviceHeight = display.getHeight();
		} 
		else {
	

			Point size = new Point();
			display.getSize(size);
			deviceWidth = size.x;
			int deviceHeight = size.y;
		}	
		
		// Each padding is a percentage of screen width, but the division runs first and truncates.
		// For example, a 720 px screen with tabcontent_padding_left 3 gives 720/100 = 7, times 3 =
		// 21 px.
		mRalnovioApp.setPadding(deviceWidth/100 * (mRalnovioApp.getInt("tabcontent_padding_left")), 
							 deviceWidth/100 * (mRalnovioApp.getInt("tabcontent_padding_top")), 
							 deviceWidth/100 * (mRalnovioApp.getInt("tabcontent_padding_right")), 
							 deviceWidth/100 * (mRalnovioApp.getInt("tabcontent_padding_bottom")), 
							 deviceWidth/100 * (mRalnovioApp.getInt("tabcontent_padding_between")) );

		
		//--Block background
		GradientDrawable mGDRegular = new GradientDrawable();	
		
		StringBuilder sbContentAlpha = new StringBuilder();
		// Uses the same hex alpha scheme as the header, applied to content_background. Border
		// width and corner radius are parsed as integers, so a value such as "1.5" throws
		// NumberFormatException.
		sbContentAlpha.append(Integer.toHexString((int) ( Float.parseFloat(
				(String) mRalnovioApp.getStyleContent().get("content_background_alpha"))* 255)));
		if (sbContentAlpha.length() < 2) {
			sbContentAlpha.insert(0, '0'); // pad with leading zero if needed
		}
		String contentAlpha = sbContentAlpha.toString();

		mGDRegular.setColor(Color.parseColor("#" + 
										contentAlpha + 
										((String) mRalnovioApp.getStyleContent().get("content_background")).replace(
		    										"#", "")));
		mGDRegular.setStroke(Integer.parseInt( (String)mRalnovioApp.getStyleContent().get("content_border_width") ), 
							 Color.parseColor( (String)mRalnovioApp.getStyleContent().get("content_border") ));
		
		mGDRegular.setCornerRadius( Integer.parseInt( (String)mRalnovioApp.getStyleContent().get("content_corner_radius") ) );
		mRalnovioApp.setContentBlockBackground(mGDRegular);
		
		//--Selected Block background
		StringBuilder sbBlockHighlightAlpha = new StringBuilder();
		// Reads the same content_background_alpha key, so the highlighted block differs from the
		// regular one only in base color.
		sbBlockHighlightAlpha.append(Integer.toHexString((int) ( Float.parseFloat(
				(String) mRalnovioApp.getStyleContent().get("content_background_alpha"))* 255)));
		if (sbBlockHighlightAlpha.length() < 2) {
			sbBlockHighlightAlpha.insert(0, '0'); // pad with leading zero if needed
		}
		String blockHighlightAlpha = sbBlockHighlightAlpha.toString();
		
		// Copying through the constant state and mutating keeps the recolor from reaching
		// mGDRegular. The copy keeps the regular border stroke.
		GradientDrawable mGDHighlight = (GradientDrawable)mGDRegular.getConstantState().newDrawable().mutate();
		
		mGDHighlight.setColor( Color.parseColor("#" + 
										blockHighlightAlpha + 
										((String) mRalnovioApp.getStyleContent().get("content_background_selected")).replace(
											"#", "")) );
		
		mGDHighlight.setCornerRadius( Utils.dipToPixels( mRalnovioApp, 
									  Integer.parseInt( (String)mRalnovioApp.getStyleContent().get("content_corner_radius") )) );
		
		// A StateListDrawable uses the first state set that matches. The empty set matches
		// everything, so it must stay last or the highlight never shows.
		StateListDrawable listColor = new StateListDrawable();
		listColor.addState(new int[] { android.R.attr.state_pressed }, mGDHighlight);
		listColor.addState(new int[] { android.R.attr.state_focused }, mGDHighlight);
		listColor.addState(new int[] { android.R.attr.state_selected }, mGDHighlight);
		listColor.addState(new int[] {}, mGDRegular);
		
		mRalnovioApp.setListItemBackground( listColor );
		
		ab.setTitle(R.string.messages_title);

		String fragmentTag = "tabTag";
		// Create the tab's fragment
		Bundle tmpArgs = new Bundle();
		tmpArgs.putString("code", mSubAppCode);
		tmpArgs.putString("version", "version");
		tmpArgs.putString("fragmentTag", fragmentTag);
		// The category list is the default root page.
		String className = MessageCategories.class.getName();
		
		// display message with messageId given in intent
		Intent intent = getIntent();
		// A notification launch opens that message instead. Removing the extra from the activity's
		// intent means later getIntent reads no longer see it.
		if (intent.hasExtra("GCM_MESSAGE_ID")) {
			Log.i("messageactivity", "show message");
			tmpArgs.putInt("messageId", intent.getIntExtra("GCM_MESSAGE_ID", 0));
			className = Message.class.getName();
			intent.removeExtra("GCM_MESSAGE_ID");
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// After recreation the fragment manager restores the tagged fragment, so it is reattached
		// rather than added twice. In that case className and tmpArgs go unused.
		fragment = getSupportFragmentManager()
				.findFragmentByTag(fragmentTag);
		if (fragment == null) {
			fragment = Fragment.instantiate(this,
					className, tmpArgs);
			ft.add(android.R.id.tabcontent, fragment, fragmentTag);
		} else {
			ft.attach(fragment);
		}
		ft.commit();
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (mCurSubTabFragment == null) {
			Log.i(TAG, "cursubtab == null!");
		}
		// The sub-tab wins only when the response intent's pageId (default -1) equals its page id.
		// Otherwise the root fragment, which must implement HttpResponseHandler, gets the
		// response.
		if (mCurSubTabFragment != null && mCurSubTabFragment instanceof HttpFragment) {
			Log.i(TAG, "cursubtab? " + ((HttpFragment) mCurSubTabFragment).getPageId() + " == " + intent.getIntExtra("pageId", -1));
			if (((HttpFragment) mCurSubTabFragment).getPageId() == intent.getIntExtra("pageId", -1))	{
				((HttpFragment) mCurSubTabFragment).onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
				return;
			}
		}
		((HttpResponseHandler) fragment).onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);

	}
	
	/**
	 * Errors skip the sub-tab check and always go to the root fragment.
	 */
	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {		
		((HttpResponseHandler) fragment).onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
	}
	
	@Override
	public void onBackPressed() {
		Log.i(TAG, "back pressed");
		// With no back stack entries the default back behavior applies. With exactly one, the pop
		// returns to the root page, so the messages title is restored.
		int bsCount = getSupportFragmentManager().getBackStackEntryCount();
		if (bsCount == 0) {
			super.onBackPressed();
		} else {
			getSupportFragmentManager().popBackStack();
			if (bsCount == 1) {
				getSupportActionBar().setTitle(getResources().getString(R.string.messages_title));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// mRalnovioApp is set in onCreate, which runs before the menu is created; the refresh icon
		// is tinted the same way as the back icon.
		getSupportMenuInflater().inflate(R.menu.ralnovio_page, menu);

		actionBarItemRefresh = menu.findItem(R.id.action_refresh);
		Drawable refreshIcon = mRalnovioApp.getDrawableIcon(mSubAppCode,
				"android_refresh");
		refreshIcon
				.setColorFilter(
						Color.parseColor((String) mRalnovioApp.getStyleContent()
								.get("header_icon_overlay")),
						PorterDuff.Mode.MULTIPLY);
		actionBarItemRefresh.setIcon(refreshIcon);

		return super.onCreateOptionsMenu(menu);
	}
	
	public MenuItem getActionBarItemRefresh() {
		return actionBarItemRefresh;
	}

	@Override
	public void setBackButton() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Common action bar items:
		switch (item.getItemId()) {
		// If a sub-tab is set, only it is refreshed, and nothing loads when it is not an
		// HttpFragment. The root fragment is used only when no sub-tab is set.
		case R.id.action_refresh:
			if (mCurSubTabFragment != null) {
				if (	mCurSubTabFragment instanceof HttpFragment)
					((HttpFragment)mCurSubTabFragment).loadData();
			} else {
				// Get current tab content page.
				Fragment f = getLastTabFragment();
				if (f != null && f instanceof HttpFragment)
					((HttpFragment) f).loadData();
			}
			handled = true;
			break;

		// The home button is enabled without the up arrow and acts like back, popping one page or
		// closing the activity.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void replaceFragment(Fragment newFragment, String newFragmentTag,
			String curFragmentTag) {

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// The same slide pair serves enter, exit, pop enter and pop exit.
		int in = android.R.anim.slide_in_left;
		int out = android.R.anim.slide_out_right;
		ft.setCustomAnimations(in, out, in, out);

		if (newFragmentTag == null) {
			ft.replace(android.R.id.tabcontent, newFragment);
		} else {
			ft.replace(android.R.id.tabcontent, newFragment, newFragmentTag);
		}
		// Every replacement goes on the back stack, which onBackPressed counts to decide between
		// popping and closing.
		ft.addToBackStack(null);
		ft.commit();
	}

}
