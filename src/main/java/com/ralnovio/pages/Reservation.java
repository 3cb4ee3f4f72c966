/*
 * Shows a reservation page: it loads a phone number and description from the server, then offers a
 * form for date, time, persons, phone and email that is checked and posted. Loading and posting
 * both go through HttpRequestServiceHelper, and both replies come back to onHttpResponseSuccess or
 * onHttpResponseError, which tell them apart by the action string. dateEdit and timeEdit are
 * static so that the nested picker dialogs can read and rewrite them. onCreateView must bind the
 * views before fillContent runs, and onDestroy clears the static fields.
 */
package com.ralnovio.pages;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the Reservation page.
 */
public class Reservation extends HttpFragment {

	/**
	 * Also serves as the "views already bound" flag: onCreateView binds the views and sets the
	 * form defaults only while this is null.
	 */
	private TextView noReservationPage;
    private ScrollView reservationView;
    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText personsEdit;
    /**
     * Static so that the static DatePickerFragment and TimePickerFragment can reach the field; it
     * is shared by every instance until onDestroy sets it to null.
     */
    private static EditText dateEdit;
    private static EditText timeEdit;
    private Button callButton;
    private Button sendButton;
    private TextView descriptionView;
    /**
     * Set only when a valid form is posted; both reply callbacks check it for null before
     * dismissing it.
     */
    private android.app.ProgressDialog postReservationDialog;

    // values received from the server
    private String phoneNumber = "";
    /**
     * An empty string here is what onResume takes to mean the data was never loaded, so a reply
     * without a description leads to a new request on the next resume.
     */
    private String description = "";

    /**
     * Default Fragment constructor.
     */
    public Reservation() {
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.reservation;
    }

