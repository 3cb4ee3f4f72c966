/*
 * Video group subtype that adds one playlist id string to the title and type handed to VideoGroup.
 */
package com.ralnovio.models;

public class VideoGroupPlaylist extends VideoGroup {

	private static final long serialVersionUID = 1383945764953773122L;
	private String listid;

	public VideoGroupPlaylist(
			String title, 
			String type,
			String listid) {
		super(title, type);
		this.listid = listid;
	}

	public String getListId() { return listid; }

}
