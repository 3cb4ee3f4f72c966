package com.ralnovio.models;

import java.io.Serializable;

/**
 * A group of videos shown on the video page; the subclasses add what the type needs
 * (a channel username, a playlist id or a list of loose video ids).
 * The type is one of "youtube_channel", "youtube_playlist" or "youtube_loose".
 */
public class VideoGroup implements Serializable {
	/**
	 * Keep this value fixed so serialized groups written earlier still read back.
	 */
	private static final long serialVersionUID = 1383945764953773122L;
	private String title, type;

	/**
	 * The type is stored without checking it against the three known values.
	 */
	public VideoGroup(String title, String type) {
		this.title = title;
		this.type = type;
	}

	public String getTitle() { return title; }
	public String getType() { return type; }
}
