/*
 * Serializable timeline entry holding an id, a name, a description, an int timestamp and a list of
 * images. The constructor sets every field once, and the getters read them back.
 */
package com.ralnovio.models;

import java.io.Serializable;
import java.util.ArrayList;

public class PictureTimelineItem implements Serializable {

	private static final long serialVersionUID = 6205068787170311412L;
	private int id;
	private ArrayList<PictureTimelineItemImage> images;
	private String description;
	private int timestamp;
	private String name;

	public PictureTimelineItem(int id, ArrayList<PictureTimelineItemImage> images, String description,
			int timestamp, String name) {
		this.id = id;
		// The caller's list is kept by reference, not copied, so later changes to it through the
		// caller or getImages() show up in this item.
		this.images = images;
		this.description = description;
		this.timestamp = timestamp;
		this.name = name;
	}

	public int getId() { return id; }
	public ArrayList<PictureTimelineItemImage> getImages() { return images; }
	public String getDescription() { return description; }
	public int getTimestamp() { return timestamp; }
	public String getName() { return name; }
}
