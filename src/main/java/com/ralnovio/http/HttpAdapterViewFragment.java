/*
 * Fills an AdapterView from the JSON body of an HTTP request, leaving the item list, adapter and
 * parsing of the response to subclasses. A success callback for this fragment's request action
 * clears the items, has addItems fill them from the JSON and refreshes the adapter. The raw
 * response string is saved in instance state and parsed again on recreation, so the list can
 * refill without a new request. onResume shows the spinner while a matching request is running,
 * loads data when the list is empty, and otherwise shows the list.
 */
package com.ralnovio.http;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class HttpAdapterViewFragment extends HttpFragment {

	/**
	 * Raw body of the last successful response for this fragment's action, saved under
	 * "strResponse" and parsed again on restore.
	 */
	private String mStrResponse;
	/**
	 * Set only when onCreate restores a saved response.
	 */
	private JSONObject mJsonResponse;
	private AdapterView mAdapterView;
	private TextView mTvIfEmptyListView;
	/**
	 * Only used when non-null, to stop the refresh indicator once this fragment's request succeeds
	 * or fails.
	 */
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Read only in onCreateView while the list views are first set up, so it must be set before
	 * then to take effect.
	 */
	private boolean headerFooterHack = false;

	protected String getStrResponse() {
		return mStrResponse;
	}
	
	protected JSONObject getJsonResponse() {
		return mJsonResponse;
	}
	
	protected TextView getTvIfEmptyView() {
		return mTvIfEmptyListView;
	}
	
	protected AdapterView getAdapterView() {
		return mAdapterView;
	}
	
	/**
	 * onResume checks its size and a success response clears it before addItems refills it.
	 */
	protected abstract ArrayList<?> getItems();

	@Override
	public void loadData() {
		super.loadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved response is parsed again so items come back without a network request; invalid
		// JSON is only logged.
		if (savedInstanceState != null) {
			mStrResponse = savedInstanceState.getString("strResponse");
			if (mStrResponse != null) {
				try {
					mJsonResponse = new JSONObject(mStrResponse);
					
					getItems();
					
					if (mJsonResponse != null) {
						addItems(mJsonResponse);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setHeaderFooterHack(boolean use) {
		headerFooterHack = use;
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
		
		int pageId = this.getPageId();
		// && binds tighter than ||, so this is (page id above 0 and a request running for that
		// page) or (page id 0 and a request running for this action); a negative page id never
		// matches.
		if (pageId > 0 
			&& HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), pageId) 
				|| pageId == 0 
					&& HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
    		if (mHasSpinner) {
    			startSpinner();
    		}
    	} else if (getItems().size() == 0){			
    		loadData();
    	} else if (mHasSpinner) {
    		removeSpinner();
    	}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// restore response if inflated anew from saved instance state
		if (savedInstanceState != null && mStrResponse == null) {
			mStrResponse = savedInstanceState.getString("strResponse");
			if (mStrResponse != null) {
				try {
					JSONObject jsonResponse = new JSONObject(mStrResponse);
					
					getItems();
					
					if (jsonResponse != null) {
						addItems(jsonResponse);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Views are looked up and styled only once; later calls reuse the stored fields.
		if (mTvIfEmptyListView == null) {		
			mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
			final Map<?, ?> style = getRalnovioApp().getStyleContent();
			Log.v("test_content", "test: " + (String) style.get("content_text"));
			// The colour is applied only for a non-empty value; Color.parseColor throws
			// IllegalArgumentException on a format it does not accept.
			if (style.get("content_text") != null && ((String) style.get("content_text")).length() > 0) {
				mTvIfEmptyListView.setTextColor(Color.parseColor((String) style.get("content_text")));
			}
		
			mAdapterView = (AdapterView) view.findViewById(R.id.mlist);		
	
			// side padding, transparent dividers sized to the app's spacing,
			// and optional empty header/footer views
			if (mAdapterView instanceof ListView) {
				((ListView) mAdapterView).setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
				((ListView) mAdapterView).setDivider(getResources().getDrawable(android.R.color.transparent));
				((ListView) mAdapterView).setDividerHeight(getRalnovioApp().getPaddingBetween());
				((ListView) mAdapterView).setHeaderDividersEnabled(false);
				((ListView) mAdapterView).setFooterDividersEnabled(false);
				((ListView) mAdapterView).setFadingEdgeLength(0);
				((ListView) mAdapterView).setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
				
				if (headerFooterHack) {
					((ListView) mAdapterView).addHeaderView(new View(getActivity()));
					((ListView) mAdapterView).addFooterView(new View(getActivity()), null, false);
				}
			}
			
			
			mAdapterView.setAdapter(getAdapter());
		}

		view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		
		return view;
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Responses for other actions are ignored, superclass handling included.
		if (requestAction.equals(getRequestAction())) {
			if (mPullToRefreshLayout != null) {
				mPullToRefreshLayout.setRefreshing(false);
			}
			
			mStrResponse = strResponse;
			// Clearing first makes a refresh replace the items, not append to them; a null JSON
			// body leaves the list empty.
			getItems().clear();
			if (jsonResponse != null) {
				Log.v("strResponse", strResponse);
				addItems(jsonResponse);
			}
			
			getAdapter().notifyDataSetChanged();
		
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (requestAction.equals(getRequestAction())) {		
			if (mPullToRefreshLayout != null) {
				mPullToRefreshLayout.setRefreshing(false);
			}
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
	}
	
	protected abstract void addItems(JSONObject jsonResponse);
	protected abstract ArrayAdapter<?> getAdapter();

	@Override
	protected boolean startSpinner() {
		boolean result = false;
		if (super.startSpinner()) {
			// The list and empty message are hidden only if the superclass started the spinner,
			// and the return value reports that.
			mTvIfEmptyListView.setVisibility(View.GONE);
			mAdapterView.setVisibility(View.GONE);
			getSpinner().setVisibility(View.VISIBLE);
			result = true;
		}
		return result;
	}
	
	@Override
	protected boolean removeSpinner() {
		boolean result = false;
		if (super.removeSpinner()) {
			getSpinner().setVisibility(View.GONE);
			mTvIfEmptyListView.setVisibility(View.VISIBLE);
			// The empty view is attached once loading ends, so the message shows only when the
			// adapter has no items.
			mAdapterView.setEmptyView(mTvIfEmptyListView);
			mAdapterView.setVisibility(View.VISIBLE);
			result = true;
		}
		return result;
	}
}
