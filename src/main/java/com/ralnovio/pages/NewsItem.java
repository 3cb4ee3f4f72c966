/*
 * Shows one news article as a page. onCreate reads the title, body HTML, thumbnail, caption, URL,
 * sub-app code and a seconds timestamp from the arguments, and onCreateView builds the view once,
 * showing the title and formatted date in text views and the thumbnail, caption and body in a
 * WebView it adds to the layout. The same fields feed getShareIntent. onCreateOptionsMenu checks
 * that intent through isShareIntentSafe to decide whether to show the share action, and
 * onOptionsItemSelected wraps it in a chooser. Links tapped in the article open in other apps
 * rather than inside the WebView.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.models.FavoritesItem;

import fresh.mavie.R;

import java.util.Calendar;
import java.util.List;

public class NewsItem extends RalnovioPage {
    private Activity mActivity;
    private String mThumbnail;
    private String mTitle;
    private String mContent;
    private String mCaption;
    private String mDate;
    private String mUrl;
    private String mSubAppCode;
    private View mView;

	@Override
	protected int getLayoutId() {
		return R.layout.newspageritem;
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
		// With no arguments bundle, every text field falls back to an empty string, the URL to
		// null and the timestamp below to 0. With a bundle, a missing key makes getString return
		// null.
		mThumbnail = (getArguments() != null) ? getArguments().getString("thumbnail") : "";
		mTitle = (getArguments() != null) ? getArguments().getString("title") : "";
		mContent = (getArguments() != null) ? getArguments().getString("content") : "";
		mUrl = (getArguments() != null) ? getArguments().getString("url") : null;
		mSubAppCode = (getArguments() != null) ? getArguments().getString("subAppCode") : "";
		mCaption = (getArguments() != null) ? getArguments().getString("caption") : "";
		// Turn the timestamp (in seconds) passed as an argument into a date
		// Android automatically displays it in the timezone set on the phone
		long timestamp = (getArguments() != null) ? getArguments().getLong("timestamp") : 0;	
		Calendar date = Calendar.getInstance();
		// Calendar works in milliseconds, so 1,400,000,000 seconds becomes 1,400,000,000,000 ms.
		// FORMAT_SHOW_DATE keeps only the date part, formatted for the device's locale.
		date.setTimeInMillis(timestamp * 1000);
        mDate = DateUtils.formatDateTime(getActivity(), date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    private Intent getShareIntent() {
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
		
		String subject = mTitle;
		FavoritesItem favItem = getRalnovioApp().getFavoriteByCode(mSubAppCode);
        if (favItem != null) {
	        // The localized subject prefix is added only when the sub-app code matches a favorite,
	        // and its placeholders are then filled. SUB_APP_NAME must be replaced before APP_NAME
	        // because APP_NAME is a substring of it: in the reverse order SUB_APP_NAME would
	        // become "SUB_" plus the app name.
	        subject = getResources().getString(R.string.news_share_subject) + " " + subject;
	        subject = subject.replace("SUB_APP_NAME", favItem.getName());
	        subject = subject.replace("APP_NAME", getRalnovioApp().getCommonString("app_name"));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        // The subject, the URL if present and the article HTML are joined as paragraphs.
        // Html.fromHtml then strips the markup, so EXTRA_TEXT carries plain text with breaks
        // between the parts.
        String content = "<p>" + subject + "</p>";
        if (mUrl != null) content += "<p>" + mUrl + "</p>";
        content += mContent;
        content = Html.fromHtml(content).toString();
        intent.putExtra(Intent.EXTRA_TEXT, content);
        
        return intent;
    }
    
    private boolean isShareIntentSafe() {
    	boolean isIntentSafe = false;
    	
    	// Check whether any app on the device can receive the implicit share intent
		PackageManager packageManager = getRalnovioApp().getPackageManager();
		// A fresh share intent is built just for this query. An empty result means no installed
		// app can receive it, and the menu then hides the share action.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(getShareIntent(), 0);
		
		if (activities.size() > 0) {
			isIntentSafe = true;
		}
    	
    	return isIntentSafe;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true); // Makes sure onCreateOptionsMenu is called
		
		// The view and WebView are built only on the first call and kept in mView. The background,
		// padding and fade settings after this block are reapplied every time the cached view is
		// returned.
		if (mView == null) {
	        mView = super.onCreateView(inflater, container, savedInstanceState);
	        
	        // Set title
	        TextView tvTitle = (TextView)mView.findViewById(R.id.title);
	        tvTitle.setTypeface(getRalnovioApp().getTitleFont());
	        tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
	        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
	        tvTitle.setText(mTitle);
	        
	        // Set date
	        TextView tvDate = (TextView)mView.findViewById(R.id.date);
	        tvDate.setTypeface(getRalnovioApp().getTitleFont());
	        tvDate.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
	        tvDate.setText(mDate);
	        
	        // Set content as html in a full width webview
	        final WebView wv = new WebView(mActivity);
	        LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        
	        wv.clearView();
	        wv.setLayoutParams(itemImageParams);
	        wv.setVerticalScrollBarEnabled(false);
	        wv.setHorizontalScrollBarEnabled(false);
	        wv.getSettings();
	        wv.setBackgroundColor(android.graphics.Color.TRANSPARENT);

	        Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        display.getWidth();
	        
	        String htmlcolorText = getRalnovioApp().getStyleContent().get("content_text");
	        String htmlcolorTitle = getRalnovioApp().getStyleContent().get("content_title");
	        String caption = "";
	        // A non-empty caption sits under the thumbnail in the title color. Thumbnail and
	        // caption float left in one div so the body wraps around them, and the CSS rule paints
	        // all text in the content_text color.
	        if (!mCaption.equals("")) {
	        	caption = "<span style='color: "+htmlcolorTitle+"; margin-bottom: 0.5em'>"+mCaption+"</span>";
	        }
	        String html = "<html><head>"+
	        		"<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/>"+
	        		"<style type='text/css'>html, body {margin:0; padding:0;} * {color: "+htmlcolorText+";}</style>" +
	        		"</head><body>"+
	        		"<div style='float: left;'><img src='" + mThumbnail + "' style='margin:0 0.5em 0.5em 0; max-width: 100%;'/>"+caption+"</div>" +
	        		mContent +"</body></html>";
	        Log.v("htmltext", html);

	        // The page is loaded from a string against a fixed base URL, which relative links and
	        // image sources in the content resolve against. The last argument is the history URL.
	        wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8", "");
	        
	        ViewGroup parent = (ViewGroup) mView.findViewById(R.id.content_container2);
	        parent.addView(wv);
			
	        // Open clicked links outside the app
	        WebViewClient mWebClient = new WebViewClient() {
	            // Any certificate error cancels that load.
	            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	                handler.cancel();
	            }

	            // Every navigation from the article becomes an ACTION_VIEW intent for another app
	            // to open. Returning true stops the WebView from loading the URL itself.
	            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
	                Uri uri=Uri.parse(url);
	                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,uri);
	                startActivity(intent);   
	                return true;
	            }
	        };
	        
	        wv.setWebViewClient(mWebClient);
		}
		
        mView.findViewById(R.id.content_container2).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
        mView.findViewById(R.id.content_container).setPadding(getRalnovioApp().getPaddingLeft(),
        		getRalnovioApp().getPaddingTop(),
        		getRalnovioApp().getPaddingRight(),
        		getRalnovioApp().getPaddingBottom());
        mView.setBackgroundResource(getResources().getColor(R.color.transparent));
        mView.setFadingEdgeLength(0);
        
		return mView;
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		// Clearing first keeps the share item from appearing twice when the menu is rebuilt.
		menu.clear();
	    inflater.inflate(R.menu.newsitem, menu);
		
		// Set the share icon
		if (isShareIntentSafe()) {
			Drawable shareIcon = getRalnovioApp().getDrawableIcon(mSubAppCode, "android_share");
			shareIcon.setColorFilter(Color.parseColor(getRalnovioApp().getStyleContent().get("header_icon_overlay")), PorterDuff.Mode.MULTIPLY);
			menu.findItem(R.id.action_share).setIcon(shareIcon);
		} else {
			// With no receiving app, the item is both hidden and disabled, so it cannot be
			// triggered.
			menu.findItem(R.id.action_share).setVisible(false);
			menu.findItem(R.id.action_share).setEnabled(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:
			// The chooser makes the user pick a target app each time. Items other than share also
			// return true and count as handled.
			String title = getResources().getString(R.string.news_share_chooser_title);
			Intent chooser = Intent.createChooser(getShareIntent(), title);
			startActivity(chooser);
			return true;
		}
		return true;
	}
}
