/*
 * Robolectric tests, run with the main looper paused, drive the app through the Run helper from a
 * portal-served home screen into page screens, the favourite star, the message screens and GCM
 * push handling. Each test calls Run.portal and Portal.reset first, then opens a home by its code.
 * Because the looper is paused, every step that posts work must be followed by Run.settle,
 * Run.pass or a Run.waitFor poll before asserting. The private helpers press the newest dialog's
 * positive button, feed a push broadcast to the GCM receiver, and pull the WebView's HTML out of a
 * screen's view tree.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import fresh.mavie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import portal.Portal;

/** The dashboard route: Start's page icons open RalnovioPageActivity; favourite star, messages, push. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PageHostTest {

	@Before
	public void setUp() {
		Run.portal();
		Portal.reset();
	}

	@Test
	public void tappedIconShowsItsPageWhichRefreshesAndGoesBack() {
		Start start = Run.home("ichthus");
		Run.click(start, "Sponsors");
		RalnovioPageActivity page = Run.next();
		// The sponsor list fills in asynchronously, so the test polls for a known entry before
		// checking the title and a second entry.
		Run.waitFor(() -> Run.find(page.getWindow().getDecorView(), "Bakkerij De Korenaar") != null);
		assertEquals("Sponsors", page.getSupportActionBar().getTitle());
		assertNotNull(Run.find(page.getWindow().getDecorView(), "Fietshandel Van Dijk"));

		// Refresh starts a service rather than reloading in place; the peeked intent's
		// broadcastAction extra shows which fetch was asked for.
		shadowOf(page).clickMenuItem(R.id.action_refresh);
		assertEquals("ACTION_GET_SPONSORS", shadowOf(Run.app()).peekNextStartedService().getStringExtra("broadcastAction"));
		// Let the refresh result arrive, then check the list still shows its entries.
		Run.settle();
		assertNotNull(Run.find(page.getWindow().getDecorView(), "Bakkerij De Korenaar"));

		// Run.back returns the activity now on top, which must be the home screen again.
		Activity back = Run.back();
		assertTrue(back instanceof Start);
	}

	@Test
	public void pageTypeWithoutPageShowsNotAvailable() {
		Start start = Run.home("ichthus");
		Run.click(start, "Gastenboek");
		RalnovioPageActivity page = Run.next();
		// A page type the app cannot show still opens a page screen, naming the type in brackets
		// in its notice.
		assertNotNull(Run.find(page.getWindow().getDecorView(), "Dit soort pagina (guestbook) is in deze app niet beschikbaar."));
	}

	@Test
	public void appWithOnePageOpensItAtOnce() {
		Start start = Run.home("haven");
		// With only one page, Start finishes itself at once and the page screen is the next
		// started activity.
		assertTrue(start.isFinishing());
		RalnovioPageActivity page = Run.next();
		assertEquals("Website", page.getSupportActionBar().getTitle());
	}

	@Test
	public void favouriteStarAddsWithPushRegistrationAndRemoves() {
		RalnovioApplication app = (RalnovioApplication) Run.app();
		Start start = Run.home("ichthus");
		assertNull(app.getFavoriteByCode("ichthus"));

		shadowOf(start).clickMenuItem(R.id.action_favorite);
		// The star asks for confirmation first, so nothing changes until the dialog is accepted.
		confirm();
		assertNotNull(app.getFavoriteByCode("ichthus"));
		assertNotEquals("", RalnovioGCMIntentService.getRegistrationId(app));
		// The id the app keeps must be non-empty and equal GCMRegistrar's own.
		assertEquals(GCMRegistrar.getRegistrationId(app), RalnovioGCMIntentService.getRegistrationId(app));

		// A second tap plus confirmation takes the code out of the favourites again.
		shadowOf(start).clickMenuItem(R.id.action_favorite);
		confirm();
		assertNull(app.getFavoriteByCode("ichthus"));
	}

	@Test
	public void startMadeAgainAfterItsAppLeftTheFavouritesLogsInAgain() {
		Start start = Run.home("ichthus");
		shadowOf(start).clickMenuItem(R.id.action_favorite);
		confirm();
		shadowOf(start).clickMenuItem(R.id.action_favorite);
		confirm();

		// the system makes the screen again, as after its process was ended
		Run.start(Start.class, start.getIntent());
		// Since the code is no longer a favourite, the remade Start is expected to hand off to
		// SplashScreen first.
		assertTrue(Run.next() instanceof SplashScreen);
		// The splash moves on asynchronously, so wait until it starts the next screen.
		Run.waitFor(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		Start again = Run.next();
		assertNotNull(Run.find(again.getWindow().getDecorView(), "Nieuws"));
	}

	@Test
	public void pushForOpenFavouriteShowsDialogThenTheMessage() {
		Start start = Run.home("ichthus");
		shadowOf(start).clickMenuItem(R.id.action_favorite);
		confirm();

		push("ichthus", 502, "Kerstnachtdienst", "Begint om 22.00 uur");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(Run.find(dialog.getWindow().getDecorView(), "Ichthus Zwolle"));
		assertNotNull(Run.find(dialog.getWindow().getDecorView(), "Kerstnachtdienst"));
		// While a screen of the app is open, a push shows a dialog and posts no notification.
		assertTrue(shadowOf((NotificationManager) Run.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		Activity next = Run.next();
		Run.waitFor(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		// Accepting the dialog can start more than one activity; skip started ones until the
		// message screen comes up.
		while (!(next instanceof MessageActivity)) {
			next = Run.next();
		}
		Activity messages = next;
		Run.waitFor(() -> html(messages) != null);
		// The pushed content "Begint om 22.00 uur" is expected to reach the page with the time in
		// bold.
		assertTrue(html(messages).contains("<b>22.00 uur</b>"));
	}

	@Test
	public void pushWithNoScreenOpenPostsANotification() {
		Start start = Run.home("ichthus");
		shadowOf(start).clickMenuItem(R.id.action_favorite);
		confirm();
		// Leaving Start means no screen of the app is open when the push comes.
		Run.back();

		push("ichthus", 503, "Kamp gaat door", "Het jeugdkamp gaat gewoon door.");
		// The notification is posted under the message id, here 503.
		Notification n = shadowOf((NotificationManager) Run.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(503);
		// Ticker text is the app name, a colon and space, then the message title.
		assertEquals("Ichthus Zwolle: Kamp gaat door", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
		// Tapping the notification goes through SplashScreen and carries the message id along.
		assertEquals(503, open.getIntExtra("GCM_MESSAGE_ID", 0));

		push("ichthus", 504, "Kamp: de tijden", "Vertrek om 9.00 uur.");
		// A later push, 504, leaves the first notification's intent pointing at 503.
		assertEquals(503, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("GCM_MESSAGE_ID", 0));
	}

	@Test
	public void pushOnAPlainScreenShowsTheDialogWhichHasTheAppLogo() {
		Start start = Run.home("ichthus");
		shadowOf(start).clickMenuItem(R.id.action_favorite);
		confirm();
		// the photo screen, as the spotlight page opens it
		Intent photo = new Intent(Run.app(), Camera.class);
		// Page and assignment ids of 0 are enough to open the photo screen for the code.
		photo.putExtra("code", "ichthus");
		photo.putExtra("pageid", 0);
		photo.putExtra("assignmentid", 0);
		Camera camera = Run.start(Camera.class, photo);
		// the logo is the app's own (solid 1565c0 from the portal), not the standard one
		Bitmap logo = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.logo)).getDrawable()).getBitmap();
		// 0xff1565c0 is the portal colour 1565c0 with full alpha; the centre pixel is sampled.
		assertEquals(0xff1565c0, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));

		push("ichthus", 501, "Nieuwe website", "Onze nieuwe website is online.");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(Run.find(dialog.getWindow().getDecorView(), "Nieuwe website"));
		assertNotNull(Run.find(dialog.getWindow().getDecorView(), "Ichthus Zwolle"));
		assertTrue(shadowOf((NotificationManager) Run.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void pushForAnAppThatIsNoFavouriteIsIgnored() {
		Run.home("ichthus");
		push("ichthus", 499, "Niet voor jou", "-");
		// No dialog and no notification at all for a code that is not a favourite.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(shadowOf((NotificationManager) Run.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void categoryPushNeedsTheAppToBeAFavourite() {
		Start start = Run.home("ichthus");
		shadowOf(start).clickMenuItem(R.id.action_messages);
		MessageActivity messages = Run.next();
		Run.waitFor(() -> Run.find(messages.getWindow().getDecorView(), "Jeugdwerk") != null);
		// Give the list time to settle before it is tapped.
		Run.pass(1000);
		// The push checkbox sits in the same row as the category label, so it is found via the
		// label's parent.
		CheckBox push = (CheckBox) ((View) Run.find(messages.getWindow().getDecorView(), "Jeugdwerk").getParent()).findViewById(R.id.cbMsgCatPush);
		push.performClick();
		Run.settle();
		// The tap is undone and a dialog asks to make the app a favourite first.
		assertFalse(push.isChecked());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Eerst favoriet maken", shadowOf(dialog).getTitle().toString());
	}

	/** Confirms the dialog the app shows last. */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Run the handlers the button click posted.
		Run.settle();
	}

	/** A message pushed for the app, as GCM delivers it to the device. */
	private static void push(String code, int id, String title, String content) {
		// The action GCM uses to deliver a message.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Address the broadcast to the app's GCM receiver by class name.
		gcm.setClassName(Run.app(), GCMBroadcastReceiver.class.getName());
		// GCM messages carry the receiving package as a category.
		gcm.addCategory(Run.app().getPackageName());
		gcm.putExtra("code", code);
		gcm.putExtra("message", title);
		gcm.putExtra("content", content);
		// GCM extras arrive as strings, so the id is sent as text.
		gcm.putExtra("id", String.valueOf(id));
		Run.app().sendBroadcast(gcm);
		// Run the receiver and any work it starts before the caller checks dialogs or
		// notifications.
		Run.settle();
	}

	@Test
	public void envelopeOpensCategoriesThenMessagesThenTheMessageMarkedRead() {
		Start start = Run.home("ichthus");
		shadowOf(start).clickMenuItem(R.id.action_messages);
		MessageActivity messages = Run.next();
		Run.waitFor(() -> Run.find(messages.getWindow().getDecorView(), "Jeugdwerk") != null);
		assertNotNull(Run.find(messages.getWindow().getDecorView(), "Algemeen"));

		Run.pass(1000); // the list settles before a finger taps it
		Run.click(messages, "Algemeen");
		Run.waitFor(() -> Run.find(messages.getWindow().getDecorView(), "Kerstnachtdienst") != null);
		assertNotNull(Run.find(messages.getWindow().getDecorView(), "Nieuwe website"));
		// "Kamp gaat door" belongs to another category and must not be listed under "Algemeen".
		assertNull(Run.find(messages.getWindow().getDecorView(), "Kamp gaat door"));

		Run.click(messages, "Kerstnachtdienst");
		Run.waitFor(() -> html(messages) != null);
		assertTrue(html(messages).contains("<b>22.00 uur</b>"));
		// Opening a message records its id, 502, as read for that code.
		assertTrue(((RalnovioApplication) Run.app()).readMessageIdsRead("ichthus").contains(502));

		// Back steps through the levels inside the same activity: message, then the category's
		// list, then the category overview, then Start.
		Run.back();
		assertEquals("Algemeen", messages.getSupportActionBar().getTitle());
		Run.back();
		assertEquals("Berichten", messages.getSupportActionBar().getTitle());
		assertNotNull(Run.find(messages.getWindow().getDecorView(), "Jeugdwerk"));
		assertTrue(Run.back() instanceof Start);
	}

	/** The HTML the message screen's WebView shows, or null. */
	private static String html(Activity activity) {
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		// Null both when no shown WebView exists and when nothing was loaded through
		// loadDataWithBaseURL.
		return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Depth-first, pre-order search: returns the first view of the type that is shown, checking a
	 * parent before its children, or null.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) {
			return type.cast(v);
		}
		// For a view that is no ViewGroup the loop ends at once, so leaves need no separate case.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
