package com.ralnovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowViewGroup;

import portal.Portal;

/**
 * Does the host's part for the tests and the start: starts the portal stand-in, runs the services
 * the app starts (Robolectric only records startService), lets the main looper deliver what they
 * broadcast, and starts the activities the app asks for, as the system would.
 */
public final class Run {
	/**
	 * Only static helpers; no instances.
	 */
	private Run() {
	}

	/**
	 * Robolectric's own TabHost shadows keep tabs in a list and put no indicators in the TabWidget;
	 * these let the real TabHost run (robolectric.properties names them for every run).
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * An empty shadow adds nothing, so every method of the real class runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric's AbsSpinner shadow tells the listener of a selection at once, even in an
	 * activity that finishes in onCreate; this lets the real spinner tell it when it lays out.
	 */
	@Implements(AbsSpinner.class)
	public static class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Portal portal() {
		try {
			return Portal.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs every started service to its end and delivers the results, until nothing is left. */
	@SuppressWarnings("unchecked")
	public static void settle() {
		Intent intent;
		// getNextStartedService removes each intent, so every start runs once. The outer loop
		// repeats while delivered results start more services.
		do {
			// one frame: lays out and draws what changed
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				try {
					// The intent must name its component. An implicit one fails here.
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
					c.startCommand(0, 1);
					if (c.get() instanceof IntentService) {
						// An IntentService handles its intents on its own looper, which
						// Robolectric does not run. That looper is reached through the private
						// field and idled, so this depends on the field's name.
						Field f = IntentService.class.getDeclaredField("mServiceLooper");
						f.setAccessible(true);
						shadowOf((Looper) f.get(c.get())).idle();
					}
					// Each start gets a fresh instance that is destroyed after it runs.
					c.destroy();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				// a frame: the service's (ordered) response broadcast and a pending layout let the result
				// through before the next service runs
				shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			}
		} while (shadowOf(app()).peekNextStartedService() != null);
		// more frames: lay out what the delivered results changed (a list lays out over two)
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		}
	}

	/** Lets time pass on the main looper (delayed posts, animations), running services as they come. */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Waits up to 10 s of real time for work on other threads (AsyncTask, image loading). */
	public static void waitFor(BooleanSupplier done) {
		// 10000 ms of wall-clock time. Each 20 ms poll settles, so results posted from other
		// threads reach the main looper.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			settle();
		}
	}

	private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<ActivityController<? extends Activity>>();

	/** Starts an activity as the system would, on top of the ones started before in this test. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// The stack outlives a test. A new application means a new test, so the old controllers
		// are dropped.
		if (!sStack.isEmpty() && sStack.get(0).get().getApplication() != app()) {
			sStack.clear();
		}
		// frames come only as time passes, so endless animations (the loaders) don't keep idle() busy
		ShadowChoreographer.setPaused(true);
		ActivityController<? extends Activity> below = sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
		if (below != null) {
			below.pause();
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		// one that finishes in onCreate goes no further, as on a device
		boolean finished = c.get().isFinishing();
		if (finished) {
			c.destroy();
		} else {
			c.start().postCreate(null).resume().visible();
			sStack.add(c);
		}
		if (below != null) {
			// The one below is destroyed if it finished meanwhile, resumed if the new one finished
			// at once, and stopped otherwise.
			if (below.get().isFinishing()) {
				below.stop().destroy();
				sStack.remove(below);
			} else if (finished) {
				below.resume();
			} else {
				below.stop();
			}
		}
		settle();
		return c.get();
	}

	/** Starts, as the system would, the activity the app asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		// Takes the intent off the queue, so each request is started only once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started");
		}
		// a singleTop activity already on top gets the intent through onNewIntent
		ActivityController<? extends Activity> top = sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
		try {
			// The launch mode comes from the manifest.
			if (top != null && top.get().getClass().getName().equals(intent.getComponent().getClassName())
					&& app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				// paused and resumed around it, as on a device
				top.pause().newIntent(intent).resume();
				settle();
				return (T) top.get();
			}
			return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses Back on the top activity; when it finishes, the one below comes back. */
	public static Activity back() {
		// Throws when no activity is on the stack.
		ActivityController<? extends Activity> top = sStack.get(sStack.size() - 1);
		top.get().onBackPressed();
		settle();
		if (top.get().isFinishing()) {
			top.pause().stop().destroy();
			sStack.remove(top);
			if (sStack.isEmpty()) {
				return null;
			}
			// The activity below comes back through restart and resume, as after Back on a device.
			sStack.get(sStack.size() - 1).restart().resume();
			settle();
		}
		// If Back did not finish the top, the top is returned again.
		return sStack.get(sStack.size() - 1).get();
	}

