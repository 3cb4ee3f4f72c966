/*
 * Lets the user search sub-apps by typing: once the trimmed input has three or more characters a
 * search request is sent, and the HTTP callbacks refill a result list that the adapter shows.
 * onCreateView builds the view only once and keeps it in a field, so later calls detach and return
 * that same view with its listeners and results. A search response is used only if its decoded
 * search string still equals the current input; a used response is also saved in shared
 * preferences. Tapping a row passes that result's code, title and replacement data to the hosting
 * activity, and a login response hides the keyboard.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class AppSelectWelcomeInFragment extends Fragment implements
		HttpResponseHandler {

	private EditText mEtInput;
	private ImageView mIvSearchIcon;
	/**
	 * Cast from the hosting activity in onCreate; tap handling, onPause and error handling all
	 * call into it.
	 */
	AppSelectActivity mActivity;
	/**
	 * The adapter holds this same list, and it is cleared and refilled in place, so each change
	 * must be followed by notifyDataSetChanged.
	 */
	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	private View searchindicator;
	/**
	 * Root view cached across onCreateView calls; non-null means all widgets below are already
	 * wired up.
	 */
	private View v;
	private TextView emptySearchView;
	private RalnovioApplication mRalnovioApp;
	/**
	 * Decoded search string echoed by the last search response, compared against the current
	 * input.
	 */
	private String search_string = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (AppSelectActivity) getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// On a later call the cached root may still sit in its old parent, and Android throws if a
		// view that has a parent is added again, so it is detached first.
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			parent.removeView(v);
		} else {

			v = inflater.inflate(R.layout.app_select_welcome_in, container,
					false);
			mIvSearchIcon = (ImageView) v.findViewById(R.id.searchicon);
			mIvSearchIcon.setImageResource(mRalnovioApp
					.getCommonImage("search_icon"));
			searchindicator = v.findViewById(R.id.searchindicator);

			mSearchResults = new ArrayList<SearchResult>();
			emptySearchView = (TextView) v.findViewById(R.id.empty_search_view);
			emptySearchView.setTextColor(mRalnovioApp
					.getCommonColor("search_no_results"));
			emptySearchView.setText(mRalnovioApp
					.getCommonString("leftmenu_search_min_characters"));

			ListView mListView = (ListView) v.findViewById(R.id.mlist);
			// Shown whenever the list has no rows; its text switches between the minimum-length
			// hint and the no-results message.
			mListView.setEmptyView(emptySearchView);

			adapter = new SearchResultsAdapter(getActivity(), mSearchResults);
			mListView.setAdapter(adapter);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Position indexes the same list the adapter renders, so it matches
							// the row tapped as long as every list change was followed by
							// notifyDataSetChanged.
							mActivity.logintoSubapp(
									mSearchResults.get(position).getCode(),
									mSearchResults.get(position).getTitle(),
									mSearchResults.get(position).isReplaced(),
									mSearchResults.get(position)
											.getReplacedName());
						}
					});

			mEtInput = (EditText) v.findViewById(R.id.search);
			mEtInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String search = mEtInput.getText().toString();
					// Trimming means surrounding spaces don't count: "  ab " has length 2 and
					// stays below the minimum.
					search = search.trim();

					// Below the minimum, results are cleared and the hint restored instead of
					// sending a request; e.g. "abc" searches, but deleting back to "ab" empties
					// the list.
					if (search.length() < 3) {
						// 3 characters is minimum
						emptySearchView.setText(mRalnovioApp
								.getCommonString("leftmenu_search_min_characters"));
						mSearchResults.clear();
						adapter.notifyDataSetChanged();
						showSearchIndicator(false);
					} else {
						// Every keystroke at three or more characters sends a new request; older
						// responses are filtered out in onHttpResponseSuccess.
						HttpRequestServiceHelper.searchSubApps(mRalnovioApp,
								search);
						showSearchIndicator(true);
					}
				}
			});

			// make all nessesary adjustments so that the edittext grows with
			// it's theme
			((View) mEtInput.getParent())
					.setBackgroundResource(mRalnovioApp
							.getCommonImage("input_background"));
			((View) mEtInput.getParent()).setPadding(0, 0, 0, 0);
			// Drops the field's own background so only the themed background set on its parent
			// shows.
			mEtInput.setBackgroundDrawable(null);
			mEtInput.setTextColor(mRalnovioApp
					.getCommonColor("search_input_text_color"));
			mEtInput.setHint(R.string.login_label_code);
			mEtInput.setHintTextColor(mRalnovioApp
					.getCommonColor("search_input_text_color"));

			ImageView loader_image = (ImageView) v
					.findViewById(R.id.empty_list_view_spinner);
			loader_image.setImageResource(mRalnovioApp.getCommonImage("loader"));

			// Runs one empty-string search on first view creation; its response is only parsed
			// while the field is still empty, since the trimmed input must equal the decoded
			// search string.
			if (mRalnovioApp.getGlobalBool("auto_start_search")) {
				HttpRequestServiceHelper.searchSubApps(mRalnovioApp, "");
			}
		}

		return v;
	}

	public void onResume() {
		super.onResume();

		// A search still running from before a pause keeps the spinner visible after resume.
		if (HttpRequestServiceHelper.isRequestingAction(getActivity(),
				"ACTION_SEARCH_SUBAPPS")) {
			showSearchIndicator(true);
		}
	}

	public void onPause() {
		super.onPause();

		mActivity.setLayoutLoggingIn(false);
	}

	/**
	 * Swaps the search icon and the progress indicator so exactly one of them is visible.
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

	public void parseSubApps(String strResponse) {
		// Clearing first means a malformed response leaves an empty list, and a JSONException
		// mid-loop keeps the items added before it: if the third app lacks "logo", two rows
		// remain.
		mSearchResults.clear();
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(strResponse);
			JSONArray apps = jsonObj.getJSONArray("apps");

			// An empty array switches the empty view to the no-results text; the list is already
			// empty.
			if (apps.length() == 0) {
				emptySearchView.setText(mRalnovioApp
						.getCommonString("leftmenu_search_no_results"));
			} else {
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = apps.getJSONObject(i);

					// Title, code, logo and replaced must all be present or parsing stops here;
					// the replaced name is always set to an empty string.
					SearchResult newItem = new SearchResult(
							app.getString("title"), app.getString("code"),
							app.getString("logo"), app.getBoolean("replaced"),
							"");
					mSearchResults.add(newItem);
				}
			}
		} catch (JSONException e) {
			Log.v("parse subapps", e.toString());
		}
		Log.i("parse subapps", "num: " + mSearchResults.size());
		adapter.notifyDataSetChanged();
	}

	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent) {

		if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {

			search_string = intent.getExtras().getString("searchstring");
			try {
				// Decoding lets an encoded echo such as "a+b" match the typed "a b"; if decoding
				// fails the raw value read just above stays.
				search_string = URLDecoder.decode(intent.getExtras().getString(
						"searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// Drops responses for older input, so fast typing only shows results for the text
			// currently in the field.
			if (mEtInput != null
					&& search_string.equals(mEtInput.getText().toString()
							.trim())) {
				parseSubApps(strResponse);

				// save results for later use in shared prefs
				SharedPreferences pref = mRalnovioApp.getSharedPreferences(
						Constants.PREFS, 0);
				// commit() writes synchronously on the calling thread, storing the raw response
				// together with the string it belongs to.
				pref.edit()
						.putString("searchapps", strResponse)
						.putString("searchstring", search_string).commit();
			}

			// Hides the spinner only once no search request is pending, so overlapping searches
			// keep it visible.
			if (!HttpRequestServiceHelper.isRequestingAction(
					getActivity().getApplicationContext(),
					"ACTION_SEARCH_SUBAPPS")) {
				showSearchIndicator(false);
			}
		} else if (requestAction
				.equals("ACTION_LOGINTO_SUBAPP")) {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);
			// Unless keep_search_screen is set, clearing the field fires the text watcher, which
			// empties the results and restores the hint.
			if (!mRalnovioApp.getGlobalBool("keep_search_screen")) {
				mEtInput.setText("");
			}
		}
	}

	/**
	 * Any failed request, search or login, resets the login layout and hides the spinner. Status 0
	 * is shown as a connection problem, any other code as the search error.
	 */
	public void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		mActivity.setLayoutLoggingIn(false);
		showSearchIndicator(false);

		if (statusCode == 0) {
			Toast.makeText(getActivity(),
					R.string.no_connection_message, Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.search_error), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Renders each result with the themed title color, a highlight background for pressed, focused
	 * and selected states, and an asynchronously loaded logo.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {
		private ArrayList<SearchResult> items;
		private LayoutInflater vi;
		private ImageLoader imageLoader;

		public SearchResultsAdapter(Context context,
				ArrayList<SearchResult> items) {
			super(context, 0, items);
			this.items = items;
			this.imageLoader = mRalnovioApp.getImageLoader();
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final SearchResult sr = items.get(position);
			// A new row is inflated on every call; convertView is not reused.
			convertView = vi
					.inflate(R.layout.slidingmenu_searchitem, null);
			TextView title = (TextView) convertView
					.findViewById(R.id.list_item_entry_title);
			title.setText(sr.getTitle());
			((TextView) convertView.findViewById(R.id.list_item_entry_title))
					.setTextColor(mRalnovioApp
							.getCommonColor("searchresult_text_color"));

			// add some background to look at the colors we want
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(mRalnovioApp
							.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[] { android.R.attr.state_focused },
					new ColorDrawable(mRalnovioApp
							.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[] { android.R.attr.state_selected },
					new ColorDrawable(mRalnovioApp
							.getCommonColor("first_search_highlight_color")));
			// StateListDrawable uses the first state set that matches, and the empty set matches
			// every state, so it must be added last as the fallback.
			listColor.addState(new int[] {}, new ColorDrawable(mRalnovioApp
					.getCommonColor("first_search_regular_color")));
			convertView.setBackgroundDrawable(listColor);

			final ImageView logo = (ImageView) convertView
					.findViewById(R.id.logo);
			// A value of 0 or less means no placeholder, so the logo is cleared while loading
			// instead.
			final int dummyImageId = mRalnovioApp
					.getDrawableImage("dummy_image");
			
			imageLoader.displayImage(sr.getLogo(), logo, null,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if (dummyImageId > 0) {
								((ImageView) view).
									setImageResource(dummyImageId);
							} else {
								((ImageView) view).
									setImageBitmap(null);
							}
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// Retries once with a plain call that has no listener, so a second
							// failure is not retried again.
							imageLoader.displayImage(imageUri, (ImageView) view);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							
						}
					});

			return convertView;
		}
	}

	/**
	 * Uses the platform one-line dropdown layout and sets each row's text to the city name rather
	 * than the item's toString.
	 */
	public class SearchCitiesAdapter extends ArrayAdapter<SearchResultCity> {

		public SearchCitiesAdapter(Context context,
				ArrayList<SearchResultCity> searchedCities) {
			super(context, android.R.layout.simple_dropdown_item_1line,
					searchedCities);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			View v = super.getView(position, convertView, parent);
			TextView textView = (TextView) v.findViewById(android.R.id.text1);
			Object obj = getItem(position);

			textView.setText(((SearchResultCity) obj).getCity());
			return v;
		}
	}
}
