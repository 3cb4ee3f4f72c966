/*
 * Holds one magazine entry by id and title, with two string arrays, images and thumbs. The arrays
 * are kept and returned as the same references, and nothing here copies them or checks that their
 * lengths match.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class MagazineItem implements Serializable {
	private static final long serialVersionUID = 1439709291139833099L;
	private int id;
	private String title;
	private String[] images;
	private String[] thumbs;

	public MagazineItem(int id, String title, String[] images, String[] thumbs) {
		super();
		this.id = id;
		this.title = title;
		this.images = images;
		this.thumbs = thumbs;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String[] getImages() {
		return this.images;
	}

	public String[] getThumbs() {
		return this.thumbs;
	}
}
