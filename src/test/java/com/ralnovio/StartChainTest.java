/*
 * Drives the app from the launcher intent through SplashScreen to either Start or
 * AppSelectActivity, using Run to start activities, run started services and start whatever
 * activity the app asks for next. Each test first brings up the portal, and some store a code
 * under "code" in the "Prefs" preferences before the splash starts, as Run.home also does. The
 * no-connection tests stop the portal right after starting it so the splash shows its dialog, then
 * start it again before tapping retry.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fresh.mavie.R;
import portal.Portal;

/** From the launcher to the app's Start screen or to the app selection. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	/**
	 * The same intent Run.home uses, so tests that must stop the portal or add extras can start
	 * SplashScreen themselves.
	 */
	private static Intent launcher() {
		return Run.app().getPackageManager().getLaunchIntentForPackage(Run.app().getPackageName());
	}

	@Test
	public void storedCodeOpensStartWithTheAppsLogoMessageAndIcons() {
		Activity start = Run.home("ichthus");

		assertTrue(start instanceof Start);
		View screen = start.getWindow().getDecorView();
		assertNotNull(Run.find(screen, "Welkom bij de app van Ichthus Zwolle!"));
		for (String title : new String[] { "Nieuws", "Agenda", "Contact" }) {
			TextView tv = (TextView) Run.find(screen, title);
			assertNotNull(title, tv);
			// The line count comes from layout, which only exists after the frames Run.settle
			// runs; each tile title must fit on one line.
			assertEquals(title, 1, tv.getLineCount());
		}
		// the logo the login downloaded
		ImageView logo = (ImageView) start.findViewById(R.id.logo);
		// The shadow bitmap remembers the file it was decoded from, so a path ending in the logo's
		// name shows it came from the downloaded file.
		assertTrue(shadowOf(((BitmapDrawable) logo.getDrawable()).getBitmap()).getCreatedFromPath().endsWith("styles/ichthus_logo.data"));
	}

	@Test
	public void noCodeWaitsOnTheSplashThenOpensTheAppSelectionTabs() {
		Run.portal();
		Run.start(SplashScreen.class, launcher());
		// Right after the splash starts, nothing else has been started yet.
		assertNull(shadowOf(Run.app()).peekNextStartedActivity());

		// Polling alone would only settle frames; passing 100 ms of main-looper time on each poll
		// lets the splash's delayed posts run too.
		Run.waitFor(() -> {
			Run.pass(100);
			return shadowOf(Run.app()).peekNextStartedActivity() != null;
		});
		AppSelectActivity select = Run.next();

		com.actionbarsherlock.app.ActionBar bar = select.getSupportActionBar();
		// Four tabs, checked in order against their string resources.
		assertEquals(4, bar.getTabCount());
		assertEquals(select.getString(R.string.app_select_search), bar.getTabAt(0).getText());
		assertEquals(select.getString(R.string.app_select_nearme), bar.getTabAt(1).getText());
		assertEquals(select.getString(R.string.app_select_suggestions), bar.getTabAt(2).getText());
		assertEquals(select.getString(R.string.app_select_favorites), bar.getTabAt(3).getText());
	}

	@Test
	public void codeThePortalDoesNotKnowOpensTheAppSelection() {
		// A code the portal does not answer for ends on the app selection, as no code does.
		assertTrue(Run.home("onbekend") instanceof AppSelectActivity);
	}

	@Test
	public void noConnectionAsksCloseOrRetryAndRetryAsksAgain() {
		Run.portal();
		Portal.stop();
		Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", "ichthus").commit();
		Run.start(SplashScreen.class, launcher());
		// The dialog appears only after work on another thread, so this waits in real time.
		Run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Run.app().getString(R.string.no_connection_title), shadowOf(dialog).getTitle());
		assertEquals(Run.app().getString(R.string.message_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		// Started again before retry is tapped, so the retried request gets an answer.
		Run.portal();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.waitFor(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		assertTrue(Run.next() instanceof Start);
	}

	@Test
	public void retryAfterNoConnectionOpensThePushMessagesApp() {
		Run.portal();
		Portal.stop();
		Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", "ichthus").commit();
		// Extras as a push message carries them; they must reach the activity opened after the
		// retry.
		Run.start(SplashScreen.class, launcher().putExtra("GCM_MESSAGE_ID", 601).putExtra("subappCode", "kompas"));
		Run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		Run.portal();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.waitFor(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		Intent opened = Run.next().getIntent();
		assertEquals("kompas", opened.getStringExtra("subappCode"));
		assertEquals(601, opened.getIntExtra("GCM_MESSAGE_ID", 0));
	}

	@Test
	public void anUnreadableFavouritesFileStillOpensStart() throws Exception {
		// Bytes that are no valid favourites file; startup must still reach Start.
		Files.write(Run.app().getFileStreamPath("Favorites3.data").toPath(), "kapot".getBytes());
		assertTrue(Run.home("ichthus") instanceof Start);
	}
}
