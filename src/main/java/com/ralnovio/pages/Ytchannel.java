/*
 * Shows a list of YouTube channels for a sub-app page and, when the response yields exactly one
 * channel, replaces itself with that channel's video page. The list comes from the raw JSON body
 * of the ACTION_GET_YOUTUBE_CHANNEL request: onHttpResponseSuccess and, on recreation, onCreate
 * both hand that body to addItems, which appends to mItems, the same list the adapter wraps. The
 * body is kept in mStrResponse and written to the saved state, so a recreated fragment rebuilds
 * its list without a new request. Tapping a row opens YtchannelPage for that channel through the
 * activity's SubTabFragmentHandler.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.YtChannel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ytchannel extends HttpFragment {

    /**
     * Backing list shared with mAdapter: addItems appends to it and the adapter reads it, so it
     * must stay the instance the adapter was built with. It is created in onCreate on restore or
     * else in onCreateView.
     */
    private ArrayList<YtChannel> mItems;
    private ListView mListView;
    private TextView mTvIfEmptyListView;
    private String mStrResponse; // for rotation
    private YoutubeListAdapter mAdapter;
    private Context context;

    @Override
    protected int getLayoutId() {
        return R.layout.ytchannel;
    }

    @Override
    protected String getRequestAction() {
        return "ACTION_GET_YOUTUBE_CHANNEL";
    }

    /**
     * Appends to mItems without clearing it, so callers clear or recreate the list first. Each
     * channels entry needs user, title and thumbnail strings. A missing key throws JSONException,
     * which is printed and ends parsing, keeping entries already added.
     */
    private void addItems(String strResponse) {
        try {
            JSONObject json = new JSONObject(strResponse);

            if (json.has("channels")) {
                JSONArray channels = json.getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channelObject = channels.getJSONObject(i);

                    String user = channelObject.getString("user");
                    String title = channelObject.getString("title");
                    String thumbnail = channelObject.getString("thumbnail").replace("http://", "https://");

                    mItems.add(new YtChannel(title, thumbnail, user));
                }
            }

            // The single ytchannel value is a fallback used only when the channels array added
            // nothing. An empty value adds no item. The fallback item has an empty title and
            // thumbnail, so the user name is its only data.
            if (json.has("ytchannel") && mItems.size() == 0) {
                String ytchannel = json.getString("ytchannel");
                if (!ytchannel.equals("")) {
                    mItems.add(new YtChannel("", "", ytchannel));
                }

            }

            // Exactly one channel from either source skips the list, while zero or several leave
            // it shown. For example, a one-entry channels array and an empty array plus a
            // non-empty ytchannel both open the single page.
            if (mItems.size() == 1) {
                goToSinglePage();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // if there is only one channel, open that channel directly
    public void goToSinglePage() {
        // Swaps this list for a YtchannelPage of the only channel, so mItems must not be empty
        // here. Passing singlefeed true makes that page register as the sub-tab fragment. The
        // current fragment is looked up by its tag before the back stack is popped. It is then
        // removed in the same unanimated transaction that hides the last tab fragment and adds the
        // new page to the tab content.
        String fragmentTag = "YtchannelPage";
        Bundle tmpArgs = new Bundle();
        tmpArgs.putString("user", mItems.get(0).getUser());
        tmpArgs.putString("fragmentTag", fragmentTag);
        tmpArgs.putString("code", getSubAppCode());
        tmpArgs.putBoolean("singlefeed", true);

        Fragment newfragment = Fragment.instantiate(getActivity(), YtchannelPage.class.getName(), tmpArgs);

        Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
        getActivity().getSupportFragmentManager().popBackStack();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.noanimation, R.anim.noanimation);

        transaction.remove(curFragment);
        transaction.hide(((SubTabFragmentHandler) getActivity()).getLastTabFragment());

        transaction.add(android.R.id.tabcontent, newfragment, fragmentTag);
        transaction.commit();

        ((SubTabFragmentHandler) getActivity()).setBackButton();
    }

    /**
     * On recreation, the list and adapter are built here, before any view exists, and filled from
     * the saved body. onCreateView then finds mItems non-null and keeps them. A restored
     * one-channel body jumps to the single page from here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // restore the items from the saved response, e.g. after rotation
            mStrResponse = savedInstanceState.getString("strResponse");
            mItems = new ArrayList<YtChannel>();
            mAdapter = new YoutubeListAdapter(getActivity(), mItems);
            if (mStrResponse != null) {
                addItems(mStrResponse);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mStrResponse != null) {
            outState.putString("strResponse", mStrResponse);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Three cases decide what happens. If a request for this page id is still running, the spinner
     * shows. If the list is empty, a load starts. Otherwise the spinner is removed, and with
     * exactly one channel the single page opens again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
            startSpinner();
        } else if (mItems.size() == 0) {
            Log.i("ytchannel", "onresume: load data");
            loadData();
        } else {
            removeSpinner();
            if (mItems.size() == 1) {
                goToSinglePage();
            }
        }
    }

    /**
     * The list view and the empty message are looked up and styled only on the first call; later
     * calls keep those references. The header view added below shifts every row position by one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.context = getActivity();

        if (mItems == null) {
            mItems = new ArrayList<YtChannel>();
            mAdapter = new YoutubeListAdapter(getActivity(), mItems);
        }

        if (mTvIfEmptyListView == null) {
            mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
            mTvIfEmptyListView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
        }

        if (mListView == null) {
            mListView = (ListView) view.findViewById(R.id.mlist);
            mListView.addHeaderView(new View(getActivity()));
            mListView.addFooterView(new View(getActivity()), null, false);
            mListView.setAdapter(mAdapter);

            if ((getRalnovioApp().getBool("has_list_divider"))) {
                mListView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
            } else {
                mListView.setDividerHeight(0);
            }

            // Opens YtchannelPage with singlefeed false through the activity's replaceFragment,
            // then shows the back button. position - 1 undoes the header offset: the first channel
            // arrives as position 1 and reads mItems.get(0).
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    String youtubeFragmentTag = "youtubepage";

                    Bundle tmpArgs = new Bundle();
                    tmpArgs.putString("user", mItems.get(position - 1).getUser());
                    tmpArgs.putString("fragmentTag", youtubeFragmentTag);
                    tmpArgs.putString("code", getSubAppCode());
                    tmpArgs.putBoolean("singlefeed", false);

                    Fragment newFragment = Fragment.instantiate(getActivity(), YtchannelPage.class.getName(), tmpArgs);

                    ((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, null, getFragmentTag());

                    ((SubTabFragmentHandler) getActivity()).setBackButton();
                }
            });

            // This styling runs after the divider branch above. Whichever branch ran, the divider
            // ends up transparent, with the app's padding-between value as its height.
            mListView.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
            mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
            mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
            mListView.setHeaderDividersEnabled(false);
            mListView.setFooterDividersEnabled(false);
            mListView.setBackgroundColor(getResources().getColor(R.color.transparent));
            mListView.setFadingEdgeLength(0);
            mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

        }

        // Change background
        if (getRalnovioApp().getBool("has_tabcontent_padding")) {
            view.setBackgroundResource(getResources().getColor(R.color.transparent));
        }

        return view;
    }


    /**
     * Reacts only to the channel action. The list is cleared and reparsed. When exactly one
     * channel results, addItems has already moved to the single page, so the adapter isn't
     * refreshed.
     */
    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
        if (requestAction.equals("ACTION_GET_YOUTUBE_CHANNEL")) {
            mStrResponse = strResponse;
            mItems.clear();
            addItems(strResponse);

            if (mItems.size() != 1) {
                mAdapter.notifyDataSetChanged();
            }
            super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
        }
    }

    /**
     * A started spinner becomes the list's empty view, so it shows while the list has no rows.
     */
    @Override
    protected boolean startSpinner() {
        if (super.startSpinner()) {
            mListView.setEmptyView(getSpinner());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Once the spinner is gone, the empty message takes its place only when the adapter has no
     * rows.
     */
    @Override
    protected boolean removeSpinner() {
        if (super.removeSpinner()) {
            if (mAdapter.isEmpty()) {
                mListView.setEmptyView(mTvIfEmptyListView);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.ytchannel_get_error;
    }

    /**
     * Registers this fragment with the Main activity as the current sub-tab fragment when it comes
     * back from the back stack.
     */
    public void onFragmentResumeFromBackStack() {
        ((Main) getActivity()).setSubTabFragment(this);
    }

    private class YoutubeListAdapter extends ArrayAdapter<YtChannel> {
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();
        LayoutInflater mInflater;
        Context context;

        public YoutubeListAdapter(Context context, ArrayList<YtChannel> items) {
            super(context, R.layout.ytchannelitem, items);
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as it is, so each field it shows is set again below for the
            // new position.
            if (convertView == null) {
                view =
                        mInflater.inflate(R.layout.ytchannelitem, parent, false);
            } else {
                view = convertView;
            }

            view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("list_selector"));

            ImageView itemImage = (ImageView) view.findViewById(R.id.icon);
            ((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
            ((TextView) view.findViewById(R.id.title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
            Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
            ((TextView) view.findViewById(R.id.title)).setTypeface(titleFont);
            ((TextView) view.findViewById(R.id.text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
            ((TextView) view.findViewById(R.id.text)).setMaxLines(6);

            ((ImageView) view.findViewById(R.id.icon)).setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image"));

            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");

            // While loading, the dummy image shows if its resource id is positive; otherwise the
            // image is cleared. A failed URL is requested once more through the overload without a
            // listener, so a second failure is not retried from here.
            imageLoader.displayImage(getItem(position).getThumbnail(), itemImage, null, new SimpleImageLoadingListener() {
                public void onLoadingStarted(String url, View view) {
                    if (dummyImageId > 0) {
                        ((ImageView) view).setImageResource(dummyImageId);
                    } else {
                        ((ImageView) view).setImageBitmap(null);
                    }
                }

                public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Retry load base image with failed image url
                    imageLoader.displayImage(imageUri, (ImageView) view);
                }
            });


            // Replaces the list_selector background set earlier in this method. newDrawable gives
            // each row its own instance from the shared constant state, so rows don't share
            // drawable state.
            view.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());

            return view;
        }
    }

}
