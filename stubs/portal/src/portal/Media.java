/*
 * Stand-in for the portal's picture endpoints (the photos of the portal's own albums, the
 * spotlight picture posts, the shared images and their categories, which are the app's own
 * albums: a shared image shows in its album afterwards) and for the outside photo services the
 * album pages ask by URL: Facebook's Graph API (graph.facebook.com/<album>/photos) and Picasa Web
 * Albums' feeds (picasaweb.google.com/data/feed/base/user/<user>/albumid/<album>). Page data
 * comes from the page files, the services' albums from data/external/facebook.json and
 * data/external/picasa.json; what is posted is kept in the portal's state.
 */
package portal;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Media {
	private Media() {
	}

	static void register(final Portal p) {
		p.on("albumimages", r -> albumImages(p, r));
		p.on("graph.facebook.com", r -> facebookPhotos(p, r));
		p.on("picasaweb.google.com", r -> picasaFeed(p, r));
		p.on("picturespotlight", r -> spotlight(p, r));
		p.on("postPicture", r -> postPicture(p, r));
		p.on("spotlightpicture", r -> spotlightPicture(p, r));
		p.on("imagecategories", r -> imageCategories(p, r));
		p.on("shareimage", r -> shareImage(p, r));
		p.on("sharedimage", r -> sharedImage(p, r));
	}

	/** The images shared into the app's categories, in order, kept under "sharedimages/<code>". */
	@SuppressWarnings("unchecked")
	private static List<JSONObject> sharedImages(Portal p, String code) {
		return (List<JSONObject>) p.state.computeIfAbsent("sharedimages/" + code, k -> new ArrayList<JSONObject>());
	}

	/** The app's own albums (type ralnovio) are the categories images are shared into. */
	private static JSONArray categories(Portal p, String code) throws Exception {
		JSONArray categories = new JSONArray();
		for (JSONObject page : p.pages(code)) {
			JSONArray albums = page.has("album") ? page.getJSONObject("album").getJSONArray("items") : new JSONArray();
			for (int i = 0; i < albums.length(); i++) {
				JSONObject album = albums.getJSONObject(i);
				if (album.getString("type").equals("ralnovio")) {
					categories.put(new JSONObject().put("id", album.getInt("id")).put("title", album.getString("title"))
							.put("albumid", album.getString("albumid")));
				}
			}
		}
		return categories;
	}

	/** GET code: {"categories": [{id, title}]} of that app. */
	private static Object imageCategories(Portal p, Portal.Request r) throws Exception {
		if (p.app(r.get("code")) == null) {
			return null;
		}
		JSONArray categories = categories(p, r.get("code"));
		for (int i = 0; i < categories.length(); i++) {
			categories.getJSONObject(i).remove("albumid");
		}
		return new JSONObject().put("categories", categories);
	}

	/**
	 * Multipart code, categoryid, categoryname, description, picture: keeps the picture in that
	 * category, or, with categoryid 0, as a suggestion of a new category named categoryname.
	 * Refused with a statuscode the app explains (string imageshare_error_<n>): 1 an unknown
	 * category, 2 a suggested name that is already a category, 3 no picture.
	 */
	private static Object shareImage(Portal p, Portal.Request r) throws Exception {
		if (p.app(r.get("code")) == null) {
			return null;
		}
		JSONArray categories = categories(p, r.get("code"));
		String albumId = null;
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			if (r.getInt("categoryid") == 0 && category.getString("title").equalsIgnoreCase(text(r, "categoryname"))) {
				return new JSONObject().put("statuscode", 2);
			}
			if (category.getInt("id") == r.getInt("categoryid")) {
				albumId = category.getString("albumid");
			}
		}
		if (r.getInt("categoryid") != 0 && albumId == null) {
			return new JSONObject().put("statuscode", 1);
		}
		byte[] picture = r.files.get("picture");
		if (picture == null || picture.length == 0) {
			return new JSONObject().put("statuscode", 3);
		}
		List<JSONObject> shared = sharedImages(p, r.get("code"));
		shared.add(new JSONObject().put("albumid", albumId == null ? JSONObject.NULL : albumId)
				.put("suggestion", albumId == null ? text(r, "categoryname") : JSONObject.NULL)
				.put("description", text(r, "description")));
		p.state.put("sharedimage/" + r.get("code") + "/" + (shared.size() - 1), picture);
		return new JSONObject().put("statuscode", 200);
	}

	/** A text part, which the app URL-encodes inside the multipart form. */
	private static String text(Portal.Request r, String name) throws Exception {
		return URLDecoder.decode(r.get(name), "UTF-8").trim();
	}

	/** A shared picture as it was sent. */
	private static Object sharedImage(Portal p, Portal.Request r) throws Exception {
		byte[] picture = (byte[]) p.state.get("sharedimage/" + r.get("code") + "/" + r.getInt("n"));
		return picture == null ? null : new Portal.Reply(200, "image/jpeg", picture);
	}

	/** The pictures posted for the page's current assignment, kept under "spotlight/<code>/<pageid>/<assignmentid>". */
	@SuppressWarnings("unchecked")
	private static List<byte[]> spotlightPictures(Portal p, String code, int pageId, int assignmentId) {
		return (List<byte[]>) p.state.computeIfAbsent("spotlight/" + code + "/" + pageId + "/" + assignmentId, k -> new ArrayList<byte[]>());
	}

	/** The page's spotlight; once pictures were sent for its assignment, the last one is the picture shown. */
	private static Object spotlight(Portal p, Portal.Request r) throws Exception {
		JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
		if (page == null || !page.has("picturespotlight")) {
			return null;
		}
		JSONObject o = new JSONObject(page.getJSONObject("picturespotlight").toString());
		List<byte[]> sent = spotlightPictures(p, r.get("code"), r.getInt("pageid"), o.optInt("assignmentid"));
		if (!sent.isEmpty()) {
			o.put("picture", "https://" + Portal.HOST + Portal.BASE + "spotlightpicture?code=" + r.get("code") + "&pageid=" + r.getInt("pageid")
					+ "&assignmentid=" + o.optInt("assignmentid") + "&n=" + (sent.size() - 1));
		}
		return o;
	}

	/** POST code, pageid, assignmentid, picture (Base64 JPEG): keeps the picture for that assignment. */
	private static Object postPicture(Portal p, Portal.Request r) throws Exception {
		JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
		if (page == null || !page.has("picturespotlight") || r.get("picture").isEmpty()) {
			return new Portal.Reply(400, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
		}
		byte[] picture = Base64.getMimeDecoder().decode(r.get("picture"));
		List<byte[]> sent = spotlightPictures(p, r.get("code"), r.getInt("pageid"), r.getInt("assignmentid"));
		sent.add(picture);
		return new JSONObject().put("statuscode", 200).put("pictures", sent.size());
	}

	/** A sent spotlight picture, as JPEG. */
	private static Object spotlightPicture(Portal p, Portal.Request r) throws Exception {
		List<byte[]> sent = spotlightPictures(p, r.get("code"), r.getInt("pageid"), r.getInt("assignmentid"));
		int n = r.getInt("n");
		return n < sent.size() ? new Portal.Reply(200, "image/jpeg", sent.get(n)) : null;
	}

	/**
	 * The photos of one of the page's own albums, then the pictures shared into it:
	 * {"images": [{thumb, image}]}, or 404.
	 */
	private static Object albumImages(Portal p, Portal.Request r) throws Exception {
		JSONObject page = p.page(r.get("code"), r.getInt("pageid"));
		if (page == null || !page.has("albumimages") || !page.getJSONObject("albumimages").has(r.get("albumid"))) {
			return null;
		}
		JSONArray images = new JSONArray(page.getJSONObject("albumimages").getJSONArray(r.get("albumid")).toString());
		List<JSONObject> shared = sharedImages(p, r.get("code"));
		for (int n = 0; n < shared.size(); n++) {
			if (r.get("albumid").equals(shared.get(n).opt("albumid"))) {
				String url = "https://" + Portal.HOST + Portal.BASE + "sharedimage?code=" + r.get("code") + "&n=" + n;
				images.put(new JSONObject().put("thumb", url).put("image", url));
			}
		}
		return new JSONObject().put("images", images);
	}

	/** GET /<album id>/photos: {"data": [{picture, source}]} of that album, or 404. */
	private static Object facebookPhotos(Portal p, Portal.Request r) throws Exception {
		String[] path = r.path.split("/");
		JSONObject albums = p.json(new File(p.data, "external/facebook.json"));
		if (path.length != 3 || !path[2].equals("photos") || albums == null || !albums.has(path[1])) {
			return null;
		}
		return new JSONObject().put("data", albums.getJSONArray(path[1]));
	}

	/** GET /data/feed/base/user/<user>/albumid/<album>?alt=json: the album's feed, or 404. */
	private static Object picasaFeed(Portal p, Portal.Request r) throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/data/feed/base/user/([^/]+)/albumid/([^/]+)$").matcher(r.path);
		JSONObject users = p.json(new File(p.data, "external/picasa.json"));
		if (!m.matches() || !"json".equals(r.get("alt")) || users == null || !users.has(m.group(1))
				|| !users.getJSONObject(m.group(1)).has(m.group(2))) {
			return null;
		}
		JSONObject feed = new JSONObject();
		JSONArray photos = users.getJSONObject(m.group(1)).getJSONArray(m.group(2));
		for (int i = 0; i < photos.length(); i++) {
			JSONObject o = photos.getJSONObject(i);
			JSONObject group = new JSONObject()
					.put("media$thumbnail", new JSONArray().put(new JSONObject().put("url", o.getString("thumb"))))
					.put("media$content", new JSONArray().put(new JSONObject().put("url", o.getString("image"))));
			feed.append("entry", new JSONObject().put("media$group", group));
		}
		return new JSONObject().put("feed", feed);
	}
}
