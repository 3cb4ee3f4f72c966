/*
 * Serializable video entry whose title, thumbnail, description and video id are set by the
 * constructor and read through getters.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class YtVideo implements Serializable {
	private static final long serialVersionUID = 714139678383014658L;

	private String title, thumbnail, description, videoid, rtsp;

	/**
	 * All four strings are stored as passed, with no check for null or empty values.
	 */
	public YtVideo(String title, String thumbnail, String description, String videoid) {
		this.title = title;
		this.thumbnail = thumbnail;
		this.description = description;
		this.videoid = videoid;
	}

	public String getTitle() { return title; }
	public String getThumbnail() { return thumbnail; }
	public String getDescription() { return description; }
	public String getVideoId() { return videoid; }
}
