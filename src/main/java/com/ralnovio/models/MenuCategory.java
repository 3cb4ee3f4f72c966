package com.ralnovio.models;

import java.util.ArrayList;

/**
 * A category of the menu card with its items.
 */
public class MenuCategory {
	private int itemid;
	private String title;
	private ArrayList<MenuCategoryItem> items;

	/**
	 * The list is kept as passed, not copied, so later changes by the caller show here too.
	 */
	public MenuCategory(int itemid, String title, ArrayList<MenuCategoryItem> items) {
		this.itemid = itemid;
		this.title = title;
		this.items = items;
	}

	public String getTitle() { return title; }

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList<MenuCategoryItem> getItems() { return items; }
}
