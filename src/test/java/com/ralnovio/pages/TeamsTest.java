/*
 * Walks the teams part of the ichthus app: the team list with its favourites, a team's tabbed
 * overview, the player and match pagers, the agenda, the rankings and the no-connection path. The
 * helpers chain together: teams opens the list from the home screen, and overview opens a team
 * from it and turns the tab pager to a given index. The shows and html helpers read what the
 * window or its web views display. Favourites are checked in two places, the list order and the
 * favoriteTeamIds string in the Prefs shared preferences, which carries over between the opens
 * within one test.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.webkit.WebView;

import com.ralnovio.Run;
import com.ralnovio.TeamPlayerPagerActivity;
import com.ralnovio.models.TeamItem;

import fresh.mavie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/** The teams page of the app ichthus (stubs/portal/data/ichthus/500.json). */
@RunWith(RobolectricTestRunner.class)
// a phone's screen: the agenda's list sits below its calendar, the match page's address on screen
@Config(qualifiers = "w360dp-h800dp")
public class TeamsTest {

	/** Start -> the Teams icon -> the team list, loaded. */
	private static Activity teams() {
		Activity start = Run.home("ichthus");
		Run.click(start, "Teams");
		Activity page = Run.next();
		Run.pass(100);
		return page;
	}

	/** The team list -> a team -> its overview, loaded; the tabs' pager turned to a tab. */
	private static Activity overview(String team, int tab) {
		Activity page = teams();
		Run.click(page, team);
		// Lets the overview load before its tab pager is turned without smooth scrolling; another
		// 100 ms then passes.
		Run.pass(100);
		((ViewPager) page.findViewById(R.id.vpTeamPagePager)).setCurrentItem(tab, false);
		Run.pass(100);
		return page;
	}

	private static boolean shows(Activity a, String text) {
		// True when Run.find locates the text anywhere under the window's decor view.
		return Run.find(a.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void listsTeamsAndKeepsAnOpenedTeamOnTopAsFavourite() {
		Activity page = teams();
		assertTrue(shows(page, "Ichthus D1") && shows(page, "Jongens A1"));

		Run.click(page, "Ichthus H2");
		assertTrue(shows(page, "Ichthus H2"));
		page = Run.back();
		ListView list = (ListView) page.findViewById(R.id.mlist);
		// row 0 is the list's empty header
		assertEquals("Ichthus H2", ((TeamItem) list.getItemAtPosition(1)).getName());
		// kept as the app keeps it: each id after a comma, the newest first
		assertTrue(Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("favoriteTeamIds", "").startsWith(",503,"));
	}

	@Test
	public void overviewShowsInfoAndPlayersAndItsStarUnfollows() {
		Activity page = overview("Ichthus H1", 0);
		assertTrue(shows(page, "Heren 1 traint op dinsdag en donderdag in De Scheg.\nTrainer: Henk de Vries"));

		// Tapping the star of a followed team opens a confirmation dialog, and its positive button
		// confirms the unfollow.
		page.findViewById(R.id.ivIconTeamFavorite).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.settle();
		// Ichthus H1 has id 501 in this data, so the id missing from favoriteTeamIds shows the
		// unfollow was saved.
		assertFalse(Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("favoriteTeamIds", "").contains("501"));

		((ViewPager) page.findViewById(R.id.vpTeamPagePager)).setCurrentItem(2, false);
		Run.pass(100);
		assertTrue(shows(page, "Jan Bakker") && shows(page, "Kees Mulder"));

		ViewPager tabs = (ViewPager) page.findViewById(R.id.vpTeamPagePager);
		// Tab titles come from the pager adapter. The training tab's schedule sits in a web view,
		// so it is read through html rather than shows.
		assertEquals("Training", tabs.getAdapter().getPageTitle(3));
		tabs.setCurrentItem(3, false);
		Run.pass(100);
		assertTrue(html(tabs).contains("Dinsdag 20:00-22:00"));
	}

	/** What the web views under the view were given to show. */
	private static String html(View v) {
		if (v instanceof WebView) {
			// A web view that was never given data yields an empty string instead of failing on
			// the shadow's null record.
			return String.valueOf(shadowOf((WebView) v).getLastLoadDataWithBaseURL() == null ? "" : shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
		}
		String html = "";
		// The texts of all web views are joined in depth-first child order; for leaf views the
		// loop ends at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			html += html(((ViewGroup) v).getChildAt(i));
		}
		return html;
	}

	@Test
	public void playerPageSwipesToTheNextPlayer() {
		Activity page = overview("Ichthus H1", 2);
		Run.click(page, "Jan Bakker");
		Activity players = Run.next();
		assertTrue(players instanceof TeamPlayerPagerActivity);
		assertTrue(shows(players, "Spelverdeler"));
		// Before the swipe only the tapped player's page is shown, so the next player's name must
		// be absent.
		assertFalse(shows(players, "Kees Mulder"));

		Run.click(players, "Volgende ›");
		assertEquals(1, ((ViewPager) players.findViewById(R.id.vpTeamPlayerPager)).getCurrentItem());
		assertTrue(shows(players, "Kees Mulder"));
	}

	@Test
	public void agendaShowsTodaysEntryItsPageAndTheMonthWithTheICalTrainings() {
		Activity page = overview("Ichthus H1", 1);
		// The agenda loads asynchronously; waiting on its entry keeps the click from running
		// before the entry exists.
		Run.waitFor(() -> shows(page, "Teamvergadering"));

		Run.click(page, "Teamvergadering");
		ViewGroup content = (ViewGroup) page.findViewById(R.id.content_container2);
		String html = null;
		// The last web view found in the detail container gives the HTML; if there is none, html
		// stays null and the contains check fails.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				html = shadowOf((WebView) content.getChildAt(i)).getLastLoadDataWithBaseURL().data;
			}
		}
		assertTrue(html.contains("Na de training in de kantine."));

		Run.back();
		Run.click(page, "Dag");
		Run.click(page, "Maand");
		assertTrue(shows(page, "Training Heren 1"));
	}

