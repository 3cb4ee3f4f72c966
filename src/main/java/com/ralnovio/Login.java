/*
 * Activity where the user types a code to look up sub-apps and then logs into one of them. The
 * search button sends a check-code request through HttpRequestServiceHelper and shows a spinner. A
 * successful response fills a shared result list that backs the ListView. Tapping a result either
 * asks for confirmation first, when the entry is marked as replaced, or starts the login request
 * behind a progress dialog. A successful login opens Main and closes this screen. Colours and
 * images all come from the application's getCommonColor and getCommonImage lookups.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends HttpActivity {
	private ImageView mSearchIcon;
	private Button mSearchButton;
	private EditText mEtInput;
	/**
	 * Backs the adapter: both hold this same list object, so it is cleared and refilled in place
	 * and must not be swapped for a new list.
	 */
	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	private RalnovioApplication mRalnovioApp;
	/**
	 * Kept as a field so that onPause can dismiss it and repeated taps reuse it instead of
	 * stacking dialogs.
	 */
	private AlertDialog mReplacedAppDialog;
	/**
	 * Kept so that setLayoutLoggingIn can tell whether a dialog is already up and dismiss it
	 * later.
	 */
	private ProgressDialog mLogintoSubAppProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	super .onCreate(savedInstanceState);
	setContentView(R.layout.login);
	mRalnovioApp = (RalnovioApplication) getApplication();

	
	mSearchResults = new ArrayList<SearchResult>();
	final ListView mListView = (ListView) findViewById(R.id.mlist);
	adapter = new SearchResultsAdapter(this, mSearchResults );
	mListView.setAdapter(adapter);
	mListView.setPadding(15, 0, 15, 0);

	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view ,int position, long id) {
				// The adapter shows this same list, so a row's position indexes the matching
				// SearchResult directly.
				logintoSubapp(mSearchResults.get(position).getCode(),mSearchResults.get(position).getTitle(),mSearchResults.get(position).isReplaced(),mSearchResults.get(position).getReplacedName());
			}
	});

	// StateListDrawable uses the first entry whose states match, so the empty state set goes last
	// as the catch-all regular colour.
	StateListDrawable listColor = new StateListDrawable();
	listColor.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
	listColor.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
	listColor.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_highlight_color")));
	listColor.addState(new int[]{}, new ColorDrawable(mRalnovioApp.getCommonColor("first_search_regular_color")));
	mListView.setSelector(listColor);
	findViewById(R.id.search_background).setBackgroundResource(mRalnovioApp.getCommonImage("background"));
	//logo 
	ImageView logo = (ImageView) findViewById(R.id.logo);
	logo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
	logo.setPadding(50, 0, 50, 0);
	
	//search icon
	mSearchIcon = (ImageView) findViewById(R.id.searchicon);
	mSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));

	//search form
	mEtInput = (EditText) findViewById(R.id.search);
	((View) mEtInput.getParent()).setBackgroundResource(mRalnovioApp.getCommonImage("input_background"));
	((View) mEtInput.getParent()).setPadding(0, 0, 0, 0);
	// Removes the EditText's own background so the input_background set on its parent is the only
	// one visible.
	mEtInput.setBackgroundDrawable(null);
	mEtInput.setTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));
	
	mEtInput.setHint(R.string.login_label_code);
	mEtInput.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text_color"));

	// search button
	Typeface titleFont = ((RalnovioApplication)getApplicationContext()).getCommonTitleFont();
	mSearchButton = (Button) findViewById(R.id.btn_search);
	mSearchButton.setTypeface(titleFont);
	mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The raw text is sent, even when empty, and the reply arrives later in
				// onHttpResponseSuccess or onHttpResponseError, which hide the spinner.
				HttpRequestServiceHelper.checkSubAppCode(mRalnovioApp, null, mEtInput
						.getText().toString());
				 showSearchIndicator(true);

			}
		});
	
		mSearchButton.setBackgroundResource(((RalnovioApplication)getApplicationContext()).getCommonImage("button_background"));
		mSearchButton.setTextColor(((RalnovioApplication)getApplicationContext()).getCommonColor("button_text_color"));
	((ImageView) findViewById(R.id.empty_list_view_spinner)).setImageResource(mRalnovioApp.getCommonImage("loader"));

	}

	@Override
	public void onResume() {
	super .onResume();
	// The spinner and dialog are restored from the helper's in-flight state, because requests keep
	// running while the activity is paused and onPause dismisses the progress dialog.
	if (HttpRequestServiceHelper.isRequestingAction(this , "ACTION_CHECK_CODE")) {
		showSearchIndicator(true);
	}
		
	if (HttpRequestServiceHelper.isRequestingAction(this , "ACTION_LOGINTO_SUBAPP")) {
		setLayoutLoggingIn(true);
	}
	}

	@Override
	public void onPause() {
	super .onPause();

	if (mReplacedAppDialog != null && mReplacedAppDialog.isShowing()) {
	mReplacedAppDialog.dismiss();
	}
	// The dialog is only hidden here, not cancelled; onResume shows it again if
	// ACTION_LOGINTO_SUBAPP is still in flight.
	setLayoutLoggingIn(false);
	}

	/**
	 * Chooses one of three paths: an empty code gives a toast and no request, a replaced entry
	 * asks for confirmation, and anything else shows the progress dialog and sends the login
	 * request. The title and replacedName arguments are not read here.
	 */
	public void logintoSubapp(String id,String title, boolean replaced, String replacedName) {

	if (id.equals(""))
		Toast.makeText(this , getString(R.string.login_label_givecode), Toast.LENGTH_SHORT).show();

	else if (replaced) {
	showReplacedAppDialog(id);
	} else {
	setLayoutLoggingIn(true);

	HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, id, false , 0);
	}
	}

	private void showReplacedAppDialog(final String code) {
	// rebuilt unless showing, so the positive button uses the current code
	if (mReplacedAppDialog == null || !mReplacedAppDialog.isShowing()) {
	mReplacedAppDialog = new AlertDialog .Builder(this )
		.setTitle(R.string.search_app_not_available_title)
		.setMessage(R.string.search_app_not_available_msg)
		
		.setPositiveButton(R.string.search_app_not_available_yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		// Calls back with replaced set to false, so the code goes straight to the login branch;
		// the empty title and name are never read.
		logintoSubapp(code,"",false , "");
		}
		})
		.setNegativeButton(R.string.search_app_not_available_no, null )
		.create(); 
	}
	// Only shown if it is not already visible, so a second tap does not open a duplicate.
	if (!mReplacedAppDialog.isShowing()) {
	mReplacedAppDialog.show();
	} 
	}

	private void setLayoutLoggingIn(boolean enabled) {
	if (enabled) {
	if (mLogintoSubAppProgressDialog == null || !mLogintoSubAppProgressDialog.isShowing()) {
	// Indeterminate and not cancelable, so the back key cannot dismiss it while the login runs.
	mLogintoSubAppProgressDialog = ProgressDialog.show(this , getString(R.string.search_get_app), getString(R.string.login_label_checkingcode), true , false );
	}
	} else { 
	if (mLogintoSubAppProgressDialog != null && mLogintoSubAppProgressDialog.isShowing()) {
	mLogintoSubAppProgressDialog.dismiss();
	}
	}
	}

	protected void onHttpResponseSuccess(String requestAction, String strResponse,
	JSONObject jsonResponse, Intent intent) {
	if (requestAction.equals("ACTION_CHECK_CODE")) {
	
		if (mEtInput != null ) {
			// Old results are cleared first. If parsing fails partway, the entries added before
			// the failure stay, and the list is still refreshed below.
			mSearchResults.clear();
					try {
		
						JSONArray jsonarray = jsonResponse.getJSONArray("apps");
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject subapp = jsonarray.getJSONObject(i);
							boolean replaced = subapp.getBoolean("replaced");
							// replaced_name is read only for replaced entries; all others store an
							// empty name.
							String s = (replaced == true ) ? subapp.getString("replaced_name") : "";
							mSearchResults.add(new SearchResult(subapp.getString("title"), subapp.getString("code"), subapp.getString("logo"), replaced, s));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
			} 
	
		// The spinner stays up while another check-code request is still pending, for example
		// after two quick taps, so that only the last reply hides it.
		if (!HttpRequestServiceHelper.isRequestingAction(getApplicationContext() , "ACTION_CHECK_CODE"))
			showSearchIndicator(false);
	} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
	Intent mainIntent = new Intent(this , Main.class );
	// FLAG_ACTIVITY_CLEAR_TOP together with finish() means that Back from Main does not return to
	// this screen. The field is cleared and the dialog dismissed afterwards.
	mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(mainIntent);
	finish();
	mEtInput.setText("");
	setLayoutLoggingIn(false);
	}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode,
	String strResponse, JSONObject jsonResponse, Intent intent) {
		// Both indicators are reset on any failed action. A status code of 0 is reported as no
		// connection, and any other code as a search error.
		setLayoutLoggingIn(false);
		showSearchIndicator(false);
		if (statusCode == 0) {
			Toast.makeText(this , R.string.no_connection_message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.search_error) , Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Swaps the search icon for the in-progress indicator, or the other way round.
	 */
	public void showSearchIndicator(boolean visible) {
		if (visible) {
		findViewById(R.id.searchicon).setVisibility(View.GONE);
		findViewById(R.id.searchindicator).setVisibility(View.VISIBLE);
		} else {
		findViewById(R.id.searchicon).setVisibility(View.VISIBLE);
		findViewById(R.id.searchindicator).setVisibility(View.GONE);
		}
}
	
/**
 * Inner (non-static) class, so it reads the outer activity's mRalnovioApp for colours, images and
 * the image loader.
 */
public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {
	 private Context context;
	 private ArrayList<SearchResult> items;
	 private LayoutInflater vi;
	 /**
	  * Runs when the adapter is created, so mRalnovioApp must already be set by then, as onCreate
	  * does before building the adapter.
	  */
	 private ImageLoader imageLoader = mRalnovioApp.getImageLoader();

	public SearchResultsAdapter(Context context,ArrayList<SearchResult> items) {
		// The resource id 0 is never used, because getView inflates its own row layout.
		super(context , 0,items);
		this.context = context;
		 this.items = items;
	
		 vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
	}
	 public View getView(int position, View convertView, ViewGroup parent) {
		 final SearchResult sr = items.get(position);
		 // Each row is inflated from slidingmenu_searchitem on every call and styled from the
		 // application's theme lookups.
		 View v = vi.inflate(R.layout.slidingmenu_searchitem, null);
		 v.setBackgroundResource(mRalnovioApp.getCommonImage("search_result_selector"));
		 ((TextView) v.findViewById(R.id.list_item_entry_title)).setText(sr.getTitle());
		 ((TextView) v.findViewById(R.id.list_item_entry_title)).setTextColor(mRalnovioApp.getCommonColor("searchresult_text_color"));
		 ImageView logo = (ImageView) v.findViewById(R.id.logo);
		 final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
		 imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener() {
		   @Override
		   public void onLoadingStarted(String imageUri, View view) {
			 // An id above 0 means a placeholder image was found. Otherwise the old bitmap is
			 // cleared so a recycled image does not show while loading.
			 if( dummyImageId > 0 ) {
			     ((ImageView) view).setImageResource(dummyImageId);
			 } else {
			     ((ImageView) view).setImageBitmap(null);
			 }
		   }

		   @Override
		   public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		     // After a failure the image is requested once more for the same view, without this
		     // listener or the placeholder.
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
