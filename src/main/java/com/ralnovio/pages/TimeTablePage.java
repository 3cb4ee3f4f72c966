package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fresh.mavie.R;

/**
 * One timetable from the TimeTable list: the page at the "url" argument shown in a web view, with
 * links kept inside it and a progress indicator while a page loads.
 */
public class TimeTablePage extends RalnovioPage {

	private WebView mWebView;
	private View mLoading;
	private String mUrl;

	@Override
	protected int getLayoutId() {
		return R.layout.timetablepage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or empty url leaves the web view blank.
		mUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The view is kept by RalnovioPage, so the web view is set up and loaded only once.
		if (mWebView == null) {
			mLoading = view.findViewById(R.id.loading);
			mWebView = (WebView) view.findViewById(R.id.webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link and redirect is loaded in this same view; true because the load
					// is started here.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					mLoading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Each page start shows the indicator again, so a redirect shows it again
					// until the final page has finished.
					mLoading.setVisibility(View.GONE);
				}
			});
			// The progress indicator starts hidden and shows from onPageStarted to onPageFinished.
			if ((savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null)
					&& mUrl != null && mUrl.length() > 0) {
				// restoreState gives null when the bundle holds no saved web view. Only then is
				// the url loaded; a restored history keeps its own page.
				mWebView.loadUrl(mUrl);
			}
		}
		// Runs on every call, not only when the web view is first set up.
		view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mWebView != null) {
			// The saved history is what onCreateView restores when the fragment is created again
			// with this bundle.
			mWebView.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}
}
