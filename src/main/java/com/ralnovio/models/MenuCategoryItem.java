package com.ralnovio.models;

import java.io.Serializable;

/**
 * One dish or product of a menu category. The price is kept as the text the server sent.
 * Serializable because a category's list is passed on as a fragment argument.
 */
public class MenuCategoryItem implements Serializable {
	/**
	 * Keep this value fixed; a changed value breaks reading back lists serialized earlier.
	 */
	private static final long serialVersionUID = -6230184459177203526L;

	private int itemid;
	/**
	 * The price stays text and nothing here parses it, so whatever format the server sends is kept
	 * as is.
	 */
	private String title, description, price;

	public MenuCategoryItem(int itemid, String title, String description, String price) {
		this.itemid = itemid;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getPrice() { return price; }
}
