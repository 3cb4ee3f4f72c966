/*
 * Holds one calendar event, built from CMS input or from an iCal component, and turns its start
 * and end into display text. The constructor copies the given fields and, when a component is
 * passed, reads its RRULE and RDATE values. Items sort by start date through compareTo.
 * getTimeString chooses a format from the input type, from whether times of day are set, and from
 * how the event spans a given day. Static helpers clear or test the time-of-day fields and build
 * month name arrays from string resources.
 */
package com.ralnovio.models;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import fresh.mavie.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.fortuna.ical4j.model.Component;

public class AgendaItem implements Serializable, Comparable<AgendaItem> {

	private static final long serialVersionUID = -9094954077242995929L;
	private String title;
	private String location;
	private String content;
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * Values for inputType; getTimeString always formats CMS items as dates only, while ICAL items
	 * with a time of day also get times.
	 */
	public static final int INPUT_TYPE_CMS = 1;
	public static final int INPUT_TYPE_ICAL = 2;
	private int inputType;
	/**
	 * Raw RRULE value from the iCal component; null when the property is absent or no component
	 * was given.
	 */
	private String recurrenceRule;
	private String recurrenceDate;

	public AgendaItem(String title, String content, String location,
			Calendar startDate, Calendar endDate, int inputType,
			Component icalComponent) {
		super();
		this.title = title;
		this.content = content;
		this.location = location;
		this.startDate = startDate;
		this.endDate = endDate;
		this.inputType = inputType;
		if (icalComponent != null) {
			Log.e("agenda","icalComponent: "+icalComponent.getProperties());
			// Each property is read only when present, so a missing RRULE or RDATE leaves its
			// field null instead of throwing.
			this.recurrenceRule = (icalComponent.getProperty("RRULE") == null) ? null
					: icalComponent.getProperty("RRULE").getValue();
			this.recurrenceDate = (icalComponent.getProperty("RDATE") != null) ? icalComponent
					.getProperty("RDATE").getValue() : null;
		}

	}

	public int getInputType() {
		return inputType;
	}

