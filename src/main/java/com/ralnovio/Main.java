/*
 * Runs a tabbed browser for one sub-app. It reads the sub-app code from preferences and parses
 * that sub-app's cached pages JSON. It builds one tab per supported page type, plus a hidden
 * trailing dummy tab, and each tab creates its fragment class only when first selected. Sub-pages
 * pushed by fragments go onto the support back stack and are tracked in mCurSubTabFragment, which
 * back handling and HTTP routing both consult. HTTP results are dispatched by request action to
 * the left or right sliding menu, the current sub-page, or the tab whose page id matches the
 * intent's "pageId" extra. Push broadcasts show a dialog that can jump to the messages screen,
 * logging into another sub-app first when the pushed code differs.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpFragmentActivity;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.Page;
import com.ralnovio.pages.Activiteitenbank;
import com.ralnovio.pages.Agenda;
import com.ralnovio.pages.Albums;
import com.ralnovio.pages.Contact;
import com.ralnovio.pages.Facebook;
import com.ralnovio.pages.Magazine;
import com.ralnovio.pages.Media;
import com.ralnovio.pages.Menu2;
import com.ralnovio.pages.Message;
import com.ralnovio.pages.MessageCategories;
import com.ralnovio.pages.Messages;
import com.ralnovio.pages.News;
import com.ralnovio.pages.NotAvailable;
import com.ralnovio.pages.Picturespotlight;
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
import com.slidingmenu.lib.SlidingMenu;

import fresh.mavie.R;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sliding-menu activity that receives tab changes and implements SubTabFragmentHandler, so page
 * fragments can push sub-pages, swap the current tab's fragment and report which sub-page is
 * showing.
 */
