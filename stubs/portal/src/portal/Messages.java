/*
 * Part of the portal stand-in: an app's messages (data/<code>/messages.json: "categories"
 * [{id,title}] and "messages" [{id,category,title,content,date}]) and the push registrations the
 * app posts (devices per code, push on/off and subscribed message categories per device), kept in
 * the portal's state.
 */
package portal;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Messages {
	private Messages() {
	}

	static void register(final Portal p) {
		p.on("messages", r -> new JSONObject().put("items", messages(p, r.get("code"), 0)));
		p.on("messages_by_category", r -> new JSONObject().put("messages", messages(p, r.get("code"), r.getInt("categoryid"))));
		p.on("messagecategories", r -> new JSONObject().put("categories", data(p, r.get("code")).getJSONArray("categories")));
		p.on("message", r -> {
			JSONArray all = messages(p, r.get("code"), 0);
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getInt("id") == r.getInt("messageid")) {
					return new JSONObject().put("message", all.getJSONObject(i));
				}
			}
			return new JSONObject().put("statuscode", 404);
		});
		p.on("messageids", r -> {
			JSONArray ids = new JSONArray();
			JSONArray all = messages(p, r.get("code"), 0);
			for (int i = 0; i < all.length(); i++) {
				ids.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")));
			}
			return new JSONObject().put("messageids", ids);
		});

		// a device (regcode) registered for an app (code); prev_regcode is the id it replaces
		p.on("register_android", r -> {
			synchronized (p) {
				Set<String> devices = devices(p, r.get("code"));
				devices.remove(r.get("prev_regcode"));
				devices.add(r.get("regcode"));
			}
			return ok();
		});
		p.on("unregister_android", r -> {
			synchronized (p) {
				devices(p, r.get("code")).remove(r.get("regcode"));
			}
			return ok();
		});
		// push on/off per device and app; on until switched off
		p.on("activated_pn_android", r -> {
			synchronized (p) {
				return ok().put("active", off(p).contains(r.get("code") + " " + r.get("regcode")) ? 0 : 1);
			}
		});
		p.on("activate_pn_android", r -> {
			synchronized (p) {
				if (r.getInt("active") == 1) {
					off(p).remove(r.get("code") + " " + r.get("regcode"));
				} else {
					off(p).add(r.get("code") + " " + r.get("regcode"));
				}
			}
			return ok();
		});
		// the app's message categories, active where this device subscribed to them
		p.on("registered_categories_android", r -> {
			JSONArray categories = data(p, r.get("code")).getJSONArray("categories");
			JSONArray answer = new JSONArray();
			synchronized (p) {
				Set<String> subscribed = subscribed(p);
				for (int i = 0; i < categories.length(); i++) {
					JSONObject c = categories.getJSONObject(i);
					boolean active = subscribed.contains(r.get("code") + " " + r.get("regcode") + " " + c.getInt("id"));
					answer.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title")).put("active", active ? 1 : 0));
				}
			}
			return ok().put("categories", answer);
		});
		p.on("register_category_android", r -> {
			synchronized (p) {
				subscribed(p).add(r.get("code") + " " + r.get("regcode") + " " + r.getInt("categoryid"));
			}
			return ok();
		});
		p.on("unregister_category_android", r -> {
			synchronized (p) {
				subscribed(p).remove(r.get("code") + " " + r.get("regcode") + " " + r.getInt("categoryid"));
			}
			return ok();
		});
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("statuscode", 200);
	}

	/** data/<code>/messages.json; an app without it has no messages. */
	static JSONObject data(Portal p, String code) throws Exception {
		JSONObject o = p.app(code) == null ? null : p.json(new File(new File(p.data, code), "messages.json"));
		return o != null ? o : new JSONObject().put("categories", new JSONArray()).put("messages", new JSONArray());
	}

	/** The app's messages, newest first as in the file, of one category or (0) all. */
	private static JSONArray messages(Portal p, String code, int categoryId) throws Exception {
		JSONArray all = data(p, code).getJSONArray("messages");
		JSONArray list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			if (categoryId == 0 || m.getInt("category") == categoryId) {
				list.put(new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
						.put("content", m.getString("content")).put("date", m.getString("date")));
			}
		}
		return list;
	}

	/** The registered devices of an app. */
	@SuppressWarnings("unchecked")
	static Set<String> devices(Portal p, String code) {
		Map<String, Set<String>> devices = (Map<String, Set<String>>) p.state.computeIfAbsent("devices", k -> new HashMap<String, Set<String>>());
		return devices.computeIfAbsent(code, k -> new HashSet<String>());
	}

	/** "code regcode" of devices that switched push off. */
	@SuppressWarnings("unchecked")
	private static Set<String> off(Portal p) {
		return (Set<String>) p.state.computeIfAbsent("pushoff", k -> new HashSet<String>());
	}

	/** "code regcode categoryid" of subscribed categories. */
	@SuppressWarnings("unchecked")
	private static Set<String> subscribed(Portal p) {
		return (Set<String>) p.state.computeIfAbsent("categories", k -> new HashSet<String>());
	}
}
