/*
 * Fetches a timetable list through the HTTP adapter fragment base class and shows each entry's
 * title. addItems turns the response's items array into TimeTableItem objects, each holding a
 * title and a URL, and appends them to mItems, which getItems() creates and the adapter reads
 * directly. Tapping an entry replaces this fragment with a TimeTablePage that receives the entry's
 * URL.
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
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.TimeTableItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTable extends HttpAdapterViewFragment {

	private TimeTableListAdapter mAdapter;
	private ArrayList<TimeTableItem> mItems;
	
	@Override
	protected int getLayoutId() {
		return R.layout.timetable;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TIME_TABLE";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHeaderFooterHack(true);
	}
	
	@Override
	protected TimeTableListAdapter getAdapter() {
    	// Building the adapter is what creates mItems, and addItems relies on that list already
    	// existing.
    	if (mAdapter == null) {
    		mAdapter = new TimeTableListAdapter(getActivity(), getItems());
    	}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<TimeTableItem> getItems() {
		if(mItems == null){
			mItems = new ArrayList<TimeTableItem>();
		}
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems) {
		try { 
	        JSONArray jsonarray = jsonItems.getJSONArray("items"); 
	        for (int i = 0; i < jsonarray.length(); i++) { 
	        	JSONObject tmp = jsonarray.getJSONObject(i);
	        	// title and url are both required: a missing one throws and ends the loop, keeping
	        	// only the entries read before it. Items are appended, so repeated calls add to
	        	// the list.
	        	mItems.add(new TimeTableItem(tmp.getString("title"),tmp.getString("url")));
	        } 
		} catch (JSONException e) { 
			e.printStackTrace(); 
		}
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		getAdapterView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Bundle tmpArgs = new Bundle();
				// The position is one ahead of the mItems index, so position 1 opens the URL of
				// mItems.get(0).
				tmpArgs.putString("url", mItems.get(position-1).getUrl());
				// No tag is given to the new page.
				Fragment newFragment = Fragment.instantiate(getActivity(), TimeTablePage.class.getName(), tmpArgs);
				((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, null, getFragmentTag());
				((SubTabFragmentHandler) getActivity()).setBackButton();
			}
		});
		
		return view;
	}
	
	private class TimeTableListAdapter extends ArrayAdapter<TimeTableItem> { 

		LayoutInflater mInflater;
		Context context;

		public TimeTableListAdapter(Context context, 
				ArrayList<TimeTableItem> items) { 
			super(context, R.layout.timetableitem, items); 
			this.context = context;
			mInflater = (LayoutInflater)context.getSystemService( 
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			View view;
			if (convertView == null) { 
				view = mInflater.inflate(R.layout.timetableitem,
						parent, false);		 
			} else { 
				view = convertView;		 
			}

			// The row reads mItems by position; the adapter was built on the same list, so its
			// count matches.
			TimeTableItem item = mItems.get(position);
			TextView title = ((TextView)view.findViewById(R.id.title));
			title.setText(item.getTitle());
	    	Typeface titleFont = ((RalnovioApplication)context.getApplicationContext()).getTitleFont();
	    	title.setTypeface(titleFont);
	    	// Font, colour and background are reapplied on every call, including for recycled
	    	// rows. The background is a fresh Drawable from the shared constant state, because one
	    	// Drawable instance cannot be attached to several views.
	    	title.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			view.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
			
			return view; 
		} 
	} 
	
	@Override
	protected int getErrorMessageId() {
		return R.string.timetable_get_error;
	}
}
