/*
 * Builds a player from JSON. Name and picture default to "" when null or absent, and the fields
 * array becomes an ordered key-to-value map. The source JSON is kept, so toJSONString() returns it
 * unchanged.
 */
package com.ralnovio.models;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamPlayer {
	public String name, picture_url;
	/**
	 * LinkedHashMap keeps the JSON array order. A repeated key keeps its first position but takes
	 * the last value.
	 */
	private LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
	
	private JSONObject json;

	public TeamPlayer(
			JSONObject jsonPlayer) throws JSONException {
		this.json = jsonPlayer;
		this.name = jsonPlayer.isNull("name") ? "" : jsonPlayer.getString("name");
		this.picture_url = jsonPlayer.isNull("picture") ? "" : jsonPlayer.getString("picture");
		
		// The fields array is required: if it is missing, or an element lacks key or value, a
		// JSONException is thrown.
		JSONArray fieldarray = jsonPlayer.getJSONArray("fields");
		for (int i = 0; i < fieldarray.length(); i++) {
			JSONObject fieldobject = fieldarray.getJSONObject(i);
			fields.put(fieldobject.getString("key"), fieldobject.getString("value"));
		}
	}
	
	public String toJSONString() {
		return json.toString();
	}

	/**
	 * Returns the live map, so changes made by callers affect this player.
	 */
	public LinkedHashMap<String, String> getFields() {
		return fields;
	}
}
