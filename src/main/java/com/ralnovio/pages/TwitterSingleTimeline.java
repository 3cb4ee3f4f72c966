/*
 * Lists the tweets of one timeline. onCreate reads the timeline id and page id from the arguments,
 * and performHttpRequest asks HttpRequestServiceHelper for that timeline using them and the
 * sub-app code. addItems turns the reply's "tweets" array into Tweet rows in mItems. The inner
 * TwitterListAdapter draws those rows, linking @mentions, #hashtags and web addresses. onResume
 * shows the spinner while a request runs and loads only when nothing is held.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterSingleTimeline extends HttpAdapterViewFragment
{
    private ListView mListView;
    private ArrayList<Tweet> mItems;
    private TwitterListAdapter mAdapter;
    private TextView mTvIfEmptyListView;
    private boolean loadingFinished = true;
    private boolean redirect = false;
    private String url = "";
    /**
     * Identifies the timeline to fetch; it and pageId below come from the arguments and feed
     * performHttpRequest.
     */
    private int timelineId;
    private int pageId;

    @Override
    protected int getLayoutId()
    {
        return R.layout.twitter;
    }

    @Override
    protected String getRequestAction()
    {
        
        return "ACTION_GET_TWITTER_TIMELINE";
    }
    
    /**
     * Replaces the base request with a timeline request built from the sub-app code and the two
     * ids read in onCreate.
     */
    @Override
    protected void performHttpRequest()
    {
        HttpRequestServiceHelper.getTwitterTimeline(getRalnovioApp(), getSubAppCode(), pageId, timelineId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SubTabFragmentHandler)this.getActivity()).setLastTabFragment(this);
        // Arguments without "id" or "pageid" give 0. When Twitter3 opens this page its arguments
        // hold only tweets, fragmentTag and code, so both ids are 0 then.
        this.timelineId = getArguments() != null ? getArguments().getInt("id" ) : 0;
        this.pageId = getArguments() != null ? getArguments().getInt("pageid" ) : 0;
        setHeaderFooterHack(true);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void addItems(JSONObject jsonItems)
    {
        try
        {
            // The reply must contain "tweets"; if it is missing, the JSONException is only logged
            // and no rows are added.
            JSONArray jsonArray = jsonItems.getJSONArray("tweets");
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                Tweet tweet;
                // For a retweet, the row uses the original tweet's text and original author's
                // image, plus the outer text.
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
                mItems.add(tweet);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike Twitter, this starts the spinner while a request for the base page id is running.
     * Otherwise it loads when no tweets are held and url is empty, and removes the spinner in
     * every other case.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Only start loading data if nothing is currently being requested for this fragment
        if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
            // Start Spinner
            startSpinner();
        }
        // Check whether any data is loaded
        else if (mItems.size() == 0 && this.url.equals("")){
            // Reload all data
            loadData();
            return;
        }
        else {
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
     * Keeps the text up to the first whole-word match of toDelete and drops the rest: "a,b,c" with
     * "b" gives "a,b".
     */
    public static String deleteLastOccurrence(String str, String toDelete)
    {
        return str.replaceAll("(,)?\\b" + toDelete + "\\b.*", "$1" + toDelete);
    }

    /**
     * Built once over the list from getItems, so tweets added to mItems become rows.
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
            // Returns the whole match, including any leading @ or #, and Linkify puts the scheme
            // string in front of it.
            Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(final Matcher match, String url){
                            return match.group();
                }
            };
            
            // A mention is an @ followed by letters, digits, underscores or hyphens, linked to the
            // mobile Twitter address plus the full match; "@news_desk" links to that address
            // followed by "@news_desk".
            Pattern twitterMentionsPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
            String twitterMentionUrl = "https://mobile.twitter.com/";
            Linkify.addLinks(((TextView) v.findViewById(R.id.text)), twitterMentionsPattern, twitterMentionUrl, null, mentionFilter);

            // Hashtags use the same characters after # and the same prefix, so "#weekend" links to
            // the prefix followed by "#weekend".
            Pattern twitterHashPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
            String twitterHashUrl = "https://mobile.twitter.com/";
            Linkify.addLinks(((TextView) v.findViewById(R.id.text)), twitterHashPattern, twitterHashUrl, null, mentionFilter);

            // Web addresses use the platform WEB_URL pattern; with a null scheme no prefix is
            // added, so each link is the matched text itself.
            Pattern weburl = Patterns.WEB_URL;
            Linkify.addLinks(((TextView) v.findViewById(R.id.text)), weburl, null, null, mentionFilter);
            ((TextView) v.findViewById(R.id.text)).setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));

            
            ImageView itemImage = (ImageView) v.findViewById(R.id.thumbnail);
            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
            // Swaps the "_normal" size suffix in the avatar URL for "_reasonably_small" to ask for
            // a larger image.
            imageLoader.displayImage(item.getThumbnail().replace("_normal", "_reasonably_small"), itemImage, null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // An id above 0 shows the dummy_image placeholder; otherwise the old bitmap is
                    // cleared for the recycled row.
                    if (dummyImageId > 0) {
                        ((ImageView)view).setImageResource(dummyImageId);
                    }
                    else {
                        ((ImageView)view).setImageBitmap(null);
                    }
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Retries the same URI once without a listener, so a second failure ends
                    // there.
                    imageLoader.displayImage(imageUri, (ImageView)view);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });

            // Each row gets its own drawable instance from the shared constant state.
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
