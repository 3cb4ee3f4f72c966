package com.ralnovio.models.slidingmenu;

/**
 * Header row of the sliding menu, showing only a title; an empty title makes a blank spacer row.
 */
public class SectionItem implements Item {

	private String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	@Override
	public boolean isSection() {
		return true;
	}

}
