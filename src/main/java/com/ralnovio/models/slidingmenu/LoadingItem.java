/*
 * Entry with no data that always reports itself as a section.
 */
package com.ralnovio.models.slidingmenu;

public class LoadingItem implements Item {

	@Override
	public boolean isSection() {
		return true;
	}

}
