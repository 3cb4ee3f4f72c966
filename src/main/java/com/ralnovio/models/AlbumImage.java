package com.ralnovio.models;

import java.io.Serializable;

/**
 * One image of an album: its thumbnail and its full-size URL.
 */
public class AlbumImage implements Serializable {
	/**
	 * Keep this value fixed so images serialized earlier still read back.
	 */
	private static final long serialVersionUID = 1L;
	private String thumb;
	private String image;

	public AlbumImage(String thumb, String image) {
		this.thumb = thumb;
		this.image = image;
	}
}
