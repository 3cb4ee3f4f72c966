/*
 * Searches for sub-apps and logs into the one the user taps in the results list. The global
 * "search_letsgo" flag picks the layout and the search mode. In plain mode, typed text of three or
 * more characters is sent straight to HttpRequestServiceHelper. In letsgo mode, an autocomplete
 * field first fetches cities by prefix, then searches by the chosen city id, the radius spinner
 * and the paid/free spinner. Responses arrive in onHttpResponseSuccess and onHttpResponseError,
 * which fill mSearchResults (shared with SearchResultsAdapter) or the cities adapter, save the
 * last search in "Prefs", or open the next screen after a login. A global layout listener detects
 * the soft keyboard and moves the logo and input out of its way.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;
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
 * Request results come back through the HttpActivity callbacks overridden below, keyed by their
 * action string.
 */
public class Search extends HttpActivity {
	/**
	 * Created by setLayoutLoggingIn and reused while it is showing, so a login request never
	 * stacks two dialogs.
	 */
	private ProgressDialog mLogintoSubAppProgressDialog;
	/**
	 * Kept so showReplacedAppDialog does not open a second copy and onPause can dismiss it.
	 */
	private AlertDialog mReplacedAppDialog;
	private EditText mEtInput;
	private ImageView mIvSearchIcon;
	/**
	 * Backs SearchResultsAdapter directly, so parseSubApps must clear and refill this same list
	 * rather than assign a new one, or the adapter would keep showing the old list.
	 */
	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	private RalnovioApplication mRalnovioApp;
	private TextView emptySearchView;
	/**
	 * Read once in onCreate; mAutoCompleteTextView and both spinners are only looked up when it is
	 * true and stay null otherwise.
	 */
	private boolean searchLetsGo = false;
	private AutoCompleteTextView mAutoCompleteTextView;
	private Spinner mSpinnerRadius;
	private Spinner mSpinnerPaidfree;
	/**
	 * Holds either the URL-decoded search string echoed by the last response or the name of the
	 * chosen city; compared against the input text to drop stale responses.
	 */
	private String search_string = "";
	/**
	 * Last three-letter prefix sent for a cities lookup, so typing more letters with the same
	 * prefix sends no new request.
	 */
	private String prevAutoCompleteSearch = "";
	private SearchCitiesAdapter searchCitiesAdapter;
	/**
	 * Zero means no city has been chosen yet, so spinner changes do not start a search.
	 */
	private int selectedCityId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created empty before the layout exists so the autocomplete field has an adapter until
		// the first cities response replaces it.
		searchCitiesAdapter = new SearchCitiesAdapter(this, new ArrayList<SearchResultCity>());

		mRalnovioApp = (RalnovioApplication) this.getApplication();
		searchLetsGo = mRalnovioApp.getGlobalBool("search_letsgo");
		if (searchLetsGo) {
			setContentView(R.layout.search_letsgo);
		} else {
			setContentView(R.layout.search);
		}
		final ImageView logo = (ImageView) findViewById(R.id.logo);
		final RelativeLayout inputContainer = (RelativeLayout) findViewById(R.id.inputcontainer);

