package com.ralnovio.models;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Pushed message as listed; the date string starts with yyyy-MM-dd, and a date that cannot be
 * read gives the current day.
 */
public class MessageItem {
	private int id;
	private String title;
	private String content;
	private Calendar date;

	public MessageItem(int id, String title, String content, String date) {
		this.id = id;
		this.title = title;
		this.content = content;
		// The calendar is lenient, so an out-of-range part such as month 13 rolls into the next
		// year instead of failing.
		try {
			// 2024-03-05 gives year 2024, month 2 (Calendar months start at 0), day 5.
			this.date = new GregorianCalendar(Integer.parseInt(date.substring(0, 4)),
					Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)));
		} catch (RuntimeException e) {
			// A null or too short string, or non-digit parts, throw here. The fallback is now,
			// with the time of day, while parsed dates sit at midnight.
			this.date = Calendar.getInstance();
		}
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getContent() {
		return this.content;
	}

	public Calendar getDate() {
		return this.date;
	}
}
