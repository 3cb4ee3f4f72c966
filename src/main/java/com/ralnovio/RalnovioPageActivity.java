package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.http.HttpSherlockFragmentActivity;
import com.ralnovio.models.AgendaCategory;
import com.ralnovio.models.NewsCategory;
import com.ralnovio.models.Page;
import com.ralnovio.pages.Activiteitenbank;
import com.ralnovio.pages.Agenda;
import com.ralnovio.pages.AgendaDrawer;
import com.ralnovio.pages.Albums;
import com.ralnovio.pages.Contact;
import com.ralnovio.pages.Contractiontimer;
import com.ralnovio.pages.DocumentCategories;
import com.ralnovio.pages.Facebook;
import com.ralnovio.pages.Magazine;
import com.ralnovio.pages.Media;
import com.ralnovio.pages.Menu2;
import com.ralnovio.pages.News;
import com.ralnovio.pages.NewsDrawer;
import com.ralnovio.pages.NotAvailable;
import com.ralnovio.pages.PictureTimeline;
import com.ralnovio.pages.Picturespotlight;
import com.ralnovio.pages.Podcast;
import com.ralnovio.pages.Poll;
import com.ralnovio.pages.Pregnancycalendar;
import com.ralnovio.pages.Reservation;
import com.ralnovio.pages.Shop;
import com.ralnovio.pages.Sponsors;
import com.ralnovio.pages.Teams;
import com.ralnovio.pages.TimeTable;
import com.ralnovio.pages.TwitterTimelines;
import com.ralnovio.pages.Video;
import com.ralnovio.pages.Voucher;
import com.ralnovio.pages.Website;
import com.ralnovio.pages.Ytchannel;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page screen of the dashboard route: hosts the one page tapped on Start (extras "page", the
 * Page as JSON, and "code"), with its sub-screens on a back stack, under an action bar styled from
 * style_content.
 */
