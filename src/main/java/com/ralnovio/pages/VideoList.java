/*
 * Shows the YouTube videos of one video group in a list, fetched through the shared HTTP
 * adapter-view base class and drawn by an inner adapter. onCreateView reads the group and its
 * numeric id from saved state or fragment arguments, then wires the list's divider and click
 * handling. loadData picks the request by the group's type string. Responses tagged with another
 * groupId are dropped, and addItems turns each JSON entry into a YtVideo in the list the adapter
 * wraps. Tapping a row starts the player activity with that video's id in a ytv URI.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.VideoGroup;
import com.ralnovio.models.VideoGroupChannel;
import com.ralnovio.models.VideoGroupLoose;
import com.ralnovio.models.VideoGroupPlaylist;
import com.ralnovio.models.YtVideo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList extends HttpAdapterViewFragment {
	/**
	 * Sent with every request in loadData and compared with the groupId extra of each response, so
	 * only this group's results are handled.
	 */
	private int groupId;
	/**
	 * Its getType string decides which request loadData sends; it is put in the bundle so it
	 * survives recreation.
	 */
	private VideoGroup mVideoGroup;
	
	/**
	 * Backing list shared with mAdapter: addItems appends to it, and the click listener indexes it
	 * by row position.
	 */
	private ArrayList<YtVideo> mItems;
	private YoutubeListAdapter mAdapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected int getLayoutId() {
		return R.layout.ytchannel;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_YOUTUBE_VIDEOS";
	}

	/**
	 * Created once, so the adapter and the list it wraps stay the same objects across calls.
	 */
	@Override
	protected YoutubeListAdapter getAdapter() {
		if(mAdapter == null) {
			mAdapter = new YoutubeListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<YtVideo> getItems() {
		if(mItems == null) {
			mItems = new ArrayList<YtVideo>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// Expects the videos under data.items; a missing key at any level throws
			// JSONException, which ends the loop, but entries added before the failure stay in the
			// list.
			JSONArray videos = jsonItems.getJSONObject("data").getJSONArray("items");
			for(int i=0; i < videos.length(); i++) {
				JSONObject videoObject = videos.getJSONObject(i);
				Log.v("test", videoObject.toString());
				String videoid = videoObject.getString("id");
				String title = videoObject.getString("title");
				String description = videoObject.getString("description");
				// A 200-character description becomes its first 150 characters plus "...", 153
				// characters in all; shorter ones are kept whole.
				if(description.length() > 150) {
					description = description.substring(0, 150) + "...";
				}
				// The sqDefault thumbnail URL has its http scheme rewritten to https before it is
				// stored.
				String thumbnail = videoObject.getJSONObject("thumbnail").getString("sqDefault").replace("http://", "https://");

				// Appends rather than replacing, so entries already in the list remain.
				mItems.add(new YtVideo(title, thumbnail, description, videoid));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only written when a group is known; onCreateView checks for the "videoGroup" key to
		// choose between the bundle and the fragment arguments.
		if(mVideoGroup != null) {
			outState.putInt("groupId", groupId);
			outState.putSerializable("videoGroup", mVideoGroup);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Saved state takes precedence over arguments, so a recreated fragment keeps the group it
		// had.
		if (savedInstanceState != null && savedInstanceState.containsKey("videoGroup")) {
			groupId = savedInstanceState.getInt("groupId");
			mVideoGroup = (VideoGroup) savedInstanceState.getSerializable("videoGroup");
		} else {
			groupId = (getArguments() != null) ? getArguments().getInt("groupId") : 0;
			mVideoGroup = (VideoGroup) ((getArguments() != null) ? getArguments().getSerializable("videoGroup") : "");
		}
		// The base class builds the view first; getAdapterView depends on it, so the list setup
		// must follow this call.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = (ListView)this.getAdapterView();
		
		// App config chooses between the themed divider drawable and no divider, done by setting
		// its height to 0.
		if (getRalnovioApp().getBool("has_divider")) {
			listView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
		} else {
			listView.setDividerHeight(0);
		}
		listView.setHeaderDividersEnabled(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	Log.i("youtube", mItems.get(position).getVideoId());
                // The row position is used directly as an index into mItems to build the ytv URI
                // handed to the player activity.
                Intent lVideoIntent = new Intent(null, Uri.parse("ytv://" + mItems.get(position).getVideoId()),
                		VideoList.this.getActivity(), OpenYouTubePlayerActivity.class);
                startActivity(lVideoIntent);
            }
            
        });
		return view;
	}
	
	@Override
	public void onResume() {
		((SubTabFragmentHandler)getActivity()).setSubTabFragment(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		((SubTabFragmentHandler)getActivity()).setSubTabFragment(null);
		super.onPause();
	}

	@Override
	public void loadData() {
		// The spinner starts before the type check, so a type matching none of the three strings
		// starts it without sending any request.
		startSpinner();
		if(mVideoGroup.getType().equals("youtube_channel")) {
			HttpRequestServiceHelper.getYoutubeVideosByChannel(getRalnovioApp(), getSubAppCode(), getPageId(), ((VideoGroupChannel)mVideoGroup).getUsername(), groupId);
		} else if(mVideoGroup.getType().equals("youtube_playlist")) {
			HttpRequestServiceHelper.getYoutubeVideosByPlaylist(getRalnovioApp(), getSubAppCode(), getPageId(), ((VideoGroupPlaylist)mVideoGroup).getListId(), groupId);
		} else if(mVideoGroup.getType().equals("youtube_loose")) {
			HttpRequestServiceHelper.getYoutubeVideosByIds(getRalnovioApp(), getSubAppCode(), getPageId(), ((VideoGroupLoose)mVideoGroup).getVideoIds(), groupId);
		}
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		Log.i("albumgallery", "succes!");
		Log.i("albumgallery", intent.getIntExtra("albumId", 0) + " == " + groupId);
		// A response lacking the groupId extra reads as 0 and so is handled only by a fragment
		// whose groupId is 0.
		if(intent.getIntExtra("groupId", 0) == groupId) {
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse,
					intent);
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		if(intent.getIntExtra("groupId", 0) == groupId) {
			super.onHttpResponseError(requestAction, statusCode, strResponse,
					jsonResponse, intent);
		}
	}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.ytchannel_get_error;
	}
	
	/**
	 * Renders each YtVideo as a row with title, shortened description, arrow and thumbnail, taking
	 * colours, font and drawables from the app.
	 */
	private class YoutubeListAdapter extends ArrayAdapter<YtVideo> {
		Context context;
		LayoutInflater mInflater;
		ImageLoader imageLoader = getRalnovioApp().getImageLoader();

		public YoutubeListAdapter(Context context, ArrayList<YtVideo> items) {
			super(context, R.layout.ytchannelitem, items);
			this.context = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row view is reused instead of inflating a new one.
			if(convertView == null) {
				view = mInflater.inflate(R.layout.ytchannelitem, parent, false);
			} else {
				view = convertView;
			}
			
			view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext())
	    			.getDrawableImage("list_selector"));
			final ImageView itemImage = (ImageView) view.findViewById(R.id.icon);
			
			((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
			((TextView) view.findViewById(R.id.title)).setTextColor(((RalnovioApplication) context.getApplicationContext())
					.getColor("regular_text_color"));
			Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
			((TextView) view.findViewById(R.id.title)).setTypeface(titleFont);
			
			((TextView) view.findViewById(R.id.text)).setText(getItem(position).getDescription());
			((TextView) view.findViewById(R.id.text)).setTextColor(((RalnovioApplication) context.getApplicationContext())
					.getColor("regular_text_color"));
			
			((ImageView) view.findViewById(R.id.arrow)).setImageResource(((RalnovioApplication) context.getApplicationContext())
	    			.getDrawableImage("news_arrow"));
			
			((ImageView) view.findViewById(R.id.icon)).setImageResource(((RalnovioApplication) context.getApplicationContext())
	    			.getDrawableImage("dummy_image"));
			
			// Each row is given the placeholder before loading starts, so a reused view does not
			// keep the previous video's thumbnail while the new one loads.
			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			imageLoader.displayImage(getItem(position).getThumbnail(), itemImage, null, new SimpleImageLoadingListener()
    		{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
				}
				
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					// A positive id means the placeholder drawable exists; otherwise the image is
					// cleared.
					if(dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					} else {
						((ImageView) view).setImageBitmap(null);
					}
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason)
				{
					// On failure the same URI is requested again into the same view, this time
					// with no listener.
					imageLoader.displayImage(imageUri, (ImageView)view);
				}
    		});
			return view;
		}
	}
}
