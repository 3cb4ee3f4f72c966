package com.ralnovio.models;

import java.io.Serializable;

/**
 * Agenda category from the portal; active means its items are shown (ticked in the drawer),
 * the ids of inactive ones are remembered as switched off.
 */
public class AgendaCategory implements Serializable {
	/**
	 * Keep this value fixed: a changed serialVersionUID makes categories written earlier fail to
	 * read back, even when their fields still match.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	private boolean active;

	public AgendaCategory(int id, String title, boolean active) {
		this.id = id;
		this.title = title;
		this.active = active;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * This only changes the flag on this object; nothing in this class records the id as switched
	 * off.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
}
