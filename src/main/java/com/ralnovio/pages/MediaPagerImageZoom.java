/*
 * Full-screen activity that loads the image URL passed as the "imageurl" extra into a pinch-zoom
 * view, showing the placeholder while it loads.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralnovio.GlobalActivity;
import com.ralnovio.RalnovioApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MediaPagerImageZoom extends GlobalActivity
{
	private Context context;

	
	@Override
   public void onCreate(Bundle savedInstanceState)
   {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediapagerimagezoom);

		this.context = this;
		
		Bundle extras = getIntent().getExtras();
		// Without extras nothing is loaded, and the view keeps what the layout gives it.
		if (extras != null)
		{
  	    	String imgurl        = extras.getString("imageurl");
  	    	ImageLoader imageLoader = ((RalnovioApplication)context.getApplicationContext()).getImageLoader();
  	    	final int dummyImageId  = ((RalnovioApplication)context.getApplicationContext()).getDrawableImage("dummy_image");
  	    	
  	    	// The cast requires R.id.image in this layout to be an ImageViewTouch.
  	    	imageLoader.displayImage(imgurl, (ImageViewTouch) findViewById(R.id.image), null, new SimpleImageLoadingListener()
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
					// On failure the same URL is requested once more without a listener, so a
					// second failure is not retried.
					imageLoader.displayImage(imageUri, ((ImageView)view));
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
				}
			});
  	    }
   }
}
