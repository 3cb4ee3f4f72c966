/*
 * Searches sub-apps by typed text and logs into the one the user picks. Once the trimmed input
 * reaches three characters, each edit sends a search through HttpRequestServiceHelper. Replies
 * come back through onHttpResponseSuccess and onHttpResponseError from HttpActivity, and search
 * results are shown only when the reply's search string still matches the input. Tapping a result
 * logs in, after a confirmation dialog if the result is marked replaced. A successful login brings
 * Main to the front and finishes this activity. The onResume method restores the search indicator
 * and the login progress dialog for requests still pending.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.SearchResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedSearch extends HttpActivity {
	
	private Spinner mFreePaid;
	private Spinner mRadius;
	private EditText mEtInput;
	private ImageView mSearchIcon;
    /**
     * Kept so that repeated taps reuse a dialog that is already showing, and so that onPause can
     * dismiss it.
     */
    private AlertDialog mReplacedAppDialog;
    /**
     * Shown while a login request runs. It is dismissed in onPause and rebuilt in onResume if that
     * request is still pending.
     */
    private ProgressDialog mLogintoSubAppProgressDialog;
    private RalnovioApplication mRalnovioApp;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, then
     * notifyDataSetChanged is called, so the field must keep pointing at the same list object.
     */
    private ArrayList<SearchResult> mSearchResults;
    private SearchResultsAdapter adapter;
    /**
     * Doubles as the list's empty view; its text switches between the minimum-characters hint and
     * the no-results message.
     */
    private TextView emptySearchView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extendedsearch);

		// Must be assigned before the adapter is built, because SearchResultsAdapter reads it in
		// its constructor.
		mRalnovioApp = ((RalnovioApplication) getApplication());
		
		final ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
		// Padding is in raw pixels, unlike the list padding below, which is converted from dp.
		logo.setPadding(50, 0, 50, 0);
		
		final LinearLayoutDetectingSoftKeyboard backgroundView = (LinearLayoutDetectingSoftKeyboard) findViewById(R.id.search_background);
		
		backgroundView.setBackgroundResource(mRalnovioApp.getCommonImage("background"));
		//if no large screen -> hide the logo when first search keyboard is open,
		//otherwise both logo and keyboard will not be shown
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			backgroundView.setSoftKeyboardListener(new LinearLayoutDetectingSoftKeyboard.SoftKeyboardListener() {
				@Override
				public void onSoftKeyboardShown(boolean isShowing) {
					
					if(isShowing)
						logo.setVisibility(View.GONE);
					else
						logo.setVisibility(View.VISIBLE);
				}
			});
		}
		
		

		mSearchResults = new ArrayList<SearchResult>();
		
		emptySearchView = (TextView) findViewById(R.id.empty_search_view);
		emptySearchView.setTextColor(mRalnovioApp.getCommonColor("searchresult_text_color"));
		emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
		
		// While mSearchResults is empty, the ListView shows emptySearchView in place of rows.
		ListView mListView = (ListView) findViewById(R.id.mlist);
		mListView.setEmptyView(emptySearchView);
		adapter = new SearchResultsAdapter(this, mSearchResults);
		mListView.setAdapter(adapter);
		// 20 dp on each side, converted to pixels by Utils.dipToPixels.
		mListView.setPadding(Utils.dipToPixels(this, 20), 0, Utils.dipToPixels(this, 20), 0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// No header views are added, so the click position indexes mSearchResults
				// directly.
				logintoSubapp(mSearchResults.get(position).getCode(), mSearchResults.get(position).getTitle(), mSearchResults.get(position).isReplaced(), mSearchResults.get(position).getReplacedName());
			}
		});
		
		mSearchIcon = (ImageView) findViewById(R.id.searchicon);
		mSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
		
		mEtInput = ((EditText) findViewById(R.id.search));	
		
				
		((View) mEtInput.getParent()).setBackgroundResource(mRalnovioApp.getCommonImage("input_background"));
		((View) mEtInput.getParent()).setPadding(0, 0, 0, 0);
		
		mEtInput.setBackgroundDrawable(null);	
		mEtInput.setTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));
		mEtInput.setHint(R.string.login_label_code);
		mEtInput.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));

		
		mEtInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {	
			}
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {			
			}
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {					
				// Reads the whole field rather than the callback arguments, then trims it, so "
				// ab " counts as two characters.
				String search = mEtInput.getText().toString();
				search = search.trim();
				
				// Below three characters, results are cleared locally and no request is sent, for
				// example "ab". At three or more, for example "abc", every further edit sends
				// another request without cancelling earlier ones; stale replies are filtered out
				// when they arrive.
				if(search.length() < 3) {	
					emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
					mSearchResults.clear();
					adapter.notifyDataSetChanged();
					showSearchIndicator(false);
				}
				else {
					HttpRequestServiceHelper.searchSubApps(mRalnovioApp, search);
					showSearchIndicator(true);
				}
			}
			
		});

		mRadius = (Spinner) findViewById(R.id.radius);

        // Spinner Drop down elements
        List<String> list = new ArrayList<String>();
        // Fixed display labels; the spinner adapter holds them as plain strings.
        list.add("< 5km");
        list.add("< 10km");
        list.add("< 20km");
        list.add("< 30km");
        list.add("< 40km");
        list.add("< 50km");
        list.add("< 100km");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        mRadius.setAdapter(dataAdapter);
        
        mFreePaid =  (Spinner) findViewById(R.id.freepaid);

        // Spinner Drop down elements
        List<String> list2 = new ArrayList<String>();
        // Fixed labels, in the order the spinner shows them.
        list2.add("Free");
        list2.add("Paid");
        list2.add("Both");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list2);

        // Drop down layout style - list view with radio button
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        mFreePaid.setAdapter(dataAdapter2);
		
        ((ImageView) findViewById(R.id.empty_list_view_spinner)).setImageResource(mRalnovioApp.getCommonImage("loader"));
	}

	
	@Override
	public void onResume() {
		// Requests keep running while the activity is paused, so the visible state is rebuilt from
		// the helper's list of pending actions.
		super.onResume();
		//show the search indicator if a previous search request is still running
		if(HttpRequestServiceHelper.isRequestingAction(ExtendedSearch.this, "ACTION_SEARCH_SUBAPPS")) {
			showSearchIndicator(true);
		}
		//when returning to this activity, reinitialize the progressdialog if logging in to another subapp
		if(HttpRequestServiceHelper.isRequestingAction(ExtendedSearch.this, "ACTION_LOGINTO_SUBAPP")) {
			setLayoutLoggingIn(true);	
		}
	}
	
	@Override
	public void onPause() {
		// Both dialogs are closed on pause; only the login progress dialog is brought back by
		// onResume.
		super.onPause();
		if(mReplacedAppDialog != null && mReplacedAppDialog.isShowing())
			mReplacedAppDialog.dismiss();
		setLayoutLoggingIn(false);
	}



	/**
	 * An empty code shows a toast. A replaced result asks for confirmation first. Otherwise the
	 * progress dialog opens and the login request is sent with false and 0. A null code would
	 * throw at equals.
	 */
	public void logintoSubapp(final String code, String title, boolean replaced, String replacedName) {
		
		if(code.equals("")) {
			Toast.makeText(ExtendedSearch.this, getString(R.string.login_label_givecode), Toast.LENGTH_SHORT).show(); 
		}
		else {
			if(replaced)
				showReplacedAppDialog(code);
			else {
				setLayoutLoggingIn(true);
				HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, false, 0);
			}

		}
	}
	
	
	private void showReplacedAppDialog(final String code) {
		// A new dialog is built only when there is none or the old one is hidden. Its positive
		// button calls logintoSubapp again with replaced set to false, so the second call goes
		// straight to login.
		if(mReplacedAppDialog == null || !mReplacedAppDialog.isShowing())
			mReplacedAppDialog =  new AlertDialog.Builder(this)
			.setTitle(R.string.search_app_not_available_title)
			.setMessage(R.string.search_app_not_available_msg)
			.setPositiveButton(R.string.search_app_not_available_yes, new DialogInterface.OnClickListener() {						
				public void onClick(DialogInterface dialog, int which) {
					logintoSubapp(code, "", false, "");
				}
			})
			.setNegativeButton(R.string.search_app_not_available_no, null)
			.create();
		if(!mReplacedAppDialog.isShowing())
			mReplacedAppDialog.show();	
	}
	
	
	/**
	 * Set the screen state to loading(show loading screen)
	 * 
	 * @param loggingIn
	 *            <i>true</i> if logging in, <i>false</i> if not
	 */
	private void setLayoutLoggingIn(boolean loggingIn) {
		// Indeterminate and not cancelable, so back cannot close it; it stays up until a response
		// or onPause dismisses it.
		if (loggingIn) {
			if(mLogintoSubAppProgressDialog == null || !mLogintoSubAppProgressDialog.isShowing())
				mLogintoSubAppProgressDialog = ProgressDialog.show(ExtendedSearch.this, getString(R.string.search_get_app), getString(R.string.login_label_checkingcode), true, false);
		}
		else if(mLogintoSubAppProgressDialog != null && mLogintoSubAppProgressDialog.isShowing())
			mLogintoSubAppProgressDialog.dismiss();
	}
	
	
	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		
		// The request's searchstring extra is URL-decoded and compared with the current trimmed
		// input. If "abc" then "abcd" were sent, the "abc" reply does not match and is dropped.
		if(requestAction.equals("ACTION_SEARCH_SUBAPPS")) {
				//only show search results if the response came from the latest request, otherwise ignore the response
				if(mEtInput != null && java.net.URLDecoder.decode(intent.getExtras().getString("searchstring")).equals(mEtInput.getText().toString().trim())) {
					// Cleared before parsing, so a JSONException partway through leaves only the
					// entries added before it.
					mSearchResults.clear();
					try {
						JSONArray jsonarray = jsonResponse.getJSONArray("apps");				

						// An empty array leaves the list empty, so the empty view now shows the
						// no-results text.
						if(jsonarray.length() == 0)
							emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
						else
							for (int i = 0; i < jsonarray.length(); i++) {                        
							    JSONObject subapp = jsonarray.getJSONObject(i);
							    // The replaced_name key is read only for replaced entries; others
							    // get an empty string.
							    boolean replaced = subapp.getBoolean("replaced");
							    String s = "";
							    if(replaced)
							    	s = subapp.getString("replaced_name");
							    mSearchResults.add(new SearchResult(subapp.getString("title"), subapp.getString("code"), subapp.getString("logo"), replaced, s));
							}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}
				// The indicator hides only when no search is pending, so a stale reply arriving
				// while a newer search runs leaves it spinning.
				if(!HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), "ACTION_SEARCH_SUBAPPS"))
					showSearchIndicator(false);
		}
		else if(requestAction.equals("ACTION_LOGINTO_SUBAPP")) {

			Intent mainIntent = new Intent(ExtendedSearch.this, Main.class);
			// CLEAR_TOP brings an existing Main back to the top and removes the activities above
			// it.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(mainIntent);
			ExtendedSearch.this.finish();
			//empty the search field
			mEtInput.setText("");
			setLayoutLoggingIn(false);
		}
	}

	
	@Override	
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		
		// Runs for any failed action, so both the login dialog and the search indicator are reset.
		// A status code of 0 is treated as having no connection.
		setLayoutLoggingIn(false);
		showSearchIndicator(false);
		
		if(statusCode == 0)
			Toast.makeText(this, R.string.no_connection_message, Toast.LENGTH_LONG).show();
		else	
			Toast.makeText(ExtendedSearch.this, getString(R.string.search_error), Toast.LENGTH_SHORT).show();	
	}
	
	
	/**
	 * Swaps the static search icon and the progress indicator, which share the same place in the
	 * layout.
	 */
	public void showSearchIndicator(boolean show) {
		if(show) {
			findViewById(R.id.searchicon).setVisibility(View.GONE);
			findViewById(R.id.searchindicator).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.searchicon).setVisibility(View.VISIBLE);
			findViewById(R.id.searchindicator).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Inner class so it can use the activity's mRalnovioApp; each row is inflated fresh, with
	 * placeholder and one retry for the logo as in the menu suggestion rows.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

		private Context context;
		private ArrayList<SearchResult> items;
		private LayoutInflater vi;
		private ImageLoader imageLoader;
		
		
		public SearchResultsAdapter(Context context, ArrayList<SearchResult> items) {
			super(context, 0, items);
			// Reads the outer activity's mRalnovioApp, so the adapter must be created after
			// onCreate assigns it.
			imageLoader = mRalnovioApp.getImageLoader();
			this.context = context;
			this.items = items;
			vi =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// The convertView is ignored and every row is inflated fresh, as the class comment
			// notes.
			SearchResult sr = items.get(position);
			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);
	           
			((TextView) v.findViewById(R.id.list_item_entry_title)).setText(sr.getTitle());
			((TextView) v.findViewById(R.id.list_item_entry_title)).setTextColor(mRalnovioApp.getCommonColor("searchresult_text_color"));
			
			// One state list per row: pressed, focused or selected use the highlight color, and
			// the trailing empty state set covers every other state.
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState(new int[] { android.R.attr.state_pressed},
					  new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[] { android.R.attr.state_focused},
					  new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int[] { android.R.attr.state_selected},
					  new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
			listColor.addState(new int [] {},
					 new ColorDrawable(mRalnovioApp.getCommonColor("first_search_regular_color")));
			v.setBackgroundDrawable(listColor);
			
			ImageView logo = (ImageView) v.findViewById(R.id.logo);	
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
			// Null options use the loader's defaults. The failure retry passes no listener, so the
			// retry shows no placeholder and starts no further retry.
			imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener() {	
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if(dummyImageId > 0)
						((ImageView) view).setImageResource(dummyImageId);
					else
						((ImageView) view).setImageBitmap(null);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {	
					imageLoader.displayImage(imageUri, (ImageView) view);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {		
				}
			});
	           
			// Always a new view, never the recycled convertView.
			return v;
		}

	}

}
