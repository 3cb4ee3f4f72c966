/*
 * Menu fragment that fetches "ACTION_GET_MENU_ITEMS" and shows either a list of categories or,
 * when the response names a "url", that page in an embedded WebView. onHttpResponseSuccess picks
 * the mode by setting isWebsite and mUrl, fills mItems through addItems in list mode, and switches
 * which of the two views is visible. onResume reloads only when the current mode has no content.
 * onSaveInstanceState and onCreateView carry the URL, the WebView history and the raw response
 * text across recreation. Tapping a category opens MenuItems with its dishes and the currency sign
 * taken from the response.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.MenuCategory;
import com.ralnovio.models.MenuCategoryItem;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu2 extends HttpFragment {
	/**
	 * The list view found in onCreateView; getAdapterView exposes it to subclasses.
	 */
	private AdapterView mAdapterView;
	private TextView mTvIfEmptyListView;
	/**
	 * Raw response text, read back from saved instance state in onCreateView and reparsed there to
	 * rebuild mItems without a new request.
	 */
	private String mStrResponse;
	protected String getStrResponse() {
		return mStrResponse;
	}
	protected TextView getTvIfEmptyView() {
		return mTvIfEmptyListView;
	}
	protected AdapterView getAdapterView() {
		return mAdapterView;
	}
	
	private ArrayList<MenuCategory> mItems;
    private MenuListAdapter mAdapter;
    
    // Webview stuff
    private WebView mWebView;
    /**
     * Chooses between WebView mode and list mode; onHttpResponseSuccess sets it from whether the
     * response has a "url" key.
     */
    private boolean isWebsite = false;
    private String mUrl = "";
    /**
     * loadingFinished and redirect together let the WebViewClient tell a redirect from a finished
     * page, so the spinner is removed only after the last page in a chain loads.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;
    /**
     * Stays euro until a response with a recognised currency code changes it.
     */
    private String currencySign = "€";
	
    @Override
    protected int getLayoutId() {
    	return R.layout.menu2;
    }
    
    @Override
    protected String getRequestAction() {
    	return "ACTION_GET_MENU_ITEMS";
    }
    
    @Override
	protected int getErrorMessageId() {
		return R.string.menu_get_error;
	}
    
    /**
     * Lazily creates the list shared by the adapter, addItems and the click handler.
     */
    protected ArrayList<MenuCategory> getItems() {
    	if (mItems == null) {
    		mItems = new ArrayList<MenuCategory>();
    	}
		return mItems;
	}
    
    /**
     * Created once over the getItems list; notifyDataSetChanged after parsing refreshes the rows.
     */
    protected MenuListAdapter getAdapter() {
    	if (mAdapter == null) {
            mAdapter = new MenuListAdapter(getActivity(), getItems());
        }
    	return mAdapter;
    }
    
    /**
     * Parses the same nested category/item JSON as Menu.addItems, appending to mItems. A
     * JSONException stops parsing and keeps the categories already added.
     */
    protected void addItems(JSONObject jsonItems) {
		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			// Add items 
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				JSONArray menuitems = tmp.getJSONArray("items");
				ArrayList<MenuCategoryItem> categoryItems = new ArrayList<MenuCategoryItem>();
				for (int j = 0; j < menuitems.length(); j++) {
					JSONObject menuitem = menuitems.getJSONObject(j);
					categoryItems.add(new MenuCategoryItem(menuitem.getInt("itemid"), menuitem.getString("title"), menuitem.getString("description"), menuitem.getString("price")));
				}
				mItems.add(new MenuCategory(tmp.getInt("itemid"), tmp.getString("title"), categoryItems));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    public void onResume() {
		super.onResume();
		// While the request is still running, only the spinner is shown. Otherwise data is loaded
		// when the active mode is empty (no categories in list mode, or an empty URL in web mode)
		// and the spinner is cleared when there is content.
		if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			startSpinner();
		} else {
			if (isWebsite == false && getItems().size() == 0) {
				loadData();
			} else if (isWebsite == true && mUrl.length() == 0) {
				loadData();
			} else {
				removeSpinner();
			}
		}
	}
    
	public void onSaveInstanceState(Bundle outState) {
	    // In web mode the URL and the WebView's back/forward state go into the bundle; the raw
	    // response is saved whenever it is non-null so onCreateView can rebuild the list.
	    if (isWebsite && mUrl != null) {
	    	outState.putString("url", mUrl);
	    	if (mWebView != null) mWebView.saveState(outState);
	    }
	    if (mStrResponse != null) outState.putString("strResponse", mStrResponse);
	    super.onSaveInstanceState(outState);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   	View view = super.onCreateView(inflater, container, savedInstanceState);
	   	
	   // Create WebView
	   	if (mWebView == null) {
	   		// The WebView and its client are configured only while mWebView is null, so repeated
	   		// onCreateView calls keep the first setup.
	   		mWebView = (WebView) view.findViewById(R.id.webview);
	   		mWebView.setSaveEnabled(true);
	        
	        WebSettings settings = mWebView.getSettings();
	        settings.setJavaScriptEnabled(true);
	        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        mWebView.getSettings().setBuiltInZoomControls(true);
	        
	        mWebView.setWebViewClient(new WebViewClient() {
	        	 @Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
	        		// Every link is loaded inside this WebView; returning true marks the
	        		// navigation as handled here. A new URL that arrives before the current load
	        		// has finished is flagged as a redirect.
	        		if (!loadingFinished) {
	        			redirect = true;
	        		}
	        		loadingFinished = false;
	        		mWebView.loadUrl(urlNewString);
	        		return true;
	        	}
	        	 @Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        		super.onPageStarted(view, url, favicon);
	        		loadingFinished = false;
	        		startSpinner();
	        	}   
	        	 // Trace: page A starts (loadingFinished false) and redirects to B (redirect
	        	 // true). A then finishes: redirect keeps loadingFinished false and the else
	        	 // branch clears redirect. B finishes: loadingFinished becomes true and the
	        	 // spinner goes away.
	        	 @Override
	        	public void onPageFinished(WebView view, String url) {
	        		if (!redirect) {
	        			loadingFinished = true;
	        		}

	        		if (loadingFinished && !redirect) {
	        			removeSpinner();
	        		} else {
	        			redirect = false;
	        		}
	        	}
	        	 @Override
	        	 public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        		 // Any SSL certificate error cancels the page load instead of continuing it.
	        		 handler.cancel();
	        	 }
	        });
	   	}
	   	if (isWebsite == true) {
		   	// On recreation in web mode, the URL comes from the bundle only if the field is null,
		   	// and the WebView restores its saved history.
		   	if (savedInstanceState != null) {
		   		if (mUrl == null) mUrl = savedInstanceState.getString("url");
		   		mWebView.restoreState(savedInstanceState);
		   	}
	   	} else {
	   		// In list mode the saved response is parsed only while mStrResponse is still null, so
	   		// an instance that kept its fields does not append the categories a second time.
	   		if (savedInstanceState != null && mStrResponse == null) {
	   			mStrResponse = savedInstanceState.getString("strResponse");
	   			
	   			JSONObject jsonResponse;
	   			if (mStrResponse != null) {
	   				try {
	   					jsonResponse = new JSONObject(mStrResponse);
	   					// getItems makes sure mItems exists before addItems appends to it.
	   					getItems();
	   		            if (jsonResponse != null) {
	   		            	addItems(jsonResponse);
	   		            }

	   				} catch (JSONException e) {
	   					e.printStackTrace();
	   				}
	   			}
	   		}
	   	}
	   	
	   	// The empty-list message is looked up once and colored with the theme's content_text.
	   	if (mTvIfEmptyListView == null) {
	   		mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
	   		mTvIfEmptyListView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	   	}
	   	mAdapterView = (AdapterView) view.findViewById(R.id.mlist);
	   	mAdapterView.setAdapter(getAdapter());
	   	
   		// The transparent divider, with height getPaddingBetween, leaves a gap between rows
   		// instead of drawing a line.
   		if (mAdapterView instanceof ListView) {
   			((ListView) mAdapterView).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), 0);
   			((ListView) mAdapterView).setDivider(getResources().getDrawable(android.R.color.transparent));
   			((ListView) mAdapterView).setDividerHeight(getRalnovioApp().getPaddingBetween());
   			((ListView) mAdapterView).setHeaderDividersEnabled(false);
   			((ListView) mAdapterView).setFooterDividersEnabled(false);
   			((ListView) mAdapterView).setFadingEdgeLength(0);
   			((ListView) mAdapterView).setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
   		}
	   	
	   	((ListView) mAdapterView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            	Bundle tmpArgs = new Bundle();
            	// position indexes mItems directly, which matches the adapter's rows because both
            	// share one list.
            	tmpArgs.putSerializable("items", mItems.get(position).getItems());
            	tmpArgs.putString("currencySign", currencySign);
                Fragment newFragment = Fragment.instantiate(getActivity(), com.ralnovio.pages.MenuItems.class.getName(), tmpArgs);
                ((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, null, getFragmentTag());
                ((SubTabFragmentHandler) getActivity()).setBackButton();
            }
        });

	   	view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
	   	return view;
	}
    
    public void onHttpResponseSuccess(
    		String requestAction, String strResponse, JSONObject jsonResponse,
    		Intent intent) {
    	// Clearing first makes a repeated response replace the categories instead of adding to
    	// them. A "url" key switches to web mode; otherwise the currency and the categories are
    	// read.
    	getItems().clear();
    	
    	try {
    		if (jsonResponse.has("url")) {
    			isWebsite = true;
    			mUrl = jsonResponse.getString("url");
    			// A PDF link is URL-encoded (":" becomes %3A, "/" becomes %2F) and passed as the
    			// url parameter of an embedding viewer page, which the WebView then loads.
    			if (mUrl.endsWith(".pdf")) {
    				try {
    					mUrl = URLEncoder.encode(mUrl, "UTF-8");
    				} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
					}
    				mUrl = "http://docs.google.com/gview?embedded=true&url="+mUrl;
    			}
    		} else {
    			isWebsite = false;
    			// An unrecognised currency code leaves the current sign unchanged.
    			if (jsonResponse.has("currency")) {
    				String currency = jsonResponse.getString("currency");
    				if (currency.equals("EUR")) currencySign = "€";
    				else if (currency.equals("GBP")) currencySign = "£";
    				else if (currency.equals("USD")) currencySign = "$";
    			}
    			addItems(jsonResponse);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is notified in both modes; in web mode the list has just been cleared.
		getAdapter().notifyDataSetChanged();
		
		removeSpinner();
		
		// Web mode with a URL shows and loads the WebView, list mode shows the list, and web mode
		// with an empty URL leaves both views as they were.
		if (isWebsite == true && mUrl.length() > 0) {
			mWebView.setVisibility(View.VISIBLE);
			mAdapterView.setVisibility(View.GONE);
			mWebView.loadUrl(mUrl);
		} else if (isWebsite == false) {
			mWebView.setVisibility(View.GONE);
			mAdapterView.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Category row adapter styled from the app theme: list-item background, content_text color,
     * and the title font and size.
     */
    private class MenuListAdapter extends ArrayAdapter<MenuCategory> {
        Context context;
        LayoutInflater mInflater;

        public MenuListAdapter(Context context, ArrayList<MenuCategory> items) {
            super(context, R.layout.menulistitem, items);
            this.context = context;
            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the view supplied by ListView is null.
            View view;
            if (convertView == null) {
            	view = mInflater.inflate(R.layout.menulistitem, parent, false);
            } else {
            	view = convertView;
            }
            // newDrawable gives each row its own copy of the list-item background instead of one
            // drawable shared between rows.
            view.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
            
            MenuCategory item = getItem(position);
            TextView tv = ((TextView) view.findViewById(R.id.text));
            tv.setText(item.getTitle());
            tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
            // title_size is scaled by 1.5 and read as sp; a title_size of 12 gives 18 sp.
            tv.setTextSize((float) (((RalnovioApplication) context.getApplicationContext()).getInt("title_size") * 1.5));
            tv.setTypeface(((RalnovioApplication) context.getApplicationContext()).getTitleFont());

            return view;
        }
    }
}
