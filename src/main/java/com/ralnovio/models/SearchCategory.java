/*
 * Serializable description of one search category: an id, a title, a type, a code and two icon
 * strings. They are filled by the constructor and exposed only through getters, with no setters.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class SearchCategory implements Serializable {
	
	private static final long serialVersionUID = 7105070387560483994L;
	
	private int id;
	private String title, type, iconUrl, iconBackgroundUrl, code;
	

	/**
	 * No argument is checked, so null strings are stored and later returned as given.
	 */
	public SearchCategory(int id, String title, String type, String iconUrl,
			String iconBackgroundUrl, String code) {
		super();
		this.id = id;
		this.title = title;
		this.type = type;
		this.iconUrl = iconUrl;
		this.iconBackgroundUrl = iconBackgroundUrl;
		this.code = code;
	}
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getIconBackgroundUrl() {
		return iconBackgroundUrl;
	}
	public String getCode() {
		return code;
	}


}
