/*
 * Serializable holder for one podcast episode. The constructor turns a Unix time in seconds into a
 * day-month-year text date once, so getDate() returns that string, not the raw time.
 */
package com.ralnovio.models;

import java.io.Serializable;
import java.util.Calendar;

public class PodcastItem implements Serializable {
	private static final long serialVersionUID = -5319859744321554653L;
	
	private String title, description, url;
	private int duration;
	private String date;
	
	public PodcastItem(String title, String description, String url, int duration, int date) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.duration = duration;
		
		Calendar mydate = Calendar.getInstance();
		// The int is in seconds. It is widened to long before multiplying by 1000, because a
		// seconds value near 1400000000 times 1000 would overflow an int.
		mydate.setTimeInMillis((long)date * 1000);
		// Calendar months are zero-based, hence the +1. Calendar.getInstance() uses the default
		// time zone, and nothing is zero-padded, so the fifth of March gives 5-3-YYYY.
		this.date = mydate.get(Calendar.DAY_OF_MONTH) + "-" + (mydate.get(Calendar.MONTH)+1) + "-" + mydate.get(Calendar.YEAR);
	}

	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getUrl() { return url; }
	public int getDuration() { return duration; }
	public String getDate() { return date; }
}