	@Test
	public void theMonthListFollowsTheCalendarToTheNextMonth() {
		Activity page = overview("Ichthus H1", 1);
		Run.waitFor(() -> shows(page, "Teamvergadering"));
		Run.click(page, "Maand");
		ViewPager months = (ViewPager) page.findViewById(R.id.calendar_view_pager);
		// Turns the calendar one month forward without animation; the list below must follow,
		// showing that month's training and dropping today's meeting.
		months.setCurrentItem(months.getCurrentItem() + 1, false);
		Run.waitFor(() -> shows(page, "Training Heren 1"));
		assertFalse(shows(page, "Teamvergadering"));
	}

	@Test
	public void rankingsShowThePouleTableAndBackLeavesTheTeam() {
		Activity page = overview("Ichthus H1", 5);
		assertTrue(shows(page, "Promotieklasse B"));
		assertTrue(shows(page, "Set Up H1") && shows(page, "Punten") && shows(page, "6"));
		// each row: its rank once, the team after it, the points last
		TableLayout table = (TableLayout) Run.find(page.getWindow().getDecorView(), "Punten").getParent().getParent();
		// Child 0 is the header row, so child 1 holds the first-ranked team.
		TableRow first = (TableRow) table.getChildAt(1);
		// The rank text ends with a space after the dot, so the joined texts read "1. |Set Up H1".
		assertEquals("1. |Set Up H1", ((TextView) first.getChildAt(0)).getText() + "|" + ((TextView) first.getChildAt(1)).getText());
		assertEquals(6, first.getChildCount());

		// leaving the team pauses and removes the rankings tab with the other tabs
		page = Run.back();
		assertTrue(shows(page, "Ichthus JA1"));
	}

