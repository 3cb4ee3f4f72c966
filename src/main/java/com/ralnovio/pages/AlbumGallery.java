/*
 * Shows a grid of photo thumbnails for one album, requested through HttpRequestServiceHelper from
 * the source picked by type: "facebook", "picasa", or "flickr"/"ralnovio". Responses are filtered
 * by their albumId extra, and addItems parses each source's JSON into two parallel lists at the
 * same index: thumbnail URLs (mItems, the adapter's data) and full-size URLs (bigitems). Tapping a
 * cell starts AlbumPager with the full-size list and the tapped position. The grid uses 8 columns
 * in landscape and 4 in portrait, recomputed on configuration change, and each cell's height comes
 * from the screen width and column count.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A grid of album thumbnails loaded from Facebook, Picasa, or the system source (flickr/ralnovio).
 * Tapping a thumbnail opens AlbumPager on the full-size list.
 */
public class AlbumGallery extends HttpAdapterViewFragment {
	/**
	 * These three are restored from saved state when it holds "type", and otherwise come from the
	 * arguments.
	 */
	private String mAlbumId;
	private String type;
	private String username;
	/**
	 * Full-size URLs, index-aligned with mItems; recreated empty in every onCreateView.
	 */
	private ArrayList<String> bigitems;
	
	private ImageAdapter mAdapter;
	private ArrayList<String> mItems;
	/**
	 * Default until calcAndSetNumColumns sets 8 or 4.
	 */
	private int mNumColumns = 4;
	
	/**
	 * Last cell height, recomputed in every getView call.
	 */
	int mGridItemHeight;
	
	@Override
	protected int getLayoutId() {
		return R.layout.albumgallery;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_ALBUM_PHOTOS";
	}

