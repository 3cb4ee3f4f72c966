package com.ralnovio.pages;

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

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Training tab of a team overview. With "trainingType" "url" the "trainingContent" is a web page
 * (a PDF goes through the Google Docs viewer, as in the rankings); otherwise the content is HTML,
 * shown in the page's text colour. Links tapped in HTML content open outside the app; a "url" page
 * and its redirects stay in the tab.
 */
public class TeamTraining extends RalnovioPage {

	private View mRootView;
	private String mTrainingType;
	private String mTrainingContent;

	@Override
	protected int getLayoutId() {
		return R.layout.team_training;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both fields stay null; a null type is handled below as HTML content.
		mTrainingType = getArguments() != null ? getArguments().getString("trainingType") : null;
		mTrainingContent = getArguments() != null ? getArguments().getString("trainingContent") : null;
		// Content defaults to empty so the endsWith check and the HTML concatenation below never
		// see null.
		if (mTrainingContent == null) {
			mTrainingContent = "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// RalnovioPage inflates the view once and hands the same view back, detached, on later
		// calls; it is filled only the first time.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (mRootView == null) {
			mRootView = view;
			mRootView.setBackgroundResource(android.R.color.transparent);
			mRootView.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
					getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());

			// Built in code and added to the root at the end of this block, so the layout's root
			// must be a ViewGroup.
			WebView wv = new WebView(getActivity());
			wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			wv.setBackgroundColor(Color.TRANSPARENT);
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// A page with a certificate error is never loaded, and there is no way to
					// proceed past it.
					handler.cancel();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if ("url".equals(mTrainingType)) {
						// Returning false lets the web view load the new URL itself, so a "url"
						// page never leaves the tab.
						return false;
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// True stops the web view loading the link, because it went to another app.
					return true;
				}
			});

			if ("url".equals(mTrainingType)) {
				String url = mTrainingContent;
				// The match is case-sensitive: "plan.PDF" is loaded directly, not through the
				// viewer.
				if (url.endsWith(".pdf")) {
					wv.getSettings().setJavaScriptEnabled(true);
					try {
						url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				wv.loadUrl(url);
			} else {
				String htmlcolor = getRalnovioApp().getStyleContent().get("content_text");
				// The content is inserted without escaping, so its tags render as markup. The
				// style gives every element the page text colour.
				String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/><style type='text/css'>* {color: " + htmlcolor + ";}</style></head><body>"
						+ mTrainingContent + "</body></html>";
				wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8", "");
			}
			((ViewGroup) mRootView).addView(wv);
		}
		// Every call returns the same view, filled on the first call.
		return mRootView;
	}
}
