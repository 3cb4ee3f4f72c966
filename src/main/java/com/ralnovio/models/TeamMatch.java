/*
 * Builds one match from a JSON object, copying its values into public strings; JSON nulls become
 * empty text. It can also parse a nested details object with poule info, both sides' statistics
 * and per-set scores. The source JSON is kept so toJSONString() can write the match back out,
 * adding details attached later through setExtraDetails. hasExtraDetails() reports whether details
 * were ever set, and the detail fields stay null until then.
 */
package com.ralnovio.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamMatch {
	/**
	 * Callers read these public fields directly. From the JSON constructor, each is "" when its
	 * key is null or absent, except score.
	 */
	public String matchid, date, time, teamHome, teamAway, location, score;
	/**
	 * Set only by setExtraDetails and null until it runs, as are the first and second statistics
	 * below.
	 */
	public String pouleTitle, matchDate, matchLocation;
	public String firstPrognosis, firstPlayed, firstWon, firstLost, firstRanking;
	public String secondPrognosis, secondPlayed, secondWon, secondLost, secondRanking;
	/**
	 * Stays null when the details have no sets array, so callers must check before iterating.
	 */
	public List<TeamMatchSet> sets;
	
	/**
	 * json is set only by the JSON constructor; jsonDetails is set only by setExtraDetails.
	 */
	private JSONObject json, jsonDetails;
	
	public boolean hasExtraDetails() {
		return jsonDetails != null;
	}

	public TeamMatch(JSONObject jsonMatch) throws JSONException {
		json = jsonMatch;
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// gives "" instead of a JSONException from getString.
		matchid = jsonMatch.isNull("matchid") ? "" : jsonMatch.getString("matchid");
		date = jsonMatch.isNull("date") ? "" : jsonMatch.getString("date");
		time = jsonMatch.isNull("time") ? "" : jsonMatch.getString("time");
		teamHome = jsonMatch.isNull("teamHome") ? "" : jsonMatch.getString("teamHome");
		teamAway = jsonMatch.isNull("teamAway") ? "" : jsonMatch.getString("teamAway");
		location = jsonMatch.isNull("location") ? "" : jsonMatch.getString("location");
		// score alone keeps null for a missing value, so callers can tell no score apart from an
		// empty one.
		score = jsonMatch.isNull("score") ? null : jsonMatch.getString("score");
		// Details embedded in the match JSON are parsed right away; otherwise they can be attached
		// later with setExtraDetails.
		if (!jsonMatch.isNull("details")) {
			setExtraDetails(jsonMatch.getJSONObject("details"));
		}
	}

	/**
	 * Builds a match from plain strings, with no JSON and no details, so hasExtraDetails() is
	 * false until setExtraDetails is called.
	 */
	public TeamMatch(
			String matchid,
			String date,
			String time,
			String teamHome,
			String teamAway,
			String location,
			String score) {
		
		this.matchid = matchid;
		this.date = date;
		this.time = time;
		this.teamHome = teamHome;
		this.teamAway = teamAway;
		this.location = location;
		this.score = score;
	}

	/**
	 * Replaces any earlier details, and every detail string is reassigned with missing keys giving
	 * "". sets is only reassigned when a sets array exists, so an earlier list survives a call
	 * without one.
	 */
	public void setExtraDetails(JSONObject jsonDetails) throws JSONException {
		this.jsonDetails = jsonDetails;
		pouleTitle = jsonDetails.isNull("pouletitle") ? "" : jsonDetails.getString("pouletitle");
		matchDate = jsonDetails.isNull("matchdate") ? "" : jsonDetails.getString("matchdate");
		matchLocation = jsonDetails.isNull("matchlocation") ? "" : jsonDetails.getString("matchlocation");
		
		JSONObject first, second;
		if (!jsonDetails.isNull("first")) {
			first = jsonDetails.getJSONObject("first");
			firstPrognosis = first.isNull("prognosis") ? "" : first.getString("prognosis");
			firstPlayed = first.isNull("played") ? "" : first.getString("played");
			firstWon = first.isNull("won") ? "" : first.getString("won");
			firstLost = first.isNull("lost") ? "" : first.getString("lost");
			firstRanking = first.isNull("ranking") ? "" : first.getString("ranking");
		}
		else {
			// A missing side blanks all five of its statistics in one chained assignment.
			firstRanking = firstLost = firstWon = firstPlayed = firstPrognosis = "";
		}
		if (!jsonDetails.isNull("second")) {
			second = jsonDetails.getJSONObject("second");
			secondPrognosis = second.isNull("prognosis") ? "" : second.getString("prognosis");
			secondPlayed = second.isNull("played") ? "" : second.getString("played");
			secondWon = second.isNull("won") ? "" : second.getString("won");
			secondLost = second.isNull("lost") ? "" : second.getString("lost");
			secondRanking = second.isNull("ranking") ? "" : second.getString("ranking");
		}
		else {
			secondRanking = secondLost = secondWon = secondPlayed = secondPrognosis = "";
		}
		if (!jsonDetails.isNull("sets")) {
			sets = new ArrayList<TeamMatch.TeamMatchSet>();
			JSONArray jsonSets = jsonDetails.getJSONArray("sets");
			// Each element must hold first and second objects; otherwise TeamMatchSet throws and
			// the call fails with sets only partly filled.
			for (int i = 0; i < jsonSets.length(); i++) {
				sets.add(new TeamMatchSet(jsonSets.getJSONObject(i)));
			}
		}
	}
	
	public String toJSONString() {
		// Details are added only when they were set and the stored JSON lacks them, so details
		// that came with the JSON are not written twice. The put changes the stored object itself,
		// so later calls find details already present.
		if (hasExtraDetails() && json.isNull("details")) {
			try {
				json.put("details", jsonDetails);
			} catch (JSONException e) {
				// A put failure is only printed, and the JSON is still returned without details.
				e.printStackTrace();
			}
		}
		return json.toString();
	}

	/**
	 * Non-static inner class, so each set belongs to an enclosing TeamMatch instance; it is built
	 * only from JSON.
	 */
	public class TeamMatchSet {
		public String firstNumber, secondNumber;
		public int firstPercentage, secondPercentage;
		
		/**
		 * All four keys are required, since getJSONObject, getString and getInt throw
		 * JSONException when one is absent or of the wrong kind.
		 */
		public TeamMatchSet(JSONObject jsonSet) throws JSONException {
			JSONObject first = jsonSet.getJSONObject("first");
			this.firstNumber = first.getString("number");
			this.firstPercentage = first.getInt("percentage");
			
			JSONObject second = jsonSet.getJSONObject("second");
			this.secondNumber = second.getString("number");
			this.secondPercentage = second.getInt("percentage");
		}
	}
}
