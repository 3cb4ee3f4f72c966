/*
 * Pages through calendar months with only three month views, which the ViewPager reuses by taking
 * its position modulo three, while reporting a fixed large count so the user can keep swiping. The
 * constructor fills the views with the previous, current and next month counted from today. Each
 * bulk setter finds the views at the pager's current position, one before it and one after it, and
 * gives all three the same data. Scrolling is handled in instantiateItem: once all three views are
 * attached, a request for a neighbouring position moves the view being reused one month past the
 * current view's month and notifies its observers with -1 (right) or 1 (left). Views are never
 * detached in destroyItem, so the same three stay children of the pager.
 */
package com.elvoro.calendarview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

class MonthPagerAdapter extends PagerAdapter {
	
	/**
	 * The three reused month views in the order previous, current, next; position p maps to index
	 * p % 3, so three consecutive positions reach three different views.
	 */
	private List<CalendarMonthView> pages = null;
	private ViewPager mPager;
	
	/**
	 * Count reported to the pager; because views are recycled by modulo, it limits only how far
	 * the user can swipe, not how many views exist.
	 */
	public static final int INFINITE = 998;

    public MonthPagerAdapter(LayoutInflater inflater, ViewPager pager) {
		pages = new ArrayList<CalendarMonthView>();
		mPager = pager;
		Calendar calBefore;
	    Calendar calCurrent;
	    Calendar calAfter;
		// Three separate calendars, so moving one by a month leaves the other two untouched.
		calBefore = DateHelper.createCurrentBeginDayCalendar();
		calCurrent = DateHelper.createCurrentBeginDayCalendar();
		calAfter = DateHelper.createCurrentBeginDayCalendar();
		
		CalendarMonthView viewBefore;
		CalendarMonthView viewCurrent;
		CalendarMonthView viewAfter;
		
		viewBefore = getView(inflater);
		viewCurrent = getView(inflater);
		viewAfter = getView(inflater);

		// Adding 0 keeps the current month; with today in March the views get February, March and
		// April at list indices 0, 1 and 2.
		calBefore.add(Calendar.MONTH, -1);
		calCurrent.add(Calendar.MONTH, 0);
		calAfter.add(Calendar.MONTH, 1);
		viewBefore.setMonth(calBefore);
		viewCurrent.setMonth(calCurrent);
		viewAfter.setMonth(calAfter);
		
		pages.add(viewBefore);
		pages.add(viewCurrent);
		pages.add(viewAfter);
	}

	/**
	 * The same day goes to the visible view and both neighbours, so a swipe in either direction
	 * shows it too; without a pager nothing changes.
	 */
	public void setCurrentDay(Calendar currentDay) {
		if(mPager != null) {
			int pagerPosition = mPager.getCurrentItem();
			CalendarMonthView viewBefore = pages.get((pagerPosition -1) % pages.size());
			CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
			CalendarMonthView viewAfter = pages.get((pagerPosition + 1) % pages.size());
			viewBefore.setCurrentDay(currentDay);
			viewCurrent.setCurrentDay(currentDay);
			viewAfter.setCurrentDay(currentDay);
		}
	}

	/**
	 * Reads only the view at the pager's current position; unlike the setters there is no pager
	 * check, so a pager must already be set.
	 */
	public Calendar getCurrentDay() {
		int pagerPosition = mPager.getCurrentItem();
		CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
		return viewCurrent.getCurrentDay();
	}

	/**
	 * The same set is handed to all three views at and around the current position; does nothing
	 * while no pager is known.
	 */
	public void setEventDates(HashSet<Long> eventDates) {
		if(mPager != null) {
			int pagerPosition = mPager.getCurrentItem();
			CalendarMonthView viewBefore = pages.get((pagerPosition -1) % pages.size());
			CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
			CalendarMonthView viewAfter = pages.get((pagerPosition + 1) % pages.size());
			viewBefore.setEventDates(eventDates);
			viewCurrent.setEventDates(eventDates);
			viewAfter.setEventDates(eventDates);
		}
	}
	