	@Test
	public void programMatchShowsDetailsAndRoutesToItsAddress() {
		Activity page = overview("Ichthus H1", 3);
		Run.click(page, "20:30");
		Run.pass(100);
		assertTrue(shows(page, "Promotieklasse B"));
		assertTrue(shows(page, "Sporthal De Scheg, Scheg 1, 8017 Zwolle"));

		Run.click(page, "Sporthal De Scheg, Scheg 1, 8017 Zwolle");
		Intent maps = shadowOf(Run.app()).getNextStartedActivity();
		// The address is form-encoded into the q parameter: each space becomes + and each comma
		// becomes %2C, so "Scheg 1," becomes Scheg+1%2C.
		assertEquals("http://maps.google.com/maps?q=Sporthal+De+Scheg%2C+Scheg+1%2C+8017+Zwolle", maps.getDataString());
	}

	@Test
	public void resultsOpenTheMatchPagerOnTheTappedMatch() {
		Activity page = overview("Ichthus H1", 4);
		Run.click(page, "3-1");
		Activity matches = Run.next();
		Run.pass(100);
		assertTrue(shows(matches, "Ichthus H1") && shows(matches, "Dynamo H2") && shows(matches, "25"));
		// sets are numbered from 1
		View firstSet = (View) Run.find(matches.getWindow().getDecorView(), "25").getParent();
		assertEquals("1", ((TextView) firstSet.findViewById(R.id.tvSetNr)).getText().toString());
		// Before the swipe, the third match's hall is not on any page the pager shows.
		assertFalse(shows(matches, "Sporthal Dynamo, Sportlaan 2, 8011 Apeldoorn"));

		Run.click(matches, "Volgende ›");
		Run.pass(100);
		assertEquals(1, ((ViewPager) matches.findViewById(R.id.vpTeamMatchPager)).getCurrentItem());
		// the pager now holds the third match, next to the shown one
		assertTrue(shows(matches, "Sporthal Dynamo, Sportlaan 2, 8011 Apeldoorn"));
	}

	// ---- rules and error paths the jobs rest on ----

	@Test
	public void onlyTheThreeLastOpenedTeamsStayFavourites() {
		Activity page = teams();
		// Opens four teams in turn. Each back returns the list activity used for the next tap.
		for (String team : new String[] { "Ichthus H1", "Ichthus D1", "Ichthus H2", "Ichthus JA1" }) {
			Run.click(page, team);
			page = Run.back();
		}
		ListView list = (ListView) page.findViewById(R.id.mlist);
		// The last opened team sits first, under the empty header, and the first opened team, H1,
		// sits at row 4.
		assertEquals("Ichthus JA1", ((TeamItem) list.getItemAtPosition(1)).getName());
		assertEquals("Ichthus H1", ((TeamItem) list.getItemAtPosition(4)).getName());
		String kept = Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("favoriteTeamIds", "");
		assertTrue(kept.contains(",504") && kept.contains(",503") && kept.contains(",502"));
		// Of the four ids only the three newest remain; 501, the first opened, was dropped.
		assertFalse(kept.contains(",501"));
	}

	@Test
	public void resultRowsOfTheTeamAreHighlightedOthersNot() {
		Activity page = overview("Ichthus H1", 4);
		// A result row is the grandparent of its score text. The team's own match is highlighted,
		// while the other row keeps colour 0, which is fully transparent.
		View own = (View) Run.find(page.getWindow().getDecorView(), "3-1").getParent().getParent();
		View other = (View) Run.find(page.getWindow().getDecorView(), "0-3").getParent().getParent();
		assertEquals(Run.app().getResources().getColor(R.color.ichthus_team_list_item_highlighted_bg),
				((ColorDrawable) own.getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) other.getBackground()).getColor());
	}

	@Test
	public void aTeamWithoutConnectionSaysSo() {
		Activity page = teams();
		// With Portal stopped before the tap, the team fails to load: the no-connection toast
		// appears and none of the team's info text does.
		Portal.stop();
		Run.click(page, "Ichthus D1");
		assertEquals(page.getString(R.string.no_connection_message), ShadowToast.getTextOfLatestToast());
		assertFalse(shows(page, "Dames 1 speelt haar thuiswedstrijden op zaterdag."));
	}
}
