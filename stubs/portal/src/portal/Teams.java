/*
 * Stand-in for the portal's team endpoints (part of the portal server, see Portal): the team list
 * of a teams page, one team with its players, program, results and computed rankings, the team
 * agenda, the details of one match and the address of a match location. Everything comes from the
 * teams pages' data files (data/<code>/<pageid>.json with "teams", "matches" and "locations").
 */
package portal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Teams {
	private Teams() {
	}

	static void register(final Portal p) {
		// the team list of one teams page
		p.on("teams", r -> {
			JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
			if (page == null || !page.has("teams")) {
				return null;
			}
			JSONArray items = new JSONArray();
			JSONArray teams = page.getJSONArray("teams");
			for (int i = 0; i < teams.length(); i++) {
				JSONObject t = teams.getJSONObject(i);
				JSONObject item = new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
						.put("thumbnail", Portal.image("team", t.getString("colour")));
				if (t.has("description")) {
					item.put("description", t.getString("description"));
				}
				items.put(item);
			}
			return new JSONObject().put("items", items);
		});

		// one team: info, players, the program and results of its poule and the poule's standings
		p.on("team", r -> {
			JSONObject page = pageOfTeam(p, r.get("code"), r.getInt("teamid"));
			if (page == null) {
				return null;
			}
			JSONObject team = team(page, r.getInt("teamid"));
			JSONObject o = new JSONObject();
			o.put("info_title", page.getString("info_title"));
			o.put("people_title", page.getString("people_title"));
			o.put("image", Portal.image("teamphoto", team.getString("colour")));
			if (team.has("info")) {
				o.put("description", team.getString("info"));
			}
			if (team.has("players")) {
				JSONArray players = new JSONArray();
				JSONArray src = team.getJSONArray("players");
				for (int i = 0; i < src.length(); i++) {
					JSONObject pl = src.getJSONObject(i);
					players.put(new JSONObject().put("name", pl.getString("name"))
							.put("picture", Portal.image("player", pl.getString("colour")))
							.put("fields", pl.getJSONArray("fields")));
				}
				o.put("players", players);
			}
			if (team.has("training")) {
				o.put("training", team.getString("training"));
				o.put("training_type", team.optString("training_type", "html"));
			}
			o.put("has_agenda", team.has("agenda") || team.has("ical"));
			if (team.has("poule")) {
				String poule = team.getString("poule");
				JSONArray program = new JSONArray(), results = new JSONArray();
				for (JSONObject m : matches(page, poule)) {
					JSONObject row = new JSONObject().put("matchid", m.getString("matchid")).put("date", m.getString("date"))
							.put("time", m.getString("time")).put("teamHome", m.getString("teamHome"))
							.put("teamAway", m.getString("teamAway"))
							.put("location", location(page, m).getString("name"));
					if (m.has("score")) {
						results.put(row.put("score", m.getString("score")));
					} else {
						program.put(row);
					}
				}
				o.put("program", program);
				o.put("results", results);
				JSONArray header = new JSONArray().put("Team").put("Gespeeld").put("Gewonnen").put("Verloren").put("Punten");
				JSONArray content = new JSONArray();
				for (Standing s : standings(page, poule)) {
					content.put(new JSONArray().put(s.team).put(String.valueOf(s.played))
							.put(String.valueOf(s.won)).put(String.valueOf(s.lost)).put(String.valueOf(s.points)));
				}
				o.put("rankings", new JSONArray().put(new JSONObject().put("title", poule).put("type", "native")
						.put("table_header", header).put("table_content", content)));
			}
			return o;
		});

		// the team's agenda: entries counted in days from today, and its iCal file as an external
		p.on("teamagenda", r -> {
			JSONObject page = pageOfTeam(p, r.get("code"), r.getInt("teamid"));
			if (page == null) {
				return null;
			}
			JSONObject team = team(page, r.getInt("teamid"));
			JSONArray items = new JSONArray();
			JSONArray agenda = team.optJSONArray("agenda");
			for (int i = 0; agenda != null && i < agenda.length(); i++) {
				JSONObject a = agenda.getJSONObject(i);
				Calendar day = Calendar.getInstance();
				day.add(Calendar.DATE, a.getInt("days"));
				items.put(new JSONObject().put("date", String.format("%1$tY-%1$tm-%1$td", day))
						.put("title", a.getString("title")).put("content", a.getString("content")));
			}
			JSONObject o = new JSONObject().put("items", items);
			if (team.has("ical")) {
				o.put("external", new JSONArray().put(new JSONObject().put("type", "ical")
						.put("url", "https://" + Portal.HOST + "/files/" + team.getString("ical"))));
			}
			return o;
		});

		// one match of the app: its poule, address, both teams' standings, prognosis or sets
		p.on("teams_match_details", r -> {
			for (JSONObject page : p.pages(r.get("code"))) {
				for (JSONObject m : matches(page, null)) {
					if (m.getString("matchid").equals(r.get("matchid"))) {
						return new JSONObject().put("details", details(page, m));
					}
				}
			}
			return new JSONObject().put("details", JSONObject.NULL);
		});

		// the address of a location, looked up in the requesting app's teams pages
		p.on("teams_match_location", r -> {
			for (JSONObject page : p.pages(r.get("code"))) {
				JSONObject locations = page.optJSONObject("locations");
				if (locations != null && locations.has(r.get("locationid"))) {
					return new JSONObject().put("address",
							locations.getJSONObject(r.get("locationid")).getString("address"));
				}
			}
			return null;
		});
	}

	private static JSONObject pageOfTeam(Portal p, String code, int teamId) throws Exception {
		for (JSONObject page : p.pages(code)) {
			if (team(page, teamId) != null) {
				return page;
			}
		}
		return null;
	}

	private static JSONObject team(JSONObject page, int teamId) throws JSONException {
		JSONArray teams = page.optJSONArray("teams");
		for (int i = 0; teams != null && i < teams.length(); i++) {
			if (teams.getJSONObject(i).getInt("id") == teamId) {
				return teams.getJSONObject(i);
			}
		}
		return null;
	}

	/** The page's matches of one poule (all with null), in data order. */
	private static List<JSONObject> matches(JSONObject page, String poule) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray matches = page.optJSONArray("matches");
		for (int i = 0; matches != null && i < matches.length(); i++) {
			JSONObject m = matches.getJSONObject(i);
			if (poule == null || m.getString("poule").equals(poule)) {
				list.add(m);
			}
		}
		return list;
	}

	private static JSONObject location(JSONObject page, JSONObject match) throws JSONException {
		return page.getJSONObject("locations").getJSONObject(match.getString("locationid"));
	}

	static final class Standing implements Comparable<Standing> {
		final String team;
		int played, won, lost, points;

		Standing(String team) {
			this.team = team;
		}

		public int compareTo(Standing o) {
			return o.points != points ? o.points - points : o.won != won ? o.won - won : team.compareTo(o.team);
		}
	}

	/** The poule's table from its played matches: a point per set won, best first. */
	static List<Standing> standings(JSONObject page, String poule) throws JSONException {
		Map<String, Standing> table = new LinkedHashMap<String, Standing>();
		for (JSONObject m : matches(page, poule)) {
			for (String side : new String[] { "teamHome", "teamAway" }) {
				if (!table.containsKey(m.getString(side))) {
					table.put(m.getString(side), new Standing(m.getString(side)));
				}
			}
			if (m.has("score")) {
				String[] sets = m.getString("score").split("-");
				int home = Integer.parseInt(sets[0].trim()), away = Integer.parseInt(sets[1].trim());
				Standing h = table.get(m.getString("teamHome")), a = table.get(m.getString("teamAway"));
				h.played++;
				a.played++;
				h.points += home;
				a.points += away;
				(home > away ? h : a).won++;
				(home > away ? a : h).lost++;
			}
		}
		List<Standing> list = new ArrayList<Standing>(table.values());
		Collections.sort(list);
		return list;
	}

	private static JSONObject details(JSONObject page, JSONObject m) throws JSONException {
		JSONObject d = new JSONObject();
		d.put("pouletitle", m.getString("poule"));
		d.put("matchdate", m.getString("date") + " " + m.getString("time"));
		d.put("matchlocation", location(page, m).getString("name") + ", " + location(page, m).getString("address"));
		List<Standing> table = standings(page, m.getString("poule"));
		JSONArray prognosis = m.optJSONArray("prognosis");
		String[] sides = { "teamHome", "teamAway" };
		for (int side = 0; side < 2; side++) {
			for (int rank = 0; rank < table.size(); rank++) {
				Standing s = table.get(rank);
				if (s.team.equals(m.getString(sides[side]))) {
					d.put(side == 0 ? "first" : "second", new JSONObject().put("played", String.valueOf(s.played))
							.put("won", String.valueOf(s.won)).put("lost", String.valueOf(s.lost))
							.put("ranking", String.valueOf(rank + 1))
							.put("prognosis", prognosis == null ? "" : prognosis.getString(side)));
				}
			}
		}
		if (m.has("sets")) {
			JSONArray sets = new JSONArray();
			JSONArray src = m.getJSONArray("sets");
			for (int i = 0; i < src.length(); i++) {
				int first = Integer.parseInt(src.getJSONArray(i).getString(0));
				int second = Integer.parseInt(src.getJSONArray(i).getString(1));
				int max = Math.max(first, second);
				// the bar of a set: the side's points as a share of the winner's
				sets.put(new JSONObject()
						.put("first", new JSONObject().put("number", String.valueOf(first)).put("percentage", first * 100 / max))
						.put("second", new JSONObject().put("number", String.valueOf(second)).put("percentage", second * 100 / max)));
			}
			d.put("sets", sets);
		}
		return d;
	}
}
