/*
 * Turns app requests into Intents for HttpRequestService and then processes the responses that
 * come back. Each public request method builds a URL from the base-URL string resource plus an
 * endpoint name, or from a fixed external feed URL. It builds a query string, URL-encoding the
 * fields it chooses, and starts the service with an Intent made by buildIntent; calls to the app's
 * own backend go through buildIntentAddingApiCode first. handleResponse runs later on the returned
 * Intent. It reads the response body the service stored in the "HttpRequestServicePreferences"
 * file, applies side effects for login, registration, polls and image sharing, and then re-sends
 * the Intent as an ordered broadcast. cancelAllRequests, isRequestingAction and
 * isRequestingForPageId read or clear that same preferences file.
 */
package com.ralnovio.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.ralnovio.ImageShare;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.RalnovioGCMIntentService;
import com.ralnovio.Utils;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;

import fresh.mavie.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequestServiceHelper {

	/**
	 * Log tag, used by getByRequestAction for actions it cannot map and by handleLogin for icon
	 * paths it rejects.
	 */
	private static final String TAG = "HttpRequestServiceHelper";

	/**
	 * Intent extra key under which the search methods attach the keyword text, already
	 * URL-encoded, next to the request.
	 */
	public static final String SEARCH_STRING = "searchstring";

	/**
	 * Boolean extra set by the login and register calls; handleResponse reads it, default false,
	 * and passes it to handleLogin to decide whether the favorites list is updated.
	 */
	public static final String EXTRA_KEY_ADD_TO_FAVORITES = "EXTRA_KEY_ADD_TO_FAVORITES";

	/**
	 * Sends a GET to the search endpoint named by R.string.search_url. The keywords are
	 * URL-encoded, so "café bar" goes out as "keywords=caf%C3%A9+bar". UTF-8 is a charset every
	 * Java platform must support, so the early return in the catch block is only a formal exit.
	 */
	public static void searchSubApps(RalnovioApplication app, String text) {
		String urlpath;
		String utf8Text;
		String params;
		// The endpoint name is appended directly to the base URL, with no separator added here.
		urlpath = getBaseUrl(app);
		urlpath += app.getString(R.string.search_url);

		try {
			utf8Text = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "keywords=" + utf8Text;
		// The search_type value from app.getCommonInt is sent as "type" by every search and
		// listing call in this class.
		params += "&type=" + app.getCommonInt("search_type");

		// Searches carry no sub-app code and page 0. The action string becomes the
		// "broadcastAction" extra, which handleResponse reads back to dispatch the response.
		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_SEARCH_SUBAPPS", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra(SEARCH_STRING, utf8Text);
		app.startService(i);
	}

	/**
	 * Same shape as searchSubApps, but sent to a fixed city-search endpoint and tagged
	 * ACTION_SEARCH_CITIES, so receivers can tell its response from a sub-app search.
	 */
	public static void searchCitiesForIds(RalnovioApplication app, String text) {
		String urlpath;
		String utf8Text;
		String params;
		urlpath = getBaseUrl(app);
		urlpath += "search_cities_letsgo";

		try {
			utf8Text = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "keywords=" + utf8Text;
		params += "&type=" + app.getCommonInt("search_type");

		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_SEARCH_CITIES", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra(SEARCH_STRING, utf8Text);
		app.startService(i);
	}

	/**
	 * Adds radius and paidfree to the basic search. Both are appended exactly as given, so they
	 * must already be valid inside a query string. The response uses the same action as
	 * searchSubApps.
	 */
	public static void searchSubAppsLetsgo(RalnovioApplication app, String text, String radius, String paidfree) {
		String urlpath;
		String utf8Text;
		String params;
		urlpath = getBaseUrl(app);
		urlpath += app.getString(R.string.search_url);

		try {
			utf8Text = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "keywords=" + utf8Text;
		params += "&radius=" + radius;
		params += "&paidfree=" + paidfree;
		params += "&type=" + app.getCommonInt("search_type");

		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_SEARCH_SUBAPPS", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra(SEARCH_STRING, utf8Text);
		app.startService(i);
	}

	/**
	 * In this overload the numeric city id goes in as "keywords", so cityid 12 gives
	 * "keywords=12&radius=…". The encoded text travels only in the SEARCH_STRING extra.
	 */
	public static void searchSubAppsLetsgo(RalnovioApplication app, int cityid, String text, String radius, String paidfree) {
		String urlpath;
		String params;
		urlpath = getBaseUrl(app);
		urlpath += app.getString(R.string.search_url);

		try {
			text = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "keywords=" + cityid;
		params += "&radius=" + radius;
		params += "&paidfree=" + paidfree;
		params += "&type=" + app.getCommonInt("search_type");

		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_SEARCH_SUBAPPS", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra(SEARCH_STRING, text);
		app.startService(i);
	}

	/**
	 * Both fields are encoded in one try block, so if either fails no request is sent. Only the
	 * encoded sub-app name is attached as SEARCH_STRING.
	 */
	public static void searchSubAppsHotspots(RalnovioApplication app, String subappname, String city) {
		String urlpath;
		String subappnameutf8, cityutf8;
		String params;
		urlpath = getBaseUrl(app);
		urlpath += app.getString(R.string.search_url);

		try {
			subappnameutf8 = URLEncoder.encode(subappname, "UTF-8");
			cityutf8 = URLEncoder.encode(city, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "keywords=" + subappnameutf8;
		params += "&city=" + cityutf8;
		params += "&type=" + app.getCommonInt("search_type");

		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_SEARCH_SUBAPPS", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra(SEARCH_STRING, subappnameutf8);
		app.startService(i);
	}

	/**
	 * Requests menu categories. categoryid is added only when positive, so 0 or a negative id
	 * sends just the type.
	 */
	public static void searchCategories(RalnovioApplication app, int categoryid) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "menucategories";

		params = "type=" + app.getCommonInt("search_type");
		if (categoryid > 0) {
			params += "&categoryid=" + categoryid;
		}

		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_SEARCH_CATEGORIES", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * The Intent is tagged with the current sub-app code, while the candidate code is URL-encoded,
	 * sent as "code" and also attached as the "newsubappCode" extra for the receiver.
	 */
	public static void checkSubAppCode(RalnovioApplication app, String curSubAppCode, String newsubAppCode) {
		String urlpath;
		String encodedCode;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "checkcodev2";

		try {
			encodedCode = URLEncoder.encode(newsubAppCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		params = "code=" + encodedCode;
		params += "&categoryid=" + app.getCommonInt("search_type");

		Intent i = buildIntentAddingApiCode(app, curSubAppCode, 0, "ACTION_CHECK_CODE", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra("newsubappCode", encodedCode);
		app.startService(i);
	}

	/**
	 * Takes the add-to-favorites choice from the R.bool.auto_add_to_favorites resource.
	 */
	public static void logintoSubapp(RalnovioApplication app, String code, boolean isMessageId, int messageId) {
		logintoSubapp(app, code, isMessageId, messageId, app.getResources().getBoolean(R.bool.auto_add_to_favorites));
	}

	/**
	 * The code is URL-encoded and the encoded form is also the "subappCode" extra. handleResponse
	 * hands that extra to handleLogin, so cached file names use the encoded form ("a b" becomes
	 * "a+b_json.data").
	 */
	public static void logintoSubapp(RalnovioApplication app, String code, boolean isMessageId, int messageId,
			boolean addToFavorites) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "menu";

		try {
			code = URLEncoder.encode(code, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		params = "code=" + code;

		Intent i = buildIntentAddingApiCode(app, code, 0, "ACTION_LOGINTO_SUBAPP", HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		// GCM_MESSAGE_ID is attached only when isMessageId is true; otherwise the extra is absent.
		if (isMessageId) {
			i.putExtra("GCM_MESSAGE_ID", messageId);
		}
		i.putExtra(HttpRequestServiceHelper.EXTRA_KEY_ADD_TO_FAVORITES, addToFavorites);
		app.startService(i);
	}

	/**
	 * Fetches suggestions for the current search type; no sub-app code is involved.
	 */
	public static void getSuggestions(RalnovioApplication app) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "suggestions";

		params = "type=" + app.getCommonInt("search_type");

		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_GET_SUGGESTIONS", HttpRequestService.REQUEST_TYPE_GET,
				urlpath, params);
		app.startService(i);
	}

	/**
	 * Coordinates are turned into text by plain double concatenation. 52.37 becomes "52.37", but a
	 * magnitude below 0.001 renders in exponent form, such as 5.0E-4.
	 */
	public static void getNearMe(RalnovioApplication app, double lat, double lng) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "search_near_me";

		params = "type=" + app.getCommonInt("search_type");
		params += "&lat=" + lat;
		params += "&lng=" + lng;

		Intent i = buildIntentAddingApiCode(app, null, 0, "ACTION_GET_NEAR_ME", HttpRequestService.REQUEST_TYPE_GET,
				urlpath, params);
		app.startService(i);
	}

	/**
	 * Registers without adding the sub-app to favorites.
	 */
	public static void registerDevice(RalnovioApplication app, String code, String registrationId) {
		registerDevice(app, code, registrationId, false);
	}

	/**
	 * POSTs the device's registration id for a sub-app code; the code and id are sent without
	 * encoding. When a previous id is stored it is sent as prev_regcode, and handleRegister
	 * deletes the stored value after a successful reply.
	 */
	public static void registerDevice(RalnovioApplication app, String code, String registrationId, boolean addToFavorites) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "register_android";

		params = "code=" + code;
		params += "&regcode=" + registrationId;
		// The previous id lives in the GCM service's private preferences; the empty default means
		// no previous registration, so nothing is added.
		SharedPreferences prefs = app.getSharedPreferences(RalnovioGCMIntentService.PREFS_KEY, Context.MODE_PRIVATE);
		String prevRegistrationId = prefs.getString(RalnovioGCMIntentService.PREV_REGISTRATION_ID, "");
		if (!prevRegistrationId.equals("")) {
			params += "&prev_regcode=" + prevRegistrationId;
		}

		Intent i = buildIntentAddingApiCode(app, code, 0, "ACTION_REGISTER", HttpRequestService.REQUEST_TYPE_POST, urlpath,
				params);

		i.putExtra(EXTRA_KEY_ADD_TO_FAVORITES, addToFavorites);

		app.startService(i);
	}

	/**
	 * Uses two codes. requestSubappCode tags the Intent, while unregisterSubappCode is sent to the
	 * server and carried as "delsubappCode". After a successful reply, handleUnregister removes
	 * that sub-app's favorite entry, logo, cached JSON and read-message ids.
	 */
	public static void unregisterDevice(RalnovioApplication app, String requestSubappCode, String registrationId,
			String unregisterSubappCode) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "unregister_android";

		params = "code=" + unregisterSubappCode;
		params += "&regcode=" + registrationId;

		Intent i = buildIntentAddingApiCode(app, requestSubappCode, 0, "ACTION_UNREGISTER",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, params);

		i.putExtra("delsubappCode", unregisterSubappCode);
		app.startService(i);
	}

	/**
	 * Asks whether push notifications are active for this code and registration id. The request is
	 * a GET, so nothing changes on the server side here.
	 */
	public static void getIsActivatedPush(RalnovioApplication app, String code, String registrationId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "activated_pn_android";

		params = "code=" + code;
		params += "&regcode=" + registrationId;

		Intent i = buildIntentAddingApiCode(app, code, 0, "ACTION_GET_IS_ACTIVATED_PUSH",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Sends the flag as 1 or 0 in the form fields and keeps the boolean in the "active" extra, so
	 * receivers know which state was requested.
	 */
	public static void activatePushNotifications(RalnovioApplication app, String code, String registrationId, boolean isActive) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "activate_pn_android";

		params = "code=" + code;
		params += "&regcode=" + registrationId;
		params += "&active=" + (isActive ? 1 : 0);

		Intent i = buildIntentAddingApiCode(app, code, 0, "ACTION_ACTIVATE_PN", HttpRequestService.REQUEST_TYPE_POST,
				urlpath, params);
		i.putExtra("active", isActive);
		app.startService(i);
	}

	/**
	 * Register and unregister go to different endpoints but share one action. The receiver tells
	 * them apart by the "registered" extra, together with the category id and target code.
	 */
	public static void registerCategory(RalnovioApplication app, String requestSubappCode, String subAppCode,
			String registrationId, int categoryId, boolean isRegister) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		if (isRegister) {
			urlpath += "register_category_android";
		} else {
			urlpath += "unregister_category_android";
		}

		params = "code=" + subAppCode;
		params += "&regcode=" + registrationId;
		params += "&categoryid=" + categoryId;

		Intent i = buildIntentAddingApiCode(app, requestSubappCode, 0, "ACTION_REGISTER_CATEGORY",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		i.putExtra("subAppCodeForCategories", subAppCode);
		i.putExtra("catId", categoryId);
		i.putExtra("registered", isRegister);
		app.startService(i);
	}

	/**
	 * The target sub-app code is sent and also carried as "subAppCodeForCategories", so the
	 * response can be matched even when another sub-app's code tags the Intent.
	 */
	public static void getRegisteredCategoriesByCode(RalnovioApplication app, String requestSubappCode, String subappCode,
			String registrationId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "registered_categories_android";

		params = "code=" + subappCode;
		params += "&regcode=" + registrationId;

		Intent i = buildIntentAddingApiCode(app, requestSubappCode, 0, "ACTION_GET_REGISTERED_CATS_BY_CODE",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra("subAppCodeForCategories", subappCode);
		app.startService(i);
	}

	/**
	 * The encoded sub-app code is used both in the query and as the Intent's sub-app code, and the
	 * page id goes to both as well.
	 */
	public static void getMedia(RalnovioApplication app, String subappCode, int pageId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "media";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_MEDIA",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Same request shape as getMedia, sent to the poll endpoint.
	 */
	public static void getPoll(RalnovioApplication app, String subappCode, int pageId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "poll";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_POLL",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * datesec is appended as a plain decimal long alongside the code and page id.
	 */
	public static void getPregnancyWeekInformation(RalnovioApplication app, String subappCode, int pageId,
			long datesec) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "pregnancycalendar";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;
		params += "&date=" + datesec;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_PREGNANCYINFORMATION",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Only the answer text is URL-encoded. pollId is not sent to the server; it rides in the
	 * extras so handlePostedPollAnswer can record which poll on this page was answered.
	 */
	public static void postPollAnswer(RalnovioApplication app, String subappCode, int pageId, int pollId, String answer) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "answerpoll";

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;

		try {
			params += "&answer=" + URLEncoder.encode(answer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_POST_POLL_ANSWER",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		i.putExtra("pollId", pollId);
		app.startService(i);
	}

	/**
	 * Each user-entered field is encoded in one try block, so if any field fails the whole
	 * reservation is dropped rather than sent partly filled.
	 */
	public static void postReservation(RalnovioApplication app, String subappCode, int pageId, String date, String time,
			String persons, String phone, String email) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "postreservation";

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;

		try {
			params += "&date=" + URLEncoder.encode(date, "UTF-8");
			params += "&time=" + URLEncoder.encode(time, "UTF-8");
			params += "&persons=" + URLEncoder.encode(persons, "UTF-8");
			params += "&phone=" + URLEncoder.encode(phone, "UTF-8");
			params += "&email=" + URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_POST_RESERVATION",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		app.startService(i);
	}

	/**
	 * The image string is URL-encoded before it is appended, so characters such as '+', '/' and
	 * '=' become %2B, %2F and %3D and survive form decoding.
	 */
	public static void uploadSpotlightPicture(RalnovioApplication app, String subappCode, int pageId, int assignmentId,
			String encodedImage) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "postPicture";

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;
		params += "&assignmentid=" + assignmentId;
		try {
			params += "&picture=" + URLEncoder.encode(encodedImage, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_POST_PICTURE",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		app.startService(i);
	}

	/**
	 * The page id is not sent as a form field here; it only tags the Intent.
	 */
	public static void getMessages(RalnovioApplication app, String subappCode, int pageId, int categoryId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "messages_by_category";

		params = "code=" + subappCode;
		params += "&categoryid=" + categoryId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_MESSAGES",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Fetches a single message by id; the page id again only tags the Intent.
	 */
	public static void getMessage(RalnovioApplication app, String subappCode, int pageId, int messageId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "message";

		params = "code=" + subappCode;
		params += "&messageid=" + messageId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_MESSAGE",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Prefixes the form fields with the API version field. For example, "code=abc&pageid=3"
	 * becomes "v=1&code=abc&pageid=3". Calls to external feeds skip this and use buildIntent
	 * directly.
	 */
	private static Intent buildIntentAddingApiCode(RalnovioApplication app, String subappCode, int pageId, String requestAction,
			int requestType, String url, String params) {
		return buildIntent(app, subappCode, pageId, requestAction, requestType, url, "v=1&" + params);
	}

	/**
	 * Packs everything the request needs into extras on an explicit Intent for HttpRequestService.
	 * handleResponse later reads "broadcastAction", "subappCode" and "pageId" back from the Intent
	 * it receives.
	 */
	private static Intent buildIntent(RalnovioApplication app, String subappCode, int pageId, String requestAction,
			int requestType, String url, String params) {
		Intent i = new Intent(app, HttpRequestService.class);
		i.putExtra("subappCode", subappCode);
		i.putExtra("pageId", pageId);
		i.putExtra("broadcastAction", requestAction);
		i.putExtra("requestType", requestType);
		i.putExtra("url", url);
		i.putExtra("params", params);
		return i;
	}

	/**
	 * The user name is inserted raw into the feed URL path. params is null because all arguments
	 * are already in the URL.
	 */
	public static void getTweetsByUsername(RalnovioApplication app, String subappCode, int pageId, String value) {
		String urlpath = "https://api.twitter.com/1/statuses/user_timeline/" + value
				+ ".json?count=15&include_rts=1&callback=?";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_TWEETS", HttpRequestService.REQUEST_TYPE_GET,
				urlpath, null);
		app.startService(i);
	}

	/**
	 * Builds a list-timeline URL with the value placed in its query string and no separate form
	 * fields.
	 */
	public static void getTweetsByList(RalnovioApplication app, String subappCode, int pageId, String value) {
		String urlpath = "https://api.twitter.com/1/lists/statuses.json?list_id" + value
				+ "&count=15&include_rts=1&callback=?";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_TWEETS", HttpRequestService.REQUEST_TYPE_GET,
				urlpath, null);
		app.startService(i);
	}

	/**
	 * Unlike the other tweet calls, this goes through the app's own backend, so it gets the
	 * version prefix and a different action.
	 */
	public static void getTwitterTimeline(RalnovioApplication app, String subappCode, int pageId, int timelineId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "twittertimeline";

		params = "code=" + subappCode;
		params += "&timelineid=" + timelineId;

		params += "&pageid=" + pageId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_TWITTER_TIMELINE",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Joins the hashtags into one query, with %23 (a percent-encoded '#') before each tag and "OR"
	 * between tags. ["foo","bar"] gives "%23fooOR%23bar", and an empty list leaves q empty. The
	 * tags themselves are not encoded.
	 */
	public static void getTweetsByHashtags(RalnovioApplication app, String subappCode, int pageId,
			ArrayList<String> hashtags) {
		String searchquery = "";
		for (int i = 0; i < hashtags.size(); i++) {
			searchquery += "%23" + hashtags.get(i);
			if (i < hashtags.size() - 1)
				searchquery += "OR";
		}

		String urlpath = "https://search.twitter.com/search.json?q=" + searchquery
				+ "&count=15&include_rts=1&callback=?";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_TWEETS", HttpRequestService.REQUEST_TYPE_GET,
				urlpath, null);
		app.startService(i);
	}

	/**
	 * groupId is not sent; it comes back in the extras so the receiver knows which video group to
	 * fill.
	 */
	public static void getYoutubeVideosByChannel(RalnovioApplication app, String subappCode, int pageId, String value,
			int groupId) {
		String urlpath = "https://gdata.youtube.com/feeds/api/users/" + value + "/uploads?alt=jsonc&v=2&max-results=15";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_YOUTUBE_VIDEOS",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, null);
		i.putExtra("groupId", groupId);
		app.startService(i);
	}

	/**
	 * Same as the channel call, but the value names a playlist in the URL path.
	 */
	public static void getYoutubeVideosByPlaylist(RalnovioApplication app, String subappCode, int pageId, String value,
			int groupId) {
		String urlpath = "https://gdata.youtube.com/feeds/api/playlists/" + value + "?alt=jsonc&v=2&max-results=15";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_YOUTUBE_VIDEOS",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, null);
		i.putExtra("groupId", groupId);
		app.startService(i);
	}

	/**
	 * The request body is an XML batch query rather than form fields: one <entry> per id, so two
	 * ids give two entries and an empty list gives a feed with only the operation element. It is
	 * POSTed through buildIntent without the version prefix.
	 */
	public static void getYoutubeVideosByIds(RalnovioApplication app, String subappCode, int pageId,
			ArrayList<String> ids, int groupId) {
		String xmlParams = "<feed xmlns='http://www.w3.org/2005/Atom'";
		xmlParams += " xmlns:batch='http://schemas.google.com/gdata/batch'>";
		xmlParams += "<batch:operation type='query'/>";

		for (int ii = 0; ii < ids.size(); ii++) {
			xmlParams += "<entry>";
			xmlParams += "<id>https://gdata.youtube.com/feeds/api/videos/" + ids.get(ii) + "?v=2</id>";
			xmlParams += "</entry>";
		}

		xmlParams += "</feed>";

		String urlpath = "https://gdata.youtube.com/feeds/api/videos/batch?v=2";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_YOUTUBE_VIDEOS",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, xmlParams);
		i.putExtra("groupId", groupId);
		app.startService(i);
	}

	/**
	 * The first URL is used only if encoding fails; in that case the request still goes out with
	 * an empty address. Street and city are joined with "+" before encoding, so "Main St" and
	 * "Springfield" become "Main+St%2BSpringfield".
	 */
	public static void getLatLonByAddress(RalnovioApplication app, String subappCode, int pageId, String street,
			String city) {
		String urlpath = "http://maps.google.com/maps/api/geocode/json?ka&sensor=false&address=";

		try {
			urlpath = "http://maps.google.com/maps/api/geocode/json?address="
					+ URLEncoder.encode(street + "+" + city, "UTF-8") + "&ka&sensor=false";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_LATLON", HttpRequestService.REQUEST_TYPE_GET,
				urlpath, null);
		app.startService(i);
	}

	/**
	 * Three methods share ACTION_GET_ALBUM_PHOTOS; the "albumId" extra tells receivers which album
	 * a response belongs to.
	 */
	public static void getFacebookAlbumPhotos(RalnovioApplication app, String subappCode, int pageId, String albumId) {
		String urlpath = "https://graph.facebook.com/" + albumId + "/photos";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_ALBUM_PHOTOS",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, null);
		i.putExtra("albumId", albumId);
		app.startService(i);
	}

	/**
	 * The album id goes into the feed path and into the "albumId" extra, so the response can be
	 * matched to its album.
	 */
	public static void getPicasaAlbumPhotos(RalnovioApplication app, String subappCode, int pageId, String username,
			String albumId) {
		String urlpath = "https://picasaweb.google.com/data/feed/base/user/" + username + "/albumid/" + albumId
				+ "?kind=photo&alt=json";

		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_ALBUM_PHOTOS",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, null);
		i.putExtra("albumId", albumId);
		app.startService(i);
	}

	/**
	 * The backend variant of the album fetch. albumId is sent unencoded, while the sub-app code is
	 * encoded.
	 */
	public static void getSystemAlbumPhotos(RalnovioApplication app, String subappCode, int pageId, String albumId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "albumimages";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;
		params += "&albumid=" + albumId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_ALBUM_PHOTOS",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra("albumId", albumId);
		app.startService(i);
	}

	/**
	 * Same request shape as getMedia, sent to the reservation endpoint.
	 */
	public static void getReservation(RalnovioApplication app, String subappCode, int pageId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "reservation";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_RESERVATION",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Sent as a multipart POST. The picture value is appended without encoding. position
	 * identifies the upload slot whose result handleImageShareSuccess or handleImageShareError
	 * records.
	 */
	public static void shareImage(RalnovioApplication app, String curSubappCode, String subappCode, int categoryId,
			String categoryName, String description, String image, int position) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "shareimage";

		params = "code=" + subappCode;
		try {
			params += "&categoryid=" + categoryId;
			params += "&categoryname=" + URLEncoder.encode(categoryName, "UTF-8");
			params += "&description=" + URLEncoder.encode(description, "UTF-8");
			params += "&picture=" + image;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		Intent i = buildIntentAddingApiCode(app, curSubappCode, 0, "ACTION_POST_SHARE_IMAGE",
				HttpRequestService.REQUEST_TYPE_POST_MPART, urlpath, params);
		i.putExtra("position", position);
		app.startService(i);
	}

	/**
	 * Numbers the pictures from 1 (picture_1, picture_2, …). No "position" extra is set, so the
	 * result handlers record the outcome at their default position 0.
	 */
	public static void shareImages(RalnovioApplication app, String curSubappCode, String subappCode, int categoryId,
			String categoryName, String description, ArrayList<String> images) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "shareimage";

		params = "code=" + subappCode;
		try {
			params += "&categoryid=" + categoryId;
			params += "&categoryname=" + URLEncoder.encode(categoryName, "UTF-8");
			params += "&description=" + URLEncoder.encode(description, "UTF-8");

			for (int i = 0; i < images.size(); i++) {
				params += "&picture_" + (i + 1) + "=" + images.get(i);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		Intent i = buildIntentAddingApiCode(app, curSubappCode, 0, "ACTION_POST_SHARE_IMAGE",
				HttpRequestService.REQUEST_TYPE_POST_MPART, urlpath, params);
		app.startService(i);
	}

	/**
	 * The Intent is tagged with the current sub-app while the categories of the encoded subappCode
	 * are requested.
	 */
	public static void getImageCategories(RalnovioApplication app, String curSubappCode, String subappCode) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "imagecategories";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;

		Intent i = buildIntentAddingApiCode(app, curSubappCode, 0, "ACTION_GET_IMAGE_CATEGORIES",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Downloads into category 0.
	 */
	public static void getFile(RalnovioApplication app, String subappCode, int pageId, String url, String fileName) {
		getFile(app, subappCode, pageId, url, fileName, 0);
	}

	/**
	 * Downloads an arbitrary URL with no form fields. The file name travels under the "type" extra
	 * and the category under "categoryid".
	 */
	public static void getFile(RalnovioApplication app, String subappCode, int pageId, String url, String fileName,
			int categoryId) {
		Intent i = buildIntent(app, subappCode, pageId, "ACTION_GET_FILE", HttpRequestService.REQUEST_TYPE_GET, url,
				null);
		i.putExtra("url", url);
		i.putExtra("type", fileName);
		i.putExtra("categoryid", categoryId);
		app.startService(i);
	}

	/**
	 * Sends the raw sub-app code and team id, with the page id only tagging the Intent.
	 */
	public static void getTeamInfo(RalnovioApplication app, String subappCode, int pageId, int teamId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "team";

		params = "code=" + subappCode;
		params += "&teamid=" + teamId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_TEAM_INFO",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Same as getTeamInfo, sent to the team agenda endpoint.
	 */
	public static void getTeamAgenda(RalnovioApplication app, String subappCode, int pageId, int teamId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "teamagenda";

		params = "code=" + subappCode;
		params += "&teamid=" + teamId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_TEAM_AGENDA",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * The encoded match id is sent, while the raw one is kept in "match_id" so the receiver
	 * compares against the unencoded value. The page id is fixed at 0.
	 */
	public static void getTeamMatchDetails(RalnovioApplication app, String subappCode, int teamId, String matchId) {
		String urlpath;
		String params;
		String encodedMatchId;

		urlpath = getBaseUrl(app);
		urlpath += "teams_match_details";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
			encodedMatchId = URLEncoder.encode(matchId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;
		params += "&teamid=" + teamId;
		params += "&matchid=" + encodedMatchId;

		Intent i = buildIntentAddingApiCode(app, subappCode, 0, "ACTION_GET_TEAM_MATCH_DETAILS",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra("match_id", matchId);
		app.startService(i);
	}

	/**
	 * Only the location id is sent, unencoded; the human-readable location string goes back to the
	 * receiver as the "location" extra.
	 */
	public static void getTeamsMatchLocationCoordinates(RalnovioApplication app, String subappCode, int pageId,
			String locationString, String locationId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "teams_match_location";

		params = "locationid=" + locationId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, "ACTION_GET_TEAMS_MATCH_LOCATION",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		i.putExtra("location", locationString);
		app.startService(i);
	}

	/**
	 * The page id is sent as a form field but the Intent is tagged with page 0.
	 */
	public static void getPodcastItems(RalnovioApplication app, String subappCode, int pageId, int categoryId) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "podcastitems";

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		params = "code=" + subappCode;
		params += "&pageid=" + pageId;
		params += "&categoryid=" + categoryId;

		Intent i = buildIntentAddingApiCode(app, subappCode, 0, "ACTION_GET_PODCAST_ITEMS",
				HttpRequestService.REQUEST_TYPE_GET, urlpath, params);
		app.startService(i);
	}

	/**
	 * Maps a generic action name to its endpoint and fetches it with the code and page id; for
	 * example ACTION_GET_NEWS goes to base URL + "news". The action itself becomes the broadcast
	 * action, so callers get the response under the name they asked for.
	 */
	public static void getByRequestAction(RalnovioApplication app, String subappCode, int pageId, String requestAction) {
		String urlpath;
		urlpath = getBaseUrl(app);
		if (requestAction.equals("ACTION_GET_ABOUT")) {
			urlpath += "about";
		} else if (requestAction.equals("ACTION_GET_AGENDA")) {
			urlpath += "agenda";
		} else if (requestAction.equals("ACTION_GET_ALBUMS")) {
			urlpath += "album";
		} else if (requestAction.equals("ACTION_GET_ACTIVITEITEN_URL")) {
			urlpath += "activiteitenbank";
		} else if (requestAction.equals("ACTION_GET_CONTACT_DATA")) {
			urlpath += "contact";
		} else if (requestAction.equals("ACTION_GET_DOCUMENTS")) {
			urlpath += "documents";
		} else if (requestAction.equals("ACTION_GET_FACEBOOK_URL")) {
			urlpath += "facebook";
		} else if (requestAction.equals("ACTION_GET_IMAGE_CATEGORIES")) {
			urlpath += "imagecategories";
		} else if (requestAction.equals("ACTION_GET_MAGAZINE")) {
			urlpath += "magazine";
		} else if (requestAction.equals("ACTION_GET_MEDIA")) {
			urlpath += "media";
		} else if (requestAction.equals("ACTION_GET_MENU_ITEMS")) {
			urlpath += "menuitems";
		} else if (requestAction.equals("ACTION_GET_MESSAGES")) {
			urlpath += "messages";
		} else if (requestAction.equals("ACTION_GET_MESSAGE_IDS")) {
			urlpath += "messageids";
		} else if (requestAction.equals("ACTION_GET_MESSAGE_CATS")) {
			urlpath += "messagecategories";
		} else if (requestAction.equals("ACTION_GET_NEWS")) {
			urlpath += "news";
		} else if (requestAction.equals("ACTION_GET_PICTURE_TIMELINE")) {
			urlpath += "picturetimeline";
		} else if (requestAction.equals("ACTION_GET_POLL")) {
			urlpath += "poll";
		} else if (requestAction.equals("ACTION_GET_PODCAST_CATEGORIES")) {
			urlpath += "podcastcategories";
		} else if (requestAction.equals("ACTION_GET_SPOTLIGHT")) {
			urlpath += "picturespotlight";
		} else if (requestAction.equals("ACTION_GET_RESERVATION")) {
			urlpath += "reservation";
		} else if (requestAction.equals("ACTION_GET_SHOP_URL")) {
			urlpath += "shop";
		} else if (requestAction.equals("ACTION_GET_SPONSORS")) {
			urlpath += "sponsors";
		} else if (requestAction.equals("ACTION_GET_TIME_TABLE")) {
			urlpath += "timetable";
		} else if (requestAction.equals("ACTION_GET_TEAMS")) {
			urlpath += "teams";
		} else if (requestAction.equals("ACTION_GET_TWITTER_USERNAME")) {
			urlpath += "twitter3";
		} else if (requestAction.equals("ACTION_GET_TWITTER_USERNAME_URL")) {
			urlpath += "twitter_username_url";
		} else if (requestAction.equals("ACTION_GET_TWITTER_TIMELINE")) {
			urlpath += "twittertimeline";
		} else if (requestAction.equals("ACTION_GET_WEBSITE_URL")) {
			urlpath += "website";
		} else if (requestAction.equals("ACTION_GET_YOUTUBE_CHANNEL")) {
			urlpath += "ytchannel";
		} else if (requestAction.equals("ACTION_GET_VIDEOS")) {
			urlpath += "video";
		} else if (requestAction.equals("ACTION_GET_VOUCHER")) {
			urlpath += "voucher";
		} else {
			// An unmapped action logs and returns before any service is started, so nothing is
			// broadcast for it.
			Log.e(TAG, "No url found for action " + requestAction);
			return;
		}

		try {
			subappCode = URLEncoder.encode(subappCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		String params = "code=" + subappCode;
		params += "&pageid=" + pageId;

		Intent i = buildIntentAddingApiCode(app, subappCode, pageId, requestAction, HttpRequestService.REQUEST_TYPE_GET,
				urlpath, params);
		app.startService(i);
	}

	/**
	 * Clears the whole preferences file, including stored response bodies and the values read by
	 * the two isRequesting methods. commit writes synchronously before returning.
	 */
	public static void cancelAllRequests(Context context) {
		SharedPreferences prefs = context
				.getSharedPreferences("HttpRequestServicePreferences", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}

	/**
	 * Returns true when the int stored under the action name is above zero. A missing key reads as
	 * 0, which gives false.
	 */
	public static boolean isRequestingAction(Context context, String requestAction) {
		SharedPreferences prefs = context
				.getSharedPreferences("HttpRequestServicePreferences", Context.MODE_PRIVATE);
		int noOrNumRequestsForAction = prefs.getInt(requestAction, 0);
		return noOrNumRequestsForAction > 0;
	}

	/**
	 * Looks up the key "page" + pageId, so page 7 reads "page7". Missing keys give false.
	 */
	public static boolean isRequestingForPageId(Context context, int pageId) {
		SharedPreferences prefs = context
				.getSharedPreferences("HttpRequestServicePreferences", Context.MODE_PRIVATE);
		int noOrNumRequestsForPageId = prefs.getInt("page" + pageId, 0);
		return noOrNumRequestsForPageId > 0;
	}

	/**
	 * Runs on the Intent returned from HttpRequestService. A STATUS_CODE of 200 causes the stored
	 * body to be loaded, and a "statuscode" field in that JSON overrides the status, so HTTP 200
	 * with {"statuscode":403} is handled as 403. Whatever the status, the Intent is then re-sent
	 * as an ordered broadcast.
	 */
	public static void handleResponse(RalnovioApplication app, Intent intent) {
		final String action = intent.getStringExtra("broadcastAction");
		final String requestId = intent.getStringExtra("REQUEST_IDENTIFIER");
		int httpStatusCode = intent.getIntExtra("STATUS_CODE", 0);
		if (httpStatusCode == 200) {
			SharedPreferences prefs = app
					.getSharedPreferences("HttpRequestServicePreferences", Context.MODE_PRIVATE);
			// The body is stored under requestId + "HTTP_RESPONSE", so id "r5" reads
			// "r5HTTP_RESPONSE". An empty or non-JSON body makes the constructor throw, which
			// leaves response null and the status at 200.
			String json = prefs.getString(requestId + "HTTP_RESPONSE", "");
			JSONObject response = null;
			try {
				response = new JSONObject(json);
				if (response.has("statuscode")) {
					httpStatusCode = response.getInt("statuscode");
				}
			} catch (JSONException e) {
			}

			// Among failed statuses only image sharing has a handler; the others are passed on
			// unchanged in the broadcast.
			if (httpStatusCode != 200) {
				if (action.equals("ACTION_POST_SHARE_IMAGE")) {
					handleImageShareError(app, intent, httpStatusCode);
				}
			} else {
				// handleLogin needs the parsed object, so a login is processed only when the body
				// was valid JSON.
				if (action.equals("ACTION_LOGINTO_SUBAPP") && response != null) {
					handleLogin(app, intent.getStringExtra("subappCode"), json, response,
							intent.getBooleanExtra(EXTRA_KEY_ADD_TO_FAVORITES, false));
				} else if (action.equals("ACTION_LOGINTO_SUBAPP")) {
					// A body that is not JSON reaches the screens as a failed login.
					intent.putExtra("STATUS_CODE", 550);
				} else if (action != null && action.equals("ACTION_REGISTER")) {
					// Clears the stored previous registration id.
					handleRegister(app);
				} else if (action != null && action.equals("ACTION_UNREGISTER")) {
					// Drops the unregistered sub-app's local data, named by the "delsubappCode"
					// extra.
					handleUnregister(app, intent.getStringExtra("delsubappCode"));
				} else if (action.equals("ACTION_POST_POLL_ANSWER")) {
					// Records the answered poll for its page.
					handlePostedPollAnswer(app, intent);
				} else if (action.equals("ACTION_POST_SHARE_IMAGE")) {
					// Marks the upload slot as succeeded.
					handleImageShareSuccess(app, intent);
				}
			}
		}
		// Removes the stored response once all receivers have handled the broadcast
		BroadcastReceiver broadcastResultReceiver = new BroadcastReceiver() {

			// requestId is captured from the enclosing method, which is why it was declared final.
			@Override
			public void onReceive(Context context, Intent intent) {
				context
						.getSharedPreferences("HttpRequestServicePreferences", Context.MODE_PRIVATE)
						.edit()
						.remove(requestId + "HTTP_RESPONSE")
						.commit();
			}
		};
		// Null permission, initial result -1 and no initial data or extras. The same Intent is
		// sent, so any STATUS_CODE rewritten above reaches the receivers.
		app.sendOrderedBroadcast(intent, null, broadcastResultReceiver, null, -1, null, null);
	}

	/**
	 * Applies a login response. It caches the JSON body, downloads the logo, backgrounds and
	 * icons, applies the styles, updates favorites and suggestions, and saves the current style
	 * and code. Any JSON, I/O or HTTP error returns 550, and work done before the failure is not
	 * rolled back.
	 */
	private static int handleLogin(RalnovioApplication app, String code, String json, JSONObject response,
			boolean addToFavorites) {
		try {
			File output;

			// Cached per sub-app code in the app's files directory; logintoSubapp passes that code
			// already URL-encoded.
			File outputFile = new File(app.getFilesDir() + "/" + code + "_json.data");
			FileOutputStream out = new FileOutputStream(outputFile);
			// getBytes uses the platform default charset, which on Android is UTF-8.
			out.write(json.getBytes());
			out.close();

			String logourl = response.getString("logo");
			output = new File(app.getFilesDir() + "/styles/" + code + "_logo.data");
			// receive streams the response body into the file. The logo is fetched on every login,
			// with no timestamp check.
			HttpRequest
					.get(logourl)
					.receive(output);

			// The background is fetched only when the file is missing or its modification time in
			// whole seconds is older than background_update. A file modified at 5,000,000 ms
			// counts as 5,000 s, so update 5,001 refetches and 5,000 keeps it.
			if (response.getJSONObject("style_start").has("background_image")) {
				String backgroundurl = response.getJSONObject("style_start").getString("background_image");
				output = new File(app.getFilesDir() + "/styles/" + code + "_background.data");
				Log.v("background_android", (output.lastModified() / 1000) + "");
				Log.v("background_api", response.getJSONObject("style_start").getInt("background_update") + "");
				if (!output.exists()
						|| (output.lastModified() / 1000) < response.getJSONObject("style_start").getInt("background_update")) {
					HttpRequest
							.get(backgroundurl)
							.receive(output);
				}
			} else {
				// No background in the response deletes any stored one for this code.
				app.removeBackground(code);
			}

			// The cached content background drawable is reset before the check, whether or not a
			// new image is downloaded.
			app.resetContentBackgroundDrawable();
			if (response.getJSONObject("style_content").has("container_background_image")) {
				String backgroundurl = response.getJSONObject("style_content").getString(
						"container_background_image");
				output = new File(app.getFilesDir() + "/styles/" + code + "_contentbackground.data");

				// Same missing-or-older rule as the start background, using
				// container_background_update.
				if (!output.exists()
						|| (output.lastModified() / 1000) < response.getJSONObject("style_content").getInt(
								"container_background_update")) {
					HttpRequest
							.get(backgroundurl)
							.receive(output);
				}
			} else {
				// No content background in the response deletes any stored one for this code.
				app.removeContentBackground(code);
			}

			// Each icon's file name is built from the code and the icon "type". The path is
			// canonicalised before use, so a type such as "/../../x", which resolves outside the
			// styles directory, is logged and skipped.
			JSONArray iconArray = response.getJSONArray("icons");
			for (int i = 0; i < iconArray.length(); i++) {
				JSONObject icon = iconArray.getJSONObject(i);
				String path = app.getFilesDir() + "/styles/" + code + "_icon_" + icon.getString("type");
				output = new File(path);
				if (!isInsideDirectory(new File(app.getFilesDir(), "styles"), output)) {
					Log.e(TAG, "Icon path outside styles directory: " + icon.getString("type"));
					continue;
				}
				Log.i("icon", code + "_icon_" + icon.getString("type") + ": " + icon.getString("iconurl"));
				// Same missing-or-older rule as the backgrounds, using the icon's "update"
				// seconds.
				if (!output.exists() || (output.lastModified() / 1000) < icon.getInt("update")) {
					Log.i("icon_retried", "test");
					HttpRequest
							.get(icon.getString("iconurl"))
							.receive(output);

					// Icons are delivered for 480 dpi; scale them to the device density
					DisplayMetrics metrics = app.getResources().getDisplayMetrics();
					// Only freshly downloaded icons are scaled. A 320 dpi screen gives 320/480 ≈
					// 0.667; 480 dpi gives exactly 1 and skips the resize. Cached icons are not
					// scaled again.
					float scaleFactor = (float) metrics.densityDpi / 480;
					if (scaleFactor != 1) {
						Utils.resizeImageFile(path, scaleFactor);
					}
				}
			}

			// title and style are required and throw if absent, while logincode falls back to "".
			String title = response.getString("title");
			String style = response.getString("style");
			String logincode = "";
			if (response.has("logincode")) {
				logincode = response.getString("logincode");
			}

			app.setStyleStart(response.getJSONObject("style_start"));
			app.setStyleContent(response.getJSONObject("style_content"));

			// nummessages is read only when numcategories is present; otherwise both stay 0.
			int numcategories = 0;
			int nummessages = 0;
			if (response.has("numcategories")) {
				numcategories = response.getInt("numcategories");
				nummessages = response.getInt("nummessages");
			}

			// Every entry whose code matches is refreshed in place, since the loop does not break.
			// If none matches, a new entry is appended. The list is written back in either case.
			if (addToFavorites) {
				ArrayList<FavoritesItem> favorites;
				favorites = app.readFavorites();
				boolean isAlreadyIn = false;
				for (int i = 0; i < favorites.size(); i++) {
					if (favorites.get(i).getCode().equals(code)) {
						isAlreadyIn = true;
						// update the stored entry in case it has changed
						favorites.get(i).setName(title);
						favorites.get(i).setStyle(style);
						favorites.get(i).setLoginCode(logincode);
						favorites.get(i).setNumCategories(numcategories);
						favorites.get(i).setNumMessages(nummessages);
					}
				}

				if (!isAlreadyIn) {
					FavoritesItem favoritesItem = new FavoritesItem(code, title, style, numcategories, nummessages,
							logincode);
					favorites.add(favoritesItem);
				}
				app.writeFavorites(favorites);

			}

			// Each suggestion needs title, code and logo. A missing key throws and returns 550
			// after the favorites were already saved.
			ArrayList<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
			JSONArray suggestionsJson = response.getJSONArray("suggestions");
			for (int i = 0; i < suggestionsJson.length(); i++) {
				JSONObject curSuggestion = suggestionsJson.getJSONObject(i);
				suggestions.add(new SuggestionItem(curSuggestion.getString("title"), curSuggestion.getString("code"),
						curSuggestion.getString("logo")));
			}
			Log.v("suggestionscount", "count" + suggestionsJson.length());
			app.setSuggestions(suggestions);

			// Reached only when every step above succeeded, so the saved style and code always
			// belong to a fully applied login.
			app.setStyle(style);
			app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("style", style).putString("code", code).commit();
			return 200;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HttpRequest.HttpRequestException e) {
			e.printStackTrace();
		}
		// 550 is also what handleResponse puts in STATUS_CODE for a login body that is not JSON.
		return 550;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator appended to
	 * the base stops a sibling such as ".../styles2/a" from matching ".../styles". The directory
	 * itself does not count as inside.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Removes the stored previous registration id once the server accepted the new one, so the
	 * next registerDevice sends no prev_regcode.
	 */
	private static void handleRegister(RalnovioApplication app) {
		SharedPreferences prefs = app.getSharedPreferences(RalnovioGCMIntentService.PREFS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(RalnovioGCMIntentService.PREV_REGISTRATION_ID);
		editor.commit();
	}

	/**
	 * Removes only the first favorite with this code, and writes the list back only when
	 * readFavorites returned a list. The logo, cached JSON and read-message ids are removed in
	 * every case.
	 */
	private static void handleUnregister(RalnovioApplication app, String deletedSubappCode) {
		ArrayList<FavoritesItem> favorites = app.readFavorites();
		if (favorites != null) {
			for (int i = 0; i < favorites.size(); i++) {
				if (favorites.get(i).getCode().equals(deletedSubappCode)) {
					favorites.remove(i);
					break;
				}
			}
			app.writeFavorites(favorites);
		}
		app.removeLogo(deletedSubappCode);
		File outputFile = new File(app.getFilesDir() + "/" + deletedSubappCode + "_json.data");
		if (outputFile.exists()) {
			outputFile.delete();
		}
		app.deleteMessageIdsRead(deletedSubappCode);
	}

	/**
	 * Stores the poll id as text under "poll" + page id, so page 4 with poll 9 saves "poll4" =
	 * "9". Missing extras default both to 0.
	 */
	private static void handlePostedPollAnswer(RalnovioApplication app, Intent intent) {
		SharedPreferences settings = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("poll" + intent.getIntExtra("pageId", 0),
				intent.getIntExtra("pollId", 0) + "");
		editor.commit();
	}

	/**
	 * Stores -1 for this slot, where the error path stores the failing status code.
	 */
	private static void handleImageShareSuccess(RalnovioApplication app, Intent intent) {
		ImageShare.mUploadErrorNumberAtPosition.put(intent.getIntExtra("position", 0), -1);
	}

	/**
	 * Sets the shared error flag and records the status code at the slot's position; nothing in
	 * this class resets the flag.
	 */
	private static void handleImageShareError(RalnovioApplication app, Intent intent, int httpStatusCode) {
		ImageShare.mUploadErrors = true;
		ImageShare.mUploadErrorNumberAtPosition.put(intent.getIntExtra("position", 0), httpStatusCode);
	}

	private static String getBaseUrl(RalnovioApplication app) {

		// Every backend endpoint is appended to this string resource.
		return app.getResources().getString(R.string.appfunctions);
	}

	/** The login form's fields, the credentials URL-encoded; null when encoding fails. */
	private static String loginParams(String code, String username, String password) {
		// The code is inserted as given while both credentials are URL-encoded, so "p&ss" goes out
		// as "p%26ss" and cannot split the form.
		try {
			return "code=" + code + "&username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POSTs the credentials to the login endpoint. A null from loginParams means encoding failed,
	 * and then no request is sent.
	 */
	public static void adminLogin(RalnovioApplication app, String code, int pageId, String username, String password) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "login";

		params = loginParams(code, username, password);
		if (params == null) {
			return;
		}

		Intent i = buildIntentAddingApiCode(app, code, pageId, "ACTION_POST_LOGIN",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		app.startService(i);
	}

	/**
	 * Same fields and failure rule as adminLogin, sent to the test endpoint under its own action
	 * so the two replies stay apart.
	 */
	public static void testLogin(RalnovioApplication app, String code, int pageId, String username, String password) {
		String urlpath;
		String params;

		urlpath = getBaseUrl(app);
		urlpath += "testlogin";

		params = loginParams(code, username, password);
		if (params == null) {
			return;
		}

		Intent i = buildIntentAddingApiCode(app, code, pageId, "ACTION_TEST_LOGIN",
				HttpRequestService.REQUEST_TYPE_POST, urlpath, params);
		app.startService(i);
	}

}
