package com.ralnovio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap used as the background of a whole view: it is scaled to cover the view's bounds with
 * its aspect ratio kept, centred, and whatever sticks out is cut off. Without a bitmap nothing is
 * drawn.
 */
public class BackgroundBitmapDrawable extends BitmapDrawable {

	private final Rect mSource = new Rect();

	public BackgroundBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		Rect bounds = getBounds();
		if (bitmap == null || bitmap.isRecycled() || bounds.isEmpty()) {
			return;
		}

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Take the largest part of the bitmap with the aspect ratio of the bounds, centred.
		if ((long) bitmapWidth * bounds.height() > (long) bitmapHeight * bounds.width()) {
			int width = (int) ((long) bitmapHeight * bounds.width() / bounds.height());
			int left = (bitmapWidth - width) / 2;
			mSource.set(left, 0, left + width, bitmapHeight);
		} else {
			int height = (int) ((long) bitmapWidth * bounds.height() / bounds.width());
			int top = (bitmapHeight - height) / 2;
			mSource.set(0, top, bitmapWidth, top + height);
		}

		canvas.drawBitmap(bitmap, mSource, bounds, getPaint());
	}

	/**
	 * The background follows the view's size, so it asks for none of its own.
	 */
	@Override
	public int getIntrinsicWidth() {
		return -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return -1;
	}
}
