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
import com.ralnovio.models.NewsCategory;

import fresh.mavie.R;

import java.util.ArrayList;

/**
 * Drawer listing news categories as checkbox rows. Toggling a row flips that category's active
 * flag and hands the whole list to the host activity.
 */
public class NewsDrawer extends ListFragment {
	
	private ArrayList<NewsCategory> categories;
	private NewsDrawerClickHandler mActivity;
	private RalnovioApplication mRalnovioApp;
	
	// The container Activity must implement this interface so the frag can deliver messages
	public interface NewsDrawerClickHandler {
		/**
		 * Called when a category is clicked in the drawer
		 * */
		public void onNewsCategorySelected(ArrayList<NewsCategory> updatedCategories);
	}
	
	/**
	 * Valid only after onCreateView has installed the adapter; before that the cast result is
	 * null.
	 */
	public void notifyDataSetChanged() {
		((DrawerListAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * The list travels in the arguments bundle, so it is available again when the system recreates
	 * the fragment. Its elements must be serializable.
	 */
	public static NewsDrawer newInstance(ArrayList<NewsCategory> mCategories) {
		NewsDrawer f = new NewsDrawer();
		// Supply categories input as an argument.
		Bundle args = new Bundle();
		args.putSerializable("categories", mCategories);
		f.setArguments(args);

		return f;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // NewsDrawerClickHandler.
        mActivity = (NewsDrawerClickHandler) activity;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The fragment must be created through newInstance, or there are no arguments to read.
    	categories = (ArrayList<NewsCategory>) this.getArguments().get("categories");
    	mRalnovioApp = (RalnovioApplication) getActivity().getApplicationContext();
    	
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_drawer, null);
		setListAdapter(new DrawerListAdapter(getActivity()));
		
		// Set style
		view.findViewById(R.id.content).setBackgroundDrawable(mRalnovioApp.getContentBlockBackground());
		// Color.parseColor throws IllegalArgumentException for a missing or malformed value, so
		// the style map must hold valid colors for these keys.
		view.findViewById(R.id.container).setBackgroundColor(Color.parseColor(mRalnovioApp.getStyleContent().get("container_background_color")));
        
        if (((RalnovioApplication)getActivity().getApplicationContext()).getStyleContent().containsKey("container_background_image")) {
			// Falls back to "NoCode" when no code has been stored.
			String code = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");
        	
			view.setBackgroundDrawable(mRalnovioApp.getContentBackgroundDrawable(code));
        }
        
        ((TextView)view.findViewById(R.id.tvItemExplanation)).setTextColor(Color.parseColor(mRalnovioApp.getStyleContent().get("content_text")));
		
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		CheckBox cb = (CheckBox)v.findViewById(R.id.cbItemCheckbox);
		// Flipping the checkbox fires its listener, so a tap on the row and a tap on the box
		// itself both update the category and notify the activity.
		cb.setChecked(!cb.isChecked()); // Toggle
	};
	
	private class ViewHolder {
		TextView tvItemTitle;
		CheckBox cbItemCheckbox;
		int position;
	}
	
    private class DrawerListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DrawerListAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		
		public int getCount() {
			return categories.size();
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public NewsCategory getItem(int position) {
			return categories.get(position);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// ViewHolder pattern for efficiency
	        ViewHolder holder;
	        
	        // When convertView is not null, we can reuse it directly, there is no need
	        // to re-inflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.news_drawer_item, parent, false);
	            
	            holder = new ViewHolder();
	            holder.tvItemTitle = (TextView) convertView.findViewById(R.id.tvItemTitle);
	            holder.cbItemCheckbox = (CheckBox) convertView.findViewById(R.id.cbItemCheckbox);
	            // The listener is attached once per inflated row, but rows are recycled. It
	            // therefore finds the item through the holder tagged on the checkbox's parent, not
	            // a captured position. The checkbox must stay a direct child of the tagged row
	            // root.
	            holder.cbItemCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
	        	    	Log.i("news", "oncheckedchanged");
	                	int mPosition = ((ViewHolder) ((ViewGroup)checkBox.getParent()).getTag()).position;
	                	categories.get(mPosition).setActive(isChecked);
	                	
	                	// Pass the updated list to parent Activity via callback interface
	                	mActivity.onNewsCategorySelected(categories);
	                }
	            });
	            
	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the Views
	            holder = (ViewHolder) convertView.getTag();
	        }
	        NewsCategory cat = categories.get(position);
        	Log.i("news", cat.getTitle() + ": " + cat.isActive());

	        // Hold the current position in the View:
	        holder.position = position;
	        
	        // Bind the data efficiently with the Views:
	        holder.tvItemTitle.setText(categories.get(position).getTitle());
	        holder.tvItemTitle.setTextColor(Color.parseColor(mRalnovioApp.getStyleContent().get("content_text")));
	        // holder.position must be set before this call. Changing the checked state fires the
	        // row's listener, which writes the value into the item at holder.position and reports
	        // the list to the activity. If the position were set afterwards, a recycled row would
	        // overwrite the previous item's flag with this item's value.
	        holder.cbItemCheckbox.setChecked(categories.get(position).isActive());

	        return convertView;
		}
    }
}
