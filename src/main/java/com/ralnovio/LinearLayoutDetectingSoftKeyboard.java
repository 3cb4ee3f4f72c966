package com.ralnovio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells a listener when the soft keyboard opens or closes. The window resizes
 * when the keyboard comes up, so a drop of the layout's height by more than a quarter of the
 * screen height means the keyboard is shown, and a rise by as much that it is hidden again.
 */
public class LinearLayoutDetectingSoftKeyboard extends LinearLayout {

	public interface SoftKeyboardListener {
		void onSoftKeyboardShown(boolean isShowing);
	}

	private SoftKeyboardListener mListener;
	private boolean mKeyboardShowing = false;

	public LinearLayoutDetectingSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSoftKeyboardListener(SoftKeyboardListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) and width changes such as a rotation say nothing about
		// the keyboard.
		if (oldh == 0 || w != oldw) {
			return;
		}
		int threshold = getResources().getDisplayMetrics().heightPixels / 4;
		if (oldh - h > threshold) {
			notifyListener(true);
		} else if (h - oldh > threshold) {
			notifyListener(false);
		}
	}

	private void notifyListener(boolean showing) {
		if (showing == mKeyboardShowing) {
			return;
		}
		mKeyboardShowing = showing;
		if (mListener != null) {
			mListener.onSoftKeyboardShown(showing);
		}
	}
}
