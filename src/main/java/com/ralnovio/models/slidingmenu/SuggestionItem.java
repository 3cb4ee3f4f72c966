/*
 * Non-section entry that holds a title, a code and a logo string. All three are set once in the
 * constructor and have getters but no setters, so they can't change after construction.
 */
package com.ralnovio.models.slidingmenu;

public class SuggestionItem implements Item {
	
	private String title;
	private String code;
	private String logo;

	public SuggestionItem (String title, String code, String logo){
		this.title = title;
		this.code = code;
		this.logo = logo;
	}
	
	public String getTitle() {
		return title;
	}

	public String getCode() {
		return code;
	}
	
	public String getLogo() {
		return this.logo;
	}

	@Override
	public boolean isSection() {
		return false;
	}

}
