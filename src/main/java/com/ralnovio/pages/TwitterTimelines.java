/*
 * Shows a page's Twitter timelines as a list, fetched over HTTP through the parent fragment under
 * one request action. The JSON response is parsed into mItems, which backs the list adapter. When
 * the response holds exactly one timeline, or carries "twitterid" instead of "timelines", the
 * fragment swaps itself for a single-timeline or single-account fragment instead of showing the
 * list. The raw response is kept in mStrResponse and saved in the instance state, so a recreated
 * fragment rebuilds its items in onCreate without a new request.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.TwitterTimeline;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterTimelines extends HttpFragment {

	/**
	 * Raw JSON of the last successful response; it is saved across recreation and parsed again by
	 * addItems.
	 */
	private String mStrResponse;
	private TwitterTimelineAdapter mAdapter;
	/**
	 * Shared list behind mAdapter. It is created in onCreate when restoring state, and otherwise
	 * in onCreateView.
	 */
	private ArrayList<TwitterTimeline> mItems;
	private TextView mTvIfEmptyListView;
	private Context context;

	@Override
	protected int getLayoutId() {
		return R.layout.twittertimelines;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TWITTER_USERNAME";
	}

	/**
	 * Appends one TwitterTimeline per entry of the "timelines" array, reading "id" and "title"
	 * from each. It never clears mItems, so callers clear first. A "timelines" key takes
	 * precedence over "twitterid". On a JSONException the trace is printed and entries parsed
	 * before it stay in the list.
	 */
	private void addItems(String strResponse) {
		try {
			JSONObject json = new JSONObject(strResponse);
			if (json.has("timelines")){
				JSONArray timelines = json.getJSONArray("timelines");

				for (int i = 0; i < timelines.length(); i++) {
					JSONObject timelineObject = timelines.getJSONObject(i);
					int id = timelineObject.getInt("id");
					String title = timelineObject.getString("title");
					
	
					mItems.add(new TwitterTimeline(id, title
							));
				}

				
				// One timeline skips the list and opens it directly. For example,
				// {"timelines":[{"id":7,"title":"News"}]} opens timeline 7, while zero or two or
				// more entries stay in the list.
				if (mItems.size() == 1)
					goToSinglePageTimeline();
			} else if (json.has("twitterid")) {
				// Without "timelines" but with "twitterid", the page points at a single account,
				// so the plain Twitter fragment takes over.
				goToSinglePage();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Puts a Twitter fragment tagged "Twitter" in this fragment's place, passing the sub-app code
	 * and page id. It pops the back stack, then in one unanimated transaction removes this
	 * fragment (found by its own tag), hides the tab's last fragment and adds the new one to the
	 * tab content.
	 */
	public void goToSinglePage() {
		String fragmentTag = "Twitter";
		Bundle tmpArgs = new Bundle();
		tmpArgs.putString("fragmentTag", fragmentTag);

		tmpArgs.putString("code", getSubAppCode());
		tmpArgs.putInt("pageid", getPageId());
		Fragment newfragment = Fragment.instantiate(getActivity(),
				Twitter.class.getName(), tmpArgs);
		Fragment curFragment = getActivity().getSupportFragmentManager()
				.findFragmentByTag(getFragmentTag());
		getActivity().getSupportFragmentManager().popBackStack();
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.noanimation, R.anim.noanimation);
		transaction.remove(curFragment);

		transaction.hide(((SubTabFragmentHandler) getActivity())
				.getLastTabFragment());
		transaction.add(android.R.id.tabcontent, newfragment, fragmentTag);

		transaction.commit();
		((SubTabFragmentHandler) getActivity()).setBackButton();

	}


	/**
	 * Same swap as goToSinglePage, but to TwitterSingleTimeline tagged "TwitterSingleTimeline",
	 * with "singlefeed" set and the first item's id. mItems must hold at least one item.
	 */
	public void goToSinglePageTimeline() {
		String fragmentTag = "TwitterSingleTimeline";
		Bundle tmpArgs = new Bundle();
		tmpArgs.putString("fragmentTag", fragmentTag);

		tmpArgs.putString("code", getSubAppCode());
		tmpArgs.putInt("pageid", getPageId());
		tmpArgs.putBoolean("singlefeed", true);
		tmpArgs.putInt("id", mItems.get(0).getId());


		Fragment newfragment = Fragment.instantiate(getActivity(),
				TwitterSingleTimeline.class.getName(), tmpArgs);
		Fragment curFragment = getActivity().getSupportFragmentManager()
				.findFragmentByTag(getFragmentTag());
		getActivity().getSupportFragmentManager().popBackStack();
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.noanimation, R.anim.noanimation);
		transaction.remove(curFragment);

		transaction.hide(((SubTabFragmentHandler) getActivity())
				.getLastTabFragment());
		transaction.add(android.R.id.tabcontent, newfragment, fragmentTag);

		transaction.commit();
		((SubTabFragmentHandler) getActivity()).setBackButton();

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A restored response is parsed before super.onCreate runs. If it holds a single timeline,
		// addItems already starts the swap from here.
		if (savedInstanceState != null
				&& savedInstanceState.getString("strResponse") != null) {

			mStrResponse = savedInstanceState.getString("strResponse");

			mItems = new ArrayList<TwitterTimeline>();
			mAdapter = new TwitterTimelineAdapter(getActivity(), mItems);
			addItems(mStrResponse);
		}
		Log.v("test3", "test3");
		context = getActivity();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mStrResponse != null) {
			outState.putString("strResponse", mStrResponse);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {

		super.onResume();
		// Nothing happens while a request for this page id is in flight. An empty list starts a
		// load; otherwise the spinner is removed and a single-item list, for example one restored
		// in onCreate, is forwarded to its timeline.
		if (!HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(),
				getPageId())) {
			if (mItems.size() == 0) {
				loadData();
			} else {
				removeSpinner();
				if (mItems.size() == 1)
					goToSinglePageTimeline();
				else if (mItems.size() == 0) {
					goToSinglePage();
				}
			}
		}
	}

	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity();
		// The items already exist when onCreate restored them, so they are only created here on a
		// fresh start.
		if (mItems == null) {
			mItems = new ArrayList<TwitterTimeline>();
			mAdapter = new TwitterTimelineAdapter(getActivity(), mItems);
		}

		// The null checks set up the empty message, header, footer and click listener once per
		// fragment instance, even if onCreateView runs again.
		if (mTvIfEmptyListView == null) {
			mTvIfEmptyListView = (TextView) view
					.findViewById(R.id.empty_list_view_message);
			mTvIfEmptyListView.setTextColor(Color
					.parseColor(getRalnovioApp().getStyleContent().get(
							"content_text")));

		}
		if (mListView == null) {
			mListView = (ListView) view.findViewById(R.id.mlist);
			// The empty header shifts adapter positions by one, which the click handler undoes
			// with position - 1. The footer is added as not selectable.
			mListView.addHeaderView(new View(getActivity()));
			mListView.addFooterView(new View(getActivity()), null, false);

			mListView.setAdapter(mAdapter);

			if (getRalnovioApp().getBool("has_list_divider")) {
				mListView.setDivider(getResources().getDrawable(
						getRalnovioApp().getDrawableImage("list_divider")));
			} else {
				mListView.setDividerHeight(0);
			}

			mListView
					.setOnItemClickListener(new ListView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {

							// Opens TwitterSingleTimeline for the tapped row through the
							// activity's replaceFragment, keyed by this fragment's tag. Unlike
							// goToSinglePageTimeline, it does not set "singlefeed".
							String timelineFragmentTag = "TwitterSingleTimeline";

							Bundle tmpArgs = new Bundle();

							// position counts the header view
							tmpArgs.putInt("id", mItems.get(position - 1).getId());

							tmpArgs.putString("fragmentTag",
									timelineFragmentTag);

							tmpArgs.putString("code",
									getSubAppCode());
							tmpArgs.putInt("pageid",
									getPageId());
							Fragment newFragment = Fragment.instantiate(
									getActivity(),
									TwitterSingleTimeline.class.getName(),
									tmpArgs);

							
							((SubTabFragmentHandler) getActivity())
									.replaceFragment(newFragment, null,
											getFragmentTag());
							((SubTabFragmentHandler) getActivity())
									.setBackButton();

						}

					});

			// Side padding and the gap between rows come from the app's style values. The gap is
			// drawn as a transparent divider whose height is the spacing.
			mListView.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
			mListView.setDivider(getResources().getDrawable(
					android.R.color.transparent));
			mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
			mListView.setHeaderDividersEnabled(false);
			mListView.setFooterDividersEnabled(false);
			mListView.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			mListView.setFadingEdgeLength(0);
			mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

				
				
		
		}
		if (getRalnovioApp().getBool("has_tabcontent_padding")) {
		view.setBackgroundResource(getResources().getColor(
				R.color.transparent));
		}
		return view;
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent originalIntent) {
		// Only responses for this fragment's own action are handled, and only those are passed on
		// to the parent.
		if (requestAction.equals(getRequestAction())) {

			mStrResponse = strResponse;
			// Clearing first keeps a reload from duplicating rows, because addItems only appends.
			mItems.clear();
			addItems(strResponse);
			// With one item, addItems has already swapped fragments, so the list is not refreshed.
			if (mItems.size() != 1)
				mAdapter.notifyDataSetChanged();

			super.onHttpResponseSuccess(requestAction, strResponse,
					jsonResponse, originalIntent);
		}
	}

	/**
	 * Shows the spinner as the list's empty view when the parent has started
	 * it.
	 * 
	 * @return true if the spinner was started, false otherwise.
	 */
	@Override
	protected boolean startSpinner() {
		boolean success = false;
		if (super.startSpinner()) {
			mListView.setEmptyView(getSpinner());
			success = true;
		}
		return success;
	}

	@Override
	protected boolean removeSpinner() {
		boolean success = false;
		// Once the spinner is gone, the empty-message text becomes the list's empty view, but only
		// when the adapter has no rows.
		if (super.removeSpinner()) {
			if (mAdapter.isEmpty())
				mListView.setEmptyView(mTvIfEmptyListView);
			success = true;
		}
		return success;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.twitter_get_error;
	}

	/**
	 * Renders each timeline as a twittertimelineitem row showing its title in the app's title font
	 * and "content_title" colour.
	 */
	private class TwitterTimelineAdapter extends ArrayAdapter<TwitterTimeline> {

		Context context;
		LayoutInflater mInflater;

		public TwitterTimelineAdapter(Context context,
				ArrayList<TwitterTimeline> items) {
			super(context, R.layout.twittertimelineitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.twittertimelineitem, parent,
						false);
			} else {
				view = convertView;
			}
			view.setBackgroundResource(((RalnovioApplication) context
					.getApplicationContext()).getDrawableImage("list_selector"));
			TextView tvTitle = (TextView) view.findViewById(R.id.title);
			((TextView) view.findViewById(R.id.title)).setText(getItem(
					position).getTitle());
			((TextView) view.findViewById(R.id.title)).setTextColor(Color
					.parseColor(getRalnovioApp().getStyleContent().get(
							"content_title")));
			Typeface titleFont = ((RalnovioApplication) context
					.getApplicationContext()).getTitleFont();

			tvTitle.setTypeface(titleFont);

		// A new drawable is built from the shared constant state for each row, so rows do not
		// share one Drawable object.
		view.setBackgroundDrawable(getRalnovioApp().getListItemBackground()
				.getConstantState().newDrawable());
			return view;
		}

	}
}
