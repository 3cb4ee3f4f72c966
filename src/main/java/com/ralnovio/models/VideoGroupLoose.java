/*
 * Video group subtype carrying a list of video id strings alongside the title and type given to
 * VideoGroup.
 */
package com.ralnovio.models;

import java.util.ArrayList;

public class VideoGroupLoose extends VideoGroup {

	private static final long serialVersionUID = 1383945764953773122L;
	private ArrayList<String> videoids;

	public VideoGroupLoose(
			String title, 
			String type,
			ArrayList<String> videoids) {
		
		super(title, type);
		// The list is kept by reference, not copied.
		this.videoids = videoids;
	}

	public ArrayList<String> getVideoIds() { return videoids; }

}
