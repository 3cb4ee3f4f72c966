/*
 * A fragment that shows one message's title and body as HTML in a WebView it builds itself and
 * records the message as read. The message id, title and content come from the fragment arguments
 * or the saved state; if no content is present, onResume fetches it with an HTTP request. The
 * reply comes back through onHttpResponseSuccess, which parses it and calls fillContent.
 * fillContent renders the page and then adds the id to the sub-app's stored list of read message
 * ids.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends HttpFragment{
	//The Id for the Page
	public static final int PAGE_ID = 1912345671;
	
	/**
	 * Created only once, in the first onCreateView call, and kept in this field after that.
	 */
	private WebView mWebView;
	//The id of the message that is to be loaded
	private int mMessageId = 0;
	private String mMessageTitle;
	private String mMessageContent;
	/**
	 * Set in onCreateView and placed after a '#' in the CSS colour rule, so onCreateView must run
	 * before fillContent.
	 */
	private String mHtmlColor;
	
	@Override
	protected int getLayoutId() {
		return R.layout.message;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MESSAGE";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageId(PAGE_ID);
		
		//Read in bundle parameters
		Bundle tmpArgs = getArguments();
		if (tmpArgs != null) {
			mMessageId = tmpArgs.getInt("messageId");
			mMessageTitle = tmpArgs.getString("messageTitle");
			mMessageContent = tmpArgs.getString("messageContent");
		}
		// Saved state is read after the arguments, so its values replace theirs when both exist.
		if (savedInstanceState != null) {
			mMessageId = savedInstanceState.getInt("messageId");
			mMessageTitle = savedInstanceState.getString("messageTitle");
			mMessageContent = savedInstanceState.getString("messageContent");
		}
	}
	
	public void onSaveInstanceState(Bundle state) {
		//Save instance state
		state.putInt("messageId", mMessageId);
		// Title and content are saved only once content has arrived, so a fragment recreated
		// before the reply comes keeps null content and fetches again in onResume.
		if (mMessageContent != null) {
			state.putString("messageTitle", mMessageTitle);
			state.putString("messageContent", mMessageContent);
		}
		if (mWebView != null)
			mWebView.saveState(state);
		super.onSaveInstanceState(state);
	}
	
	@Override
	public void onResume() {
		((SubTabFragmentHandler)getActivity()).setSubTabFragment(this);
		super.onResume();
		// If a request for this action is still running, only the spinner is shown and the reply
		// fills the page; otherwise content is fetched when missing and rendered when present.
		if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			startSpinner();
		} else {
			if (mMessageContent == null)
				loadData();
			else {
				removeSpinner();
				//Fill in Data
				fillContent();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		if (mWebView == null) {
			Context context = getActivity();
			
			mWebView = new WebView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
			mWebView.clearView();
	        mWebView.setLayoutParams(params);
	        mWebView.setVerticalScrollBarEnabled(false);
	        mWebView.setHorizontalScrollBarEnabled(false);
	        @SuppressWarnings("unused")
			WebSettings wset = mWebView.getSettings();
	        mWebView.setBackgroundColor(Color.TRANSPARENT);
	        
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        int width = display.getWidth();  // deprecated
	        RalnovioApplication tmpApp = (RalnovioApplication)context.getApplicationContext();
	        
	        mHtmlColor = tmpApp.getColorHtml("regular_text_colorhtml");
	        // The string is cut at index 3, so it must be at least three characters long or
	        // substring throws.
	        mHtmlColor = mHtmlColor.substring(3); //Cut 2 places and # sign
	        
	        mWebView.setWebViewClient(new WebViewClient(){
	        	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        		// Any SSL error cancels the load, so nothing from that page is shown.
	        		handler.cancel();
	        	}
	        	
	        	// Each link the user follows is handed to an ACTION_VIEW intent for another app to
	        	// open; returning true stops the WebView from navigating itself.
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		Uri uri = Uri.parse(url);
	        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        		startActivity(intent);
	        		return true;
	        	}
	        });
	        
	        ViewGroup webviewholder = (ViewGroup)view.findViewById(R.id.webviewholder);
	        webviewholder.addView(mWebView);
	   }
		
		if (savedInstanceState != null) {
			// Restores the message fields only if onCreate left content empty, then restores the
			// WebView's own history and page state.
			if (mMessageContent == null) {
				mMessageId = savedInstanceState.getInt("messageId");
				mMessageTitle = savedInstanceState.getString("messageTitle");
				mMessageContent = savedInstanceState.getString("messageContent");
			}
			mWebView.restoreState(savedInstanceState);
		}
		
		RalnovioApplication app = getRalnovioApp();
		View containerView = view.findViewById(R.id.container);
		containerView.setPadding(
				app.getPaddingLeft(),
				app.getPaddingTop(),
				app.getPaddingRight(),
				app.getPaddingBottom());
		
		//Set the ContentBlock Background
		View webviewholder = view.findViewById(R.id.webviewholder);
		// The content-block background goes on the WebView's holder, while the whole view below
		// gets a transparent background.
		webviewholder.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());

		//Set the Overall Backgound
		view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		
		return view;
	}
	
	@Override
	public void loadData() {
		startSpinner();
		// Sends the request for mMessageId, which stays 0 when neither the arguments nor the saved
		// state supplied one.
		HttpRequestServiceHelper.getMessage(getRalnovioApp(), getSubAppCode(), getPageId(), mMessageId);
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String response, JSONObject responseObj, Intent intentOrigin) {
		//Specific Handling for this Request
		if (requestAction.equals(getRequestAction())) {
			// Replies for other actions are ignored; the superclass handler runs only for this
			// page's action.
			super.onHttpResponseSuccess(requestAction, response, responseObj, intentOrigin);
			try {
				Log.i("message", response);
				JSONObject message = responseObj.getJSONObject("message");
				mMessageTitle = message.getString("title");
				mMessageContent = message.getString("content");

				//Fill in Data
				fillContent();
				
			} catch (JSONException e) {
				e.printStackTrace();
				// If "message", "title" or "content" is missing, the page shows the error from
				// getErrorMessageId instead of the message.
				showError();
			}
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String response, JSONObject responseObj, Intent intentOrigin) {
		//Specific Handling for this Request
		if (requestAction.equals(getRequestAction())) {
			super.onHttpResponseError(requestAction, statusCode, response, responseObj, intentOrigin);
		}
	}
	
	private void fillContent() {
		//Fill in Data
		String headerstart = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/>" + 
        "<style type='text/css'>" +
        "* {" +
        "color: #" + mHtmlColor + ";" +
        "}" +
        "</style>" +
        "</head><body>";
		
		// The title and the content are joined into the markup as they are, so any HTML in them is
		// rendered, not shown as text.
		String contents = headerstart +
        "<p style=\"font-size: 20px;\">" + mMessageTitle + "</p>" + mMessageContent +
        "</body></html>";
        
		mWebView.loadDataWithBaseURL("http://baseurl.baseurl.net", contents, "text/html", "utf-8", "");
	
		//Mark Message as Read
		ArrayList<Integer> messageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
		// Adds the id and writes the list only when it is not already there, so each id is stored
		// once and reopening a read message writes nothing.
		if(!messageIdsRead.contains(mMessageId)) {
			messageIdsRead.add(Integer.valueOf(mMessageId));
			getRalnovioApp().writeMessageIdsRead(getSubAppCode(), messageIdsRead);
		}
	}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.message_error;
	}
}
