/*
 * Lists suggested sub-apps fetched over HTTP and logs into the one the user taps. It plugs into
 * HttpAdapterViewFragment by supplying the layout, the request action name, the call that issues
 * the request, the list adapter, the backing item list, the JSON parsing and an error message.
 * Parsed suggestions go into mItems, the same list the adapter wraps. Each row is drawn with
 * themed colours and a pressed or selected highlight, and its logo is loaded asynchronously.
 */
package com.ralnovio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionsFragment extends HttpAdapterViewFragment   {

	private class ViewHolder {
		TextView tvTitle;
		ImageView ivIcon;
	}

	private SuggestionListAdapter mAdapter;
	private ArrayList<SuggestionItem> mItems; //contains the suggested sub apps
	private RalnovioApplication mRalnovioApp;

	@Override
	protected int getLayoutId() {
		return R.layout.suggestionsfragment;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_SUGGESTIONS";
	}

	@Override
	protected void performHttpRequest() {
		HttpRequestServiceHelper.getSuggestions(getRalnovioApp());
	}

	/**
	 * Created once and bound to getItems(), so items added to that list show up through this
	 * adapter.
	 */
	@Override
	protected SuggestionListAdapter getAdapter() {
		if(mAdapter == null) {
			mAdapter = new SuggestionListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<SuggestionItem> getItems() {
		// Created lazily; every call returns the same instance.
		if(mItems == null) {
			mItems = new ArrayList<SuggestionItem>();
		}
		return mItems;
	}

	/**
	 * Goes through the "suggestions" array of the JSONObject and adds each suggestion to the items
	 */
	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// Writes to mItems directly, so getItems() must already have created the list. Each
			// element needs title, code and logo strings; a missing key throws JSONException,
			// which ends parsing but keeps the items already added.
			JSONArray jsonarray = jsonItems.getJSONArray("suggestions");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				mItems.add(new SuggestionItem(tmp.getString("title"), tmp.getString("code"), tmp.getString("logo")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRalnovioApp = (RalnovioApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the layout; the top padding then shifts the content down by the
		// action bar height.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setPadding(0, getActionBarHeight(), 0, 0);

		// The adapter view in this layout must be a ListView, or the cast fails.
		final ListView listView = (ListView) getAdapterView();
		// The host activity must be AppSelectActivity; position indexes mItems directly, the same
		// list the adapter shows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Call the logintosubapp method of AppSelectActivity to perform the login action
				((AppSelectActivity)getActivity()).logintoSubapp(mItems.get(position).getCode(), mItems.get(position).getTitle(), false, "");
			}
		});
		// Leaves a 10-pixel gap between rows.
		listView.setDividerHeight(10);

		TextView emptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
		emptyListView.setTextColor(getRalnovioApp().getCommonColor("text_at_background"));

		return view;
	}


	/**
	 * On Honeycomb and later, resolves the theme's actionBarSize and converts it to pixels for
	 * this screen; returns 0 if the theme has no such value.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
		} else {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * Builds each row from the shared suggestion list, using the application's common colours and
	 * sizes.
	 */
	private class SuggestionListAdapter extends ArrayAdapter<SuggestionItem>{
		ImageLoader imageLoader;
		Context context;
		LayoutInflater mInflater;

		public SuggestionListAdapter(Context context, ArrayList<SuggestionItem> items) {
			super(context, R.layout.suggestionlistitem, items);
			this.imageLoader = getRalnovioApp().getImageLoader();
			this.context = context;
			this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Text colour, size and single-line mode are set only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.suggestionlistitem, parent, false);
				holder = new ViewHolder();

				holder.ivIcon = (ImageView)convertView.findViewById(R.id.logo);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
				holder.tvTitle.setTextColor(getRalnovioApp().getCommonColor("search_result_text"));
				holder.tvTitle.setTextSize(getRalnovioApp().getCommonInt("suggestions_text_size"));
				holder.tvTitle.setMaxLines(1);
				holder.tvTitle.setSingleLine();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Backgrounds are rebuilt on every bind, with 10-pixel rounded corners.
			GradientDrawable mGDRegular = new GradientDrawable();
			mGDRegular.setColor(mRalnovioApp.getCommonColor("search_result_background")); //Set the default background color
			mGDRegular.setCornerRadius(10);

			GradientDrawable mGDHighlight = new GradientDrawable();
			mGDHighlight.setColor(mRalnovioApp.getCommonColor("search_result_background_selected")); //Set the selected and pressed background color
			mGDHighlight.setCornerRadius(10);

			StateListDrawable listColor = new StateListDrawable();
			// StateListDrawable uses the first state set that matches, so the highlight states
			// come first and the empty set, which matches everything, must stay last.
			listColor.addState(new int[] {android.R.attr.state_pressed}, mGDHighlight);
			listColor.addState(new int[] {android.R.attr.state_focused}, mGDHighlight);
			listColor.addState(new int[] {android.R.attr.state_selected}, mGDHighlight);
			listColor.addState(new int[] { }, mGDRegular); // Empty state set for all other states
			convertView.setBackgroundDrawable(listColor.getConstantState().newDrawable());
			holder.tvTitle.setText(getItem(position).getTitle());

			// A value above 0 is treated as an existing placeholder resource.
			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			// While loading, the view shows the placeholder or is cleared, so a recycled row does
			// not keep the previous logo; on failure the same URI is requested once more without a
			// listener.
			imageLoader.displayImage(getItem(position).getLogo(), holder.ivIcon,	null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					} else {
						((ImageView) view).setImageBitmap(null);
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageLoader.displayImage(imageUri, ((ImageView) view));
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});
			return convertView;
		}
	}

	@Override
	protected int getErrorMessageId() {
		// Error text resource handed to the base class.
		return R.string.suggestions_get_error;
	} 
}
