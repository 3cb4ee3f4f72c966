/*
 * Serializable value object for one feed article, holding an id, a title, an excerpt, a thumbnail
 * and the full content. The constructor sets them and getters read them.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class RssItem implements Serializable{

	private static final long serialVersionUID = 6272070627372818636L;
	
	private int id;
	private String thumbnail, excerpt, content, title;
	
	/**
	 * Excerpt comes before thumbnail here, unlike the field order, so callers must pass the
	 * arguments in exactly this order.
	 */
	public RssItem(
			int id,
			String excerpt,
			String thumbnail,
			String content,
			String title) {
		this.id = id;
		this.thumbnail = thumbnail;
		this.excerpt = excerpt;
		this.content = content;
		this.title = title;
	}

	public int getId() { return id; }
	public String getExcerpt() { return excerpt; }
	public String getThumbnail() { return thumbnail; }
	public String getContent() { return content; }
	public String getTitle() { return title; }
	
}
