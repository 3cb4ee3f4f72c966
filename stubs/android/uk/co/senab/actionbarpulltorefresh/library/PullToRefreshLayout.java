// Stand-in for Chris Banes' ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh),
// whose served versions lack the members the app calls. Only what the app calls: a layout that
// keeps whether it is refreshing and shows that as an indeterminate bar at its top.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullToRefreshLayout extends FrameLayout {
	private final ProgressBar mProgress;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(View.GONE);
		// In the library this bar lies over the action bar.
		addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void setRefreshing(boolean refreshing) {
		mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		if (refreshing) {
			mProgress.bringToFront();
		}
	}
}