public class Main extends HttpFragmentActivity implements
		TabHost.OnTabChangeListener, SubTabFragmentHandler {
	private static final String TAG = "Main";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, which also
	 * handles the literal code 678.
	 */
	private static final int ACTION_TAKE_PHOTO = 100;
	private static final int ACTION_PICK_FROM_GALLERY = 200;

	/**
	 * Application object cast from getApplicationContext in onCreate; it supplies theme values,
	 * drawables, logos, favorites and the read-message store.
	 */
	private RalnovioApplication mRalnovioApp;
	/**
	 * Read from the "Prefs" preferences in init, defaulting to "NoCode"; used in every request, in
	 * the cache file name and in each tab's args.
	 */
	private String mSubAppCode;
	private String mLoginCode;
	private SlidingMenu mSlidingMenu;
	private RightSlidingMenu mRightSlidingMenu;
	private LeftSlidingMenu mLeftSlidingMenu;

	private TabHost mTabHost;
	/**
	 * Page id to reselect after the tabs are rebuilt; onResume sets it before a refresh login, and
	 * initialiseTabHost consumes it and resets it to 0.
	 */
	private int mRefreshPageId = 0;
	/**
	 * Taken from the cached JSON's "numcategories"; above 1, the messages screen opens the
	 * category list instead of the flat message list.
	 */
	private int mNumCategories = 0;

	/**
	 * Fragment currently pushed above a tab, or null when a plain tab is showing, since
	 * onTabChanged clears it; its tag drives push refresh, back handling and response routing.
	 */
	private Fragment mCurSubTabFragment;
	/**
	 * Start of the refresh timeout checked in onResume; init sets it at start-up and onPause sets
	 * it again, so the timeout measures time spent away from the activity.
	 */
	private long mPrevRefreshTime;

	/**
	 * The single push dialog; each new push replaces it and onPause dismisses it.
	 */
	AlertDialog mGCMAlertDialog;
	/**
	 * Registered in onResume and unregistered in onPause, so pushes are shown as dialogs only
	 * while this activity is in the foreground.
	 */
	private final BroadcastReceiver mGCMMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("push main", "handle push broadcast");
			showGCMAlertDialog(context, intent);
			// Sets the ordered-broadcast result code, which later receivers and the sender's final
			// result receiver can read; it has no effect on a non-ordered broadcast.
			setResultCode(Activity.RESULT_CANCELED);

			// If the flat list or the category list is on screen, it is reloaded so the pushed
			// message appears right away.
			if (mCurSubTabFragment != null) {
				if (mCurSubTabFragment.getTag().equals("messages")) {
					((Messages) mCurSubTabFragment).refreshData();
				} else if (mCurSubTabFragment.getTag().equals(
						"messagecategories")) {
					((MessageCategories) mCurSubTabFragment).refreshData();
				}
			}
		}
	};

	/**
	 * Builds a non-cancelable dialog from the push extras: the sub-app logo (falling back to
	 * "standard_logo"), the app title, the message title and the body. "Goto" passes the pushed
	 * code and message id to showMessagesInSubApp, while "close" only dismisses. The intent must
	 * carry extras, because getExtras() is dereferenced directly.
	 */
	protected void showGCMAlertDialog(Context context, Intent intent) {
		final String pushedCode = intent.getExtras().getString("subappCode");
		View alertView = getLayoutInflater().inflate(
				R.layout.pushnotificationdialog, null);

		Bitmap bmLogo = ((RalnovioApplication) getApplication())
				.getLogo(pushedCode);
		if (bmLogo != null) {
			((ImageView) alertView.findViewById(R.id.logo))
					.setImageBitmap(bmLogo);
		} else {
			((ImageView) alertView.findViewById(R.id.logo))
					.setImageResource(((RalnovioApplication) getApplication())
							.getDrawableImage("standard_logo"));
		}
		((TextView) alertView.findViewById(R.id.apptitle)).setText(intent
				.getExtras().getString("GCM_APP_TITLE"));
		((TextView) alertView.findViewById(R.id.title)).setText(intent
				.getExtras().getString("GCM_MESSAGE_TITLE"));
		((TextView) alertView.findViewById(R.id.message)).setText(intent
				.getExtras().getString("GCM_MESSAGE_MESSAGE"));
		// getInt yields 0 when the extra is absent, and showMessagesTab treats 0 as "open the
		// list" rather than a single message.
		final int messageId = intent.getExtras().getInt("GCM_MESSAGE_ID");

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setView(alertView)
				.setNegativeButton(getString(R.string.message_close),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.message_goto),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showMessagesInSubApp(pushedCode, messageId);
							}
						});
		// The previous dialog is dismissed before its reference is replaced, so at most one push
		// dialog is visible and none is left showing without a reference.
		if (mGCMAlertDialog != null) {
			mGCMAlertDialog.dismiss();
		}
		mGCMAlertDialog = builder.create();
		Log.i("push main", "show alert dialog");
		mGCMAlertDialog.show();
	}

	/**
	 * The badge is only refreshed in the "home" header state; setBackButton hides the badge
	 * whenever a sub-page is open and sets the tag to "back".
	 */
	public void updateNumUnreadMessages() {
		if (mIvBack.getTag().equals("home"))
		{
			Log.i("push main", "update left sliding menu");
			mLeftSlidingMenu.updateNumUnreadMessages();
		}
	}

	/**
	 * Same sub-app: the messages screen opens in place. Other sub-app: a login request is sent
	 * first, and its success starts a new Main carrying the response extras.
	 */
	public void showMessagesInSubApp(String code, int messageId) {
		Log.i("Main", "showMessagesInSubApp(" + code + ", " + messageId + ")");
		if (code.equals(mSubAppCode)) {
			Log.i("Main", code + "==" + mSubAppCode);
			showMessagesTab(messageId);
		} else {
			Log.i("Main", code + "!=" + mSubAppCode);
			logintoSubAppForMessages(code, messageId);
		}
	}

	/**
	 * Selects the hidden dummy tab so no visible tab stays highlighted. It then shows the message,
	 * category or list fragment in one back-stack transaction that runs at once, closes the menu
	 * and switches the header to the back button.
	 */
	private void showMessagesTab(int messageId) {
		// With the dummy tab selected, onTabChanged only flags the previous tab as
		// "replacedByDummy" and leaves its fragment attached, so the code below decides what to
		// hide or detach.
		deselectAllTabs();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right, android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		// An open messages-related sub-page is only hidden, so back reveals it again. Otherwise
		// the whole back stack is cleared and the last tab's fragment detached, giving one clean
		// entry above the tab.
		if (mCurSubTabFragment != null
				&& (mCurSubTabFragment.getTag().equals("messagecategories")
						|| mCurSubTabFragment.getTag().equals("messages") || mCurSubTabFragment
						.getTag().equals("message"))) {
			Log.i("Main", "hide subfragment");
			transaction.hide(mCurSubTabFragment);

		} else if (mLastTab != null) {
			getSupportFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if (mLastTab.fragment != null) {
				Log.i("Main", "detach tabfragment");
				transaction.detach(mLastTab.fragment);
			}
		}

		String className;
		Bundle args = new Bundle();
		// Example: messageId 42 opens Message with id 42. Id 0 with 3 categories opens
		// MessageCategories. Id 0 with 0 or 1 categories opens Messages.
		if (messageId > 0) {
			className = Message.class.getName();
			args.putString("code", mSubAppCode);
			args.putString("fragmentTag", "message");
			args.putInt("messageId", messageId);
		} else if (mNumCategories > 1) {
			className = MessageCategories.class.getName();
			args.putString("code", mSubAppCode);
			args.putString("fragmentTag", "messagecategories");
		} else {
			className = Messages.class.getName();
			args.putString("code", mSubAppCode);
			args.putString("fragmentTag", "messages");
		}

		Fragment newFragment = getSupportFragmentManager().findFragmentByTag(
				args.getString("fragmentTag"));
		// A single message is always created anew because its id changes each time; the list
		// fragments are reattached when the manager already holds them under their tag.
		if (messageId > 0 || newFragment == null) {
			Log.i("Main", "add new message fragment");
			transaction.add(android.R.id.tabcontent,
					Fragment.instantiate(this, className, args),
					args.getString("fragmentTag"));
		} else {
			Log.i("Main", "attach message fragment");
			transaction.attach(newFragment);
		}

		// One back-stack entry lets back undo the whole switch. executePendingTransactions runs it
		// now, so the fragment exists before the header and menu change.
		transaction.addToBackStack(null);
		transaction.commit();
		getSupportFragmentManager().executePendingTransactions();
		mSlidingMenu.showContent();
		setBackButton();
	}

	/**
	 * Shows the blocking login dialog; the outcome arrives in onHttpResponseSuccess or
	 * onHttpResponseError under "ACTION_LOGINTO_SUBAPP", together with the message id given here.
	 */
	private void logintoSubAppForMessages(String code, int messageId) {
		showProgressDialogLogin();
		HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, true,
				messageId, false);
	}

	/**
	 * Used for the timed refresh in onResume, for any options-menu item and by other callers; a
	 * success restarts Main with the response extras.
	 */
	public void logintoSubApp(String code) {
		showProgressDialogLogin();
		HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, false, 0);

	}

	private ProgressDialog mProgressDialogLogin;

	/**
	 * One non-cancelable, indeterminate dialog is created lazily and shown again afterwards;
	 * onPause dismisses it and onResume reshows it while the login request is still pending.
	 */
	private void showProgressDialogLogin() {
		if (mProgressDialogLogin == null) {
			mProgressDialogLogin = ProgressDialog.show(this,
					getString(R.string.search_get_app),
					getString(R.string.login_label_checkingcode), true, false);
		} else {
			mProgressDialogLogin.show();
		}
	}

	private ProgressDialog mProgressDialogUnregister;

	/**
	 * Sends this device's GCM registration id for removal of the given code; success removes that
	 * favorite from the left menu and refreshes the right one.
	 */
	public void deleteSubApp(String subAppCodeToDelete) {
		showProgressDialogUnregister();
		HttpRequestServiceHelper.unregisterDevice(mRalnovioApp, mSubAppCode,
				GCMRegistrar.getRegistrationId(this),
				subAppCodeToDelete);

	}

	/**
	 * Same lazy create-or-reshow pattern as the login dialog, with its own instance so each can be
	 * dismissed separately.
	 */
	private void showProgressDialogUnregister() {
		if (mProgressDialogUnregister == null) {
			mProgressDialogUnregister = ProgressDialog.show(this,
					getString(R.string.search_get_app),
					getString(R.string.login_label_checkingcode), true, false);
		} else {
			mProgressDialogUnregister.show();
		}
	}

	/**
	 * mLastTab must be non-null, that is a non-dummy tab must already have been selected since the
	 * last rebuild.
	 */
	@Override
	public Fragment getLastTabFragment() {
		return mLastTab.fragment;
	}

	@Override
	public void setSubTabFragment(Fragment fragment) {
		mCurSubTabFragment = fragment;
	}

	public Fragment getCurSubTabFragment() {
		return mCurSubTabFragment;
	}

	/**
	 * The dummy tab is always last in mTabs, so its tag is the current generation plus the last
	 * index; generation 2 with 6 tabs selects "2_5".
	 */
	private void deselectAllTabs() {
		mTabHost.setCurrentTabByTag(mTimesTabsChanged + "_" + (mTabs.size()-1));
	}

	/**
	 * Tags have the form "<generation>_<index>", where the index equals the tab's position in
	 * mTabs; onTabChanged relies on this when it parses the suffix.
	 */
	private void initialiseTabHost(Bundle args, ArrayList<Page> pages) {
		// The restored generation makes the new tags match the tab fragments that the manager
		// restored after recreation.
		if (args != null) {
			mTimesTabsChanged = args.getInt("timesTabsChanged");
		}

		int tabcount;
		// On a rebuild, as when onNewIntent calls init again, each old tab fragment is removed by
		// tag and the removal runs at once. The generation is then bumped so new tags never match
		// leftovers.
		if (mTabs.size() > 0) {
			// If the tabs already exist, then simply clear all tabs
			mTabHost.setCurrentTab(0);
			mTabHost.clearAllTabs();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			tabcount = mTabs.size();
			for (int i = 0; i < tabcount; i++) {
				Fragment fragment = fm.findFragmentByTag(mTimesTabsChanged
						+ "_" + i);
				if (fragment != null) {
					transaction.remove(fragment);
				}
			}
			transaction.commit();
			fm.executePendingTransactions();

			mTabs.clear();
			mLastTab = null;
			mTimesTabsChanged++;
		}

		Bundle tmpArgs;
		TabInfo tabInfo;
		TabHost.TabSpec tabSpec;
		String className;
		tabcount = 0;
		// Page type to fragment class; a type listed in R.array.pages but missing here becomes a
		// NotAvailable tab.
		Map<String, Class<?>> map = new HashMap<String, Class<?>>();
		map.put("news", News.class);
		map.put("twitter", TwitterTimelines.class);
		map.put("agenda", Agenda.class);
		map.put("media", Media.class);
		map.put("poll", Poll.class);
		map.put("picturespotlight", Picturespotlight.class);
		map.put("ytchannel", Ytchannel.class);
		map.put("contact", Contact.class);
		map.put("timetable", TimeTable.class);
		map.put("magazine", Magazine.class);
		map.put("menu", Menu2.class);
		map.put("album", Albums.class);
		map.put("activiteitenbank", Activiteitenbank.class);
		map.put("website", Website.class);
		map.put("facebook", Facebook.class);
		map.put("video", Video.class);
		map.put("reservation", Reservation.class);
		map.put("sponsors", Sponsors.class);
		map.put("teams", Teams.class);
		map.put("pregnancycalendar", Pregnancycalendar.class);
		map.put("about", com.ralnovio.pages.About.class);
		map.put("voucher", Voucher.class);
		map.put("shop", Shop.class);

		String tabTag;
		for (Page page : pages) {
			String pageType = page.getType();
			String[] pagetypes = getResources().getStringArray(R.array.pages);

			// Only "dummy" and types listed in R.array.pages become tabs. Skipped pages use no
			// index, so indexes stay dense and match positions in mTabs.
			if (pageType.equals("dummy") || Arrays.asList(pagetypes).contains(pageType)) {
				tabTag = mTimesTabsChanged + "_" + tabcount;
				tmpArgs = new Bundle();
				tmpArgs.putInt("pageid", page.getId());
				tmpArgs.putString("code", mSubAppCode);
				tmpArgs.putString("version", "version");
				tmpArgs.putString("fragmentTag", tabTag);
				tmpArgs.putString("pageType", pageType);
				// This bundle is shared with TabInfo; onTabChanged and onBackPressed later store
				// and read "replacedByDummy" in it.
				tmpArgs.putString("un_fav_agenda_cats", mRalnovioApp.getUnFavoriteAgendaCategoryString());
	
				if (map.get(pageType) != null) {
					className = map.get(pageType).getName();
				} else {
					className = NotAvailable.class.getName();
				}
	
				tabInfo = new TabInfo(tabTag, className, tmpArgs);
				tabSpec = mTabHost.newTabSpec(tabTag);
				// The dummy tab gets an empty indicator view, which init then hides.
				if (page.getType().equals("dummy")) {
					tabSpec.setIndicator(new View(this));
				} else {
					tabSpec.setIndicator(createTabView(page.getIcon(),
							page.getType(), page.getTitle()));
				}
				addTab(tabSpec, tabInfo);
				tabcount++;
			}
		}

		// Selection order: the page being refreshed (or the first tab if that page is gone), then
		// the saved tab tag, then the first tab. Example: refreshing page 17 that still exists
		// reselects its tab, and the id is cleared so later rebuilds ignore it.
		if (mRefreshPageId > 0) {
			TabInfo tab = getTabByPageId(mRefreshPageId);
			if (tab != null) {
				mTabHost.setCurrentTabByTag(tab.tag);
			} else {
				mTabHost.setCurrentTabByTag(mTimesTabsChanged + "_0");
			}
			mRefreshPageId = 0;
		} else if (args != null) {
			mTabHost.setCurrentTabByTag(args.getString("tab"));
		} else {
			mTabHost.setCurrentTabByTag(mTimesTabsChanged + "_0");
		}
	}

	/**
	 * The icon is a state list: pressed, focused and selected use "icon_<icon>_selected", and any
	 * other state uses "icon_<icon>" or, failing that, "icon_<type>". The selected variant has no
	 * fallback and must exist.
	 */
	private View createTabView(String icon, String type, String title) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tabtext);
		tv.setText(title);
		ImageView iv = (ImageView) view.findViewById(R.id.tabicon);
		tv = (TextView) view.findViewById(R.id.tabtext);
		tv.setTextColor(getResources().getColorStateList(
				((RalnovioApplication) getApplicationContext())
						.getTabColorStateList()));

		StateListDrawable states = new StateListDrawable();
		Log.i("", "icon: " + icon);
		Drawable selected = mRalnovioApp.getDrawable("icon_" + icon + "_selected")
				.getConstantState().newDrawable();
		states.clearColorFilter();

		// A StateListDrawable uses the first state set that matches, so the specific states come
		// first and the empty catch-all set must be added last.
		states.addState(new int[] { android.R.attr.state_pressed }, selected);
		states.addState(new int[] { android.R.attr.state_focused }, selected);
		states.addState(new int[] { android.R.attr.state_selected }, selected);

		Drawable iconDrawable = mRalnovioApp.getDrawable("icon_" + icon);
		if (iconDrawable == null) {
			iconDrawable = mRalnovioApp.getDrawable("icon_" + type);
		}
		states.addState(new int[] {}, iconDrawable);

		iv.setBackgroundDrawable(states);

		return view;
	}

	/**
	 * A fragment the manager restored under this tag is detached at once, so only the selected
	 * tab's fragment is attached; onTabChanged reattaches it later. Appending keeps each tab's
	 * position equal to its tag's index.
	 */
	private void addTab(TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		tabSpec.setContent(new TabFactory(this));
		String tag = tabSpec.getTag();
		tabInfo.fragment = getSupportFragmentManager()
				.findFragmentByTag(tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		mTabs.add(mTabs.size(), tabInfo);
		mTabHost.addTab(tabSpec);
	}

	/**
	 * Returns an empty, zero-size view for every tab, because the visible content is the tab
	 * fragment placed in tabcontent.
	 */
	class TabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	/**
	 * Tabs in display order; the number after "_" in each tag is its index here.
	 */
	private ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	/**
	 * Last non-dummy tab shown; it is null before the first selection and after a rebuild.
	 */
	private TabInfo mLastTab = null;
	/**
	 * Tag prefix that increases on each rebuild; it is saved in onSaveInstanceState.
	 */
	private int mTimesTabsChanged = 0;

	/**
	 * Parses the index from the tag. It acts when the tab changed, or when the same tab is
	 * reselected after the dummy covered it. Selecting the dummy only flags the previous tab,
	 * since showMessagesTab manages the content. A real tab clears the sub-page and the back
	 * stack, restores the home button, detaches the old fragment and attaches or creates the new
	 * one.
	 */
	@Override
	public void onTabChanged(String tag) {
		int pos = Integer.parseInt(tag.split("_")[1]);
		TabInfo newTab = mTabs.get(pos);
		// When mLastTab is null the first condition is already true, so the second is never
		// evaluated on null.
		if (mLastTab != newTab || mLastTab.args.getBoolean("replacedByDummy", false)) {

			if (newTab.args.getString("pageType").equals("dummy")) {
				if (mLastTab != null)
					mLastTab.args.putBoolean("replacedByDummy", true);
			} else {
				// Cleared so a later back press does not reselect this tab again.
				newTab.args.putBoolean("replacedByDummy", false);
				mCurSubTabFragment = null;
				// Popping inclusively discards every sub-page pushed above any tab.
				getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				setHomeButton();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right,
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				if (mLastTab != null && mLastTab.fragment != null) {
					ft.detach(mLastTab.fragment);
				}
				if (newTab != null) {
					if (newTab.fragment == null) {
						newTab.fragment = Fragment.instantiate(this,
								newTab.className, newTab.args);
						ft.add(android.R.id.tabcontent, newTab.fragment,
								newTab.tag);
					} else {
						ft.attach(newTab.fragment);
					}
				}
				ft.commit();
				// Runs the switch now so the new fragment is attached before mLastTab points at
				// it.
				getSupportFragmentManager().executePendingTransactions();
				mLastTab = newTab;
			}
		}
	}

	/**
	 * Lets a tab page store a replacement fragment for the current tab; mLastTab must be non-null.
	 */
	@Override
	public void setLastTabFragment(Fragment f) {
		mLastTab.fragment = f;
	}

	/**
	 * A tab's tag, its fragment class name and args, and the fragment instance once it has been
	 * created.
	 */
	private class TabInfo {
		private String tag;
		private String className;
		private Bundle args;
		private Fragment fragment;

		TabInfo(String tag, String className, Bundle args) {
			this.tag = tag;
			this.className = className;
			this.args = args;
		}
	}

	/**
	 * The content view must be set before views are looked up, and TabHost.setup() must run before
	 * any tab is added. TOUCHMODE_NONE stops swipes on the content from opening the menus, so only
	 * the header buttons open them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRalnovioApp = (RalnovioApplication) getApplicationContext();
		setContentView(R.layout.main);
		mRlBackcontainer = (RelativeLayout) findViewById(R.id.backcontainer);
		mIvBack = (ImageView) findViewById(R.id.back);
		mTvMessagesBadge = (TextView) findViewById(R.id.tv_messages_badge);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);

		// slidingmenu
		setBehindContentView(R.layout.slidingmenuleft);
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSlidingMenu.setFadeDegree(0.35f);

		init(savedInstanceState);
	}

	/**
	 * The tag on mIvBack ("home" or "back") records the header state that updateNumUnreadMessages
	 * checks.
	 */
	ImageView mIvBack;
	RelativeLayout mRlBackcontainer;
	TextView mTvMessagesBadge;
	
	/**
	 * Runs from onCreate and again from onNewIntent with null state. It reads the sub-app code,
	 * registers for push on a fresh start, builds both menus, applies the theme and the padding,
	 * and parses the cached pages. It then builds the tabs, hides the dummy and requests the
	 * message ids.
	 */
	private void init(Bundle savedInstanceState) {
		mSubAppCode = getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString(
				"code", "NoCode");

		// On a fresh start only: register with GCM when there is no id yet, or else send the
		// existing id to the server. checkDevice and checkManifest throw on unsupported setups,
		// and the empty catch then skips push setup silently.
		if (savedInstanceState == null) {
			// register for gcm
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				String regId = GCMRegistrar.getRegistrationId(this);
				Log.i("Main", "regId: " + regId);
				// An empty id means not yet registered; GCMRegistrar.register completes
				// asynchronously through the GCM library's callbacks, not in this method.
				if (regId.equals("")) {
					Log.i("Main", "register for GCM");
					GCMRegistrar.register(
							getApplicationContext(),
							mRalnovioApp.getString(R.string.gcm_sender_id));
				} else {
					Log.i("Main", "send regId to Ralnovio server");
					HttpRequestServiceHelper.registerDevice(mRalnovioApp,
							mSubAppCode, regId);
				}
			} catch (Exception e) {
			}
			mMessageIdsRetrieved = false;
		} else {
			// Restores the retrieval flag and the camera output URI, so a photo capture in
			// progress survives recreation.
			mMessageIdsRetrieved = savedInstanceState
					.getBoolean("strMessageIds");
			mPhotoUri = savedInstanceState.getParcelable("photoUri");
		}

		// set left menu
		mSlidingMenu.setMenu(R.layout.slidingmenuleft);
		mSlidingMenu
				.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mLeftSlidingMenu = new LeftSlidingMenu();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.left_frame, mLeftSlidingMenu).commit();

		// set right menu
		mSlidingMenu.setSecondaryMenu(R.layout.slidingmenuright);
		mRightSlidingMenu = new RightSlidingMenu();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.right_frame, mRightSlidingMenu).commit();

		mSlidingMenu.showMenu();
		mSlidingMenu.showSecondaryMenu(true);
		// Closing either menu resets the left menu to its start screen.
		mSlidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {

				mLeftSlidingMenu.resetScreen();
			}
		});

		// set backgrounds
		if (mRalnovioApp.getBool("has_header_background_image")) {
			findViewById(R.id.header_background).setBackgroundResource(
					mRalnovioApp.getDrawableImage("header_background"));
		} else {
			findViewById(R.id.header_background).setBackgroundColor(
					mRalnovioApp.getColor("header_background_color"));
		}

		if (mRalnovioApp.getBool("has_background_image")) {
			findViewById(android.R.id.tabhost).setBackgroundResource(
					mRalnovioApp.getDrawableImage("background"));
		} else {
			findViewById(android.R.id.tabhost).setBackgroundColor(
					mRalnovioApp.getColor("background_color"));
		}

		int width;
		@SuppressWarnings("unused")
		int height;
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
			height = display.getHeight();
		} else {
			Point screenSize = new Point();
			display.getSize(screenSize);
			width = screenSize.x;
			height = screenSize.y;
		}
		// Each padding is a percentage of the screen width, and the integer division comes first.
		// At width 720 that is 7 px per unit, so a value of 3 gives 21 px; at width 719 it is
		// still 7.
		mRalnovioApp.setPadding(width / 100
				* mRalnovioApp.getInt("tabcontent_padding_left"), width / 100
				* mRalnovioApp.getInt("tabcontent_padding_top"), width / 100
				* mRalnovioApp.getInt("tabcontent_padding_right"), width / 100
				* mRalnovioApp.getInt("tabcontent_padding_bottom"), width / 100
				* mRalnovioApp.getInt("tabcontent_padding_between"));

		// One shape carries the page color, the stroke and the corner radius (converted from dp).
		// It serves both as the content block background and as the only state of the list row
		// background.
		GradientDrawable shape = (GradientDrawable) getResources().getDrawable(
				R.drawable.shape);
		shape.setColor(mRalnovioApp.getColor("page_background_color"));
		shape.setStroke(
				Utils.dipToPixels(this,
						mRalnovioApp.getInt("content_stroke_width")),
				mRalnovioApp.getColor("content_stroke_color"));
		shape.setCornerRadius(Utils.dipToPixels(this,
				mRalnovioApp.getInt("content_radius")));
		mRalnovioApp.setContentBlockBackground(shape);
		// the list rows of the pages take the same block
		StateListDrawable listItemBackground = new StateListDrawable();
		listItemBackground.addState(new int[] {}, shape);
		mRalnovioApp.setListItemBackground(listItemBackground);

		if (mRalnovioApp.getBool("has_overlay")) {

			findViewById(R.id.ivOverlay).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ivOverlay).setVisibility(View.GONE);
		}

		if (mRalnovioApp.getBool("has_footer_background_image")) {
			findViewById(R.id.tabwidget_background).setBackgroundResource(
					mRalnovioApp.getDrawableImage("tab_background"));
		} else {
			findViewById(R.id.tabwidget_background).setBackgroundColor(
					mRalnovioApp.getColor("footer_background_color"));
		}

		// set settings logo and click listener
		ImageView ivSettings = (ImageView) findViewById(R.id.settings);
		ivSettings.setImageResource(mRalnovioApp.getDrawableImage("settings"));

		RelativeLayout settingscontainer = (RelativeLayout) findViewById(R.id.settingscontainer);
		settingscontainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSlidingMenu().showSecondaryMenu();
			}
		});

		// set home button logo and click listener
		setHomeButton();

		// set apps logo
		Bitmap bmLogo = mRalnovioApp.getLogo(mSubAppCode);
		if (bmLogo != null) {
			((ImageView) findViewById(R.id.logo)).setImageBitmap(bmLogo);
		} else {
			((ImageView) findViewById(R.id.logo)).setImageResource(mRalnovioApp
					.getDrawableImage("standard_logo"));
		}
		// The dp values are rounded to the nearest pixel; at density 2.0 the bottom padding is
		// 5*2+0.5=10.5, giving 10, and the sides are 70*2+0.5=140.5, giving 140.
		if (mRalnovioApp.getBool("double_logo_bottom_padding")) {
			final float scale = getResources().getDisplayMetrics().density;
			int paddingBotom = (int) (5 * scale + 0.5);
			int paddingLeftRight = (int) (70 * scale + 0.5);
			((ImageView) findViewById(R.id.logo)).setPadding(paddingLeftRight,
					0, paddingLeftRight, paddingBotom);
		}

		// parse the cached pages json of this subapp
		ArrayList<Page> pages = new ArrayList<Page>();
		File file = new File(getFilesDir() + "/" + mSubAppCode + "_json.data");
		try {
			FileInputStream fis = new FileInputStream(file);
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			Reader reader = new BufferedReader(new InputStreamReader(fis,
					"UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			JSONObject json = new JSONObject(writer.toString());
			JSONArray jsonarray = json.getJSONArray("pages");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject page = jsonarray.getJSONObject(i);
				pages.add(new Page(page.getInt("pageid"), page
						.getString("title"), page.getString(page.has("icon") ? "icon" : "type"),
						page.getString("type"), page
								.getString("iconbackground")));
			}
			if (json.has("numcategories")) {
				mNumCategories = json.getInt("numcategories");
			}
			if (json.has("logincode")) {
				mLoginCode = json.getString("logincode");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// add dummy page
		pages.add(new Page(0, "dummy", "dummy", "dummy", "dummy"));

		initialiseTabHost(savedInstanceState, pages);
		
		// Hides the dummy tab's indicator, so it can only be selected from code.
		mTabHost.getTabWidget().getChildTabViewAt(mTabs.size()-1).setVisibility(View.GONE);
		// request the message ids for the unread messages count
		HttpRequestServiceHelper.getByRequestAction(mRalnovioApp, mSubAppCode,
				0, "ACTION_GET_MESSAGE_IDS");
		mPrevRefreshTime = System.currentTimeMillis();
	}

	/**
	 * Saves the current tab tag, the generation, the retrieval flag and the photo URI; init and
	 * initialiseTabHost read them back. The boolean is stored under the key "strMessageIds".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", mTabHost.getCurrentTabTag());
		outState.putInt("timesTabsChanged", mTimesTabsChanged);
		outState.putBoolean("strMessageIds", mMessageIdsRetrieved);
		outState.putParcelable("photoUri", mPhotoUri);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Set true after a successful "ACTION_GET_MESSAGE_IDS"; until then, onResume retries the
	 * request unless one is already pending.
	 */
	boolean mMessageIdsRetrieved = false;

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, since the user now has the app open.
		nm.cancelAll();
		if (!mMessageIdsRetrieved
				&& !HttpRequestServiceHelper.isRequestingAction(this,
						"ACTION_GET_MESSAGE_IDS")) {
			HttpRequestServiceHelper.getByRequestAction(mRalnovioApp,
					mSubAppCode, 0,
					"ACTION_GET_MESSAGE_IDS");
		}

		// A launch from a notification carries the message id and the sub-app code. The extras are
		// removed after use so later resumes do not open the message again.
		Intent intent = getIntent();
		if (intent.hasExtra("GCM_MESSAGE_ID")
				&& intent.hasExtra("subappCode")) {
			showMessagesInSubApp(intent.getStringExtra("subappCode"),
					intent.getIntExtra("GCM_MESSAGE_ID", 0));
			intent.removeExtra("GCM_MESSAGE_ID");
			intent.removeExtra("subappCode");
		}

		// Shows the dialogs again for requests that were still pending when onPause dismissed
		// them.
		if (HttpRequestServiceHelper.isRequestingAction(this,
				"ACTION_LOGINTO_SUBAPP")) {
			showProgressDialogLogin();
		}
		if (HttpRequestServiceHelper.isRequestingAction(this,
				"ACTION_UNREGISTER")) {
			showProgressDialogUnregister();
		}
		// Only senders holding this app's C2D_MESSAGE permission can reach the receiver.
		registerReceiver(
				mGCMMessageReceiver,
				new IntentFilter("BROADCAST_GCM_MESSAGE"),
				getPackageName() + ".permission.C2D_MESSAGE", null);

		// Example: with a timeout of 600000 ms and a resume 11 minutes after onPause, the sub-app
		// logs in again, and the current page id is kept so the rebuilt tabs reselect it.
		long now = System.currentTimeMillis();
		if (now > mPrevRefreshTime
				+ mRalnovioApp.getGlobalInt("refresh_timeout_millis")) {
			mPrevRefreshTime = now;
			mRefreshPageId = mLastTab != null ? mLastTab.args.getInt("pageid") : 0;
			logintoSubApp(mSubAppCode);
		}
	}

	/**
	 * Stores the new intent so onResume sees its extras, then runs init with no saved state, which
	 * registers for push again, recreates the menus and rebuilds the tabs under a new generation.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		init(null);
	}

	@Override
	public void onPause() {
		// Restarts the refresh timeout from the moment the user leaves.
		mPrevRefreshTime = System.currentTimeMillis();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
		// and that case is ignored.
		try {
			unregisterReceiver(mGCMMessageReceiver);
		} catch (IllegalArgumentException e) {
		}
		// Dialogs still showing are dismissed so none stays attached to a window the activity is
		// leaving.
		if (mGCMAlertDialog != null && mGCMAlertDialog.isShowing()) {
			mGCMAlertDialog.dismiss();
		}
		if (mProgressDialogLogin != null && mProgressDialogLogin.isShowing()) {
			mProgressDialogLogin.dismiss();
		}
		if (mProgressDialogUnregister != null
				&& mProgressDialogUnregister.isShowing()) {
			mProgressDialogUnregister.dismiss();
		}
		if (photoDialog != null && photoDialog.isShowing()) {
			photoDialog.dismiss();
		}
		super.onPause();
	}

	AlertDialog photoDialog;

	/**
	 * The View parameter lets a layout click handler call this. Without a camera it goes straight
	 * to the gallery; otherwise the user chooses.
	 */
	public void pickPhotoForAlbumPage(View v) {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			pickFromGallery();
		} else {
			openPhotoDialog();
		}
	}

	/**
	 * Built once and reused; option 0 takes a photo and option 1 picks from the gallery, in the
	 * order of R.array.albums_photo_dialog_options.
	 */
	private void openPhotoDialog() {
		if (photoDialog == null) {
			photoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.albums_photo_dialog_title)
					.setItems(R.array.albums_photo_dialog_options,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialoginterface,
										int optionIndex) {
									switch (optionIndex) {
									case 0:
										takePhoto();
										break;
									case 1:
										pickFromGallery();
										break;
									}
									dialoginterface.dismiss();
								}

							}).create();
		}
		photoDialog.show();
	}

	private Uri mPhotoUri;

	/**
	 * Needs mounted external storage and a photo folder. createTempFile reserves a unique name,
	 * the file is deleted so the camera writes it, and its URI is kept in mPhotoUri. Because that
	 * URI is saved in instance state, it is still known after recreation when the camera returns.
	 */
	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File photoDir = new File(Environment.getExternalStorageDirectory(),
					"KaartWereld/fotos");
			if (photoDir.exists() || photoDir.mkdirs()) {
				try {
					File photoFile = File.createTempFile("picture", ".jpg",
							photoDir);
					mPhotoUri = Uri.fromFile(photoFile);
					photoFile.delete();
					Intent cameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					startActivityForResult(cameraIntent, ACTION_TAKE_PHOTO);
				} catch (IOException e) {
					Toast.makeText(
							this,
							"Sorry, kan niet naar de sd kaart schrijven",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						"Sorry, kan geen map aanmaken om foto's in op te slaan",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					"Sorry, sd kaart niet bechikbaar om foto's op te slaan",
					Toast.LENGTH_LONG).show();
		}
	}

	private void pickFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, ACTION_PICK_FROM_GALLERY);
	}

	/**
	 * Both photo results forward the image URI to ImageShare: the stored mPhotoUri for the camera,
	 * or the returned data for the gallery. Code 678 clears "code" and "style", deletes logo.data
	 * and json.data, opens Login or Search (per R.bool.login_screen) with CLEAR_TOP and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentdata) {
		switch (requestCode) {
		case ACTION_TAKE_PHOTO:
		case ACTION_PICK_FROM_GALLERY:
			if (resultCode == RESULT_OK) {
				Intent i = new Intent(this, ImageShare.class);
				if (requestCode == ACTION_TAKE_PHOTO) {
					i.setData(mPhotoUri);
				} else {
					i.setData(intentdata.getData());
				}
				startActivity(i);
			}
			break;
		case 678:
			SharedPreferences settings = getSharedPreferences("Prefs",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("code");
			editor.remove("style");
			editor.commit();
			File logo = new File(getFilesDir() + "/logo.data");
			if (logo.exists()) {
				logo.delete();
			}
			File data = new File(getFilesDir() + "/json.data");
			if (data.exists()) {
				data.delete();
			} else {
				Log.v("nonexistingfile", "nonexistingfile");
			}
			Intent intent;
			if (getResources().getBoolean(R.bool.login_screen)) {
				intent = new Intent(this, Login.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				intent = new Intent(this, Search.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			break;
		}
		// The superclass is called for every request code, including 678 after finish().
		super.onActivityResult(requestCode, resultCode, intentdata);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every menu item triggers a refresh login of the current sub-app.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logintoSubApp(mSubAppCode);
		return true;
	}

	/**
	 * Sets the "back" tag and icon, makes the header button call onBackPressed and hides the
	 * unread badge while a sub-page is open.
	 */
	@Override
	public void setBackButton() {
		mIvBack.setTag("back");
		mIvBack.setImageResource(((RalnovioApplication) getApplicationContext())
				.getDrawableImage("back"));
		mRlBackcontainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTvMessagesBadge.setVisibility(View.GONE);

	}

	/**
	 * Sets the "home" tag and menu icon, and makes the header button open the left menu; the badge
	 * visibility is not changed here.
	 */
	public void setHomeButton() {
		mIvBack.setTag("home");
		mIvBack.setImageResource(((RalnovioApplication) getApplicationContext())
				.getDrawableImage("menu"));
		mRlBackcontainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSlidingMenu().showMenu();
			}
		});
	}

	/**
	 * While a menu is open, the left menu may consume any key-up first; if its onBackPressed
	 * returns true, the event goes no further.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mSlidingMenu.isMenuShowing() && mLeftSlidingMenu.onBackPressed()) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * With no back-stack entries the activity finishes. With one entry, popping returns to the
	 * tab, so the home button comes back and a tab covered by the dummy is reselected to reattach
	 * it. The fragment about to be revealed is notified before the pop.
	 */
	@Override
	public void onBackPressed() {
		Log.i("Main", "back pressed");

		int bsCount = getSupportFragmentManager().getBackStackEntryCount();
		if (bsCount == 1) {
			Log.i("Main", "set home button");
			setHomeButton();
			// Example: messages opened from a push while the news tab was showing flag news as
			// "replacedByDummy", so back selects news again through onTabChanged.
			if (mLastTab != null && mLastTab.args.getBoolean("replacedByDummy")) {
				mTabHost.setCurrentTabByTag(mLastTab.tag);
			}
		} else if (bsCount == 0) {
			finish();
			return;
		}
		if (mCurSubTabFragment != null) {
			Log.i("Main", "subfragment tag: " + mCurSubTabFragment.getTag());

			if (mCurSubTabFragment.getTag().equals(
					"com.ralnovio.pages.TeamMatchPage")) {
				// The team overview's tag is read from the "subtag" preferences, and it becomes
				// the current sub-page again if it is still attached.
				Fragment teamOverviewFragment = getSupportFragmentManager()
						.findFragmentByTag(
								mRalnovioApp.getSharedPreferences(
										"subtag", Context.MODE_PRIVATE).getString(
										"subtag", ""));
				if (teamOverviewFragment != null
						&& !teamOverviewFragment.isDetached()) {
					setSubTabFragment(teamOverviewFragment);
				}

			} else if (mCurSubTabFragment.getTag().equals("message")) {
				// restore messages fragment
				Fragment messagesFragment = getSupportFragmentManager()
						.findFragmentByTag("messages");

				if (messagesFragment != null && !messagesFragment.isDetached()) {
					((Messages) messagesFragment).onFragmentResumeFromBackStack();
				}

			} else if (mCurSubTabFragment.getTag().equals("messages")) {
				// restore message categories fragment
				Fragment messagesCategoriesFragment = getSupportFragmentManager()
						.findFragmentByTag("messagecategories");

				if (messagesCategoriesFragment != null
						&& !messagesCategoriesFragment.isDetached()) {
					((MessageCategories) messagesCategoriesFragment)
							.onFragmentResumeFromBackStack();
				}

			} else if (mCurSubTabFragment.getTag().startsWith("team-")) {
				Log.i("Main", "tag starts with team-");
				// For "team-" sub-pages, the current tab's fragment is only checked and logged.
				Fragment teamsFragment = mLastTab.fragment;
				if (teamsFragment != null && !teamsFragment.isDetached()) {
					Log.i("Main", "teams updaten!");
				}

			}
		}

		// The pop comes after the checks, so the tags read above belong to the fragment being
		// removed.
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * Dispatches by request action: login, message ids and unregister are handled here, menu
	 * actions go to the matching sliding menu, and anything else goes to the page fragment chosen
	 * by the "pageId" extra.
	 */
	@Override
	protected void onHttpResponseSuccess(String requestAction,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		// A successful login restarts Main with the response extras, and onNewIntent then rebuilds
		// everything.
		if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			Intent newIntent = new Intent(this, Main.class);
			newIntent.putExtras(intent.getExtras());
			startActivity(newIntent);
		} else if (requestAction
				.equals("ACTION_GET_MESSAGE_IDS")) {
			// The first login marks every current id as read, so older messages never count as
			// unread. Later logins keep only read ids still on the server: read [3,5,9] and server
			// [5,9,12] store [5,9], with a message count of 3.
			mMessageIdsRetrieved = true;
			Log.e("main",
					"HttpRequestService.ACTION_GET_MESSAGE_IDS");
			FavoritesItem fi = mRalnovioApp
					.getFavoriteByCode(mSubAppCode);
			if (fi != null) {
				Log.e("main", "fi != null");
				try {
					JSONArray jsonMessageIds = jsonResponse
							.getJSONArray("messageids");
					fi.setNumMessages(jsonMessageIds.length());
					ArrayList<Integer> allMessageIds = new ArrayList<Integer>();
					for (int n = 0; n < jsonMessageIds.length(); n++) {
						allMessageIds.add(((JSONObject) jsonMessageIds.get(n))
								.getInt("id"));
					}
					if (fi.hasLoggedInBefore()) {
						Log.e("main", "fi.hasLoggedInBefore()");
						ArrayList<Integer> messagesRead = mRalnovioApp
								.readMessageIdsRead(mSubAppCode);
						ArrayList<Integer> newMessagesRead = new ArrayList<Integer>();
						for (Integer id : messagesRead) {
							if (allMessageIds.contains(id)) {
								newMessagesRead.add(id);
							}
						}
						mRalnovioApp.writeMessageIdsRead(mSubAppCode,
								newMessagesRead);
					} else {
						Log.e("main", "!fi.hasLoggedInBefore()");
						mRalnovioApp.writeMessageIdsRead(mSubAppCode,
								allMessageIds);
						fi.setHasLoggedInBefore(true);
					}
					if (fi.getNumMessages() != allMessageIds.size()) {
						fi.setNumMessages(allMessageIds.size());
					}
					Log.e("main",
							"mRalnovioApp.writeFavoritesItem(fi)");
					mRalnovioApp.writeFavoritesItem(fi);
					Log.e("main", "update layout");
					updateNumUnreadMessages();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (requestAction.equals("ACTION_UNREGISTER")) {
			// The dialog was created by showProgressDialogUnregister before the request, so it is
			// non-null here.
			mProgressDialogUnregister.dismiss();
			String subAppCode = intent
					.getStringExtra("delsubappCode");
			mLeftSlidingMenu.removeFavorite(subAppCode);
			mRightSlidingMenu.updateFavorites();
		} else if (requestAction.equals("ACTION_SEARCH_SUBAPPS")
				|| requestAction.equals("ACTION_SEARCH_CITIES")
				|| requestAction.equals("ACTION_UNREGISTER")
				|| requestAction
						.equals("ACTION_CHECK_CODE")) {
			// Search and code-check results belong to the left menu's screens.
			mLeftSlidingMenu.onHttpResponseSuccess(requestAction, strResponse,
					jsonResponse, intent);
		} else if (requestAction
				.equals("ACTION_GET_IS_ACTIVATED_PUSH")
				|| requestAction
						.equals("ACTION_ACTIVATE_PN")
				|| requestAction
						.equals("ACTION_REGISTER_CATEGORY")
				|| requestAction
						.equals("ACTION_GET_REGISTERED_CATS_BY_CODE")
				|| requestAction
						.equals("ACTION_POST_LOGIN")) {
			Log.i("Main", "redirect success to rightslidingmenu");
			// Push-activation, category and login results go to the right menu, and also to the
			// current sub-page when it is the category list.
			mRightSlidingMenu.onHttpResponseSuccess(requestAction, strResponse,
					jsonResponse, intent);
			if (mCurSubTabFragment instanceof MessageCategories) {
				((MessageCategories) mCurSubTabFragment).onHttpResponseSuccess(
						requestAction, strResponse, jsonResponse, intent);
			}
		} else {
			// Page-data results go to the current sub-page when its page id equals the "pageId"
			// extra, and then stop. Otherwise they go to the tab with that page id, whose fragment
			// must implement HttpResponseHandler; a missing extra reads as -1.
			if (mCurSubTabFragment == null) {
				Log.i("Main", "cursubtab == null!");
			}

			if (mCurSubTabFragment != null
					&& mCurSubTabFragment instanceof HttpFragment) {
				Log.i("Main",
						"cursubtab? "
								+ ((HttpFragment) mCurSubTabFragment).getPageId()
								+ " == " + intent.getIntExtra("pageId", -1));
				if (((HttpFragment) mCurSubTabFragment).getPageId() == intent
						.getIntExtra("pageId", -1)) {
					((HttpFragment) mCurSubTabFragment)
							.onHttpResponseSuccess(requestAction, strResponse,
									jsonResponse, intent);
					return;
				}
			}
			Log.i("Main", "not subtab");
			TabInfo tab = getTabByPageId(intent.getIntExtra("pageId", -1));
			if (tab != null && tab.fragment != null) {
				((HttpResponseHandler) tab.fragment).onHttpResponseSuccess(
						requestAction, strResponse, jsonResponse, intent);
			}

		}
	}

	/**
	 * Login and unregister errors show a toast and dismiss their dialog. Message-id errors are
	 * ignored, so the flag stays false and onResume retries. Other errors follow the same left
	 * menu, right menu and page routing as successes.
	 */
	@Override
	protected void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			Toast.makeText(this, getString(R.string.login_error_common),
					Toast.LENGTH_SHORT).show();
			mProgressDialogLogin.dismiss();
		} else if (requestAction
				.equals("ACTION_GET_MESSAGE_IDS")) {
			// Do nothing on error.
		} else if (requestAction.equals("ACTION_UNREGISTER")) {
			Toast.makeText(this, getString(R.string.favorites_delete_error),
					Toast.LENGTH_SHORT).show();
			mProgressDialogUnregister.dismiss();
		} else {
			if (requestAction.equals("ACTION_SEARCH_SUBAPPS")
					|| requestAction
							.equals("ACTION_SEARCH_CITIES")
					|| requestAction
							.equals("ACTION_UNREGISTER")
					|| requestAction
							.equals("ACTION_CHECK_CODE")) {
				mLeftSlidingMenu.onHttpResponseError(requestAction, statusCode,
						strResponse, jsonResponse, intent);
			}

			if (requestAction
					.equals("ACTION_GET_IS_ACTIVATED_PUSH")
					|| requestAction
							.equals("ACTION_ACTIVATE_PN")
					|| requestAction
							.equals("ACTION_REGISTER_CATEGORY")
					|| requestAction
							.equals("ACTION_GET_REGISTERED_CATS_BY_CODE")
					|| requestAction
							.equals("ACTION_POST_LOGIN")) {
				Log.i("Main", "redirect error to rightslidingmenu");
				mRightSlidingMenu.onHttpResponseError(requestAction,
						statusCode, strResponse, jsonResponse, intent);
				if (mCurSubTabFragment instanceof MessageCategories) {
					((MessageCategories) mCurSubTabFragment).onHttpResponseError(
							requestAction, statusCode, strResponse, jsonResponse,
							intent);
				}
			} else {
				if (mCurSubTabFragment != null
						&& mCurSubTabFragment instanceof HttpFragment
						&& ((HttpFragment) mCurSubTabFragment).getPageId() == intent
								.getIntExtra("pageId", -1)) {
					((HttpFragment) mCurSubTabFragment)
							.onHttpResponseSuccess(requestAction, strResponse,
									jsonResponse, intent);
				} else {
					// Here a missing "pageId" extra reads as 0, and 0 is the dummy page's id; the
					// dummy's fragment is never created, so such an error reaches no fragment.
					TabInfo tab = getTabByPageId(intent.getIntExtra(
							"pageId", 0));
					if (tab != null && tab.fragment != null) {
						((HttpResponseHandler) tab.fragment)
								.onHttpResponseError(requestAction, statusCode,
										strResponse, jsonResponse, intent);
					}
				}

			}

		}
	}

	/**
	 * Linear search over mTabs for the first tab whose "pageid" arg matches; returns null if none
	 * matches.
	 */
	private TabInfo getTabByPageId(int pageId) {
		TabInfo tab = null;
		for (TabInfo t : mTabs) {
			if (t.args.getInt("pageid") == pageId) {
				tab = t;
				break;
			}
		}
		return tab;
	}

	/**
	 * Hides the current fragment, so it keeps its state, and adds the new one above it in one
	 * back-stack entry. The commit is only queued, unlike the tab and messages switches, so the
	 * change is applied on a later main-thread pass.
	 */
	@Override
	public void replaceFragment(Fragment newFragment, String newFragmentTag,
			String curFragmentTag) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right, android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		Fragment curFragment = getSupportFragmentManager().findFragmentByTag(
				curFragmentTag);
		if (curFragment != null) {
			transaction.hide(curFragment);
		}
		if (newFragmentTag == null) {
			transaction.add(android.R.id.tabcontent, newFragment);
		} else {
			transaction.add(android.R.id.tabcontent, newFragment,
					newFragmentTag);
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
