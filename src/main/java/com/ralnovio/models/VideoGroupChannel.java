/*
 * Video group subtype that adds a username to the title and type passed on to VideoGroup.
 */
package com.ralnovio.models;

public class VideoGroupChannel extends VideoGroup {

	private static final long serialVersionUID = 1383945764953773122L;
	private String username;

	public VideoGroupChannel(
			String title, 
			String type,
			String username) {
		super(title, type);
		this.username = username;
	}

	public String getUsername() { return username; }

}
