/*
 * Fragment that lists the dishes of one menu category as cards, each with title, description and a
 * price badge. The dish list and currency sign come from the fragment arguments that Menu and
 * Menu2 fill in. onCreate builds the adapter over that list. onCreateView inflates and styles the
 * list only once and returns the same view afterwards.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.models.MenuCategoryItem;

import fresh.mavie.R;

import java.util.ArrayList;

public class MenuItems extends RalnovioPage {
	private ArrayList<MenuCategoryItem> items;
	private MenuListAdapter adapter;
	private View mView;
	private Context context;
	private String currencySign;
	
	protected int getLayoutId() {
		return R.layout.menuitems;
	}
	
    @SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The "items" argument is cast without a check to the dish list type; with no arguments at
    	// all an empty list is used.
    	items = (ArrayList<MenuCategoryItem>) (getArguments() != null ? getArguments().get("items") : new ArrayList<MenuCategoryItem>());
    	// The euro sign is used only when there are no arguments; otherwise the value comes from
    	// "currencySign".
    	currencySign = (getArguments() != null ? getArguments().getString("currencySign") : "€");
    	adapter = new MenuListAdapter(getActivity(), items);
    	context = getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflation and list setup run only on the first call; later calls return the same mView
    	// with its adapter already attached.
    	if (mView == null) {
	    	mView = super.onCreateView(inflater, container, savedInstanceState);

	    	ListView listView = (ListView) mView.findViewById(R.id.mlist);
	    	listView.setAdapter(adapter);
            listView.setDividerHeight(0);
            
            listView.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
        	// A transparent divider of height getPaddingBetween spaces the cards apart; it
        	// replaces the zero height set just above.
        	listView.setDivider(getResources().getDrawable(android.R.color.transparent));
			listView.setDividerHeight(getRalnovioApp().getPaddingBetween());
			listView.setHeaderDividersEnabled(false);
			listView.setFooterDividersEnabled(false);
			listView.setFadingEdgeLength(0);
			listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
    	}
    	
    	mView.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
    	return mView;
    }
    
    /**
     * Renders each MenuCategoryItem as a card: title, description and a tinted price badge with
     * the currency sign.
     */
    private class MenuListAdapter extends ArrayAdapter<MenuCategoryItem> {
        Context context;
        LayoutInflater mInflater;

        public MenuListAdapter(Context context, ArrayList<MenuCategoryItem> items) {
            super(context, R.layout.menulistsubitem, items);
            this.context = context;
            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the view supplied by ListView is null.
            
            View view = null;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.menulistsubitem, parent, false);
            } else 
                view = convertView;
            // Each row gets its own copy of the content-block background via newDrawable.
            view.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());  
            
            ((TextView) view.findViewById(R.id.price_title)).setText(items.get(position).getTitle());
            ((TextView) view.findViewById(R.id.price_title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
            ((TextView) view.findViewById(R.id.price_title)).setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 18, getResources().getDisplayMetrics() ));
            ((TextView) view.findViewById(R.id.price_description)).setText(items.get(position).getDescription());
            ((TextView) view.findViewById(R.id.price_description)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));

            Drawable newDrawable;

            // A new price_holder Drawable instance per row carries that row's tint. MULTIPLY
            // multiplies its colors by content_button_background, so white areas take the theme
            // color and black stays black.
            newDrawable = getResources().getDrawable(R.drawable.price_holder);

            newDrawable.setColorFilter(Color.parseColor(((RalnovioApplication) context.getApplicationContext()).getStyleContent().get("content_button_background")), PorterDuff.Mode.MULTIPLY);

            ImageView imageView = ((ImageView) view.findViewById(R.id.price_background));
            imageView.setImageDrawable(newDrawable);

            ((TextView) view.findViewById(R.id.price_text)).setText(currencySign + " " + items.get(position).getPrice());
            ((TextView) view.findViewById(R.id.price_text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));

            return view;
        }
    }
}
