/*
 * Contract for a URL-keyed bitmap store: check for, store, load, clear all, or drop one entry.
 */
package com.ralnovio.imagemanager;

import android.graphics.Bitmap;

public interface BitmapCache {
	public boolean exists(String url);
	public void storeData(String url, Object o);
	public Bitmap loadData(String url);
	public void clear();
	public void invalidate(String url);
}
