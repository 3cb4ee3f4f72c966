/*
 * Runs a hotspot search screen: a text field and a radius spinner each send a search request
 * through HttpRequestServiceHelper and show a busy indicator in place of the search icon. Results
 * arrive through the HttpResponseHandler callbacks below. A search response is applied only when
 * its decoded search string still equals the trimmed field text; it is then parsed into
 * mSearchResults, which the adapter shares, and saved to shared preferences. Tapping a result row
 * hands its code, title and replacement data to the host activity's logintoSubapp.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.SearchResult;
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

public class AppSelectHotspotsFragment extends Fragment implements HttpResponseHandler {
	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	private EditText mAutoCompleteTextView;
	private ImageView mIvSearchIcon;
	private View searchindicator;
	private RalnovioApplication mRalnovioApp;
	private AppSelectActivity mActivity;
	/**
	 * Root view kept across onCreateView calls, so the list, adapter and listeners are built only
	 * once per fragment instance.
	 */
	private View v;
	private TextView emptySearchView;
	private Spinner mSpinnerRadius;

	/**
	 * Decoded search string from the latest ACTION_SEARCH_SUBAPPS success response, used to drop
	 * responses for text the user has since changed.
	 */
	private String search_string = "";
	private String prevAutoCompleteSearch = "";

	private int selectedCityId = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an AppSelectActivity, or this cast throws ClassCastException.
		mActivity = (AppSelectActivity) getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A reused view may still be attached to its previous container, and a view can have only
		// one parent, so it is detached before being returned again.
		if (v != null) {
			((ViewGroup) v.getParent()).removeView(v);

		} else {
			v = inflater.inflate(R.layout.app_select_hotspots, container, false);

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
			mListView.setEmptyView(emptySearchView);

			// The adapter wraps the same list instance that parseSubApps clears and refills, so
			// notifyDataSetChanged is enough to show new results.
			adapter = new SearchResultsAdapter(getActivity(), mSearchResults);
			mListView.setAdapter(adapter);
			mListView.setDividerHeight(10);
			// An empty footer view adds one extra row after the results; the click listener
			// indexes mSearchResults by position, so the footer is added as not selectable.
			mListView.addFooterView(new View(getActivity()), null, false);
			mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// callback click search items
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mActivity.logintoSubapp(mSearchResults.get(position)
							.getCode(), mSearchResults.get(position).getTitle(),
							mSearchResults.get(position).isReplaced(),
							mSearchResults.get(position).getReplacedName());
				}

			});

			mAutoCompleteTextView = (EditText) v
					.findViewById(R.id.searchAutoComplete);
			mSpinnerRadius = (Spinner) v.findViewById(R.id.radius_spinner);
			
			mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable e) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Reads the whole field rather than s and trims it, so every keystroke sends a
					// request and several may be pending at once. Typing "ab" sends "a" and then
					// "ab"; a late response for "a" is ignored by the string check in
					// onHttpResponseSuccess.
					String search = mAutoCompleteTextView.getText().toString();
					search = search.trim();

					HttpRequestServiceHelper.searchSubAppsHotspots(
							mRalnovioApp, search, mSpinnerRadius.getSelectedItem().toString());
					showSearchIndicator(true);
				}
			});

			// The radius choices come from R.array.radius, and the selected entry's text is sent
			// as the radius argument of each search.
			ArrayAdapter<CharSequence> radiusAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.radius, android.R.layout.simple_spinner_item);
			radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			mSpinnerRadius.setAdapter(radiusAdapter);
			mSpinnerRadius.setBackgroundResource(mRalnovioApp.getCommonImage("spinner_background"));
			mSpinnerRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// Child 0 is the view showing the current selection; it is recoloured white
					// each time. Changing the radius re-runs the search for the current text.
					if(parent!=null && parent.getChildAt(0)!=null){
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
					}
					String search = mAutoCompleteTextView.getText().toString();
					search = search.trim();
					
					HttpRequestServiceHelper.searchSubAppsHotspots(
							mRalnovioApp, search, mSpinnerRadius.getSelectedItem().toString());
					showSearchIndicator(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			// The rounded, bordered background is drawn on the field's parent and the field's own
			// background is removed, so only the parent's box is visible.
			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp
					.getCommonColor("search_input_background"));
			mGDRegular.setCornerRadius(10);
			mGDRegular.setStroke(1, mRalnovioApp
					.getCommonColor("search_input_border"));

			((View) mAutoCompleteTextView.getParent())
					.setBackgroundDrawable(mGDRegular);
			((View) mAutoCompleteTextView.getParent()).setPadding(0, 0, 0, 0);

			mAutoCompleteTextView.setBackgroundDrawable(null);

			mAutoCompleteTextView.setTextColor(mRalnovioApp
					.getCommonColor("search_input_text_color"));
			mAutoCompleteTextView.setHint(R.string.login_label_code);
			mAutoCompleteTextView.setHintTextColor(mRalnovioApp
					.getCommonColor("search_input_text_color"));

			((ImageView) v.findViewById(R.id.empty_list_view_spinner))
					.setImageResource(mRalnovioApp.getCommonImage("loader"));

			// auto start search, if enabled
			if (mRalnovioApp.getGlobalBool("auto_start_search")) {
				// The automatic search uses searchSubApps with an empty string and no radius,
				// unlike the hotspot search sent from the listeners.
				HttpRequestServiceHelper.searchSubApps(mRalnovioApp, "");
			}

		}
		return v;
	}

	public void onResume() {
		super.onResume();

		// Restores the busy indicator when a search request is still pending while the fragment
		// comes back into view.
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
	 * True swaps the search icon for the progress indicator; false swaps them back.
	 */
	public void showSearchIndicator(boolean b) {
		if (b) {
			mIvSearchIcon.setVisibility(View.GONE);
			searchindicator.setVisibility(View.VISIBLE);
		} else {
			mIvSearchIcon.setVisibility(View.VISIBLE);
			searchindicator.setVisibility(View.GONE);
		}
	}

	// parse subapps from json and show
	public void parseSubApps(String strResponse) {

		// Clearing first means a parse error leaves only the items added before it: if the third
		// object lacks "logo", the first two stay in the list.
		mSearchResults.clear();

		try {
			JSONObject json = new JSONObject(strResponse);
			JSONArray objects = json.getJSONArray("apps");

			// An empty array replaces the minimum-characters hint in the empty view with the
			// no-results text.
			if (objects.length() == 0) {
				emptySearchView.setText(mRalnovioApp
						.getCommonString("leftmenu_search_no_results"));
			} else {
				for (int i = 0; i < objects.length(); i++) {
					JSONObject obj = objects.getJSONObject(i);

					// Each result starts with an empty replaced name.
					SearchResult newItem = new SearchResult(obj
							.getString("title"), obj.getString("code"),
							obj.getString("logo"), obj.getBoolean("replaced"),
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

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent) {

		if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {

			// This raw value stays in use if the UTF-8 decode below throws; on success "a+b"
			// becomes "a b".
			search_string = intent.getExtras().getString("searchstring");

			try {
				search_string = URLDecoder.decode(intent.getExtras().getString(
						"searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Only a response for the text currently in the field is shown and stored; responses
			// for older text are dropped here.
			if (mAutoCompleteTextView != null
					&& search_string.equals(mAutoCompleteTextView.getText()
							.toString().trim())) {

				parseSubApps(strResponse);

				// Stores the response, its search string and the spinner position under "Prefs";
				// commit writes them synchronously.
				mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
						.edit().putString("searchapps", strResponse)
						.putString("searchstring", search_string)
						.putInt("radius", mSpinnerRadius.getSelectedItemPosition())
						.commit();
			}

			// The indicator is hidden only once no search request is pending, so a response that
			// arrives while newer searches are still running leaves it visible.
			if (!HttpRequestServiceHelper.isRequestingAction(getActivity()
					.getApplicationContext(),
					"ACTION_SEARCH_SUBAPPS")) {
				showSearchIndicator(false);
			}

		} else if (requestAction
				.equals("ACTION_LOGINTO_SUBAPP")) {
			// After a successful login the keyboard is hidden. Clearing the field fires
			// onTextChanged, which sends a new search with an empty string.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(),
					0);

			if (!mRalnovioApp.getGlobalBool("keep_search_screen")) {
				mAutoCompleteTextView.setText("");
			}
		}
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		// Every error, whatever its action, resets the login layout and the indicator; status 0 is
		// reported as no connection, any other code as a search error.
		mActivity.setLayoutLoggingIn(false);
		showSearchIndicator(false);
		if (statusCode == 0) {
			Toast.makeText(getActivity(), R.string.no_connection_message,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.search_error),
					Toast.LENGTH_SHORT).show();

		}
	}

	// adapter for items in search screen
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {
		/**
		 * Same list object as the fragment's mSearchResults.
		 */
		private ArrayList<SearchResult> items;
		private LayoutInflater vi;

		/**
		 * Runs when the adapter is constructed, which happens in onCreateView after onCreate has
		 * set mRalnovioApp.
		 */
		private ImageLoader imageLoader = mRalnovioApp.getImageLoader();

		public SearchResultsAdapter(Context context,
				ArrayList<SearchResult> objects) {
			super(context, 0, objects);
			this.items = objects;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			final SearchResult sr = items.get(position);
			// A new row is inflated on every call and convertView is not reused.
			v = vi.inflate(R.layout.slidingmenu_searchitem, null);

			((TextView) v.findViewById(R.id.title)).setText(sr.getTitle());
			((TextView) v.findViewById(R.id.title)).setTextColor(mRalnovioApp
					.getCommonColor("search_result_text"));

			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp
					.getCommonColor("search_result_background"));
			mGDRegular.setCornerRadius(10);

			GradientDrawable mGDHighlight = new GradientDrawable();
			mGDHighlight.setColor(mRalnovioApp
					.getCommonColor("search_result_background_selected"));
			mGDHighlight.setCornerRadius(10);

			// StateListDrawable uses the first entry whose states match, and an empty state set
			// matches any state, so the regular background must be added last or it would hide the
			// highlight.
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState(
					new int[] { android.R.attr.state_pressed },
					mGDHighlight);
			listColor.addState(
					new int[] { android.R.attr.state_focused },
					mGDHighlight);
			listColor.addState(
					new int[] { android.R.attr.state_selected },
					mGDHighlight);

			listColor.addState(new int[] {}, mGDRegular);

			// The row gets a drawable created from the list's constant state rather than the list
			// itself.
			v.setBackgroundDrawable(listColor.getConstantState().newDrawable());

			final ImageView logo = (ImageView) v.findViewById(R.id.logo);
			// A positive id shows the placeholder while the logo loads; otherwise the image is
			// cleared so a stale bitmap is not shown.
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");

			imageLoader.displayImage(sr.getLogo(), logo, null,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if (dummyImageId > 0) {
								((ImageView) view)
										.setImageResource(dummyImageId);
							} else {
								((ImageView) view).setImageBitmap(null);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// Retries once with the same URI; the retry passes no listener, so
							// this method is not called again for it.
							imageLoader.displayImage(imageUri, (ImageView) view);
						}

					});

			return v;

		}
	}

}
