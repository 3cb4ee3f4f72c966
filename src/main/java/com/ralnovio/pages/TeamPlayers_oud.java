/*
 * Shows the HTML string passed in the "content" argument inside a WebView that is added to the
 * page's inflated layout, with all text colored from the app style. onCreate reads the arguments,
 * and onCreateView builds the root view once and hands back the same view on later calls. Tapped
 * links are not loaded in the WebView; each one goes out as a view intent.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

public class TeamPlayers_oud extends RalnovioPage {
	private String mTeamName;
	private String title, content;
	private Context context;
	View mRootView;

	@Override
	protected int getLayoutId() {
		return R.layout.team_players;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// With no arguments bundle at all, the three fields fall back to empty strings.
		mTeamName = getArguments()!=null ? getArguments().getString("teamName") : "";
		title = getArguments()!=null ? getArguments().getString("title") : "";
		content = getArguments()!=null ? getArguments().getString("content") : "";
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only the first time; later calls reuse it, so the WebView and its
		// client are set up once per fragment instance.
		if (mRootView == null) {
			mRootView = super.onCreateView(inflater, container, savedInstanceState);
			
			WebView wv = new WebView(context);
			LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			wv.clearView();
			wv.setLayoutParams(itemImageParams);
			wv.setVerticalScrollBarEnabled(false);
			wv.setHorizontalScrollBarEnabled(false);
			wv.setBackgroundColor(Color.TRANSPARENT); // transparent
			// text color from the app styling, without the alpha prefix
			String htmlcolor = ((RalnovioApplication)context.getApplicationContext()).getColorHtml("regular_text_colorhtml");
			// The first three characters are dropped, and what remains is pasted after '#' in the
			// CSS color rule below.
			htmlcolor = htmlcolor.substring(3);
			
			String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/><style type='text/css'>* {color: #"+htmlcolor+";}</style></head><body>"+ content +"</body></html>";
			// The base URL gives relative links in the content something to resolve against; the
			// last argument is the history URL.
			wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8", "");
			((ViewGroup)mRootView).addView(wv);
			WebViewClient mWebClient = new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				   // On any certificate error the load is cancelled, not continued.
				   handler.cancel();
				}
		
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					//opens links in an intent
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW ,uri);
					startActivity(intent);
					
					// Returning true stops the WebView from loading the URL itself after the
					// intent is started.
					return true;
				}
			};
			wv.setWebViewClient(mWebClient);
		} else {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}
}
