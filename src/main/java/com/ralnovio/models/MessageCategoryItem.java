/*
 * Holds a message category with an id, a title, a list of message ids and an active flag. One
 * constructor takes an existing id list and leaves the category inactive; the other starts an
 * empty list and takes the flag. Unlike its neighbours, it is not Serializable.
 */
package com.ralnovio.models;

import java.util.ArrayList;

public class MessageCategoryItem {
	private int id;
	private String title;
	private ArrayList<Integer> messageIds;
	private boolean active;
	
	public MessageCategoryItem(int id, String title, ArrayList<Integer> messageIds) {
		this.id = id;
		this.title = title;
		this.messageIds = messageIds;
		this.active = false;
	}
	
	public MessageCategoryItem(int id, String title, boolean active) {
		this.id = id;
		this.title = title;
		this.messageIds = new ArrayList<Integer>();
		this.active = active;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public ArrayList<Integer> getMessageIds() {
		return this.messageIds;
	}
	
	public boolean getActive() {
		return this.active;
	}
}
