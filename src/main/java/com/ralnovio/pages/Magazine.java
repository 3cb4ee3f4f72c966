/*
 * Lists magazine issues fetched by HttpAdapterViewFragment with the ACTION_GET_MAGAZINE request
 * and opens MagazinePager for a tapped issue. addItems parses the JSON response into MagazineItem
 * objects appended to mItems, which is the same list the lazily built MagazineListAdapter
 * displays. Each row shows the issue title and its first thumbnail. It also gets a state-dependent
 * background whose colours, alpha and corner radius come from the app's content style map. The
 * click handler subtracts one from the list position before indexing mItems.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.MagazineItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Magazine extends HttpAdapterViewFragment {
	
	private MagazineListAdapter mAdapter;
	private ArrayList<MagazineItem> mItems;
	
	@Override
	protected int getLayoutId() {
		return R.layout.magazine;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MAGAZINE";
	}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.magazine_get_error;
	}

	/**
	 * Return the list adapter used for the ListView
     * Automatically initiate the adapter if it is null
	 */
	@Override
	protected MagazineListAdapter getAdapter() {
		// Created on first request around getItems(), so the adapter and addItems work on one
		// shared list.
		if (mAdapter == null) {
            mAdapter = new MagazineListAdapter(getActivity(), getItems());
        }

		return mAdapter;
	}

    @Override
    protected ArrayList<MagazineItem> getItems() {
        // Created lazily, so every caller, the adapter included, receives the same list instance.
        if (mItems == null) {
            mItems = new ArrayList<MagazineItem>();
        }

        return mItems;
    }

    /**
     * Add items to the adapter (mItems).
     *
     * In this case for the Magazine, we have to parse the JSONObject to MagazineItems
     */
    @Override
    protected void addItems(JSONObject jsonItems) {
        try {
            // Expects an "items" array of objects with id, title, numberofpages, images and
            // thumbs. A JSONException stops parsing at that point, and items appended before it
            // stay in the list.
            JSONArray jsonarray = jsonItems.getJSONArray("items");
            for (int i=0;i<jsonarray.length();i++) {
                JSONObject tmp = jsonarray.getJSONObject(i);
                // Both arrays are sized by numberofpages, not by the JSON arrays; with
                // numberofpages 3 and two image URLs, images[2] stays null.
                String[] images = new String[tmp.getInt("numberofpages")];
                String[] thumbs = new String[tmp.getInt("numberofpages")];

                JSONArray imgarray = tmp.getJSONArray("images");
                for (int j=0;j<imgarray.length();j++) {
                    images[j] = imgarray.getString(j);
                }

                JSONArray thumbarray = tmp.getJSONArray("thumbs");
                for (int j=0;j<thumbarray.length();j++) {
                    thumbs[j] = thumbarray.getString(j);
                }

                mItems.add(new MagazineItem(tmp.getInt("id"),
                                            tmp.getString("title"),
                                            images, thumbs)
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set in onCreate so it is in place before super.onCreateView builds the adapter view.
        setHeaderFooterHack(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ListView) getAdapterView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // List positions run one ahead of mItems indexes, so position 1 opens
                // mItems.get(0); the issue id and page image URLs go to MagazinePager as extras.
                int i = position - 1;
                Intent intent = new Intent(getRalnovioApp(), MagazinePager.class);
                intent.putExtra("id", mItems.get(i).getId());
                intent.putExtra("images", mItems.get(i).getImages());

                startActivity(intent);
            }
        });

        return view;
	}
	
	private class MagazineListAdapter extends ArrayAdapter<MagazineItem> {
		LayoutInflater mInflater;
		Context context;
		ImageLoader imageLoader;
		
		public MagazineListAdapter(Context context, ArrayList<MagazineItem> items) {
			super(context, R.layout.newslistitem, items);
			
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = getRalnovioApp().getImageLoader();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			if (convertView == null) {
				view = mInflater.inflate(R.layout.magazineitem, parent, false);
			} else {
				view = convertView;
			}

			// Reads mItems directly rather than getItem, relying on the adapter wrapping that same
			// list; no holder is kept, so views are looked up and restyled on every call.
			MagazineItem item = mItems.get(position);

			TextView title = (TextView) view.findViewById(R.id.title);
			Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
			title.setTypeface(titleFont);
			title.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			title.setText(item.getTitle());
			
			ImageView thumb = (ImageView) view.findViewById(R.id.image);
			
			int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			// Only the first thumbnail is shown, so each item needs at least one thumbs entry. The
			// placeholder is shown while loading, and a failure re-requests the URI with default
			// options.
			imageLoader.displayImage(item.getThumbs()[0], thumb, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0)
						((ImageView) view).setImageResource(dummyImageId);
					else
						((ImageView) view).setImageBitmap(null);
					
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageLoader.displayImage(imageUri, (ImageView) view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});
			
			GradientDrawable backgroundRegular = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();

			StringBuilder sb = new StringBuilder();			
			// The style alpha is a 0–1 fraction turned into a two-digit hex prefix: 0.5 gives 127,
			// which is "7f", and 0.02 gives 5, padded to "05".
			sb.append(Integer.toHexString((int) (Float.parseFloat(getRalnovioApp().getStyleContent().get("content_background_alpha"))*255)));
	        if (sb.length() < 2) {
	            sb.insert(0, '0');
	        }
			String hex = sb.toString();

			GradientDrawable backgroundPressed;
			backgroundPressed = (GradientDrawable) backgroundRegular.getConstantState().newDrawable().mutate();
			// The hex alpha is prepended to the selected colour with its # removed, so "#FFFFFF"
			// at alpha 0.5 becomes #7fFFFFFF; the corner radius here is converted from dip to
			// pixels.
			backgroundPressed.setColor(Color.parseColor("#"+hex+getRalnovioApp().getStyleContent().get("content_background_selected").replace("#", "")));
			backgroundPressed.setCornerRadius(Utils.dipToPixels(getContext(), Integer.parseInt(getRalnovioApp().getStyleContent().get("content_corner_radius"))));
			
			final ColorDrawable newItemDraw = new ColorDrawable(0xff000000);

			// The regular background is built fresh rather than copied from the content-block
			// drawable. It uses the same alpha prefix, the content_background colour, a 1-pixel
			// content_border stroke and the corner radius as given.
			GradientDrawable mGDRegular = new GradientDrawable();
			sb = new StringBuilder();			
			sb.append(Integer.toHexString((int) (Float.parseFloat(getRalnovioApp().getStyleContent().get("content_background_alpha"))*255)));
	        if (sb.length() < 2) {
	            sb.insert(0, '0');
	        }
			hex = sb.toString();
			mGDRegular.setColor(Color.parseColor("#"+hex+getRalnovioApp().getStyleContent().get("content_background").replace("#", "")));
			mGDRegular.setStroke(1, Color.parseColor(getRalnovioApp().getStyleContent().get("content_border")));
			mGDRegular.setCornerRadius(Integer.parseInt(getRalnovioApp().getStyleContent().get("content_corner_radius")));			

			// StateListDrawable uses the first matching entry, so pressed, focused and selected
			// rows show the pressed background; the empty state set catches every other state and
			// must stay last.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed},
					backgroundPressed );
			states.addState(new int[] {android.R.attr.state_focused},
					backgroundPressed );
			states.addState(new int[] {android.R.attr.state_selected},
					backgroundPressed );
			states.addState(
					new int[] {},
					mGDRegular
					);
			view.setBackgroundDrawable(states);
			
			return view;
		}
	}
}
