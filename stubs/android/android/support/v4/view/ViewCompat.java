// Stand-in for the support library's ViewCompat (android.support.v4.view, support-v4): the served
// r7 lacks the members TwoWayView 0.1.4 calls (postOnAnimation, postInvalidateOnAnimation,
// hasTransientState, get/setImportantForAccessibility). It keeps r7's members, which on this
// platform call the View methods of the same names as r7 did, and adds those on the View API.
package android.support.v4.view;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class ViewCompat {
	public static final int OVER_SCROLL_ALWAYS = 0;
	public static final int OVER_SCROLL_IF_CONTENT_SCROLLS = 1;
	public static final int OVER_SCROLL_NEVER = 2;

	public static boolean canScrollHorizontally(View v, int direction) {
		return v.canScrollHorizontally(direction);
	}

	public static boolean canScrollVertically(View v, int direction) {
		return v.canScrollVertically(direction);
	}

	public static int getOverScrollMode(View v) {
		return v.getOverScrollMode();
	}

	public static void setOverScrollMode(View v, int overScrollMode) {
		v.setOverScrollMode(overScrollMode);
	}

	public static void onPopulateAccessibilityEvent(View v, AccessibilityEvent event) {
		v.onPopulateAccessibilityEvent(event);
	}

	public static void onInitializeAccessibilityEvent(View v, AccessibilityEvent event) {
		v.onInitializeAccessibilityEvent(event);
	}

	public static void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfoCompat info) {
		v.onInitializeAccessibilityNodeInfo((AccessibilityNodeInfo) info.getImpl());
	}

	public static void setAccessibilityDelegate(View v, AccessibilityDelegateCompat delegate) {
		v.setAccessibilityDelegate((View.AccessibilityDelegate) delegate.getBridge());
	}

	/**
	 * These call the View methods directly, which need API 16; the support library's ViewCompat
	 * falls back on older platforms instead.
	 */
	public static void postOnAnimation(View v, Runnable action) {
		v.postOnAnimation(action);
	}

	public static void postInvalidateOnAnimation(View v) {
		v.postInvalidateOnAnimation();
	}

	public static boolean hasTransientState(View v) {
		return v.hasTransientState();
	}

	public static int getImportantForAccessibility(View v) {
		return v.getImportantForAccessibility();
	}

	public static void setImportantForAccessibility(View v, int mode) {
		v.setImportantForAccessibility(mode);
	}
}
