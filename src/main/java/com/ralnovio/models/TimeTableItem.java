package com.ralnovio.models;

/**
 * A timetable of the timetable page: its title and the URL where it is shown.
 */
public class TimeTableItem {
	private String title;
	private String url;

	/**
	 * Both values are stored as given; the URL is not checked here.
	 */
	public TimeTableItem(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() { return title; }
	public String getUrl() { return url; }
}
