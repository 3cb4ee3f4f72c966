/*
 * Value holder for one media page entry: the constructor sets all five fields and the getters only
 * read four of them, with no setters, so an item stays as it was built.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * One entry of a media page; type is "video" (MediaVideoItem) or "image" (MediaImageItem).
 */
public class MediaItem implements Serializable {
	/**
	 * Fixed version, so serialized items keep reading back as long as the field layout stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String type;
	private String thumbnail;
	private String title;
	private String description;

	public MediaItem(int id, String type, String thumbnail, String title, String description) {
		this.id = id;
		this.type = type;
		this.thumbnail = thumbnail;
		this.title = title;
		this.description = description;
	}

	public String getType() {
		return this.type;
	}

	public String getThumbnail() {
		return this.thumbnail;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.description;
	}
}
