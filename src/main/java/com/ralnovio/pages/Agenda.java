/*
 * Shows an agenda page that merges items from the server's JSON response with events from external
 * iCal feeds, as a calendar view above or beside a list for one day or for one month. When the
 * agenda response arrives, onHttpResponseSuccess stores it, builds the category list and marks the
 * item dates on the calendar. If the response lists externals, each URL is requested, and every
 * returned iCal file is parsed in a background task that stores the calendar under its category id
 * and marks its non-recurring dates. Once no external is pending and numParsingIcalFiles is back
 * to zero, AddRecurringEventsTask expands recurring events for the visible day cells and then
 * rebuilds the list for the layout in mSelectedLayoutType. The list builders do nothing while
 * files are still parsing, and every source skips the category ids in mUnfavAgendaCatIds.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elvoro.calendarview.CalendarAdapter;
import com.elvoro.calendarview.CalendarDatePick;
import com.elvoro.calendarview.CalendarMonthChangedObserver;
import com.elvoro.calendarview.CalendarView;
import com.ralnovio.RalnovioPageActivity;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.AgendaCategory;

import edu.emory.mathcs.backport.java.util.Collections;

import fresh.mavie.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.PeriodRule;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.util.CompatibilityHints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agenda extends HttpFragment {

	/**
	 * Arrow icon on the calendar toggle row; toggleCalendarView swaps it between the expanded and
	 * collapsed images.
	 */
	ImageView mIvToggleCalendar;

	/**
	 * Backing list shared with mListAdapter. The two list builders refill it,
	 * AddRecurringEventsTask empties it before computing, and the click listener indexes it by row
	 * position.
	 */
	ArrayList<com.ralnovio.models.AgendaItem> mListItems;
	/**
	 * Last agenda response. It stays null until the first success, and onResume calls loadData
	 * while it is null.
	 */
	private JSONObject mJsonResponse;
	private ListView mListView;
	/**
	 * Holds the task most recently started by updateList, so the next category change can cancel
	 * it before starting a new one.
	 */
	private AsyncTask<Void, Void, HashSet<Long>> addIcalEventsTask;

	/**
	 * Settings action item, set in onCreateOptionsMenu and made visible once at least one category
	 * is known.
	 */
	private MenuItem actionItemSettings;
	private CalendarView mCalendarView;
	private TextView mTvIfEmptyListView;

	TextView mTvCalendarSwitchDay;
	TextView mTvCalendarSwitchMonth;
	/**
	 * Parsed iCal calendars keyed by category id. The map is replaced with an empty one for each
	 * agenda response that has externals, and filled by parseIcalFileTask on its worker thread. A
	 * second file with the same category id replaces the first.
	 */
	private HashMap<Integer, Calendar> mIcalCalendars;
	/**
	 * Externals from the response keyed by URL, removed one by one as their file responses arrive.
	 * Two externals with the same URL collapse into one entry.
	 */
	private HashMap<String, JSONObject> mUnprocessedExternals;

	AgendaListAdapter mListAdapter;
	/**
	 * Pixel sizes computed by calcMetrics from 240 dp and 60 dp; toggleCalendarView compares the
	 * fragment height with their sum.
	 */
	int standardHeight;
	int minMargin;

    private ArrayList<AgendaCategory> mCategories = new ArrayList<AgendaCategory>();
    /**
     * Category ids the user has hidden. CMS items, event dots and iCal calendars with these ids
     * are all skipped.
     */
    List<Integer> mUnfavAgendaCatIds = new ArrayList<Integer>();
    
    /**
     * True while a list builder is filling the list; onResume keeps the spinner running while it
     * is set.
     */
    boolean isSettingListItems = false;
    /**
     * Count of iCal files still being parsed. parseIcalFile increments it and
     * parseIcalFileTask.onPostExecute decrements it; while it is above zero, both list builders
     * return without touching the list.
     */
    int numParsingIcalFiles = 0;
	private String unFavAgendaCatString;
	private LinearLayout mLlAgendaView;
	private View mIvAgendaDivider;
	private RalnovioPageActivity mActivity;
	/**
	 * Either "day" or "month", set by the two switch-layout methods. Background tasks read it to
	 * decide which list to rebuild when they finish.
	 */
	private String mSelectedLayoutType = "month";
	
	@Override
	protected int getLayoutId() {
		return R.layout.agenda;
	};

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_AGENDA";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.agenda_error;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When the host is some other activity, mActivity stays null, and parseCategories and
		// onCreateOptionsMenu then skip the drawer and the refresh item.
		if (activity instanceof RalnovioPageActivity)
			mActivity = (RalnovioPageActivity) activity;
	}
	
	/**
	 * Lists the CMS items dated on the selected day (today if none is selected) plus each iCal
	 * occurrence that falls within that day, sorts them, puts the adapter into day mode and makes
	 * sure the calendar is shown.
	 */
	protected void setListItemsForCurrentDay() {
		Log.i("agenda", "setListItemsForCurrentDay");
		// The day styling and mSelectedLayoutType are set even while files are parsing, so the
		// task that finishes the parsing later rebuilds the day list and not the month list.
		setCalendarSwitchLayoutDay();
		if (numParsingIcalFiles > 0) {
			// still parsing iCal files
			Log.v("still parsing", "stil parsing");
		} else {
			isSettingListItems = true;
			mListItems.clear();
			// Without a response the list is only cleared.
			if (mJsonResponse != null) {

				java.util.Calendar currentDay = null;
				if (mCalendarView != null) {
					currentDay = mCalendarView.getCurrentDay();
				} 
				// Falls back to today when the calendar view has no selected day.
				if (mCalendarView == null || currentDay == null) {
					currentDay = java.util.Calendar.getInstance();
				}
				// The day is normalized with clearCalendarTime, because below it is compared with
				// equals against the midnight GregorianCalendar built for each item.
				currentDay = com.ralnovio.models.AgendaItem.clearCalendarTime(currentDay);

				try {
					JSONArray jsonarray = mJsonResponse.getJSONArray("items");
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject itemJson = jsonarray.getJSONObject(i);
						if (!mUnfavAgendaCatIds.contains(itemJson.getInt("categoryid"))) {
							// The date string is read by position: characters 0–3 are the year,
							// 5–6 the month and 8–9 the day. One is subtracted from the month
							// because Calendar months start at zero, so "03" becomes 2. A shorter
							// string throws StringIndexOutOfBoundsException, which the
							// JSONException handler does not catch.
							String strDate = itemJson.getString("date");
							int year = Integer.valueOf(strDate.substring(0, 4));
							int month = Integer.valueOf(strDate.substring(5, 7)) - 1;
							int day = Integer.valueOf(strDate.substring(8, 10));
		
							java.util.Calendar startDate = new GregorianCalendar(year, month, day);
		
							// Calendar.equals compares the instant and the calendar settings, so
							// only items dated on exactly the normalized day match.
							if (currentDay.equals(startDate)) {
								mListItems.add(new com.ralnovio.models.AgendaItem(itemJson.getString("title"), itemJson.getString("content"), "", startDate, null, com.ralnovio.models.AgendaItem.INPUT_TYPE_CMS, null));
							}
						}
					}
		
					if (mIcalCalendars != null && mIcalCalendars.size() > 0) {
						Log.v("iCal size", "size: " + mIcalCalendars.size());
						Iterator<Map.Entry<Integer, Calendar>> it = mIcalCalendars.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, Calendar> pairs = it.next();
							if (!mUnfavAgendaCatIds.contains(pairs.getKey())) {
								Calendar icalCalendar = pairs.getValue();
								// The period starts at the day's midnight and lasts Dur(1,0,0,0),
								// which is one day, so the filter keeps the VEVENTs that overlap
								// that day.
								DateTime periodStart = new DateTime(currentDay.getTime());
								Period period = new Period(periodStart, new Dur(1, 0, 0, 0));
								Filter filter = new Filter(new PeriodRule(period));
		
								Collection eventsInPeriod = filter
										.filter(icalCalendar.getComponents(Component.VEVENT));
		
								for (Iterator i = eventsInPeriod.iterator(); i
										.hasNext();) {
									net.fortuna.ical4j.model.Component event = (net.fortuna.ical4j.model.Component) i
											.next();
									String description = "";
									String location = "";
									String summary = "";
									boolean isAllDay = false;
		
									// get properties and values
									event.getProperty(Property.UID);
									event.getProperty(Property.RRULE);
		
									Property descriptionProperty = event
											.getProperty(Property.DESCRIPTION);
									if (descriptionProperty != null) {
										description = descriptionProperty.getValue();
									}
		
									Property locationProperty = event
											.getProperty(Property.LOCATION);
									if (locationProperty != null) {
										location = locationProperty.getValue();
									}
		
									Property summaryProperty = event
											.getProperty(Property.SUMMARY);
									if (summaryProperty != null) {
										summary = summaryProperty.getValue();
									}
		
									// A DTSTART value of at most eight characters is a date-only
									// value such as yyyyMMdd, so the event is treated as all-day.
									// A date-time value is longer because it adds 'T' and the
									// time.
									if (event.getProperty(Property.DTSTART).getValue().length() <= 8) {
										isAllDay = true;
									}
		
									// Each occurrence of the event within the period becomes its
									// own list item, so a recurring event contributes one row for
									// each occurrence.
									for (Iterator j = event.calculateRecurrenceSet(
											period).iterator(); j.hasNext();) {
										Period recurringPeriod = (Period) j.next();
										Date recurringPeriodStart = recurringPeriod
												.getRangeStart();
										Date recurringPeriodEnd = recurringPeriod
												.getRangeEnd();
		
										java.util.Calendar startDate = java.util.Calendar.getInstance();
										startDate.setTime(recurringPeriodStart);
		
										if (isAllDay) {
											startDate = com.ralnovio.models.AgendaItem.clearCalendarTime(startDate);
										}
		
										java.util.Calendar endDate = null;
		
										if (recurringPeriodEnd != null) {
											endDate = java.util.Calendar.getInstance();
											endDate.setTime(recurringPeriodEnd);
											if (isAllDay) {
												endDate = com.ralnovio.models.AgendaItem.clearCalendarTime(endDate);
												// An all-day occurrence that began before this day
												// and whose end is not after it is dropped. An
												// all-day event on the previous day ends exactly at
												// this day's midnight, so without this check it
												// would also appear here.
												if (startDate.before(currentDay)
														&& !endDate.after(currentDay)) {
													continue;
												}
											}
										}
		
										mListItems.add(new com.ralnovio.models.AgendaItem(summary, description,
												location, startDate, endDate,
												com.ralnovio.models.AgendaItem.INPUT_TYPE_ICAL, event));
									}
								}
		
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				// Sorted by the natural ordering of AgendaItem.
				Collections.sort(mListItems);
				mListAdapter.setIsDayList(true);
				mListAdapter.notifyDataSetChanged();
				// The empty view goes back to the message text, replacing the spinner set by
				// AddRecurringEventsTask.
				mListView.setEmptyView(mTvIfEmptyListView);
				removeSpinner();
				// toggleCalendarView returns true only when it shows the calendar. If the calendar
				// was visible, the first call hides it and the second shows it again with fresh
				// sizes.
				if (!toggleCalendarView()) {
					toggleCalendarView();
				}
				((View) mCalendarView.getParent()).setVisibility(View.VISIBLE);
				// After the parent is made visible, the calendar is hidden and shown once more so
				// its size is computed again with the parent in place.
				toggleCalendarView();
				toggleCalendarView();
				mTvCalendarSwitchDay.setVisibility(View.VISIBLE);
				mTvCalendarSwitchMonth.setVisibility(View.VISIBLE);
				isSettingListItems = false;
			}
		}
	}
	
	/**
	 * Lists the CMS items and iCal occurrences from the first to the last day of the month shown
	 * in the calendar view, sorted, with the adapter in month mode.
	 */
	protected void setListItemsForCurrentMonth() {
		Log.i("agenda", "setListItemsForCurrentMonth");
		setCalendarSwitchLayoutMonth();
		if (numParsingIcalFiles > 0) {
			// still parsing iCal files
		} else {
			isSettingListItems = true;
			mListItems.clear();
			// Unlike the day list, this needs the calendar view, because the month range is taken
			// from it.
			if (mJsonResponse != null && mCalendarView != null) {

				java.util.Calendar firstDay = mCalendarView.getMonth();
				firstDay.set(java.util.Calendar.DAY_OF_MONTH, 1);
				// The last day is the first day plus one month minus one day; for a 30-day month
				// this gives the 30th.
				java.util.Calendar lastDay = (java.util.Calendar) firstDay.clone();
				lastDay.add(java.util.Calendar.MONTH, 1);
				lastDay.add(java.util.Calendar.DAY_OF_MONTH, -1);

				try {
					JSONArray jsonarray = mJsonResponse.getJSONArray("items");
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject itemJson = jsonarray.getJSONObject(i);
						if (!mUnfavAgendaCatIds.contains(itemJson.getInt("categoryid"))) {
							String strDate = itemJson.getString("date");
							int year = Integer.valueOf(strDate.substring(0, 4));
							int month = Integer.valueOf(strDate.substring(5, 7)) - 1;
							int day = Integer.valueOf(strDate.substring(8, 10));
		
							// dayAfter is the item day plus one and dayBefore the item day minus one, so
							// the strict before/after tests include items on the first and last
							// day of the month.
							java.util.Calendar dayAfter = new GregorianCalendar(year, month, day, 0, 0);
							dayAfter.add(java.util.Calendar.DAY_OF_MONTH, 1);
							java.util.Calendar dayBefore = new GregorianCalendar(year, month, day, 0, 0);
							dayBefore.add(java.util.Calendar.DAY_OF_MONTH, -1);
							if (firstDay.before(dayAfter) && lastDay.after(dayBefore)) {
								mListItems.add(new com.ralnovio.models.AgendaItem(itemJson.getString("title"), itemJson.getString("content"), "", new GregorianCalendar(year, month, day), null, com.ralnovio.models.AgendaItem.INPUT_TYPE_CMS, null));
							}
						}
					}
					
					if (mIcalCalendars != null && mIcalCalendars.size() > 0) {
						Iterator<Map.Entry<Integer, Calendar>> it = mIcalCalendars.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, Calendar> pairs = it.next();
							if (!mUnfavAgendaCatIds.contains(pairs.getKey())) {
								Calendar icalCalendar = pairs.getValue();
								DateTime periodStart = new DateTime(firstDay.getTime());
								// The period spans every day of the month, ending after the last
								// day.
								Period period = new Period(periodStart, new Dur(lastDay.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0));
								Filter filter = new Filter(new PeriodRule(period));
		
								Collection eventsInPeriod = filter
										.filter(icalCalendar.getComponents(Component.VEVENT));
		
								for (Iterator i = eventsInPeriod.iterator(); i
										.hasNext();) {
									net.fortuna.ical4j.model.Component event = (net.fortuna.ical4j.model.Component) i
											.next();
									String description = "";
									String location = "";
									String summary = "";
									boolean isAllDay = false;
		
									// get properties and values
		
									Property descriptionProperty = event
											.getProperty(Property.DESCRIPTION);
									if (descriptionProperty != null) {
										description = descriptionProperty.getValue();
									}
		
									Property locationProperty = event
											.getProperty(Property.LOCATION);
									if (locationProperty != null) {
										location = locationProperty.getValue();
									}
		
									Property summaryProperty = event
											.getProperty(Property.SUMMARY);
									if (summaryProperty != null) {
										summary = summaryProperty.getValue();
									}

									if (event.getProperty(Property.DTSTART).getValue().length() <= 8) {
										isAllDay = true;
									}
		
									// Unlike the day list, all-day occurrences that carry over
									// from the previous month are kept.
									for (Iterator j = event.calculateRecurrenceSet(period).iterator(); j.hasNext();) {
										Period recurringPeriod = (Period) j.next();
										java.util.Calendar startDate = java.util.Calendar.getInstance();
										startDate.setTime(recurringPeriod.getRangeStart());
		
										if (isAllDay) {
											startDate = com.ralnovio.models.AgendaItem.clearCalendarTime(startDate);
										}
		
										java.util.Calendar endDate = null;
										Date d = recurringPeriod.getRangeEnd();
		
										if (d != null) {
											endDate = java.util.Calendar.getInstance();
											endDate.setTime(d);
											if (isAllDay) {
												endDate = com.ralnovio.models.AgendaItem.clearCalendarTime(endDate);
											}
										}
		
										mListItems.add(new com.ralnovio.models.AgendaItem(summary, description,
												location, startDate,
												endDate, com.ralnovio.models.AgendaItem.INPUT_TYPE_ICAL, event));
									}
								}
		
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				mListView.setEmptyView(mTvIfEmptyListView);
				Collections.sort(mListItems);
				mListAdapter.setIsDayList(false);
				mListAdapter.notifyDataSetChanged();
				removeSpinner();
				if (!toggleCalendarView()) {
					toggleCalendarView();
				}
				((View) mCalendarView.getParent()).setVisibility(View.VISIBLE);
				toggleCalendarView();
				toggleCalendarView();
				mTvCalendarSwitchDay.setVisibility(View.VISIBLE);
				mTvCalendarSwitchMonth.setVisibility(View.VISIBLE);
				isSettingListItems = false;
			}
		}
	}

	/**
	 * Marks the day switch as active (bold, active colour) and the month switch as inactive, and
	 * records the "day" layout.
	 */
	private void setCalendarSwitchLayoutDay() {
		mSelectedLayoutType  = "day";
		mTvCalendarSwitchDay.setTypeface(mTvCalendarSwitchDay.getTypeface(), Typeface.BOLD);
		mTvCalendarSwitchMonth.setTypeface(mTvCalendarSwitchMonth.getTypeface(), Typeface.NORMAL);
		mTvCalendarSwitchDay.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_active"));
		mTvCalendarSwitchMonth.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_inactive"));
	}

	/**
	 * Marks the month switch as active and records the "month" layout. It also sets the month
	 * label's right padding to the app's tab-content padding when has_tabcontent_padding is set,
	 * and to 10 dp otherwise.
	 */
	private void setCalendarSwitchLayoutMonth() {
		mSelectedLayoutType = "month";
		mTvCalendarSwitchMonth.setTypeface(mTvCalendarSwitchMonth.getTypeface(), Typeface.BOLD);
		mTvCalendarSwitchDay.setTypeface(mTvCalendarSwitchDay.getTypeface(), Typeface.NORMAL);
		mTvCalendarSwitchMonth.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_active"));
		mTvCalendarSwitchDay.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_inactive"));
		if (getRalnovioApp().getBool("has_tabcontent_padding")) {
			mTvCalendarSwitchMonth.setPadding(
										mTvCalendarSwitchMonth.getPaddingLeft(), 
										mTvCalendarSwitchMonth.getPaddingTop(), 
										getRalnovioApp().getPaddingRight(), 
										mTvCalendarSwitchMonth.getPaddingBottom()
										);
		} else {
			mTvCalendarSwitchMonth.setPadding(
										mTvCalendarSwitchMonth.getPaddingLeft(), 
										mTvCalendarSwitchMonth.getPaddingTop(), 
										Utils.dipToPixels(this.getActivity(), 10), 
										mTvCalendarSwitchMonth.getPaddingBottom()
										);
		}
	}

	/**
	 * Recomputes the pixel sizes for the new configuration. After the next layout pass it reshows
	 * the calendar with sizes that match the new view height, and the listener removes itself so
	 * it runs only once.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		calcMetrics();
		ViewTreeObserver vto = mCalendarView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!toggleCalendarView()) {
					toggleCalendarView();
				}
				ViewTreeObserver obs = mCalendarView.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	/**
	 * Converts dp to px and rounds by adding 0.5. At density 2.0, standardHeight is 240 × 2 + 0.5
	 * = 480.5, truncated to 480, and minMargin is 120, so the vertical layout then needs a
	 * fragment at least 600 px tall.
	 */
	private void calcMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		standardHeight = (int) (240 * logicalDensity + 0.5); 
		minMargin = (int) (60 * logicalDensity + 0.5);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments, so categories hidden after creation
		// survive recreation. On first creation the arguments must be present.
		if (savedInstanceState != null) {
			unFavAgendaCatString = savedInstanceState.getString("un_fav_agenda_cats");
		} else {
			unFavAgendaCatString = getArguments().getString("un_fav_agenda_cats");
		}
		mUnfavAgendaCatIds = getRalnovioApp().splitUnFavoriteCategoryString(unFavAgendaCatString);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current hidden ids, including any changes made through updateList, under the
		// same key that onCreate reads.
		outState.putString("un_fav_agenda_cats", getRalnovioApp().concatUnFavoriteAgendaCategoryIds(mUnfavAgendaCatIds));
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		// The base class inflates the layout from getLayoutId.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// List setup runs only while this field is null, that is, on the first onCreateView of
		// this instance.
		if (mTvIfEmptyListView == null) {
			mTvIfEmptyListView = (TextView) view
					.findViewById(R.id.empty_list_view_message);
			mTvIfEmptyListView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));

			mListView = (ListView) view.findViewById(R.id.mlist);
			mListItems = new ArrayList<com.ralnovio.models.AgendaItem>();

			mListAdapter = new AgendaListAdapter(getActivity(), mListItems);
			mListView.setAdapter(mListAdapter);
			
			// The list's top padding is three times the app's top padding; the other sides use the
			// app's padding unchanged.
			mListView.setPadding(
				getRalnovioApp().getPaddingLeft(), 
				getRalnovioApp().getPaddingTop() * 3, 
				getRalnovioApp().getPaddingRight(), 
				getRalnovioApp().getPaddingBottom()
			);
			mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
			mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
	
			mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
	
			// Opening an item serializes it into the arguments of an AgendaItem page and replaces
			// this fragment through the host. The host must implement SubTabFragmentHandler, or
			// the casts throw ClassCastException.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View arg1,
						int position, long id) {
					Bundle tmpArgs = new Bundle();
	
					com.ralnovio.models.AgendaItem item = mListItems.get(position);
	
					tmpArgs.putSerializable("agendaItem", item);
					tmpArgs.putString("subAppCode", getSubAppCode());
	
					Fragment newFragment = Fragment.instantiate(
							getActivity(), AgendaItem.class.getName(),
							tmpArgs);
					((SubTabFragmentHandler) getActivity()).replaceFragment(
							newFragment, null, getFragmentTag());
					((SubTabFragmentHandler) getActivity()).setBackButton();
				}
			});
		}

		// The calendar view, the switches and their listeners are also set up only once for each
		// instance.
		if (mCalendarView == null) {
		
			mTvCalendarSwitchDay = (TextView) view.findViewById(R.id.tvCalendarSwitchDay);
			mTvCalendarSwitchDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The day switch selects today when the calendar shows the current month, and
					// otherwise the first day of the shown month.
					java.util.Calendar today = java.util.Calendar.getInstance();
					java.util.Calendar month = mCalendarView.getMonth();
					if (today.get(java.util.Calendar.YEAR) == month.get(java.util.Calendar.YEAR) &&
							today.get(java.util.Calendar.MONTH) == month.get(java.util.Calendar.MONTH)) {
						today = com.ralnovio.models.AgendaItem.clearCalendarTime(today);
						mCalendarView.setCurrentDay(today);
					} else {
						month.set(java.util.Calendar.DAY_OF_MONTH, 1);
						mCalendarView.setCurrentDay(month);
					}
					setListItemsForCurrentDay();
				}
			});

			mTvCalendarSwitchMonth = (TextView) view.findViewById(R.id.tvCalendarSwitchMonth);
			mTvCalendarSwitchMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the selected day before building the month list lets later month
					// changes follow the no-selected-day branch of the observer.
					mCalendarView.setCurrentDay(null);
					setListItemsForCurrentMonth();
				}
			});

			
			mLlAgendaView = (LinearLayout) view.findViewById(R.id.llAgendaView);
			mIvAgendaDivider = view.findViewById(R.id.ivAgendaDivider);
			mIvToggleCalendar = (ImageView) view.findViewById(R.id.ivToggleCalendar);
			mIvToggleCalendar.setImageResource(getRalnovioApp().getDrawableImage("menu_arrow_expanded"));
			((ViewGroup) mIvToggleCalendar.getParent()).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleCalendarView();
				}
				
			});
			
			mCalendarView = (CalendarView) view.findViewById(R.id.calendarView);
			// Tapping the calendar title works like the month switch.
			mCalendarView.setOnTitleClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCalendarView.setCurrentDay(null);
					setListItemsForCurrentMonth();
				}
			});
	        // Picking a date selects it and rebuilds the day list.
	        mCalendarView.registerCalendarDatePickObserver(new CalendarDatePick() {
	        	
				@Override
				public void onDatePicked(CalendarAdapter.DayCell dayCell) {
					mCalendarView.setCurrentDay(dayCell.getDate());
					setListItemsForCurrentDay();
				}
			});	
	        // Decides whether a month change needs a rebuild. With a selected day, the list is
	        // rebuilt as a month list only when none of the new day cells equals that day, and the
	        // selection is cleared. Without one, the list is rebuilt only when the view's month
	        // matches the reported month.
	        mCalendarView.registerCalendarMonthChangedObserver(new CalendarMonthChangedObserver() {

				@Override
				public void onMonthChanged(java.util.Calendar month, CalendarAdapter.DayCell[] dayCells) {
					Log.i("agenda", "onMonthChanged");
					boolean doUpdateList = false;
					java.util.Calendar currentDay = mCalendarView.getCurrentDay();
					if (currentDay != null) {
						// only refresh currentday, if it is in the current month
						boolean isCurrentDayOnScreen = false;
						for (CalendarAdapter.DayCell dayCell : dayCells) {
							if (dayCell.getDate().equals(currentDay)) {
								isCurrentDayOnScreen = true;
								break;
							}
						}
						if (!isCurrentDayOnScreen) {
							mCalendarView.setCurrentDay(null);
							doUpdateList = true;
						}
					} else {
						if (mCalendarView.getMonth().get(java.util.Calendar.MONTH) == month.get(java.util.Calendar.MONTH)) {
							doUpdateList = true;
						}
					}
					if (doUpdateList) {
						// With iCal calendars, recurring events for the new cells are computed
						// first and that task rebuilds the list afterwards. Without them, the
						// CMS-only month list is built at once.
						if (mIcalCalendars != null && mIcalCalendars.size() > 0) {
							// The month layout is set first, so
							// AddRecurringEventsTask.onPostExecute rebuilds the month list.
							setCalendarSwitchLayoutMonth();
							addRecurringIcalEventsForDayCells(dayCells);
						} else {
							setListItemsForCurrentMonth();
						}					
					}
				}
			});
		}

		view.setBackgroundResource(R.color.transparent);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		calcMetrics();
		
		// Chooses among four cases: a request for this page is in flight (spinner), no data yet
		// (load), externals still pending (spinner and request them again), or otherwise a spinner
		// only while a list build or a parse is running.
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
			startSpinner();
		} else {
			if (mJsonResponse == null) {
				loadData();
			} else if (mUnprocessedExternals != null && mUnprocessedExternals.size() > 0) {
				startSpinner();
				processExternals();
			} else {
				if (isSettingListItems || numParsingIcalFiles > 0) {
					startSpinner();
				} else {
					removeSpinner();
				}
			}
		}
		
		// One-shot listener, as in onConfigurationChanged: after the first layout pass the
		// calendar is shown with its size computed from the real view height.
		ViewTreeObserver vto = mCalendarView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!toggleCalendarView()) {
					toggleCalendarView();
				}
				ViewTreeObserver obs = mCalendarView.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});

	}

	/**
	 * Hides a visible calendar, or shows a hidden one, and returns true only when it showed it.
	 * Showing requires a view. When the fragment is at least standardHeight + minMargin tall, the
	 * calendar is standardHeight high above the list; otherwise it fills the height at half the
	 * width beside the list. At density 1.5 the threshold is 360 + 90 = 450 px.
	 */
	@SuppressWarnings("deprecation")
	public boolean toggleCalendarView() {
		boolean toggled = false;
		if (mCalendarView.getVisibility() == View.VISIBLE) {
			mCalendarView.setVisibility(View.GONE);
			mIvAgendaDivider.setVisibility(View.GONE);
			mIvToggleCalendar.setImageResource(getRalnovioApp().getDrawableImage("menu_arrow"));
		} else {
			if (getView() != null) {
				int fragmentHeight = getView().getHeight();
				ViewGroup.LayoutParams params = mCalendarView.getLayoutParams();
				if (fragmentHeight >= standardHeight + minMargin) {
					params.height = standardHeight;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					mIvAgendaDivider.setVisibility(View.VISIBLE);
					mLlAgendaView.setOrientation(LinearLayout.VERTICAL);
				} else {
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
					params.width = getView().getWidth() / 2;
					mIvAgendaDivider.setVisibility(View.GONE);
					mLlAgendaView.setOrientation(LinearLayout.HORIZONTAL);
				}
				mCalendarView.setLayoutParams(params);
				mCalendarView.setVisibility(View.VISIBLE);
				mIvToggleCalendar.setImageResource(getRalnovioApp().getDrawableImage("menu_arrow_expanded"));
				toggled = true;
			}
		}
		return toggled;
	}
	
	/**
	 * Only the first and last day cells are handed to the task, which reads them as dayCells[0]
	 * and dayCells[1]. The method does nothing when there are no calendars or no cells.
	 */
	private void addRecurringIcalEventsForDayCells(CalendarAdapter.DayCell[] dayCells) {
		if (mIcalCalendars == null || mIcalCalendars.size() == 0 || dayCells.length == 0) {
			return;
		} else {
			AddRecurringEventsTask aret = new AddRecurringEventsTask();
			aret.execute(dayCells[0], dayCells[dayCells.length-1]);
		}
	}

	/**
	 * Adds the midnight timestamp of every day an event covers. The start day is always added. An
	 * end with a time of day adds its own day, and the loop adds each day after the start that
	 * lies before the end. A start at 10:00 on day D with an end at 09:00 on D+2 gives D, D+2 and
	 * D+1. An all-day event from D ending at D+2 00:00 gives only D and D+1, since that end is
	 * exclusive.
	 */
	private HashSet<Long> addEventToHashSet(HashSet<Long> eventDates, java.util.Calendar startDate, java.util.Calendar endDate) {
		java.util.Calendar calIter = com.ralnovio.models.AgendaItem.clearCalendarTime(startDate);
		eventDates.add(calIter.getTimeInMillis());
		if (endDate != null) {
			if (
					endDate.isSet(java.util.Calendar.HOUR_OF_DAY) && endDate.get(java.util.Calendar.HOUR_OF_DAY) != 0 ||
					endDate.isSet(java.util.Calendar.MINUTE) && endDate.get(java.util.Calendar.MINUTE) != 0 ||
					endDate.isSet(java.util.Calendar.SECOND) && endDate.get(java.util.Calendar.SECOND) != 0
				) {
				endDate = com.ralnovio.models.AgendaItem.clearCalendarTime(endDate);
				eventDates.add(endDate.getTimeInMillis());
			}
			calIter.add(java.util.Calendar.DAY_OF_MONTH, 1);
			// The loop compares with the end after any clearing at 736, so a time-of-day end stops
			// the loop at the end's midnight, whose day was already added.
			while (endDate != null && calIter.getTime().before(endDate.getTime())) {
				eventDates.add(calIter.getTimeInMillis());
				calIter.add(java.util.Calendar.DAY_OF_MONTH, 1);
			}
		}
		return eventDates;
	}
	
	/**
	 * The counter is raised before the task starts, so the list builders wait from this point
	 * until the parse finishes.
	 */
	private void parseIcalFile(String strFileContents, int categoryId) {
		numParsingIcalFiles += 1;
		new parseIcalFileTask(categoryId).execute(strFileContents);
	}
	
	/**
	 * Parses one iCal file on a worker thread, stores the calendar under its category id and
	 * returns the dates of its non-recurring events.
	 */
	private class parseIcalFileTask extends AsyncTask<String, Void, HashSet<Long>> {
		boolean success = true;
		int categoryId = 0;

		public parseIcalFileTask(int categoryId) {
			this.categoryId = categoryId;
		}

		@Override
		protected HashSet<Long> doInBackground(String... strings) {
			HashSet<Long> eventDates = new HashSet<Long>();
			// These ical4j hints are global settings. They are enabled before build so that files
			// which break strict iCalendar rules can still be parsed.
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);   
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true); 
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_NOTES_COMPATIBILITY, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
			CalendarBuilder builder = new CalendarBuilder();
			try {
				// getBytes uses the platform default charset.
				InputStream is = new ByteArrayInputStream(strings[0].getBytes());
				Calendar icalCalendar = builder.build(is);
				Log.v("add to mIcalCalendars", "add to mIcalCalendars");
				// The calendar is stored even when its category is hidden, so unhiding it later
				// through updateList can use it without another download.
				mIcalCalendars.put(categoryId, icalCalendar);
				if (!mUnfavAgendaCatIds.contains(categoryId)) {
					eventDates = getNonRecurringIcalEvents(icalCalendar);
				}
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (ParserException e) {
				e.printStackTrace();
				success = false;
			}
			// On a parse failure, the empty set is returned.
			return eventDates;
		}

		@Override
		protected void onPostExecute(HashSet<Long> eventDates) {
			// A failure shows the error, but the code still decrements the counter and checks for
			// completion, so the other files can finish.
			if (!success) {
				showError();
				removeSpinner();
			}
			mCalendarView.addEventDates(eventDates);

			numParsingIcalFiles -= 1;

			if (mUnprocessedExternals.size() == 0 && numParsingIcalFiles == 0) {
				// all external calendars are parsed, now load the recurring events
				addRecurringIcalEventsForDayCells(mCalendarView.getCurrentDayCells());
			}
		}
	};

	/**
	 * After a category change, collects the non-recurring dates of every visible calendar in the
	 * background. On completion it rebuilds the list and then starts the recurring-event expansion
	 * for the visible cells.
	 */
	private class addIcalEventsTask extends AsyncTask<Void, Void, HashSet<Long>> {

		@Override
		protected HashSet<Long> doInBackground(Void... voids) {
			HashSet<Long> eventDates = new HashSet<Long>();
			if (!isCancelled() && mIcalCalendars != null && mIcalCalendars.size() != 0) {
				Iterator<Map.Entry<Integer, Calendar>> it = mIcalCalendars.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, Calendar> pairs = it.next();
					if (!mUnfavAgendaCatIds.contains(pairs.getKey())) {
						Calendar icalCalendar = pairs.getValue();
						eventDates.addAll(getNonRecurringIcalEvents(icalCalendar));
					}
				}
			}
			return eventDates;
		}

		@Override
		protected void onPostExecute(HashSet<Long> eventDates) {
			if (!isCancelled()) {
				mCalendarView.addEventDates(eventDates);
				// The list is rebuilt for the last chosen layout; the recurring task started below
				// rebuilds it again when it finishes.
				if (mSelectedLayoutType.equals("day")) {
					setListItemsForCurrentDay();
				} else {
					setListItemsForCurrentMonth();
				}
				mCalendarView.invalidate();
				addRecurringIcalEventsForDayCells(mCalendarView.getCurrentDayCells());
			}
		}
	}

	/**
	 * Uses only each VEVENT's DTSTART and DTEND and ignores recurrence rules; recurring dates come
	 * from AddRecurringEventsTask. Events without DTSTART are skipped, and an event without DTEND
	 * marks only its start day.
	 */
	private HashSet<Long> getNonRecurringIcalEvents(Calendar icalCalendar) {
		HashSet<Long> eventDates = new HashSet<Long>();

		Collection events = icalCalendar.getComponents(Component.VEVENT);
		for (Iterator i = events.iterator(); i.hasNext();) {
			net.fortuna.ical4j.model.Component event = (net.fortuna.ical4j.model.Component) i
					.next();

			DtStart dtStart = (DtStart) event.getProperty(Property.DTSTART);
			if (dtStart != null) {
				boolean isAllDay = false;
				if (dtStart.getValue().length() <= 8) {
					isAllDay = true;
				}
				java.util.Calendar startDate = java.util.Calendar.getInstance();
				startDate.setTime(dtStart.getDate());
				if (isAllDay) {
					// all-day events only keep the date part
					startDate = com.ralnovio.models.AgendaItem.clearCalendarTime(startDate);
				}
				java.util.Calendar endDate = null;

				DtEnd dtEnd = (DtEnd) event.getProperty(Property.DTEND);
				if (dtEnd != null) {
					endDate = java.util.Calendar.getInstance();
					endDate.setTime(dtEnd.getDate());
					if (isAllDay) {
						endDate = com.ralnovio.models.AgendaItem.clearCalendarTime(endDate);
					}
				}
				eventDates = addEventToHashSet(eventDates, startDate, endDate);
			}
		}
		return eventDates;
	}

	/**
	 * Expands every VEVENT of the visible categories within the range between the two given day
	 * cells, collects the days its occurrences cover, and then rebuilds the list.
	 */
	private class AddRecurringEventsTask extends
			AsyncTask<CalendarAdapter.DayCell, Void, HashSet<Long>> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the work. The list is emptied and the spinner becomes
			// its empty view, so old rows are not shown during the computation.
			startSpinner();
			mListView.setEmptyView(getSpinner());
			mListItems.clear();
			mListAdapter.notifyDataSetChanged();
		}

		@Override
		protected HashSet<Long> doInBackground(CalendarAdapter.DayCell... dayCells) {
			HashSet<Long> eventDates = new HashSet<Long>();

			// The first cell is moved to 00:00:00.000 and the last to 23:59:59.999, so the period
			// covers both whole days.
			java.util.Calendar firstDay = dayCells[0].getDate();
			firstDay.set(java.util.Calendar.MILLISECOND, 0);
			firstDay.set(java.util.Calendar.SECOND, 0);
			firstDay.set(java.util.Calendar.MINUTE, 0);
			firstDay.set(java.util.Calendar.HOUR_OF_DAY, 0);

			// Index 1 is the last visible cell, because addRecurringIcalEventsForDayCells passes
			// exactly two cells.
			java.util.Calendar lastDay = dayCells[1].getDate();
			lastDay.set(java.util.Calendar.MILLISECOND, 999);
			lastDay.set(java.util.Calendar.SECOND, 59);
			lastDay.set(java.util.Calendar.MINUTE, 59);
			lastDay.set(java.util.Calendar.HOUR_OF_DAY, 23);

			Log.v("period start: ", "" + firstDay.getTime());
			Log.v("period end: ", "" + lastDay.getTime());

			Period period = new Period(new DateTime(firstDay.getTime()),
					new DateTime(lastDay.getTime()));

			Iterator<Map.Entry<Integer, Calendar>> it = mIcalCalendars.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Calendar> pairs = it
						.next();
				if (!mUnfavAgendaCatIds.contains(pairs.getKey())) {
					Calendar icalCalendar = pairs.getValue();

					Collection events = icalCalendar
							.getComponents(Component.VEVENT);
					for (Iterator i = events.iterator(); i.hasNext();) {
						net.fortuna.ical4j.model.Component event = (net.fortuna.ical4j.model.Component) i
								.next();

						Log.v("startdate: ",
								"" + ((VEvent) event).getStartDate().toString());
						Log.v("enddate: ",
								"" + ((VEvent) event).getEndDate().toString());

						if (((VEvent) event).getStartDate().getDate()
								.after(((VEvent) event).getEndDate().getDate())) {
							// end date before start date: replace with a
							// one-hour event with the same start and summary
							event = new VEvent(((VEvent) event).getStartDate()
									.getDate(), new Dur(0, 1, 0, 0),
									((VEvent) event).getSummary().toString());
						}

						// Events with no occurrence in the range are skipped before any of their
						// properties are read.
						PeriodList periodList = ((VEvent) event)
								.calculateRecurrenceSet(period);
						if (periodList.size() == 0) {
							continue;
						}

						boolean isAllDay = false;
						if ((event.getProperty(Property.DTSTART).getValue())
								.length() <= 8) {
							isAllDay = true;
						}
						for (Iterator j = periodList.iterator(); j
								.hasNext();) {
							Period recurringPeriod = (Period) j.next();
							net.fortuna.ical4j.model.Date recurringPeriodStart = (net.fortuna.ical4j.model.Date) recurringPeriod.getRangeStart();
							java.util.Calendar startDate = java.util.Calendar.getInstance();
							startDate.setTime(recurringPeriodStart);
							if (isAllDay) {
								startDate = com.ralnovio.models.AgendaItem.clearCalendarTime(startDate);
							}

							// Unlike the list builders, this path always sets an end, because
							// every occurrence period here has a range end.
							net.fortuna.ical4j.model.Date recurringPeriodEnd = (net.fortuna.ical4j.model.Date) recurringPeriod.getRangeEnd();
							java.util.Calendar endDate = java.util.Calendar.getInstance();
							endDate.setTime(recurringPeriodEnd);
							if (isAllDay) {
								endDate = com.ralnovio.models.AgendaItem.clearCalendarTime(endDate);
							}
							eventDates = addEventToHashSet(eventDates, startDate, endDate);
						}
					}
				}
			}
			return eventDates;
		}

		@Override
		protected void onPostExecute(HashSet<Long> eventDates) {
			// The calendar view receives the collected dates, and then the list is rebuilt for the
			// last chosen layout.
			mCalendarView.addEventDates(eventDates);
			if (mSelectedLayoutType.equals("day")) {
				setListItemsForCurrentDay();
			} else {
				setListItemsForCurrentMonth();
			}
		}
	}

	/**
	 * Asks the request helper to fetch each pending external. The file response is later read back
	 * through the url, type and categoryid extras of its intent. An external missing type or
	 * categoryid is logged and not requested.
	 */
	private void processExternals()
	{
		if (mUnprocessedExternals == null || mUnprocessedExternals.size() == 0) {
			return;
		} else
		{
			Iterator<Map.Entry<String, JSONObject>> it = mUnprocessedExternals.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, JSONObject> pairs = it.next();
				String url = pairs.getKey();
				JSONObject external = pairs.getValue();
				try {
					Log.v("send iCal", url);
					HttpRequestServiceHelper.getFile(getRalnovioApp(), getSubAppCode(), getPageId(), url, external.getString("type"), external.getInt("categoryid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Handles two kinds of response: the agenda itself, and a file fetched for one external.
	 */
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent ) {
		if (requestAction.equals(getRequestAction())) {
			mJsonResponse = jsonResponse;
			parseCategories(jsonResponse);
			setEventDatesToCalendarView(jsonResponse);
			// Without externals the day list is built at once; with them it waits for the iCal
			// files.
			if (!jsonResponse.has("external")) {
				setListItemsForCurrentDay();
			} else {
				try {
					// Fresh maps drop the calendars and pending URLs left from an earlier
					// response.
					mIcalCalendars = new HashMap<Integer, Calendar>();
					mUnprocessedExternals = new HashMap<String, JSONObject>();
					JSONArray externals = jsonResponse.getJSONArray("external");
					for (int i = 0; i < externals.length(); i++) {
						JSONObject external = externals.getJSONObject(i);
						mUnprocessedExternals.put(external.getString("url"), external);
					}
					processExternals();
					// An empty external array leaves nothing to wait for, so the list is built
					// here.
					if (mUnprocessedExternals.size() == 0) {
						setListItemsForCurrentDay();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (requestAction.equals("ACTION_GET_FILE")) {
			// Only files of type "ical" are parsed.
			if (intent.getStringExtra("type").equals("ical")) {
				// The URL is removed before parsing starts, so when the last parse finishes the
				// map is empty and the recurring expansion begins.
				mUnprocessedExternals.remove(intent.getStringExtra("url"));
				Log.v("parse ical test", "parse ical test");
				// A missing categoryid extra defaults to 1.
				parseIcalFile(strResponse, intent.getIntExtra("categoryid", 1));
			}
		}
	}

	/**
	 * Rebuilds mCategories from the response and marks each category active unless its id is
	 * hidden. The list is kept when the response has no categories.
	 */
	private void parseCategories(JSONObject jsonItems) {
		try {
			if (jsonItems.has("categories")) {
				mCategories.clear();
				JSONArray categoryArray = jsonItems.getJSONArray("categories");
				for (int i = 0; i < categoryArray.length(); i++) {
					JSONObject categoryJson = categoryArray.getJSONObject(i);
					mCategories.add(new AgendaCategory(categoryJson.getInt("id"), categoryJson.getString("title"), !(mUnfavAgendaCatIds.contains(categoryJson.getInt("id")))));			
				}
				// The category drawer and the settings action only appear when at least one
				// category exists, and in the page screen only: Main has no drawer.
				if (mCategories.size() > 0 && mActivity != null) {
					loadDrawer();
					// The menu may not exist yet; onPrepareOptionsMenu shows the item once the
					// menu is prepared.
					if (actionItemSettings != null) {
						Log.i("agenda", "set icon visible");
						actionItemSettings.setEnabled(true);
						actionItemSettings.setVisible(true);
					} else {
						Log.i("agenda", "icon == null");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the calendar's event dates with the midnight timestamps of the visible CMS items.
	 * updateList calls it again so the dots of hidden categories go away before the iCal dates are
	 * added back.
	 */
	private void setEventDatesToCalendarView(JSONObject jsonResponse) {
		HashSet<Long> eventDates = new HashSet<Long>();
		try {
			JSONArray jsonarray = jsonResponse.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject itemJson = jsonarray.getJSONObject(i);
				if (!mUnfavAgendaCatIds.contains(itemJson.getInt("categoryid"))) {
					String strDate = itemJson.getString("date");
					int year = Integer.valueOf(strDate.substring(0, 4));
					int month = Integer.valueOf(strDate.substring(5, 7)) - 1;
					int day = Integer.valueOf(strDate.substring(8, 10));
	
					java.util.Calendar date = new GregorianCalendar(year, month, day, 0, 0);
					eventDates.add(date.getTimeInMillis());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mCalendarView.setEventDates(eventDates);
	}

	/**
	 * When the base class starts its spinner, the empty message is hidden and the spinner becomes
	 * the list's empty view. removeSpinner below reverses both steps.
	 */
	@Override
	protected boolean startSpinner() {
		boolean started = false;
		if (super.startSpinner()) {
			mTvIfEmptyListView.setVisibility(View.GONE);
			mListView.setEmptyView(getSpinner());
			started = true;
		}
		return started;
	}

	@Override
	protected boolean removeSpinner() {
		boolean removed = false;
		if (super.removeSpinner()) {
			mTvIfEmptyListView.setVisibility(View.VISIBLE);
			mListView.setEmptyView(mTvIfEmptyListView);
			removed = true;
		}
		return removed;
	}

	/**
	 * Rebuilds the menu, tints the refresh and settings icons with the header overlay colour using
	 * MULTIPLY, and keeps the settings item so parseCategories can show it. The refresh item goes
	 * to the activity only when it is a RalnovioPageActivity.
	 */
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		menu.clear();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.agenda, menu);
		Drawable refreshIcon = getRalnovioApp().getDrawableIcon(getSubAppCode(), "android_refresh");
		refreshIcon.setColorFilter(Color.parseColor(getRalnovioApp().getStyleContent().get("header_icon_overlay")), PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_refresh).setIcon(refreshIcon);
		if (mActivity != null)
			mActivity.setActionBarItemRefresh(menu.findItem(R.id.action_refresh));
		actionItemSettings = menu.findItem(R.id.action_settings);
        Drawable settingsIcon = getRalnovioApp().getDrawableIcon(getSubAppCode(), "android_settings");
        settingsIcon.setColorFilter(Color.parseColor(getRalnovioApp().getStyleContent().get("header_icon_overlay")), PorterDuff.Mode.MULTIPLY);
		actionItemSettings.setIcon(settingsIcon);		
	}

	/**
	 * Shows the settings item when categories are already loaded. This covers a response that
	 * arrived before the menu was created.
	 */
	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mCategories != null && mCategories.size() > 0) {
			Log.i("agenda", "set mCategories visible");
			actionItemSettings.setEnabled(true);
			actionItemSettings.setVisible(true);
		} else {
			Log.i("agenda", "no categories");
		}
	}

	/**
	 * Adds the category drawer under the tag "agenda_drawer" only once, and on later calls shows
	 * the existing one. mCategories is handed over only when the drawer is first created.
	 */
	public void loadDrawer() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		String fragmentTag = "agenda_drawer";
		Fragment f = fm.findFragmentByTag(fragmentTag);
		if (f == null) {
			f = AgendaDrawer.newInstance(mCategories);
			ft.add(R.id.right_drawer, f, fragmentTag);
		}
		ft.show(f);
		ft.commit();
	}

	/**
	 * Rebuilds the hidden id list from the inactive categories, cancels any running
	 * addIcalEventsTask, resets the CMS dots and starts a new task that adds the iCal dots and
	 * rebuilds the list. Nothing happens before the first agenda response.
	 */
	public void updateList( ArrayList<AgendaCategory> categories ) {
		Log.i("agenda", "update list");
		if (mJsonResponse != null) {
			mUnfavAgendaCatIds.clear();
			for (AgendaCategory cat : categories) {
				if (!cat.isActive()) {
					mUnfavAgendaCatIds.add(cat.getId());
				}
			}
			if (addIcalEventsTask != null) {
				addIcalEventsTask.cancel(true);
			}
			setEventDatesToCalendarView(mJsonResponse);
			addIcalEventsTask = new addIcalEventsTask().execute();
		}
	};

	/**
	 * Inflates day rows or month rows depending on isDayList; each row's ViewHolder records which
	 * layout it has, so recycled rows are reused only for the same kind.
	 */
	private class AgendaListAdapter extends ArrayAdapter<com.ralnovio.models.AgendaItem> {
		private LayoutInflater mInflater;
		private boolean isDayList = false;
		/**
		 * Initialized when the adapter is constructed, from the enclosing fragment's app.
		 */
		Typeface titleFont = getRalnovioApp().getTitleFont();

		private Context context;

		public AgendaListAdapter(Context context,
				ArrayList<com.ralnovio.models.AgendaItem> items) {
			super(context, R.layout.agendadaylistitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setIsDayList(boolean newValue) {
			isDayList = newValue;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView = null;
            // Reads the fragment's mListItems, the same list that was passed to the super
            // constructor.
            com.ralnovio.models.AgendaItem item = mListItems.get(position);
            if (isDayList) {
            	rowView = getDayListView(item, convertView, parent);
            } else {
            	rowView = getMonthListView(item, convertView, parent);
            }
            
			// Each row gets its own drawable built from the shared constant state. Every state
			// maps to the same background, so pressed and focused rows look the same as normal
			// ones.
			GradientDrawable background = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
			StateListDrawable states = new StateListDrawable();
		    states.addState(new int[] {android.R.attr.state_pressed}, 
		    		background);
		    states.addState(new int[] {android.R.attr.state_focused}, 
		    		background);
		    states.addState(new int[] { android.R.attr.state_selected }, 
		            background);
		    states.addState(new int[] { }, 
		    		background);
		    rowView.setBackgroundDrawable(states);

            return rowView;
		}

		public View getDayListView(com.ralnovio.models.AgendaItem item, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// only reuse convertview, if it is a dayList
			if (convertView == null || !((ViewHolder) convertView.getTag()).isDayList) {
				v = mInflater.inflate(R.layout.agendadaylistitem, parent, false);

				holder = new ViewHolder();
				holder.isDayList = true;
				holder.tvTime = (TextView) v.findViewById(R.id.time);
				holder.tvTime.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvLocation = (TextView) v.findViewById(R.id.location);
				holder.tvLocation.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvTitle = (TextView) v.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
				holder.tvTitle.setMaxLines(2);
				holder.tvText = (TextView) v.findViewById(R.id.text);
				holder.tvText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvText.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
				Linkify.addLinks(holder.tvText, Linkify.ALL);
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.tvTitle.setText(item.getTitle());
			// Newlines become <br/> because Html.fromHtml treats plain newlines as whitespace.
			holder.tvText.setText(Html.fromHtml(item.getContent().replace(
					"\n", "<br/>")));

			// The selected day, or today when none is selected, is passed to getTimeString.
			java.util.Calendar currentDay = mCalendarView.getCurrentDay();
			if (mCalendarView == null || currentDay == null) {
				currentDay = java.util.Calendar.getInstance();
			}
			holder.tvTime.setText(item.getTimeString(getRalnovioApp(), currentDay, false));
			// The location line is hidden when the location is an empty string.
			if (!item.getLocation().equals("")) {
				holder.tvLocation.setVisibility(View.VISIBLE);
				holder.tvLocation.setText(getResources().getString(
						R.string.agenda_location)
						+ ": " + item.getLocation());
			} else {
				holder.tvLocation.setVisibility(View.GONE);
			}
			return v;
		}

		public View getMonthListView(com.ralnovio.models.AgendaItem item, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// only reuse convertview, if it is a monthList
			if (convertView == null || ((ViewHolder) convertView.getTag()).isDayList) {
				v = mInflater.inflate(R.layout.agendamonthlistitem, parent, false);

				holder = new ViewHolder();
				holder.isDayList = false;
				holder.tvDate = (TextView) v.findViewById(R.id.date);
				holder.tvDate.setTypeface(titleFont);
				holder.tvDate.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.tvTime = (TextView) v.findViewById(R.id.time);
				holder.tvTitle = (TextView) v.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
				holder.tvTitle.setMaxLines(2);
				holder.tvText = (TextView) v.findViewById(R.id.text);
				holder.tvText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvText.setMaxLines(3);
				holder.tvText.setEllipsize(TextUtils.TruncateAt.END);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			java.util.Calendar startDate = item.getStartDate();
			item.getEndDate();

			mCalendarView.getMonth();

			// A null time string hides the time line.
			String strTime = item.getTimeString(getRalnovioApp(), startDate, true);
			if (strTime == null) {
				holder.tvTime.setVisibility(View.GONE);
			} else {
				holder.tvTime.setVisibility(View.VISIBLE);
				holder.tvTime.setText(strTime);
			}
			
			holder.tvDate.setText(item.getStartDateString(getRalnovioApp()));
			
			holder.tvText.setText(Html.fromHtml(item.getContent().replace("\n", "<br/>")));
			holder.tvTitle.setText(item.getTitle());
			
			return v;
		}
		
		/**
		 * Caches the row's views. isDayList records which layout was inflated, and tvDate and
		 * tvLocation are set only for the month and day layouts respectively.
		 */
		private class ViewHolder {
			boolean isDayList;
			TextView tvDate;
			TextView tvTime;
			TextView tvLocation;
			TextView tvTitle;
			TextView tvText;
		}

	}


}
