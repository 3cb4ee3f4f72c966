// Stand-in for Alessandro Crugnola's ImageViewTouch (it.sephiroth.android.library.imagezoom):
// the served versions lack setMinZoom(float). Only what the app calls: an ImageView for XML
// layouts whose image is fitted to the view and can be zoomed by pinching (between the minimum
// zoom and four times it), panned by dragging and reset by a double tap; a single tap is a click.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
	private float mMinZoom = 1f;
	private float mZoom = 1f;
	private float mPanX;
	private float mPanY;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(mZoom * detector.getScaleFactor());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mPanX -= distanceX;
				mPanY -= distanceY;
				updateMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				mPanX = 0;
				mPanY = 0;
				setZoom(mZoom > mMinZoom ? mMinZoom : mMinZoom * 2);
				return true;
			}
		});
	}

	/**
	 * The smallest zoom, as a factor of the fitted image; the current zoom is raised to it.
	 */
	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
		setZoom(mZoom);
	}

	private void setZoom(float zoom) {
		mZoom = Math.max(mMinZoom, Math.min(zoom, mMinZoom * 4));
		updateMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mPanX = 0;
		mPanY = 0;
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** Fits the image into the view, zooms it about the centre and keeps the pan inside it. */
	private void updateMatrix() {
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		m.postScale(mZoom, mZoom, vw / 2f, vh / 2f);
		RectF shown = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(shown);
		float maxX = Math.max(0, (shown.width() - vw) / 2);
		float maxY = Math.max(0, (shown.height() - vh) / 2);
		mPanX = Math.max(-maxX, Math.min(mPanX, maxX));
		mPanY = Math.max(-maxY, Math.min(mPanY, maxY));
		m.postTranslate(mPanX, mPanY);
		setImageMatrix(m);
	}
}
