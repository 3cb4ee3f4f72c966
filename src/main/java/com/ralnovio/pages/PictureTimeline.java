/*
 * Shows a picture timeline: a vertical list of posts, each with a name, date, optional description
 * and a horizontal strip of thumbnails. getRequestAction names the request, and addItems parses a
 * JSON reply into posts. It appends them to the list that getItems creates lazily and that
 * getAdapter wraps in ItemListAdapter. Each row gets its own TwListAdapter over its post's images,
 * sized from the screen height measured in onCreate. Tapping a thumbnail opens the post's images
 * in PicturetimelinePager, and the upload icon opens PictureTimelinePicker.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.PictureTimelineItem;
import com.ralnovio.models.PictureTimelineItemImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

public class PictureTimeline extends HttpAdapterViewFragment {
	/**
	 * Shared by addItems, the row adapter and the click listeners, which look posts up by row
	 * position.
	 */
	private ArrayList<PictureTimelineItem> mItems;
	private ItemListAdapter mAdapter;
    private int screenHeight;
    private int screenWidth;
	
	@Override
	protected int getLayoutId() {
		return R.layout.picturetimeline;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_PICTURE_TIMELINE";
	}
	
	@Override
	protected ItemListAdapter getAdapter() {
		// Created once, over the same list that addItems appends to, so new posts reach the list
		// through this adapter.
		if (mAdapter == null) {
			mAdapter = new ItemListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<PictureTimelineItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<PictureTimelineItem>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				
				JSONArray jsonImages = tmp.getJSONArray("images");
				ArrayList<PictureTimelineItemImage> timelineimages = new ArrayList<PictureTimelineItemImage>();
				for (int j = 0; j < jsonImages.length(); j++) {
					JSONObject image = jsonImages.getJSONObject(j);
					PictureTimelineItemImage ptimage = new PictureTimelineItemImage(
							image.getString("large"),
							image.getString("thumb"),
							image.getDouble("ratio"));
					timelineimages.add(ptimage);
				}
				
				mItems.add(new PictureTimelineItem(
						tmp.getInt("id"),
						timelineimages,
						tmp.getString("description"),
						tmp.getInt("date"),
						tmp.getString("name")
						));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = new DisplayMetrics();
        // Pixel size of the default display, read once. screenHeight sets the height of every
        // thumbnail strip and thumbnail.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ImageView upload = (ImageView)view.findViewById(R.id.upload);
		upload.setImageDrawable(getRalnovioApp().getDrawable("imgupload"));
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent chooserIntent = new Intent(getActivity(), PictureTimelinePicker.class);
				startActivity(chooserIntent);
			}
		});
		
		ListView adapterView = (ListView) getAdapterView();
		return view;
    }
	
	@Override
	protected int getErrorMessageId() {
		return R.string.news_get_error;
	}
	
	private class ItemListAdapter extends ArrayAdapter<PictureTimelineItem> {
		LayoutInflater mInflater;
		ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		private Context context;
		
		public ItemListAdapter(Context context, ArrayList<PictureTimelineItem> items) {
			super(context, R.layout.picturetimelineitem, items);
			this.context = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int vlistposition;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.picturetimelineitem, parent, false);
				
				holder = new ViewHolder();
				holder.tvDescription = (TextView)convertView.findViewById(R.id.description);
				// Text colors are set only when a row is first inflated, since they do not depend
				// on the post.
				holder.tvDescription.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				holder.tvDate = (TextView)convertView.findViewById(R.id.date);
				holder.tvDate.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				holder.tvName = (TextView)convertView.findViewById(R.id.number);
				holder.tvName.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				holder.twImages = (TwoWayView)convertView.findViewById(R.id.twview);

				// Set twowayview height to quarter of the screen
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.twImages.getLayoutParams();
				// For example, on a 1920-pixel-tall screen the strip is 480 pixels high. Integer
				// division drops any remainder.
				params.height = screenHeight / 4;
				holder.twImages.setLayoutParams(params);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Reset background after recycle
			convertView.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
			
			int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			
			// Set text info
			if (getItem(position).getDescription().equals("")) {
				holder.tvDescription.setVisibility(View.GONE);
			} else {
				holder.tvDescription.setVisibility(View.VISIBLE);
				holder.tvDescription.setText(getItem(position).getDescription());
			}
            
			Calendar date = Calendar.getInstance();
			// 1000L keeps the conversion in long arithmetic: 1,500,000,000 seconds becomes
			// 1,500,000,000,000 ms without wrapping at the int limit.
			date.setTimeInMillis(getItem(position).getTimestamp() * 1000L);
			String mDate = DateUtils.formatDateTime(context, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
			holder.tvDate.setText(mDate);
			holder.tvName.setText(getItem(position).getName());
			
			// Final copy of this row's position for the click listener. The strip adapter and the
			// listener are both replaced on each bind, so a recycled row opens the post it now
			// shows. The pager receives the post id and its full image list, not the position of
			// the tapped image.
			vlistposition = position;
			holder.twImages.setAdapter(new TwListAdapter(context, getItem(position).getImages()));
			
			holder.twImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getRalnovioApp(), PicturetimelinePager.class);
					intent.putExtra("id",  mItems.get(vlistposition).getId());
					intent.putExtra("images",  mItems.get(vlistposition).getImages());
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	}
	
	private class ViewHolder {
		TextView tvDate;
		TextView tvName;
		TextView tvDescription;
		TwoWayView twImages;
	}
	
	/**
	 * Supplies one thumbnail per image of a post. Views are recycled, but their children are
	 * looked up and resized on every call.
	 */
	private class TwListAdapter extends ArrayAdapter<PictureTimelineItemImage> {
		private Context context;
		LayoutInflater mInflater;
		ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		private ArrayList<PictureTimelineItemImage> images;
		
		public TwListAdapter(Context context, ArrayList<PictureTimelineItemImage> items) {
			super(context, R.layout.picturetimelineimage, items);
			this.context = context;
			this.images = items;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.picturetimelineimage, parent, false);
			}
			
			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			
			final ProgressBar spinner = (ProgressBar)convertView.findViewById(R.id.spinner);
			final ImageView image = (ImageView)convertView.findViewById(R.id.image);
			RelativeLayout imgcontainer = (RelativeLayout) convertView.findViewById(R.id.imgcontainer);
			
			// Set the height of the container to a quarter of the screen
			TwoWayView.LayoutParams params = (TwoWayView.LayoutParams) imgcontainer.getLayoutParams();
			// Height is a quarter of the screen and width scales by the image ratio. With 1920
			// pixels and ratio 1.5, 480 × 1.5 gives 720 pixels wide, truncated by the int cast.
			// Container and image get the same size so the image fills its slot.
			params.height = screenHeight/4;
			// Width follows the image ratio
			params.width = (int) (screenHeight/4 * images.get(position).getRatio());
			imgcontainer.setLayoutParams(params);

			// Image itself must get height/width also
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
			imageParams.height = screenHeight/4;
			imageParams.width = (int) (screenHeight/4 * images.get(position).getRatio());
			image.setLayoutParams(imageParams);
			
			
			image.requestLayout();
			
			// Loads the thumb URL, not the large one.
			imageLoader.displayImage(images.get(position).getThumb(), image, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// A positive resource id serves as the placeholder while loading; otherwise
					// the image is cleared, so a recycled view doesn't keep showing its previous
					// picture.
					if (dummyImageId > 0) {
						((ImageView)view).setImageResource(dummyImageId);
					} else {
						((ImageView)view).setImageBitmap(null);
					}
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// On failure, the same URI is requested once more through the two-argument
					// call, with no listener.
					imageLoader.displayImage(imageUri, (ImageView)view); // Try again
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
			
			return convertView;
		}
	}
}
