/*
 * Favorites entry that always reports itself as a non-section item and adds a mutable
 * unread-message counter. Every other value is handed unchanged to the FavoritesItem constructor.
 */
package com.ralnovio.models.slidingmenu;

import com.ralnovio.models.FavoritesItem;

public class SlidingFavoritesItem extends FavoritesItem implements Item {
	
	private int numUnreadMessages;
	
	public SlidingFavoritesItem(String code, String name, String style, int numCategories, int numMessages, String logincode){
		super(code, name, style, numCategories, numMessages, logincode);
		// The unread count starts at zero whatever numMessages is passed, and changes only when
		// setNumUnreadMessages is called.
		this.numUnreadMessages = 0;
	}

	@Override
	public boolean isSection() {
		return false;
	}
	
	public int getNumUnreadMessages(){
		return this.numUnreadMessages;
	}
	
	public void setNumUnreadMessages(int num){
		this.numUnreadMessages = num;
	}

}
