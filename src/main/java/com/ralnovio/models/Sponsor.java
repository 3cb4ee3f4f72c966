/*
 * Serializable sponsor entry holding an id and five strings: title, thumb, image, excerpt and
 * description. The constructor assigns them once and the getters read them; nothing here changes
 * them afterwards.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class Sponsor implements Serializable {
	private static final long serialVersionUID = 2675317343678598008L;
	
	private int id;
	private String title, thumb, image, excerpt, description;
	
	/**
	 * Arguments are stored without checks, so null values pass through unchanged to the getters.
	 */
	public Sponsor(
			int id,
			String title,
			String thumb,
			String image,
			String excerpt,
			String description) {
		this.id = id;
		this.title = title;
		this.thumb = thumb;
		this.image = image;
		this.excerpt = excerpt;
		this.description = description;
	}

	public int getId() { return id; }
	public String getTitle() { return title; }
	public String getThumb() { return thumb; }
	public String getImage() { return image; }
	public String getExcerpt() { return excerpt; }
	public String getDescription() { return description; }
}
