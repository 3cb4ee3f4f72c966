/*
 * Adds a single image string to the common MediaItem fields, which go unchanged to the superclass
 * constructor.
 */
package com.ralnovio.models;

public class MediaImageItem extends MediaItem {
	private static final long serialVersionUID = -5794296714525011926L;

	private String image;
	
	public MediaImageItem(int id, String type, String thumbnail, String title, String description, String image) {
		super(id, type, thumbnail, title, description);
		this.image = image;
	}
	
	public String getImage() {
		return this.image;
	}
}
