/*
 * Renders the rows of a sliding menu list from a list of Item objects, picking one of three
 * layouts by each item's runtime type. A favorite row gets a logo, an unread-message badge and a
 * tappable messages area. A suggestion row gets a logo fetched through the application's
 * ImageLoader. Any other item becomes a section header. Colors, drawables, fonts and logos all
 * come from the RalnovioApplication reached through the context, and a tap on a favorite's
 * messages area casts the context to Main. Row backgrounds alternate by position parity.
 */
package com.ralnovio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.models.slidingmenu.Item;
import com.ralnovio.models.slidingmenu.SectionItem;
import com.ralnovio.models.slidingmenu.SlidingFavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

public class EntryAdapter extends ArrayAdapter<Item> {
	/**
	 * Source of every theme color, image, font and the image loader used here; the constructor
	 * fills it by casting the application context, which throws if the application is another
	 * class.
	 */
	RalnovioApplication mRalnovioApp;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * The same list reference handed to super; getView reads rows from it by position.
	 */
	private ArrayList<Item> mItems;
	private ImageLoader imageLoader;
	
	public EntryAdapter(Context context, ArrayList<Item> items) {
		// Resource id 0 is passed because getView inflates its own layouts and never calls
		// super.getView.
		super(context, 0, items);

		mContext = context;
		this.mRalnovioApp = ((RalnovioApplication) context.getApplicationContext());
		this.imageLoader = mRalnovioApp.getImageLoader();
		this.mItems = items;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
		
	
	/**
	 * The convertView is kept in v, but every non-null item replaces v with a freshly inflated
	 * layout, so recycled views are not reused; for a null item the convertView, possibly null, is
	 * returned as is.
	 */
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
	        
		// These state lists are rebuilt on every call. Pressed, focused or selected show
		// menu_highlight. The empty state set matches any state, so it has to stay last, because a
		// StateListDrawable uses the first state set that matches.
		StateListDrawable uneven = new StateListDrawable();
		uneven.addState(new int[] { android.R.attr.state_pressed},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		uneven.addState(new int[] { android.R.attr.state_focused},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		uneven.addState(new int[] { android.R.attr.state_selected},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		uneven.addState(new int [] {},
				 new ColorDrawable(mRalnovioApp.getColor("menu_uneven")));
		StateListDrawable even = new StateListDrawable();
		even.addState(new int[] { android.R.attr.state_pressed},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		even.addState(new int[] { android.R.attr.state_focused},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		even.addState(new int[] { android.R.attr.state_selected},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		even.addState(new int [] {},
				 new ColorDrawable(mRalnovioApp.getColor("menu_even")));
		
		//the following statelist drawables are for the messages button
		StateListDrawable uneven2 = new StateListDrawable();
		// A second pair of instances is made so that the messages container and the row each hold
		// their own drawable and its state.
		uneven2.addState(new int[] { android.R.attr.state_pressed},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		uneven2.addState(new int[] { android.R.attr.state_focused},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		uneven2.addState(new int[] { android.R.attr.state_selected},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		uneven2.addState(new int [] {},
				 new ColorDrawable(mRalnovioApp.getColor("menu_uneven")));
		StateListDrawable even2 = new StateListDrawable();
		even2.addState(new int[] { android.R.attr.state_pressed},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		even2.addState(new int[] { android.R.attr.state_focused},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		even2.addState(new int[] { android.R.attr.state_selected},
				  new ColorDrawable(mRalnovioApp.getColor("menu_highlight")));
		even2.addState(new int [] {},
				 new ColorDrawable(mRalnovioApp.getColor("menu_even")));
	 
		// An index outside mItems throws here; a null entry skips all branches.
		Item i = mItems.get(position);
		
		if (i != null) {
			// Type checks run favorites first and suggestions second; anything else falls through
			// to the header branch.
			if(i instanceof SlidingFavoritesItem) {
		 
				SlidingFavoritesItem fi = (SlidingFavoritesItem) i;
				v = mLayoutInflater.inflate(R.layout.slidingmenu_favorite, null);
		           
				((TextView) v.findViewById(R.id.list_item_entry_title)).setText(fi.getName());
				((TextView) v.findViewById(R.id.list_item_entry_title)).setTextColor(mRalnovioApp.getColor("menu_item_title"));
				
				// Favorites give odd positions the uneven colors, for example position 3 gives 3 %
				// 2 == 1 and so menu_uneven_thumb, while position 0 gives menu_even_thumb.
				if(position % 2 == 1)
					v.findViewById(R.id.logo_container).setBackgroundColor(mRalnovioApp.getColor("menu_uneven_thumb"));
				else
					v.findViewById(R.id.logo_container).setBackgroundColor(mRalnovioApp.getColor("menu_even_thumb"));
				
				if(position % 2 == 1)
					v.findViewById(R.id.list_item_messages_container).setBackgroundDrawable(uneven2);
				else
					v.findViewById(R.id.list_item_messages_container).setBackgroundDrawable(even2);
				
				
				// Copied into a final local so the click listener below can capture it.
				final String code = fi.getCode();
				 
				v.findViewById(R.id.list_item_messages_container).setOnClickListener(new View.OnClickListener() {
					// Requires mContext to be a Main activity, otherwise the cast throws on tap;
					// the messages view opens for this favorite's code with 0 as the second
					// argument.
					public void onClick(View v) {
						((Main) mContext).showMessagesInSubApp(code, 0);
					}
				});
				
				//alternate background color between even and uneven
				if(position % 2 == 1)
					v.setBackgroundDrawable(uneven);
				else
					v.setBackgroundDrawable(even);
				
				// A cached logo is used when getLogo returns one; otherwise the standard_logo
				// drawable is shown.
				Bitmap bmLogo = mRalnovioApp.getLogo(fi.getCode());
				if(bmLogo != null)
					((ImageView) v.findViewById(R.id.logo)).setImageBitmap(bmLogo);
				else
					((ImageView) v.findViewById(R.id.logo)).setImageResource(mRalnovioApp.getDrawableImage("standard_logo"));
				
				//For the messages icon
				((ImageView) v.findViewById(R.id.list_item_messages_icon)).setImageDrawable(mRalnovioApp.getDrawable("menu_envelope"));
				TextView tvMessagesBadge = ((TextView) v.findViewById(R.id.tv_messages_badge));
				// The badge is styled and shown only for a positive count; zero hides it with GONE
				// so it takes no space.
				if(fi.getNumUnreadMessages() > 0) {
					mRalnovioApp.styleMessagesBadge(tvMessagesBadge);
					tvMessagesBadge.setText(String.valueOf(fi.getNumUnreadMessages()));
					tvMessagesBadge.setVisibility(View.VISIBLE);
				}
				else
					tvMessagesBadge.setVisibility(View.GONE);
			}
			else if(i instanceof SuggestionItem) {
				SuggestionItem si = (SuggestionItem) i;
				v = mLayoutInflater.inflate(R.layout.slidingmenu_searchitem, null);
		           
				((TextView) v.findViewById(R.id.list_item_entry_title)).setText(si.getTitle());
				((TextView) v.findViewById(R.id.list_item_entry_title)).setTextColor(mRalnovioApp.getColor("menu_item_text"));
				
				// Parity is inverted relative to favorites: here position 0 gives 0 % 2 == 0 and
				// so the uneven colors.
				if(position % 2 == 0)
					v.findViewById(R.id.logo_container).setBackgroundColor(mRalnovioApp.getColor("menu_uneven_thumb"));
				else
					v.findViewById(R.id.logo_container).setBackgroundColor(mRalnovioApp.getColor("menu_even_thumb"));
				
				//alternate background color between even and uneven
				if(position % 2 == 0)
					v.setBackgroundDrawable(uneven);
				else
					v.setBackgroundDrawable(even);
				
				ImageView logo = (ImageView) v.findViewById(R.id.logo);	
				final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
				// Null display options leave the loader's defaults in effect.
				imageLoader.displayImage(si.getLogo(), logo, null, new SimpleImageLoadingListener() {	
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// A placeholder is shown only for a positive resource id; otherwise the
						// image is cleared while loading.
						if(dummyImageId > 0)
							((ImageView) view).setImageResource(dummyImageId);
						else
							((ImageView) view).setImageBitmap(null);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {	
						// Retries once with no listener, so a second failure starts no further
						// retry.
						imageLoader.displayImage(imageUri, (ImageView) view);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {		
					}
				});
			}
			else {
		       
				// Every item that is neither a favorite nor a suggestion is cast to SectionItem,
				// so any other Item subtype throws ClassCastException here.
				SectionItem si = (SectionItem) i;
				v = mLayoutInflater.inflate(R.layout.slidingmenu_header, null);
	           
				// Header rows get no click or long-click handling and use a solid header color
				// instead of a state list, so they show no highlight.
				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);	
				v.setBackgroundColor(mRalnovioApp.getColor("menu_header"));
				
				Typeface titleFont = mRalnovioApp.getTitleFont();
				(( TextView) v.findViewById(R.id.list_item_entry_title)).setTypeface(titleFont);
				
				((TextView) v.findViewById(R.id.list_item_entry_title)).setText(si.getTitle().toUpperCase());
				((TextView) v.findViewById(R.id.list_item_entry_title)).setTextColor(mRalnovioApp.getColor("menu_header_title"));
			}
		}
	           
		// Either a freshly inflated row or, for a null item, the untouched convertView.
		return v;
	 }
}