public class RalnovioPageActivity extends HttpSherlockFragmentActivity implements
		SubTabFragmentHandler, NewsDrawer.NewsDrawerClickHandler,
		AgendaDrawer.AgendaDrawerClickHandler {

	private static final String TAG = "RalnovioPageActivity";

	/**
	 * Page type to page class, the same mapping as the tabs in Main, plus the picture timeline,
	 * which Main's map lacks.
	 */
	private static final Map<String, Class<?>> PAGE_CLASSES = new HashMap<String, Class<?>>();
	static {
		PAGE_CLASSES.put("news", News.class);
		// The fullest of the twitter pages: timelines, one timeline or a single account.
		PAGE_CLASSES.put("twitter", TwitterTimelines.class);
		PAGE_CLASSES.put("agenda", Agenda.class);
		PAGE_CLASSES.put("media", Media.class);
		PAGE_CLASSES.put("poll", Poll.class);
		PAGE_CLASSES.put("picturespotlight", Picturespotlight.class);
		PAGE_CLASSES.put("picturetimeline", PictureTimeline.class);
		PAGE_CLASSES.put("ytchannel", Ytchannel.class);
		PAGE_CLASSES.put("contact", Contact.class);
		PAGE_CLASSES.put("timetable", TimeTable.class);
		PAGE_CLASSES.put("magazine", Magazine.class);
		PAGE_CLASSES.put("menu", Menu2.class);
		PAGE_CLASSES.put("album", Albums.class);
		PAGE_CLASSES.put("activiteitenbank", Activiteitenbank.class);
		PAGE_CLASSES.put("website", Website.class);
		PAGE_CLASSES.put("facebook", Facebook.class);
		PAGE_CLASSES.put("video", Video.class);
		PAGE_CLASSES.put("reservation", Reservation.class);
		PAGE_CLASSES.put("sponsors", Sponsors.class);
		PAGE_CLASSES.put("teams", Teams.class);
		PAGE_CLASSES.put("pregnancycalendar", Pregnancycalendar.class);
		PAGE_CLASSES.put("contractiontimer", Contractiontimer.class);
		PAGE_CLASSES.put("podcast", Podcast.class);
		PAGE_CLASSES.put("about", com.ralnovio.pages.About.class);
		PAGE_CLASSES.put("search", com.ralnovio.pages.Search.class);
		PAGE_CLASSES.put("voucher", Voucher.class);
		PAGE_CLASSES.put("shop", Shop.class);
		// the documents page, which no page type reached (its request is "documents")
		PAGE_CLASSES.put("documents", DocumentCategories.class);
	}

	private RalnovioApplication mRalnovioApp;
	private String mSubAppCode;
	private Page mPage;
	private MenuItem actionBarItemRefresh;
	private View mRightDrawer;

	/** The page itself, the root of this screen. */
	private Fragment fragment;
	private Fragment mCurSubTabFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRalnovioApp = (RalnovioApplication) getApplicationContext();
		setContentView(R.layout.ralnoviopageactivity);
		mRightDrawer = findViewById(R.id.right_drawer);

		mSubAppCode = getIntent().getStringExtra("code");
		if (mSubAppCode == null) {
			mSubAppCode = getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");
		}
		try {
			mPage = new Page(getIntent().getStringExtra("page"));
		} catch (JSONException e) {
			Log.e(TAG, "no page to show", e);
			finish();
			return;
		}

		setStyle();
		// The title is in place before the page is created: pages such as Teams read it.
		getSupportActionBar().setTitle(mPage.getTitle());

		String fragmentTag = "page_" + mPage.getId();
		// After a recreation the fragment manager has put the page back already.
		fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment == null) {
			Bundle args = new Bundle();
			args.putInt("pageid", mPage.getId());
			args.putString("code", mSubAppCode);
			args.putString("version", "version");
			args.putString("fragmentTag", fragmentTag);
			args.putString("pageType", mPage.getType());
			args.putString("un_fav_agenda_cats", mRalnovioApp.getUnFavoriteAgendaCategoryString());
			Class<?> pageClass = PAGE_CLASSES.get(mPage.getType());
			if (pageClass == null) {
				pageClass = NotAvailable.class;
			}
			fragment = Fragment.instantiate(this, pageClass.getName(), args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.tabcontent, fragment, fragmentTag).commit();
		}
	}

	/**
	 * The action bar, the container and the app-wide paddings and block backgrounds the pages use,
	 * all from style_content, as MessageActivity sets them.
	 */
	private void setStyle() {
		Map<String, String> style = mRalnovioApp.getStyleContent();
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setHomeButtonEnabled(true);
		Drawable backIcon = mRalnovioApp.getDrawableIcon(mSubAppCode, "android_back");
		if (backIcon != null) {
			backIcon.setColorFilter(Color.parseColor(style.get("header_icon_overlay")),
					PorterDuff.Mode.MULTIPLY);
			ab.setIcon(backIcon);
		}
		ab.setBackgroundDrawable(new ColorDrawable(withAlpha(style.get("header_background"),
				style.get("header_background_alpha"))));
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (titleId <= 0) {
			titleId = com.actionbarsherlock.R.id.abs__action_bar_title;
		}
		TextView abTitle = (TextView) findViewById(titleId);
		if (abTitle != null) {
			abTitle.setTextColor(Color.parseColor(style.get("header_title")));
		}

		View container = findViewById(R.id.container);
		container.setBackgroundColor(Color.parseColor(style.get("container_background_color")));
		if (style.containsKey("container_background_image")) {
			Drawable background = mRalnovioApp.getContentBackgroundDrawable(mSubAppCode);
			if (background != null) {
				container.setBackgroundDrawable(background);
			}
		}

		// Paddings are percentages of the screen width, in whole hundredths of it.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int unit = size.x / 100;
		mRalnovioApp.setPadding(unit * mRalnovioApp.getInt("tabcontent_padding_left"),
				unit * mRalnovioApp.getInt("tabcontent_padding_top"),
				unit * mRalnovioApp.getInt("tabcontent_padding_right"),
				unit * mRalnovioApp.getInt("tabcontent_padding_bottom"),
				unit * mRalnovioApp.getInt("tabcontent_padding_between"));

		GradientDrawable block = new GradientDrawable();
		block.setColor(withAlpha(style.get("content_background"), style.get("content_background_alpha")));
		block.setStroke(Integer.parseInt(style.get("content_border_width")),
				Color.parseColor(style.get("content_border")));
		block.setCornerRadius(Utils.dipToPixels(mRalnovioApp,
				Integer.parseInt(style.get("content_corner_radius"))));
		mRalnovioApp.setContentBlockBackground(block);

		GradientDrawable blockSelected = (GradientDrawable) block.getConstantState().newDrawable().mutate();
		blockSelected.setColor(withAlpha(style.get("content_background_selected"),
				style.get("content_background_alpha")));
		// The catch-all state goes last: a StateListDrawable takes the first state that matches.
		StateListDrawable listItem = new StateListDrawable();
		listItem.addState(new int[] { android.R.attr.state_pressed }, blockSelected);
		listItem.addState(new int[] { android.R.attr.state_focused }, blockSelected);
		listItem.addState(new int[] { android.R.attr.state_selected }, blockSelected);
		listItem.addState(new int[] {}, block);
		mRalnovioApp.setListItemBackground(listItem);
	}

	/** "#RRGGBB" with an alpha of "0".."1", e.g. "#336699" and "0.5" give 0x7f336699. */
	private static int withAlpha(String color, String alpha) {
		int rgb = Color.parseColor(color) & 0xffffff;
		return ((int) (Float.parseFloat(alpha) * 255) << 24) | rgb;
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent) {
		HttpResponseHandler handler = getResponseHandler(intent);
		if (handler != null) {
			handler.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse,
			JSONObject jsonResponse, Intent intent) {
		HttpResponseHandler handler = getResponseHandler(intent);
		if (handler != null) {
			handler.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
	}

	/**
	 * A response goes to the open sub-screen when its page id is the response's "pageId", and
	 * otherwise to the page.
	 */
	private HttpResponseHandler getResponseHandler(Intent intent) {
		if (mCurSubTabFragment instanceof HttpFragment
				&& ((HttpFragment) mCurSubTabFragment).getPageId() == intent.getIntExtra("pageId", -1)) {
			return (HttpFragment) mCurSubTabFragment;
		}
		return fragment instanceof HttpResponseHandler ? (HttpResponseHandler) fragment : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.ralnovio_page, menu);
		actionBarItemRefresh = menu.findItem(R.id.action_refresh);
		Drawable refreshIcon = mRalnovioApp.getDrawableIcon(mSubAppCode, "android_refresh");
		if (refreshIcon != null) {
			refreshIcon.setColorFilter(Color.parseColor(mRalnovioApp.getStyleContent().get(
					"header_icon_overlay")), PorterDuff.Mode.MULTIPLY);
			actionBarItemRefresh.setIcon(refreshIcon);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Reloads the open sub-screen, or else the page.
			Fragment current = mCurSubTabFragment != null ? mCurSubTabFragment : fragment;
			if (current instanceof HttpFragment) {
				((HttpFragment) current).loadData();
			}
			return true;
		case R.id.action_settings:
			// The category drawer of News and Agenda.
			mRightDrawer.setVisibility(mRightDrawer.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			// Items of the pages themselves (share, add to calendar) are theirs to handle.
			return super.onOptionsItemSelected(item);
		}
	}

	public MenuItem getActionBarItemRefresh() {
		return actionBarItemRefresh;
	}

	public void setActionBarItemRefresh(MenuItem item) {
		actionBarItemRefresh = item;
	}

	/**
	 * Back closes an open drawer first, then pops one sub-screen; on the page itself it closes
	 * this screen.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		int bsCount = fm.getBackStackEntryCount();
		if (mRightDrawer.getVisibility() == View.VISIBLE) {
			mRightDrawer.setVisibility(View.GONE);
		} else if (bsCount == 0) {
			super.onBackPressed();
		} else {
			fm.popBackStack();
			if (bsCount == 1) {
				// back on the page itself
				mCurSubTabFragment = null;
				getSupportActionBar().setTitle(mPage.getTitle());
			}
		}
	}

	@Override
	public void setSubTabFragment(Fragment subTabFragment) {
		mCurSubTabFragment = subTabFragment;
	}

	/** The action bar's home icon is the back button on every level, so nothing changes here. */
	@Override
	public void setBackButton() {
	}

	/**
	 * Hides the current fragment (found by its tag) and adds the new one above it, on the back
	 * stack, so Back shows the hidden one again as it was.
	 */
	@Override
	public void replaceFragment(Fragment newFragment, String newFragmentTag, String curFragmentTag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		Fragment curFragment = getSupportFragmentManager().findFragmentByTag(curFragmentTag);
		if (curFragment != null) {
			ft.hide(curFragment);
		}
		if (newFragmentTag == null) {
			ft.add(android.R.id.tabcontent, newFragment);
		} else {
			ft.add(android.R.id.tabcontent, newFragment, newFragmentTag);
		}
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void setLastTabFragment(Fragment f) {
		fragment = f;
	}

	@Override
	public Fragment getLastTabFragment() {
		return fragment;
	}

	/** The stored unfavourite categories are written first: News.updateList reads them back. */
	@Override
	public void onNewsCategorySelected(ArrayList<NewsCategory> updatedCategories) {
		mRalnovioApp.writeUnFavoriteNewsCategories(updatedCategories);
		if (fragment instanceof News) {
			((News) fragment).updateList(updatedCategories);
		}
	}

	@Override
	public void onAgendaCategorySelected(ArrayList<AgendaCategory> updatedCategories) {
		mRalnovioApp.writeUnFavoriteAgendaCategories(updatedCategories);
		if (fragment instanceof Agenda) {
			((Agenda) fragment).updateList(updatedCategories);
		}
	}
}
