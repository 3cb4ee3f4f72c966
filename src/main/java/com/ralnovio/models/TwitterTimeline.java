package com.ralnovio.models;

/**
 * One Twitter timeline of a page; the id is sent back to the portal to fetch its tweets.
 */
public class TwitterTimeline {
	private int id;
	private String title;

	/**
	 * Stored as given; nothing here checks the id against the portal.
	 */
	public TwitterTimeline(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getId() { return id; }
	public String getTitle() { return title; }
}
