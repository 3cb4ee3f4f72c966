package com.ralnovio.models;

import java.io.Serializable;

/* This class if just a implementation of the large image, just to store the thumb along with it */
public class PictureTimelineItemImage implements Serializable {
	private static final long serialVersionUID = 3542720433115883657L;
	
	private String large, thumb;
	private double ratio;

	public PictureTimelineItemImage(String large, String thumb, double ratio) {
		this.large = large;
		this.thumb = thumb;
		this.ratio = ratio;
	}

	public String getLargeImage() { return large; }
	public String getThumb() { return thumb; }
	public double getRatio() { return ratio; }
}
