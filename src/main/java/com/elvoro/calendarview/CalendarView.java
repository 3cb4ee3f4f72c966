/*
 * Builds a month calendar widget by inflating a layout that holds a ViewPager and attaching a
 * MonthPagerAdapter to it. Every public method forwards to that one adapter. Observers and the
 * title click listener are handed over through the pager's adapter. State and queries such as the
 * current day, month, day cells and event dates go through the stored field.
 */
package com.elvoro.calendarview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fresh.mavie.R;

import java.util.Calendar;
import java.util.HashSet;

public class CalendarView extends LinearLayout {
	private ViewPager	pager;
	private MonthPagerAdapter adapter;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot set to true makes this LinearLayout the parent, so the
		// findViewById call below can locate the pager.
		li.inflate(R.layout.calendar_view, this, true);

		pager = (ViewPager) findViewById(R.id.calendar_view_pager);
		adapter = new MonthPagerAdapter(li, pager);

		pager.setAdapter(adapter);
		// This must come after setAdapter, because a ViewPager with no adapter ignores a request
		// to change the current item.
		pager.setCurrentItem(499);
	}

	/**
	 * Casts the pager's adapter back to MonthPagerAdapter, which relies on the pager still holding
	 * the adapter set in the constructor.
	 */
	public final void registerCalendarDatePickObserver(CalendarDatePick pickObserver) {
		((MonthPagerAdapter) pager.getAdapter()).setPickObserver(pickObserver);
	}

	public final void registerCalendarMonthChangedObserver(CalendarMonthChangedObserver monthChangedObserver) {
		((MonthPagerAdapter) pager.getAdapter()).setMonthChangedObserver(monthChangedObserver);
	}
	
	public final void setOnTitleClickListener(final View.OnClickListener onTitleClickListener){
		((MonthPagerAdapter) pager.getAdapter()).setOnTitleClickListener(onTitleClickListener);
	}

	public final void setCurrentDay(Calendar dt) {
		adapter.setCurrentDay(dt);
	}

	public final Calendar getCurrentDay() {
		return adapter.getCurrentDay();
	}

	public final CalendarAdapter.DayCell[] getCurrentDayCells() {
		return adapter.getCurrentDayCells();
	}

	public final void setMonth(Calendar month) {
		adapter.setMonth(month);
	}

	public final Calendar getMonth() {
		return adapter.getMonth();
	}

	public final void setEventDates(HashSet<Long> events) {
		adapter.setEventDates(events);
	}

	public final void addEventDates(HashSet<Long> events) {
		adapter.addEventDates(events);
	}

	public final void addEventDate(long date) {
		adapter.addEventDate(date);
	}
}