	/**
	 * Starts the app from the launcher with the code stored as a login leaves it (null: none stored,
	 * as after an install); returns the screen it shows then.
	 */
	public static <T extends Activity> T home(String code) {
		portal();
		if (code != null) {
			// Written with commit, which returns only after the value is stored, so the splash
			// screen reads it.
			app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", code).commit();
		}
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		start(SplashScreen.class, launch);
		// The splash screen may ask for the next screen from another thread, so this waits for the
		// request.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return next();
	}

	/** Taps, as a finger would, the middle of what shows the text on the activity's screen. */
	public static void click(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		// a pager makes only the pages next to the one shown: the others are swiped to in turn
		ViewPager pager = pager(activity.getWindow().getDecorView());
		for (int i = 0; pager != null && v == null && i < pager.getAdapter().getCount(); i++) {
			// Jumps without a smooth scroll, then settles so the page gets made.
			pager.setCurrentItem(i, false);
			settle();
			v = find(activity.getWindow().getDecorView(), text);
		}
		if (v == null) {
			throw new AssertionError("nothing shows " + text);
		}
		click(v);
	}

	/** Taps, as a finger would, the middle of the view (one of several showing the same text). */
	public static void click(View v) {
		Context c = v.getContext();
		while (!(c instanceof Activity)) {
			// The view must belong to an activity, or the cast fails.
			c = ((android.content.ContextWrapper) c).getBaseContext();
		}
		Activity activity = (Activity) c;
		// a page of a pager that is not the one shown is swiped to first
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof ViewPager) {
				ViewPager pager = (ViewPager) child.getParent();
				if (child.getLeft() != pager.getScrollX() && pager.getWidth() > 0) {
					// The page index comes from the page's left edge: left 960 in a pager 480 wide
					// gives page 2.
					pager.setCurrentItem(child.getLeft() / pager.getWidth(), false);
					settle();
				}
			}
		}
		// a scroll or animation under way ends first, as on a screen that draws
		draw(activity);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The middle of the view in window coordinates: at (0, 100) with size 200×50, the tap
		// lands at (100, 125).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up 20 ms apart at the same point make a tap, not a long press or a drag. The
		// clock is moved between them.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		pass(20);
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
		// pressed states and click posts; the screen draws, so view animations run to their end
		draw(activity);
	}

	/** Lets 300 ms pass while the screen draws, which is what moves view animations and scrolls on. */
	private static void draw(Activity activity) {
		// createBitmap rejects a zero size, so an unlaid-out window still gets a 1×1 canvas.
		Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, activity.getWindow().getDecorView().getWidth()), Math.max(1, activity.getWindow().getDecorView().getHeight()), Bitmap.Config.ARGB_8888));
		// 10 frames of 30 ms each.
		for (int i = 0; i < 10; i++) {
			pass(30);
			activity.getWindow().getDecorView().draw(screen);
		}
		settle();
	}

	private static ViewPager pager(View v) {
		// A hidden pager is not searched for pages.
		if (v instanceof ViewPager && v.getVisibility() == View.VISIBLE) {
			return (ViewPager) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewPager found = pager(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown view whose text (or, for an icon such as an action bar item, its description) is the given one. */
	public static View find(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// && binds tighter than ||. contentEquals also matches styled text.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
