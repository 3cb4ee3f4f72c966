/*
 * Shared type for entries that report, through isSection, whether they are sections.
 */
package com.ralnovio.models.slidingmenu;

public interface Item {
	public boolean isSection();
}
