package com.ralnovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the manifest's LAUNCHER activity as the system would, with the portal
 * stand-in running, follows the activities the app itself starts, and for each screen prints its
 * visible texts and writes a PNG under target/screens/. Not part of the test run:
 *   mvn -q test -Dtest=LaunchApp            (-Dlaunch.code=ichthus starts with that code stored,
 *                                           -Dlaunch.variant=qad in that configuration variant)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Run.portal();
		// a configuration variant (res/values-b+qa?): the language that selects it
		if (System.getProperty("launch.variant") != null) {
			// The leading "+" adds the variant to the default qualifiers. It must be set before
			// the launch so the first screen is built with it.
			RuntimeEnvironment.setQualifiers("+b+" + System.getProperty("launch.variant"));
		}
		String code = System.getProperty("launch.code");
		if (code != null) {
			// commit writes the code at once, so the launcher already reads it when it starts.
			Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", code).commit();
		}
		Intent launch = Run.app().getPackageManager().getLaunchIntentForPackage(Run.app().getPackageName());
		// The class named in the manifest's launch intent, started as the system would start it.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity screen = Run.start(cls, launch);
		// At most ten screens; the walk stops early when no further activity starts.
		for (int n = 0; screen != null && n < 10; n++) {
			show(screen, n);
			screen = nextScreen(screen);
		}
	}

	/** Lets time pass, up to 10 s, until the app starts another activity. */
	private static Activity nextScreen(Activity screen) throws InterruptedException {
		// One hundred rounds, each 100 ms of looper time and 100 ms of real time, give about 10 s
		// on each clock for background answers to arrive.
		for (int i = 0; i < 100; i++) {
			if (shadowOf(Run.app()).peekNextStartedActivity() != null) {
				return Run.next();
			}
			Run.pass(100);
			Thread.sleep(100);
		}
		return null;
	}

	private static void show(Activity a, int n) throws Exception {
		// Robolectric gives views no drawing time, so their animations (the logo's fade-in) never
		// advance: bring them to their end before the screen is drawn
		for (int i = 0; i < 10 && endAnimations(a.getWindow().getDecorView()); i++) {
			Run.settle();
		}
		System.out.println("== screen " + n + ": " + a.getClass().getName());
		texts(a.getWindow().getDecorView(), "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("  dialog:");
			texts(d.getWindow().getDecorView(), "    ");
		}
		// a screen the app already left has no window any more: draw its content alone
		View v = a.getWindow().getDecorView().getWidth() > 0 ? a.getWindow().getDecorView() : a.findViewById(android.R.id.content);
		if (v.getWidth() == 0 || v.getHeight() == 0) {
			// A view that was never laid out is measured at 480 by 800 pixels, so the bitmap below
			// has a size.
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		File out = new File("target/screens/" + n + "-" + a.getClass().getSimpleName() + ".png");
		// Creates target/screens/ on the first run.
		out.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			// The stream is closed even when compression throws.
			fos.close();
		}
		System.out.println("  screenshot " + out.getPath());
	}

	private static boolean endAnimations(View v) {
		boolean ended = false;
		// An animation that has already ended does not count, so the caller's loop can stop.
		if (v.getAnimation() != null && !v.getAnimation().hasEnded()) {
			v.clearAnimation();
			ended = true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ended |= endAnimations(((ViewGroup) v).getChildAt(i));
		}
		return ended;
	}

	private static void texts(View v, String indent) {
		// A hidden view hides its whole subtree, so none of its texts are printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out of the listing.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
