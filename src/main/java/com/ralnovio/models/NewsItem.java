/*
 * Holds one news entry: id, category id, title, excerpt, full content, thumbnail, caption, url and
 * a long timestamp. All are fixed in the constructor and exposed read-only.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class NewsItem implements Serializable {

	private int id;
	/**
	 * Kept exactly as given; nothing here converts the value or checks its unit.
	 */
	private long timestamp;
	private String excerpt;
	private String thumbnail;
	private String content;
	private String title;
	private String url;
	private	String caption;
	private static final long serialVersionUID = 4852544598810616810L;
	private int categoryid;
	
	/**
	 * Parameter order differs from field order: timestamp comes after title rather than first, so
	 * callers must follow this list.
	 */
	public NewsItem(int id, String excerpt, String thumbnail, String content, String title, long timestamp, String url, String caption, int categoryid) {
		super();
		this.id = id;
		this.thumbnail = thumbnail;
		this.excerpt = excerpt;
		this.content = content;
		this.title = title;
		this.timestamp = timestamp;
		this.url = url;
		this.caption = caption;
		this.categoryid = categoryid;
	}
	
	public int getCategoryId() {
		return this.categoryid;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getExcerpt() {
		return this.excerpt;
	}
	
	public String getThumbnail() {
		return this.thumbnail;
	}
	
	public String getContent() {
		return this.content;
	}

	public String getTitle() {
		return this.title;
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getCaption() {
		return this.caption;
	}
}