	public String getTitle() {
		return title;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getRecurrenceRule() {
		return recurrenceRule;
	}

	public String getRecurrenceDate() {
		return recurrenceDate;
	}

	public String getContent() {
		return content;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	/**
	 * Ordering uses start dates alone, so two items with equal starts compare as 0 whatever else
	 * differs; a null start on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(AgendaItem otherAgendaItem) {
		return startDate.compareTo(otherAgendaItem.getStartDate());
	}

	/**
	 * Mutates the calendar passed in and returns that same object, leaving the date part
	 * unchanged.
	 */
	public static Calendar clearCalendarTime(Calendar c) {
		c.clear(Calendar.MILLISECOND);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.HOUR_OF_DAY);
		c.clear(Calendar.HOUR);
		// Setting HOUR_OF_DAY back to 0 after clearing makes midnight explicit, so later get calls
		// and hasNoOrZeroTimeSet both see hour 0.
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c;
	}

	/**
	 * True when each of hour-of-day, hour, minute and second is either unset or zero; milliseconds
	 * are not checked, so 00:00:00.500 counts as no time while 00:01 does not.
	 */
	public static boolean hasNoOrZeroTimeSet(Calendar c) {
		return  ((!c.isSet(Calendar.HOUR_OF_DAY) || c.get(Calendar.HOUR_OF_DAY) == 0)
				&&
				(!c.isSet(Calendar.HOUR) || c.get(Calendar.HOUR) == 0)
				&&
				(!c.isSet(Calendar.MINUTE) || c.get(Calendar.MINUTE) == 0)
				&&
				(!c.isSet(Calendar.SECOND) || c.get(Calendar.SECOND) == 0));
	}

	/**
	 * Returns the item's time text relative to currentDay, or null in month view for items that
	 * collapse to a single date.
	 */
	public String getTimeString(Context context, Calendar currentDay,
			boolean forMonthView) {
		getMonthNames(context);
		getFullMonthNames(context);
		// 12-hour format with AM/PM by default, replaced by 24-hour when the device setting asks
		// for it.
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
		if (DateFormat.is24HourFormat(context)) {
			df = new SimpleDateFormat("HH:mm");
		}

		Calendar item_start_date = getStartDate();
		// The end is cloned because the day adjustment below mutates it; the start is only read,
		// so it is not cloned.
		Calendar item_end_date = getEndDate() == null ? null : (Calendar) getEndDate().clone();
		// The current day's limit is currentDay plus one day and one second, so a currentDay at
		// midnight of day D gives 00:00:01 on day D+1.
		Calendar current_last_date = (Calendar) currentDay.clone();
		current_last_date.add(Calendar.DATE, 1);
		current_last_date.add(Calendar.SECOND, 1);
		// an end without a time of day is exclusive, so it belongs to the previous day
		if (item_end_date != null
				&&
				AgendaItem.hasNoOrZeroTimeSet(item_end_date)) {
			// For example, an end at midnight of day 5 moves to midnight of day 4, so a one-day
			// event from day 4 to day 5 is no longer after its start and shows as one date.
			item_end_date.add(Calendar.DATE, -1);
		}

		String retVal = null;
		// CMS items and starts without a time of day get date-only text: a range when the adjusted
		// end is later than the start, otherwise the single date, or null in month view.
		if (getInputType() == AgendaItem.INPUT_TYPE_CMS
				|| AgendaItem.hasNoOrZeroTimeSet(item_start_date)) {
			retVal = DateUtils.formatDateTime(context,item_start_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
			
			if (item_end_date != null
					&&
					item_end_date.after(item_start_date)) {
				retVal += " - " + DateUtils.formatDateTime(context,item_end_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
			}
			else if (forMonthView) {
				retVal = null;
			}
		} else {
			// The end is not before the current day's limit, so the event runs past this day and
			// both full date-times are shown.
			if (item_end_date != null
					&&
					!current_last_date.after(item_end_date)) {
				retVal = DateUtils.formatDateTime(context,item_start_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
				retVal += " " + df.format(item_start_date.getTime());
				retVal +=  " - " + DateUtils.formatDateTime(context,item_end_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
				retVal += " " + df.format(item_end_date.getTime());
			} else if (item_start_date.before(currentDay)) {
				retVal = DateUtils.formatDateTime(context,item_start_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
				retVal += " " + df.format(item_start_date.getTime());
				if (item_end_date != null) {
					retVal +=  " - " + DateUtils.formatDateTime(context,item_end_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
					retVal += " " + df.format(item_end_date.getTime());
				}
			} else if (item_end_date == null) {
				retVal = DateUtils.formatDateTime(context,item_start_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
			} else if (item_end_date.after(item_start_date)) {
				String item_start_time = df.format(item_start_date.getTime());
				String item_end_time = df.format(item_end_date.getTime());

				retVal = DateUtils.formatDateTime(context,item_start_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE)+ ": ";
				retVal += item_start_time + " - " + item_end_time;
			} else {
				// End not after start, such as a zero-length event: the single date, or null in
				// month view.
				retVal = (forMonthView) ? null : DateUtils.formatDateTime(context,item_start_date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
			}
		}

		return retVal;
	}

	/**
	 * Gives the day of month, a newline, then the short month name; Calendar.MONTH is 0-based, so
	 * it indexes the 12-entry array directly with January at 0.
	 */
	public String getStartDateString(Context context) {
		String[] month_names = getMonthNames(context);

		return startDate.get(Calendar.DATE) + "\n"
				+ month_names[startDate.get(Calendar.MONTH)];
	}

	/**
	 * Builds a new array on every call from string resources, in Calendar month order.
	 */
	public static String[] getMonthNames(Context context) {
		return new String[] { context.getString(R.string.month_jan),
				context.getString(R.string.month_feb),
				context.getString(R.string.month_maa),
				context.getString(R.string.month_apr),
				context.getString(R.string.month_mei),
				context.getString(R.string.month_jun),
				context.getString(R.string.month_jul),
				context.getString(R.string.month_aug),
				context.getString(R.string.month_sep),
				context.getString(R.string.month_okt),
				context.getString(R.string.month_nov),
				context.getString(R.string.month_dec) };
	}
	
	/**
	 * Same order as getMonthNames, but with the full-length names.
	 */
	public static String[] getFullMonthNames(Context context) {
		return new String[] { context.getString(R.string.month_full_jan),
				context.getString(R.string.month_full_feb),
				context.getString(R.string.month_full_maa),
				context.getString(R.string.month_full_apr),
				context.getString(R.string.month_full_mei),
				context.getString(R.string.month_full_jun),
				context.getString(R.string.month_full_jul),
				context.getString(R.string.month_full_aug),
				context.getString(R.string.month_full_sep),
				context.getString(R.string.month_full_okt),
				context.getString(R.string.month_full_nov),
				context.getString(R.string.month_full_dec) };
	}
}
