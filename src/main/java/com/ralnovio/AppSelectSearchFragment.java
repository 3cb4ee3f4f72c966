/*
 * Runs a live search for sub-apps inside AppSelectActivity and shows the matches in a styled list.
 * Each edit of the input with at least three trimmed characters sends a request through
 * HttpRequestServiceHelper. The reply comes back through onHttpResponseSuccess, which keeps it
 * only if it still matches the input, parses it into mSearchResults and caches it in shared
 * preferences. mSearchResults is one list shared by the text watcher, the parser and the list
 * adapter. Tapping a row passes that result to the activity's logintoSubapp, and the fragment's
 * colours, strings and images come from RalnovioApplication lookups.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.SearchResult;
import com.ralnovio.models.SearchResultCity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives HTTP callbacks as an HttpResponseHandler and tells requests apart by their action
 * string.
 */
public class AppSelectSearchFragment extends Fragment implements HttpResponseHandler {
	private EditText mEtInput;
	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	/**
	 * Holds the URL-decoded search string taken from the last search response.
	 */
	private String search_string = "";
	private RalnovioApplication mRalnovioApp;
	private TextView emptySearchView;
	/**
	 * Root view, built once and kept so that later onCreateView calls return the same hierarchy.
	 */
	private View v;
	private View searchindicator;
	private ImageView mIvSearchIcon;
	AppSelectActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an AppSelectActivity or this cast throws, and mRalnovioApp must be set
		// before the adapter is built, because the adapter's field initializer reads it.
		mActivity = (AppSelectActivity) getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();
	}

	/**
	 * Resolves the theme's actionBarSize on Honeycomb and later and converts the complex dimension
	 * to pixels using the display metrics, giving 0 if the attribute does not resolve.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		} else {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}

		return actionBarHeight;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Because the view is reused, the input text and the current results stay in place when
		// the fragment's view is created again.
		if (v != null) {
			// Reuse the already built view, detaching it from its old parent if it still has one
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			return v;
		}

		v = inflater.inflate(R.layout.app_select_search, container, false);
		// Top padding equal to the action bar height pushes the content down below the bar.
		v.setPadding(0, getActionBarHeight(), 0, 0);

		mIvSearchIcon = (ImageView) v.findViewById(R.id.searchicon);
		mIvSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
		searchindicator = v.findViewById(R.id.searchindicator);

		// This same list instance is handed to the adapter, so callers change it in place and then
		// call notifyDataSetChanged.
		mSearchResults = new ArrayList<SearchResult>();
		emptySearchView = (TextView) v.findViewById(R.id.empty_search_view);
		emptySearchView.setTextColor(mRalnovioApp.getCommonColor("text_at_background"));
		emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));

		ListView mListView = (ListView) v.findViewById(R.id.mlist);
		// The empty view appears whenever the list has no rows, and its text switches between the
		// minimum-characters and no-results messages.
		mListView.setEmptyView(emptySearchView);
		mListView.setDividerHeight(10);
		mListView.setBackgroundColor(Color.TRANSPARENT);

		adapter = new SearchResultsAdapter(getActivity(), mSearchResults);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mSearchResults directly because the adapter is backed by
				// that same list.
				mActivity.logintoSubapp(mSearchResults.get(position).getCode(), mSearchResults.get(position).getTitle(),
						mSearchResults.get(position).isReplaced(), mSearchResults.get(position).getReplacedName());
			}
		});

		mEtInput = (EditText) v.findViewById(R.id.search);
		mEtInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Reads and trims the whole field rather than using s, so "  ab " becomes "ab" (length
			// 2), which clears the results and hides the indicator, while "abc" sends a request.
			// Each further keystroke sends another request, and stale replies are filtered out in
			// onHttpResponseSuccess.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String search = mEtInput.getText().toString();
				search = search.trim();

				if (search.length() < 3) {
					emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
					mSearchResults.clear();
					adapter.notifyDataSetChanged();
					showSearchIndicator(false);
				} else {
					HttpRequestServiceHelper.searchSubApps(mRalnovioApp, search);
					showSearchIndicator(true);
				}
			}
		});

		// Draws the rounded, bordered box on the input's parent and removes the EditText's own
		// background so that only the container shape shows.
		GradientDrawable mGDRegular = new GradientDrawable();
		mGDRegular.setColor(mRalnovioApp.getCommonColor("search_input_background"));
		mGDRegular.setCornerRadius(10);
		mGDRegular.setStroke(1, mRalnovioApp.getCommonColor("search_input_border"));

		((View) mEtInput.getParent()).setBackgroundDrawable(mGDRegular);
		((View) mEtInput.getParent()).setPadding(0, 0, 0, 0);
		mEtInput.setBackgroundDrawable(null);
		mEtInput.setTextColor(mRalnovioApp.getCommonColor("search_input_text"));
		mEtInput.setHint(R.string.login_label_code);
		mEtInput.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text"));

		ImageView ivLoader = (ImageView) v.findViewById(R.id.empty_list_view_spinner);
		ivLoader.setImageResource(mRalnovioApp.getCommonImage("loader"));

		// The reply to this initial request is displayed only if the trimmed input still equals
		// the string that was sent.
		if (mRalnovioApp.getGlobalBool("auto_start_search")) {
			HttpRequestServiceHelper.searchSubApps(mRalnovioApp, "");
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A search that is still in flight when the fragment resumes gets its progress indicator
		// back.
		if (HttpRequestServiceHelper.isRequestingAction(getActivity(), "ACTION_SEARCH_SUBAPPS")) {
			showSearchIndicator(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen always turns off the activity's logging-in layout.
		mActivity.setLayoutLoggingIn(false);
	}

	/**
	 * Uses the platform one-line dropdown row and sets text1 to the item's city.
	 */
	public class SearchCitiesAdapter extends ArrayAdapter<SearchResultCity> {
		public SearchCitiesAdapter(Context context, ArrayList<SearchResultCity> searchedCities) {
			super(context, android.R.layout.simple_dropdown_item_1line, searchedCities);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setText(getItem(position).getCity());
			return v;
		}
	}

	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

		private LayoutInflater vi;
		private ArrayList<SearchResult> items;
		/**
		 * This initializer runs during construction and reads mRalnovioApp, so the adapter can
		 * only be created after onCreate.
		 */
		private ImageLoader imageLoader = mRalnovioApp.getImageLoader();

		public SearchResultsAdapter(Context context, ArrayList<SearchResult> items) {
			super(context, 0, items);
			this.items = items;

			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SearchResult sr = items.get(position);

			// A fresh row and fresh drawables are made on every call, ignoring convertView.
			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);

			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp.getCommonColor("search_result_background"));
			mGDRegular.setCornerRadius(10);

			GradientDrawable mGDHighlight = new GradientDrawable();
			mGDHighlight.setColor(mRalnovioApp.getCommonColor("search_result_background_selected"));
			mGDHighlight.setCornerRadius(10);

			// StateListDrawable uses the first entry that matches, so the empty state set must
			// come last as the fallback. If it came first, every state would get the regular
			// drawable.
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState(new int[] { android.R.attr.state_pressed }, mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_focused }, mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_selected }, mGDHighlight);
			listColor.addState(new int[] {}, mGDRegular);
			v.setBackgroundDrawable(listColor.getConstantState().newDrawable());

			((TextView) v.findViewById(R.id.title)).setText(sr.getTitle());
			((TextView) v.findViewById(R.id.title)).setTextColor(mRalnovioApp.getCommonColor("search_result_text"));

			final ImageView logo = (ImageView) v.findViewById(R.id.logo);
			// A value above 0 is treated as a usable placeholder resource.
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");

			imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// While loading, the logo shows the placeholder if one exists, or otherwise no
					// bitmap.
					if (dummyImageId > 0)
						((ImageView) view).setImageResource(dummyImageId);
					else
						((ImageView) view).setImageBitmap(null);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Retry loading the same image once more, without a listener
					imageLoader.displayImage(imageUri, (ImageView) view);
				}
			});

			return v;
		}
	}

	/**
	 * Keeps the search icon and the progress indicator mutually exclusive.
	 */
	public void showSearchIndicator(boolean show) {
		if (show) {
			mIvSearchIcon.setVisibility(View.GONE);
			searchindicator.setVisibility(View.VISIBLE);
		} else {
			mIvSearchIcon.setVisibility(View.VISIBLE);
			searchindicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the results with the apps array from the reply, giving each one an empty replaced
	 * name. A missing key or bad JSON throws part-way: the exception is logged, any items parsed
	 * before the failure are kept, and the adapter is still notified. An empty array sets the
	 * no-results text, and otherwise that text is left unchanged.
	 */
	public void parseSubApps(String strResponse) {
		mSearchResults.clear();

		try {
			JSONObject jResult = new JSONObject(strResponse);
			JSONArray apps = jResult.getJSONArray("apps");

			if (apps.length() == 0) {
				emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
			} else {

				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = apps.getJSONObject(i);
					SearchResult newItem = new SearchResult(app.getString("title"), app.getString("code"),
							app.getString("logo"), app.getBoolean("replaced"), "");
					mSearchResults.add(newItem);
				}
			}
		} catch (JSONException e) {
			Log.v("parse subapps", e.toString());
		}

		Log.i("parse subapps", "num: " + String.valueOf(mSearchResults.size()));

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// The extra is URL-decoded as UTF-8, so "new+york" becomes "new york" before it is
		// compared with the trimmed input.
		if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {
			search_string = intent.getExtras().getString("searchstring");
			try {
				search_string = URLDecoder.decode(intent.getExtras().getString("searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Only show results that still match the current input
			if (mEtInput != null && search_string.equals(mEtInput.getText().toString().trim())) {
				parseSubApps(strResponse);
				// Stores the raw reply and its search string under the "Prefs" preferences.
				mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
						.putString("searchapps", strResponse).putString("searchstring", search_string).commit();
			}

			// Overlapping requests from successive keystrokes can still be pending, so the
			// indicator is hidden only once none remain.
			if (!HttpRequestServiceHelper.isRequestingAction(getActivity().getApplicationContext(),
					"ACTION_SEARCH_SUBAPPS"))
				showSearchIndicator(false);
		} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			// After a successful login the keyboard is hidden, and unless keep_search_screen is
			// set the input is cleared. Clearing it triggers the text watcher's
			// under-three-characters branch, which empties the results.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);

			if (!mRalnovioApp.getGlobalBool("keep_search_screen")) {
				mEtInput.setText("");
			}
		}
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse,
			Intent intent) {
		// Any failed request resets the logging-in layout and the indicator. A statusCode of 0
		// shows the long no-connection toast, and any other code shows the short search-error
		// toast.
		mActivity.setLayoutLoggingIn(false);
		showSearchIndicator(false);

		if (statusCode == 0) {
			Toast.makeText(getActivity(), R.string.no_connection_message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.search_error), Toast.LENGTH_SHORT).show();
		}
	}
}
