/*
 * Shows a grid of search categories above a search box whose result list lists sub-apps, all
 * inside a fragment hosted by AppSelectActivity. Typing at least three trimmed characters fires a
 * remote sub-app search through HttpRequestServiceHelper, and resuming the fragment requests
 * categories. Results come back through the HttpResponseHandler callbacks, which dispatch on the
 * action string. The mSearchResults and mCategories lists are shared with their adapters, so each
 * callback edits a list and then notifies its adapter. onCreate must run before onCreateView,
 * because it sets up mRalnovioApp, which nearly every other method reads.
 */
package com.ralnovio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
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

public class AppSelectSearchCategoryFragment extends Fragment implements HttpResponseHandler{

	private CategoryGridAdapter categoryAdapter;
	private GridView mGridView;
	
	private RalnovioApplication mRalnovioApp;
	private ImageLoader mImageLoader;
	
	AppSelectActivity mActivity;
	private EditText mEtInput;
	private ImageView mIvSearchIcon;
	private View searchindicator;
	
	private SearchResultsAdapter adapter;
	private ArrayList<SearchResult> mSearchResults;
	private ArrayList<SearchCategory> mCategories;
	private TextView emptySearchView;
	
	/**
	 * Holds the decoded search string from the latest sub-app response, compared with the current
	 * input to drop stale replies.
	 */
	private String search_string = "";
	
