/*
 * Turns a list of image URLs into ViewPager pages. showIn attaches the adapter to an activity's
 * pager and counter, then instantiateItem inflates one page per position, starts the asynchronous
 * load with placeholder and spinner, and wires the optional tap callback. The listener must be set
 * before pages are built, because each page reads mClickListener only at creation. The inflated
 * page view itself serves as the page key in destroyItem and isViewFromObject.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

import java.util.List;

/**
 * Pages of full-size images for the album, magazine and picture timeline pagers: each page
 * loads its URL into a zoomable image with a spinner while loading; a tap on a page is passed
 * to the optional listener with the page's URL.
 */
class ImagePagerAdapter extends PagerAdapter {

	interface OnImageClickListener {
		void onImageClick(String imageUrl);
	}

	private final Context mContext;
	private final List<String> mUrls;
	private final ImageLoader mImageLoader;
	/**
	 * Placeholder resource shown while loading; it is used only when greater than 0.
	 */
	private final int mDummyImageId;
	private OnImageClickListener mClickListener;

	ImagePagerAdapter(Context context, List<String> urls) {
		mContext = context;
		mUrls = urls;
		RalnovioApplication app = (RalnovioApplication) context.getApplicationContext();
		mImageLoader = app.getImageLoader();
		mDummyImageId = app.getDrawableImage("dummy_image");
	}

	void setOnImageClickListener(OnImageClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Shows the pages in the activity's layout imagepager, opened at start, with a "n / total"
	 * counter that follows the swipes.
	 */
	void showIn(Activity activity, int start) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		final TextView counter = (TextView) activity.findViewById(R.id.pager_counter);
		pager.setAdapter(this);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				counter.setText((position + 1) + " / " + getCount());
			}
		});
		// Clamps the start page into range: with 5 images a start of 7 gives page 4 and -2 gives
		// 0; with no images min gives -1 and max lifts it to 0.
		int position = Math.max(0, Math.min(start, getCount() - 1));
		pager.setCurrentItem(position);
		// Set directly so the counter is right even when no page change is reported, as when the
		// start is already page 0; an empty list shows nothing instead of "1 / 0".
		counter.setText(getCount() == 0 ? "" : (position + 1) + " / " + getCount());
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(mContext).inflate(R.layout.imagepageritem, container, false);
		final ImageView image = (ImageView) page.findViewById(R.id.image);
		final ProgressBar spinner = (ProgressBar) page.findViewById(R.id.loading);
		final String url = mUrls.get(position);
		if (mClickListener != null) {
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mClickListener.onImageClick(url);
				}
			});
		}
		mImageLoader.displayImage(url, image, null, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (mDummyImageId > 0) {
					image.setImageResource(mDummyImageId);
				}
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				spinner.setVisibility(View.GONE);
				// A failed load replaces the placeholder with the system delete icon as a visible
				// error mark.
				image.setImageResource(android.R.drawable.ic_delete);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
			}
		});
		((ViewPager) container).addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
