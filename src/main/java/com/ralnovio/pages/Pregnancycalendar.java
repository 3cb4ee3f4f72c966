/*
 * Shows week-by-week pregnancy information for one due date that the user picks and the device
 * stores. onCreate reads a seconds-based timestamp from shared preferences, and the static date
 * field holds it for both this fragment and the nested DatePickerFragment. Whether a date is known
 * decides if the inline picker or the content container is visible. Saving a date, or resuming
 * with one stored, asks HttpRequestServiceHelper for that timestamp's information. The reply comes
 * back through onHttpResponseSuccess or onHttpResponseError, which fill the text blocks, dismiss
 * the progress dialog and switch the visible view.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Pregnancycalendar extends HttpFragment  implements DatePickerDialog.OnDateSetListener {
	
	 /**
	  * Created by setPregnancyDate and dismissed by either response callback; stays null until the
	  * first save, hence the null checks there.
	  */
	 ProgressDialog setDateProgressDialog; 
	/**
	 * Seconds since the epoch, stored as getTimeInMillis()/1000 and multiplied by 1000 when read
	 * back; 0 means no date. Static so the nested dialog fragment can read it as its default.
	 */
	private static long date;
	private Calendar mDate;
	private Context context;
	/**
	 * Empty until setPregnancyInformation handles a response; onResume uses the empty value to
	 * tell that no content has been loaded yet.
	 */
	private String week  = "";
	/**
	 * True once a date comes from preferences, from the save button or from a successful response;
	 * setDateView reads it to choose picker or content.
	 */
	private boolean dateSet;
	private MenuItem actionItemRefresh;
	/**
	 * Indexed by Calendar.MONTH, which counts from 0, so MONTH 2 gives "maart".
	 */
	private String[] months = {"januari", "februari", "maart", "april", "mei", "juni", "juli", "augustus", "september", "oktober", "november", "december"};

	@Override
	protected int getLayoutId() {
		return R.layout.pregnancycalendar;
	}
	@Override
	protected String getRequestAction() {
		Log.v("test111", "test111");
		// Same string that both response callbacks compare against and that onResume uses to ask
		// whether a request is still running.
		return "ACTION_GET_PREGNANCYINFORMATION";
	}
	
	public boolean dateSet(){
		return this.dateSet;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A request already in flight, for example one started before the view was rebuilt, only
		// needs the spinner; its response callback will update the views.
		if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			Log.v("pc3", "test" + this.date);
			startSpinner();
		} else {
			// Nothing loaded and no date known: show the picker so the user can choose one.
			if(this.week.equals("") && !this.dateSet()) {
				removeSpinner();
				this.setDateView(getView());
			} else {
				// With a known date, both picker and content are hidden and the information is
				// fetched again on every resume; the spinner stays until a callback removes it.
				if(this.dateSet()) {
					startSpinner();
					Log.v("pc5", "test" + this.date);
					this.getView().findViewById(R.id.datepicker).setVisibility(View.GONE);
					this.getView().findViewById(R.id.contentcontainer).setVisibility(View.GONE);
		    		HttpRequestServiceHelper.getPregnancyWeekInformation(getRalnovioApp(), getSubAppCode(), getPageId(), this.date);
				} else {
					// Reached only when content was loaded but dateSet is false.
					Log.v("pc2", "test" + this.date);
					removeSpinner();
					this.setDateView(getView());
				}
			}
		}
	}
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			this.context = this.getActivity();			
			SharedPreferences settings = this.context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			// Reset first because the field is static and may still hold an earlier instance's
			// value; getLong returns the default 0 when no date was saved, and the catch absorbs
			// the ClassCastException thrown if the key holds another type.
			this.date = 0;
			try {
				this.date = settings.getLong("pregnancydate", 0); 
			} catch (Exception e) {
				
			}
			Log.v("pc1", "test" + this.date);
			if(this.date != 0) { // TODO should come from backend?
				this.dateSet = true;
			} else {
				this.dateSet = false;
			}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

			// Needed for onCreateOptionsMenu to be called, which then clears the menu.
			setHasOptionsMenu(true);	

			view.findViewById(R.id.pregnancycalendar_container).setPadding(
			getRalnovioApp().getPaddingLeft(),
			getRalnovioApp().getPaddingTop(),
			getRalnovioApp().getPaddingRight(),
			getRalnovioApp().getPaddingBottom());
			
			((LinearLayout)view.findViewById(R.id.pregnancycalendar_container)).setBackgroundDrawable(this.getResources().getDrawable(android.R.color.transparent));
			((ScrollView)view.findViewById(R.id.contentcontainer)).setBackgroundDrawable(this.getResources().getDrawable(android.R.color.transparent));
			
			// Setting colors		
			((TextView)view.findViewById(R.id.block1)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			((TextView)view.findViewById(R.id.block2)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			((TextView)view.findViewById(R.id.block3)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			((TextView)view.findViewById(R.id.week)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			((TextView)view.findViewById(R.id.block1_title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			((TextView)view.findViewById(R.id.block2_title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			((TextView)view.findViewById(R.id.block3_title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));

			((TextView)view.findViewById(R.id.week)).setTextSize((float)(getRalnovioApp().getInt("title_size")*1.5));
			((TextView)view.findViewById(R.id.block1_title)).setTextSize(getRalnovioApp().getInt("title_size"));
			((TextView)view.findViewById(R.id.block2_title)).setTextSize(getRalnovioApp().getInt("title_size"));
			((TextView)view.findViewById(R.id.block3_title)).setTextSize(getRalnovioApp().getInt("title_size"));
			
		    // Background color
			Drawable header =  getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
			// Each view gets its own drawable from the constant state; a single Drawable set on
			// several views would share bounds and state.
			Drawable block1 = getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
			Drawable block2 = getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
			Drawable block3 = getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
			Drawable block4 = getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
			
			view.findViewById(R.id.header).setBackgroundDrawable(header);
			view.findViewById(R.id.block1_container).setBackgroundDrawable(block1);
			view.findViewById(R.id.block2_container).setBackgroundDrawable(block2);
			view.findViewById(R.id.block3_container).setBackgroundDrawable(block3);
			view.findViewById(R.id.setdate_container).setBackgroundDrawable(block4);
			
			// Margins
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// One params object is shared by four blocks: a 3dp top margin and the app's
			// between-padding at the bottom. setdate_container keeps its layout params.
			params.setMargins(0, Utils.dipToPixels(this.getRalnovioApp(), 3.0F), 0, this.getRalnovioApp().getPaddingBetween());
			view.findViewById(R.id.header).setLayoutParams(params);
			view.findViewById(R.id.block1_container).setLayoutParams(params);
			view.findViewById(R.id.block2_container).setLayoutParams(params);
			view.findViewById(R.id.block3_container).setLayoutParams(params);
			
			((TextView)view.findViewById(R.id.explanation)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			((TextView)view.findViewById(R.id.changedate)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			((TextView)view.findViewById(R.id.curdate)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			// Set text for curdate
			if(this.dateSet()) {
				Calendar c = Calendar.getInstance();				
				// The stored seconds are converted back to milliseconds before Calendar reads day,
				// month and year.
				c.setTimeInMillis(this.date*1000);
				((TextView)view.findViewById(R.id.curdate)).setText(c.get(Calendar.DAY_OF_MONTH) + " " + months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR));
			}
			
			final FragmentManager mManager = getActivity().getSupportFragmentManager();
			view.findViewById(R.id.setdate_container).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// This fragment is the listener, so confirming a date in the dialog calls
					// onDateSet.
					DialogFragment newFragment = new DatePickerFragment(Pregnancycalendar.this);
					newFragment.show(mManager, "Kies een datum");	
				}
			});		
						
			Typeface titleFont = getRalnovioApp().getTitleFont();
			
			final Button btnSaveDate = (Button) view.findViewById(R.id.btn_save_date);
			final DatePicker	mDatePicker = (DatePicker) view.findViewById(R.id.dpResult);
			Calendar mCalendar = Calendar.getInstance();
			// The picker's latest date is 40 weeks from today. setMaxDate and setCalendarViewShown
			// exist only from API 11, and the strict check applies them from API 12 on.
			mCalendar.add(Calendar.WEEK_OF_YEAR, 40);
			if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
				mDatePicker.setMaxDate(mCalendar.getTimeInMillis());
				mDatePicker.setCalendarViewShown(false);
			}
		    // The button may be missing from the layout in use, and then none of its setup runs.
		    if(btnSaveDate!=null){
				btnSaveDate.setTypeface(titleFont);
				btnSaveDate.setTextSize(getRalnovioApp().getInt("title_size"));
				btnSaveDate.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
				btnSaveDate.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
				btnSaveDate.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						// Getting values from date picker
						int day = mDatePicker.getDayOfMonth();
						int month = mDatePicker.getMonth();
						int year = mDatePicker.getYear();
						
						dateSet = true;
						
						// getInstance starts at the current time, so only the date fields change.
						// Picking the same day at two different times stores two different second
						// values.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);
						
						SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor   = settings.edit();
						// Stored in seconds, the same unit onCreate reads back.
						editor.putLong("pregnancydate", c.getTimeInMillis()/1000);
						editor.commit();							
						// Updating the static field lets the success handler and the dialog show
						// the new date.
						date = c.getTimeInMillis()/1000;
						
						// dateSet is already true at this point, so if the request fails, the
						// error handler's setDateView still hides the picker.
						setPregnancyDate(c.getTimeInMillis()/1000);
					}
				});
		    }
		    
	        // Hide the spinner when a date is already known
			if(this.dateSet) {
				 // Hidden here because onResume starts the spinner again itself when it refetches.
				 view.findViewById(R.id.empty_list_view_spinner).setVisibility(View.GONE);
			}
		
			// Picks picker or content by dateSet; onResume may override this once the view is
			// shown.
			this.setDateView(view);
			return view;
	}
	
	/**
	 * Exactly one of the two containers is visible at a time. The view passed in must be non-null,
	 * and callers pass getView().
	 */
	public void setDateView(View view){
		if(this.dateSet) {
			view.findViewById(R.id.datepicker).setVisibility(View.GONE);
			view.findViewById(R.id.contentcontainer).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.datepicker).setVisibility(View.VISIBLE);
			view.findViewById(R.id.contentcontainer).setVisibility(View.GONE);
		}
	}
	
	public void setPregnancyDate(long timestamp) {
		// Indeterminate and not cancelable, so the user waits for one of the response callbacks,
		// which dismiss it.
		this.setDateProgressDialog = ProgressDialog.show(getActivity(), "Opslaan", "Een moment geduld aub", true, false);		
		// Same request onResume sends; the result arrives asynchronously through
		// onHttpResponseSuccess or onHttpResponseError.
		HttpRequestServiceHelper.getPregnancyWeekInformation(getRalnovioApp(), getSubAppCode(), getPageId(), timestamp);		
	}
		
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		Log.i("Poll", "http response success");
		if (requestAction.equals("ACTION_GET_PREGNANCYINFORMATION")) {
			// A successful reply marks the date as known, including when it came from the dialog,
			// whose onDateSet does not set dateSet.
			this.dateSet = true;
			this.setPregnancyInformation(jsonResponse);
			if(this.setDateProgressDialog != null) {
				this.setDateProgressDialog.dismiss();
			}		
			// The date text is rebuilt from the static field, which onDateSet or the save button
			// updated before the request.
			Calendar c = Calendar.getInstance();				
			c.setTimeInMillis(this.date*1000);
			((TextView)this.getView().findViewById(R.id.curdate)).setText(c.get(Calendar.DAY_OF_MONTH) + " " + months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR));			
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode,  String strResponse, JSONObject jsonResponse, Intent intent) {
		Log.i("Poll", "http response error");
		if (requestAction.equals("ACTION_GET_PREGNANCYINFORMATION")) {			
			this.showError();
			if(this.setDateProgressDialog != null) {
				this.setDateProgressDialog.dismiss();
			}
			// The spinner is removed and setDateView shows picker or content according to dateSet.
			this.removeSpinner();
			this.setDateView(this.getView());
		}
	}
	
	public void setPregnancyInformation(JSONObject jsonResponse) {
			final LinearLayout parent = (LinearLayout)this.getView().findViewById(R.id.container);
			try {
				// The expected response is an "information" object with an int "week" and strings
				// header1..3 and text1..3. A missing key throws JSONException, which leaves the
				// fields after it unchanged.
				final JSONObject jsonObject = jsonResponse.getJSONObject("information"); // Getting the JSONObject that is call "information"
				// Set before parsing so onResume treats content as loaded even if a later field
				// fails.
				this.week = "Week";
				((TextView)parent.findViewById(R.id.week)).setText("Week " + jsonObject.getInt("week"));
				((TextView)parent.findViewById(R.id.block1_title)).setText(jsonObject.getString("header1"));
				((TextView)parent.findViewById(R.id.block1)).setText(jsonObject.getString("text1"));
				// An empty header hides its whole block, so the server can send one, two or three
				// blocks.
				if(!jsonObject.getString("header2").equals("")) {
					((TextView)parent.findViewById(R.id.block2_title)).setText(jsonObject.getString("header2"));
					((TextView)parent.findViewById(R.id.block2)).setText(jsonObject.getString("text2"));
					parent.findViewById(R.id.block2_container).setVisibility(View.VISIBLE);
				} else {
					parent.findViewById(R.id.block2_container).setVisibility(View.GONE);	
				}
				if(!jsonObject.getString("header3").equals("")) {
					((TextView)parent.findViewById(R.id.block3_title)).setText(jsonObject.getString("header3"));
					((TextView)parent.findViewById(R.id.block3)).setText(jsonObject.getString("text3"));
					parent.findViewById(R.id.block3_container).setVisibility(View.VISIBLE);
				} else {
					parent.findViewById(R.id.block3_container).setVisibility(View.GONE);	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after both a full parse and a JSONException, so the spinner never stays after a
			// response.
			this.removeSpinner();
			this.setDateView(this.getView());
	}
	@Override
	protected int getErrorMessageId() {
		return R.string.pregnancycalendar_get_error;
	}
	
	  @SuppressLint("ValidFragment")
	  public static class DatePickerFragment extends DialogFragment {
		  /**
		   * The listener comes in through the constructor; the annotation silences the lint rule
		   * that fragments have only a no-argument constructor.
		   */
		  private DatePickerDialog.OnDateSetListener mFragment;
		  
		  @SuppressLint("ValidFragment")
		  public DatePickerFragment(DatePickerDialog.OnDateSetListener callback) {
			  mFragment = callback;
		  }
	
	
		    @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
		        // Use the stored pregnancy date as the default date in the picker
		        final Calendar c = Calendar.getInstance();
		        // The dialog opens on the stored date; with no date stored, 0 opens it at the
		        // epoch.
		        c.setTimeInMillis(date*1000);
		        int year = c.get(Calendar.YEAR);
		        int cmonth = c.get(Calendar.MONTH);
		        int cday = c.get(Calendar.DAY_OF_MONTH);
		        DatePickerDialog mDialog = new DatePickerDialog(getActivity(), mFragment, year, cmonth, cday);
		        Calendar mCalendar = Calendar.getInstance();
		        // Same 40-week upper limit as the inline picker, applied under the same API check.
		        mCalendar.add(Calendar.WEEK_OF_YEAR, 40);
		        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
		        	mDialog.getDatePicker().setMaxDate(mCalendar.getTimeInMillis());
		        }
		        return(mDialog);
		    }
	}
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// As with the save button, the time of day stays at now and only the date fields are
		// replaced.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		this.date = c.getTimeInMillis()/1000;
		
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor   = settings.edit();
		// Persisted in seconds under the same key onCreate reads.
		editor.putLong("pregnancydate", this.date);
		editor.commit();
		
		// dateSet stays unchanged here; it becomes true only when the success callback runs.
		setPregnancyDate(this.date);
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		// Clearing the menu leaves this page without action items of its own.
		menu.clear();
		Log.v("testrefresh1", "testrefresh1");
	}
	
	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Only the superclass handling runs; the menu is already empty from onCreateOptionsMenu.
		super.onPrepareOptionsMenu(menu);
		Log.v("testrefresh2", "testrefresh2");
	};
	
}
