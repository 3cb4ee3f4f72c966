package com.elvoro.calendarview;

/**
 * Told when the user taps a day of the month grid.
 */
public interface CalendarDatePick {
	public void onDatePicked(CalendarAdapter.DayCell dayCell);
}
