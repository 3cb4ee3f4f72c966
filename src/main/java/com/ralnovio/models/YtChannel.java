/*
 * Serializable channel entry holding a title, a thumbnail and a user string. All three are set in
 * the constructor and read back unchanged through getters.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class YtChannel implements Serializable {
	private static final long serialVersionUID = -3327049533330083190L;
	private String title, thumbnail, user;
	
	public YtChannel(
			String title,
			String thumbnail,
			String user) {
		this.title = title;
		this.thumbnail = thumbnail;
		this.user = user;
	}
	
	public String getTitle() { return title; }
	public String getThumbnail() { return thumbnail; }
	public String getUser() { return user; }
}
