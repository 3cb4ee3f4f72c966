package com.ralnovio.pages;

import android.os.Bundle;

import com.ralnovio.GlobalActivity;

import fresh.mavie.R;

import java.util.ArrayList;

/**
 * The full-size images of an album (extra "items", a list of image URLs), swipeable and
 * zoomable, opened at the tapped image (extra "position").
 */
public class AlbumPager extends GlobalActivity {

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepager);

		// put as a Serializable by AlbumGallery
		ArrayList<String> items = (ArrayList<String>) getIntent().getSerializableExtra("items");
		// A missing extra gives an empty pager with a blank counter instead of a crash.
		if (items == null) {
			items = new ArrayList<String>();
		}
		// showIn clamps the position, so an out-of-range extra opens the nearest image.
		new ImagePagerAdapter(this, items).showIn(this, getIntent().getIntExtra("position", 0));
	}
}
