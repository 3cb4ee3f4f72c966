/*
 * Lists a page's video groups and opens the tapped group in VideoList. HttpAdapterViewFragment
 * fetches them under "ACTION_GET_VIDEOS", reaches the list and adapter through getItems and
 * getAdapter, and passes each response to addItems. Each "items" entry becomes a channel, playlist
 * or loose group according to its "type". The ListView built in onCreateView shows the same
 * adapter and list.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.VideoGroup;
import com.ralnovio.models.VideoGroupChannel;
import com.ralnovio.models.VideoGroupLoose;
import com.ralnovio.models.VideoGroupPlaylist;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video extends HttpAdapterViewFragment {

	private VideoListAdapter mAdapter;
	private ArrayList<VideoGroup> mItems;
	private ListView mListView;
	private TextView mTvIfEmptyListView;

	@Override
	protected int getLayoutId() {
		return R.layout.video;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_VIDEOS";
	}

	/**
	 * Created lazily on the first call, over the same list that getItems returns.
	 */
	@Override
	protected VideoListAdapter getAdapter() {
		if (mAdapter == null)
			mAdapter = new VideoListAdapter(getActivity(), getItems());
		return mAdapter;
	}

	@Override
	protected ArrayList<VideoGroup> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<VideoGroup>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {

		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++){
				JSONObject tmp = jsonarray.getJSONObject(i);

				if (tmp.getString("type").equals("youtube_channel"))
					mItems.add(new VideoGroupChannel(tmp.getString("title"),
							tmp.getString("type"), tmp.getString("username")));
				else if (tmp.getString("type").equals("youtube_playlist")){
					
					mItems.add(new VideoGroupPlaylist(tmp.getString("title"),
							tmp.getString("type"), tmp.getString("listid")
							));
				} else if (tmp.getString("type").equals("youtube_loose")) {
					
					ArrayList<String> ids = new ArrayList<String>();
					
					JSONArray videos = tmp.getJSONArray("videos");
					for (int j = 0; j < videos.length(); j++)
						ids.add(videos.getString(j));
					mItems.add(new VideoGroupLoose(tmp.getString("title"),
							tmp.getString("type"), ids));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mTvIfEmptyListView = (TextView) view
				.findViewById(R.id.empty_list_view_message);
		mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor(
				"regular_text_color"));
		// When the list is created here, a matching adapter is created with it, so both refer to
		// one list.
		if (mItems == null) {
			mItems = new ArrayList<VideoGroup>();
			mAdapter = new VideoListAdapter(getActivity(), mItems);
		}
		
		mListView = (ListView) view.findViewById(R.id.mlist);
		// This list has no header view, so the click position indexes mItems directly.
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				Bundle tmpArgs = new Bundle();

				// The group is passed through the Bundle, so every VideoGroup subtype has to be
				// Serializable.
				tmpArgs.putSerializable("videoGroup", mItems.get(position));
				// The group's row position is passed as its id.
				tmpArgs.putInt("groupId", position);
				tmpArgs.putString("code", getSubAppCode());
				tmpArgs.putInt("pageid", getPageId());

				Fragment newFragment = Fragment.instantiate(getActivity(),
						VideoList.class.getName(), tmpArgs);
				((SubTabFragmentHandler) getActivity()).replaceFragment(
						newFragment, null, getFragmentTag());
				((SubTabFragmentHandler) getActivity()).setBackButton();

			}

		});

		return view;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.video_get_error;
	}

	/**
	 * Renders each group as a videogroupitem row showing its title in the app's title font and
	 * "content_text" colour.
	 */
	private class VideoListAdapter extends ArrayAdapter<VideoGroup> {

		Context context;
		LayoutInflater mInflater;

		public VideoListAdapter(Context context, ArrayList<VideoGroup> items) {
			super(context, R.layout.videogroupitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.videogroupitem, parent,
						false);
			} else {
				view = convertView;
			}
			view.setBackgroundResource(((RalnovioApplication) context
					.getApplicationContext()).getDrawableImage("list_selector"));
			
			((TextView) view.findViewById(R.id.title)).setText(getItem(
					position).getTitle());
			((TextView) view.findViewById(R.id.title)).setTextColor(Color
					.parseColor(getRalnovioApp().getStyleContent().get(
							"content_text")));
			Typeface titleFont = ((RalnovioApplication) context
					.getApplicationContext()).getTitleFont();
			((TextView) view.findViewById(R.id.title)).setTypeface(titleFont);
			return view;
		}
	}
}
