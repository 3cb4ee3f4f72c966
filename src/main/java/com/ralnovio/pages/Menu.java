/*
 * Fragment that fetches menu categories with the "ACTION_GET_MENU_ITEMS" request and lists their
 * titles; tapping a category opens MenuItems with that category's dishes. The
 * HttpAdapterViewFragment base drives loading and uses getAdapter, getItems and addItems. addItems
 * parses the JSON into the shared mItems list that MenuListAdapter renders. The click handler
 * indexes mItems by the clicked row position, so the list and the adapter must stay in step.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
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
import com.ralnovio.models.MenuCategory;
import com.ralnovio.models.MenuCategoryItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends HttpAdapterViewFragment {
	
	private ArrayList<MenuCategory> mItems;
    private MenuListAdapter mAdapter;
	
    @Override
    protected int getLayoutId() {
    	return R.layout.menu;
    }
    
    @Override
    protected String getRequestAction() {
    	return "ACTION_GET_MENU_ITEMS";
    }
    
    /**
     * Created lazily and bound to the very list returned by getItems, so categories appended to
     * mItems show up once the adapter is notified.
     */
    @Override
    protected MenuListAdapter getAdapter() {
    	if (mAdapter == null) {
            mAdapter = new MenuListAdapter(getActivity(), getItems());
        }
    	return mAdapter;
    }
    
    /**
     * Lazily creates the list so the adapter and the parser work on one shared instance.
     */
    @Override
    protected ArrayList<MenuCategory> getItems() {
    	if (mItems == null) {
    		mItems = new ArrayList<MenuCategory>();
    	}
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			// Add items 
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				JSONArray menuitems = tmp.getJSONArray("items");
				ArrayList<MenuCategoryItem> categoryItems = new ArrayList<MenuCategoryItem>();
				for (int j = 0; j < menuitems.length(); j++) {
					JSONObject menuitem = menuitems.getJSONObject(j);
					categoryItems.add(new MenuCategoryItem(menuitem.getInt("itemid"), menuitem.getString("title"), menuitem.getString("description"), menuitem.getString("price")));
				}
				mItems.add(new MenuCategory(tmp.getInt("itemid"), tmp.getString("title"), categoryItems));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   	// The base class inflates the layout and sets up the adapter view; the click listener can
	   	// only be attached after that.
	   	View view = super.onCreateView(inflater, container, savedInstanceState);
	   	
	   	ListView listView = (ListView) getAdapterView();
	   	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            	Bundle tmpArgs = new Bundle();
            	// The category's dish list travels in the bundle as a Serializable, so MenuItems
            	// needs no request of its own.
            	tmpArgs.putSerializable("items", mItems.get(position).getItems());
                Fragment newFragment = Fragment.instantiate(getActivity(), com.ralnovio.pages.MenuItems.class.getName(), tmpArgs);
                ((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, null, getFragmentTag());
                ((SubTabFragmentHandler) getActivity()).setBackButton();
            }
        });

	   	return view;
	}

	@Override
	protected int getErrorMessageId() {
		// Resource id of the message used when the menu request fails.
		return R.string.menu_get_error;
	}
    
    /**
     * Row adapter showing one category title per row, styled from the app's theme values.
     */
    private class MenuListAdapter extends ArrayAdapter<MenuCategory> {
        Context context;
        LayoutInflater mInflater;

        public MenuListAdapter(Context context, ArrayList<MenuCategory> items) {
            super(context, R.layout.menulistitem, items);
            this.context = context;
            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the view supplied by ListView is null.
            View view;
            if (convertView == null) {
            	view = mInflater.inflate(R.layout.menulistitem, parent, false);
            } else {
            	view = convertView;
            }
            // The background is set on every call, so recycled rows are styled the same as newly
            // inflated ones.
            view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("list_selector"));
            
            MenuCategory item = getItem(position);
            ((TextView) view.findViewById(R.id.text)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
            ((TextView) view.findViewById(R.id.text)).setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 18, getResources().getDisplayMetrics() ));

            return view;
        }
    }
}
