/*
 * Stand-in for the portal's app finding and login endpoints (part of the portal server): search,
 * code check, lets-go cities, categories, suggestions, apps near a place, the admin login and test
 * login, and an app's latest message. Answers are computed from data/portal.json (cities,
 * categories, suggested apps) and the apps' data/<code>/app.json (title, keywords, city, place,
 * paid, category, users, messages).
 */
package portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Apps {
	private Apps() {
	}

	static void register(final Portal p) {
		// the app's string search_url
		p.on("search", r -> new JSONObject().put("apps", search(p, r)));
		p.on("checkcodev2", r -> {
			JSONArray apps = new JSONArray();
			String typed = r.get("code").trim();
			for (Map.Entry<String, JSONObject> a : p.apps().entrySet()) {
				if (!typed.isEmpty() && (typed.equalsIgnoreCase(a.getKey()) || typed.equalsIgnoreCase(a.getValue().optString("logincode")))) {
					apps.put(Portal.summary(a.getKey(), a.getValue()));
				}
			}
			return new JSONObject().put("apps", apps);
		});
		p.on("search_cities_letsgo", r -> {
			JSONArray found = new JSONArray();
			String start = r.get("keywords").trim().toLowerCase(Locale.ROOT);
			JSONArray cities = p.global().getJSONArray("cities");
			for (int i = 0; i < cities.length(); i++) {
				JSONObject c = cities.getJSONObject(i);
				if (!start.isEmpty() && c.getString("city").toLowerCase(Locale.ROOT).startsWith(start)) {
					found.put(new JSONObject().put("city", c.getString("city")).put("id", c.getInt("id")));
				}
			}
			return new JSONObject().put("cities", found);
		});
		p.on("menucategories", r -> categories(p, r.getInt("categoryid")));
		p.on("suggestions", r -> {
			JSONArray list = new JSONArray();
			JSONArray codes = p.global().getJSONArray("suggested");
			for (int i = 0; i < codes.length(); i++) {
				JSONObject app = p.app(codes.getString(i));
				if (app != null) {
					list.put(Portal.summary(codes.getString(i), app));
				}
			}
			return new JSONObject().put("suggestions", list);
		});
		p.on("search_near_me", r -> {
			final double lat = Double.parseDouble(r.get("lat")), lng = Double.parseDouble(r.get("lng"));
			final Map<String, Double> km = new HashMap<String, Double>();
			for (Map.Entry<String, JSONObject> a : p.apps().entrySet()) {
				double d = km(lat, lng, a.getValue().getDouble("lat"), a.getValue().getDouble("lng"));
				if (d <= p.global().getDouble("near_me_km")) {
					km.put(a.getKey(), d);
				}
			}
			List<String> codes = new ArrayList<String>(km.keySet());
			Collections.sort(codes, (x, y) -> Double.compare(km.get(x), km.get(y)));
			JSONArray apps = new JSONArray();
			for (String code : codes) {
				apps.put(Portal.summary(code, p.app(code)));
			}
			return new JSONObject().put("apps", apps);
		});
		p.on("login", r -> {
			JSONObject user = user(p, r);
			if (user == null || !user.optBoolean("admin")) {
				return new JSONObject().put("login", false);
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions(p).put(session, r.get("code"));
			return new Portal.Reply(200, "application/json; charset=utf-8", new JSONObject().put("login", true).toString().getBytes("UTF-8"))
					.header("Set-Cookie", "PHPSESSID=" + session + "; path=/");
		});
		p.on("testlogin", r -> {
			String session = r.cookie == null ? "" : r.cookie.replaceAll(".*PHPSESSID=([^;]*).*", "$1");
			if (!r.get("code").equals(sessions(p).get(session))) {
				return new JSONObject().put("login", false).put("error", "not logged in");
			}
			return new JSONObject().put("login", user(p, r) != null);
		});
		p.on("latestmessage", r -> {
			JSONObject app = p.app(r.get("code"));
			JSONArray messages = app == null ? new JSONArray() : app.optJSONArray("messages");
			JSONObject latest = null;
			for (int i = 0; messages != null && i < messages.length(); i++) {
				if (latest == null || messages.getJSONObject(i).getLong("date") > latest.getLong("date")) {
					latest = messages.getJSONObject(i);
				}
			}
			if (latest == null) {
				return new JSONObject().put("statuscode", 404);
			}
			return new JSONObject().put("statuscode", 200).put("message",
					new JSONObject().put("title", latest.getString("title")).put("content", latest.getString("content")));
		});
	}

	/** Admin sessions the login opened: session id to app code. */
	@SuppressWarnings("unchecked")
	static Map<String, String> sessions(Portal p) {
		synchronized (p.state) {
			if (!p.state.containsKey("sessions")) {
				p.state.put("sessions", Collections.synchronizedMap(new HashMap<String, String>()));
			}
			return (Map<String, String>) p.state.get("sessions");
		}
	}

	/** The app's user with the posted name and password, or null. */
	private static JSONObject user(Portal p, Portal.Request r) throws Exception {
		JSONObject app = p.app(r.get("code"));
		JSONArray users = app == null ? null : app.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getString("username").equals(r.get("username")) && u.getString("password").equals(r.get("password"))) {
				return u;
			}
		}
		return null;
	}

	/**
	 * The search: every word of the keywords in the app's title, keywords or city name; a number
	 * as keywords is a city id (lets-go), the apps within radius km of it; paidfree narrows to free
	 * or paid apps; city (hotspots) narrows to the apps of the city it names.
	 */
	private static JSONArray search(Portal p, Portal.Request r) throws Exception {
		JSONArray apps = new JSONArray();
		String keywords = r.get("keywords").trim().toLowerCase(Locale.ROOT);
		JSONObject cityOfId = keywords.matches("\\d+") ? city(p, "id", keywords) : null;
		JSONObject cityNamed = r.params.containsKey("city") ? city(p, "city", r.get("city").trim()) : null;
		String paidfree = r.get("paidfree");
		JSONArray choices = p.global().getJSONArray("paidfree");
		for (Map.Entry<String, JSONObject> a : p.apps().entrySet()) {
			JSONObject app = a.getValue();
			if (r.params.containsKey("type") && app.optInt("type", 1) != r.getInt("type")) {
				continue;
			}
			if (cityOfId != null) {
				if (km(cityOfId.getDouble("lat"), cityOfId.getDouble("lng"), app.getDouble("lat"), app.getDouble("lng")) > r.getInt("radius")) {
					continue;
				}
			} else if (!matches(p, app, keywords)) {
				continue;
			}
			if (cityNamed != null && app.getInt("city") != cityNamed.getInt("id")) {
				continue;
			}
			if ((paidfree.equals(choices.getString(1)) && app.optBoolean("paid")) || (paidfree.equals(choices.getString(2)) && !app.optBoolean("paid"))) {
				continue;
			}
			apps.put(Portal.summary(a.getKey(), app));
		}
		return apps;
	}

	private static boolean matches(Portal p, JSONObject app, String keywords) throws Exception {
		JSONObject city = city(p, "id", String.valueOf(app.optInt("city")));
		String text = (app.getString("title") + " " + app.optString("keywords") + " " + (city == null ? "" : city.getString("city"))).toLowerCase(Locale.ROOT);
		for (String word : keywords.split("\\s+")) {
			if (!text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** The city of data/portal.json whose key has the value (names ignore case), or null. */
	private static JSONObject city(Portal p, String key, String value) throws Exception {
		JSONArray cities = p.global().getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			if (cities.getJSONObject(i).get(key).toString().equalsIgnoreCase(value)) {
				return cities.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * menucategories: the top categories, or the sub-categories of the given one, or when it has
	 * none the apps filed under it.
	 */
	private static JSONObject categories(Portal p, int parent) throws Exception {
		JSONArray all = p.global().getJSONArray("categories");
		JSONArray list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			if (c.optInt("parent") != parent) {
				continue;
			}
			JSONObject o = new JSONObject();
			o.put("id", c.getInt("id"));
			o.put("title", c.getString("title"));
			o.put("type", c.has("app") ? "app" : "category");
			o.put("icon", Portal.image("category", c.getString("colour")));
			o.put("iconbackgroundurl", Portal.image("iconbackground", "ffffff"));
			if (c.has("app")) {
				o.put("logincode", c.getString("app"));
			}
			list.put(o);
		}
		if (list.length() > 0 || parent == 0) {
			return new JSONObject().put("categories", list);
		}
		JSONArray apps = new JSONArray();
		for (Map.Entry<String, JSONObject> a : p.apps().entrySet()) {
			if (a.getValue().optInt("category") == parent) {
				apps.put(Portal.summary(a.getKey(), a.getValue()));
			}
		}
		return new JSONObject().put("apps", apps).put("style_start", p.global().getJSONObject("style_start"));
	}

	/** Distance in km between two places (haversine). */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
