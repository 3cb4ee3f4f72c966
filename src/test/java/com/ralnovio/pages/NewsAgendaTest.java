/*
 * Checks the news and agenda screens against the portal's served data, opening each from the
 * "ichthus" dashboard. The agenda helpers move the month calendar by whole-month swipes. `listed`
 * reads every adapter row, whether scrolled off or not, and `day` and `marked` inspect the day
 * cell of the month in view. Category filters are checked both on screen and through the
 * comma-terminated id list kept in the "Prefs" shared preferences. The last test stops the portal
 * to show the offline path, then starts it again.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvoro.calendarview.CalendarView;
import com.ralnovio.Run;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/** The news and agenda pages, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class NewsAgendaTest {

	/**
	 * Opens the dashboard of the "ichthus" app, taps the tile with that title and returns the
	 * activity that tap started.
	 */
	private static Activity page(String title) {
		Activity start = Run.home("ichthus");
		Run.click(start, title);
		return Run.next();
	}

	@Test
	public void newsListOpensAnItemAndTheDrawerHidesACategoryForGood() {
		Activity page = page("Nieuws");
		View root = page.getWindow().getDecorView();
		// The list is ready once its last-loaded headline appears.
		Run.waitFor(() -> Run.find(root, "Kerstnachtdienst") != null);

		Run.click(page, "Nieuwe predikant beroepen");
		assertNotNull(Run.find(root, "Nieuwe predikant beroepen"));
		// The article opens in the same activity, and its body is the last child of the content
		// container.
		ViewGroup article = (ViewGroup) page.findViewById(R.id.content_container2);
		WebView wv = (WebView) article.getChildAt(article.getChildCount() - 1);
		// The body HTML is read from what was loaded into the WebView, so markup and image names
		// can be checked without rendering.
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<b>ds. Jansen</b> het beroep") && html.contains("news1-e53935.png"));
		Run.back();

		Run.click(page, "Categorieën");
		Run.click(page, "Jeugd");
		assertNull(Run.find(root, "Jeugdkamp 2027"));
		// Hidden category ids are stored as a string with a trailing comma after each id. Hiding
		// only Jeugd stores "2,".
		assertEquals("2,", page.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("unFavoriteNewsCatIds", ""));
	}

	/** The agenda page with its month calendar turned, a swipe at a time, to the given month. */
	private static Activity agenda(int year, int month) {
		Activity page = page("Agenda");
		Run.waitFor(() -> listed(page).contains("Bijbelkring"));
		ViewPager pager = (ViewPager) page.findViewById(R.id.calendar_view_pager);
		CalendarView calendar = (CalendarView) page.findViewById(R.id.calendarView);
		// The count of whole months from the calendar's shown month to the target. From March 2026
		// (month 2) to December 2026 (month 11) it is (0)*12 + 11 - 2 = 9 swipes forward. A
		// negative count swipes back.
		int months = (year - calendar.getMonth().get(Calendar.YEAR)) * 12 + month - calendar.getMonth().get(Calendar.MONTH);
		// Steps by the sign of the count, one page at a time, and does nothing when the target
		// month is already shown.
		for (int i = 0; i != months; i += Integer.signum(months)) {
			pager.setCurrentItem(pager.getCurrentItem() + Integer.signum(months), false);
			Run.waitFor(() -> listed(page).contains("Bijbelkring"));
		}
		return page;
	}

	/** The titles of the agenda list, shown or scrolled off. */
	private static List<String> listed(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.mlist);
		List<String> titles = new ArrayList<String>();
		// Building each row through the adapter also counts rows scrolled out of the list's
		// window. A list that is not VISIBLE yields an empty result.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** The day cell of that day on the month page shown. */
	private static View day(Activity page, int day) {
		// the next frame lays out what changed
		Run.settle();
		ViewPager pager = (ViewPager) page.findViewById(R.id.calendar_view_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View month = pager.getChildAt(i);
			// As in the pager of the media tests, the month page whose left edge matches the
			// scroll offset is the one on screen.
			if (month.getLeft() == pager.getScrollX()) {
				// The day number's text view sits inside the day cell, so its parent is the cell
				// that holds the event marker.
				return (View) Run.find(month, String.valueOf(day)).getParent();
			}
		}
		throw new AssertionError("no month shown");
	}

	private static boolean marked(Activity page, int day) {
		// A day counts as marked when its event indicator is visible.
		return day(page, day).findViewById(R.id.calendar_day_event).getVisibility() == View.VISIBLE;
	}

	@Test
	public void agendaMarksDaysFromPortalAndFeedListsADayAndFollowsTheMonth() {
		Activity page = agenda(2026, Calendar.DECEMBER);
		// December 2026 lists five Bijbelkring evenings and three one-off events, in date order.
		assertEquals(Arrays.asList("Bijbelkring", "Bijbelkring", "Kerstconcert", "Bijbelkring", "Jeugddienst", "Bijbelkring", "Kerstnachtdienst", "Bijbelkring"), listed(page));
		// Day 14 has no event and stays unmarked.
		assertTrue(marked(page, 13) && marked(page, 20) && marked(page, 24) && marked(page, 16) && marked(page, 30));
		assertFalse(marked(page, 14));

		Run.click(day(page, 16));
		// Tapping a day narrows the list to that day's events.
		assertEquals(Arrays.asList("Bijbelkring"), listed(page));

		ViewPager pager = (ViewPager) page.findViewById(R.id.calendar_view_pager);
		// One swipe forward moves the calendar to January 2027, and the list follows the month.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		Run.waitFor(() -> listed(page).contains("Nieuwjaarsreceptie"));
		assertFalse(listed(page).contains("Kerstconcert"));
		assertTrue(marked(page, 10) && marked(page, 6) && marked(page, 27));
	}

	@Test
	public void theMonthListHoldsTheEventsOfItsLastDay() {
		// 30 September 2026 is a Wednesday, the Bijbelkring's day
		Activity page = agenda(2026, Calendar.SEPTEMBER);
		// September 2026 has five Wednesdays: 2, 9, 16, 23 and 30. The count reaches 5 only if the
		// month's list includes its last day.
		assertEquals(5, Collections.frequency(listed(page), "Bijbelkring"));
	}

	@Test
	public void agendaItemPageHandsTheEventToTheCalendar() {
		// a device has an app that takes shared text
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		shadowOf(Run.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		Activity page = agenda(2026, Calendar.DECEMBER);
		Run.click(day(page, 24));
		// the one row, taller than the list's room under the calendar
		Run.click(((ListView) page.findViewById(R.id.mlist)).getChildAt(0));
		// The item details replace the list in the same activity.
		View root = page.getWindow().getDecorView();
		assertNotNull(Run.find(root, "Locatie: Ichthuskerk, Zwolle"));

		Run.find(root, "Zet in mijn agenda").performClick();
		// The started intent wraps the calendar insert intent as EXTRA_INTENT, which is where its
		// fields are read from.
		Intent event = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		assertEquals("Kerstnachtdienst", event.getStringExtra(CalendarContract.Events.TITLE));
		// Begin and end are compared in the default time zone: 22:00 to 23:30 on the 24th.
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 22, 0).getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 23, 30).getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}

	@Test
	public void agendaDrawerFiltersACategoryOutOfListAndCalendar() {
		Activity page = agenda(2026, Calendar.DECEMBER);
		// the action bar's item
		Run.find(page.getWindow().getDecorView(), "Categorieën").performClick();
		// Lets the drawer open before one of its categories is tapped.
		Run.settle();
		Run.click(page, "Kerkdiensten");
		Run.waitFor(() -> !listed(page).contains("Bijbelkring"));
		// With church services filtered out, only the concert and the youth service remain in
		// December.
		assertEquals(Arrays.asList("Kerstconcert", "Jeugddienst"), listed(page));
		assertFalse(marked(page, 24) || marked(page, 16));
		assertTrue(marked(page, 13));
		// Only the id of Kerkdiensten, 3, is stored as hidden.
		assertEquals("3,", page.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("unFavoriteAgendaCatIds", ""));
	}

	@Test
	public void withoutAConnectionTheNewsPageSaysSoAndShowsAnEmptyList() {
		Activity start = Run.home("ichthus");
		// The portal is stopped after the dashboard has loaded, so only the news request meets no
		// connection.
		Portal.stop();
		try {
			Run.click(start, "Nieuws");
			Activity page = Run.next();
			Run.waitFor(() -> page.getString(R.string.no_connection_message).equals(ShadowToast.getTextOfLatestToast()));
			assertNotNull(Run.find(page.getWindow().getDecorView(), page.getString(R.string.list_empty_message)));
		} finally {
			// Starts the portal again even when an assertion fails, so it is running for later
			// tests.
			Run.portal();
		}
	}
}