    /** {@inheritDoc} */
    @Override
    protected String getRequestAction() {
        // The same action string is compared in the reply callbacks to tell the page load apart
        // from a reservation post.
        return "ACTION_GET_RESERVATION";
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

		//If request is running
		if(HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
            // A request for this page is still in flight, for example after the fragment was
            // recreated, so only the spinner is shown and the reply will arrive through the
            // callbacks.
            startSpinner();
        }
		else if(description.equals("")) {
            loadData(); // data not loaded before
		}
		else {
            removeSpinner();
            // The values from an earlier reply are still held in the fields, so the views are
            // redrawn without a new request.
            fillContent(); // refill output data
		}
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the layout returned by getLayoutId.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundResource(android.R.color.transparent);

        ((ScrollView)view.findViewById(R.id.options)).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
        		getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
        
        // set background of content block
        ((LinearLayout)view.findViewById(R.id.options_container)).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
        
        // Listeners, colours and default form values are applied only once per fragment instance.
        if (noReservationPage == null) {
	        noReservationPage = (TextView)view.findViewById(R.id.empty_list_view_message);
	        reservationView = (ScrollView)view.findViewById(R.id.options);
	        callButton = (Button)view.findViewById(R.id.call);
	        sendButton = (Button)view.findViewById(R.id.send);
	        descriptionView = (TextView)view.findViewById(R.id.description);
	        dateEdit = (EditText)view.findViewById(R.id.date);
	        timeEdit = (EditText)view.findViewById(R.id.time);
	        personsEdit = (EditText)view.findViewById(R.id.persons);
	        phoneEdit = (EditText)view.findViewById(R.id.phone);
	        emailEdit = (EditText)view.findViewById(R.id.email);
	        
	        // if Device has telephone capabilities
	    	TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	    	// A null line number is treated as no telephony, so the call button becomes plain
	    	// left-aligned text with no click listener.
	    	if(tMgr.getLine1Number() != null) {
		        // set colors of call button
	            callButton.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
	            callButton.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
	            callButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    // The phone is enabled. Try to call.
	                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    startActivity(intent);
	                }
	            });
	    	}
	        else {
	            // The phone is disabled
	            callButton.setBackgroundDrawable(null);
	            callButton.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	            callButton.setGravity(Gravity.LEFT);
	        }
	    	
	    	((TextView)view.findViewById(R.id.date_text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	    	((TextView)view.findViewById(R.id.time_text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	    	((TextView)view.findViewById(R.id.persons_text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	    	((TextView)view.findViewById(R.id.phone_text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	    	((TextView)view.findViewById(R.id.email_text)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	    	descriptionView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	    	descriptionView.setText(description);
	    	sendButton.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
	        sendButton.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
	        
	        // insert default values of reservation form
	        // insert date string
	        final Calendar calender = Calendar.getInstance();
			int year = calender.get(Calendar.YEAR);
			int month = calender.get(Calendar.MONTH);
			int day = calender.get(Calendar.DAY_OF_MONTH);
			int hour = calender.get(Calendar.HOUR_OF_DAY);
			int minute = calender.get(Calendar.MINUTE);
	        dateEdit.setText(new StringBuilder()
                    .append(String.format("%02d", day)).append("-")
                    .append(String.format("%02d", (month+1))).append("-")
                    .append(year));
            
	        // set touch click dialog starter
	        dateEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The picker opens only when the finger is lifted; returning true for every
					// event keeps the EditText's own touch handling from running.
					if(event.getAction() == MotionEvent.ACTION_UP) {
						Log.v("startdialog", "startdialog");
			            DialogFragment newFragment = new DatePickerFragment();
			            newFragment.show(getFragmentManager(), "dialog");
					}
					
					return true;
				}
			});
	        
	        // insert time string
	        timeEdit.setText(new StringBuilder()
                    .append(String.format("%02d", hour)).append(":")
                    .append(String.format("%02d", minute)));
	        
	        timeEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Same pattern as the date field; both pickers are shown with the tag
					// "dialog".
					if(event.getAction() == MotionEvent.ACTION_UP) {
			            DialogFragment newFragment = new TimePickerFragment();
			            newFragment.show(getFragmentManager(), "dialog");
					}
					return true;
				}
			});
	        
	        // Default party size of 2.
	        personsEdit.setText("2");
	        
	        // register click listener on send button
	        sendButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	attemptFormSend();
	            }
	        });
        }
	        
	    return view;
    }
	
	// check inputs and send if valid
	private void attemptFormSend() {
		// Reset errors.
		dateEdit.setError(null);
		// All errors are cleared first so that only the failures of this attempt are shown.
		timeEdit.setError(null);
		personsEdit.setError(null);
		phoneEdit.setError(null);
		emailEdit.setError(null);
		
		// Every field is checked, so each bad field gets its own error, but the time is checked
		// only when the date passed.
		boolean cancel = false;
		
		// test edit values
		if(!isValidReservationDateString(dateEdit.getText().toString())) {
			cancel = true;
			dateEdit.setError(getRalnovioApp().getString(R.string.reservation_error_date));
		}
		else if(!isValidReservationTimeString(timeEdit.getText().toString())) {
			cancel = true;
			timeEdit.setError(getRalnovioApp().getString(R.string.reservation_error_time));
		}
		try {
			// Only checks that the text parses as an int; the text itself is what gets posted.
			Integer.valueOf(personsEdit.getText().toString());
		}
		catch(NumberFormatException ex) {
			cancel = true;
			personsEdit.setError(getRalnovioApp().getString(R.string.reservation_error_persons));
		}
		if(phoneEdit.getText().toString().equals("")) {
			cancel = true;
			phoneEdit.setError(getRalnovioApp().getString(R.string.reservation_error_phone));
		}
		// The email check only requires an '@' somewhere in the text.
		if(!emailEdit.getText().toString().contains("@")) {
			cancel = true;
			emailEdit.setError(getRalnovioApp().getString(R.string.reservation_error_email));
		}
		
		// On success the progress dialog is shown as indeterminate and not cancelable, then the
		// entered texts are posted as they stand; the reply arrives through the callbacks with
		// action ACTION_POST_RESERVATION.
		if(cancel) {
			Toast toast = Toast.makeText(getActivity(), getString(R.string.reservation_not_complete),
                Toast.LENGTH_SHORT);
	        toast.show();
		}
		else {
			// Update UI (start spinner)
	        postReservationDialog = android.app.ProgressDialog.show(getActivity(), getString(R.string.reservation_send_title), getString(R.string.reservation_send_msg), true, false);

	        // Create an intent to perform a web services request (via our custom HttpRequestService).
	        HttpRequestServiceHelper.postReservation(getRalnovioApp(), getSubAppCode(), getPageId(), dateEdit.getText().toString(),
	        		timeEdit.getText().toString(), personsEdit.getText().toString(), phoneEdit.getText().toString(), emailEdit.getText().toString());
		}
	}
	
	/**
	 * Expects exactly three '-'-separated numbers in day-month-year order; "05-03-2030" splits to
	 * 05, 03, 2030 and is passed on as year 2030, month 3, day 5.
	 */
	private static boolean isValidReservationDateString(String string) {
		boolean returnvalue = false;
		String[] array = string.split("\\-");
		if(array.length == 3) {
			try {
				if(isValidReservationDate(Integer.valueOf(array[2]), Integer.valueOf(array[1]), Integer.valueOf(array[0]))) {
					returnvalue = true;
				}
			}
			catch (NumberFormatException ex) {}
		}
		// Stays false when the part count is not three or any part fails to parse.
		return returnvalue;
	}
	
	/**
	 * The month is taken as a GregorianCalendar month, which is zero-based; the built calendar is
	 * midnight at the start of that day and passes when it is not earlier than the current moment.
	 */
	private static boolean isValidReservationDate(int yearOfEvent, int monthOfEvent, int dayOfEvent) {
		Calendar now = Calendar.getInstance();
		Calendar rsv = new GregorianCalendar(yearOfEvent, monthOfEvent, dayOfEvent);
		// reservation date must not be in the past
		return rsv.compareTo(now) >= 0;
	}
	
	/**
	 * Always returns true, so the time branch in attemptFormSend never sets an error.
	 */
	private static boolean isValidReservationTimeString(String string) {
		// nothing to test yet
		return true;
	}
	
    /**
     * Check if there is a phone number or a description to display. If yes,
     * the reservation views are shown, otherwise the no content message is shown.
     */
    public void fillContent() {
    	// With neither value from the server, only the "no reservation" message is shown.
    	if(phoneNumber.equals("") && description.equals("")) {
    		noReservationPage.setVisibility(View.VISIBLE);
    		reservationView.setVisibility(View.GONE);
    	}
    	else {
            // Now we hide the no content page and show the content views.
            noReservationPage.setVisibility(View.GONE);
            reservationView.setVisibility(View.VISIBLE);
    
            // The call button and description view are only ever hidden here, never set visible
            // again.
            if(phoneNumber.equals(""))
            	callButton.setVisibility(View.GONE);
            
            if(description.equals(""))
            	descriptionView.setVisibility(View.GONE);
    
            // write label and phone number to button
            callButton.setText(getRalnovioApp().getResources().getString(R.string.reservation_button_call)+": "+phoneNumber);
            descriptionView.setText(description);
    	}
    }

    /** {@inheritDoc} */
    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent requestIntent) {
    	// The post reply hides the form and puts a success message in its place.
    	if(requestAction.equals("ACTION_POST_RESERVATION")) {
	    	// The dialog from attemptFormSend is not kept when the fragment is recreated while
	    	// sending, so it is dismissed only if this instance has one.
	    	if (postReservationDialog != null) {
	    		postReservationDialog.dismiss();
	    	}
	    	//hide form
	    	getView().findViewById(R.id.form).setVisibility(View.GONE);
	    	//write successfull message on screen
	    	TextView view = new TextView(getActivity());
	    	view.setText(getString(R.string.reservation_send_success));
	    	// content text color
	    	view.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	        		LinearLayout.LayoutParams.WRAP_CONTENT);
	        // The 10dp side margin is converted to pixels; at a density of 2.0 this gives 20 px.
	        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	        lp.setMargins(pixels, 0, pixels, 0);
	    	view.setLayoutParams(lp);
	    	LinearLayout parent = (LinearLayout)getView().findViewById(R.id.after_form_send);
	    	// Index 0 puts the message above anything already in after_form_send.
	    	parent.addView(view, 0);
    	}
    	else if(requestAction.equals("ACTION_GET_RESERVATION")) {
	        // The response should be a JSON object containing the phone number and description
	        try {
        		Log.i("reservation", strResponse);
	        	
	            // Keys missing from the reply leave the previous values, which start out empty.
	            if (jsonResponse.has("phonenumber")) {
	            	phoneNumber = jsonResponse.getString("phonenumber");
	            }
	
	            if (jsonResponse.has("description")) {
	            	description = jsonResponse.getString("description");
	            }
	
	            fillContent();
	        }
	        catch (JSONException e) {
	            e.printStackTrace();
	            // A JSON failure shows the base class error view, yet the call to super below
	            // still runs.
	            showError();
	        }
	        // The base class is called only for the page load, after the content has been filled.
	        super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, requestIntent);
    	}
    }

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent requestIntent) {
		// Load errors are handled by the base class, which uses getErrorMessageId for its message.
		if(requestAction.equals("ACTION_GET_RESERVATION")) {
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, requestIntent);
		}
		else if(requestAction.equals("ACTION_POST_RESERVATION")) {
			// A failed post only shows a toast; the form stays visible with the entered values.
			if (postReservationDialog != null) {
				postReservationDialog.dismiss();
			}

	    	Toast toast = Toast.makeText(getActivity(), getString(R.string.reservation_send_error),
	                Toast.LENGTH_SHORT);
	        toast.show();
		}
	}

    /** {@inheritDoc} */
    @Override
    protected int getErrorMessageId() {
        return R.string.reservation_get_error;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the static fields would keep this instance's views after it is destroyed.
        dateEdit = null;
        timeEdit = null;
    }
    
    /**
     * Dialog that lets the user choose a date and returns the date
     * to a given EditText
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    	/**
    	 * Reads the default date back from dateEdit as day-month-year and lowers the month by one
    	 * for the picker's zero-based month, so the text must have three '-'-separated numeric
    	 * parts or parseInt throws.
    	 */
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		// get date values from target EditText
    		String beginDate = dateEdit.getText().toString();
    		String[] beginArray = beginDate.split("-");
    		
    		// Use the date from the EditText as the default date in the picker
    		return new DatePickerDialog(getActivity(), this, 
    				Integer.parseInt(beginArray[2]),
    				Integer.parseInt(beginArray[1])-1,
    				Integer.parseInt(beginArray[0]));
    	}
        // write changed date into EditText
    	public void onDateSet(DatePicker view, int yearOfEvent, int monthOfEvent, int dayOfEvent) {
    		// The picker's month is zero-based and is passed on unchanged; a date found invalid is
    		// replaced by the current date.
    		if(!isValidReservationDate(yearOfEvent, monthOfEvent, dayOfEvent)) {
    			//if invalid set to default
    			Calendar now = Calendar.getInstance();
    			yearOfEvent = now.get(Calendar.YEAR);
    			monthOfEvent = now.get(Calendar.MONTH);
    			// Calendar.DATE is the same field as DAY_OF_MONTH.
    			dayOfEvent = now.get(Calendar.DATE);
    		}
    		
    		// employ selected values in target EditText
        	dateEdit.setText(new StringBuilder()
            		.append(String.format("%02d", dayOfEvent)).append("-")
            		.append(String.format("%02d", (monthOfEvent+1))) .append("-")
            		.append(yearOfEvent));
        }
    }

 // dialog to set time
    public static class TimePickerFragment extends DialogFragment
    									implements TimePickerDialog.OnTimeSetListener {
        /**
         * Takes hour and minute from timeEdit's "HH:mm" text and opens the picker in 24-hour mode,
         * the last constructor argument.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// get time values from target EditText
        	String[] timeArray = timeEdit.getText().toString().split(":");
        	
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, Integer.parseInt(timeArray[0]),
            		Integer.parseInt(timeArray[1]), true);
        }
        /**
         * Writes the chosen time back as zero-padded "HH:mm", for example 9 and 5 become "09:05".
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	timeEdit.setText(new StringBuilder()
            .append(String.format("%02d", hourOfDay)).append(":")
            .append(String.format("%02d", minute)));
        }
    }
}
