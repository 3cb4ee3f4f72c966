/*
 * Serializable named group of tweets with a type and type-specific data. Its tweet list starts
 * empty and is replaced wholesale through setTweets.
 */
package com.ralnovio.models;

import java.io.Serializable;
import java.util.ArrayList;

public class TwitterGroup implements Serializable {
	private static final long serialVersionUID = 6739582209476552297L;
	/**
	 * Starts as an empty list, so getTweets() returns null only after setTweets(null).
	 */
	private ArrayList<Tweet> tweets = new ArrayList<Tweet>();
	private String title, type, typedata;

	public TwitterGroup(String title, String type, String typedata) {
		this.title = title;
		this.type = type;
		this.typedata = typedata;
	}

	public String getTypeData() { return typedata; }
	public String getTitle() { return title; }
	public String getType() { return type; }
	public ArrayList<Tweet> getTweets() { return tweets; }
	public void setTweets(ArrayList<Tweet> tweets) { this.tweets = tweets; }
}
