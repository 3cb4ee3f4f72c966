/*
 * Lists podcast categories loaded from the server and opens the PodcastItems page for a tapped
 * category. HttpAdapterViewFragment uses the request action, layout, adapter and item list
 * supplied here. addItems turns the JSON items array into PodcastCategory entries in mItems, which
 * the adapter uses as its backing list. onActivityCreated parses a cached response again. A tap
 * passes the category id, page id and sub-app code as arguments to the next fragment, which
 * replaces this one through the hosting SubTabFragmentHandler activity.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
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
import com.ralnovio.models.PodcastCategory;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Podcast extends HttpAdapterViewFragment {
	
	/**
	 * Handed to the adapter as its backing list, so it is changed in place (clear, add) rather
	 * than replaced.
	 */
	private ArrayList<PodcastCategory> mItems = new ArrayList<PodcastCategory>();
	private PodcastListAdapter mAdapter;
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_PODCAST_CATEGORIES";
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
        setHeaderFooterHack(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getJsonResponse() != null) {
			// Cleared first so parsing the cached response again does not duplicate categories.
			mItems.clear();
			addItems(getJsonResponse());
		}
	}

	@Override
	protected PodcastListAdapter getAdapter() {
		// Created once and reused, always wrapping the list returned by getItems.
		if (mAdapter == null) {
			mAdapter = new PodcastListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<PodcastCategory> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<PodcastCategory>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// A missing items array or a bad entry throws JSONException; entries parsed before it
			// stay in mItems and the rest are skipped.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				mItems.add(new PodcastCategory(tmp.getInt("id"), tmp.getString("title"), tmp.getString("description")));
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
	            // On clicking an item open podcast items
				Bundle tmpArgs = new Bundle();
                // Position is reduced by one before indexing, so the row at position 1 opens
                // mItems.get(0).
                tmpArgs.putInt("categoryid", mItems.get(position - 1).getId());
                tmpArgs.putInt("pageid", getPageId());
                tmpArgs.putString("subAppCode", getSubAppCode());
                // PodcastItems.onCreate reads categoryid, pageid and subAppCode from these
                // arguments, so the key names must stay in step.
                Fragment newFragment = Fragment.instantiate(getActivity(), PodcastItems.class.getName(), tmpArgs);
                ((SubTabFragmentHandler)getActivity()).replaceFragment(newFragment, null, getFragmentTag());
                ((SubTabFragmentHandler)getActivity()).setBackButton();
	        }
	    });

		return view;
	}

		
	/**
	 * Row adapter using the view-holder pattern: fonts, colours, sizes and line limits are set
	 * once when a row is inflated, and recycled rows only get new text and background.
	 */
	private class PodcastListAdapter extends ArrayAdapter<PodcastCategory> {
		
		LayoutInflater mInflater;
		Typeface titleFont = getRalnovioApp().getTitleFont();
		
		public PodcastListAdapter(Context context, ArrayList<PodcastCategory> items) {
			super(context, R.layout.podcastcategoryitem, items);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
				
		@Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.podcastcategoryitem, parent, false);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("title_size"));
				holder.tvTitle.setMaxLines(1);
				holder.tvTitle.setSingleLine();
				holder.tvText = (TextView) convertView.findViewById(R.id.text);
				holder.tvText.setMaxLines(5);
				holder.tvText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("regular_text_size"));
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row gets a new Drawable made from the shared constant state, so no two rows
			// share one Drawable instance.
			convertView.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
			holder.tvTitle.setText(getItem(position).getTitle());
			// Descriptions are rendered as HTML and limited to five lines by the setup above.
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
