/*
 * Stand-in for the SlidingMenu library's ActionBarSherlock variant of SlidingFragmentActivity
 * (com.slidingmenu.lib.app), which is not served: a SherlockFragmentActivity whose content view
 * lies in a SlidingMenu, above the menu set with setBehindContentView. The activity's
 * findViewById also finds views in the menus, and BACK closes an open menu.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResId) {
		setContentView(getLayoutInflater().inflate(layoutResId, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, view.getLayoutParams() != null ? view.getLayoutParams()
				: new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		mSlidingMenu.setContent(view);
		if (mSlidingMenu.getParent() == null) {
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** The left menu, behind the content. */
	public void setBehindContentView(int layoutResId) {
		// Nothing requires this call here; the library throws IllegalStateException in
		// onPostCreate when behind or content view is unset.
		mSlidingMenu.setMenu(layoutResId);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		// the menus are children of the sliding menu; before setContentView they are not yet in the
		// window
		if (view == null && mSlidingMenu != null) {
			view = mSlidingMenu.findViewById(id);
		}
		return view;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
