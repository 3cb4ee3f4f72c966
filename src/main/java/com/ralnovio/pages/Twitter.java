/*
 * Shows a Twitter page in one of two forms, chosen by the JSON handed to addItems. A "tweets"
 * array becomes Tweet rows drawn by the inner TwitterListAdapter. A reply without that key must
 * carry a "url", which is opened in a WebView built on the spot inside twitter_container. getItems
 * and getAdapter lazily create one list and the adapter over it. The loadingFinished and redirect
 * flags, shared by the WebView callbacks, keep redirects inside the view and send later link taps
 * to an outside app.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.Tweet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Twitter extends HttpAdapterViewFragment
{
    private ListView mListView;
    private ArrayList<Tweet> mItems;
    private TwitterListAdapter mAdapter;
    private TextView mTvIfEmptyListView;
    /**
     * True while no page load is in progress. onPageStarted clears it, and only a finish that is
     * not part of a redirect sets it again, so shouldOverrideUrlLoading can tell a redirect during
     * loading from a tap on a loaded page.
     */
    private boolean loadingFinished = true;
    /**
     * Set when a navigation arrives while a load is still running; the next onPageFinished
     * consumes it, resetting it to false instead of ending the spinner.
     */
    private boolean redirect = false;
    /**
     * Holds the last URL loaded into the web view; while it is non-empty, onResume treats the page
     * as having content and does not reload.
     */
    private String url = "";

    @Override
    protected int getLayoutId()
    {
        return R.layout.twitter;
    }

    @Override
    protected String getRequestAction()
    {
        return "ACTION_GET_TWITTER_USERNAME";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("test", "test");
        setPageId(getArguments() != null ? getArguments().getInt("pageid" ) : 0);
        // Opened by TwitterTimelines in its place, this page takes over its responses.
        ((SubTabFragmentHandler) getActivity()).setLastTabFragment(this);
        this.setHeaderFooterHack(true);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void addItems(JSONObject jsonItems)
    {
        try
        {
            // Without "tweets", getString("url") below throws JSONException if the key is absent.
            // That exception is only logged, after the old views were removed and a new WebView
            // built but before it is loaded or added, so the container is left empty.
            if (jsonItems.has("tweets")) {
                JSONArray jsonArray = jsonItems.getJSONArray("tweets");
                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    Tweet tweet;
                    // For a retweet the row gets the original tweet's text and its original
                    // author's profile image URL, plus the outer tweet's own text; a plain tweet
                    // passes its own text twice with its author's image.
                    if (jsonArray.getJSONObject(i).has("retweeted_status")) {
                        tweet = new Tweet(
                                jsonArray.getJSONObject(i).getJSONObject("retweeted_status").get("text").toString(),
                                ((JSONObject)((JSONObject)jsonArray.getJSONObject(i).get("retweeted_status")).get("user")).get("profile_image_url_https").toString(),
                                jsonArray.getJSONObject(i).get("text").toString()
                            );
                    } else {
                                                tweet = new Tweet(
                                                    jsonArray.getJSONObject(i).get("text").toString(),
                                                    ((JSONObject)jsonArray.getJSONObject(i).get("user")).get("profile_image_url_https").toString(),
                                                    jsonArray.getJSONObject(i).get("text").toString()
                                              );                   
                    }
                    // mItems is the list the adapter wraps, so each added tweet becomes a row;
                    // earlier tweets are not cleared, so repeated replies append.
                    mItems.add(tweet);
                }
            } else {
                // Clear any previously added web view
                if ((((LinearLayout) getView().findViewById(R.id.twitter_container)).getChildCount() > 0))
                    ((LinearLayout) getView().findViewById(R.id.twitter_container)).removeAllViews();
                // A fresh WebView is built for each reply; clearing the container first keeps at
                // most one in it.
                final WebView mWebView=new WebView(getActivity()); 
                        //Allow saving instance state (including form field texts etc.) of web views
                        mWebView.setSaveEnabled(true);
                        //Allow Javascript
                        mWebView.getSettings().setJavaScriptEnabled(true); 
                        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        mWebView.getSettings().setBuiltInZoomControls(true);
                        mWebView.setWebViewClient(new WebViewClient() {
                     @Override
                     public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                         if (!loadingFinished) {
                                 redirect = true;
                         }
                         if (!loadingFinished) {
                             mWebView.loadUrl(urlNewString);
                         } else {
                             // Once the page has finished, a navigation comes from the user, so
                             // the link goes to whatever app handles ACTION_VIEW; returning true
                             // stops the WebView from following it as well.
                             Intent intent = new Intent(Intent.ACTION_VIEW);
                             intent.setData(Uri.parse(urlNewString));
                             startActivity(intent);
                         }
                         return true;
                     }

                     @Override
                     public void onPageStarted(WebView view, String url, android.graphics.Bitmap facIcon) {
                         super.onPageStarted(view, url, facIcon);
                         loadingFinished = false;
                     }

                     @Override
                     public void onPageFinished(WebView view, String url) {
                         // Example: page A starts (loadingFinished false), then a redirect to B
                         // arrives (redirect true, B loaded). A's finish keeps loadingFinished
                         // false and resets redirect. B then starts and finishes, setting
                         // loadingFinished true and removing the spinner, so the spinner stays up
                         // until B is done.
                         if(!redirect){
                             loadingFinished = true;
                         }
                         if(loadingFinished && !redirect){
                             // End Spinner
                             removeSpinner();
                             Log.v("finished", "finished");
                         } else{
                             redirect = false;
                         }

                     }
                     
                     @Override
                      public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                          handler.cancel() ; // Reject pages with invalid SSL certificates
                      }
                 });
                        
                // Load Content
                url = jsonItems.getString("url");
                mWebView.loadUrl(url);
                
                // Add Webview
                ((LinearLayout) getView().findViewById(R.id.twitter_container)).addView(mWebView);   
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Registers this fragment as the activity's sub-tab fragment. If no request for this page id
     * is running, it reloads when neither tweets nor a URL is held and otherwise removes the
     * spinner. mItems must already exist through getItems, or the size check cannot run.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ((SubTabFragmentHandler) getActivity()).setSubTabFragment(this);
        
        // Only start loading data if nothing is currently being requested for this fragment
        if (!(HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId()))) {
            // Check whether any data is loaded
            if (mItems.size() == 0 && url.equals("")){
                // Reload all data
                loadData();
                return;

            }
            // End Spinner
            removeSpinner();
            
        }
    }

    @Override
    public void onPause()
    {
        ((SubTabFragmentHandler) getActivity()).setSubTabFragment(null);
        super.onPause();
    }

    /**
     * Cuts the string after the first whole-word match of toDelete, keeping one comma before it if
     * present. For "a,b,c,b" and "b", the match ",b,c,b" becomes ",b", giving "a,b". toDelete
     * enters the regex as is, so its special characters act as regex syntax; with no match the
     * string comes back unchanged.
     */
    public static String deleteLastOccurrence(String str, String toDelete)
    {
        return str.replaceAll("(,)?\\b" + toDelete + "\\b.*", "$1" + toDelete);
    }

    /**
     * Created once and reused; it wraps the list getItems returns, so rows follow whatever
     * addItems adds to mItems.
     */
    @Override
    protected TwitterListAdapter getAdapter()
    {
        if (mAdapter == null)
        {
            mAdapter = new TwitterListAdapter(getActivity(), getItems());
        }
        return mAdapter;
    }

    @Override
    protected ArrayList<Tweet> getItems()
    {
        if (mItems == null)
        {
            mItems = new ArrayList<Tweet>();
        }
        return mItems;
    }
    
    /**
     * Draws each Tweet as a twitterlistitem row: HTML-rendered text with web links in the app's
     * style colors, plus the author's avatar fetched by the app's image loader.
     */
    private class TwitterListAdapter extends ArrayAdapter<Tweet> {
        Context context;
        LayoutInflater mInflater;
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();

        public TwitterListAdapter(Context context, ArrayList<Tweet> items) {
            super(context, R.layout.twitterlistitem, items);
            this.context = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        // isEnabled override to disable the default view click feedback
        // (gray background)
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.twitterlistitem, parent, false);
            }

            Tweet item = mItems.get(position);

            ((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml(item.getMessage()));
            ((TextView) v.findViewById(R.id.text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
            Linkify.addLinks(((TextView) v.findViewById(R.id.text)), Linkify.WEB_URLS);
            ((TextView) v.findViewById(R.id.text)).setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));

            
            ImageView itemImage = (ImageView) v.findViewById(R.id.thumbnail);
            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
            // Replaces the "_normal" size suffix in the avatar URL with "_reasonably_small" to ask
            // for a larger image; URLs without that suffix are used unchanged.
            imageLoader.displayImage(item.getThumbnail().replace("_normal", "_reasonably_small"), itemImage, null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // An id above 0 means the app has a dummy_image drawable to show as a
                    // placeholder; otherwise the bitmap is cleared so a recycled row does not keep
                    // another tweet's avatar.
                    if (dummyImageId > 0) {
                        ((ImageView)view).setImageResource(dummyImageId);
                    }
                    else {
                        ((ImageView)view).setImageBitmap(null);
                    }
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the same URI is requested once more without a listener, so a
                    // second failure does not start another retry.
                    imageLoader.displayImage(imageUri, (ImageView)view);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });

            // A new drawable from the shared constant state gives each row its own instance, so
            // drawable state is not shared between rows.
            v.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
            return v;
        }

    }

    @Override
    protected int getErrorMessageId()
    {
        return R.string.twitter_get_error;
    }
    
}
