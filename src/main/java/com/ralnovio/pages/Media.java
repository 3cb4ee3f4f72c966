/*
 * Shows media items as a grid of thumbnails and opens a swipeable detail pager on a tap. The HTTP
 * base fragment is given the layout, the action name, the adapter and the item list through the
 * overridden getters. addItems appends parsed JSON entries to that same list, which the lazily
 * built adapter wraps. The column count is set to 8 in landscape and 4 otherwise whenever the view
 * is created or the configuration changes, and the adapter divides by it to size each cell.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.MediaImageItem;
import com.ralnovio.models.MediaItem;
import com.ralnovio.models.MediaVideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media extends HttpAdapterViewFragment
{
	/**
	 * Starts at 4, the portrait count, and is rewritten by calcAndSetNumColumns; the adapter
	 * divides by it, so it must stay above zero.
	 */
	private 	int						mNumColumns	= 4;
	/**
	 * Recomputed on every getView call from the screen width and the current column count.
	 */
	private 	int						mGridItemHeight;
	/**
	 * One list instance shared by the adapter and by the bundle passed to MediaPager, created on
	 * the first getItems call.
	 */
	private 	ArrayList<MediaItem>	mItems;
	private 	MediaAdapter				mAdapter;


	public Media()
	{
		super();
	}


	@Override 
	protected int getLayoutId()
	{
		return R.layout.media; 
	}


	@Override
	protected String getRequestAction()
	{ 
		return "ACTION_GET_MEDIA"; 
	}


	@Override
	protected MediaAdapter getAdapter()
	{ 
		// Built once over getItems(), so entries appended later by addItems are the ones the
		// adapter shows after a data-set change notice.
		if (mAdapter == null)
		{
			mAdapter = new MediaAdapter(getActivity(), getItems()); 
		}
		
		return mAdapter;
	}


	@Override
	protected ArrayList<MediaItem> getItems()
	{
		if (mItems == null)
		{
			mItems = new ArrayList<MediaItem>(); 		
		}

		return mItems;
	}

		
	@Override
	protected void addItems(JSONObject pJsonItems)
	{
	    	// Entries of type "video" need "video" and "rtsp" keys, and all others need "image". A
	    	// missing key or a non-int "itemid" throws JSONException and ends the loop, so the
	    	// entries read before it stay in the list and the rest are dropped. Entries are
	    	// appended and never replaced, so parsing the same reply twice lists every item twice.
	    	try
	    	{
	    	    	JSONArray jsonarray = pJsonItems.getJSONArray("items");
		
	    	    	for (int i=0; i < jsonarray.length(); ++i)
	    	    	{
	    	    	    	JSONObject tmp = jsonarray.getJSONObject(i);

	    	    	    	String type			= tmp.getString("type");
	    	    	    	String title			= tmp.getString("title");
	    	    	    	String description	= tmp.getString("description");
	    	    	    	String thumbnail		= tmp.getString("thumbnail");
	    	    	       int    id          = tmp.getInt("itemid");

	    	    	    	// Exact, case-sensitive match: "Video" or any unknown type is built as
	    	    	    	// an image item.
	    	    	    	if (type.equals("video"))
	    	    	    	{
	    	    	    		String video	= tmp.getString("video");
	    	              	String rtsp    = tmp.getString("rtsp");
	    	              	mItems.add(new MediaVideoItem(id, type, thumbnail, title, description, video, rtsp));
	    	    	    	}
	    	    	    	else
	    	    	    	{
	    	    	    		String image = tmp.getString("image");
	    	    	    		mItems.add(new MediaImageItem(id, type, thumbnail, title, description, image));
	    	    	    	}
	    	    	}
	    	  } catch(JSONException e) {e.printStackTrace();}
	}
	

	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
  
		// Recompute the columns for the new orientation, then have the grid rebuild its cells so
		// getView recalculates heights with the new count.
		calcAndSetNumColumns();
		mAdapter.notifyDataSetChanged();
		
	}

	
	@SuppressLint("NewApi")
	private void calcAndSetNumColumns()
	{
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int 	  screenWidth;
		int	  screenHeight;

		// Display.getSize exists only from API 13, so older devices use the deprecated getWidth
		// and getHeight; the NewApi suppression covers the getSize branch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		else
		{
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}

		// A square screen counts as portrait and gets 4 columns.
		if (screenWidth > screenHeight)
		{ 
			mNumColumns = 8;
		}
		else 
		{
			mNumColumns = 4;
		}

		((GridView) this.getAdapterView()).setNumColumns(mNumColumns);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		((GridView)this.getAdapterView()).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		((GridView)this.getAdapterView()).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		view.findViewById(R.id.gridview_holder).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
				                                            getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		
		// Must follow super.onCreateView, because the adapter view cast to GridView exists only
		// once the layout is inflated.
		calcAndSetNumColumns();

		return view;
	}

			
   @Override
	protected int getErrorMessageId()
	{
		return R.string.media_get_error;
	} 

	
	private class MediaAdapter extends ArrayAdapter<MediaItem>
	{
	    	Context 		 	  context; 
	    	LayoutInflater    mInflater;
	    	ImageLoader 		 imageLoader;

	     
	   	/**
	   	 * The list passed here is the fragment's own list, so the ArrayAdapter sees items added to
	   	 * it later.
	   	 */
	   	public MediaAdapter(Context pContext, ArrayList<MediaItem> items) 
	    	{
	        	super(pContext, R.layout.mediaitem, items);
	        	context = pContext;
	      	mInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  	    imageLoader = getRalnovioApp().getImageLoader();
	    	}

        
	    	@Override
	    	public View getView(final int pPosition, View pConvertView, ViewGroup pParent) 
	    	{
	    	  	FrameLayout view;

	        	// Recycled cells are reset below (placeholder, height, click listener, overlay),
	        	// so nothing from a previous position remains.
	        	if (pConvertView == null)
	        	{        
	            	view = (FrameLayout) mInflater.inflate(R.layout.mediaitem, pParent, false);
	        	}
	        	else
	        	{
	            	view = (FrameLayout) pConvertView;
	        	}

	        	ImageView iv = ((ImageView)view.findViewById(R.id.image));
	        	iv.setImageResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("dummy_image"));
	        	iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

	        	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        	int 	  screenwidth = display.getWidth();
	
	   	  	Media.this.getResources();
	        	float px		  = TypedValue.applyDimension
	        		                (TypedValue.COMPLEX_UNIT_DIP, 20, Media.this.getResources().getDisplayMetrics());

	        	// Screen width per column minus an equal share of a 20dp margin. Example: 720px
	        	// wide, density 2, 4 columns gives px = 40, so 720/4 = 180, minus round(40/4) =
	        	// 10, for a height of 170.
	        	mGridItemHeight = (screenwidth / mNumColumns) - Math.round(px / mNumColumns);
	        	view.getLayoutParams().height = mGridItemHeight;
			
        	  final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
        	  // When loading starts, the placeholder is shown if its resource id is above zero,
        	  // and otherwise the image is cleared. On failure the same URI is requested once more
        	  // without a listener.
        	  imageLoader.displayImage(this.getItem(pPosition).getThumbnail(), iv, null, new SimpleImageLoadingListener()
		    {
		         @Override
		         public void onLoadingStarted(String imageUri, View view) 
			      {
			        	if(dummyImageId>0)
				        	((ImageView)view).setImageResource(dummyImageId);
				       else
				           ((ImageView)view).setImageBitmap(null);
				     }
		    	                            
				    @Override
				    public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
				    {
					      imageLoader.displayImage(imageUri, ((ImageView)view));
				    }

				    @Override
				    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				    {
				    }        
		    });
        
         	view.setOnClickListener(new View.OnClickListener() 
		    {
		          @Override
		          public void onClick(View v)
		          {
			     	   		
		       	   	// Keys must match the ones MediaPager.onCreate reads. The index is the final
		       	   	// pPosition captured at bind time, and the listener is replaced on every bind,
		       	   	// so a recycled cell opens its current item.
		       	   	Bundle tmpArgs = new Bundle();
	       	     	tmpArgs.putSerializable("items", getItems());
	       	     	tmpArgs.putInt("position", pPosition);
	           			tmpArgs.putString("subAppCode", getSubAppCode());
	           			
	           			Fragment newFragment = Fragment.instantiate(getActivity(), MediaPager.class.getName(), tmpArgs);
							((SubTabFragmentHandler)Media.this.getActivity()).replaceFragment(newFragment, null, getFragmentTag());
		            ((SubTabFragmentHandler)Media.this.getActivity()).setBackButton();
		          }
		    });
         	
         	// Hidden with GONE for non-video items, so a recycled cell does not keep the overlay
         	// from an earlier video.
         	view.findViewById(R.id.ivVideoOverlay).setVisibility(this.getItem(pPosition).getType().equals("video")?View.VISIBLE:View.GONE);
    
         	return view;
    	}
	}
}
