package com.ralnovio.models;

import java.io.Serializable;

/**
 * One downloadable file of a document category: title, HTML description, icon URL and the URL
 * the file is downloaded from. Serializable because a category's list is passed on as a fragment
 * argument.
 */
public class Document implements Serializable {
	/**
	 * Leave this value unchanged. While serialized lists of this class may still be read back, a
	 * new value makes reading them fail.
	 */
	private static final long serialVersionUID = 4820591736402918375L;

	private int id;
	private String title, description, icon, type, url;

	/**
	 * Every value is stored as given; none is checked for null here.
	 */
	public Document(int id, String title, String description, String icon, String type, String url) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.icon = icon;
		this.type = type;
		this.url = url;
	}

	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getIcon() { return icon; }
	public String getUrl() { return url; }
}
