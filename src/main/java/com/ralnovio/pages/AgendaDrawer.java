/*
 * List fragment that shows agenda categories as checkbox rows. newInstance puts the category list
 * into the arguments, onCreate reads it back, and the adapter reads and writes that list. Each
 * checkbox change sets the active flag of its row's category and passes the whole list to the host
 * activity through AgendaDrawerClickHandler. The host activity must implement that interface, and
 * the fragment must be built with newInstance, because onCreate reads its arguments.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.models.AgendaCategory;

import fresh.mavie.R;

import java.util.ArrayList;

public class AgendaDrawer extends ListFragment {
	
/**
 * Set in onAttach by casting the activity; an activity that does not implement
 * AgendaDrawerClickHandler makes that cast throw ClassCastException.
 */
private AgendaDrawerClickHandler mActivity;
	
	public static interface AgendaDrawerClickHandler {		
		/**
		 * Receives the full category list on every checkbox change, not just the category that
		 * changed.
		 */
		public void onAgendaCategorySelected(ArrayList<AgendaCategory> categories);
	}

	private RalnovioApplication mRalnovioApp;
	
	private ArrayList<AgendaCategory> categories;
	
	/**
	 * Works only after onCreateView has set the adapter; before that getListAdapter returns null
	 * and the cast call fails.
	 */
	public void notifyDataSetChanged(){
		((DrawerListAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Use this instead of the constructor, because onCreate reads the "categories" argument and
	 * would fail on a fragment with no arguments.
	 */
	public static AgendaDrawer newInstance(ArrayList<AgendaCategory> mCategories) {
		AgendaDrawer f = new AgendaDrawer();
		Bundle args = new Bundle();
        args.putSerializable("categories", mCategories);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.mActivity = (AgendaDrawerClickHandler) activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.categories = (ArrayList<AgendaCategory>)getArguments().get("categories");
		
		// The application context is cast to RalnovioApplication to reach the style values and the
		// drawables used in onCreateView.
		this.mRalnovioApp = (RalnovioApplication) getActivity().getApplicationContext();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the news drawer layout, which must contain the content, container and
		// tvItemExplanation views looked up below.
		View view = inflater.inflate(R.layout.news_drawer, null);
		
		setListAdapter(new DrawerListAdapter(getActivity()));
		
		// The app's content drawable is set directly here, not as a newDrawable copy.
		view.findViewById(R.id.content).setBackgroundDrawable(mRalnovioApp.getContentBlockBackground());
		view.findViewById(R.id.container).setBackgroundColor(Color.parseColor(mRalnovioApp.getStyleContent().get("container_background_color")));
		
		// A background image is set only when the style defines "container_background_image". It
		// is looked up by the "code" preference, which defaults to "NoCode".
		if(((RalnovioApplication) getActivity().getApplicationContext()).getStyleContent().containsKey("container_background_image")) {		
			view.setBackgroundDrawable(mRalnovioApp.getContentBackgroundDrawable(getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode")));
		}	
		
		((TextView)view.findViewById(R.id.tvItemExplanation)).setTextColor(Color.parseColor(mRalnovioApp.getStyleContent().get("content_text")));

		return view;
	}
	
	/**
	 * A row click only flips the checkbox. The checkbox listener then updates the category and
	 * notifies the host, so clicking the row and tapping the box take the same path.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		CheckBox cb = ((CheckBox)v.findViewById(R.id.cbItemCheckbox));
		cb.setChecked(!cb.isChecked());			
	}

	private class DrawerListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public DrawerListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// The count follows the argument list directly, so changes to that list appear after
			// notifyDataSetChanged.
			return AgendaDrawer.this.categories.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public AgendaCategory getItem(int position) {
			return AgendaDrawer.this.categories.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a newly inflated row gets a holder and a listener. The listener reads the row
			// position at event time because recycled rows are rebound to other positions.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.news_drawer_item, parent, false);
				holder = new ViewHolder();
				holder.tvItemTitle =  (TextView) convertView.findViewById(R.id.tvItemTitle);
				holder.cbItemCheckbox = (CheckBox) convertView.findViewById(R.id.cbItemCheckbox);
				holder.cbItemCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.i("news","oncheckedchanged");
						// the row's position is kept in the ViewHolder tagged on the checkbox's parent
						int position =((ViewHolder)((ViewGroup)buttonView.getParent()).getTag()).position;
						
						// getParent must return the row view tagged with the holder, so the
						// checkbox has to stay a direct child of the news_drawer_item root.
						AgendaDrawer.this.categories.get(position).setActive(isChecked);
						
						mActivity.onAgendaCategorySelected(categories);			
					}					
				});
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The position is updated before setChecked. If a recycled row's box changes state,
			// its listener fires and writes the category of the new position, not the old one, and
			// the host is notified during binding.
			holder.position = position;
			
			holder.tvItemTitle.setText(categories.get(position).getTitle());
			holder.tvItemTitle.setTextColor(Color.parseColor(mRalnovioApp.getStyleContent().get("content_text")));
			holder.cbItemCheckbox.setChecked(categories.get(position).isActive());
			
			
			return convertView;	
		}
		
        private class ViewHolder {

			CheckBox cbItemCheckbox;
			TextView tvItemTitle;

			/**
			 * Rewritten on every getView so the shared listener knows which category the row
			 * currently shows.
			 */
			int position;
			
        }
			
	}
}
