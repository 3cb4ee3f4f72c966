/*
 * Shows one agenda entry taken from the fragment arguments: its title, formatted start date,
 * optional location, and its body rendered as HTML in a WebView added to a container, all styled
 * from the application's style map. The options menu offers share and add-to-calendar actions, and
 * both are shown only when some activity resolves the plain-text share intent. Share sends title,
 * date and content as text. Add-to-calendar builds an insert intent on ICS and later, or an edit
 * intent before it, with start, end, recurrence and an all-day flag, and opens it through a
 * chooser.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.models.FavoritesItem;

import fresh.mavie.R;

import java.util.List;

public class AgendaItem extends RalnovioPage {
	
	/**
	 * Inflated and filled on the first onCreateView only, then reused on later calls, so the
	 * populate block runs once per fragment instance.
	 */
	private View mView;
	private Context mActivity;
	/**
	 * Fully qualified because this page class has the same simple name as the model.
	 */
	private com.ralnovio.models.AgendaItem mAgendaItem;
	/**
	 * Sub-app code used to look up the favorite for the share subject and the menu icons; it is
	 * the empty string when there are no arguments.
	 */
	private String mSubAppCode;
	
	@Override
	protected int getLayoutId() {
		return R.layout.agendapageritem;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		// Null when there are no arguments, yet onCreateView and the menu code use it without a
		// check, so the fragment needs an "agendaItem" serializable argument.
		mAgendaItem = (com.ralnovio.models.AgendaItem) (getArguments() != null ? getArguments().getSerializable("agendaItem") : null);
		mSubAppCode = getArguments() != null ? getArguments().getString("subAppCode") : "";

		setHasOptionsMenu(true);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			mView = super.onCreateView(inflater, container, savedInstanceState);

			TextView tvTitle = (TextView) mView.findViewById(R.id.title);
			tvTitle.setTypeface(getRalnovioApp().getTitleFont());
			// Style values are color strings parsed by Color.parseColor, which throws
			// IllegalArgumentException on a malformed value.
			tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
			tvTitle.setText(mAgendaItem.getTitle());
			
			TextView tvDate = (TextView) mView.findViewById(R.id.date);
			tvDate.setTypeface(getRalnovioApp().getTitleFont());
			tvDate.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			tvDate.setText(mAgendaItem.getTimeString(getRalnovioApp(), mAgendaItem.getStartDate(), false));
			
			// Only the exact empty string hides the row; a null location is not treated as empty
			// and takes the first branch.
			if (!"".equals(mAgendaItem.getLocation())) {
				TextView tvLocation = (TextView) mView.findViewById(R.id.location);
				tvLocation.setTypeface(getRalnovioApp().getTitleFont());
				tvLocation.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
				tvLocation.setText(getResources().getString(R.string.agenda_location) + ": " + mAgendaItem.getLocation());
			} else {
				TextView tvLocation = (TextView) mView.findViewById(R.id.location);
				tvLocation.setVisibility(View.GONE);
			}
			
			// Created in code with MATCH_PARENT width and WRAP_CONTENT height, so it grows to its
			// content inside content_container2.
			WebView wv = new WebView(mActivity);
			
			LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			wv.clearView();
			wv.setLayoutParams(itemImageParams);
			wv.setVerticalScrollBarEnabled(false);
			wv.setHorizontalScrollBarEnabled(false);
			wv.getSettings();
			// Transparent so the content block background set on content_container2 shows through
			// the HTML.
			wv.setBackgroundColor(Color.TRANSPARENT);
			
			WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenwidth = display.getWidth();
			
			String htmlcolor = getRalnovioApp().getStyleContent().get("content_text");
						
			// The inline style removes page margins and forces every element's text to the theme's
			// content_text color. Newlines become <br/> so plain line breaks survive rendering,
			// e.g. "A\nB" becomes "A<br/>B".
			String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/><style type='text/css'>html, body {margin:0; padding:0;} * {color: " + htmlcolor +";}</style></head><body>" +
					mAgendaItem.getContent().replace("\n", "<br/>") +
					"</body></html>";
			wv.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8", "");
			ViewGroup parent = (ViewGroup) mView.findViewById(R.id.content_container2);
			parent.addView(wv);
			
			// Any link the user taps is handed to an external ACTION_VIEW activity, and returning
			// true keeps the WebView from navigating itself. A page with an SSL error is cancelled
			// rather than loaded.
			WebViewClient mWebClient = new WebViewClient() {
				@Override
		        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		        	handler.cancel();
		        }
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, String url) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				}
			};
			wv.setWebViewClient(mWebClient);
		}
		
		// Runs on every call, outside the cached block, so the background and padding follow the
		// current app settings each time the view is returned.
		mView.findViewById(R.id.content_container2).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		
        mView.findViewById(R.id.content_container).setPadding(
        		getRalnovioApp().getPaddingLeft(),
        		getRalnovioApp().getPaddingTop(),
        		getRalnovioApp().getPaddingRight(),
        		getRalnovioApp().getPaddingBottom());
        
        mView.setBackgroundResource(getResources().getColor(R.color.transparent));
		mView.setFadingEdgeLength(0);
			
		return mView;
	}

	/**
	 * Builds the text/plain share intent. The subject is the title, prefixed with the
	 * share-subject string when a favorite exists for mSubAppCode.
	 */
	private Intent getShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String subject = mAgendaItem.getTitle();
		FavoritesItem favItem = getRalnovioApp().getFavoriteByCode(mSubAppCode);
		if (favItem != null) {
			subject = getResources().getString(R.string.agenda_share_subject) + " " + subject;
			// SUB_APP_NAME must be replaced before APP_NAME, because "APP_NAME" is a substring of
			// it; the reverse order would leave "SUB_" followed by the app name.
			subject = subject.replace("SUB_APP_NAME", favItem.getName());
			subject = subject.replace("APP_NAME", getRalnovioApp().getCommonString("app_name"));
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				
		String content = "<p>" + subject + "</p>";
		content += "<p>" + mAgendaItem.getTimeString(getRalnovioApp(), mAgendaItem.getStartDate(), false) + "</p>";
		// Html.fromHtml flattens the subject and date paragraphs plus the content markup into
		// plain text for the text/plain body.
		content = Html.fromHtml(content + mAgendaItem.getContent()).toString();
		intent.putExtra(Intent.EXTRA_TEXT, content);
		
		return intent;
	}

	/**
	 * True when at least one activity can handle the share intent; it builds the full intent on
	 * each call.
	 */
	private boolean isShareIntentSafe() {
		boolean isIntentSafe = false;
		PackageManager packageManager = getRalnovioApp().getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(getShareIntent(), 0);
		if (activities.size() > 0) {
			isIntentSafe = true;
		}
		return isIntentSafe;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared before inflating so repeated menu creation does not duplicate items.
		menu.clear();
		
		inflater.inflate(R.menu.agendaitem, menu);
		
		// The calendar action is also gated on the share intent resolving, not on a calendar
		// handler.
		if (isShareIntentSafe()) {
		    Drawable calendarIcon = getRalnovioApp().getDrawableIcon(mSubAppCode, "android_add_to_calendar");
			// MULTIPLY tints the sub-app icon with the header overlay color; the drawable returned
			// is used without a null check.
			calendarIcon.setColorFilter(Color.parseColor(getRalnovioApp().getStyleContent().get("header_icon_overlay")),PorterDuff.Mode.MULTIPLY);
			menu.findItem(R.id.action_addtocalendar).setIcon(calendarIcon);

			Drawable shareIcon = getRalnovioApp().getDrawableIcon(mSubAppCode, "android_share");
			shareIcon.setColorFilter(Color.parseColor(getRalnovioApp().getStyleContent().get("header_icon_overlay")), PorterDuff.Mode.MULTIPLY);
			menu.findItem(R.id.action_share).setIcon(shareIcon);
		} else {
			menu.findItem(R.id.action_share).setVisible(false);
			menu.findItem(R.id.action_share).setEnabled(false);
			menu.findItem(R.id.action_addtocalendar).setVisible(false);
			menu.findItem(R.id.action_addtocalendar).setEnabled(false);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every path ends in return true, including ids not handled below.
		Intent chooser;
		switch (item.getItemId()) {
        case R.id.action_share:
            String title = getResources().getString(R.string.agenda_share_chooser_title);
            chooser = Intent.createChooser(getShareIntent(), title);
            startActivity(chooser);
            break;
        case R.id.action_addtocalendar:
        	// CalendarContract exists from API 14. Older devices get ACTION_EDIT on the event item
        	// type with plain "beginTime"/"endTime" extras.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent addToCalendarIntent = new Intent(Intent.ACTION_INSERT)
                        .setData(Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mAgendaItem.getStartDate().getTimeInMillis())
                        .putExtra(Events.TITLE, mAgendaItem.getTitle())
                        .putExtra(Events.DESCRIPTION, mAgendaItem.getContent())
                        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
                // A start date with no time, or a zero time, marks the event as all-day.
                if (com.ralnovio.models.AgendaItem.hasNoOrZeroTimeSet(mAgendaItem.getStartDate())) {
                	addToCalendarIntent.putExtra(Events.ALL_DAY, true);
                }
                Log.e("agenda", "rrule: " + mAgendaItem.getRecurrenceRule());
                Log.e("agenda", "rdate: " + mAgendaItem.getRecurrenceDate());
                if (mAgendaItem.getRecurrenceRule() != null) {
                	addToCalendarIntent.putExtra(Events.RRULE, mAgendaItem.getRecurrenceRule());
                }
                if (mAgendaItem.getRecurrenceDate() != null) {
                	addToCalendarIntent.putExtra(Events.RDATE, mAgendaItem.getRecurrenceDate());
                }
                // The end time is added only when the item has an end date.
                if (mAgendaItem.getEndDate() != null) {
                	addToCalendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mAgendaItem.getEndDate().getTimeInMillis());
                }
                title = getResources().getString(R.string.news_share_chooser_title);
                chooser = Intent.createChooser(addToCalendarIntent, title);
            } else {
            	Intent addToCalendarIntent = new Intent(Intent.ACTION_EDIT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra("beginTime", mAgendaItem.getStartDate().getTimeInMillis())
                        .putExtra(Events.TITLE, mAgendaItem.getTitle());
            	if (com.ralnovio.models.AgendaItem.hasNoOrZeroTimeSet(mAgendaItem.getStartDate())) {
                	addToCalendarIntent.putExtra(Events.ALL_DAY, true);
                }
            	if (mAgendaItem.getRecurrenceRule() != null) {
                	addToCalendarIntent.putExtra(Events.RRULE, mAgendaItem.getRecurrenceRule());
                }
                if (mAgendaItem.getRecurrenceDate() != null) {
                	addToCalendarIntent.putExtra(Events.RDATE, mAgendaItem.getRecurrenceDate());
                }
                if (mAgendaItem.getEndDate() != null) {
                	addToCalendarIntent.putExtra("endTime", mAgendaItem.getEndDate().getTimeInMillis());
                }
                title = getResources().getString(R.string.news_share_chooser_title);
                chooser = Intent.createChooser(addToCalendarIntent, title);
            }
            
            
            startActivity(chooser);
            break;
        }

        return true;
	}
}
