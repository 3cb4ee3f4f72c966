/*
 * Stand-in for the portal's form endpoints of the information pages (reservation, poll) and for
 * Google's geocoding service (maps.google.com) that the contact page asks for an address. Posted
 * reservations and poll answers are kept in the portal's state; the page data comes from the
 * page files, the geocoder's addresses from data/external/maps.json.
 */
package portal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Forms {
	private Forms() {
	}

	static void register(final Portal p) {
		p.on("reservation", r -> reservation(p, r));
		p.on("postreservation", r -> postReservation(p, r));
		p.on("poll", r -> poll(p, r));
		p.on("answerpoll", r -> answerPoll(p, r));
		p.on("maps.google.com", r -> geocode(p, r));
	}

	/** The reservations posted to one page, kept under "reservations/<code>/<pageid>". */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> reservations(Portal p, String code, int pageId) {
		return (List<Map<String, String>>) p.state.computeIfAbsent("reservations/" + code + "/" + pageId, k -> new ArrayList<Map<String, String>>());
	}

	/** The page's reservation data with the number of reservations made so far. */
	private static Object reservation(Portal p, Portal.Request r) throws Exception {
		JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
		if (page == null || !page.has("reservation")) {
			return null;
		}
		return new JSONObject(page.getJSONObject("reservation").toString())
				.put("reservations", reservations(p, r.get("code"), r.getInt("pageid")).size());
	}

	/** Keeps a reservation with every field the form sends; one left empty is refused. */
	private static Object postReservation(Portal p, Portal.Request r) throws Exception {
		JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
		if (page == null || !page.has("reservation")) {
			return null;
		}
		Map<String, String> reservation = new HashMap<String, String>();
		for (String field : new String[] { "date", "time", "persons", "phone", "email" }) {
			if (r.get(field).trim().isEmpty()) {
				return refuse(400, "missing field " + field);
			}
			reservation.put(field, r.get(field));
		}
		List<Map<String, String>> kept = reservations(p, r.get("code"), r.getInt("pageid"));
		kept.add(reservation);
		return new JSONObject().put("statuscode", 200).put("reservations", kept.size());
	}

	/** Answers given to one poll, by answer (answer id or open text), under "poll/<code>/<pageid>/<pollid>". */
	@SuppressWarnings("unchecked")
	private static Map<String, Integer> answers(Portal p, String code, int pageId, int pollId) {
		return (Map<String, Integer>) p.state.computeIfAbsent("poll/" + code + "/" + pageId + "/" + pollId, k -> new HashMap<String, Integer>());
	}

	/** The page's current poll with its results so far. */
	private static Object poll(Portal p, Portal.Request r) throws Exception {
		JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
		if (page == null || !page.has("poll")) {
			return null;
		}
		JSONObject poll = new JSONObject(page.getJSONObject("poll").toString());
		return poll.put("results", results(poll, answers(p, r.get("code"), r.getInt("pageid"), poll.optInt("pollid"))));
	}

	/** Counts an answer to the page's current poll: an answer id of a multiple choice poll, or open text. */
	private static Object answerPoll(Portal p, Portal.Request r) throws Exception {
		JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
		if (page == null || !page.has("poll")) {
			return null;
		}
		JSONObject poll = page.getJSONObject("poll");
		String answer = r.get("answer").trim();
		if (answer.isEmpty()) {
			return refuse(400, "no answer");
		}
		if (poll.getString("type").equals("mc") && choice(poll, answer) == null) {
			return refuse(400, "no such answer " + answer);
		}
		Map<String, Integer> counts = answers(p, r.get("code"), r.getInt("pageid"), poll.getInt("pollid"));
		counts.merge(answer, 1, Integer::sum);
		return new JSONObject().put("statuscode", 200).put("results", results(poll, counts));
	}

	/** The multiple choice answer with that id, or null. */
	private static JSONObject choice(JSONObject poll, String answerId) throws Exception {
		JSONArray choices = poll.optJSONArray("answers");
		for (int i = 0; choices != null && i < choices.length(); i++) {
			if (String.valueOf(choices.getJSONObject(i).getInt("answerid")).equals(answerId)) {
				return choices.getJSONObject(i);
			}
		}
		return null;
	}

	/** Each choice with its count (multiple choice), or each open answer given with its count. */
	private static JSONArray results(JSONObject poll, Map<String, Integer> counts) throws Exception {
		JSONArray results = new JSONArray();
		if (poll.getString("type").equals("mc")) {
			JSONArray choices = poll.getJSONArray("answers");
			for (int i = 0; i < choices.length(); i++) {
				JSONObject c = choices.getJSONObject(i);
				results.put(new JSONObject().put("answerid", c.getInt("answerid")).put("answer", c.getString("answer"))
						.put("count", counts.getOrDefault(String.valueOf(c.getInt("answerid")), 0)));
			}
		} else {
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				results.put(new JSONObject().put("answer", e.getKey()).put("count", e.getValue()));
			}
		}
		return results;
	}

	/**
	 * Google's geocoder (maps/api/geocode/json?address=street+city): the known addresses whose
	 * street and city the address names, in its result form; none known gives ZERO_RESULTS.
	 */
	private static Object geocode(Portal p, Portal.Request r) throws Exception {
		if (!r.path.equals("/maps/api/geocode/json")) {
			return null;
		}
		String address = r.get("address").toLowerCase().replace('+', ' ').replaceAll("\\s+", " ").trim();
		JSONArray results = new JSONArray();
		JSONArray known = p.json(new File(p.data, "external/maps.json")).getJSONArray("addresses");
		for (int i = 0; i < known.length(); i++) {
			JSONObject a = known.getJSONObject(i);
			if (!address.isEmpty() && address.contains(a.getString("street").toLowerCase())
					&& address.contains(a.getString("city").toLowerCase())) {
				// Only formatted_address and geometry.location here; Google's results also carry
				// address_components, place_id and types.
				results.put(new JSONObject().put("formatted_address", a.getString("formatted_address"))
						.put("geometry", new JSONObject().put("location",
								new JSONObject().put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng")))));
			}
		}
		return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
	}

	private static Portal.Reply refuse(int status, String why) throws Exception {
		return new Portal.Reply(status, "application/json; charset=utf-8",
				new JSONObject().put("statuscode", status).put("error", why).toString().getBytes("UTF-8"));
	}
}
