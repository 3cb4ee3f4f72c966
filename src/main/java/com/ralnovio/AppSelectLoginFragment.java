/*
 * Lets the user type a code, sends it to the server, and lists the matching sub-apps it returns. A
 * tap on the search button calls HttpRequestServiceHelper.checkSubAppCode and swaps the search
 * icon for a busy indicator. Results come back through the HttpResponseHandler callbacks, which
 * refill mSearchResults in place and tell the adapter to redraw. Tapping a row passes that entry's
 * code, title, replaced flag and replaced name to the host activity's logintoSubapp. The root view
 * is built once and reused, so the widgets and the list keep their state when the view is
 * recreated.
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
import android.util.TypedValue;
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

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.SearchResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSelectLoginFragment extends Fragment implements HttpResponseHandler {

	private RalnovioApplication mRalnovioApp;
	/**
	 * Set in onCreate by casting getActivity(), so this fragment must be hosted by an
	 * AppSelectActivity or onCreate throws ClassCastException.
	 */
	private AppSelectActivity mActivity;
	/**
	 * Cached root view; onCreateView returns it instead of inflating again once it exists.
	 */
	private View v;

	private Button mSearchButton;
	private ImageView mIvSearchIcon;
	private View mVSearchIndicator;
	private EditText mEtInput;
	
	/**
	 * Held by reference by the adapter and read by the row click listener, so it must be changed
	 * in place, never replaced, after the adapter is bound.
	 */
	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	private View searchindicator;
	private TextView emptySearchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (AppSelectActivity) getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();

		mSearchResults = new ArrayList<SearchResult>();
		adapter = new SearchResultsAdapter(mActivity, mSearchResults);
	}
	
	// Gets action bar height
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// If the theme does not resolve actionBarSize, actionBarHeight stays 0 and no top
			// padding is added.
			if (getActivity().getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				// Converts the theme's dimension to pixels for the current screen, e.g. 56dp at
				// density 2.0 gives 112px.
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}
		} else {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (v != null) {
			// reuse the already built view, detaching it from its old parent if it still has one
			ViewGroup oldParent = (ViewGroup) v.getParent();
			if (oldParent != null)
				oldParent.removeView(v);
			return v;
		}

		v = inflater.inflate(R.layout.app_select_login, container, false);
		//added for the actionbar overlay
		v.setPadding(0, getActionBarHeight(), 0, 0);
		
		mIvSearchIcon = (ImageView) v.findViewById(R.id.searchicon);
		mIvSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
		searchindicator = v.findViewById(R.id.searchindicator);

		// A fresh list and adapter are made here because this branch runs only on the first build;
		// the click listener below indexes this same list, so positions match the rows shown.
		mSearchResults = new ArrayList<SearchResult>();

		ListView mListView = (ListView) v.findViewById(R.id.mlist);
		mListView.setDividerHeight(10);
		mListView.setBackgroundColor(Color.TRANSPARENT);
		
		adapter = new SearchResultsAdapter(getActivity(), mSearchResults);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent,View vw, int pos,	long id) {
				// pos comes from the ListView, and since the adapter is backed by mSearchResults,
				// it is a valid index into that list.
				mActivity.logintoSubapp(mSearchResults.get(pos).getCode(), mSearchResults.get(pos).getTitle(), 
						mSearchResults.get(pos).isReplaced(), mSearchResults.get(pos).getReplacedName());
			}
		});
		
		mIvSearchIcon = (ImageView) v.findViewById(R.id.searchicon);
		mIvSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
		
		mVSearchIndicator = v.findViewById(R.id.searchindicator);

		// The rounded fill and 1px border go on the input's parent, and the EditText's own
		// background is removed, so only the parent's shape is drawn around the text.
		GradientDrawable mGDRegular = new GradientDrawable();
		mGDRegular.setColor(mRalnovioApp.getCommonColor("search_input_background"));
		mGDRegular.setCornerRadius(10f);
		mGDRegular.setStroke(1,
				mRalnovioApp.getCommonColor("search_input_border"));

		mEtInput = (EditText) v.findViewById(R.id.search);
		((View) mEtInput.getParent()).setBackgroundDrawable(mGDRegular);
		((View) mEtInput.getParent()).setPadding(0, 0, 0, 0);
		mEtInput.setBackgroundDrawable(null);
		mEtInput.setTextColor(mRalnovioApp.getCommonColor("search_input_text"));
		mEtInput.setHint(R.string.login_label_code);
		mEtInput.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text"));

		mRalnovioApp.getCommonTitleFont();
		

		mSearchButton = (Button) v.findViewById(R.id.btn_search);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the raw text as typed, with no trimming or empty check; the indicator is
				// hidden again in the response callbacks.
				HttpRequestServiceHelper.checkSubAppCode(mRalnovioApp, null,
						mEtInput.getText().toString());
				
				showSearchIndicator(true);
			}
		});
		mSearchButton.setBackgroundColor(mRalnovioApp.getCommonColor("button_background"));
		mSearchButton.setTextColor(mRalnovioApp.getCommonColor("button_text"));
		
		ImageView spinner = (ImageView) v.findViewById(R.id.empty_list_view_spinner);
		spinner.setImageResource(mRalnovioApp.getCommonImage("loader"));
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A request may still be running after the fragment returns to the foreground, so the
		// indicator is shown again to match it.
		if (HttpRequestServiceHelper.isRequestingAction(getActivity(), "ACTION_SEARCH_SUBAPPS"))
			showSearchIndicator(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Resets the activity's logging-in layout whenever this fragment leaves the foreground.
		mActivity.setLayoutLoggingIn(false);
	}
	
	/**
	 * Builds one rounded, state-coloured row per SearchResult and loads each logo through the
	 * application's shared ImageLoader.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {
		private Context context;
		private LayoutInflater vi;
		private ArrayList<SearchResult> items;
		private ImageLoader imageLoader;
		
		public SearchResultsAdapter(Context context, ArrayList<SearchResult> items) {
			super(context, 0, items);
			this.context = context;
			this.items = items;
			this.vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = mRalnovioApp.getImageLoader();
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult sr = items.get(position);
			
			// convertView is not reused, so every call inflates a new row with its own drawables
			// and image listener.
			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);
			
			final GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp
					.getCommonColor("search_result_background"));
			mGDRegular.setCornerRadius(10f);

			
			// Creating a highlighted or pressed color.
			final GradientDrawable mGDHighlight = new GradientDrawable();
			mGDHighlight.setColor(mRalnovioApp
					.getCommonColor("search_result_background_selected"));
			mGDHighlight.setCornerRadius(10f);
			
			final StateListDrawable listColor = new StateListDrawable();
			listColor.addState(new int[] { android.R.attr.state_pressed },
					mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_focused },
					mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_selected },
					mGDHighlight);
			// The empty state set matches any state, so it must be added last, or it would shadow
			// the pressed, focused and selected entries.
			listColor.addState(new int[] {}, mGDRegular);
			
			// A new drawable from the constant state gives this row its own instance, not the one
			// held in listColor.
			v.setBackgroundDrawable(listColor.getConstantState().newDrawable());
			((TextView) v.findViewById(R.id.title)).setText(sr.getTitle());
			((TextView) v.findViewById(R.id.title)).setTextColor(
					mRalnovioApp.getCommonColor("search_result_text"));

			final ImageView logo = (ImageView) v.findViewById(R.id.logo);

			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image"); 
			imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// An id of 0 or less means no placeholder was found, so the logo is cleared
					// instead of keeping an old image.
					if (dummyImageId > 0)
						((ImageView)view).setImageResource(dummyImageId);
					else
						((ImageView)view).setImageBitmap(null);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// On failure the same URI is requested once more without a listener, so the
					// placeholder logic does not run on that retry.
					imageLoader.displayImage(imageUri, (ImageView) view);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
				}
			});
			
	        return v;
	    }
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent originalIntent) {
		if (requestAction.equals("ACTION_CHECK_CODE")) {
			// mEtInput is null until onCreateView has run; in that case the list is left as it is.
			if (mEtInput != null) {
				
				// The list is cleared before parsing, so on a JSONException the entries parsed
				// before the error stay and are shown; if the third app has no "title", the first
				// two remain.
				mSearchResults.clear();
				try {
					JSONArray jsonarray = jsonResponse.getJSONArray("apps");
					
					JSONObject subapp;
					for (int i = 0; i < jsonarray.length(); i++) {
						subapp = jsonarray.getJSONObject(i);
						
						boolean replaced = subapp.getBoolean("replaced");
						String replacedName = "";
						// replaced_name is read only when replaced is true; otherwise an empty
						// string is stored.
						if (replaced)
							replacedName = subapp.getString("replaced_name");
						
						mSearchResults.add(new SearchResult(subapp.getString("title"), 
								subapp.getString("code"), subapp.getString("logo"), replaced, replacedName));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				adapter.notifyDataSetChanged();
			}
			
			// The indicator is hidden only when no other ACTION_CHECK_CODE request is still
			// pending, so overlapping searches keep it visible.
			if (!HttpRequestServiceHelper.isRequestingAction(mRalnovioApp, "ACTION_CHECK_CODE"))
				showSearchIndicator(false);
		}
		else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			// A successful sub-app login clears the typed code.
			mEtInput.setText("");
		}
	}

	@Override
	public void onHttpResponseError(String requestAction, int errorCode, String strResponse, JSONObject jsonResponse, Intent originalIntent) {
		// Runs for a failure of any request action, so both the logging-in layout and the search
		// indicator are reset.
		mActivity.setLayoutLoggingIn(false);
		
		showSearchIndicator(false);
		// errorCode 0 is shown as the no-connection message with a long toast; any other code gets
		// the generic search error with a short toast.
		if (errorCode == 0)
			Toast.makeText(mActivity, R.string.no_connection_message, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(mActivity, getString(R.string.search_error), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Both views are assigned in onCreateView, so this needs the view to have been created first.
	 */
	public void showSearchIndicator(boolean show) {
		if (show) {
			mIvSearchIcon.setVisibility(View.GONE);
			mVSearchIndicator.setVisibility(View.VISIBLE);
		}
		else {
			mIvSearchIcon.setVisibility(View.VISIBLE);
			mVSearchIndicator.setVisibility(View.GONE);
		}
	}

}
