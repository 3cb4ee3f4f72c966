/*
 * Shows a team agenda page made of a month calendar widget and a list of entries for either the
 * selected day or the month on screen. The agenda request returns JSON "items", whose date strings
 * become calendar markers and list entries. It may also return "external" entries, whose
 * downloaded iCal files are parsed on background tasks into ical4j calendars. Parsed calendars add
 * more markers, and their recurring events are expanded into one list entry per occurrence. Two
 * pieces of shared state decide when a list may be built: a count of files still parsing and a map
 * of externals not yet answered. The spinner helpers swap the list's empty view between the
 * spinner and a message.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.elvoro.calendarview.CalendarAdapter;
import com.elvoro.calendarview.CalendarDatePick;
import com.elvoro.calendarview.CalendarMonthChangedObserver;
import com.elvoro.calendarview.CalendarView;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.AgendaItem;

import edu.emory.mathcs.backport.java.util.Collections;

import fresh.mavie.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.PeriodRule;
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

/**
 * Lifecycle order: onCreate reads the arguments, onCreateView wires the widgets once, and onResume
 * either loads data or restores the spinner state. HTTP answers then drive list building through
 * onHttpResponseSuccess.
 */
public class TeamAgenda extends HttpFragment{
    /**
     * Page id from the "pageid" argument, sent with the agenda and file requests.
     */
    int mPageId;
    String mSubAppCode;

    /**
     * Tag passed to the activity's replaceFragment when an entry is opened.
     */
    private String mOverviewFragmentTag;
    /**
     * Last agenda response. It stays null until the first success, and while it is null onResume
     * starts loadData and neither list builder fills the list.
     */
    private JSONObject mJsonResponse;
 
    int mTeamId;
    private CalendarView mCalendarView;
    /**
     * One ical4j calendar per successfully parsed file. The parse task creates the list on first
     * use and only appends to it.
     */
    private ArrayList<net.fortuna.ical4j.model.Calendar> mIcalCalendars;
    /**
     * Maps an external file URL to its type for files requested but not yet answered. Entries are
     * removed when an "ical" file response arrives.
     */
    private HashMap<String, String> mUnprocessedExternals;
    private ListView mListView;
    /**
     * Backing list shared with the adapter. getView reads it by position directly, so it must stay
     * the same instance that was passed to the adapter.
     */
    ArrayList<AgendaItem> mListItems;
    AgendaListAdapter mListAdapter;
    TextView mTvCalendarSwitchDay;
    TextView mTvCalendarSwitchMonth;
    private View mIvAgendaDivider;
    private TextView mTvIfEmptyListView;
    private LinearLayout mLlAgendaView;
    ImageView mIvToggleCalendar;
    /**
     * Calendar height in pixels (240dp), and the extra room (60dp) the fragment needs before the
     * calendar is stacked above the list. Both are set by calcMetrics.
     */
    int standardHeight;
    int minMargin;
    /**
     * Set while a list builder runs. onResume checks it to keep the spinner up.
     */
    boolean isSettingListItems = false;
    /**
     * Count of iCal parse tasks in flight, raised in parseIcalFile and lowered in onPostExecute.
     * While it is above zero both list builders return without touching the list.
     */
    int numParsingIcalFiles = 0;
    /**
     * Either "day" or "month", set by the switch-styling methods. AddRecurringEventsTask reads it
     * to rebuild the list that matches the mode.
     */
    private String mSelectedLayoutType = "day";

	@Override
	protected int getLayoutId() {
		return R.layout.agenda;
	}

