/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which is not served: a view that
 * holds the screen content above a left and a right menu. showMenu/showSecondaryMenu move the
 * content aside to reveal one menu, showContent moves it back. Only the members the app calls.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_NONE = 2;

	/** Called when an open menu closes and the content shows again. */
	public interface OnCloseListener {
		public void onClose();
	}

	// what is showing: the content, the left menu or the right menu
	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	private final FrameLayout mMenuFrame;
	private final FrameLayout mSecondaryMenuFrame;
	private View mContent;
	private int mShowing = SHOWING_CONTENT;
	private int mMode = LEFT;
	private int mBehindOffset;
	private int mShadowWidth;
	private boolean mSlidingEnabled = true;
	private OnCloseListener mOnCloseListener;
	private final GradientDrawable mShadow = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x00000000, 0x66000000 });

	public SlidingMenu(Context context) {
		super(context);
		mMenuFrame = new FrameLayout(context);
		mSecondaryMenuFrame = new FrameLayout(context);
		mMenuFrame.setVisibility(View.INVISIBLE);
		mSecondaryMenuFrame.setVisibility(View.INVISIBLE);
		addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** The screen content, drawn above the menus. */
	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(content);
	}

	/** Inflates the left menu; an earlier left menu is replaced. */
	public void setMenu(int layoutResId) {
		mMenuFrame.removeAllViews();
		mMenuFrame.addView(LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, false));
	}

	/** Inflates the right menu; an earlier right menu is replaced. */
	public void setSecondaryMenu(int layoutResId) {
		mSecondaryMenuFrame.removeAllViews();
		mSecondaryMenuFrame.addView(LayoutInflater.from(getContext()).inflate(layoutResId,
				mSecondaryMenuFrame, false));
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		}
		mMode = mode;
	}

	/**
	 * Whether a swipe on the content opens a menu. This stand-in never slides by touch, which is
	 * what TOUCHMODE_NONE asks for.
	 */
	public void setTouchModeAbove(int mode) {
	}

	/**
	 * How much a menu is dimmed while it slides in. Here a menu is always fully open or closed, and
	 * a fully open menu is not dimmed.
	 */
	public void setFadeDegree(float degree) {
	}

	/** Width of the content still visible beside an open menu. */
	public void setBehindOffsetRes(int dimenResId) {
		mBehindOffset = getResources().getDimensionPixelSize(dimenResId);
		requestLayout();
	}

	/** Width of the shadow drawn along the edge of the moved content. */
	public void setShadowWidthRes(int dimenResId) {
		mShadowWidth = getResources().getDimensionPixelSize(dimenResId);
		invalidate();
	}

	/** With sliding disabled no menu opens. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
		if (!enabled) {
			showContent();
		}
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	/** Opens the left menu. */
	public void showMenu() {
		if (mSlidingEnabled && mMode != RIGHT) {
			show(SHOWING_MENU);
		}
	}

	/** Opens the right menu. */
	public void showSecondaryMenu() {
		showSecondaryMenu(true);
	}

	/** Opens the right menu; this stand-in does not animate. */
	public void showSecondaryMenu(boolean animate) {
		if (mSlidingEnabled && mMode != LEFT) {
			show(SHOWING_SECONDARY);
		}
	}

	/** Closes an open menu; the close listener is told. */
	public void showContent() {
		boolean wasOpen = mShowing != SHOWING_CONTENT;
		show(SHOWING_CONTENT);
		if (wasOpen && mOnCloseListener != null) {
			mOnCloseListener.onClose();
		}
	}

	/** True while either menu is open. */
	public boolean isMenuShowing() {
		return mShowing != SHOWING_CONTENT;
	}

	private void show(int showing) {
		mShowing = showing;
		mMenuFrame.setVisibility(showing == SHOWING_MENU ? View.VISIBLE : View.INVISIBLE);
		mSecondaryMenuFrame.setVisibility(showing == SHOWING_SECONDARY ? View.VISIBLE : View.INVISIBLE);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int menuWidth = Math.max(0, width - mBehindOffset);
		// the left menu fills the left side, the right menu the right side
		mMenuFrame.layout(0, 0, menuWidth, bottom - top);
		mSecondaryMenuFrame.layout(width - menuWidth, 0, width, bottom - top);
		if (mContent != null) {
			int shift = mShowing == SHOWING_MENU ? menuWidth : mShowing == SHOWING_SECONDARY ? -menuWidth : 0;
			mContent.offsetLeftAndRight(shift);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int menuWidth = Math.max(0, getMeasuredWidth() - mBehindOffset);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		int width = MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY);
		mMenuFrame.measure(width, height);
		mSecondaryMenuFrame.measure(width, height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mContent != null && isMenuShowing() && mShadowWidth > 0) {
			// the shadow lies on the menu, along the edge of the content
			if (mShowing == SHOWING_MENU) {
				mShadow.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
				mShadow.setBounds(mContent.getLeft() - mShadowWidth, 0, mContent.getLeft(), getHeight());
			} else {
				mShadow.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
				mShadow.setBounds(mContent.getRight(), 0, mContent.getRight() + mShadowWidth, getHeight());
			}
			mShadow.draw(canvas);
		}
	}

	/** While a menu is open, a touch on the visible strip of content closes the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && mContent != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			return x >= mContent.getLeft() && x < mContent.getRight();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isMenuShowing()) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