		// A zero resource id means no logo is configured, so the logo view is hidden.
		if (mRalnovioApp.getCommonImage("standard_logo") == 0) {
			logo.setVisibility(View.GONE);
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			int displayHeight = display.getHeight();

			logo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
			// The logo may use at most half the screen height, e.g. 960 px on a 1920 px display.
			logo.setMaxHeight((int) (displayHeight * 0.5));
			// Only the plain layout pads the logo; the percentage is multiplied before dividing so
			// integer math keeps it, e.g. 10 * 1920 / 100 = 192 px.
			if (!mRalnovioApp.getGlobalBool("search_letsgo"))
				logo.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
						.getDisplayMetrics()), (mRalnovioApp.getGlobalInt("search_input_top_margin_percentage") * displayHeight) / 100,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
		}

		final View backgroundView = findViewById(R.id.search_background);
		backgroundView.setBackgroundResource(mRalnovioApp.getCommonImage("background"));

		// Must exist before the adapter at the next step is built on it.
		mSearchResults = new ArrayList<SearchResult>();

		emptySearchView = (TextView) findViewById(R.id.empty_search_view);
		emptySearchView.setTextColor(mRalnovioApp.getCommonColor("search_no_results"));
		// The empty view starts with the minimum-characters hint until the user has typed enough.
		emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));

		ListView mListView = (ListView) findViewById(R.id.mlist);
		mListView.setEmptyView(emptySearchView);

		this.adapter = new SearchResultsAdapter(this, mSearchResults);
		mListView.setAdapter(this.adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mSearchResults directly, which works because the adapter is
				// backed by that same list.
				logintoSubapp(mSearchResults.get(position).getCode(), mSearchResults.get(position).getTitle(), mSearchResults.get(position).isReplaced(),
						mSearchResults.get(position).getReplacedName());
			}
		});

		mIvSearchIcon = (ImageView) findViewById(R.id.searchicon);

		mIvSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
		Display display = getWindowManager().getDefaultDisplay();
		int displayHeight = display.getHeight();
		// Input row is 50dp tall with 20dp side margins, 25dp bottom and the same percentage-based
		// top margin as the logo; the keyboard listener below rebuilds these params.
		LinearLayout.LayoutParams inputparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		inputparams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
				(mRalnovioApp.getGlobalInt("search_input_top_margin_percentage") * displayHeight) / 100,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
		inputContainer.setLayoutParams(inputparams);

		mEtInput = (EditText) findViewById(R.id.search);
		mEtInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each edit with three or more trimmed characters sends a new request; older responses
			// are discarded later by comparing search_string with the current text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String search = mEtInput.getText().toString();
				search = search.trim();

				// Short input clears the list and restores the hint, e.g. "ab " trims to "ab" and
				// shows nothing.
				if (search.length() < 3) {
					emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
					mSearchResults.clear();
					adapter.notifyDataSetChanged();
					showSearchIndicator(false);

				} else {
					if (mRalnovioApp.getGlobalBool("search_letsgo")) {
						// LETS GO SPECIAL
						String radiusString = mSpinnerRadius.getSelectedItem().toString().replaceAll("[^\\d.]", "");
						// The regex strips everything except digits and dots from the radius
						// label, e.g. "25 km" becomes "25"; the spinners exist here because this
						// branch only runs in letsgo mode.
						HttpRequestServiceHelper.searchSubAppsLetsgo(mRalnovioApp, search, radiusString, mSpinnerPaidfree.getSelectedItem()
								.toString());
					} else {
						HttpRequestServiceHelper.searchSubApps(mRalnovioApp, search);
					}
					showSearchIndicator(true);
				}

			}
		});

		// Runs on every layout pass, so the keyboard check below is repeated whenever the window
		// size changes.
		backgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();

				backgroundView.getWindowVisibleDisplayFrame(r);

				int backgroundheight = backgroundView.getHeight();
				int rootheight = backgroundView.getRootView().getHeight();

				// The soft keyboard is taken as shown when it covers more than a third of the screen
				int heightDiff = rootheight - (r.bottom - r.top);
				// For example, a 1920 px root with a 1000 px visible frame gives a difference of
				// 920, more than 640, so the keyboard counts as visible.
				boolean keyboardVisible;
				if (heightDiff > rootheight / 3) {
					keyboardVisible = true;
				} else {
					keyboardVisible = false;
				}

				// With the keyboard up, the logo is hidden and the input moves to a 10dp top
				// margin; the background is shifted up by the covered height and fixed at full
				// root height so it is not squeezed.
				if (keyboardVisible) {
					logo.setVisibility(View.GONE);
					LinearLayout.LayoutParams inputparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
					inputparams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), (int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
							getResources().getDisplayMetrics()));
					inputContainer.setLayoutParams(inputparams);
					((RelativeLayout.LayoutParams) backgroundView.getLayoutParams()).topMargin = -heightDiff;
					((RelativeLayout.LayoutParams) backgroundView.getLayoutParams()).height = rootheight;
				} else {
					// Keyboard hidden: logo and the percentage top margin come back, and the
					// background returns to its unshifted position.
					logo.setVisibility(View.VISIBLE);
					Display display = getWindowManager().getDefaultDisplay();
					int displayHeight = display.getHeight();
					LinearLayout.LayoutParams inputparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
					inputparams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
							(mRalnovioApp.getGlobalInt("search_input_top_margin_percentage") * displayHeight) / 100,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
					inputContainer.setLayoutParams(inputparams);
					((RelativeLayout.LayoutParams) backgroundView.getLayoutParams()).topMargin = 0;
				}

			}
		});

		// LETS GO SPECIAL
		if (searchLetsGo) {
			// These views exist only in the letsgo layout.
			mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.searchAutoComplete);
			mSpinnerRadius = (Spinner) findViewById(R.id.radius_spinner);
			mSpinnerPaidfree = (Spinner) findViewById(R.id.paidfree_spinner);

			mAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus re-filters the current city list so the dropdown matches the
					// text; losing focus hides the keyboard.
					if (hasFocus) {
						((ArrayAdapter<SearchResultCity>) mAutoCompleteTextView.getAdapter()).getFilter().filter(
								mAutoCompleteTextView.getText().toString().trim(), null);
					} else {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
					}

				}
			});

			mAutoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On finger lift, re-filter and force the dropdown open; returning false lets
					// the field still handle the touch normally.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Log.i("touch", "TOUCH_UP: " + mAutoCompleteTextView.getAdapter().getCount());
						((ArrayAdapter<SearchResultCity>) mAutoCompleteTextView.getAdapter()).getFilter().filter(
								mAutoCompleteTextView.getText().toString().trim(), null);
						mAutoCompleteTextView.showDropDown();
					}
					return false;
				}
			});

			mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					// A threshold of 1000 keeps the text change from this selection from reopening
					// the dropdown.
					mAutoCompleteTextView.setThreshold(1000);
					SearchResultCity city = (SearchResultCity) mAutoCompleteTextView.getAdapter().getItem(position);
					// The city name is stored first because startSearchSubAppsLetsGo compares the
					// field with it and writes it back.
					search_string = city.getCity();
					startSearchSubAppsLetsGo( city.getCityId() );
					// Moving focus away from the field runs its focus-loss branch, which hides the
					// keyboard.
					mIvSearchIcon.requestFocus();
				}
			});

			// Matches the three-letter prefix used for city lookups.
			mAutoCompleteTextView.setThreshold(3);
			mAutoCompleteTextView.setAdapter(searchCitiesAdapter);
			mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// Cities are fetched by their first three letters only
					String search = mAutoCompleteTextView.getText().toString().trim();
					// Only the first three letters are sent, e.g. "Amsterdam" sends "Ams"; later
					// typing with the prefix "ams" sends nothing new because the comparison
					// ignores case.
					if (search.length() >= 3) {
						search = search.substring(0, 3);
						if (!search.equalsIgnoreCase(prevAutoCompleteSearch)) {
							prevAutoCompleteSearch = search;
							startSearchCitiesForIds( search );
						}
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// Spinner entries come from string-array resources.
			ArrayAdapter<CharSequence> radiusAdapter = ArrayAdapter.createFromResource(this, R.array.radius, android.R.layout.simple_spinner_item);
			radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerRadius.setAdapter(radiusAdapter);

			ArrayAdapter<CharSequence> paidFreeAdapter = ArrayAdapter.createFromResource(this, R.array.paidfree, android.R.layout.simple_spinner_item);
			paidFreeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerPaidfree.setAdapter(paidFreeAdapter);

			mSpinnerRadius.setBackgroundResource(mRalnovioApp.getCommonImage("spinner_background"));
			mSpinnerPaidfree.setBackgroundResource(mRalnovioApp.getCommonImage("spinner_background"));

			AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// The selected item's own view is recoloured white each time a selection is
					// made.
					if (parent != null) {
						if (parent.getChildAt(0) != null) {
							((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
						}
					}
					// Selection events can fire before any city is picked; in that case only the
					// search indicator is reset.
					if (selectedCityId == 0) {
						showSearchIndicator(false);
					} else {
						startSearchSubAppsLetsGo( selectedCityId );
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};

			mSpinnerRadius.setOnItemSelectedListener(mOnItemSelectedListener);
			mSpinnerPaidfree.setOnItemSelectedListener(mOnItemSelectedListener);
		}
		// Whichever field the current layout uses gets the shared input styling.
		EditText searchInput;
		if (searchLetsGo) {
			searchInput = mAutoCompleteTextView;
		} else {
			searchInput = mEtInput;
		}
		((View) searchInput.getParent()).setBackgroundResource(mRalnovioApp.getCommonImage("input_background"));
		((View) searchInput.getParent()).setPadding(0, 0, 0, 0);

		// Removing the field's own background lets the parent's configured input background show
		// through.
		searchInput.setBackgroundDrawable(null);
		searchInput.setTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));
		searchInput.setHint(R.string.login_label_code);
		searchInput.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));
		((ImageView) findViewById(R.id.empty_list_view_spinner)).setImageResource(mRalnovioApp.getCommonImage("loader"));

		// START SEARCH ON START
		if (mRalnovioApp.getGlobalBool("auto_start_search")) {
			// An empty query is sent on start when the app is configured to search immediately.
			HttpRequestServiceHelper.searchSubApps(mRalnovioApp, "");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// After a pause, the indicator and login progress come back if their requests are still
		// running.
		if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_SEARCH_SUBAPPS")) {
			showSearchIndicator(true);

		}

		if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP")) {
			this.setLayoutLoggingIn(true);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Both dialogs are closed when the activity pauses; onResume reopens the login progress if
		// that request is still pending.
		if (mReplacedAppDialog != null && mReplacedAppDialog.isShowing()) {
			mReplacedAppDialog.dismiss();
		}

		this.setLayoutLoggingIn(false);

	}

	public void logintoSubapp(String code, String title, boolean replaced, String replacedName) {
		// An empty code only shows a toast, a replaced app asks for confirmation first, and
		// anything else starts the login with its progress dialog.
		if (code.equals("")) {
			Toast.makeText(this, this.getString(R.string.login_label_givecode), Toast.LENGTH_SHORT).show();

		} else if (replaced) {
			showReplacedAppDialog(code);

		} else {
			setLayoutLoggingIn(true);
			HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, false, 0);
		}
	}

	private void showReplacedAppDialog(final String code) {
		// A new dialog is built only when none is showing; an already open dialog keeps the code
		// it was built with.
		if (mReplacedAppDialog == null || !mReplacedAppDialog.isShowing()) {
			mReplacedAppDialog = new AlertDialog.Builder(this).setTitle(R.string.search_app_not_available_title)
					.setMessage(R.string.search_app_not_available_msg)
					.setPositiveButton(R.string.search_app_not_available_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retries with replaced set to false so the confirmed login goes
							// straight through.
							logintoSubapp(code, "", false, "");
						}
					}).setNegativeButton(R.string.search_app_not_available_no, null).create();

		}
		if (!mReplacedAppDialog.isShowing()) {
			mReplacedAppDialog.show();
		}
	}

	private void setLayoutLoggingIn(boolean loggingIn) {
		if (loggingIn) {
			// Indeterminate and not cancelable, so the user cannot dismiss it while the login
			// runs.
			if (mLogintoSubAppProgressDialog == null || !mLogintoSubAppProgressDialog.isShowing()) {
				mLogintoSubAppProgressDialog = ProgressDialog.show(this, this.getString(R.string.search_get_app),
						this.getString(R.string.login_label_checkingcode), true, false);
			}

		} else {
			if (mLogintoSubAppProgressDialog != null && mLogintoSubAppProgressDialog.isShowing()) {
				mLogintoSubAppProgressDialog.dismiss();
			}
		}
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals("ACTION_SEARCH_CITIES")) {

			// The raw string is kept if URL decoding fails; otherwise it is replaced by the
			// decoded form.
			search_string = intent.getExtras().getString("searchstring");
			try {
				search_string = URLDecoder.decode(intent.getExtras().getString("searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			parseCities(strResponse);
			// The indicator stays on while another cities request is still pending.
			if (!HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), "ACTION_SEARCH_CITIES")) {
				showSearchIndicator(false);
			}
		}

		if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {

			search_string = intent.getExtras().getString("searchstring");
			try {
				search_string = URLDecoder.decode(intent.getExtras().getString("searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// Results are applied only if the decoded search string equals the current trimmed
			// text of either field, e.g. a reply for "piz" is ignored once "pizza" is typed.
			if (((mEtInput != null && search_string.equals(mEtInput.getText().toString().trim())) || (mAutoCompleteTextView != null && search_string
					.equals(mAutoCompleteTextView.getText().toString().trim())))) {
				parseSubApps(strResponse);
				if (searchLetsGo) {
					// The last search is saved in "Prefs"; letsgo mode also saves the city id and
					// the radius spinner position.
					mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putInt("selected_city_id", selectedCityId)
							.putString("searchapps", strResponse).putString("searchstring", search_string)
							.putInt("radius", mSpinnerRadius.getSelectedItemPosition()).commit();
				} else {
					mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("searchapps", strResponse)
							.putString("searchstring", search_string).commit();
				}
			}
			// The indicator stays on while a newer sub-app search is still pending.
			if (!HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), "ACTION_SEARCH_SUBAPPS")) {
				showSearchIndicator(false);
			}
		} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			// The next screen is Start when the dashboard flag is set, else Main.
			Class c;
			if (mRalnovioApp.getGlobalBool("use_dashboard", false)) {
				c = Start.class;
			} else {
				c = Main.class;
			}
			Intent mainIntent = new Intent(this, c);
			// Unless the search screen is kept, activities above the target are cleared and this
			// one finishes after starting it.
			if (!mRalnovioApp.getGlobalBool("keep_search_screen")) {
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			startActivity(mainIntent);

			if (!mRalnovioApp.getGlobalBool("keep_search_screen")) {
				finish();
				mEtInput.setText("");
			}

			this.setLayoutLoggingIn(false);
		}

	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		this.setLayoutLoggingIn(false);
		showSearchIndicator(false);
		// A status code of zero is reported as no connection, any other code as a generic search
		// error.
		if (statusCode == 0) {
			Toast.makeText(this, R.string.no_connection_message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, this.getString(R.string.search_error), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shows one row per SearchResult, with a title, configured colours and a logo loaded by
	 * ImageLoader.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

		private Context context;
		private ArrayList<SearchResult> items;
		private LayoutInflater vi;
		/**
		 * Reads the outer activity's mRalnovioApp when built, so the adapter must be constructed
		 * after that field is set.
		 */
		private ImageLoader imageLoader = mRalnovioApp.getImageLoader();

		public SearchResultsAdapter(Context context, ArrayList<SearchResult> items) {
			super(context, 0, items);
			this.context = context;
			this.items = items;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult sr = items.get(position);

			// A fresh row is inflated on every call; convertView is not reused.
			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);

			TextView mTitle = (TextView) v.findViewById(R.id.list_item_entry_title);
			mTitle.setText(sr.getTitle());

			((TextView) v.findViewById(R.id.list_item_entry_title)).setTextColor(mRalnovioApp.getCommonColor("searchresult_text_color"));
			// StateListDrawable uses the first state set that matches, so the empty catch-all set
			// must be added last or it would hide the highlight states.
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[] {}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_regular_color")));
			v.setBackgroundDrawable(listColor);

			ImageView logo = (ImageView) v.findViewById(R.id.logo);
			// A positive id means a placeholder image is configured.
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");

			imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Shows the placeholder while loading, or clears the view when there is none.
					if (dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					} else {
						((ImageView) view).setImageBitmap(null);
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Retries with no listener, so a failed retry does not come back here.
					imageLoader.displayImage(imageUri, ((ImageView) view));
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			return v;
		}
	}

	/**
	 * Swaps the search icon for the progress indicator or back; both views are found by id on each
	 * call.
	 */
	public void showSearchIndicator(boolean visible) {
		if (visible) {
			(findViewById(R.id.searchicon)).setVisibility(View.GONE);
			(findViewById(R.id.searchindicator)).setVisibility(View.VISIBLE);
		} else {
			(findViewById(R.id.searchicon)).setVisibility(View.VISIBLE);
			(findViewById(R.id.searchindicator)).setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the platform one-line dropdown layout and writes the city name into its text view.
	 */
	public class SearchCitiesAdapter extends ArrayAdapter<SearchResultCity> {
		public SearchCitiesAdapter(Context context, ArrayList<SearchResultCity> searchedCities) {
			super(context, android.R.layout.simple_dropdown_item_1line, searchedCities);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);
			((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).getCity());

			return v;
		}
	}

	/**
	 * Builds a new cities list, installs it in a fresh adapter and filters it by search_string so
	 * the dropdown shows matches. If the JSON is malformed, the cities parsed before the error are
	 * kept. Only called in letsgo mode, where mAutoCompleteTextView exists.
	 */
	private void parseCities(String strResponse) {
		
		ArrayList<SearchResultCity> searchedCities = new ArrayList<SearchResultCity>();
		try {
			JSONObject jsonResponse = new JSONObject(strResponse);
			JSONArray cities = jsonResponse.getJSONArray("cities");
			if( cities.length() == 0 ) {
				// An empty array sets the no-results text on the results list's empty view.
				emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
			} else {
				for (int i = 0; i < cities.length(); i++) {
					JSONObject city = cities.getJSONObject(i);
					SearchResultCity newItem = new SearchResultCity(city.getString("city"), city.getInt("id"));
					searchedCities.add(newItem);
				}
			}
		} catch (JSONException e) {
			Log.v("error", e.toString());
		}

		Log.i("cities", "cities gevuld");

		searchCitiesAdapter = new SearchCitiesAdapter(this, searchedCities);
		mAutoCompleteTextView.setAdapter(searchCitiesAdapter);
		((ArrayAdapter<SearchResultCity>) mAutoCompleteTextView.getAdapter()).getFilter().filter(search_string, null);

	}
	
	/**
	 * Sends the prefix lookup and shows the indicator until onHttpResponseSuccess finds no cities
	 * request pending.
	 */
	private void startSearchCitiesForIds( String search ) {
		HttpRequestServiceHelper.searchCitiesForIds(mRalnovioApp, search);
		showSearchIndicator(true);
	}
	
	/**
	 * Records the city id, then syncs the field text with search_string under a 1000 threshold so
	 * the dropdown does not reopen. Sends the search with the digits-only radius and the paid/free
	 * label.
	 */
	private void startSearchSubAppsLetsGo( int cityId ) {
		selectedCityId = cityId;
		if (!mAutoCompleteTextView.getText().toString().trim().equalsIgnoreCase(search_string)) {
			mAutoCompleteTextView.setThreshold(1000);
			mAutoCompleteTextView.setText(search_string);
			mAutoCompleteTextView.setThreshold(3);
		}
		String radiusString = mSpinnerRadius.getSelectedItem().toString().replaceAll("[^\\d.]", "");
		HttpRequestServiceHelper.searchSubAppsLetsgo(mRalnovioApp, cityId, search_string, radiusString, mSpinnerPaidfree.getSelectedItem()
				.toString());
		showSearchIndicator(true);
	}

	/**
	 * Refills mSearchResults in place and notifies the adapter. On a JSON error, the items parsed
	 * before the failure stay in the list.
	 */
	public void parseSubApps(String strResponse) {
		mSearchResults.clear();
		try {
			JSONObject jsonResponse = new JSONObject(strResponse);
			JSONArray apps = jsonResponse.getJSONArray("apps");
			if( apps.length() == 0 ) {
				emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
			} else {
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = apps.getJSONObject(i);
					// The replaced name is always set to an empty string here.
					SearchResult newItem = new SearchResult(app.getString("title"), app.getString("code"), app.getString("logo"), app.getBoolean("replaced"), "");
					mSearchResults.add(newItem);
				}
			}
		} catch (JSONException e) {
			Log.v("parse subapps", e.toString());
		}
		Log.i("parse subapps", "num: " + mSearchResults.size());
		this.adapter.notifyDataSetChanged();
	}

}