	@Override
	protected String getRequestAction() {
		// The same string is compared in onHttpResponseSuccess to tell agenda responses apart from
		// file responses.
		return "ACTION_GET_TEAM_AGENDA";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.agenda_error;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * The spinner is started first because the answer arrives asynchronously in
	 * onHttpResponseSuccess.
	 */
	@Override
	public void loadData() {        
        startSpinner();
        HttpRequestServiceHelper.getTeamAgenda(getRalnovioApp(), mSubAppCode, mPageId, mTeamId);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTeamId = getArguments().getInt("teamid");
        mPageId = getArguments().getInt("pageid");
        mSubAppCode = getArguments().getString("subappcode");
        mOverviewFragmentTag = getArguments().getString("overviewFragmentTag");
    }
	
	/**
	 * Builds the list for the selected day, or for today when none is selected. The switch is
	 * always styled as "day", but nothing else happens while iCal files are parsing or before the
	 * agenda JSON exists. When parsing ends, the recurring-events task calls back into this
	 * method.
	 */
	protected void setListItemsForCurrentDay(){
    	setCalendarSwitchLayoutDay();
		if (numParsingIcalFiles <= 0){
			isSettingListItems = true;
			mListItems.clear();
			
	        if (mJsonResponse != null){
	        	// The calendar widget may not exist yet or may have no selected day, so the code
	        	// falls back to the current moment.
	        	Calendar currentDay = null;
	        	if(mCalendarView != null){
	        		currentDay = mCalendarView.getCurrentDay();
	        	}
	        	if (mCalendarView == null || currentDay == null){
	        		currentDay = Calendar.getInstance();
	        	}
	        	// The time is cleared so that equals below can match the midnight calendars built
	        	// from the JSON dates.
	        	currentDay = AgendaItem.clearCalendarTime(currentDay);
	        	
	        	try {
					JSONArray jsonarray = mJsonResponse.getJSONArray("items");
					for (int i = 0; i < jsonarray.length(); i++){
						JSONObject tmp = jsonarray.getJSONObject(i);

						String strDate = tmp.getString("date");
						// The date is read by fixed positions: year from characters 0-3, month
						// from 5-6, day from 8-9. A month field of "03" gives 2 because Calendar
						// months count from zero.
						int year = Integer.valueOf(strDate.substring(0, 4));
						int month = Integer.valueOf(strDate.substring(5, 7)) - 1;
						int day = Integer.valueOf(strDate.substring(8, 10));
						Calendar startDate = new GregorianCalendar(year, month, day);
						
						// CMS entries are single-day, so only an exact day match is listed. They
						// get an empty location and no end date.
						if (currentDay.equals(startDate))
							mListItems.add(new AgendaItem(tmp.getString("title"), tmp.getString("content"), "", startDate, null, AgendaItem.INPUT_TYPE_CMS, null));
					}

					if (mIcalCalendars != null && mIcalCalendars.size() > 0){
						for(net.fortuna.ical4j.model.Calendar icalCalendar : mIcalCalendars){
				            // A window of one day (Dur of 1 day, 0 hours) starting at the selected
				            // day's midnight.
				            Period period = new Period(new DateTime(currentDay.getTime()), new Dur(1, 0, 0, 0));
				            Filter filter = new Filter(new PeriodRule(period));
				            
							// Keeps only the VEVENT components that the PeriodRule matches for
							// this one-day window, before recurrences are expanded.
							Collection eventCollection = filter.filter(icalCalendar.getComponents("VEVENT"));
				            Iterator i = eventCollection.iterator();
							while (i.hasNext()){
								Component c = (Component) i.next();
								
								String strDescription;
								Property description = c.getProperty("DESCRIPTION");
								if (description != null)
									strDescription = description.getValue();
								else
									strDescription = "";

								String strLocation;
								Property location = c.getProperty("LOCATION");
								if (location != null)
									strLocation = location.getValue();
								else
									strLocation = "";
								
								String strSummary = "";
								Property summary = c.getProperty("SUMMARY");
								if(summary != null)
									strSummary = summary.getValue();

								Property dtStart = c.getProperty("DTSTART");
								
								boolean allDayEvent = false;
								// An iCal DATE value has 8 characters (year, month, day) and a
								// DATE-TIME value is longer. An 8-character or shorter DTSTART
								// therefore marks an all-day event, whose times are cleared below.
								if (dtStart.getValue().length() <= 8){
									allDayEvent = true;
								}
								
								Calendar startDate;
								Calendar endDate;
								
								
								// Each occurrence in the window becomes its own entry that shares
								// the component, so a repeating event appears once per occurrence.
								for(Object periodObject : c.calculateRecurrenceSet(period)){
									net.fortuna.ical4j.model.Period p = (net.fortuna.ical4j.model.Period) periodObject;
									Date startDateValue = p.getRangeStart();
									Date endDateValue = p.getRangeEnd();
									
									
									startDate = Calendar.getInstance();
									startDate.setTime(startDateValue);
				        			if (allDayEvent){
				        				startDate = AgendaItem.clearCalendarTime(startDate);
				        			}
				        			
				        			endDate = null;
				        			if (endDateValue != null) {
				        				endDate = Calendar.getInstance();
					        			endDate.setTime(endDateValue);
					        			if (allDayEvent){
					        				endDate = AgendaItem.clearCalendarTime(endDate);
					        				// An all-day occurrence that began before the selected
					        				// day and whose cleared end is not after it ends at
					        				// that day's midnight. All-day ends are exclusive, so
					        				// it is skipped; for example, a one-day event from the
					        				// previous day whose DTEND is the selected day.
					        				if (startDate.before(currentDay) && !endDate.after(currentDay)){
					        					continue;
					        				}
					        			}
				        			}
				        			
									mListItems.add(new AgendaItem(strSummary, strDescription, strLocation, startDate, endDate, AgendaItem.INPUT_TYPE_ICAL, c));
								}
							}
				        }
					}
	        	} catch (JSONException e) {
	        		e.printStackTrace();
	        	}
	        	
				// Uses AgendaItem's natural ordering through the backport Collections.sort.
				Collections.sort(mListItems);
				// Switches the adapter to the day-row layout before the refresh so that getView
				// builds day rows.
				mListAdapter.setIsDayList(true);
	            mListAdapter.notifyDataSetChanged();
	            mListView.setEmptyView(mTvIfEmptyListView);
		        removeSpinner();
		        // toggleCalendarView returns true only when it made the calendar visible, so a
		        // false result (it just hid it) is followed by a second call that shows it.
		        if(!toggleCalendarView())
		        	toggleCalendarView();
		        ((View)mCalendarView.getParent()).setVisibility(View.VISIBLE);
				// Hiding and showing once more makes toggleCalendarView recompute the calendar
				// size against the current fragment height.
				toggleCalendarView();
				toggleCalendarView();
				mTvCalendarSwitchDay.setVisibility(View.VISIBLE);
				mTvCalendarSwitchMonth.setVisibility(View.VISIBLE);
				// Cleared only after a complete build inside this branch.
				isSettingListItems = false;
	        }
		}
    }
	
	/**
	 * Builds the list for the month shown in the widget, with the same gating as the day builder.
	 * It does nothing while the JSON response or the calendar widget is missing.
	 */
	protected void setListItemsForCurrentMonth(){
		setCalendarSwitchLayoutMonth();
		if (numParsingIcalFiles <= 0){
			isSettingListItems = true;
			mListItems.clear();
	        if (mJsonResponse != null && mCalendarView != null){
	        	Calendar firstDay = mCalendarView.getMonth();
	        	// firstDay becomes day 1 of the shown month. lastDay is one month later minus one
	        	// day, so for a 30-day month its date field is 30.
	        	firstDay.set(Calendar.DATE, 1);
	        	Calendar lastDay = (Calendar) firstDay.clone();
	        	lastDay.add(Calendar.MONTH, 1);
	        	lastDay.add(Calendar.DATE, -1);
	        	
	        	try {
					JSONArray jsonarray = mJsonResponse.getJSONArray("items");
					for (int i = 0; i < jsonarray.length(); i++){
						JSONObject tmp = jsonarray.getJSONObject(i);
						
						String strDate = tmp.getString("date");
						int year = Integer.valueOf(strDate.substring(0, 4));
						int month = Integer.valueOf(strDate.substring(5, 7)) - 1;
						int day = Integer.valueOf(strDate.substring(8, 10));
						// The neighbouring days make the bounds inclusive. With firstDay at
						// midnight, an item on the last day of the previous month gets a dayAfter
						// equal to firstDay, fails the before test and is left out. An item on
						// firstDay itself passes.
						Calendar dayAfter = new GregorianCalendar(year, month, day, 0, 0);
						dayAfter.add(Calendar.DATE, 1);
						Calendar dayBefore = new GregorianCalendar(year, month, day, 0, 0);
						dayBefore.add(Calendar.DATE, -1);
						
						if (firstDay.before(dayAfter) && lastDay.after(dayBefore))
							mListItems.add(new AgendaItem(tmp.getString("title"), tmp.getString("content"), "", new GregorianCalendar(year, month, day), null, AgendaItem.INPUT_TYPE_CMS, null));
					}
					
					if (mIcalCalendars != null && mIcalCalendars.size() > 0){
						for(net.fortuna.ical4j.model.Calendar icalCalendar : mIcalCalendars){
							// The window starts at firstDay and lasts as many days as lastDay's
							// date field, which is the month's length; for example, 31 days for a
							// 31-day month.
							Period period = new Period(new DateTime(firstDay.getTime()), new Dur(lastDay.get(Calendar.DATE), 0, 0, 0));

				            Filter filter = new Filter(new PeriodRule(period));
				            
							Collection eventCollection = filter.filter(icalCalendar.getComponents("VEVENT"));
				            Iterator i = eventCollection.iterator();
							while (i.hasNext()){
								Component c = (Component) i.next();
								
								String strDescription;
								Property description = c.getProperty("DESCRIPTION");
								if (description != null)
									strDescription = description.getValue();
								else
									strDescription = "";

								String strLocation;
								Property location = c.getProperty("LOCATION");
								if (location != null)
									strLocation = location.getValue();
								else
									strLocation = "";
									
								String strSummary = "";
								Property summary = c.getProperty("SUMMARY");
								if(summary != null)
									strSummary = summary.getValue();
								
								Property dtStart = c.getProperty("DTSTART");
								
								boolean allDayEvent = false;
								if (dtStart.getValue().length() <= 8){
									allDayEvent = true;
								}
								
								Calendar startDate;
								Calendar endDate;
								
								// Unlike the day builder, no all-day occurrence is skipped here,
								// because any overlap with the month counts.
								for(Object periodObject : c.calculateRecurrenceSet(period)){
									
									startDate = Calendar.getInstance();
									startDate.setTime(((net.fortuna.ical4j.model.Period) periodObject).getRangeStart());
									if (allDayEvent){
										startDate = AgendaItem.clearCalendarTime(startDate);
									}
									
				        			Date end = ((net.fortuna.ical4j.model.Period) periodObject).getRangeEnd();
				        			endDate = null;
				        			if (end != null){
					        			endDate = Calendar.getInstance();
					        			endDate.setTime(end);
					        			
						        		if (allDayEvent){
						        			endDate = AgendaItem.clearCalendarTime(endDate);
						        		}
				        			}
									
				        			// Each occurrence is listed with its own start and end, and
				        			// the description, location and summary are shared with the
				        			// component.
				        			mListItems.add(new AgendaItem(strSummary, strDescription, strLocation, startDate, endDate, AgendaItem.INPUT_TYPE_ICAL, c));
				        		}
							}
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The empty message is set as the empty view before the refresh, replacing the
				// spinner set during loading.
				mListView.setEmptyView(mTvIfEmptyListView);
	            Collections.sort(mListItems);
	            // Month mode uses the month-row layout, which shows the start date and a shortened
	            // text.
	            mListAdapter.setIsDayList(false);
	            mListAdapter.notifyDataSetChanged();
	            removeSpinner();
	            if(!toggleCalendarView())
		        	toggleCalendarView();
	            ((View)mCalendarView.getParent()).setVisibility(View.VISIBLE);
				toggleCalendarView();
				toggleCalendarView();
				mTvCalendarSwitchDay.setVisibility(View.VISIBLE);
				mTvCalendarSwitchMonth.setVisibility(View.VISIBLE);
				isSettingListItems = false;
	        }
		}
    }
	
	/**
	 * Adapter with two row layouts chosen by a mode flag. A recycled row is reused only when its
	 * ViewHolder was built for the current mode, because the layouts hold different child views.
	 */
	private class AgendaListAdapter extends ArrayAdapter<AgendaItem>{
        private LayoutInflater mInflater;
        private Context context;
        Typeface titleFont = getRalnovioApp().getTitleFont();
        private boolean isDayList = false;
        
        public AgendaListAdapter(Context context, ArrayList<AgendaItem> items) {
        	super(context, R.layout.agendadaylistitem, items);
        	this.context = context;
        	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void setIsDayList(boolean dayList){
        	isDayList = dayList;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
        	// Reads the fragment's list directly. It is the same list given to the constructor, so
        	// getCount and this lookup agree.
        	AgendaItem item = mListItems.get(position);
        	View result;
        	
        	if (isDayList)
        		result = getDayListView(item, convertView, parent);
        	else
        		result = getMonthListView(item, convertView, parent);

        	// A new drawable is made from the shared background's constant state so that each row
        	// owns its instance. The same drawable is used for pressed, focused, selected and
        	// default, so the look does not change with state.
        	GradientDrawable background = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
            StateListDrawable states = new StateListDrawable();
            states.addState(new int []{android.R.attr.state_pressed}, background);
            states.addState(new int []{android.R.attr.state_focused}, background);
            states.addState(new int []{android.R.attr.state_selected}, background);
            states.addState(new int []{}, background);
            result.setBackgroundDrawable(states);
            
            return result;
        }
    
        public View getDayListView(AgendaItem item, View convertView, ViewGroup parent){
        	ViewHolder dayViewHolder;
        	View v;
			// The tag of every recycled row is a ViewHolder set by one of the two builders. A
			// month holder is not reused here because it has no location view.
			if (convertView != null && ((ViewHolder)convertView.getTag()).isDayList){
				v = convertView;
				dayViewHolder = (ViewHolder) v.getTag();
			}
			else{
				v = mInflater.inflate(R.layout.agendadaylistitem, parent, false);
				dayViewHolder = new ViewHolder();
				
				dayViewHolder.isDayList = true;
				
                dayViewHolder.tvTime = (TextView)v.findViewById(R.id.time);
                // Colours, fonts and sizes are applied only when a row is inflated. Recycled rows
                // keep them, so only texts and visibility are set per item.
                dayViewHolder.tvTime.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
                
                dayViewHolder.tvLocation = (TextView)v.findViewById(R.id.location);
                dayViewHolder.tvLocation.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
                
                dayViewHolder.tvTitle = (TextView)v.findViewById(R.id.title);
                dayViewHolder.tvTitle.setTypeface(titleFont);
                dayViewHolder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
                dayViewHolder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
                dayViewHolder.tvTitle.setMaxLines(2);
                
                
                dayViewHolder.tvText = (TextView)v.findViewById(R.id.text);
                dayViewHolder.tvText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
                dayViewHolder.tvText.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
                // Linkify is applied once at inflation. After that, the text is set from HTML for
                // each item.
                Linkify.addLinks(dayViewHolder.tvText, Linkify.ALL);
                
                v.setTag(dayViewHolder);
			}
			
            dayViewHolder.tvTitle.setText(item.getTitle());
            // Newlines are turned into <br/> because Html.fromHtml treats a plain line break as
            // whitespace.
            dayViewHolder.tvText.setText(Html.fromHtml(item.getContent().replace("\n", "<br/>")));
            
            Calendar currentDay = mCalendarView.getCurrentDay();
            if (mCalendarView == null || currentDay == null)
        		currentDay = Calendar.getInstance();
            // The time text is computed against the selected day, or against the current moment
            // when no day is selected.
            dayViewHolder.tvTime.setText(item.getTimeString(getRalnovioApp(), currentDay, false));
            
            // CMS entries always carry an empty location, so their rows hide the location line.
            if (!item.getLocation().equals("")) {
            	dayViewHolder.tvLocation.setVisibility(View.VISIBLE);
            	dayViewHolder.tvLocation.setText(getResources().getString(R.string.agenda_location)+": "+item.getLocation());
            }
            else
            	dayViewHolder.tvLocation.setVisibility(View.GONE);
            
            return v;
        }
        
        
        /**
         * Builds month rows. These show the start date in the title font at 18sp, an optional
         * time, the title, and up to three lines of text.
         */
        public View getMonthListView(AgendaItem item, View convertView, ViewGroup parent){
        	ViewHolder monthViewHolder;
        	View v;
        	
			if (convertView != null && !((ViewHolder)convertView.getTag()).isDayList){
				v = convertView;
				monthViewHolder = (ViewHolder) v.getTag();
			}
			else{
				v = mInflater.inflate(R.layout.agendamonthlistitem, parent, false);
				
				monthViewHolder = new ViewHolder();
				monthViewHolder.isDayList = false;
				
				monthViewHolder.tvDate = (TextView)v.findViewById(R.id.date);
				monthViewHolder.tvDate.setTypeface(titleFont);
				monthViewHolder.tvDate.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				monthViewHolder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				monthViewHolder.tvTime = (TextView)v.findViewById(R.id.time);
				
				monthViewHolder.tvTitle = (TextView)v.findViewById(R.id.title);
				monthViewHolder.tvTitle.setTypeface(titleFont);
				monthViewHolder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				monthViewHolder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
				monthViewHolder.tvTitle.setMaxLines(2);
				
				monthViewHolder.tvText = (TextView)v.findViewById(R.id.text);
				monthViewHolder.tvText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				monthViewHolder.tvText.setMaxLines(3);
				monthViewHolder.tvText.setEllipsize(TextUtils.TruncateAt.END);
				
				v.setTag(monthViewHolder);
			}
            
			Calendar startDate = item.getStartDate();
			Calendar endDate = item.getEndDate();
            Calendar currentMonth = mCalendarView.getMonth();
            
            // A null time string hides the time line for this row. A recycled row is shown again
            // when the next item has a time.
            String strTime = item.getTimeString(getRalnovioApp(), startDate, true);
            if (strTime == null)
            	monthViewHolder.tvTime.setVisibility(View.GONE);
            else {
            	monthViewHolder.tvTime.setVisibility(View.VISIBLE);
            	monthViewHolder.tvTime.setText(strTime);
            }
            
            monthViewHolder.tvDate.setText(item.getStartDateString(getRalnovioApp()));
			
			monthViewHolder.tvText.setText(Html.fromHtml(item.getContent().replace("\n", "<br/>")));
            monthViewHolder.tvTitle.setText(item.getTitle());

            return v;
        }
    
        /**
         * Holds a row's child views. isDayList records which layout the row was inflated from, so
         * recycling picks only matching rows.
         */
        private class ViewHolder{
            TextView tvTime;
            TextView tvTitle;
            TextView tvLocation;
            TextView tvDate;
            TextView tvText;
            boolean isDayList;
        }
    }
	
	/**
	 * Records day mode and styles the switches: day is bold and uses the active colour, month is
	 * normal and uses the inactive colour. Passing the current typeface keeps its font family and
	 * changes only the style.
	 */
	private void setCalendarSwitchLayoutDay(){
		mSelectedLayoutType = "day";
		mTvCalendarSwitchDay.setTypeface(mTvCalendarSwitchDay.getTypeface(), Typeface.BOLD);
        mTvCalendarSwitchMonth.setTypeface(mTvCalendarSwitchMonth.getTypeface(), Typeface.NORMAL);
        mTvCalendarSwitchDay.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_active"));
        mTvCalendarSwitchMonth.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_inactive"));
	}
	
	private void setCalendarSwitchLayoutMonth(){
		mSelectedLayoutType = "month";
        mTvCalendarSwitchMonth.setTypeface(mTvCalendarSwitchMonth.getTypeface(), Typeface.BOLD);
        mTvCalendarSwitchDay.setTypeface(mTvCalendarSwitchDay.getTypeface(), Typeface.NORMAL);
        mTvCalendarSwitchMonth.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_active"));
        mTvCalendarSwitchDay.setTextColor(getRalnovioApp().getCommonColor("calendar_switch_inactive"));
        // The month switch's right padding follows the app's content padding when tab content is
        // padded, and is 10dp otherwise.
        if (getRalnovioApp().getBool("has_tabcontent_padding")){
        	mTvCalendarSwitchMonth.setPadding(mTvCalendarSwitchMonth.getPaddingLeft(), mTvCalendarSwitchMonth.getPaddingTop(), getRalnovioApp().getPaddingRight(), mTvCalendarSwitchMonth.getPaddingBottom());
        }
        else{
        	mTvCalendarSwitchMonth.setPadding(mTvCalendarSwitchMonth.getPaddingLeft(), mTvCalendarSwitchMonth.getPaddingTop(), Utils.dipToPixels(getActivity(), 10), mTvCalendarSwitchMonth.getPaddingBottom());
        }
	}
    
	/**
	 * After a rotation or resize, the metrics are recomputed and the calendar is resized once the
	 * new layout has run, because toggleCalendarView needs the fragment's new height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		calcMetrics();
		ViewTreeObserver vto = mCalendarView.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

		    @Override
		    public void onGlobalLayout() { 
		    	// If the calendar was visible, the first call hides it and the second shows it
		    	// with the new size. If it was hidden, the first call shows it. Either way it ends
		    	// up visible.
		    	if(!toggleCalendarView())
		    		toggleCalendarView();

		    	ViewTreeObserver obs = mCalendarView.getViewTreeObserver();
		    	// The listener removes itself so that it runs only for the first layout pass after
		    	// registration.
		    	obs.removeGlobalOnLayoutListener(this);
		    }

		});
	}
	
	private void calcMetrics(){
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		
		// Converts dp to pixels, rounding to the nearest pixel. At a density of 2.0 this gives 480
		// and 120 pixels.
		standardHeight = (int) ((240 * logicalDensity) + 0.5);
		minMargin = (int) ((60 * logicalDensity) + 0.5);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The widget setup below runs only while the matching fields are still null, so listeners
		// and the adapter are created once per fragment instance.
		View result = super.onCreateView(inflater, container, savedInstanceState);
		
		if (mTvIfEmptyListView == null){
			mTvIfEmptyListView = (TextView)result.findViewById(R.id.empty_list_view_message);
			mTvIfEmptyListView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			mListView = (ListView)result.findViewById(R.id.mlist);
			mListItems = new ArrayList<AgendaItem>();
	        mListAdapter = new AgendaListAdapter(getActivity(), mListItems);
	        mListView.setAdapter(mListAdapter);
	        
	        // The list gets three times the app's top padding. Its divider is transparent, with a
	        // height equal to the app's spacing between blocks.
	        mListView.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop() * 3, getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
	        mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
	        mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
	        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
	
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View clickedView, final int position, long id) {
					Bundle tmpArgs = new Bundle();
	            	AgendaItem item = mListItems.get(position);
	            	// The entry is handed to the detail fragment as a Serializable. The activity
	            	// must implement SubTabFragmentHandler, or the cast below throws.
	            	tmpArgs.putSerializable("agendaItem", item);		            	
	            	tmpArgs.putString("subAppCode", mSubAppCode);
					Fragment newFragment = Fragment.instantiate(getActivity(), TeamAgendaItem.class.getName(), tmpArgs);
					
					((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, TeamAgendaItem.class.getName(), mOverviewFragmentTag);
				}
			});
		}
		
		if (mCalendarView == null){
			mTvCalendarSwitchDay = (TextView)result.findViewById(R.id.tvCalendarSwitchDay);
        	mTvCalendarSwitchDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            // The day switch acts only in month mode, where no day is selected. It picks
		            // today when the shown month is today's month, and otherwise the first day of
		            // the shown month.
		            if (mCalendarView.getCurrentDay() == null){
		            	Calendar today = Calendar.getInstance();
		            	Calendar month = mCalendarView.getMonth();
		            	
		            	if(today.get(Calendar.YEAR) == month.get(Calendar.YEAR)
		            			&& today.get(Calendar.MONTH) == month.get(Calendar.MONTH)){
		            		today = AgendaItem.clearCalendarTime(today);
		            		mCalendarView.setCurrentDay(today);
		            	} else{
		            		month.set(Calendar.DATE, 1);
		            		mCalendarView.setCurrentDay(month);
		            	}
		            	setListItemsForCurrentDay();
		            }
				}
			});
			mTvCalendarSwitchMonth = (TextView)result.findViewById(R.id.tvCalendarSwitchMonth);
        	mTvCalendarSwitchMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            // The month switch acts only when a day is selected. Clearing the selected day
		            // is what puts the widget in month mode.
		            if (mCalendarView.getCurrentDay() != null){
				        mCalendarView.setCurrentDay(null);
				        setListItemsForCurrentMonth();
		            }
				}
			});
			mLlAgendaView = (LinearLayout)result.findViewById(R.id.llAgendaView);
			mIvAgendaDivider = result.findViewById(R.id.ivAgendaDivider);
			mIvToggleCalendar = (ImageView) result.findViewById(R.id.ivToggleCalendar);
			mIvToggleCalendar.setImageResource(getRalnovioApp().getDrawableImage("menu_arrow_expanded"));
			((ViewGroup)mIvToggleCalendar.getParent()).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                toggleCalendarView();
	            }
	        });
	        mCalendarView = (CalendarView)result.findViewById(R.id.calendarView);
	        // A click on the month title always leaves day mode and lists the whole shown month.
	        mCalendarView.setOnTitleClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        mCalendarView.setCurrentDay(null);
			        setListItemsForCurrentMonth();
				}
			});
	        // Picking a date selects it and rebuilds the day list, which also restyles the switch
	        // to "day".
	        mCalendarView.registerCalendarDatePickObserver(new CalendarDatePick() {
				@Override
				public void onDatePicked(CalendarAdapter.DayCell dayCell) {
					mCalendarView.setCurrentDay(dayCell.getDate());
					setListItemsForCurrentDay();
					
				}
			});
	        // Called when the widget shows another month. A selected day that is still among the
	        // visible cells is kept, and the list stays as it is. Otherwise the selection is
	        // cleared and the month list is refreshed. With no selection, the refresh happens only
	        // when the widget's month equals the reported month.
	        mCalendarView.registerCalendarMonthChangedObserver(new CalendarMonthChangedObserver() {
				@Override
				public void onMonthChanged(Calendar month, CalendarAdapter.DayCell[] dayCells) {
					boolean doUpdateList = false;
					
					Calendar currentDay = mCalendarView.getCurrentDay();
					if (currentDay != null){
						boolean isCurrentDayOnScreen = false;
						for(CalendarAdapter.DayCell dayCell : dayCells){
							// Calendar.equals compares the full instant and settings, so the cell
							// date and the selected day must match exactly.
							if (dayCell.getDate().equals(currentDay)){
								isCurrentDayOnScreen = true;
								break;
							}
						}
						if (!isCurrentDayOnScreen){
							mCalendarView.setCurrentDay(null);
							doUpdateList = true;		
						}
					}
					else if (mCalendarView.getMonth().get(Calendar.MONTH) == month.get(Calendar.MONTH)){
						doUpdateList = true;
					}
					if (doUpdateList){
						// With iCal calendars present, the recurring events for the visible cells
						// are expanded in the background. That task then rebuilds the month list
						// itself.
						if (mIcalCalendars != null && mIcalCalendars.size() > 0){
							setCalendarSwitchLayoutMonth();
							addRecurringIcalEventsForDayCells(dayCells);
						}
						else
							setListItemsForCurrentMonth();
					}
				}
			});
		}
		// The background is made transparent so the page behind shows through.
		result.setBackgroundResource(R.color.transparent);
		return result;
	}
	
	@Override
	public void onResume() {
		// Restores the page state. A request still in flight keeps the spinner. A missing response
		// starts loading. Externals still pending are requested again. A build or parse still
		// running keeps the spinner. Anything else removes it.
		super.onResume();
		
		calcMetrics();
		
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId()))
			startSpinner();
		else if (mJsonResponse == null)
			loadData();
		else if(mUnprocessedExternals != null && mUnprocessedExternals.size() > 0){
			startSpinner();
			// Every entry still in the map is requested again, because entries leave it only when
			// their response arrives.
			processExternals();
		}
		else if(isSettingListItems || numParsingIcalFiles > 0)
        	startSpinner();
		else
			removeSpinner();
		// As after a configuration change, the calendar is sized once after the next layout pass,
		// when the fragment's height is known.
		ViewTreeObserver vto = mCalendarView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override
		    public void onGlobalLayout() { 
		    	if(!toggleCalendarView())
		    		toggleCalendarView();

		    	ViewTreeObserver obs = mCalendarView.getViewTreeObserver();
		    	obs.removeGlobalOnLayoutListener(this);
		    }

		});
	}
	/**
	 * Hides a visible calendar and returns false. Shows a hidden one and returns true, choosing
	 * the layout from the fragment height. If the fragment has no view yet, nothing changes and it
	 * returns false.
	 */
	public boolean toggleCalendarView() {
		boolean result = false;
		if (mCalendarView.getVisibility() == View.VISIBLE){
		    mCalendarView.setVisibility(View.GONE);
		    mIvAgendaDivider.setVisibility(View.GONE);
		    mIvToggleCalendar.setImageResource(getRalnovioApp().getDrawableImage("menu_arrow"));
		}else if(getView() != null){
			int fragmentHeight = getView().getHeight();
		    ViewGroup.LayoutParams params = mCalendarView.getLayoutParams();
			// With enough height (at least standardHeight plus minMargin, which is 300dp), the
			// calendar sits above the list at 240dp and the divider is shown. Otherwise the
			// calendar and list sit side by side, and the calendar takes half the width and the
			// full height.
			if(fragmentHeight >= standardHeight + minMargin){
				params.height = standardHeight;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				mIvAgendaDivider.setVisibility(View.VISIBLE);
	        	mLlAgendaView.setOrientation(LinearLayout.VERTICAL);
			}
			else{
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				params.width = getView().getWidth()/2;
				mIvAgendaDivider.setVisibility(View.GONE);
	        	mLlAgendaView.setOrientation(LinearLayout.HORIZONTAL);
			}
			mCalendarView.setLayoutParams(params);
		    mCalendarView.setVisibility(View.VISIBLE);
		    mIvToggleCalendar.setImageResource(getRalnovioApp().getDrawableImage("menu_arrow_expanded"));
		    result = true;
		}
        return result;
    }
	
	/**
	 * Only the first and last visible cells are passed because together they bound the period to
	 * expand. With no calendars or no cells it returns early, and no list rebuild follows.
	 */
	private void addRecurringIcalEventsForDayCells(CalendarAdapter.DayCell[] dayCells){
		if (mIcalCalendars == null || mIcalCalendars.size() == 0 || dayCells.length == 0)
			return;
		
		CalendarAdapter.DayCell dayCells2[] = {dayCells[0], dayCells[dayCells.length - 1]};
		new AddRecurringEventsTask().execute(dayCells2);
	}
	
	/**
	 * Expands recurring iCal events over the visible cell range. onPreExecute empties the list and
	 * shows the spinner on the UI thread. doInBackground collects the covered days. onPostExecute
	 * adds them as markers and rebuilds the list for the current mode.
	 */
	private class AddRecurringEventsTask extends AsyncTask<CalendarAdapter.DayCell, Void, HashSet<Long>>{
		
		@Override
		protected void onPreExecute() {
			startSpinner();
			mListView.setEmptyView(getSpinner());
			mListItems.clear();
			mListAdapter.notifyDataSetChanged();
		}
	
		@Override
		protected HashSet<Long> doInBackground(CalendarAdapter.DayCell... dayCells) {
			HashSet<Long> eventDates = new HashSet<Long>();
	        // The window runs from the first cell's midnight to 23:59:59.999 on the last cell, so
	        // the whole last day is included.
	        Calendar firstDay = dayCells[0].getDate();
	        firstDay.set(Calendar.MILLISECOND, 0);
	        firstDay.set(Calendar.SECOND, 0);
	        firstDay.set(Calendar.MINUTE, 0);
	        firstDay.set(Calendar.HOUR_OF_DAY, 0);
	
	        Calendar lastDay = dayCells[1].getDate();
	        lastDay.set(Calendar.MILLISECOND, 999);
	        lastDay.set(Calendar.SECOND, 59);
	        lastDay.set(Calendar.MINUTE, 59);
	        lastDay.set(Calendar.HOUR_OF_DAY, 23);
	        Log.v("period start: ", ""+firstDay.getTime());
	        Log.v("period end: ", ""+lastDay.getTime());
	        Period period = new Period(new DateTime(firstDay.getTime()), new DateTime(lastDay.getTime()));
	        
	        
			for (net.fortuna.ical4j.model.Calendar icalCalendar : mIcalCalendars){
		        Collection events = icalCalendar.getComponents(Component.VEVENT);
		        Iterator i = events.iterator();
		        while(i.hasNext()){
		        	Component c = (Component) i.next();
		        	
		        	Log.v("startdate: ", ""+((VEvent)c).getStartDate().toString());
		        	Log.v("enddate: ", ""+((VEvent)c).getEndDate().toString());
		        	
		        	// An event whose start lies after its end is replaced by a new VEvent with the
		        	// same start, a one-hour duration (Dur of 0 days, 1 hour) and the summary
		        	// property's string form. The replacement carries no other properties, such as
		        	// recurrence rules.
		        	if (((VEvent)c).getStartDate().getDate().after(((VEvent)c).getEndDate().getDate())){
		        		VEvent oneDayEvent = new VEvent( ((VEvent)c).getStartDate().getDate(), new Dur(0,1,0,0), ((VEvent)c).getSummary().toString());
		        		c = oneDayEvent;
		        	}
		        	
		        	// Yields one period per occurrence that overlaps the window. Events with no
		        	// occurrence in the window add nothing.
		        	PeriodList periodList = ((VEvent)c).calculateRecurrenceSet(period);
		        	
		        	if (periodList.size() != 0){
			        	boolean allDayEvent = false;
	
		        		Property propStartDate = c.getProperty(Property.DTSTART);
		        		if (propStartDate.getValue().length() <= 8){
		        			allDayEvent = true;
		        		}
		                for(Object periodObject : periodList){
		                	Period p = (Period) periodObject;
		        			net.fortuna.ical4j.model.Date startDateValue = (net.fortuna.ical4j.model.Date) p.getRangeStart();
		        			Calendar startDate = Calendar.getInstance();
		        			startDate.setTime(startDateValue);
		        			if (allDayEvent){
		        				startDate = AgendaItem.clearCalendarTime(startDate);
		        			}
		        			
		        			net.fortuna.ical4j.model.Date endDateValue = (net.fortuna.ical4j.model.Date) p.getRangeEnd();
		        			Calendar endDate = Calendar.getInstance();
		        			endDate.setTime(endDateValue);
		        			if (allDayEvent){
		        				endDate = AgendaItem.clearCalendarTime(endDate);
		        			}
		        			// Each occurrence marks every day it covers. The set keeps one entry
		        			// per day.
		        			eventDates = addEventToHashSet(eventDates, startDate, endDate);
		                }
		        	}
				}	
	        }
	        return eventDates;
		}
		
		@Override
		protected void onPostExecute(HashSet<Long> eventDates) {
			// addEventDates adds to the existing markers, whereas the agenda response's
			// setEventDates replaces them.
			mCalendarView.addEventDates(eventDates);
			
			// The list of the layout last shown is rebuilt. The date markers change in either case.
			if (mSelectedLayoutType.equals("day")){
				setListItemsForCurrentDay();
			} else {
				setListItemsForCurrentMonth();
			}
		}
	}
	
	/**
	 * Marks each local day an event touches, using midnight in milliseconds as the key, and
	 * returns the same set it was given. The start day is always marked. An end with a non-zero
	 * time marks its own day, while an end exactly at midnight is exclusive. For example, a start
	 * at 10:00 on day 1 and an end at 00:00 on day 3 mark days 1 and 2.
	 */
	private HashSet<Long> addEventToHashSet(HashSet<Long> eventDates, Calendar startDate, Calendar endDate){
		Calendar calendar = AgendaItem.clearCalendarTime(startDate);
		eventDates.add(calendar.getTimeInMillis());
		// A null end, such as an event without DTEND, marks only the start day.
		if (endDate != null){
			//One day events should not count as an extra day
			if ( (endDate.isSet(Calendar.HOUR_OF_DAY) && endDate.get(Calendar.HOUR_OF_DAY) != 0)
					|| (endDate.isSet(Calendar.MINUTE) && endDate.get(Calendar.MINUTE) != 0)
					|| (endDate.isSet(Calendar.SECOND) && endDate.get(Calendar.SECOND) != 0)){
				endDate = AgendaItem.clearCalendarTime(endDate);
				eventDates.add(endDate.getTimeInMillis());
			}
			// Walks forward one day at a time from the day after the start, stopping before the
			// end's instant. The end was cleared just above when it had a time, so that day is not
			// counted twice.
			calendar.add(Calendar.DATE, 1);
			while(calendar.getTime().before(endDate.getTime())){
				eventDates.add(calendar.getTimeInMillis());
				calendar.add(Calendar.DATE, 1);
			}
		}
		return eventDates;
	}
	
	/**
	 * Parses one downloaded iCal file. The first parameter is the file text and the second its
	 * URL. DTSTART through DTEND of each event is marked here without recurrence expansion, which
	 * AddRecurringEventsTask does later. A failed parse sets success to false and returns whatever
	 * dates were collected.
	 */
	private class parseIcalFileTask extends AsyncTask<String, Void, HashSet<Long>>{
		boolean success = true;
		String mUrl;
		
		@Override
		protected HashSet<Long> doInBackground(String... strings) {
			mUrl = strings[1];
			HashSet<Long> eventDates = new HashSet<Long>();
			// These ical4j compatibility hints are static settings, so they apply to all parsing
			// in the process, not only to this task.
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_NOTES_COMPATIBILITY, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
			CalendarBuilder builder = new CalendarBuilder();
			net.fortuna.ical4j.model.Calendar icalCalendar;
			try {
				// getBytes with no charset uses the platform's default encoding.
				InputStream inputStream = new ByteArrayInputStream(strings[0].getBytes());
				icalCalendar = builder.build(inputStream);
				if (mIcalCalendars == null){
					mIcalCalendars = new ArrayList<net.fortuna.ical4j.model.Calendar>();
				}
				// The calendar is added to the shared list only after it builds, so a file that
				// fails to parse contributes no calendar.
				mIcalCalendars.add(icalCalendar);
				Collection events = icalCalendar.getComponents(Component.VEVENT);
				Iterator i = events.iterator();
				while(i.hasNext()){
					Component c = (Component) i.next();
					
					DtStart dtStart = (DtStart)c.getProperty(Property.DTSTART);
					// Events without DTSTART are left out of the markers.
					if (dtStart != null){
						boolean allDayEvent = false;
						if (dtStart.getValue().length() <= 8){
							allDayEvent = true;
						}
						Calendar startDate = Calendar.getInstance();
						startDate.setTime(dtStart.getDate());
						if (allDayEvent){
							startDate = AgendaItem.clearCalendarTime(startDate);
						}
						

						Calendar endDate = null;
						DtEnd dtEnd = (DtEnd)c.getProperty(Property.DTEND);
						if(dtEnd != null){
							endDate = Calendar.getInstance();
							endDate.setTime(dtEnd.getDate());
							if (allDayEvent){
								endDate = AgendaItem.clearCalendarTime(endDate);
							}
						}
						eventDates = addEventToHashSet(eventDates, startDate, endDate);
					}
				}
			}catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (ParserException e) {
				e.printStackTrace();
				success = false;
			}
			return eventDates;
		}
		
		@Override
		protected void onPostExecute(HashSet<Long> eventDates) {
			// On failure the error is shown and the spinner removed, but the counter below is
			// still lowered so the remaining flow can finish.
			if (!success){
				showError();
				removeSpinner();
			}
			
			mCalendarView.addEventDates(eventDates);
			numParsingIcalFiles--;
			
			// The map exists here because files are requested only after it is created. Once no
			// files are pending and no parse is running, the visible cells are expanded, and that
			// task builds the list.
			if (mUnprocessedExternals.size() == 0 && numParsingIcalFiles == 0)
				addRecurringIcalEventsForDayCells(mCalendarView.getCurrentDayCells());
		}
	}
	
	private void parseIcalFile(String strFileContents, String url){
		// The counter is raised before the task starts, so the list builders stay blocked from the
		// moment a file response arrives.
		numParsingIcalFiles++;
		new parseIcalFileTask().execute(strFileContents, url);
	}
	
	private void processExternals(){
		// The map is keyed by URL, with the file type as the value. One file request is made per
		// entry, and each entry stays until its response is handled.
		if (mUnprocessedExternals == null || mUnprocessedExternals.size() == 0)
			return;
		
		Iterator<Map.Entry<String, String>> it = mUnprocessedExternals.entrySet().iterator();
	    while(it.hasNext()){
	        Map.Entry<String, String> pairs = it.next();
			HttpRequestServiceHelper.getFile(getRalnovioApp(), mSubAppCode, mPageId, pairs.getKey(), pairs.getValue());
	    }
	}
	
	/**
	 * Handles two kinds of response. The agenda response stores the JSON, replaces the markers
	 * with the item dates, and then either builds the day list or records and requests the
	 * external files. An iCal file response drops its pending entry and starts a parse.
	 */
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent){
		if (requestAction.equals(getRequestAction())){
			mJsonResponse = jsonResponse;
			
			HashSet<Long> eventDates = new HashSet<Long>();
			
			try {
				JSONArray jsonarray = jsonResponse.getJSONArray("items");
				for (int i = 0; i < jsonarray.length(); i++){
					JSONObject tmp = jsonarray.getJSONObject(i);
					String strDate = tmp.getString("date");
					int year = Integer.valueOf(strDate.substring(0, 4));
					int month = Integer.valueOf(strDate.substring(5, 7)) - 1;
					int day = Integer.valueOf(strDate.substring(8, 10));
					// Markers use local midnight in milliseconds, the same key addEventToHashSet
					// produces.
					Calendar calendar = new GregorianCalendar(year, month, day, 0, 0);
					eventDates.add(calendar.getTimeInMillis());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Replaces the markers with the JSON dates. iCal dates are added to them later through
			// addEventDates.
			mCalendarView.setEventDates(eventDates);
			
	        if (!jsonResponse.has("external"))
				{
		        	setListItemsForCurrentDay();
					removeSpinner();
		        }
	        else{
	        	try {
	        		mUnprocessedExternals = new HashMap<String, String>();
					JSONArray externals = jsonResponse.getJSONArray("external");
					for(int i=0; i<externals.length();i++){
						JSONObject external = externals.getJSONObject(i);
						// A URL that appears twice collapses into one entry, so it is requested
						// and parsed once.
						mUnprocessedExternals.put(external.getString("url"), external.getString("type"));
					}
					processExternals();
					// An empty "external" array leaves nothing to wait for, so the day list is
					// built right away.
					if (mUnprocessedExternals.size() == 0) {
						setListItemsForCurrentDay();
						removeSpinner();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        } 
		} else if (requestAction.equals("ACTION_GET_FILE")
				&& intent.getStringExtra("type").equals("ical")){
			// The entry is removed before parsing, so the pending-map check in the parse task's
			// onPostExecute already sees it gone. Responses of any type other than "ical" are
			// ignored and their entries stay in the map.
			mUnprocessedExternals.remove(intent.getStringExtra("url"));
			parseIcalFile(strResponse, intent.getStringExtra("url"));
		}
	}
	
	@Override
	protected boolean startSpinner(){
		// When the base class starts the spinner, the empty-message view is hidden and the spinner
		// becomes the list's empty view. The base result is returned either way.
		if (super.startSpinner()){
			mTvIfEmptyListView.setVisibility(View.GONE);
			mListView.setEmptyView(getSpinner());
			return true;
		}
		return false;
	}

	@Override
	protected boolean removeSpinner(){

		
		// The reverse of startSpinner: when the base class removes the spinner, the empty message
		// returns as the list's empty view.
		if (super.removeSpinner()){
			mTvIfEmptyListView.setVisibility(View.VISIBLE);
			mListView.setEmptyView(mTvIfEmptyListView);
			return true;
		}
		return false;
		
	}
	
}
