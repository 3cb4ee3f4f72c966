/*
 * Stand-in for the portal's twitter, podcast and pregnancy calendar endpoints that compute their
 * answers, and for the outside services the app calls by URL: Twitter's API v1 (api.twitter.com
 * user timeline and list, search.twitter.com search) and YouTube's gdata API v2 in jsonc
 * (gdata.youtube.com uploads, playlist, batch by ids). Their data: data/external/twitter.json and
 * data/external/youtube.json; the pages' own settings come from their page files.
 */
package portal;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Social {
	private Social() {
	}

	static void register(Portal p) {
		// twitter3: the page's answer; a page naming one account (twitterid) gets that account's tweets
		p.on("twitter3", r -> {
			JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
			if (page == null || !page.has("twitter3")) {
				return null;
			}
			JSONObject answer = new JSONObject(page.getJSONObject("twitter3").toString());
			if (answer.has("twitterid") && !answer.has("tweets") && !answer.has("url")) {
				answer.put("tweets", tweets(p, "user", answer.getString("twitterid"), 15));
			}
			return answer;
		});
		// twittertimeline: the tweets of one of the page's timelines (an account, a list or a search)
		p.on("twittertimeline", r -> {
			JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
			JSONArray timelines = page == null ? null : page.getJSONObject("twitter3").optJSONArray("timelines");
			for (int i = 0; timelines != null && i < timelines.length(); i++) {
				JSONObject t = timelines.getJSONObject(i);
				if (t.getInt("id") == r.getInt("timelineid")) {
					String kind = t.has("user") ? "user" : t.has("list") ? "list" : "search";
					return new JSONObject().put("tweets", tweets(p, kind, t.getString(kind), 15));
				}
			}
			return null;
		});
		// Twitter API v1: /1/statuses/user_timeline/<name>.json and /1/lists/statuses.json?list_id=<id>
		p.on("api.twitter.com", r -> {
			Matcher user = Pattern.compile("^/1/statuses/user_timeline/([^/.]+)\\.json$").matcher(r.path);
			if (user.find()) {
				// This stub ignores since_id and max_id and always returns the newest tweets,
				// whereas API v1 uses them to limit the timeline to a range of tweet ids.
				return tweets(p, "user", user.group(1), count(r));
			}
			if (r.path.equals("/1/lists/statuses.json")) {
				// the app writes "list_id" and the id without "=" in between
				for (String name : r.params.keySet()) {
					if (name.startsWith("list_id")) {
						String id = name.equals("list_id") ? r.get(name) : name.substring(7);
						return twitter(p).getJSONObject("lists").has(id) ? tweets(p, "list", id, count(r)) : null;
					}
				}
			}
			return null;
		});
		// Twitter search v1: /search.json?q=%23a OR %23b
		p.on("search.twitter.com", r -> r.path.equals("/search.json")
				? new JSONObject().put("results", tweets(p, "search", r.get("q"), count(r))) : null);

		// gdata v2 jsonc: a user's uploads, a playlist, and a batch of video ids (POSTed Atom entries)
		p.on("gdata.youtube.com", r -> {
			JSONObject yt = p.json(new File(p.data, "external/youtube.json"));
			JSONArray videos = yt.getJSONArray("videos");
			int max = r.getInt("max-results") > 0 ? r.getInt("max-results") : 25;
			List<JSONObject> items = new ArrayList<JSONObject>();
			Matcher m;
			if ((m = Pattern.compile("^/feeds/api/users/([^/]+)/uploads$").matcher(r.path)).find()) {
				for (int i = 0; i < videos.length(); i++) {
					if (videos.getJSONObject(i).getString("uploader").equalsIgnoreCase(m.group(1))) {
						items.add(videos.getJSONObject(i));
					}
				}
				if (items.isEmpty()) {
					return null;
				}
				Collections.sort(items, Comparator.comparing((JSONObject v) -> v.optString("uploaded")).reversed());
			} else if ((m = Pattern.compile("^/feeds/api/playlists/([^/]+)$").matcher(r.path)).find()) {
				JSONObject list = yt.getJSONObject("playlists").optJSONObject(m.group(1));
				if (list == null) {
					return null;
				}
				for (int i = 0; i < list.getJSONArray("videos").length(); i++) {
					items.add(video(videos, list.getJSONArray("videos").getString(i)));
				}
			} else if (r.path.equals("/feeds/api/videos/batch") && r.method.equals("POST")) {
				Matcher id = Pattern.compile("/feeds/api/videos/([^?<]+)").matcher(new String(r.body, "UTF-8"));
				while (id.find()) {
					items.add(video(videos, id.group(1)));
				}
			} else {
				return null;
			}
			items.removeIf(v -> v == null);
			JSONArray out = new JSONArray();
			// This stub ignores start-index and always starts at the first item, whereas gdata v2
			// pages from the 1-based start-index it is sent. This stub also takes any max-results
			// above zero as given, whereas gdata v2 rejects values above 50.
			for (JSONObject v : items.subList(0, Math.min(max, items.size()))) {
				out.put(new JSONObject().put("id", v.getString("id")).put("uploaded", v.getString("uploaded"))
						.put("uploader", v.getString("uploader")).put("title", v.getString("title"))
						.put("description", v.getString("description"))
						.put("thumbnail", new JSONObject().put("sqDefault", Portal.image("yt_" + v.getString("id"), v.getString("colour")))));
			}
			return new JSONObject().put("apiVersion", "2.1")
					.put("data", new JSONObject().put("totalItems", items.size()).put("itemsPerPage", max).put("items", out));
		});

		// podcastitems: the episodes of one category of the page, newest first
		p.on("podcastitems", r -> {
			JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
			if (page == null || !page.has("episodes")) {
				return null;
			}
			List<JSONObject> items = new ArrayList<JSONObject>();
			JSONArray all = page.getJSONArray("episodes");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getInt("category") == r.getInt("categoryid")) {
					items.add(all.getJSONObject(i));
				}
			}
			Collections.sort(items, Comparator.comparingLong((JSONObject e) -> e.optLong("date")).reversed());
			return new JSONObject().put("items", new JSONArray(items));
		});

		// pregnancycalendar: the week of the pregnancy on the day asked, from the due date sent
		// (date, epoch seconds; 40 weeks after the first day of week 1), with that stage's texts
		p.on("pregnancycalendar", r -> {
			JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
			if (page == null || !page.has("stages") || r.get("date").isEmpty()) {
				return null;
			}
			long daysLeft = Math.floorDiv(Long.parseLong(r.get("date")) - System.currentTimeMillis() / 1000, 86400L);
			int week = (int) Math.max(1, Math.min(42, (280 - daysLeft) / 7 + 1));
			JSONArray stages = page.getJSONArray("stages");
			JSONObject stage = stages.getJSONObject(0);
			for (int i = 0; i < stages.length(); i++) {
				if (stages.getJSONObject(i).getInt("from") <= week) {
					stage = stages.getJSONObject(i);
				}
			}
			JSONObject info = new JSONObject().put("week", week);
			for (String key : new String[] { "header1", "text1", "header2", "text2", "header3", "text3" }) {
				info.put(key, stage.optString(key, ""));
			}
			return new JSONObject().put("information", info);
		});
	}

	private static int count(Portal.Request r) {
		return r.getInt("count") > 0 ? r.getInt("count") : 20;
	}

	private static JSONObject twitter(Portal p) throws Exception {
		return p.json(new File(p.data, "external/twitter.json"));
	}

	private static JSONObject video(JSONArray videos, String id) throws Exception {
		for (int i = 0; i < videos.length(); i++) {
			if (videos.getJSONObject(i).getString("id").equals(id)) {
				return videos.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Tweets in API v1 form, newest first: of an account ("user"), of a list's members ("list"), or
	 * holding one of the hashtags of a search ("search", e.g. "#kerst OR #advent").
	 */
	static JSONArray tweets(Portal p, String kind, String value, int count) throws Exception {
		JSONObject tw = twitter(p);
		JSONObject users = tw.getJSONObject("users");
		List<String> members = new ArrayList<String>();
		if (kind.equals("list")) {
			JSONArray m = tw.getJSONObject("lists").getJSONObject(value).getJSONArray("members");
			for (int i = 0; i < m.length(); i++) {
				members.add(m.getString(i).toLowerCase(Locale.ROOT));
			}
		}
		List<String> tags = new ArrayList<String>();
		for (String t : value.split("OR(?=#)|\\s+")) {
			if (!t.isEmpty() && !t.equals("OR")) {
				tags.add((t.startsWith("#") ? t : "#" + t).toLowerCase(Locale.ROOT));
			}
		}
		JSONArray all = tw.getJSONArray("tweets");
		final SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject t = tweet(all, all.getJSONObject(i), users);
			String author = all.getJSONObject(i).getString("user").toLowerCase(Locale.ROOT);
			String text = t.getString("text").toLowerCase(Locale.ROOT);
			boolean match = kind.equals("user") ? author.equalsIgnoreCase(value)
					: kind.equals("list") ? members.contains(author)
					: tags.stream().anyMatch(tag -> Pattern.compile(Pattern.quote(tag) + "\\b").matcher(text).find());
			if (match) {
				found.add(t);
			}
		}
		Collections.sort(found, Comparator.comparingLong((JSONObject t) -> {
			try {
				return date.parse(t.getString("created_at")).getTime();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).reversed());
		return new JSONArray(found.subList(0, Math.min(count, found.size())));
	}

	/** One tweet of the data in API v1 form; a retweet carries the original as retweeted_status. */
	private static JSONObject tweet(JSONArray all, JSONObject t, JSONObject users) throws Exception {
		JSONObject u = users.getJSONObject(t.getString("user"));
		JSONObject user = new JSONObject().put("screen_name", t.getString("user")).put("name", u.getString("name"))
				.put("profile_image_url_https", Portal.image("avatar_normal", u.getString("colour")));
		JSONObject o = new JSONObject().put("id", t.getLong("id")).put("created_at", t.getString("created_at")).put("user", user);
		if (t.has("retweet")) {
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getLong("id") == t.getLong("retweet")) {
					JSONObject original = tweet(all, all.getJSONObject(i), users);
					o.put("retweeted_status", original);
					o.put("text", "RT @" + original.getJSONObject("user").getString("screen_name") + ": " + original.getString("text"));
				}
			}
		} else {
			o.put("text", t.getString("text"));
		}
		return o;
	}
}
