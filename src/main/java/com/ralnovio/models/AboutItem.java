package com.ralnovio.models;

import java.io.Serializable;

/**
 * One item block of the about page: title, text and image URL. Serializable because the page
 * keeps its list in the saved instance state.
 */
public class AboutItem implements Serializable {
	private static final long serialVersionUID = -1957346023815524710L;

	private int id;
	private String title, text, image;

	public AboutItem(int id, String title, String text, String image) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.image = image;
	}

	public String getTitle() { return title; }
	public String getText() { return text; }
	public String getImage() { return image; }
}
