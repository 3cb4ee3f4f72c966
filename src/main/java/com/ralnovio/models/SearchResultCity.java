package com.ralnovio.models;

/**
 * A city found by the "lets go" city search: its name and its id, which the subapp search takes
 * as keyword. toString gives the name, which the autocomplete field filters on and shows.
 */
public class SearchResultCity {

	private String city;
	private int cityId;

	public SearchResultCity(String city, int cityId) {
		this.city = city;
		this.cityId = cityId;
	}

	public String getCity() { return city; }
	public int getCityId() { return cityId; }

	/**
	 * Only the name is returned, so two cities with the same name look alike; only cityId tells
	 * them apart.
	 */
	@Override
	public String toString() {
		return city;
	}
}
