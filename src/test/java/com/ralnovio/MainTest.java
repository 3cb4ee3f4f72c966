/*
 * Runs Main, the tabbed screen of the variant without a home screen, under Robolectric with a
 * paused looper against the portal that Run.portal() starts. Each test reaches Main by one of two
 * paths: main() with a code already stored, or favouriteMain() through the search screen, whose
 * login also makes the app a favourite; shown() then closes the right menu. The tests then use the
 * tabs, the left menu with favourites, suggestions and search, the right menu with push settings
 * and admin login, the message sub-screens, a push broadcast, the refresh timeout and the unread
 * badge. Because the portal keeps settings between logins, setUp resets it before every test.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TabHost;

import com.google.android.gcm.GCMBroadcastReceiver;

import fresh.mavie.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/** The tabbed route of the builds without the home screen (b+qad): Main with its tabs, menus and messages. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "+b+qad")
public class MainTest {

	@Before
	public void setUp() {
		// Portal.reset() after Run.portal(), so each test starts from the same portal state
		// whatever an earlier test changed.
		Run.portal();
		Portal.reset();
	}

	/** A stored code: the launcher's SplashScreen logs into the app and opens Main. */
	private static Main main(String code) {
		// Run.home stores the code before the launcher starts; the type parameter only tells it
		// which activity class to return.
		return shown(Run.<Main>home(code));
	}

	/** A new user finds the app on the search screen, whose login makes it a favourite and opens Main. */
	private static Main favouriteMain() {
		Search search = Run.home(null);
		((EditText) search.findViewById(R.id.search)).setText("kerk");
		// One 50 ms pass lets the search answer fill the list before the tap.
		Run.pass(50);
		Run.click(search, "Ichthus Zwolle");
		Run.waitFor(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		// The tap starts Main; Run.next() builds it from that intent.
		return shown(Run.<Main>next());
	}

	private static Main shown(Main main) {
		// the right menu opens at the start; a tap on the content strip closes it
		main.getSlidingMenu().showContent();
		// Run.settle() lets the menu's closing finish before the test looks at the content.
		Run.settle();
		return main;
	}

	@Test
	public void tabsShowThePagesOfListedTypesAndSwitch() {
		Main main = main("ichthus");
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertNotNull(Run.find(tabs.getTabWidget(), "Nieuws"));
		assertNotNull(Run.find(tabs.getTabWidget(), "Sponsors"));
		// A page whose type Main does not list gets no tab.
		assertNull(Run.find(tabs.getTabWidget(), "Gastenboek"));
		assertEquals(0, tabs.getCurrentTab());

		Run.click(main, "Sponsors");
		// The sponsors' content is loaded after the tab opens, so the test waits for it.
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabcontent), "Bakkerij De Korenaar") != null);
		Run.click(main, "Agenda");
		assertNotNull(Run.find(tabs.getCurrentTabView(), "Agenda"));
		Run.click(main, "Contact");
		assertNotNull(Run.find(tabs.getCurrentTabView(), "Contact"));
		// Switching away takes the sponsors' content out of the tab content.
		assertNull(Run.find(main.findViewById(android.R.id.tabcontent), "Bakkerij De Korenaar"));
		Run.click(main, "Sponsors");
		// Back on the tab the content shows at once, without another wait.
		assertNotNull(Run.find(main.findViewById(android.R.id.tabcontent), "Bakkerij De Korenaar"));
	}

	@Test
	public void leftMenuListsFavouritesAndSuggestionsSwitchesAppAndDeletesFavourite() {
		Main main = favouriteMain();
		// The back control opens the left menu.
		main.findViewById(R.id.backcontainer).performClick();
		Run.settle();
		ListView menu = (ListView) main.findViewById(R.id.left_frame).findViewById(R.id.mlist);
		List<String> rows = rows(menu);
		// Header, the one favourite, an empty spacer row, then the suggestions header.
		assertEquals(List.of("FAVORIETEN", "Ichthus Zwolle", "", "SUGGESTIES"), rows.subList(0, 4));
		assertTrue(rows.containsAll(List.of("De Haven", "Het Kompas")));

		Run.click(main, "De Haven");
		// The switch reuses the running Main: Run.next() returns the same instance, which gets the
		// new intent.
		assertEquals(main, Run.next());
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabs), "Website") != null);
		main.findViewById(R.id.backcontainer).performClick();
		Run.settle();
		ListView menu2 = (ListView) main.findViewById(R.id.left_frame).findViewById(R.id.mlist);
		rows = rows(menu2);
		// The newly opened app heads the favourites, above the older one.
		assertEquals(List.of("FAVORIETEN", "De Haven", "Ichthus Zwolle", "", "SUGGESTIES"), rows.subList(0, 5));
		// It also appears only once in the whole menu, though it was a suggestion before.
		assertEquals(rows.indexOf("De Haven"), rows.lastIndexOf("De Haven"));

		// A long press on row 1, the app now open, is refused with a toast.
		menu2.getOnItemLongClickListener().onItemLongClick(menu2, menu2.getChildAt(1), 1, 1);
		assertEquals("De app die nu open is kun je niet verwijderen.", ShadowToast.getTextOfLatestToast());
		// Row 2, the other favourite, asks first; the positive button deletes it.
		menu2.getOnItemLongClickListener().onItemLongClick(menu2, menu2.getChildAt(2), 2, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		assertEquals(List.of("FAVORIETEN", "De Haven", "", "SUGGESTIES"), rows(menu2).subList(0, 4));
		// The deletion reaches the application's favourites as well as the menu.
		assertNull(((RalnovioApplication) Run.app()).getFavoriteByCode("ichthus"));
	}

	@Test
	public void leftMenuSearchListsAppsFromThreeCharactersAndATapSwitchesApp() {
		Main main = main("ichthus");
		main.findViewById(R.id.backcontainer).performClick();
		Run.settle();
		View menu = main.findViewById(R.id.left_frame);
		EditText search = (EditText) menu.findViewById(R.id.search);
		Run.click(search);
		// Two characters only show the hint.
		search.setText("ov");
		Run.settle();
		assertNotNull(Run.find(menu, "Typ minstens 3 tekens om te zoeken."));
		search.setText("jachthaven");
		Run.pass(50);
		View results = menu.findViewById(R.id.searchlist);
		// The search filters: the "kompas" app does not match the term.
		assertNull(Run.find(results, "Het Kompas"));
		Run.click(Run.find(results, "De Haven"));
		// As in the left menu's favourites, the switch is delivered to the same Main.
		assertEquals(main, Run.next());
		// the "App ophalen" dialog closes when Main pauses for the new intent
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabs), "Website") != null);
		// The stored code changes to the tapped app.
		assertEquals("haven", main.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null));
	}

	@Test
	public void leftMenuSearchAsksFirstForAReplacedAppAndOpensTheOneTappedLast() {
		Main main = main("ichthus");
		main.findViewById(R.id.backcontainer).performClick();
		Run.settle();
		EditText search = (EditText) main.findViewById(R.id.left_frame).findViewById(R.id.search);
		Run.click(search);
		search.setText("school");
		Run.pass(50);
		View results = main.findViewById(R.id.left_frame).findViewById(R.id.searchlist);
		Run.click(Run.find(results, "De Regenboog"));
		// No on the first replaced app opens nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Run.settle();
		Run.click(Run.find(results, "Het Kompas"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Yes on the second starts the switch, which Main receives as a new intent.
		Run.waitFor(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		assertEquals(main, Run.next());
		// The code is written after the switch is handled, so the test waits for it to change
		// before checking it.
		Run.waitFor(() -> !"ichthus".equals(main.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null)));
		assertEquals("kompas", main.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null));
	}

	/** The titles of the menu's rows. */
	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds each row anew, so every row of the adapter is
			// read, not only those on screen.
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.list_item_entry_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void rightMenuPushSwitchAndCategoriesAreKeptByThePortalAboutShowsTheText() {
		Main main = favouriteMain();
		// The settings control opens the right menu.
		main.findViewById(R.id.settingscontainer).performClick();
		Run.settle();
		Run.click(main, "Pushberichten");
		CheckBox all = (CheckBox) main.findViewById(R.id.cb_push_all);
		Run.waitFor(() -> all.isShown());
		// Push starts switched on for all.
		assertTrue(all.isChecked());
		// Tapping the app lists its categories, which come from the portal.
		Run.click(main, "Ichthus Zwolle");
		Run.waitFor(() -> Run.find(main.findViewById(R.id.right_frame), "Jeugdwerk") != null);
		Run.click(main, "Jeugdwerk");
		// Switching "all" off makes notifications inactive in the application.
		all.performClick();
		Run.settle();
		assertFalse(RalnovioGCMIntentService.isNotificationsActive(Run.app()));

		// Leaving Main and logging in again shows the settings the portal kept.
		Run.back();
		Main again = main("ichthus");
		again.findViewById(R.id.settingscontainer).performClick();
		Run.settle();
		Run.click(again, "Pushberichten");
		CheckBox all2 = (CheckBox) again.findViewById(R.id.cb_push_all);
		Run.waitFor(() -> all2.isShown());
		// The switch stays off after the new login.
		assertFalse(all2.isChecked());
		all2.performClick();
		Run.settle();
		Run.click(again, "Ichthus Zwolle");
		Run.waitFor(() -> Run.find(again.findViewById(R.id.right_frame), "Jeugdwerk") != null);
		// After switching "all" on again, the categories read back show "Jeugdwerk" on and
		// "Algemeen" off.
		assertTrue(((CheckBox) Run.find(again.findViewById(R.id.right_frame), "Jeugdwerk")).isChecked());
		assertFalse(((CheckBox) Run.find(again.findViewById(R.id.right_frame), "Algemeen")).isChecked());

		// The about text starts with the app's name.
		Run.click(again, "Over deze app");
		TextView about = (TextView) again.findViewById(R.id.abouttext);
		assertTrue(about.getText().toString().startsWith("Ichthus\n\nMet deze app vind je de apps"));
	}

	@Test
	public void rightMenuAdminLoginRefusesAWrongPasswordAndOpensAdmin() {
		Main main = main("ichthus");
		main.findViewById(R.id.settingscontainer).performClick();
		Run.settle();
		Run.click(main, "Inloggen als beheerder");
		((EditText) main.findViewById(R.id.username)).setText("beheer");
		((EditText) main.findViewById(R.id.password)).setText("vis");
		main.findViewById(R.id.login).performClick();
		Run.settle();
		// A wrong password starts no activity.
		assertNull(shadowOf(Run.app()).peekNextStartedActivity());
		((EditText) main.findViewById(R.id.password)).setText("vis-2024");
		main.findViewById(R.id.login).performClick();
		Run.settle();
		// The right password opens Admin.
		assertTrue(Run.next() instanceof Admin);
	}

	@Test
	public void comingBackAfterTheRefreshTimeoutLogsInAgainAndRebuildsTheTabsOnTheSamePage() throws Exception {
		Main main = main("ichthus");
		Run.click(main, "Sponsors");
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		String tag = tabs.getCurrentTabTag();
		// The tab tags begin with a build counter, here "0_" for the first build.
		assertTrue(tag.startsWith("0_"));

		// another app in front, until the timeout has passed: Main reads the wall clock, which
		// Robolectric does not move for the app's classes, so the time Main went away is dated back
		Run.start(Activity.class, new Intent());
		// Reflection reaches the private time Main stored when it paused.
		Field paused = Main.class.getDeclaredField("mPrevRefreshTime");
		paused.setAccessible(true);
		// Moved back by the timeout plus 1000 ms, so on return the pause looks one second longer
		// than the timeout.
		paused.setLong(main, paused.getLong(main) - Run.app().getResources().getInteger(R.integer.refresh_timeout_millis) - 1000);
		// Back closes the activity started in front of Main and resumes it.
		Run.back();
		assertEquals(main, Run.next());
		// rebuilt once (tags "1_..."), on the same page
		assertEquals("1_" + tag.substring(2), tabs.getCurrentTabTag());
		// The rebuilt tabs still show the sponsors' page.
		assertNotNull(Run.find(tabs.getCurrentTabView(), "Sponsors"));
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabcontent), "Bakkerij De Korenaar") != null);
	}

	@Test
	public void envelopeOpensMessagesAsSubScreensThatBackPops() {
		Main main = favouriteMain();
		main.findViewById(R.id.backcontainer).performClick();
		Run.settle();
		ListView menu = (ListView) main.findViewById(R.id.left_frame).findViewById(R.id.mlist);
		// The envelope on the favourite's row opens the app's messages.
		menu.getChildAt(1).findViewById(R.id.list_item_messages_container).performClick();
		// ichthus has two categories: the envelope opens them, the portal's titles in the list
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabcontent), "Jeugdwerk") != null);
		// While a sub-screen is open the back control carries the tag "back".
		assertEquals("back", main.findViewById(R.id.back).getTag());
		// Opening messages also closes the menu.
		assertFalse(main.getSlidingMenu().isMenuShowing());

		Run.pass(1000); // the list settles before a finger taps it
		Run.click(main, "Algemeen");
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabcontent), "Nieuwe website") != null);
		// The list shows only the tapped category's messages.
		assertNull(Run.find(main.findViewById(android.R.id.tabcontent), "Kamp gaat door"));
		Run.pass(1000);
		Run.click(main, "Kerstnachtdienst");
		Run.waitFor(() -> html(main) != null);
		// The message's HTML reaches the web view unchanged, with its markup.
		assertTrue(html(main).contains("<b>22.00 uur</b>"));

		// Each back pops one sub-screen: the message, then the category's list, then the
		// categories.
		Run.back();
		assertNotNull(Run.find(main.findViewById(android.R.id.tabcontent), "Nieuwe website"));
		Run.back();
		assertNotNull(Run.find(main.findViewById(android.R.id.tabcontent), "Jeugdwerk"));
		assertNull(Run.find(main.findViewById(android.R.id.tabcontent), "Nieuwe website"));
		Run.back();
		// After the last sub-screen the back control is "home" again and the first tab is shown.
		assertEquals("home", main.findViewById(R.id.back).getTag());
		assertEquals(0, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertNull(Run.find(main.findViewById(android.R.id.tabcontent), "Nieuwe website"));
		// One more back finishes Main.
		Run.back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushForTheOpenAppShowsItsMessageInMain() {
		Main main = favouriteMain();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The intent is sent explicitly to the push receiver with the package as category, as the
		// receiver expects it.
		gcm.setClassName(Run.app(), GCMBroadcastReceiver.class.getName());
		gcm.addCategory(Run.app().getPackageName());
		gcm.putExtra("code", "ichthus");
		gcm.putExtra("message", "Nieuwe website");
		gcm.putExtra("content", "Onze nieuwe website is online.");
		// The message id is sent as a string.
		gcm.putExtra("id", "501");
		Run.app().sendBroadcast(gcm);
		Run.settle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(Run.find(dialog.getWindow().getDecorView(), "Nieuwe website"));
		// The positive button opens the message in Main.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.waitFor(() -> html(main) != null);
		assertTrue(html(main).contains("Onze nieuwe website is online."));
		// The message opens as a sub-screen, so back is shown.
		assertEquals("back", main.findViewById(R.id.back).getTag());
	}

	@Test
	public void withoutCachedPagesMainShowsNoTabs() {
		Run.portal();
		Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", "ichthus").commit();
		// Main is started directly with a stored code but no login, so it has no cached pages.
		Main main = shown(Run.start(Main.class, new Intent(Run.app(), Main.class)));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Only one tab remains, and it is hidden.
		assertEquals(1, tabs.getTabWidget().getTabCount());
		assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(0).getVisibility());
	}

	@Test
	public void unreadCountKeepsOnlyReadIdsTheServerStillHasAndShowsOnTheBadge() {
		RalnovioApplication app = (RalnovioApplication) Run.app();
		Main main = favouriteMain();
		// the first login counts every message as read
		assertEquals(List.of(503, 502, 501), app.readMessageIdsRead("ichthus"));
		main.findViewById(R.id.backcontainer).performClick();
		Run.settle();
		ListView menu = (ListView) main.findViewById(R.id.left_frame).findViewById(R.id.mlist);
		// With every message read, the badge is hidden.
		assertEquals(View.GONE, menu.getAdapter().getView(1, null, menu).findViewById(R.id.tv_messages_badge).getVisibility());

		// later: one message read, and one read that the server no longer has
		app.writeMessageIdsRead("ichthus", new ArrayList<Integer>(List.of(499, 502)));
		Run.back();
		Main again = main("ichthus");
		// The id 499 is dropped because the server no longer has it; 502 stays.
		assertEquals(List.of(502), app.readMessageIdsRead("ichthus"));
		ListView menu2 = (ListView) again.findViewById(R.id.left_frame).findViewById(R.id.mlist);
		TextView badge = (TextView) menu2.getAdapter().getView(1, null, menu2).findViewById(R.id.tv_messages_badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Three messages on the server and one read leave a count of 2.
		assertEquals("2", badge.getText().toString());
	}

	/** The HTML the message sub-screen's WebView shows, or null. */
	private static String html(Main main) {
		WebView web = web(main.findViewById(android.R.id.tabcontent));
		// The shadow keeps the last data given to loadDataWithBaseURL; null until something is
		// loaded.
		return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static WebView web(View v) {
		// Only a web view that is shown counts, so hidden web views of earlier screens are
		// skipped.
		if (v instanceof WebView && v.isShown()) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			// Depth first: the first shown web view found is returned.
			WebView found = web(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
