package com.ralnovio.pages;

import android.content.Intent;
import android.os.Bundle;

import com.ralnovio.GlobalActivity;

import fresh.mavie.R;

import java.util.ArrayList;

/**
 * The pages of one magazine (extra "images", page image URLs; empty slots are skipped),
 * swipeable from the first; a tap on a page opens it in MagazinePagerZoom.
 */
public class MagazinePager extends GlobalActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepager);

		ArrayList<String> pages = new ArrayList<String>();
		String[] images = getIntent().getStringArrayExtra("images");
		if (images != null) {
			for (String image : images) {
				// Null slots are dropped before paging, so the page numbers and the counter count
				// only real images.
				if (image != null) {
					pages.add(image);
				}
			}
		}
		ImagePagerAdapter adapter = new ImagePagerAdapter(this, pages);
		adapter.setOnImageClickListener(new ImagePagerAdapter.OnImageClickListener() {
			@Override
			public void onImageClick(String imageUrl) {
				Intent intent = new Intent(MagazinePager.this, MagazinePagerZoom.class);
				intent.putExtra("imageurl", imageUrl);
				startActivity(intent);
			}
		});
		// Always opens at the first page; a missing "images" extra gives an empty pager.
		adapter.showIn(this, 0);
	}
}
