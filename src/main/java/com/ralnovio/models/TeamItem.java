/*
 * Team list entry whose only changeable state is a favorite flag. Its natural order puts favorites
 * first and then sorts by name.
 */
package com.ralnovio.models;

public class TeamItem implements Comparable<TeamItem> {
	
	/**
	 * Starts false and the constructor never sets it, so setIsFavorite must be called before
	 * sorting for favorites to lead.
	 */
	private boolean isFavorite = false;
	private int id;
	private String thumbnail, name, description;
	
	public TeamItem(
			int id,
			String name,
			String description,
			String thumbnail) {
		this.id = id;
		this.thumbnail = thumbnail;
		this.name = name;
		this.description = description;
	}
	
	public void setIsFavorite(boolean isFavorite) { this.isFavorite = isFavorite; }
	public boolean isFavorite() { return isFavorite; }

	public int getId() { return id; }
	public String getThumbnail() { return thumbnail; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	
	@Override
	public int compareTo(TeamItem otherTeamItem) {
		if (isFavorite != otherTeamItem.isFavorite()) {
			return isFavorite ? -1 : 1;
		}
		else {
			return name.compareTo(otherTeamItem.getName());
		}
	}
}
