package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.YtVideo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YtchannelPage extends HttpFragment {

    /**
     * Set in onCreate, this is the id under which the request helper issues this page's request
     * and reports in onResume whether one is still running.
     */
    public static final int PAGE_ID = 1112345279;
    private ArrayList<YtVideo> mItems;
    private ListView mListView;
    private TextView mTvIfEmptyListView;
    private String mStrResponse;
    private YoutubeListAdapter mAdapter;
    private Context mContext;
    private String mUser;
    /**
     * True when this page stands in for a one-channel list; it decides which handler registration
     * onCreate and onResume make.
     */
    private boolean mSingleFeed;

    private void addItems(String strResponse) {
        try {
            JSONObject json = new JSONObject(strResponse);
            JSONObject data = json.getJSONObject("data");
            JSONArray videos = data.getJSONArray("items");

            for (int i = 0; i < videos.length(); i++) {
                JSONObject videoObject = videos.getJSONObject(i);

                String videoid = videoObject.getString("id");
                String title = videoObject.getString("title");
                String description = videoObject.getString("description");
                String thumbnail = videoObject
                        .getJSONObject("thumbnail")
                        .getString("sqDefault").replace("http://", "https://");

                mItems.add(new YtVideo(title, thumbnail, description, videoid));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ytchannel;
    }

    @Override
    protected String getRequestAction() {
        return "ACTION_GET_TEAM_INFO";
    }

    /**
     * Requests the videos for mUser under this sub-app code and page id. mUser must already have
     * been read from the arguments in onCreate.
     */
    @Override
    protected void performHttpRequest() {
        HttpRequestServiceHelper.getYoutubeVideosByChannel(getRalnovioApp(),
                getSubAppCode(), getPageId(), mUser, 0);
    }

    /**
     * setPageId runs here so the page id is in place before onResume checks for a running request
     * or starts loadData. Without arguments, the page counts as not single-feed and the user is an
     * empty string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageId(PAGE_ID);

        mSingleFeed = (getArguments() != null) ? getArguments().getBoolean("singlefeed") : false;

        if (!mSingleFeed) {
            ((SubTabFragmentHandler) getActivity()).setLastTabFragment(this);
        }

        mContext = getActivity();

        mUser = (getArguments() != null) ? getArguments().getString("user") : "";
    }


    /**
     * A single-feed page makes itself the sub-tab fragment again on each resume, undoing the null
     * set in onPause. The same three cases as the channel list follow: spinner while this page
     * id's request runs, load on an empty list, or spinner removal.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mSingleFeed) {
            ((SubTabFragmentHandler) getActivity()).setSubTabFragment(this);
        }

        if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
            startSpinner();
        } else if (mItems.size() == 0) {
            loadData();
        } else {
            removeSpinner();
        }
    }

    @Override
    public void onPause() {
        ((SubTabFragmentHandler) getActivity()).setSubTabFragment(null);

        super.onPause();
    }

    /**
     * Views are looked up and styled on every call. Only mItems and mAdapter are created once, so
     * a new view shows videos that were already loaded without a new request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTvIfEmptyListView = (TextView) view
                .findViewById(R.id.empty_list_view_message);
        mTvIfEmptyListView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));

        if (mItems == null) {
            mItems = new ArrayList<YtVideo>();
            mAdapter = new YoutubeListAdapter(getActivity(), mItems);
        }

        mListView = (ListView) view.findViewById(R.id.mlist);
        mListView.addHeaderView(new View(getActivity()));
        mListView.addFooterView(new View(getActivity()), null, false);
        mListView.setAdapter(mAdapter);

        if ((getRalnovioApp().getBool("has_list_divider"))) {
            mListView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
        } else {
            mListView.setDividerHeight(0);
        }

        mContext = getActivity();
        // position - 1 skips the header row added above: the first video sits at list position 1
        // and mItems index 0. The video id travels as the intent's data URI with the ytv scheme.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                Uri uri = Uri.parse("ytv://" + mItems.get(position - 1).getVideoId());

                Intent lVideoIntent = new Intent(null, uri, getActivity(),
                        OpenYouTubePlayerActivity.class);
                startActivity(lVideoIntent);
            }
        });

        // Change background
        if (getRalnovioApp().getBool("has_tabcontent_padding")) {
            view.setBackgroundResource(getResources().getColor(R.color.transparent));

            // List padding, a transparent divider sized by the padding-between value and the rest
            // of this styling apply only with tab content padding. Otherwise the divider chosen
            // above stays.
            mListView.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
            mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
            mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
            mListView.setHeaderDividersEnabled(false);
            mListView.setFooterDividersEnabled(false);
            mListView.setBackgroundColor(getResources().getColor(R.color.transparent));
            mListView.setFadingEdgeLength(0);
            mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        return view;
    }


    @Override
    public void onHttpResponseSuccess(String requestAction,
                                      String strResponse, JSONObject jsonResponse, Intent intent) {
        super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse,
                intent);

        // The list is cleared before reparsing so a new body replaces the old videos rather than
        // adding to them. The adapter is then notified so rows redraw.
        mStrResponse = strResponse;
        mItems.clear();
        addItems(strResponse);
        mAdapter.notifyDataSetChanged();

        super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse,
                intent);
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.ytchannel_get_error;
    }

    /**
     * Returns the height a view wants at full screen width. Width goes in as an EXACTLY spec of
     * the display's pixel width and height as UNSPECIFIED, so the view reports its natural height
     * for that width. On a 1080-pixel-wide display, the view is laid out exactly 1080 pixels wide.
     */
    public static int getHeightForWrapContent(Activity context, View cont) {

        // Get Screen width
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        int wrapcontentheightspec = View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int matchparentwidthspec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY);
        cont.measure(matchparentwidthspec, wrapcontentheightspec);

        return cont.getMeasuredHeight();
    }

    /**
     * Shared with ExpandCollapseAnimation. mMeasuredHeight supplies the target height read when an
     * animation is built, and mIsAnimating is set false when one finishes.
     */
    boolean mIsAnimating = false;
    int mMeasuredHeight;

    /**
     * Animates a view's layout height. Type 0 expands from 0 to the end height; any other type
     * collapses from the end height to 0. The end height is copied from mMeasuredHeight in the
     * constructor, so that field must be set before the animation is created.
     */
    public class ExpandCollapseAnimation extends Animation {
        private View mAnimatedView;
        private int mEndHeight;
        private int mType;

        public ExpandCollapseAnimation(View view, int duration, int type) {

            setDuration(duration);
            mAnimatedView = view;
            mEndHeight = mMeasuredHeight;
            mType = type;

            // An expansion starts from a visible view of zero height so that it grows from
            // nothing.
            if (mType == 0) {
                mAnimatedView.getLayoutParams().height = 0;
                mAnimatedView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Before the end, height follows the interpolated time. With an end height of 200 at
            // time 0.25, an expansion sets 50 and a collapse sets 200 - 50 = 150. Each step calls
            // requestLayout so the new height takes effect.
            if (interpolatedTime < 1f) {

                if (mType == 0) {
                    mAnimatedView.getLayoutParams().height = (int) (mEndHeight * interpolatedTime);
                } else {
                    mAnimatedView.getLayoutParams().height = mEndHeight - (int) (mEndHeight * interpolatedTime);
                }

                mAnimatedView.requestLayout();
            } else {
                if (mType == 0) {

                    mAnimatedView.getLayoutParams().height = mEndHeight;
                    mAnimatedView.requestLayout();
                } else {
                    // A collapsed view ends up GONE. Its height is then put back to the end
                    // height, so the layout params hold the full height again afterwards.
                    mAnimatedView.getLayoutParams().height = 0;
                    mAnimatedView.setVisibility(View.GONE);
                    mAnimatedView.requestLayout();
                    mAnimatedView.getLayoutParams().height = mEndHeight;
                }

                mIsAnimating = false;
            }
        }
    }


    /**
     * Row adapter for videos on the ytchannelitem layout. Each row shows the title, up to six
     * lines of description, and a thumbnail from the application's shared ImageLoader.
     */
    private class YoutubeListAdapter extends ArrayAdapter<YtVideo> {
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();
        LayoutInflater mInflater;
        Context context;

        public YoutubeListAdapter(Context context, ArrayList<YtVideo> items) {
            super(context, R.layout.ytchannelitem, items);
            this.context = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as it is, so every field is set again below for the new
            // position.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.ytchannelitem, parent, false);
            } else {
                view = convertView;
            }

            view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("list_selector"));
            final ImageView itemImage = (ImageView) view
                    .findViewById(R.id.icon);
            ((TextView) view.findViewById(R.id.title)).setText(getItem(
                    position).getTitle());
            ((TextView) view.findViewById(R.id.title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
            Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
            ((TextView) view.findViewById(R.id.title)).setTypeface(titleFont);
            ((TextView) view.findViewById(R.id.text)).setText(getItem(position)
                    .getDescription());
            ((TextView) view.findViewById(R.id.text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
            ((TextView) view.findViewById(R.id.text)).setMaxLines(6);

            ((ImageView) view.findViewById(R.id.icon)).setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image"));

            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");

            // While loading, the dummy image shows if its id is positive; otherwise the image is
            // cleared. A failed URL is requested once more without a listener, so it gets no
            // further retry from here.
            imageLoader.displayImage(getItem(position).getThumbnail(),
                    itemImage, null, new SimpleImageLoadingListener() {
                        public void onLoadingStarted(String url, View view) {
                            if (dummyImageId > 0) {
                                ((ImageView) view).setImageResource(dummyImageId);
                            } else {
                                ((ImageView) view).setImageBitmap(null);
                            }
                        }

                        public void onLoadingComplete(String url, View view,
                                                      Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            // Retry load base image with failed image url
                            imageLoader.displayImage(imageUri, (ImageView) view);
                        }
                    });

            // Replaces the list_selector background set earlier in this method. newDrawable gives
            // each row its own instance from the shared constant state.
            view.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());

            return view;
        }
    }

}
