/*
 * Shows one level of a category browser. On resume it asks a request service for the children of
 * the category id passed in the starting intent, and the response arrives through a broadcast
 * receiver that is registered only between onResume and onPause. A response holding "categories"
 * fills a grid whose taps either open another instance of this screen for the chosen subcategory
 * or start a sub-app login. A response holding "apps" fills a list whose taps start that login,
 * and the login answer either launches Start or shows a toast while a progress dialog covers the
 * wait. The two item lists are shared by the adapters and the response handler, so they are
 * refilled in place and the adapters are then notified.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.SearchCategory;
import com.ralnovio.models.SearchResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCategoryActivity extends SherlockActivity {
	private static final String TAG = "SearchCategoryActivity";
	RalnovioApplication mRalnovioApp;
	private ImageView mSpinnerView;
	private ListView mListView;
	private ProgressDialog mLogintoSubAppProgressDialog;
	private SearchCategoryActivity mActivity;
	private GridView mGridView;
	private String title;
	private int categoryid;
	private SearchResultsAdapter adapter;
	private ImageLoader mImageLoader;
	private TextView emptySearchView;
	private CategoryGridAdapter categoryAdapter;
	private JSONObject gridviewStyle;
	private View container;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The overlay feature is requested before setContentView, as window features must be; with
		// it the action bar covers the content, and the layout listener set up in init offsets
		// that with padding.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		// A missing extra gives category id 0, which is sent unchanged to searchCategories in
		// onResume.
		categoryid = intent.getIntExtra("categoryid", 0);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_category_page);
		mRalnovioApp = (RalnovioApplication)getApplicationContext();
		// Kept so the anonymous grid click listener can use this activity as the Intent context.
		mActivity = this;
		mImageLoader = mRalnovioApp.getImageLoader();
		init(savedInstanceState);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered on every resume and unregistered in onPause, so responses
		// that arrive while paused are not delivered here.
		HttpActivity.registerAppReceiver(this, mHttpResponseReceiver, new IntentFilter("BROADCAST_HTTP_RESPONSE"));
		// A login check that finished while paused is not delivered, so its dialog is closed.
		if (!HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP")) {
			setLayoutLoggingIn(false);
		}
		// A search starts only when none is running and both lists are empty, so returning from a
		// child screen keeps the loaded items without refetching; for example, with six categories
		// already shown, nothing is requested.
		if (!HttpRequestServiceHelper.isRequestingAction(this, "ACTION_SEARCH_CATEGORIES") && mCategories.size() == 0 && mSearchResults.size() == 0) {
			startSpinner();
			
			HttpRequestServiceHelper.searchCategories(mRalnovioApp, categoryid);	
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; catching it keeps onPause from crashing in that case.
		try{
			unregisterReceiver(mHttpResponseReceiver);
		} catch (IllegalArgumentException e) {
		}
	}
	
	private void init(Bundle savedInstanceState) {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayUseLogoEnabled(false); 
		ab.setHomeButtonEnabled(true);  
		ab.setTitle(title); 
		Drawable backIcon = mRalnovioApp.getCommonDrawable("back");
		backIcon.setColorFilter(mRalnovioApp.getCommonColor("category_header_icon"), PorterDuff.Mode.MULTIPLY);
		ab.setIcon(backIcon);
		container = findViewById(R.id.container);
		// Pad the content below the overlaid action bar once its height is known
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
			    // The listener removes itself on its first call, so the padding is set once; the
			    // removal method has a different name before Jelly Bean.
			    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			    	container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    } else {
			    	container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }   
			    // The top padding equals the action bar height, so the first row of the grid or
			    // list starts below the overlaid bar.
			    container.setPadding(0, getSupportActionBar().getHeight(), 0, 0);
			}
		});
		
		Bitmap bmBackground = BitmapFactory.decodeResource(getResources(), mRalnovioApp.getCommonImage("background"));
        BackgroundBitmapDrawable mBBD = new BackgroundBitmapDrawable(this.getResources(), bmBackground);
        container.setBackgroundDrawable(mBBD);

		emptySearchView = (TextView) findViewById(R.id.empty_search_view);
		emptySearchView.setTextColor(mRalnovioApp.getCommonColor("text_at_background"));
		emptySearchView.setText(mRalnovioApp.getCommonString("empty_category_view"));
		mSpinnerView = (ImageView) findViewById(R.id.empty_list_view_spinner);
		mSpinnerView.setImageDrawable(mRalnovioApp.getCommonDrawable("loader"));

		// The lists are created here, before onResume reads their sizes, and the adapters hold on
		// to these same instances, so they must never be replaced, only cleared and refilled.
		mCategories = new ArrayList<SearchCategory>();

		categoryAdapter=new CategoryGridAdapter(this);
		mGridView=(GridView)findViewById(R.id.gvPageIcons);
		mGridView.setAdapter(categoryAdapter);		
		mGridView.setOnItemClickListener(new OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Items of type "app" go straight to the sub-app login with an empty title; if
				// their code is empty, logintoSubapp shows a toast and sends no request.
				if (mCategories.get(position).getType().equals("app")) {
					logintoSubapp(mCategories.get(position).getCode(), "", false, "");
				} else {
					// Any other type opens a new instance of this screen for the subcategory,
					// stacked on this one, so Back returns here with the current items still
					// loaded.
					Intent startIntent = new Intent(mActivity,SearchCategoryActivity.class);
					startIntent.putExtra("title", mCategories.get(position).getTitle());
					startIntent.putExtra("categoryid", mCategories.get(position).getId());
					startActivity(startIntent);
				}
			
			}
		});
		
		mSearchResults = new ArrayList<SearchResult>();
		mListView = (ListView) findViewById(R.id.mlist);
		mListView.setDividerHeight(10);	
		mListView.setBackgroundColor(Color.TRANSPARENT);
		adapter = new SearchResultsAdapter(this, mSearchResults);
		mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Only the code affects the login request; logintoSubapp receives the title and
				// replacement fields but does not use them.
				logintoSubapp(mSearchResults.get(position).getCode(), mSearchResults.get(position).getTitle(), mSearchResults.get(position).isReplaced(), mSearchResults.get(position).getReplacedName());
			}
		});

        Display display = getWindowManager().getDefaultDisplay(); 
        int height = display.getHeight();

		((ImageView) findViewById(R.id.logo)).setImageDrawable(mRalnovioApp.getCommonDrawable("standard_logo"));
	}
	
    private  ArrayList<SearchCategory> mCategories;
    private  ArrayList<SearchResult> mSearchResults;

    /**
     * Picks the column count from the item count: 1, 2 and 3 items get that many columns, 4 items
     * get 2 for a 2x2 grid, and any other count, 0 included, gets 3; for example, 7 items give
     * rows of 3, 3 and 1.
     */
    public void setupCategories() {
    	int numCategories = mCategories.size();
        if (numCategories == 1) {
        	mGridView.setNumColumns(1);
        } else {
        	if (numCategories == 2) {
        		mGridView.setNumColumns(2);
        	} else if ( numCategories == 3) {
        		mGridView.setNumColumns(3);
        	} else if ( numCategories == 4) {
        		mGridView.setNumColumns(2);
        	} else {
        		mGridView.setNumColumns(3);
        	}

        }
        mGridView.setVisibility(View.VISIBLE);
    }
    

	private final BroadcastReceiver mHttpResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "broadcast received");
			String requestAction = intent.getStringExtra("broadcastAction");
			String requestId = intent.getStringExtra("REQUEST_IDENTIFIER");
			SharedPreferences prefs = getSharedPreferences("HttpRequestServicePreferences", Context.MODE_PRIVATE);
			String strResponse = prefs.getString(requestId + "HTTP_RESPONSE", "");
			
			int statusCode = intent.getIntExtra("STATUS_CODE", 0);
			
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(strResponse);
			} catch (JSONException e) {
	
			}
			
			// Only status 200 with a body that parses as a JSON object counts as success; a 200
			// with an unparsable body goes to the error handler, and a missing status extra reads
			// as 0.
			if (statusCode == 200 && jsonResponse != null) {
				Log.i("httpfragmentactivity", "statusCode == 200");
				onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			}  else {
				Log.i("httpfragmentactivity", "statusCode == " + statusCode);
				onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
		}
	};

	/**
	 * jsonResponse is never null here; a body that is not valid JSON is routed to the error
	 * handler instead.
	 */
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// When a response has both keys, "categories" wins over "apps". A response with neither
		// key only clears mCategories and leaves the views and the spinner as they are.
		if (requestAction.equals("ACTION_SEARCH_CATEGORIES")) {
			mCategories.clear();

			
			if (jsonResponse.has("categories")) {
				try {
					JSONArray categories = jsonResponse.getJSONArray("categories");
					// A JSONException on any item ends the loop but keeps the items added before
					// it; for example, if the third entry lacks "icon", two categories are shown.
					for (int i = 0; i < categories.length(); i++) {
						JSONObject category = categories.getJSONObject(i);
						SearchCategory newItem;
						// "logincode" is optional and becomes an empty string when absent; id,
						// title, type, icon and iconbackgroundurl are required for each entry.
						if (category.has("logincode")) {
							 newItem = new SearchCategory(category.getInt("id"), category.getString("title"), category.getString("type"), category.getString("icon"), category.getString("iconbackgroundurl"), category.getString("logincode"));
						} else {
							 newItem = new SearchCategory(category.getInt("id"), category.getString("title"), category.getString("type"), category.getString("icon"), category.getString("iconbackgroundurl"), "");
						}
						
						mCategories.add(newItem);
					}
					
				} catch (JSONException e) {
					Log.v("parse search categories2", e.toString());
				}
				try {
					gridviewStyle = jsonResponse.getJSONObject("style_start");
				} catch (JSONException e) {
					Log.v("pars style 2", e.toString());
				}
				Log.i("parse categories2", "num: " + mCategories.size());
				if (mCategories.size() == 0) {
					emptySearchView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);	
					mGridView.setVisibility(View.GONE);	
				} else {
					emptySearchView.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);	
					mGridView.setVisibility(View.VISIBLE);				
				}
				// The adapter is notified before the column count is set, and setupCategories
				// shows the grid again at its end.
				categoryAdapter.notifyDataSetChanged();
				setupCategories();
				// clearAnimation stops the endless rotation started by startSpinner; hiding the
				// view alone would leave the animation attached.
				mSpinnerView.clearAnimation();
				mSpinnerView.setVisibility(View.GONE);	
			} else if (jsonResponse.has("apps")) {
				mSearchResults.clear();
	
			    	try {
			    		JSONArray apps = jsonResponse.getJSONArray("apps");
			    		Log.v("apps size", "" + apps.length());
			    		for (int i = 0; i < apps.length(); i++) {
			    			JSONObject app = apps.getJSONObject(i);
			    			// Every app from this response is built with the replaced flag false
			    			// and an empty replaced name.
			    			SearchResult newItem = new SearchResult(app.getString("title"), app.getString("code"), app.getString("logo"), false, "");
			    			mSearchResults.add(newItem);
			    		}
				    	} catch (JSONException e) {
				    		Log.v("parse search apps 2", e.toString());
				    	}
				    	try {
					    	gridviewStyle = jsonResponse.getJSONObject("style_start");
					    	} catch (JSONException e) {
					    		Log.v("pars style apps 2", e.toString());
					    	}
							Log.i("parse apps 2", "num: " + mSearchResults.size());
					if (mSearchResults.size() == 0) {
						emptySearchView.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);	
						mGridView.setVisibility(View.GONE);	
					} else {
						emptySearchView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);	
						mGridView.setVisibility(View.GONE);	
					}
					adapter.notifyDataSetChanged();
					mSpinnerView.clearAnimation();
					mSpinnerView.setVisibility(View.GONE);	
			}

			} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
				// The progress dialog is dismissed in both branches, and also when "available" is
				// missing.
				try {
					boolean available = jsonResponse.getBoolean("available");
					if (available) {
						Intent startIntent = new Intent(this,Start.class);
						// The extra is added only when the global flag "keep_search_screen" is
						// false.
						if (!mRalnovioApp.getGlobalBool("keep_search_screen")) {
							startIntent.putExtra("came_from_app_select_activity", true);
						}
						startActivity(startIntent);
						// The dialog is closed after startActivity in this branch, and before the
						// toast in the other.
						setLayoutLoggingIn(false);
					} else {
						setLayoutLoggingIn(false);
						Toast.makeText(this, getString(R.string.app_not_available), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					setLayoutLoggingIn(false);
				}
			}

			
	}

	/**
	 * Only hides the spinner for category requests; its animation keeps its state and no message
	 * is shown. Failed login requests close the progress dialog and show a message.
	 */
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent){
		if (requestAction.equals("ACTION_SEARCH_CATEGORIES")) {
			mSpinnerView.setVisibility(View.GONE);	
		} else if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			setLayoutLoggingIn(false);
			// Status 0, which is also the receiver's default when the intent carries no code,
			// shows the no-connection message; any other status, including a 200 with an
			// unparsable body, shows the search error.
			if (statusCode == 0) {
				Toast.makeText(this, R.string.no_connection_message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.search_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Showing is skipped while a dialog is already on screen, so repeated taps don't stack
	 * dialogs; the dialog is indeterminate and can't be cancelled by the user. Hiding checks for
	 * null, so it works before any login has started.
	 */
	public void setLayoutLoggingIn(boolean loggingIn){
		if (loggingIn) {
			if (mLogintoSubAppProgressDialog == null || !mLogintoSubAppProgressDialog.isShowing()) {
				mLogintoSubAppProgressDialog = ProgressDialog.show(this, getString(R.string.search_get_app),
						getString(R.string.login_label_checkingcode), true, false);
			}
		} else {
			if (mLogintoSubAppProgressDialog != null && mLogintoSubAppProgressDialog.isShowing()) {
				mLogintoSubAppProgressDialog.dismiss();
			}
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home icon is the tinted back drawable set in init, and a tap on it behaves like
            // the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	public void logintoSubapp(String code, String title, boolean replaced, String replacedName) {
		// An empty code shows a prompt toast and sends no request, so no progress dialog is
		// opened.
		if ( code.equals("") ) {
			Toast.makeText(this, getString(R.string.login_label_givecode), Toast.LENGTH_SHORT).show();
		} else {
			setLayoutLoggingIn(true);
			
			HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, false, 0);
		}
		
	}
	
	protected void startSpinner() {
		// The image turns around its own centre once every 1.2 seconds at a constant speed and
		// repeats until clearAnimation is called.
		RotateAnimation rotation = new RotateAnimation( 0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
		rotation.setDuration(1200);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setRepeatCount(Animation.INFINITE);
		mSpinnerView.startAnimation(rotation);
		mSpinnerView.setVisibility(View.VISIBLE);
	}
	/**
	 * items is the same list object as mSearchResults, so the response handler's changes appear
	 * here after notifyDataSetChanged.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {
	    private ArrayList<SearchResult> items;
	    private ImageLoader imageLoader;
	    private LayoutInflater vi;

	    public SearchResultsAdapter(Context context, ArrayList<SearchResult> items) {
			super(context, 0, items);
			imageLoader = mRalnovioApp.getImageLoader();
			this.items = items;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		    SearchResult sr = items.get(position);
			    // A new row is inflated on every call and convertView is ignored, so no state
			    // carries over between rows.
			    View v = vi.inflate(R.layout.slidingmenu_searchitem, null);
				GradientDrawable mGDRegular = new GradientDrawable();
				mGDRegular.setColor(mRalnovioApp.getCommonColor("search_result_background"));
				mGDRegular.setCornerRadius(10);

				GradientDrawable mGDHighlight = new GradientDrawable();
				mGDHighlight.setColor(mRalnovioApp.getCommonColor("search_result_background_selected"));
				mGDHighlight.setCornerRadius(10);

				// The pressed, focused and selected states all use the highlight colour; the empty
				// state set matches any state, so it is added last to act as the default.
				StateListDrawable listColor = new StateListDrawable();
				listColor.addState(new int[] { android.R.attr.state_pressed }, mGDHighlight);
				listColor.addState(new int[] { android.R.attr.state_focused }, mGDHighlight);
				listColor.addState(new int[] { android.R.attr.state_selected }, mGDHighlight);
				listColor.addState(new int[] {}, mGDRegular);
				// Each row gets its own drawable from the constant state.
				v.setBackgroundDrawable( listColor.getConstantState().newDrawable() );
                
                ((TextView)v.findViewById(R.id.title)).setText(sr.getTitle());
                ((TextView)v.findViewById(R.id.title)).setTextColor(mRalnovioApp.getCommonColor("search_result_text"));
                ImageView logo = (ImageView)v.findViewById(R.id.logo);
                int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
                imageLoader.displayImage(sr.getLogo(), logo, null, new SimpleImageLoadingListener()  {
                	@Override
                	public void onLoadingStarted(String imageUri, View view) {
                		// A positive id means the placeholder resource exists; otherwise the image
                		// is cleared while loading, so the previous bitmap does not show.
                		if (dummyImageId > 0) {
                			((ImageView) view).setImageResource(dummyImageId);	
                		} else {
                			((ImageView) view).setImageBitmap(null);		
                		}
                	}
                	@Override
                	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                	}
                	@Override
                	public void onLoadingFailed(String imageUri, View view,
                			FailReason failReason) {
                		// A failed load is retried once with the default call and no listener, so
                		// a second failure does not start another retry from here.
                		imageLoader.displayImage(imageUri, ((ImageView) view));
                	}
                });
				return v;
	    }

	}
	
	/**
	 * Reads mCategories directly rather than a copy, so its count and items always match the list
	 * the response handler filled; item ids are the positions.
	 */
	private class CategoryGridAdapter extends BaseAdapter
    {
		LayoutInflater inflater;
        
        public CategoryGridAdapter(Activity a)
        {
        	inflater = a.getLayoutInflater();
        }
        
        @Override
        public int getCount()
        {
            return mCategories.size();
        }
 
        @Override
        public SearchCategory getItem(int position)
        {
            return mCategories.get(position);
        }
 
        @Override
        public long getItemId(int position)
        {
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
               ViewHolder holder;

            // Rows are inflated once and reused through the holder; the icon tint and title colour
            // are set only at inflation because they don't vary per item.
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = inflater.inflate(
                        R.layout.start_page_grid_item, null);
                holder.ivPageIcon = (ImageView) convertView.findViewById(R.id.ivPageIcon);
                holder.ivPageIconBackground = (ImageView) convertView.findViewById(R.id.ivPageIconBackground);
                holder.ivPageIcon.setColorFilter(mRalnovioApp.getCommonColor("category_icon"), PorterDuff.Mode.MULTIPLY);
                holder.tvPageTitle = (TextView) convertView.findViewById(R.id.tvPageTitle);
                holder.tvPageTitle.setTextColor(mRalnovioApp.getCommonColor("category_icon_title"));
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // A new background drawable is created on each bind, so reused rows don't share one
            // drawable.
            GradientDrawable mGDRegular = new GradientDrawable();
            mGDRegular.setColor(mRalnovioApp.getCommonColor("category_icon_background"));

            // setBackground exists only from Jelly Bean on; older systems use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            	convertView.findViewById(R.id.lvIconHolder).setBackgroundDrawable(mGDRegular);
            } else {
            	convertView.findViewById(R.id.lvIconHolder).setBackground(mGDRegular);
            } 
            
            // The shared image loader from the application fills the icon, replacing any image a
            // reused row still shows.
            mImageLoader.displayImage(getItem(position).getIconUrl(), holder.ivPageIcon);
          
            holder.tvPageTitle.setText(getItem(position).getTitle());
            // Makes a reused row visible again in case it was hidden.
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
