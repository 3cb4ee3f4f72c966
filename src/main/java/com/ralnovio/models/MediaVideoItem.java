/*
 * Extends MediaItem with two video location strings, video and rtsp, passing the common id, type,
 * thumbnail, title and description to the superclass constructor.
 */
package com.ralnovio.models;

public class MediaVideoItem extends MediaItem {
	private static final long serialVersionUID = -8908988796346807534L;

	private String video;
	private String rtsp;
	
	public MediaVideoItem(int id, String type, String thumbnail, String title,
			String description, String video, String rtsp) {
		super(id, type, thumbnail, title, description);
		this.video = video;
		this.rtsp = rtsp;
	}
	
	public String getVideo() {
		return this.video;
	}
	
	public String getRtsp() {
		return this.rtsp;
	}
}