	/**
	 * Same lookup as setEventDates, but calls addEventDates on each view instead of setEventDates.
	 */
	public void addEventDates(HashSet<Long> eventDates) {
		if(mPager != null) {
			int pagerPosition = mPager.getCurrentItem();
			CalendarMonthView viewBefore = pages.get((pagerPosition -1) % pages.size());
			CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
			CalendarMonthView viewAfter = pages.get((pagerPosition + 1) % pages.size());
			viewBefore.addEventDates(eventDates);
			viewCurrent.addEventDates(eventDates);
			viewAfter.addEventDates(eventDates);
		}
	}

	/**
	 * Single-date variant of addEventDates, sent to the same three views.
	 */
	public void addEventDate(long eventDate) {
		if(mPager != null) {
			int pagerPosition = mPager.getCurrentItem();
			CalendarMonthView viewBefore = pages.get((pagerPosition -1) % pages.size());
			CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
			CalendarMonthView viewAfter = pages.get((pagerPosition + 1) % pages.size());
			viewBefore.addEventDate(eventDate);
			viewCurrent.addEventDate(eventDate);
			viewAfter.addEventDate(eventDate);
		}
	}
	
	/**
	 * Joins the day cells of the previous, current and next views in that order; lengths 35, 42
	 * and 35 give 112 cells, with the current month's cells starting at index 35. Returns an empty
	 * array while no pager is known.
	 */
	public final CalendarAdapter.DayCell[] getCurrentDayCells() {
		CalendarAdapter.DayCell[] allDays;
		if(mPager != null) {
			int pagerPosition = mPager.getCurrentItem();
			CalendarMonthView viewBefore = pages.get((pagerPosition -1) % pages.size());
			CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
			CalendarMonthView viewAfter = pages.get((pagerPosition + 1) % pages.size());
			CalendarAdapter.DayCell[] daysBefore = viewBefore.getDayCells();
			CalendarAdapter.DayCell[] daysCurrent = viewCurrent.getDayCells();
			CalendarAdapter.DayCell[] daysAfter = viewAfter.getDayCells();
			// Sized to the exact sum, so the three copy loops fill it and i ends at the total
			// length.
			allDays = new CalendarAdapter.DayCell[daysBefore.length + daysCurrent.length + daysAfter.length];
			int i = 0;
			for (CalendarAdapter.DayCell dayCell : daysBefore) {
				allDays[i] = dayCell;
				i++;
			}
			for (CalendarAdapter.DayCell dayCell : daysCurrent) {
				allDays[i] = dayCell;
				i++;
			}
			for (CalendarAdapter.DayCell dayCell : daysAfter) {
				allDays[i] = dayCell;
				i++;
			}
		} else {
			allDays = new CalendarAdapter.DayCell[0];
		}
		return allDays;
	}

	/**
	 * Works on clones so the caller's calendar is not shifted by add; a December month gives
	 * November, December and the following year's January, since Calendar.add rolls the year.
	 */
	public final void setMonth(Calendar month) {
		if(mPager != null) {
			Calendar calBefore = (Calendar)month.clone();
			Calendar calCurrent = (Calendar)month.clone();
			Calendar calAfter = (Calendar)month.clone();
			int pagerPosition = mPager.getCurrentItem();
			CalendarMonthView viewBefore = pages.get((pagerPosition -1) % pages.size());
			CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
			CalendarMonthView viewAfter = pages.get((pagerPosition + 1) % pages.size());
			calBefore.add(Calendar.MONTH, -1);
			calCurrent.add(Calendar.MONTH, 0);
			calAfter.add(Calendar.MONTH, 1);
			viewBefore.setMonth(calBefore);
			viewCurrent.setMonth(calCurrent);
			viewAfter.setMonth(calAfter);
		}
	}

