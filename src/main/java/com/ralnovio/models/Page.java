/*
 * Describes one page by id, title, icon, type and icon background, and can round-trip through a
 * JSON string. The JSON constructor reads id, title, icon and type, and toJsonString writes those
 * same four keys. iconBackground is not carried through that path, so it reads back as null.
 */
package com.ralnovio.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Serializable{
	private static final long serialVersionUID = 3596730453650513235L;
	private int id;
	private String title;
	private String icon;
	private String type;
	private String iconBackground;

	public Page(int id, String title, String icon, String type, String iconBackground) {
		super();
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.type = type;
		this.iconBackground = iconBackground;
	}
	
	/**
	 * getInt and getString throw JSONException when a key is missing or has the wrong type, so a
	 * partial string fails the whole construction.
	 */
	public Page(String strPage) throws JSONException {
		JSONObject jsonPage = new JSONObject(strPage);
		this.id = jsonPage.getInt("id");
		this.title = jsonPage.getString("title");
		this.icon = jsonPage.getString("icon");
		this.type = jsonPage.getString("type");
	}
	
	/**
	 * Writes the same keys the string constructor reads, so its output can be fed straight back
	 * in.
	 */
	public String toJsonString() throws JSONException{
		JSONObject jsonPage = new JSONObject();
		jsonPage.put("id", this.id);
		jsonPage.put("title", this.title );
		jsonPage.put("icon", this.icon );
		jsonPage.put("type", this.type );
		return jsonPage.toString();
	}

	public String getIcon() {
		return this.icon;
	}
	
	public String getIconBackground() {
		return this.iconBackground;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getType() {
		return this.type;
	}
}
