/*
 * Callback interface that receives the new month together with its day cells.
 */
package com.elvoro.calendarview;

import java.util.Calendar;

public interface CalendarMonthChangedObserver {
	public void onMonthChanged(Calendar month, CalendarAdapter.DayCell[] cells);
}
