package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnovio.http.HttpFragment;

import fresh.mavie.R;

/**
 * Shows a Twitter feed page in a web view. The url comes in the "url" argument (Twitter3 passes
 * the one from its response), so this page sends no request itself. As in Twitter's web view,
 * redirects stay inside the view, links tapped after the page has loaded open outside and pages
 * with an SSL error are not shown.
 */
public class TwitterWebView extends HttpFragment
{
    private WebView mWebView;
    /**
     * Empty rather than null, so the length check before loading needs no null test.
     */
    private String mUrl = "";
    /**
     * True while no page is loading. It decides both how a URL change is treated and whether
     * onResume shows the spinner.
     */
    private boolean loadingFinished = true;
    /**
     * Set only by a URL change during a load. It makes the next onPageFinished, which belongs to
     * the page being left, be skipped.
     */
    private boolean redirect = false;

    @Override
    protected int getLayoutId()
    {
        return R.layout.twitter2;
    }

    @Override
    protected String getRequestAction()
    {
        return "ACTION_GET_TWITTER_USERNAME";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getString("url") != null) {
            mUrl = getArguments().getString("url");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mWebView == null) {
            mWebView = (WebView) view.findViewById(R.id.webview);
            mWebView.setSaveEnabled(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    // A URL change while a page is still loading is a redirect and stays here; a
                    // link tapped afterwards opens outside.
                    if (!loadingFinished) {
                        redirect = true;
                        // The redirect target is loaded in this view. Both branches return true,
                        // since the load is started here or handed to another app.
                        mWebView.loadUrl(urlNewString);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlNewString));
                        // A link tapped after the page finished goes to another app, and the web
                        // view keeps its page.
                        startActivity(intent);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Any page start counts as loading, including one started by a redirect.
                    loadingFinished = false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (!redirect) {
                        // Only a finish that follows no redirect ends the load and removes the
                        // spinner.
                        loadingFinished = true;
                        removeSpinner();
                    } else {
                        // The flag is cleared so the finish of the redirect target ends the load.
                        redirect = false;
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel(); // Reject pages with invalid SSL certificates
                }
            });
            // A restored view keeps the page it showed; otherwise the url is loaded, and the
            // spinner turns until that page has finished.
            if ((savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null)
                    && mUrl.length() > 0) {
                // Set before loadUrl, so the spinner already shows if onResume runs before
                // onPageStarted.
                loadingFinished = false;
                mWebView.loadUrl(mUrl);
            }
        }
        view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the spinner matches a load that is still running.
        if (loadingFinished) {
            removeSpinner();
        } else {
            startSpinner();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getErrorMessageId()
    {
        return R.string.twitter_get_error;
    }
}
