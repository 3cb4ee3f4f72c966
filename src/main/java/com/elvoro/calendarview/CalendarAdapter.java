package com.elvoro.calendarview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fresh.mavie.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Grid adapter of one month: weeks start on Monday, the positions before the first day are
 * blank, every other position is a DayCell showing its day number, a mark when an event falls
 * on it (any time of that day; event dates are kept as the midnight of their day) and a
 * highlight when it is the current (selected) day.
 */
public class CalendarAdapter extends BaseAdapter {

	/**
	 * One day of the grid.
	 */
	public static class DayCell {
		private final int year;
		private final int month;
		private final int day;

		DayCell(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		/**
		 * The day at local midnight; a new calendar on every call, so callers may change it.
		 */
		public Calendar getDate() {
			return new GregorianCalendar(year, month, day);
		}

		int getDay() {
			return day;
		}
	}

	/**
	 * The cells of all days of the month the argument falls in, in date order.
	 */
	static DayCell[] buildDayCells(Calendar month) {
		int year = month.get(Calendar.YEAR);
		int monthIndex = month.get(Calendar.MONTH);
		int days = new GregorianCalendar(year, monthIndex, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		DayCell[] cells = new DayCell[days];
		for (int i = 0; i < days; i++) {
			cells[i] = new DayCell(year, monthIndex, i + 1);
		}
		return cells;
	}

	private final LayoutInflater mInflater;
	private DayCell[] mCells = new DayCell[0];
	private int mLeadingBlanks;
	private HashSet<Long> mEventDates = new HashSet<Long>();
	private Calendar mCurrentDay;
	private final Calendar mToday = DateHelper.createCurrentBeginDayCalendar();

	CalendarAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	void setMonth(Calendar month) {
		mCells = buildDayCells(month);
		Calendar first = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
		// Monday is column 0
		mLeadingBlanks = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
		notifyDataSetChanged();
	}

	DayCell[] getDayCells() {
		return mCells.clone();
	}

	void setCurrentDay(Calendar currentDay) {
		mCurrentDay = currentDay;
		notifyDataSetChanged();
	}

	void setEventDates(HashSet<Long> eventDates) {
		mEventDates = new HashSet<Long>();
		addEventDates(eventDates);
	}

	void addEventDates(HashSet<Long> eventDates) {
		for (Long eventDate : eventDates) {
			mEventDates.add(DateHelper.beginOfDay(eventDate));
		}
		notifyDataSetChanged();
	}

	void addEventDate(long eventDate) {
		mEventDates.add(DateHelper.beginOfDay(eventDate));
		notifyDataSetChanged();
	}

	boolean hasEvent(DayCell cell) {
		return mEventDates.contains(cell.getDate().getTimeInMillis());
	}

	@Override
	public int getCount() {
		return mLeadingBlanks + mCells.length;
	}

	@Override
	public DayCell getItem(int position) {
		return position < mLeadingBlanks ? null : mCells[position - mLeadingBlanks];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position) != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.calendar_day, parent, false);
		}
		TextView tvDay = (TextView) view.findViewById(R.id.calendar_day_number);
		View mark = view.findViewById(R.id.calendar_day_event);
		DayCell cell = getItem(position);
		if (cell == null) {
			tvDay.setText("");
			mark.setVisibility(View.INVISIBLE);
			view.setBackgroundResource(0);
			return view;
		}
		Calendar date = cell.getDate();
		tvDay.setText(String.valueOf(cell.getDay()));
		boolean isToday = DateHelper.isSameDay(date, mToday);
		tvDay.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
		tvDay.setTextColor(view.getResources().getColor(isToday ? R.color.calendar_today_text : R.color.calendar_day_text));
		mark.setVisibility(hasEvent(cell) ? View.VISIBLE : View.INVISIBLE);
		view.setBackgroundResource(DateHelper.isSameDay(date, mCurrentDay) ? R.drawable.calendar_day_selected : 0);
		return view;
	}
}
