/*
 * Lists the podcast episodes of one category and opens PodcastPlayer for a tapped episode. The
 * category id, page id and sub-app code arrive as fragment arguments and are read in onCreate.
 * performHttpRequest uses them to fetch the items. addItems converts the JSON items array into
 * PodcastItem entries in mItems, the adapter's backing list. onCreate registers the fragment with
 * the hosting SubTabFragmentHandler as the last tab fragment, and onPause clears the sub-tab
 * fragment there. A tap passes the episode's title, description, url, duration and date to the
 * player fragment, which replaces this one.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.PodcastItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastItems extends HttpAdapterViewFragment {
	
	private ArrayList<PodcastItem> mItems = new ArrayList<PodcastItem>();
	private PodcastListAdapter mAdapter;
	private int mCategoryId;
	private int mPageId;
	private String mSubAppCode;

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_PODCAST_ITEMS";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.podcast_get_error;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.podcastcategories;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SubTabFragmentHandler)getActivity()).setLastTabFragment(this);
        // Each value falls back to empty or 0 when the fragment was created without arguments.
        mSubAppCode = getArguments() != null ? getArguments().getString("subAppCode") : "";
        mPageId = getArguments() != null ? getArguments().getInt("pageid") : 0;
        mCategoryId = getArguments() != null ? getArguments().getInt("categoryid") : 0;
        setHeaderFooterHack(true);
	}

	@Override
	public void onPause() {
		((SubTabFragmentHandler)getActivity()).setSubTabFragment(null);
		super.onPause();
	}
	
	@Override
	protected void performHttpRequest() {
        // Replaces the base request with one scoped to the sub-app code, page id and category id
        // read in onCreate.
        HttpRequestServiceHelper.getPodcastItems(getRalnovioApp(), mSubAppCode, mPageId, mCategoryId);
        
	}
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getJsonResponse() != null) {
			// Cleared first so a cached response parsed again does not duplicate episodes.
			mItems.clear();
			addItems(getJsonResponse());
		}
	}
	
	@Override
	protected PodcastListAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new PodcastListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<PodcastItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<PodcastItem>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				// Duration and date are read as ints; a missing or non-numeric value throws,
				// ending parsing at that entry while earlier entries are kept.
				Log.v("date", "date: "+tmp.getInt("date"));
				mItems.add(new PodcastItem(tmp.getString("title"), tmp.getString("description"), tmp.getString("url"), tmp.getInt("duration"), tmp.getInt("date")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);    	    	
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = (ListView) getAdapterView();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(final AdapterView< ? > parent, final View itemView, final int position, final long id) {
	            //Open Podcast player fragment
				final int i = position - 1;
                Bundle tmpArgs = new Bundle();
                tmpArgs.putString("title", mItems.get(i).getTitle());
                tmpArgs.putString("description", mItems.get(i).getDescription());
                tmpArgs.putString("url", mItems.get(i).getUrl());
                tmpArgs.putString("subAppCode", getSubAppCode());
                tmpArgs.putInt("duration", mItems.get(i).getDuration());
                // Date is passed as the string from getDate, while duration stays an int.
                tmpArgs.putString("date", mItems.get(i).getDate());
                Log.v("date2: ",mItems.get(i).getDate());
                Fragment newFragment = Fragment.instantiate(getActivity(), PodcastPlayer.class.getName(), tmpArgs);
                ((SubTabFragmentHandler)getActivity()).replaceFragment(newFragment, null, getFragmentTag());
                ((SubTabFragmentHandler)getActivity()).setBackButton();				
	        }	
	    });

		return view;
	}

		
	/**
	 * Same view-holder adapter as in Podcast, but it inflates the podcastlistitem layout and
	 * limits descriptions to three lines.
	 */
	private class PodcastListAdapter extends ArrayAdapter<PodcastItem> {

		LayoutInflater mInflater;
		Typeface titleFont = getRalnovioApp().getTitleFont();
		
		public PodcastListAdapter(Context context, ArrayList<PodcastItem> items) {
			super(context, R.layout.podcastlistitem, items);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.podcastlistitem, parent, false);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("title_size"));
				holder.tvTitle.setMaxLines(1);
				holder.tvTitle.setSingleLine();
				holder.tvText = (TextView) convertView.findViewById(R.id.text);
				holder.tvText.setMaxLines(3);
				holder.tvText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("regular_text_size"));
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row gets a fresh Drawable from the shared constant state, so recycled rows
			// never share one instance.
			convertView.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
			holder.tvTitle.setText(getItem(position).getTitle());
			holder.tvText.setText(Html.fromHtml(getItem(position).getDescription()));
			
			
			
			return convertView;
		}
	}
	
	
	/**
	 * Class containing sub views for a single row in the list
	 *
	 */
	private class ViewHolder {
		TextView tvTitle;
		TextView tvText;
	}
}
