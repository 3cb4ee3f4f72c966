/*
 * Lets the user type a city name, fetch matching cities from the server once the first three
 * characters change, pick one, and then request sub-apps for that city filtered by the radius and
 * paid/free spinners. Requests go out through HttpRequestServiceHelper, and results come back
 * through the HttpResponseHandler callbacks, which dispatch on the action string. search_string,
 * selectedCityId and prevAutoCompleteSearch are shared between the text listeners, the spinner
 * listeners and those callbacks. A sub-app response is shown and saved to preferences only when
 * its echoed search string still matches the text field, and tapping a result hands its code to
 * the host activity.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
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

public class AppSelectLetsGoFragment extends Fragment implements HttpResponseHandler {

	/**
	 * Root view cached across onCreateView calls, so the widgets and listeners are built only once
	 * per fragment instance.
	 */
	private View v;
	private AppSelectActivity mActivity;
	private RalnovioApplication mRalnovioApp;

	private ImageView mIvSearchIcon;

	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	private TextView emptySearchView;
	private AutoCompleteTextView mAutoCompleteTextView;
	private Spinner mSpinnerRadius;
	private Spinner mSpinnerPaidfree;

	private View searchindicator;

	/**
	 * City name last chosen or echoed back by a response; it is sent with sub-app requests,
	 * written into the text field and used to filter the city dropdown.
	 */
	private String search_string = "";
	/**
	 * Three-character prefix last sent for a city lookup, compared ignoring case so that retyping
	 * the same prefix sends no new request.
	 */
	private String prevAutoCompleteSearch = "";
	/**
	 * Zero means no city has been chosen yet; spinner changes only start a sub-app search when
	 * this is non-zero.
	 */
	private int selectedCityId = 0;
	private SearchCitiesAdapter searchCitiesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an AppSelectActivity or this cast throws ClassCastException.
		mActivity = (AppSelectActivity) getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();

		// An empty adapter is created here so onCreateView can attach it to the text field before
		// any cities have loaded.
		searchCitiesAdapter = new SearchCitiesAdapter(getActivity(), new ArrayList<SearchResultCity>());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A view can have only one parent, so the cached view is detached from its old container
		// before it is returned again.
		if (v != null) {
			((ViewGroup) v.getParent()).removeView(v);
			return v;
		}
		v = inflater.inflate(R.layout.app_select_lets_go, container, false);

		mIvSearchIcon = (ImageView) v.findViewById(R.id.searchicon);
		mIvSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
		searchindicator = v.findViewById(R.id.searchindicator);

		mSearchResults = new ArrayList<SearchResult>();
		emptySearchView = (TextView) v.findViewById(R.id.empty_search_view);
		emptySearchView.setTextColor(mRalnovioApp.getCommonColor("search_no_results"));
		emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));

		ListView mListView = (ListView) v.findViewById(R.id.mlist);
		// The empty view first shows the minimum-characters hint; the parse methods swap in the
		// no-results text when a response is empty.
		mListView.setEmptyView(emptySearchView);
		adapter = new SearchResultsAdapter(getActivity(), mSearchResults);
		mListView.setAdapter(adapter);

		mListView.setDividerHeight(10);

		// The blank footer is added as not selectable, so list positions map directly onto indexes
		// of mSearchResults.
		mListView.addFooterView(new View(getActivity()), null, false);
		mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes mSearchResults directly, which holds because the list has no
				// header views and the footer cannot be clicked.
				mActivity.logintoSubapp(mSearchResults.get(position).getCode(), mSearchResults.get(position).getTitle(), mSearchResults.get(position).isReplaced(), mSearchResults.get(position).getReplacedName());
			}
		});

		mAutoCompleteTextView = (AutoCompleteTextView) v.findViewById(R.id.searchAutoComplete);
		mSpinnerRadius = (Spinner) v.findViewById(R.id.radius_spinner);
		mSpinnerPaidfree = (Spinner) v.findViewById(R.id.paidfree_spinner);

		mAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus re-runs the filter on the current trimmed text so the dropdown
				// repopulates; losing focus hides the soft keyboard.
				if (hasFocus) {
					((ArrayAdapter<?>) mAutoCompleteTextView.getAdapter()).getFilter().filter(mAutoCompleteTextView.getText().toString().trim(), null);
				} else {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
				}
			}
		});

		mAutoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger release the filter is re-run and the dropdown forced open; returning
				// false lets the normal touch handling for focus and cursor still run.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("touch", "TOUCH_UP: " + mAutoCompleteTextView.getAdapter().getCount());

					((ArrayAdapter<?>) mAutoCompleteTextView.getAdapter()).getFilter().filter(mAutoCompleteTextView.getText().toString().trim(), null);
					mAutoCompleteTextView.showDropDown();
				}

				return false;
			}
		});

		mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// The item comes from the adapter's filtered view, so position refers to what the
				// dropdown showed.
				SearchResultCity city = (SearchResultCity) mAutoCompleteTextView.getAdapter().getItem(position);
				search_string = city.getCity();
				startSearchSubAppsLetsGo(city.getCityId());
			}
		});

		// A threshold of three matches the three-character prefix used for server lookups below.
		mAutoCompleteTextView.setThreshold(3);
		mAutoCompleteTextView.setAdapter(searchCitiesAdapter);
		mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("testchange", "testchange");
				// Only the first three characters are sent to the server, and the adapter filters
				// the rest locally. Typing "Ams" sends "Ams"; extending it to "Amst" gives the
				// prefix "Ams" again, so no request is made; replacing it with "Rot" sends a new
				// request.
				String search = mAutoCompleteTextView.getText().toString().trim();
				if (search.length() >= 3) {
					search = search.substring(0, 3);
					if (!search.equalsIgnoreCase(prevAutoCompleteSearch)) {
						prevAutoCompleteSearch = search;
						startSearchCitiesForIds(search);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		ArrayAdapter<CharSequence> radiusAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.radius, android.R.layout.simple_spinner_item);
		radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerRadius.setAdapter(radiusAdapter);
		// Index 3 of R.array.radius is the default radius selection.
		mSpinnerRadius.setSelection(3);

		ArrayAdapter<CharSequence> paidFreeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.paidfree, android.R.layout.simple_spinner_item);
		paidFreeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerPaidfree.setAdapter(paidFreeAdapter);
		
		mSpinnerRadius.setBackgroundResource(mRalnovioApp.getCommonImage("spinner_background"));
		mSpinnerPaidfree.setBackgroundResource(mRalnovioApp.getCommonImage("spinner_background"));

		mSpinnerRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Recolours the spinner's displayed item white; the null checks cover a call made
				// before the spinner has a child view.
				if (parent != null)
					if (parent.getChildAt(0) != null)
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

				// Spinners also report their initial selection, so with no city chosen this only
				// resets the indicator instead of searching.
				if (selectedCityId == 0)
					showSearchIndicator(false);
				else
					startSearchSubAppsLetsGo(selectedCityId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSpinnerPaidfree.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (parent != null)
					if (parent.getChildAt(0) != null)
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

				if (selectedCityId == 0)
					showSearchIndicator(false);
				else
					startSearchSubAppsLetsGo(selectedCityId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The rounded, bordered shape is set on the text field's parent, and the field's own
		// background is removed so only that shape shows.
		GradientDrawable mGDRegular = new GradientDrawable();
		mGDRegular.setColor(mRalnovioApp.getCommonColor("search_input_background"));
		mGDRegular.setCornerRadius(10);
		mGDRegular.setStroke(1, mRalnovioApp.getCommonColor("search_input_border"));
		
		((View) mAutoCompleteTextView.getParent()).setBackgroundDrawable(mGDRegular);
		((View) mAutoCompleteTextView.getParent()).setPadding(0, 0, 0, 0);
		mAutoCompleteTextView.setBackgroundDrawable(null);
		mAutoCompleteTextView.setTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));
		mAutoCompleteTextView.setHint(R.string.login_label_code);
		mAutoCompleteTextView.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));

		((ImageView) v.findViewById(R.id.empty_list_view_spinner)).setImageResource(mRalnovioApp.getCommonImage("loader"));

		// When the auto_start_search flag is set, a sub-app search with an empty string is started
		// as soon as the view is built.
		if (mRalnovioApp.getGlobalBool("auto_start_search")) {
			HttpRequestServiceHelper.searchSubApps(mRalnovioApp, "");
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores the progress indicator if a sub-app search is still in flight when the fragment
		// comes back.
		if (HttpRequestServiceHelper.isRequestingAction(getActivity(), "ACTION_SEARCH_SUBAPPS"))
			showSearchIndicator(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen resets the activity's logging-in layout.
		mActivity.setLayoutLoggingIn(false);
	}

	/**
	 * Exactly one of the search icon and the progress indicator is visible at a time.
	 */
	public void showSearchIndicator(boolean show) {
		if (show == true) {
			mIvSearchIcon.setVisibility(View.GONE);
			searchindicator.setVisibility(View.VISIBLE);
		} else {
			mIvSearchIcon.setVisibility(View.VISIBLE);
			searchindicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a fresh city list from the "cities" array. On a JSON error the entries parsed before
	 * the failing one are kept. The adapter is then replaced and filtered by search_string, so the
	 * dropdown shows only this response's cities that match the decoded string.
	 */
	private void parseCities(String strResponse) {
		ArrayList<SearchResultCity> searchedCities = new ArrayList<SearchResultCity>();

		try {
			JSONObject json = new JSONObject(strResponse);
			JSONArray cities = json.getJSONArray("cities");

			if (cities.length() == 0)
				emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));

			for (int i = 0; i < cities.length(); i++) {
				JSONObject city = cities.getJSONObject(i);

				SearchResultCity newItem = new SearchResultCity(city.getString("city"), city.getInt("id"));
				searchedCities.add(newItem);
			}
		} catch (JSONException e) {
			Log.v("error", e.toString());
		}
		Log.i("cities", "cities gevuld");

		searchCitiesAdapter = new SearchCitiesAdapter(getActivity(), searchedCities);
		mAutoCompleteTextView.setAdapter(searchCitiesAdapter);
		((ArrayAdapter<?>) mAutoCompleteTextView.getAdapter()).getFilter().filter(search_string, null);
	}

	/**
	 * The indicator is shown at once and hidden in onHttpResponseSuccess or onHttpResponseError.
	 */
	private void startSearchCitiesForIds(String search) {
		HttpRequestServiceHelper.searchCitiesForIds(mRalnovioApp, search);
		showSearchIndicator(true);
	}

	private void startSearchSubAppsLetsGo(int cityId) {
		// The id is stored so that later spinner changes can repeat the search for the same city.
		selectedCityId = cityId;

		if (!mAutoCompleteTextView.getText().toString().trim().equalsIgnoreCase(search_string)) {
			// set threshold to a very high value, in order not to autocomplete to anything
			mAutoCompleteTextView.setThreshold(1000);
			// setText still fires onTextChanged, which can start a city lookup if the new
			// three-character prefix differs from the previous one.
			mAutoCompleteTextView.setText(search_string);
			mAutoCompleteTextView.setThreshold(3);
		}

		// Strips every character that is not a digit or a dot, so a label such as "25 km" becomes
		// "25".
		String radiusString = mSpinnerRadius.getSelectedItem().toString().replaceAll("[^\\d.]", "");
		// The paid/free spinner label is sent unchanged.
		HttpRequestServiceHelper.searchSubAppsLetsgo(mRalnovioApp, cityId, search_string, radiusString, mSpinnerPaidfree.getSelectedItem().toString());
		showSearchIndicator(true);
	}

	/**
	 * Clears the shared result list first, then fills it from the "apps" array. On a JSON error
	 * the entries added before the failure stay, and notifyDataSetChanged refreshes the list
	 * either way.
	 */
	public void parseSubApps(String strResponse) {
		mSearchResults.clear();
		try {
			JSONObject json = new JSONObject(strResponse);
			JSONArray apps = json.getJSONArray("apps");

			if (apps.length() == 0)
				emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));

			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);

				String replacedName = "";

				SearchResult newItem = new SearchResult(app.getString("title"), app.getString("code"), app.getString("logo"), app.getBoolean("replaced"), replacedName);
				mSearchResults.add(newItem);
			}
		} catch (JSONException e) {
			Log.v("parse subapps", e.toString());
		}

		Log.i("parse subapps", "num: " + mSearchResults.size());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		
		// Each branch reads the echoed search string from the intent extras; the decoded value
		// replaces the raw one, and if decoding throws, the raw value stays.
		if (requestAction.equals("ACTION_SEARCH_CITIES")) {
			search_string = intent.getExtras().getString("searchstring");
			
			try {
				// URLDecoder turns "+" and "%20" into spaces, so "San+Jose" becomes "San Jose".
				search_string = URLDecoder.decode(intent.getExtras().getString("searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			parseCities(strResponse);

			// Several prefix lookups can overlap, so the indicator is hidden only when no city
			// request is still pending.
			if (!HttpRequestServiceHelper.isRequestingAction(getActivity().getApplicationContext(), "ACTION_SEARCH_CITIES"))
				showSearchIndicator(false);
			
		} else if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {

			search_string = intent.getExtras().getString("searchstring");
			try {
				search_string = java.net.URLDecoder.decode(intent.getExtras().getString("searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// A response whose search string no longer matches the field belongs to an earlier
			// city and is ignored. A matching one is shown and saved under "Prefs" with the city
			// id, the raw response, the string and the radius position.
			if (mAutoCompleteTextView != null && search_string.equals(mAutoCompleteTextView.getText().toString().trim())) {
				parseSubApps(strResponse);

				mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
					.edit()
					.putInt("selected_city_id", selectedCityId)
					.putString("searchapps", strResponse)
					.putString("searchstring", search_string)
					.putInt("radius", mSpinnerRadius.getSelectedItemPosition())
					.commit();
			}

			// As with city lookups, the indicator stays on while another sub-app search is
			// pending.
			if (!HttpRequestServiceHelper.isRequestingAction(getActivity().getApplicationContext(), "ACTION_SEARCH_SUBAPPS"))
				showSearchIndicator(false);
			
		} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			// After a sub-app login response the keyboard is hidden, and the field is cleared
			// unless the keep_search_screen flag is set.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);

			if (!mRalnovioApp.getGlobalBool("keep_search_screen"))
				mAutoCompleteTextView.setText("");
		}
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Any failed request resets both the logging-in layout and the indicator; status code 0 is
		// treated as having no connection.
		mActivity.setLayoutLoggingIn(false);
		showSearchIndicator(false);
		
		if (statusCode == 0)
			Toast.makeText(getActivity(), R.string.no_connection_message, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getActivity(), getString(R.string.search_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dropdown adapter for cities. getView sets the row text from getCity(), while ArrayAdapter's
	 * built-in filter compares each item's toString(), so matching depends on
	 * SearchResultCity.toString().
	 */
	public class SearchCitiesAdapter extends ArrayAdapter<SearchResultCity> {

		public SearchCitiesAdapter(Context context, ArrayList<SearchResultCity> searchedCities) {
			super(context, android.R.layout.simple_dropdown_item_1line, searchedCities);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			
			TextView city = (TextView) v.findViewById(android.R.id.text1);
			city.setText(getItem(position).getCity());

			return v;
		}
	}

	/**
	 * Row adapter for sub-app results; each row gets a new inflated view and its own
	 * state-dependent background.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

		private ArrayList<SearchResult> items;
		private LayoutInflater vi;

		/**
		 * This initializer reads the outer fragment's mRalnovioApp, so the adapter can only be
		 * built after onCreate has set it.
		 */
		private ImageLoader imageLoader = mRalnovioApp.getImageLoader();

		public SearchResultsAdapter(Context context, ArrayList<SearchResult> items) {
			// Resource id 0 is passed because getView is overridden and never uses the superclass
			// layout.
			super(context, 0, items);
			this.items = items;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult sr = items.get(position);

			// convertView is not reused, so every call inflates a new row.
			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);

			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(sr.getTitle());
			title.setTextColor(mRalnovioApp.getCommonColor("search_result_text"));

			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp.getCommonColor("search_result_background"));
			mGDRegular.setCornerRadius(10);
			GradientDrawable mGDHighlight = new GradientDrawable();
			mGDHighlight.setColor(mRalnovioApp.getCommonColor("search_result_background_selected"));
			mGDHighlight.setCornerRadius(10);

			StateListDrawable listColor = new StateListDrawable();
			// StateListDrawable uses the first entry whose states match, so the empty state set,
			// which matches everything, must come last as the fallback.
			listColor.addState(new int[] { android.R.attr.state_pressed }, mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_focused }, mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_selected }, mGDHighlight);
			listColor.addState(new int[] {}, mGDRegular);

			// newDrawable from the constant state gives the row its own drawable instance.
			v.setBackgroundDrawable(listColor.getConstantState().newDrawable());

			ImageView logo = (ImageView) v.findViewById(R.id.logo);
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");

			imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Shows the placeholder when the dummy image id resolved to a positive value;
					// otherwise clears the image so a previous logo is not left visible.
					if (dummyImageId > 0)
						((ImageView) view).setImageResource(dummyImageId);
					else
						((ImageView) view).setImageBitmap(null);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Requests the same URI again with the loader's default options and no
					// listener.
					imageLoader.displayImage(imageUri, (ImageView) view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			return v;
		}
	}

}