	@Override
	protected ImageAdapter getAdapter() {
		// Created lazily over the same list getItems returns, so items added to mItems appear in
		// the grid once the adapter is notified.
		if (mAdapter == null) {
			mAdapter = new ImageAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<String> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<String>();
		}
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems) {
		// Appends to mItems directly, so getItems must already have created the list, which
		// happens when getAdapter runs. A type matching none of the branches adds nothing.
		JSONObject jsonobject;
		JSONArray jsonarray;
	    
		try
		{
	    	if(type.equals("facebook")){
	    		jsonarray = jsonItems.getJSONArray("data");
	    		for (int i = 0; i < jsonarray.length(); i++)
	    		{
	    			jsonobject = jsonarray.getJSONObject(i);
					mItems.add(jsonobject.getString("picture"));
					bigitems.add(jsonobject.getString("source"));
	    		}
	    	} else if(type.equals("picasa")){
	    		JSONObject entry;
	    		jsonobject = jsonItems.getJSONObject("feed");
	    		jsonarray = jsonobject.getJSONArray("entry");
	    		for (int i = 0; i < jsonarray.length(); i++){
	    			entry = (JSONObject) jsonarray.get(i);
	    			JSONObject mediaGroup = entry.getJSONObject("media$group");
	    			JSONArray thumbnails = mediaGroup.getJSONArray("media$thumbnail");
	    			// Only the first thumbnail and the first media$content entry of each Picasa
	    			// entry are used.
	    			String url = ((JSONObject) thumbnails.get(0)).getString("url");
					mItems.add(url);
	    			JSONArray contents = mediaGroup.getJSONArray("media$content");
					JSONObject bigitem = (JSONObject) contents.get(0);
					bigitems.add(bigitem.getString("url"));
	    		}
	    	} else if(type.equals("flickr") || type.equals("ralnovio")){
	    		jsonarray = jsonItems.getJSONArray("images");
	    		for (int i = 0; i < jsonarray.length(); i++){
	    			jsonobject = jsonarray.getJSONObject(i);
					mItems.add(jsonobject.getString("thumb"));
					bigitems.add(jsonobject.getString("image"));
	    		}
	    	}
		} 
		catch (JSONException e)
		{
			// A JSONException stops parsing at the failing entry; items added before it stay in
			// the lists.
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State is written only when type is set; onCreateView uses the presence of "type" to
		// choose between the saved state and the arguments.
		if (type != null) {
			outState.putString("albumId", mAlbumId);
			outState.putString("username", username);
			outState.putString("type", type);
		}
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		calcAndSetNumColumns();
		// Relies on mAdapter already existing.
		mAdapter.notifyDataSetChanged();
	}

	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void calcAndSetNumColumns() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();    
		int screenWidth;
		int screenHeight;
		
		// Before HONEYCOMB_MR2 Display.getSize is unavailable, so the deprecated
		// getWidth/getHeight are used instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenWidth = display.getWidth(); 
			screenHeight = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		
		// Width greater than height counts as landscape; a square screen gets 4 columns.
		if (screenWidth > screenHeight) {
			mNumColumns = 8;
		} else {
			mNumColumns = 4;
		}
		
		((GridView) getAdapterView()).setNumColumns(mNumColumns);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
			mAlbumId = savedInstanceState.getString("albumId");
			username = savedInstanceState.getString("username");
			type = savedInstanceState.getString("type");
		} else {
			mAlbumId = getArguments() != null ? getArguments().getString("albumid") : "";
			username = getArguments() != null ? getArguments().getString("username") : "";
			type = getArguments() != null ? getArguments().getString("type") : "";
		}
		// Reset before the base view is built so a recreated view never holds full-size URLs from
		// an earlier load.
		bigitems = new ArrayList<String>();
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((GridView) getAdapterView()).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		((GridView) getAdapterView()).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		((GridView) getAdapterView()).setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		view.findViewById(R.id.gridview_holder).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		// Called after super.onCreateView, because it casts and configures the adapter view the
		// base class provides.
		calcAndSetNumColumns();
		return view;
	}

	/**
	 * Registers this fragment with the host activity, which must implement SubTabFragmentHandler;
	 * onPause clears the registration again.
	 */
	@Override
	public void onResume() {
		((SubTabFragmentHandler) getActivity()).setSubTabFragment(this);

		super.onResume();
	}
	
	@Override
	public void onPause() {
		((SubTabFragmentHandler) getActivity()).setSubTabFragment(null);

		super.onPause();
	}

	@Override
	public void loadData() {
		startSpinner();
		// For an unrecognised type the spinner starts but no request is sent.
		if (type.equals("facebook")){
			HttpRequestServiceHelper.getFacebookAlbumPhotos(getRalnovioApp(), getSubAppCode(), getPageId(), mAlbumId);
		}
		else if (type.equals("picasa")) {
			HttpRequestServiceHelper.getPicasaAlbumPhotos(getRalnovioApp(), getSubAppCode(), getPageId(), username,mAlbumId);
		} else if (type.equals("flickr") || type.equals("ralnovio")) {
			HttpRequestServiceHelper.getSystemAlbumPhotos(getRalnovioApp(), getSubAppCode(), getPageId(), mAlbumId);
		}
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		Log.i("albumgallery","succes!");
		Log.i("albumgallery",intent.getStringExtra("albumId") + " == " + mAlbumId);
		// Only responses whose albumId extra matches this album reach the base handling, so
		// results from requests for another album are ignored.
		if (intent.getStringExtra("albumId").equals(mAlbumId)) {
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		if (intent.getStringExtra("albumId").equals(mAlbumId)) {
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);			
		}
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.albumgallery_error;
	}
	
	private class ImageAdapter extends ArrayAdapter<String> {
		LayoutInflater mInflater;
		Context context;
		

		public ImageAdapter(Context context, ArrayList<String> items) {
			super(context, R.layout.albumgalleryitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// The holder is created once per inflated cell and recovered from the tag on recycled
			// cells, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = (FrameLayout) mInflater.inflate(R.layout.albumgalleryitem, parent, false);
				holder = new ViewHolder();
				holder.ivGridItem = (ImageView) convertView.findViewById(R.id.image);
				holder.pbSpinner = (ProgressBar) convertView.findViewById(R.id.loading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenwidth = display.getWidth();
			
			int padding = 20;
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
			
			// Screen width split across the columns, minus each column's share of 20dp. At 1080px,
			// 4 columns and density 3: px is 60, so 1080/4 = 270, round(60/4) = 15, giving 255.
			mGridItemHeight = (screenwidth / mNumColumns) - Math.round(px / mNumColumns);
			convertView.getLayoutParams().height = mGridItemHeight;
			
			// A placeholder id greater than 0 is shown while loading; otherwise the image is
			// cleared.
			final int dummyImageId = ((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image");
			getRalnovioApp().getImageLoader().displayImage(mItems.get(position), holder.ivGridItem, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0) {
						holder.ivGridItem.setImageResource(dummyImageId);
					} else {
						holder.ivGridItem.setImageBitmap(null);
					}
					holder.pbSpinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.pbSpinner.setVisibility(View.GONE);
					holder.ivGridItem.setImageResource(android.R.drawable.ic_delete);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.pbSpinner.setVisibility(View.GONE);
				}
			});
			
			// Set on every bind so the captured position matches the current row. bigitems is read
			// at click time, so it holds every URL loaded by then.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, AlbumPager.class);
					i.putExtra("items", bigitems);
					i.putExtra("position", position);
					startActivity(i);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			ImageView ivGridItem;
			ProgressBar pbSpinner;
		}
	}
}