	/**
	 * Like getCurrentDay, this needs a pager already set.
	 */
	public final Calendar getMonth() {
		int pagerPosition = mPager.getCurrentItem();
		CalendarMonthView viewCurrent = pages.get(pagerPosition % pages.size());
		return viewCurrent.getMonth();
	}

	/**
	 * Registered on all three views, since any of them can become the visible month after swiping.
	 */
	public final void setPickObserver(CalendarDatePick pickObserver) {
		for (CalendarMonthView view : pages) {
			view.registerCalendarDatePickObserver(pickObserver);
		}
	}

	public final void setMonthChangedObserver(CalendarMonthChangedObserver observer) {
		for (CalendarMonthView view : pages) {
			view.registerMonthChangedObserver(observer);
		}

	}

	public final void setOnTitleClickListener(View.OnClickListener onClickListener) {
		for (CalendarMonthView view : pages) {
			view.setOnTitleClickListener(onClickListener);
		}
	}

	/**
	 * Inflated without a parent; the root of calendar_month must be a CalendarMonthView or the
	 * cast throws.
	 */
	private CalendarMonthView getView(LayoutInflater inflater) {		
		View view = inflater.inflate(R.layout.calendar_month, null, false);
		return (CalendarMonthView) view;
	}

	@Override
	public final int getCount() {
		return MonthPagerAdapter.INFINITE;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the view itself, as instantiateItem returns the view.
		return view.equals(object);
	}

	/**
	 * Nothing is detached here; the three views stay attached and are reused, which is why
	 * instantiateItem adds views only until three are present.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
	}

	@Override
	public void finishUpdate(ViewGroup container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) { }

	/**
	 * No pager state is saved, and restoreState ignores whatever it receives.
	 */
	@Override
	public final Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public final Object instantiateItem(View collection, int position) {
		// The container is taken as the pager and replaces the reference given to the constructor.
		mPager = (ViewPager) collection;
		int pagerPosition = mPager.getCurrentItem();
		CalendarMonthView calView = pages.get(position % pages.size());
		// A request for the visible position re-centres both neighbours on that view's month: a
		// view showing May gives April before and June after.
		if (position == pagerPosition) {
			//initialization of all items
			Calendar cal = calView.getMonth();
			Calendar calBefore = (Calendar)cal.clone();
			Calendar calAfter = (Calendar)cal.clone();
			calBefore.add(Calendar.MONTH, -1);
			calAfter.add(Calendar.MONTH, 1);
			CalendarMonthView calViewBefore = pages.get((position -1) % pages.size());
			CalendarMonthView calViewAfter = pages.get((position + 1) % pages.size());
			calViewAfter.setMonth(calAfter);
			calViewBefore.setMonth(calBefore);
		}
		// Three attached children means the initial fill is done, so this request comes from
		// scrolling.
		if(mPager.getChildCount() == pages.size()) { //not initialization
			Calendar cal = pages.get(pagerPosition % pages.size()).getMonth();
			// Moving right: with position 5 current showing May, a request for 6 reaches index 0,
			// which is reused for June, and its observers are told -1.
			if(position > pagerPosition) {
				//go right, change a view to right
				Calendar calAfter = (Calendar)cal.clone();
				calAfter.add(Calendar.MONTH, 1);
				CalendarMonthView calViewAfter = pages.get(position % pages.size());
				calViewAfter.setMonth(calAfter);
				calView.notifyMonthChangedObserver(-1);
			} else if (position < pagerPosition) {
				//go left, change a view to left
				Calendar calBefore = (Calendar) cal.clone();
				calBefore.add(Calendar.MONTH, -1);
				CalendarMonthView calViewBefore = pages.get(position % pages.size());
				calViewBefore.setMonth(calBefore);
				calView.notifyMonthChangedObserver(1);
			}
		}
		// During the initial fill each view is inserted at child index 0 until three are attached;
		// later calls add nothing.
		if(mPager.getChildCount() < pages.size()) {
			mPager.addView(calView, 0);
		}
		return calView;
	}
}
