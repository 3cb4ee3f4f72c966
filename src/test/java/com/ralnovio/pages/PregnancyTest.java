/*
 * Exercises the pregnancy calendar, the contraction timer and its graph, starting from the
 * "ichthus" dashboard. The due date is either set through the page's date picker or stored
 * beforehand in the "Prefs" shared preferences as epoch seconds, and then reopened to check that
 * it was kept. The timer tests press start and end with real sleeps, because entries carry
 * wall-clock times. They then compare the page's averages and graph points with values computed
 * from the entries the application holds. `Run.pass` lets the 90-second automatic end fire without
 * waiting.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.Run;
import com.ralnovio.models.Contraction;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/** The pregnancy calendar, the contraction timer and its graph, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PregnancyTest {

	/**
	 * Indexed by Calendar.MONTH, which counts from 0, so index 0 is January.
	 */
	private static final String[] MONTHS = { "januari", "februari", "maart", "april", "mei", "juni", "juli", "augustus",
			"september", "oktober", "november", "december" };

	private static Activity page(Activity start, String title) {
		Run.click(start, title);
		return Run.next();
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void theDueDateShowsItsWeekAndInformationAndIsKeptForTheNextVisit() {
		Activity start = Run.home("ichthus");
		Activity page = page(start, "Zwangerschap");
		// Before a due date is known, the week information is hidden and only the date picker is
		// offered.
		assertEquals(View.GONE, page.findViewById(R.id.contentcontainer).getVisibility());
		// due in 140 days: 20 weeks gone, so week 21
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, 140);
		((DatePicker) page.findViewById(R.id.dpResult)).updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH),
				due.get(Calendar.DAY_OF_MONTH));
		Run.click(page, "Opslaan");

		// The expected date text: the day without padding, the month name, then the year.
		String date = due.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[due.get(Calendar.MONTH)] + " " + due.get(Calendar.YEAR);
		View root = page.getWindow().getDecorView();
		assertEquals(View.GONE, page.findViewById(R.id.datepicker).getVisibility());
		assertNotNull(Run.find(root, "Week 21"));
		assertNotNull(Run.find(root, "Halverwege"));
		assertNotNull(Run.find(root, "Je baby is zo'n 25 centimeter lang."));
		assertNotNull(Run.find(root, "Begin met de babyuitzet."));
		assertEquals(date, text(page, R.id.curdate));

		// Leaving and reopening the page shows the week from the stored date, with no picker.
		start = Run.back();
		page = page(start, "Zwangerschap");
		assertEquals(View.GONE, page.findViewById(R.id.datepicker).getVisibility());
		assertEquals("Week 21", text(page, R.id.week));
		assertEquals(date, text(page, R.id.curdate));
	}

	@Test
	public void anEarlyWeekHidesTheEmptyBlocks() {
		Calendar due = Calendar.getInstance();
		// 280 - 250 = 30 days gone, which is 4 full weeks, so the page reports week 5.
		due.add(Calendar.DAY_OF_MONTH, 250);
		// The date is stored in seconds, so the milliseconds are divided by 1000.
		Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putLong("pregnancydate", due.getTimeInMillis() / 1000).commit();
		Activity page = page(Run.home("ichthus"), "Zwangerschap");
		assertEquals("Week 5", text(page, R.id.week));
		assertEquals("Het begin", text(page, R.id.block1_title));
		// Week 5 has text for only the first block, so the other two blocks are hidden.
		assertEquals(View.GONE, page.findViewById(R.id.block2_container).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.block3_container).getVisibility());
	}

	@Test
	public void aFailedRequestStopsTheSpinnerAndKeepsTheDateToChange() {
		// A stored date 100 days ahead, at 86400 seconds a day, means the page skips the picker
		// and requests the week at once.
		Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putLong("pregnancydate", System.currentTimeMillis() / 1000 + 86400 * 100).commit();
		Activity start = Run.home("ichthus");
		// The portal is stopped after the dashboard loads, so only the pregnancy request fails.
		Portal.stop();
		try {
			Activity page = page(start, "Zwangerschap");
			assertEquals(page.getString(R.string.pregnancycalendar_get_error), ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, page.findViewById(R.id.empty_list_view_spinner).getVisibility());
			assertEquals(View.VISIBLE, page.findViewById(R.id.contentcontainer).getVisibility());
			// The date change controls stay reachable, so the date can still be edited after the
			// failure.
			assertEquals(View.VISIBLE, page.findViewById(R.id.setdate_container).getVisibility());
		} finally {
			Run.portal();
		}
	}

	/** Taps start and end with real pauses: the timer stamps its entries with the wall clock. */
	private static void tap(Activity page, String button, long pauseAfter) throws InterruptedException {
		Run.click(page, button);
		// The sleep spaces the wall-clock stamps, so the averages come out measurable.
		Thread.sleep(pauseAfter);
	}

	private static String minutes(long millis) {
		// Whole seconds, truncated. For example, 65,400 ms becomes 65 s and reads "01:05 minuten".
		int seconds = (int) (millis / 1000);
		return String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60) + " minuten";
	}

	@Test
	public void theTimerAveragesLengthsAndTheIntervalsBetweenStarts() throws InterruptedException {
		Activity page = page(Run.home("ichthus"), "Weeën");
		// Each start and each end adds an entry: starts land at indexes 0, 2 and 4, ends at 1 and
		// 3.
		tap(page, "Start wee", 1100);
		tap(page, "Einde wee", 1000);
		tap(page, "Start wee", 1100);
		tap(page, "Einde wee", 3000);
		tap(page, "Start wee", 1100);

		List<Contraction> c = ((RalnovioApplication) Run.app()).getContractions();
		assertEquals(5, c.size());
		// start to start, over both intervals
		long between = (c.get(4).getTime() - c.get(0).getTime()) / 2;
		assertEquals(minutes(between), text(page, R.id.avgbetweencontraction));

		tap(page, "Einde wee", 0);
		// The three lengths are end minus start for each pair. The last pair ended with no pause,
		// so its length is close to 0.
		long length = (c.get(1).getTime() - c.get(0).getTime() + c.get(3).getTime() - c.get(2).getTime()
				+ c.get(5).getTime() - c.get(4).getTime()) / 3;
		assertEquals(minutes(length), text(page, R.id.avgcontraction));
		// With no contraction running, only start can be pressed.
		assertTrue(page.findViewById(R.id.startcontraction).isEnabled());
		assertTrue(!page.findViewById(R.id.endcontraction).isEnabled());
	}

	@Test
	public void aRunningContractionEndsByItselfAfterNinetySecondsAndResetEmptiesTheList() {
		Activity page = page(Run.home("ichthus"), "Weeën");
		Run.click(page, "Start wee");
		// Passing 91 s lets the automatic end after 90 s fire, which adds the end entry.
		Run.pass(91000);
		List<Contraction> c = ((RalnovioApplication) Run.app()).getContractions();
		// Two entries: the start and its automatic end.
		assertEquals(2, c.size());
		assertTrue(page.findViewById(R.id.startcontraction).isEnabled());

		Run.click(page, "Opnieuw beginnen");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		// The list from the application is cleared in place, so the one held here becomes empty.
		assertEquals(0, c.size());
		assertEquals("", text(page, R.id.avgcontraction));
	}

	@Test
	public void aContractionStartedBeforeLeavingCanBeEndedOnReturnAndEndsOnce() {
		Activity start = Run.home("ichthus");
		Run.click(page(start, "Weeën"), "Start wee");
		Run.back();
		Activity page = page(start, "Weeën");
		// The running contraction is still open when the page is opened again, so end is offered.
		assertTrue(page.findViewById(R.id.endcontraction).isEnabled());
		Run.pass(91000);
		// Exactly 2 entries, so the automatic end was recorded once, not once per page that was
		// opened.
		assertEquals(2, ((RalnovioApplication) Run.app()).getContractions().size());
	}

	@Test
	public void theGraphDrawsEachContractionAsASpikeOfItsLength() throws InterruptedException {
		Activity page = page(Run.home("ichthus"), "Weeën");
		// The first contraction lasts about 2.1 s, the second about 1.1 s.
		tap(page, "Start wee", 2100);
		tap(page, "Einde wee", 500);
		tap(page, "Start wee", 1100);
		tap(page, "Einde wee", 0);

		Run.click(page, "Grafiek");
		// The graph takes the place of the timer buttons.
		assertNull(Run.find(page.getWindow().getDecorView(), "Start wee"));
		ViewGroup container = (ViewGroup) page.findViewById(R.id.graphcontainer);
		GraphView graph = (GraphView) container.getChildAt(0);
		assertTrue(graph.getWidth() > 0 && graph.getHeight() > 0);
		List<String> points = new ArrayList<String>();
		for (GraphViewDataInterface d : graph.getSeries().get(0).getData()) {
			// Y values are cut to whole seconds, so 2.1 reads 2 and 1.1 reads 1.
			points.add((long) d.getY() + "");
		}
		// a start at 0, the end at its length in seconds and back to 0, twice
		assertEquals("[0, 2, 0, 0, 1, 0]", points.toString());
		List<Contraction> c = ((RalnovioApplication) Run.app()).getContractions();
		// Point 4 is the second contraction's peak, placed at the time of its end entry, index 3.
		assertEquals(c.get(3).getTime(), (long) graph.getSeries().get(0).getData()[4].getX());
		// The x labels show wall-clock time as hours, minutes and seconds.
		assertEquals(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(c.get(0).getTime())),
				graph.getCustomLabelFormatter().formatLabel(c.get(0).getTime(), true));
	}
}
