/*
 * Serializable tweet holding the message text, a thumbnail and a date, all kept as the strings
 * passed in and read back through getters.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class Tweet implements Serializable {
	private static final long serialVersionUID = 714139678383014658L;

	private String message, thumbnail, date;

	public Tweet(String message, String thumbnail, String date) {
		this.message = message;
		this.thumbnail = thumbnail;
		this.date = date;
	}

	public String getMessage() { return message; }
	public String getThumbnail() { return thumbnail; }
	public String getDate() { return date; }
}
