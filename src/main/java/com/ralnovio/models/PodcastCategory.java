package com.ralnovio.models;

/**
 * A podcast category; the description is HTML. The id is sent back to the portal to fetch the
 * category's items.
 */
public class PodcastCategory {
	private int id;
	private String title, description;

	/**
	 * All values are stored as given; the HTML description is neither parsed nor escaped here.
	 */
	public PodcastCategory(int id, String title, String description) {
		this.id = id;
		this.title = title;
		this.description = description;
	}

	public int getId() { return id; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
}
