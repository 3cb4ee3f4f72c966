package com.elvoro.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fresh.mavie.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * One page of the month pager (root of layout calendar_month): the month title, the weekday
 * header and the grid of day cells. A tap on a day is passed to the date pick observer; the
 * pager asks it to report month changes to the month changed observer.
 */
public class CalendarMonthView extends LinearLayout {

	private static final int[] MONTH_NAMES = { R.string.month_full_jan, R.string.month_full_feb,
			R.string.month_full_maa, R.string.month_full_apr, R.string.month_full_mei,
			R.string.month_full_jun, R.string.month_full_jul, R.string.month_full_aug,
			R.string.month_full_sep, R.string.month_full_okt, R.string.month_full_nov,
			R.string.month_full_dec };

	private final CalendarAdapter mAdapter;
	/** First day of the shown month at local midnight */
	private Calendar mMonth = DateHelper.createCurrentBeginDayCalendar();
	private Calendar mCurrentDay;
	private TextView mTitle;
	private CalendarDatePick mPickObserver;
	private CalendarMonthChangedObserver mMonthChangedObserver;

	public CalendarMonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mAdapter = new CalendarAdapter(context);
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mAdapter.setMonth(mMonth);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitle = (TextView) findViewById(R.id.calendar_month_title);

		LinearLayout weekdays = (LinearLayout) findViewById(R.id.calendar_month_weekdays);
		for (String name : getResources().getStringArray(R.array.calendar_weekdays)) {
			TextView tv = new TextView(getContext());
			tv.setText(name);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(getResources().getColor(R.color.calendar_weekday_text));
			weekdays.addView(tv, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}

		GridView grid = (GridView) findViewById(R.id.calendar_month_grid);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CalendarAdapter.DayCell cell = mAdapter.getItem(position);
				if (cell != null && mPickObserver != null) {
					mPickObserver.onDatePicked(cell);
				}
			}
		});
		updateTitle();
	}

	private void updateTitle() {
		if (mTitle != null) {
			mTitle.setText(getResources().getString(MONTH_NAMES[mMonth.get(Calendar.MONTH)]) + " " + mMonth.get(Calendar.YEAR));
		}
	}

	/**
	 * Shows the month the argument falls in; event dates and the current day are kept.
	 */
	public void setMonth(Calendar month) {
		mMonth = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
		mAdapter.setMonth(mMonth);
		updateTitle();
	}

	/**
	 * The first day of the shown month; a copy, so callers may change it.
	 */
	public Calendar getMonth() {
		return (Calendar) mMonth.clone();
	}

	/**
	 * Highlights that day; null selects no day.
	 */
	public void setCurrentDay(Calendar day) {
		mCurrentDay = day == null ? null : DateHelper.beginOfDay(day);
		mAdapter.setCurrentDay(mCurrentDay);
	}

	/**
	 * The selected day at local midnight, or null.
	 */
	public Calendar getCurrentDay() {
		return mCurrentDay == null ? null : (Calendar) mCurrentDay.clone();
	}

	public void setEventDates(HashSet<Long> eventDates) {
		mAdapter.setEventDates(eventDates);
	}

	public void addEventDates(HashSet<Long> eventDates) {
		mAdapter.addEventDates(eventDates);
	}

	public void addEventDate(long eventDate) {
		mAdapter.addEventDate(eventDate);
	}

	/**
	 * The cells of the shown month in date order.
	 */
	public CalendarAdapter.DayCell[] getDayCells() {
		return mAdapter.getDayCells();
	}

	public void registerCalendarDatePickObserver(CalendarDatePick pickObserver) {
		mPickObserver = pickObserver;
	}

	public void registerMonthChangedObserver(CalendarMonthChangedObserver observer) {
		mMonthChangedObserver = observer;
	}

	public void setOnTitleClickListener(View.OnClickListener listener) {
		if (mTitle != null) {
			mTitle.setOnClickListener(listener);
		}
	}

	/**
	 * Reports the month now shown, which lies offset months from this view's own month, with
	 * the day cells of that month.
	 */
	public void notifyMonthChangedObserver(int offset) {
		if (mMonthChangedObserver != null) {
			Calendar shown = getMonth();
			shown.add(Calendar.MONTH, offset);
			mMonthChangedObserver.onMonthChanged(shown, CalendarAdapter.buildDayCells(shown));
		}
	}
}
