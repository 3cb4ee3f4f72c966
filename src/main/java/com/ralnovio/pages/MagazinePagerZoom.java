/*
 * Shows one image, named by the "imageurl" intent extra, in a zoomable view with a spinner while
 * it loads. onCreate initialises the shared ImageLoader, builds display options and starts the
 * load. The listener hides the spinner on completion or failure, and on failure it also shows a
 * toast and a delete icon. onSaveInstanceState only records that state was saved, and onDestroy
 * stops the loader only when that flag is unset.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnovio.GlobalActivity;
import com.ralnovio.RalnovioApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import fresh.mavie.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MagazinePagerZoom extends GlobalActivity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private boolean instanceStateSaved;
	
	private Context context;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.magazinepagerzoom);

        // Initialises the process-wide ImageLoader singleton with a default configuration before
        // any displayImage call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    	// Options give a placeholder for an empty URI, clear the view before loading, cache on
    	// disc, use power-of-two down-sampling and RGB_565 bitmaps, and fade in over 300 ms.
    	options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(((RalnovioApplication) getApplicationContext()).getDrawableImage("dummy_image"))
		.resetViewBeforeLoading()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
    	
    	context = this;
    	
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded, and the layout stays as inflated.
        if (extras != null) {
	        final String imgurl = extras.getString("imageurl");
	        
	        final ImageView imageView = (ImageView) findViewById(R.id.image);
	        ((ImageViewTouch) imageView).setMinZoom(1.5f);
			// The layout's image view must be an ImageViewTouch for the cast above, with its
			// minimum zoom set to 1.5.
			final ProgressBar spinner = (ProgressBar) findViewById(R.id.loading);
			imageLoader.displayImage(imgurl, imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					// Each failure type maps to a short toast text; any type not listed falls to
					// "Error".
					switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Decoding error";
							break;
						case NETWORK_DENIED:
							message = "Network denied Error";
							break;
						case OUT_OF_MEMORY:
							message = "Input/Output error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
						default:
							message = "Error";
							break;
					}
					Toast.makeText(MagazinePagerZoom.this, message, Toast.LENGTH_SHORT).show();

					spinner.setVisibility(View.GONE);
					imageView.setImageResource(android.R.drawable.ic_delete);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
        }
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		instanceStateSaved = true;
	}
    
    @Override
	protected void onDestroy() {
		// When state was saved before destruction the loader is left running; otherwise pending
		// loads are stopped.
		if (!instanceStateSaved) {
			imageLoader.stop();
		}
		super.onDestroy();
	}
}
