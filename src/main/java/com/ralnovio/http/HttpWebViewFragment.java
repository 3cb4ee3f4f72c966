/*
 * Fragment that requests a page URL over HTTP and shows that URL in a WebView. On resume it shows
 * a spinner while a request for its page id or action is pending, requests data when no URL is
 * known, reloads the URL if a page load was interrupted, and otherwise removes the spinner. The
 * WebViewClient keeps all navigation inside the WebView and uses loadingFinished and redirect so
 * the spinner is removed only when the last requested page finishes. The URL and WebView state go
 * into the saved instance state, and an empty URL in the response replaces the WebView with an
 * error message.
 */
package com.ralnovio.http;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralnovio.Utils;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Abstract class to be extended from all appfragments that show a webview.
 */
public abstract class HttpWebViewFragment extends HttpFragment {
 
	// =============================================================================
	// Fields
	// =============================================================================
	private WebView mWebView;
	
	// =============================================================================
	// Private Members
	// =============================================================================
	
	private String mUrl = "";
	/**
	 * Created only on the first empty-URL response and then reused.
	 */
	private TextView mTvErrorMessage;
	/**
	 * False while a page is loading; onResume uses false to reload mUrl after an interrupted load.
	 */
	private boolean loadingFinished = true;
	/**
	 * Set when a new URL is requested before the previous page finished, so the next
	 * onPageFinished, which belongs to the superseded page, does not remove the spinner.
	 */
	private boolean redirect = false;
	
	// =============================================================================
	// Super Methods
	// =============================================================================

	protected int getUrlEmptyErrorMessageId() {
		// Subclasses may override this to show a different message when the response has no URL.
		return R.string.url_empty_error;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString("url");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// The WebView's own state is saved only together with a non-null URL.
    	if (mUrl != null) {
    		outState.putString("url", mUrl);
    		if (mWebView != null) {
    			mWebView.saveState(outState);
    		}
    	}
    	super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		int pageId = getPageId();
		// With pageId 5 and a request pending for page 5 the spinner shows; pageId 0 checks the
		// request action instead. A negative pageId skips both checks and falls through to the URL
		// logic.
		if (((pageId > 0) && (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), pageId))) || ((pageId == 0) && HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction()))) {
			startSpinner();
		} else {
			if (mUrl.length() == 0) {
				loadData();
			}  else {
				if (!loadingFinished) {
			    	mWebView.loadUrl(mUrl);
				} else {
					removeSpinner();
				}
			}
		}
	}
 
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The WebView is looked up and configured only the first time a view is created for this
		// fragment instance.
		if (mWebView == null) {
	        mWebView = (WebView) view.findViewById(R.id.webview);
	        mWebView.setSaveEnabled(true);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        mWebView.getSettings().setBuiltInZoomControls(true);
	        mWebView.setWebViewClient(new WebViewClient() {

	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
	        		// Trace: page A is loading and a link to B is followed, so redirect becomes
	        		// true; A's onPageFinished then clears redirect without removing the spinner,
	        		// and B's onPageFinished removes it.
	        		if (!loadingFinished) {
	        			redirect = true;
	        		}
	        		loadingFinished = false;
	        		mWebView.loadUrl(urlNewString);
	        		// Returning true tells the WebView the load was already started here.
	        		return true;
	        	}

	        	@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        		super.onPageStarted(view, url, favicon);
	        		loadingFinished = false;
	        		startSpinner();
	        	}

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
	        		// Any SSL error cancels the load instead of proceeding.
	        		handler.cancel();
	        	}
	        });
		}
		if (savedInstanceState != null) {
			if (mUrl == null) {
				mUrl = savedInstanceState.getString("url");
			}
			// Restores the WebView's history saved in onSaveInstanceState.
			mWebView.restoreState(savedInstanceState);
		}
		view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		return view; 
	}
	
	// =============================================================================
	// Public Methods
	// =============================================================================

	public void loadData() {
		// Clearing mUrl first means a response without a "url" key ends in the empty-URL error
		// branch instead of reloading a stale address.
		mUrl = "";
		super.loadData();
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		try {
			// A response without "url" leaves mUrl as set before, normally "" after loadData.
			if (jsonResponse.has("url")) {
				mUrl = jsonResponse.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mUrl.equals("")) {
			removeSpinner();
			// On the first empty URL the message is inserted at index 0 of the WebView's parent
			// and the WebView is hidden; later empty responses only remove the spinner.
			if (mTvErrorMessage == null) {
				mTvErrorMessage = new TextView(getActivity());
				mTvErrorMessage.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				mTvErrorMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,getRalnovioApp().getInt("regular_text_size"));
				mTvErrorMessage.setText(getString(getUrlEmptyErrorMessageId()));
				mTvErrorMessage.setGravity(Gravity.CENTER_HORIZONTAL);
				mTvErrorMessage.setPadding(0, Utils.dipToPixels(getActivity(), 25.0F), 0 , 0);
				((ViewGroup) mWebView.getParent()).addView(mTvErrorMessage, 0);
				mWebView.setVisibility(View.GONE);
			}
		} else {
			// A non-empty URL is loaded directly, and the WebViewClient then drives the spinner.
			mWebView.loadUrl(mUrl);
		}
	}
 
}
