/*
 * Fragment page that shows a grid of search categories above a text search over sub-apps. Typing
 * at least three trimmed characters sends a search request, and the answer comes back through
 * onHttpResponseSuccess, which branches on the request action. Search answers refill
 * mSearchResults, category answers refill mCategories, and in both cases the matching adapter is
 * then notified. The grid hides while there are results. Tapping a result sends a login request,
 * and its response may open Start. The view tree is built once and reused, so the fields wired in
 * onCreateView stay valid across later onCreateView calls.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.RalnovioPageActivity;
import com.ralnovio.SearchCategoryActivity;
import com.ralnovio.Start;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.SearchCategory;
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

public class Search extends HttpFragment  {

	RalnovioPageActivity mActivity;
	private RalnovioApplication mRalnovioApp;
	private TextView emptySearchView;
	private EditText mEtInput;
	private ImageLoader mImageLoader;
	private ImageView mIvSearchIcon;
	private View searchindicator;
	private ArrayList<SearchCategory> mCategories;
	private GridView mGridView;

	private ArrayList<SearchResult> mSearchResults;
	private SearchResultsAdapter adapter;
	private CategoryGridAdapter categoryAdapter;

	private View rootView;
	
	private String search_string = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (RalnovioPageActivity) getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();
		mImageLoader = mRalnovioApp.getImageLoader();

		// no spinner in the action bar for this page
		setHasSpinner(false);
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// On re-creation the cached tree is detached from its old parent first; a view that still
		// has a parent cannot be added to a new container.
		if (rootView != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		} else {
			rootView = inflater.inflate(R.layout.app_select_search_category, container, false);
			rootView.setBackgroundResource(getResources().getColor(R.color.transparent));
			// Top padding of 20 dp, converted to pixels for this screen.
			rootView.setPadding(0, Utils.dipToPixels(mActivity, 20), 0, 0);

			mIvSearchIcon = (ImageView) rootView.findViewById(R.id.searchicon);
			mIvSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
			searchindicator = rootView.findViewById(R.id.searchindicator);
			
			// The grid adapter and the grid click handler both read this list directly, so it is
			// only ever cleared and refilled in place.
			mCategories = new ArrayList<SearchCategory>();
			
			categoryAdapter = new CategoryGridAdapter(getActivity());
			
			// Initialize Grid View
			mGridView = (GridView) rootView.findViewById(R.id.gvPageIcons);
			mGridView.setAdapter(categoryAdapter);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The position indexes mCategories, the same list the grid adapter counts, so
					// each tap maps to the category drawn at that cell.
					Intent i = new Intent(mActivity, SearchCategoryActivity.class);
					i.putExtra("title", mCategories.get(position).getTitle());
					i.putExtra("categoryid", mCategories.get(position).getId());
					startActivity(i);
				}
			});
			// The results adapter is handed this list and keeps the reference, so it must be
			// cleared and refilled in place rather than replaced.
			mSearchResults = new ArrayList<SearchResult>();
			
			emptySearchView = (TextView)rootView.findViewById(R.id.empty_search_view);
			emptySearchView.setTextColor(mRalnovioApp.getCommonColor("text_at_background"));
			emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
			ListView mListView = (ListView) rootView.findViewById(R.id.mlist);
			// The list shows this view whenever it is empty; its text switches between the
			// minimum-length hint and the no-results message.
			mListView.setEmptyView(emptySearchView);
			mListView.setDividerHeight(10);
			mListView.setBackgroundColor(Color.TRANSPARENT);
			
			adapter =new SearchResultsAdapter(getActivity(), mSearchResults);
			mListView.setAdapter(adapter);
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Sends a login request for the tapped result's code; the answer is handled in
					// the ACTION_LOGINTO_SUBAPP branch of onHttpResponseSuccess.
					HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSearchResults.get(position).getCode(), false, 0);
				}
			});

			mEtInput = (EditText) rootView.findViewById(R.id.search);
			mEtInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
					
					// The input is read from the field and trimmed, so " ab " counts as two
					// characters.
					String search = mEtInput.getText().toString();
					search = search.trim();
					
					// Below three characters no request is sent and the page returns to the grid.
					// For example, "ab" clears the results, while "abc" fires a search. Each
					// keystroke from three characters up sends another request; stale answers are
					// dropped in onHttpResponseSuccess.
					if (search.length() < 3) {
						emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
						mSearchResults.clear();
						adapter.notifyDataSetChanged();
						mGridView.setVisibility(View.VISIBLE);
						showSearchIndicator(false);
					} else {
						HttpRequestServiceHelper.searchSubApps(mRalnovioApp, search);
						showSearchIndicator(true);
					}
				}

				@Override
				public void afterTextChanged(Editable arg0) { }

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) { }

			});
			
			// The rounded, bordered box is drawn on the input's parent, and the EditText's own
			// background is removed so only that box shows.
			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp.getCommonColor("search_input_background"));
			mGDRegular.setCornerRadius(10);
			mGDRegular.setStroke(1, mRalnovioApp.getCommonColor("search_input_border"));
			((View)mEtInput.getParent()).setBackgroundDrawable(mGDRegular);
			((View)mEtInput.getParent()).setPadding(0, 0, 0, 0);
			mEtInput.setBackgroundDrawable(null);
			mEtInput.setTextColor(mRalnovioApp.getCommonColor("search_input_text"));
			mEtInput.setHint(R.string.login_label_code);
			mEtInput.setHintTextColor(mRalnovioApp.getCommonColor("search_input_text"));

			ImageView emptyListSpinner = ((ImageView)rootView.findViewById(R.id.empty_list_view_spinner));
			emptyListSpinner.setImageResource(mRalnovioApp.getCommonImage("loader"));

			// With this flag set, an empty-string search runs when the view is first built; its
			// answer passes the match check while the input is still empty.
			if (mRalnovioApp.getGlobalBool("auto_start_search")) {
				HttpRequestServiceHelper.searchSubApps(mRalnovioApp, "");
			}
		}
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the spinner if a search was still pending when the page left the foreground.
		if (HttpRequestServiceHelper.isRequestingAction(getActivity(), "ACTION_SEARCH_SUBAPPS")){
			showSearchIndicator(true);
		} 
	    // Categories are re-requested on every resume unless a category request is already
	    // pending.
	    if (!HttpRequestServiceHelper.isRequestingAction(getActivity(), "ACTION_SEARCH_CATEGORIES")){
			HttpRequestServiceHelper.searchCategories(mRalnovioApp, 0);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Swaps the search icon and the progress indicator so that exactly one of them is visible.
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
	 * Clears the results, then fills them from the "apps" array. An empty array switches the
	 * empty-view text to the no-results message. If parsing fails midway, the items already added
	 * stay and the error is only logged. The grid is hidden when at least one result exists.
	 */
	public void parseSubApps(String strResponse) {
		
		mSearchResults.clear();
		
		try {
			JSONObject jsonobj = new JSONObject(strResponse);
			JSONArray apps = jsonobj.getJSONArray("apps");
			if (apps.length() == 0) {
				emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
			} else  {
				for (int i=0; i < apps.length(); i++)
				{
					JSONObject app = apps.getJSONObject(i);
					// Each app must carry title, code, logo and replaced; a missing key throws and
					// ends the loop early.
					SearchResult newItem = new SearchResult(app.getString("title"), app.getString("code"), app.getString("logo"), app.getBoolean("replaced"), "");
					mSearchResults.add(newItem);
				}
			}
		}
		catch (JSONException e)	{
			Log.v("parse subapps", e.toString()); 
		}	
		if (mSearchResults.size() > 0) {
			mGridView.setVisibility(View.GONE);
		} else {
			mGridView.setVisibility(View.VISIBLE);
		}
		Log.i("parse subapps","num: " + mSearchResults.size());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, 
			JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {
			search_string = intent.getExtras().getString("searchstring");

			// The raw extra stays as the fallback value if decoding throws.
			try {
				search_string = URLDecoder.decode(intent.getExtras().getString("searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Only an answer for the current trimmed input is applied. For example, if the user
			// types "abcd" before the "abc" answer arrives, that answer is ignored. An applied
			// answer and its search string are also stored in the "Prefs" preferences.
			if (mEtInput != null && search_string.equals(mEtInput.getText().toString().trim())) {	
				parseSubApps(strResponse);
				mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("searchapps", strResponse).putString("searchstring", search_string).commit();
			}
			// The indicator is hidden only when no other search request is still pending, so
			// overlapping searches keep it showing.
			if (!HttpRequestServiceHelper.isRequestingAction
					(getActivity().getApplicationContext(), "ACTION_SEARCH_SUBAPPS"))
				showSearchIndicator(false);
		} else if (requestAction.equals("ACTION_SEARCH_CATEGORIES")) {
			
			// Categories are replaced wholesale on each answer; if a JSON error stops parsing, the
			// entries parsed before it remain.
			mCategories.clear();
			
			try {
								
				JSONArray categories	= jsonResponse.getJSONArray("categories");		
				for (int i=0; i < categories.length(); i++)
				{
					JSONObject category	= categories.getJSONObject(i);
					SearchCategory newItem;
					// logincode is optional and defaults to an empty string.
					if (category.has("logincode")) {
						newItem = new SearchCategory(category.getInt("id"), category.getString("title"), category.getString("type"), category.getString("icon"), category.getString("iconbackgroundurl"), category.getString("logincode"));
					} else {
						newItem = new SearchCategory(category.getInt("id"), category.getString("title"), category.getString("type"), category.getString("icon"), category.getString("iconbackgroundurl"), "");
					}
					mCategories.add(newItem);
				}
			}
			catch (JSONException e)	{
				Log.v("parse search categories", e.toString()); 
			}
			
			Log.i("parse categories","num: " + mCategories.size());
			categoryAdapter.notifyDataSetChanged();
			// Column count is recomputed after each reload, because it depends on how many
			// categories arrived.
			setupCategories();

		} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			// Hides the keyboard. Clearing the input then fires the text watcher with length 0,
			// which empties the results and shows the grid again.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);
				if (!mRalnovioApp.getGlobalBool("keep_search_screen")) {
					mEtInput.setText("");
				}
				try {
					// Start opens only when "available" is true; a missing key is caught and
					// nothing is launched.
					if (jsonResponse.getBoolean("available")) {
						Intent i = new Intent(mRalnovioApp, Start.class);
						i.putExtra("came_from_app_select_activity", true);
						startActivity(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	protected String getRequestAction() {
		return null;
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		// Every error hides the indicator. A status code of 0 is shown as a no-connection message,
		// and any other code as a search error.
		showSearchIndicator(false);
		if (statusCode == 0) {
			Toast.makeText(getActivity(), R.string.no_connection_message, Toast.LENGTH_LONG).show();		
		} else {
			Toast.makeText(getActivity(), getString(R.string.search_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected int getErrorMessageId() {
		return 0;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.app_select_search_category;
	}
	
	/**
	 * Uses the platform one-line dropdown row but writes the city name into text1 instead of the
	 * item's default text.
	 */
	public class SearchCitiesAdapter extends ArrayAdapter<SearchResultCity> {

		public SearchCitiesAdapter(Context context, ArrayList<SearchResultCity> searchedCities) {
			super(context, android.R.layout.simple_dropdown_item_1line, searchedCities);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			SearchResultCity searchedCity = getItem(position);
			text1.setText(searchedCity.getCity());
			return view;
		}
	}
	
	/**
	 * Shares its backing list with the fragment's mSearchResults, so the fragment's clear and add
	 * calls are what this adapter shows.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult>{

		private ArrayList<SearchResult> items;
		private LayoutInflater vi;
		private ImageLoader imageLoader = mRalnovioApp.getImageLoader();

		public SearchResultsAdapter(Context context, ArrayList<SearchResult> results) {
			super(context,0, results);

			items = results;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SearchResult sr = items.get(position);
			// A new row is inflated on every call because convertView is not reused, and the
			// background drawables are rebuilt for each row as well.
			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);
            GradientDrawable mGDRegular = new GradientDrawable();
            mGDRegular.setColor(mRalnovioApp.getCommonColor("search_result_background"));
            mGDRegular.setCornerRadius(10);

            GradientDrawable mGDHighlight = new GradientDrawable();
            mGDHighlight.setColor(mRalnovioApp.getCommonColor("search_result_background_selected"));
            mGDHighlight.setCornerRadius(10);
            
			// A StateListDrawable uses the first state set that matches, so the empty set has to
			// come last to serve as the default.
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState( new int[] { android.R.attr.state_pressed }, mGDHighlight);
			listColor.addState( new int[] { android.R.attr.state_focused }, mGDHighlight);
			listColor.addState( new int[] { android.R.attr.state_selected }, mGDHighlight);
			listColor.addState( new int[] {}, mGDRegular);
			v.setBackgroundDrawable(listColor.getConstantState().newDrawable());

			((TextView)v.findViewById(R.id.title)).setText(sr.getTitle());
			((TextView)v.findViewById(R.id.title)).setTextColor(mRalnovioApp.getCommonColor("search_result_text"));

			ImageView logo = ((ImageView)v.findViewById(R.id.logo));
			
			// A positive id is used as the placeholder while the logo loads; otherwise the image
			// is cleared.
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");

			imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					} else {
						((ImageView) view).setImageBitmap(null);
					}
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
					// On failure the load is retried with default options and no listener, so this
					// handler is not entered again for that retry.
					imageLoader.displayImage(imageUri, (ImageView)view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});
   
			return v;
		}
	}
	
	/**
	 * Chooses a column count from the number of categories: 1→1, 2→2, 3→3, 4→2 (a 2×2 grid), and 3
	 * for anything else, including 0 and five or more.
	 */
	public void setupCategories() {
		int numCategories = mCategories.size(); 

		if(numCategories == 1) {
			mGridView.setNumColumns(1);
		} else if(numCategories == 2) {
			mGridView.setNumColumns(2);
		} else if(numCategories == 3) {
			mGridView.setNumColumns(3);
		} else if(numCategories == 4) {
			mGridView.setNumColumns(2);
		} else {
			mGridView.setNumColumns(3);
		}
	}
	
	/**
	 * Reads mCategories live and uses each position as the item id; the fragment notifies it after
	 * each refill.
	 */
	private class CategoryGridAdapter extends BaseAdapter 
	{
		LayoutInflater inflater;

		public CategoryGridAdapter(Activity activity)
		{
			inflater	= activity.getLayoutInflater();
		}

		@Override
		public int getCount()
		{
			return mCategories.size();
		}

		@Override
		public SearchCategory getItem(int index)
		{
			return mCategories.get(index);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			// New cells get a holder and their fixed colouring once; recycled cells reuse the
			// holder stored in the tag.
			if (convertView == null)
			{
				viewHolder	= new ViewHolder();
				convertView	= inflater.inflate(R.layout.start_page_grid_item, null);

				viewHolder.ivPageIcon	= (ImageView)convertView.findViewById(R.id.ivPageIcon);
				viewHolder.ivPageIconBackground	= (ImageView)convertView.findViewById(R.id.ivPageIconBackground);					
				viewHolder.ivPageIcon.setColorFilter(mRalnovioApp.getCommonColor("category_icon"), PorterDuff.Mode.MULTIPLY);
				viewHolder.tvPageTitle	= (TextView)convertView.findViewById(R.id.tvPageTitle);		
				viewHolder.tvPageTitle.setTextColor(mRalnovioApp.getCommonColor("category_icon_title"));
				convertView.setTag(viewHolder);
			}

			else
			{
				viewHolder	= (ViewHolder)convertView.getTag();
			}

			// The icon background is rebuilt on every bind. setBackground exists only from Jelly
			// Bean, so older versions use setBackgroundDrawable.
			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp.getCommonColor("category_icon_background"));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				convertView.findViewById(R.id.lvIconHolder).setBackgroundDrawable(mGDRegular);
			} else {
				convertView.findViewById(R.id.lvIconHolder).setBackground(mGDRegular);
			}

			mImageLoader.displayImage(getItem(index).getIconUrl(), viewHolder.ivPageIcon);
			viewHolder.tvPageTitle.setText(getItem(index).getTitle());

			convertView.setVisibility(View.VISIBLE);

			return convertView;
		}

		private class ViewHolder
		{
			ImageView ivPageIcon;
			ImageView ivPageIconBackground;
			TextView tvPageTitle;
		}
	}
}