	/**
	 * Kept across onCreateView calls so the same view tree, adapters and listeners survive the
	 * fragment being shown again.
	 */
	private View rootView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an AppSelectActivity or this cast throws; the activity supplies the
		// application, image loader and the login call used by the list.
		mActivity = (AppSelectActivity) getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();
		mImageLoader = mRalnovioApp.getImageLoader();
	}

	/**
	 * On Honeycomb and later, resolves the theme's actionBarSize attribute and converts it to
	 * pixels for the current display; if the attribute does not resolve, it returns 0.
	 */
	public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
           if (getActivity().getTheme().resolveAttribute(
                    android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
           }
        }
        else {
        	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        return actionBarHeight;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Reuse the view inflated earlier, detached from its old parent
		if (rootView != null) {
	        ((ViewGroup)rootView.getParent()).removeView(rootView);
	        // Returning here skips all setup below, so listeners and adapters from the first
	        // inflation stay in force.
	        return rootView;
	    }
		
		rootView = inflater.inflate(R.layout.app_select_search_category, container, false);
		// Top padding equal to the action bar height offsets the content by that height.
		rootView.setPadding(0, getActionBarHeight(),0,0);

		
		mIvSearchIcon = (ImageView) rootView.findViewById(R.id.searchicon);		
		mIvSearchIcon.setImageResource(mRalnovioApp.getCommonImage("search_icon"));
		searchindicator = rootView.findViewById(R.id.searchindicator);

		
		mCategories = new ArrayList<SearchCategory>();
		categoryAdapter = new CategoryGridAdapter(getActivity());
		mGridView = (GridView) rootView.findViewById(R.id.gvPageIcons);
		mGridView.setAdapter(categoryAdapter);

		// The click position indexes mCategories directly, which is the same list
		// CategoryGridAdapter reads, so positions line up.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent startIntent = new Intent(mActivity, SearchCategoryActivity.class);
				startIntent.putExtra("title", mCategories.get(position).getTitle());
				startIntent.putExtra("categoryid", mCategories.get(position).getId());
				startActivity(startIntent);
			}
		});
		
		mSearchResults = new ArrayList<SearchResult>();
		
		emptySearchView = (TextView) rootView.findViewById(R.id.empty_search_view);
		emptySearchView.setTextColor(mRalnovioApp.getCommonColor("text_at_background"));
		emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
		ListView mListView = (ListView) rootView.findViewById(R.id.mlist);
		// The empty view appears while mSearchResults is empty; its text switches between the
		// minimum-characters hint and the no-results message set in parseSubApps.
		mListView.setEmptyView(emptySearchView);
		
		mListView.setDividerHeight(10);
		
		mListView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	
		// The adapter wraps mSearchResults itself, so clearing or adding to that list followed by
		// notifyDataSetChanged is how the list view is refreshed.
		adapter = new SearchResultsAdapter(getActivity(), mSearchResults);
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The replaced name passed here is always the empty string, because parseSubApps
				// builds every SearchResult with "".
				mActivity.logintoSubapp(mSearchResults.get(position).getCode(), mSearchResults.get(position).getTitle(), mSearchResults.get(position).isReplaced(), mSearchResults.get(position).getReplacedName());
			}
		});
		
		mEtInput = (EditText) rootView.findViewById(R.id.search);
		mEtInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			// Reads the field rather than s and trims it; for example "  ab " becomes "ab" (2
			// characters), which resets the list and shows the grid, while "abc" sends a request
			// on every further keystroke.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String search = mEtInput.getText().toString();
				search = search.trim();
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

		});
		
		// The rounded, bordered frame is drawn on the input's parent and the input's own
		// background is removed, so only the parent's frame shows.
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
		
		
		ImageView ivLoader = (ImageView)rootView.findViewById(R.id.empty_list_view_spinner);
		ivLoader.setImageResource(mRalnovioApp.getCommonImage("loader"));
		
		// An empty search sent here has its response applied only while the input, once trimmed,
		// still equals the decoded search string.
		if (mRalnovioApp.getGlobalBool("auto_start_search")) {
			HttpRequestServiceHelper.searchSubApps(mRalnovioApp, "");
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Restores the spinner if a sub-app search is still in flight, and requests categories on
		// every resume unless such a request is already pending.
		if(HttpRequestServiceHelper.isRequestingAction(getActivity(),
				"ACTION_SEARCH_SUBAPPS"))
				showSearchIndicator(true);

		if(!HttpRequestServiceHelper.isRequestingAction(getActivity(),
				"ACTION_SEARCH_CATEGORIES"))
				HttpRequestServiceHelper.searchCategories(mRalnovioApp, 0);
	}
	
	public void onPause()
	{
		super.onPause();
	    mActivity.setLayoutLoggingIn(false);
	}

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
     * Replaces mSearchResults with the "apps" array from the response; an empty array switches the
     * empty view to the no-results text, and results hide the category grid.
     */
    public void parseSubApps(String strResponse)
    {
    	mSearchResults.clear();
		 
		 try {
			JSONArray apps = new JSONObject(strResponse).getJSONArray("apps");
			
			if (apps.length() == 0) {
				emptySearchView.setText(mRalnovioApp.getCommonString("leftmenu_search_no_results"));
			} else {
				for (int i=0; i<apps.length(); i++) {
		    		JSONObject app = apps.getJSONObject(i);
					
		    		SearchResult newItem = new SearchResult(
		    					app.getString("title"),
		    					app.getString("code"),
		    					app.getString("logo"),
		    					app.getBoolean("replaced"),
		    					"");
		    		
		    		mSearchResults.add(newItem);
		    	}	
			}	
		 } catch (JSONException e) {Log.v("parse subapps",e.toString());}
		 
		 if (mSearchResults.size()>0)
			 mGridView.setVisibility(View.GONE);
		 else
			 mGridView.setVisibility(View.VISIBLE);
		 Log.i("parse subapps","num: "+mSearchResults.size());
		 
		 adapter.notifyDataSetChanged();
    }
    

	public void onHttpResponseSuccess(String requestAction, String strResponse,JSONObject jsonResponse, Intent intent) {
		
		if (requestAction.equals("ACTION_SEARCH_SUBAPPS")) {
			// The raw extra is stored first, so if decoding throws, the undecoded value is what
			// gets compared below.
			search_string = intent.getExtras().getString("searchstring");
			try {
				search_string = URLDecoder.decode(intent.getExtras().getString("searchstring"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			 if (mEtInput!= null) {
			 // Only a response for the text currently in the box is applied; if "abc" then "abcd"
			 // were typed, the earlier "abc" reply is ignored.
			 if (search_string.equals(mEtInput.getText().toString().trim())) {
				 parseSubApps(strResponse);
				 
				 // Caches the applied response and its search string in the private "Prefs"
				 // preferences; commit writes synchronously.
				 mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
					.putString("searchapps", strResponse)
					.putString("searchstring", search_string)
					.commit();
			 }
			 }
			 // The spinner is hidden only when no other sub-app search is still pending, so
			 // overlapping keystroke requests keep it showing.
			 if(!HttpRequestServiceHelper.isRequestingAction(getActivity()
					.getApplicationContext(), "ACTION_SEARCH_SUBAPPS"))
					showSearchIndicator(false);
		}
		else if (requestAction.equals("ACTION_SEARCH_CATEGORIES"))
		{
			// Categories are rebuilt from scratch; logincode is optional and defaults to "", and a
			// JSON error leaves whatever was parsed before it.
			mCategories.clear();
			try {
			JSONArray categories = jsonResponse.getJSONArray("categories");
	    	for (int i=0; i<categories.length(); i++) {
	    		JSONObject category = categories.getJSONObject(i);
	    		
				SearchCategory newItem;
	    		if (category.has("logincode"))
		    		newItem = new SearchCategory(
	    					category.getInt("id"),
	    					category.getString("title"),
	    					category.getString("type"),
	    					category.getString("icon"),
	    					category.getString("iconbackgroundurl"),
	    					category.getString("logincode"));
	    		else
		    		newItem = new SearchCategory(
	    					category.getInt("id"),
	    					category.getString("title"),
	    					category.getString("type"),
	    					category.getString("icon"),
	    					category.getString("iconbackgroundurl"),
	    					"");
	    	
	    		mCategories.add(newItem);
	    	}
			} catch (JSONException e) {Log.v("parse search categories",e.toString());}
			
			Log.i("parse categories","num: "+mCategories.size());
	 		categoryAdapter.notifyDataSetChanged();
			// Column count is set after notifying, based on the new list size.
			setupCategories();
		}
		else if (requestAction.equals("ACTION_LOGINTO_SUBAPP"))
		{
			// After a sub-app login response, the keyboard is hidden; clearing the text also fires
			// the text watcher, which empties the results and shows the grid again.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);

			if(!mRalnovioApp.getGlobalBool("keep_search_screen"))
				mEtInput.setText("");
		}
	}

	/**
	 * Any failed action resets the logging-in layout and the spinner; status 0 is treated as no
	 * connection and shows a long toast, any other status a short search-error toast.
	 */
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		mActivity.setLayoutLoggingIn(false);
		showSearchIndicator(false);
		if (statusCode == 0) {
			Toast.makeText(getActivity(),
					R.string.no_connection_message, Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.search_error),
					Toast.LENGTH_SHORT).show();
		}

	}
    /**
     * Renders each city through the platform one-line dropdown row, replacing the row text with
     * the city name.
     */
    public class SearchCitiesAdapter extends ArrayAdapter<SearchResultCity> {
    	 
        public SearchCitiesAdapter(Context context, ArrayList<SearchResultCity> searchedCities) {
           super(context, android.R.layout.simple_dropdown_item_1line , searchedCities);
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             View v = super.getView(position, convertView, parent);
             
             TextView textView = (TextView) v.findViewById(android.R.id.text1);
             textView.setText(getItem(position).getCity());
             
             return v;
        }
    }
    
    /**
     * Keeps the same list object passed by the fragment; getView inflates a fresh row each call
     * and does not reuse convertView.
     */
    public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

        private ArrayList<SearchResult> items;
        private LayoutInflater vi;
        private ImageLoader imageLoader;
        
        public SearchResultsAdapter(Context context, ArrayList<SearchResult> items) {
                super(context, 0, items);
                this.imageLoader = mRalnovioApp.getImageLoader();
                this.items = items;
                vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                SearchResult i = items.get(position);
                View v = vi.inflate(R.layout.slidingmenu_searchitem, null);
                
                GradientDrawable mGDRegular = new GradientDrawable();
        		mGDRegular.setColor(mRalnovioApp.getCommonColor("search_result_background"));
        		mGDRegular.setCornerRadius(10);
        		
        		GradientDrawable mGDHighlight = new GradientDrawable();
        		mGDHighlight.setColor(mRalnovioApp.getCommonColor("search_result_background_selected"));
        		mGDHighlight.setCornerRadius(10);
        		
        		// Pressed, focused and selected states use the highlight shape; the empty state
        		// set is added last because a StateListDrawable uses the first matching entry, so
        		// it acts as the fallback.
        		StateListDrawable listColor = new StateListDrawable();
        		listColor.addState(new int[] { android.R.attr.state_pressed },
        			mGDHighlight);
        		listColor.addState(new int[] { android.R.attr.state_focused },
        			mGDHighlight);
        		listColor.addState(new int[] { android.R.attr.state_selected },
        			mGDHighlight);
        		listColor.addState(new int[] { },
        				mGDRegular);
        		
                v.setBackgroundDrawable(listColor.getConstantState().newDrawable());
                
                ((TextView)v.findViewById(R.id.title)).setText(i.getTitle());
                ((TextView)v.findViewById(R.id.title)).setTextColor(mRalnovioApp.getCommonColor("search_result_text"));
                
                ImageView logo = (ImageView)v.findViewById(R.id.logo);
                // A positive id means the placeholder drawable exists; otherwise the logo is
                // cleared while loading.
                final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
				imageLoader.displayImage(i.getLogo(),
						logo, null, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(
									String imageUri, View view) {
								if (dummyImageId > 0)
									((ImageView) view).setImageResource(dummyImageId);
								else
									((ImageView) view).setImageBitmap(null);
									}
	
							// Retry once with the default display options
							@Override
							public void onLoadingFailed(
									String imageUri, View view,
									FailReason failReason) {
								// This retry passes no listener, so a second failure does not
								// trigger another retry.
								imageLoader.displayImage(imageUri,
										(ImageView) view);
							}

						});
                
                return v;

        }

    }
    
    /**
     * Reads mCategories live instead of holding a copy, and uses the position as the item id.
     */
    private class CategoryGridAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public CategoryGridAdapter(Activity activity) {
			inflater = activity.getLayoutInflater();
		}

		public int getCount() {
			return mCategories.size();
		}

		public SearchCategory getItem(int position) {
			return mCategories.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder lookups, the icon tint and the title colour are set once per inflated cell;
			// recycled cells only get new data below.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.start_page_grid_item,
						null);

				holder.ivPageIcon = (ImageView) convertView
						.findViewById(R.id.ivPageIcon);

				holder.ivPageIconBackground = (ImageView) convertView
						.findViewById(R.id.ivPageIconBackground);
				
				// MULTIPLY mode tints the icon by the category_icon colour.
				holder.ivPageIcon
							.setColorFilter(mRalnovioApp.getCommonColor("category_icon"),
							PorterDuff.Mode.MULTIPLY);

				holder.tvPageTitle = (TextView) convertView
						.findViewById(R.id.tvPageTitle);
				
				holder.tvPageTitle.setTextColor(mRalnovioApp.getCommonColor("category_icon_title"));
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A new background shape is built on every bind; setBackground needs Jelly Bean, so
			// older versions use setBackgroundDrawable.
			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp.getCommonColor("category_icon_background"));
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
				convertView.findViewById(R.id.lvIconHolder).setBackgroundDrawable(mGDRegular);
			else
				convertView.findViewById(R.id.lvIconHolder).setBackground(mGDRegular);

			mImageLoader.displayImage(getItem(position).getIconUrl(),holder.ivPageIcon);

			holder.tvPageTitle.setText(getItem(position).getTitle());

			convertView.setVisibility(View.VISIBLE);
			return convertView;
		}

		private class ViewHolder {
			ImageView ivPageIcon;
			ImageView ivPageIconBackground;
			TextView tvPageTitle;
		}
	}
    
    /**
     * Picks a column count from the number of categories: 1 gives 1, 2 gives 2, 3 gives 3, 4 gives
     * a 2×2 grid, and any other count, including 0 or 5, gives 3 (5 fills two rows).
     */
    public void setupCategories() {
		int numCategories = mCategories.size();

		if (numCategories == 1)
			mGridView.setNumColumns(1);
		else if (numCategories == 2)
			mGridView.setNumColumns(2);
		else if (numCategories == 3)
			mGridView.setNumColumns(3);
		else if (numCategories == 4)
			mGridView.setNumColumns(2);
		else
			mGridView.setNumColumns(3);
	}
}
