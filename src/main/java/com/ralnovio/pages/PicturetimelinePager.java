/*
 * Maps the post's image models to their large-image URLs in order and hands them to
 * ImagePagerAdapter, starting at the first page; a missing extra gives an empty pager.
 */
package com.ralnovio.pages;

import android.os.Bundle;

import com.ralnovio.GlobalActivity;
import com.ralnovio.models.PictureTimelineItemImage;

import fresh.mavie.R;

import java.util.ArrayList;

/**
 * The large images of one picture timeline post (extra "images"), swipeable and zoomable,
 * from the first.
 */
public class PicturetimelinePager extends GlobalActivity {

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepager);

		ArrayList<String> urls = new ArrayList<String>();
		// Read as a Serializable list; the unchecked cast expects each element to be a
		// PictureTimelineItemImage.
		ArrayList<PictureTimelineItemImage> images = (ArrayList<PictureTimelineItemImage>) getIntent().getSerializableExtra("images");
		if (images != null) {
			for (PictureTimelineItemImage image : images) {
				urls.add(image.getLargeImage());
			}
		}
		new ImagePagerAdapter(this, urls).showIn(this, 0);
	}
}
