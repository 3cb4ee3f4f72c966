package com.elvoro.calendarview;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Day arithmetic of the calendar: a day is a GregorianCalendar in the default zone at local
 * midnight, so two days compare with equals() and an event date is its getTimeInMillis().
 */
class DateHelper {

	/**
	 * Today at 00:00:00.000 local time.
	 */
	static Calendar createCurrentBeginDayCalendar() {
		return beginOfDay(Calendar.getInstance());
	}

	/**
	 * A new calendar at local midnight of the day the argument falls on.
	 */
	static Calendar beginOfDay(Calendar day) {
		return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The millis of local midnight of the day the given millis fall on.
	 */
	static long beginOfDay(long millis) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		return beginOfDay(day).getTimeInMillis();
	}

	static boolean isSameDay(Calendar a, Calendar b) {
		return a != null && b != null
				&& a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
				&& a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
	}
}
