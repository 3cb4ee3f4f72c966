/*
 * Non-section entry that holds a display title and an int resource id. Both are fixed by the
 * constructor and read back through getters; the resdrawable argument is stored as the resource
 * field.
 */
package com.ralnovio.models.slidingmenu;

public class SettingsItem implements Item {
	
	private String title;
	private int resource;

	public SettingsItem (String title, int resdrawable){
		this.title = title;
		this.resource = resdrawable;
	}
	
	@Override
	public boolean isSection() {
		return false;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public int getResource() {
		return this.resource;
	}

}
