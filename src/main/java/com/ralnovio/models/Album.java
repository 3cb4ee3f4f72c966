/*
 * Holds one photo album: a numeric id and a separate string album id, a title, a cover image
 * reference, a type, a username and a list of AlbumImage entries. All values are set once in the
 * constructor and only read afterwards. The image list is stored and returned as the same
 * reference, so changes a caller makes to it show through.
 */
package com.ralnovio.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable {
	private static final long serialVersionUID = -5158260095388796874L;
	private String title;
	private ArrayList<AlbumImage> images;
	private int id;
	private String coverimage;
	private String type;
	private String albumid;
	private String username;
	
	public Album(int id, String title, ArrayList<AlbumImage> images, String coverimage, String type, String albumid, String username) {
		this.id = id;
		this.title = title;
		this.images = images;
		this.coverimage = coverimage;
		this.type = type;
		this.albumid = albumid;
		this.username = username;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getAlbumId() {
		return this.albumid;
	}
	
	public String getType() {
		return this.type;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public ArrayList<AlbumImage> getImages() {
		return this.images;
	}
	
	public String getCoverImage() {
		return this.coverimage;
	}
}
