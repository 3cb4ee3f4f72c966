/*
 * An IntentService that performs one HTTP request per intent on its worker thread and hands each
 * result, as a broadcast intent, to HttpRequestServiceHelper.handleResponse. Its bookkeeping lives
 * in a private SharedPreferences file. onStartCommand runs as each intent arrives and raises a
 * counter for the request action and one for "page" plus the page id; onHandleIntent lowers both
 * when done, so the counters show how many requests per action or page are queued or running. A
 * boolean keyed by url plus params marks a request in progress, and a duplicate is dropped. The
 * response body is stored under a per-request identifier, and the outgoing intent carries that
 * identifier and the status code instead of the body.
 */
package com.ralnovio.http;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.ralnovio.RalnovioApplication;

import java.io.File;
import java.net.URLConnection;

/**
 * This service receives 4 parameters for making a request:
 * 
 * url The request url as a String params The additional params as a String
 * requestType The request type: HttpRequestService.REQUEST_TYPE_GET or
 * HttpRequestService.REQUEST_TYPE_POST broadcastAction The action to pass back
 * in the broadcast result, this will tell the receiver the nature of the
 * original request
 */
public class HttpRequestService extends IntentService {
    /**
     * Extras read from each incoming intent. The action under "broadcastAction" is also returned
     * unchanged, because the outgoing intent copies every incoming extra.
     */
    public static final String EXTRA_KEY_URL = "url";
    public static final String EXTRA_KEY_PARAMS = "params";
    public static final String EXTRA_KEY_REQUEST_ACTION = "broadcastAction";
    public static final String EXTRA_KEY_REQUEST_TYPE = "requestType";

    private static final String TAG = "HttpRequestService";
    /**
     * Action of the outgoing intent; receivers register for it.
     */
    public static final String BROADCAST_HTTP_RESPONSE = "BROADCAST_HTTP_RESPONSE";
    public static final String STATUS_CODE = "STATUS_CODE";
    /**
     * Preferences file that holds the counters, the in-progress flags and the stored responses;
     * receivers read responses from it.
     */
    public static final String PREFS_NAME = "HttpRequestServicePreferences";
    /**
     * Suffix appended to the request identifier to form the key of the stored body.
     */
    public static final String RESPONSE = "HTTP_RESPONSE";
    /**
     * Extra holding url plus params plus the current time in milliseconds.
     */
    public static final String REQUEST_IDENTIFIER = "REQUEST_IDENTIFIER";
    public static final String EXTRA_KEY_SUBAPP_CODE = "subappCode";
    /**
     * Key of delivered subapp code when deleting subapps
     */
    public static final String EXTRA_KEY_DELSUBAPP_CODE = "delsubappCode";
    /**
     * Key of delivered new subapp when updating subapps
     */
    public static final String Extra_KEY_NEWSUBAPP_CODE = "newsubappCode";

    /**
     * Request action values. Only the two login actions get cookie handling in onHandleIntent.
     */
    public static final String ACTION_TEST_LOGIN = "ACTION_TEST_LOGIN";
    public static final String ACTION_LOGINTO_SUBAPP = "ACTION_LOGINTO_SUBAPP";
    public static final String ACTION_REGISTER_CATEGORY = "ACTION_REGISTER_CATEGORY";
    public static final String ACTION_SEARCH_CATEGORIES = "ACTION_SEARCH_CATEGORIES";
    public static final String ACTION_SEARCH_SUBAPPS = "ACTION_SEARCH_SUBAPPS";
    public static final String ACTION_GET_REGISTERED_CATS_BY_CODE = "ACTION_GET_REGISTERED_CATS_BY_CODE";
    public static final String ACTION_REGISTER = "ACTION_REGISTER";
    public static final String ACTION_UNREGISTER = "ACTION_UNREGISTER";
    public static final String ACTION_GET_SUGGESTIONS = "ACTION_GET_SUGGESTIONS";
    public static final String ACTION_GET_NEWS = "ACTION_GET_NEWS";
    public static final String ACTION_GET_AGENDA = "ACTION_GET_AGENDA";
    public static final String ACTION_GET_MEDIA = "ACTION_GET_MEDIA";
    public static final String ACTION_GET_DOCUMENTS = "ACTION_GET_DOCUMENTS";
    public static final String ACTION_GET_WEBSITE_URL = "ACTION_GET_WEBSITE_URL";
    public static final String ACTION_GET_ALBUM_PHOTOS = "ACTION_GET_ALBUM_PHOTOS";
    public static final String ACTION_GET_ALBUMS = "ACTION_GET_ALBUMS";
    public static final String ACTION_CHECK_CODE = "ACTION_CHECK_CODE";
    public static final String ACTION_GET_FACEBOOK_URL = "ACTION_GET_FACEBOOK_URL";
    public static final String ACTION_GET_ACTIVITEITEN_URL = "ACTION_GET_ACTIVITEITEN_URL";
    public static final String ACTION_GET_TWEETS = "ACTION_GET_TWEETS";
    public static final String ACTION_GET_TWITTER_USERNAME = "ACTION_GET_TWITTER_USERNAME";
    public static final String ACTION_GET_TWITTER_USERNAME_URL = "ACTION_GET_TWITTER_USERNAME_URL";
    public static final String ACTION_GET_NEAR_ME = "ACTION_GET_NEAR_ME";
    public static final String ACTION_GET_CONTACT_DATA = "ACTION_GET_CONTACT_DATA";
    public static final String ACTION_GET_LATLON = "ACTION_GET_LATLON";
    public static final String ACTION_GET_PREGNANCYINFORMATION = "ACTION_GET_PREGNANCYINFORMATION";
    public static final String ACTION_GET_MENU_ITEMS = "ACTION_GET_MENU_ITEMS";
    public static final String ACTION_GET_SHOP_URL = "ACTION_GET_SHOP_URL";
    public static final String ACTION_ACTIVATE_PN = "ACTION_ACTIVATE_PN";
    public static final String ACTION_GET_IS_ACTIVATED_PUSH = "ACTION_GET_IS_ACTIVATED_PUSH";
    public static final String ACTION_GET_TWITTER_TIMELINE = "ACTION_GET_TWITTER_TIMELINE";
    public static final String ACTION_GET_PICTURE_TIMELINE = "ACTION_GET_PICTURE_TIMELINE";
    public static final String ACTION_POST_LOGIN = "ACTION_POST_LOGIN";
    public static final String ACTION_POST_PICTURE = "ACTION_POST_PICTURE";
    public static final String ACTION_GET_RESERVATION = "ACTION_GET_RESERVATION";
    public static final String ACTION_POST_RESERVATION = "ACTION_POST_RESERVATION";
    public static final String ACTION_GET_VOUCHER = "ACTION_GET_VOUCHER";
    public static final String ACTION_GET_SPOTLIGHT = "ACTION_GET_SPOTLIGHT";
    public static final String ACTION_GET_YOUTUBE_CHANNEL = "ACTION_GET_YOUTUBE_CHANNEL";
    public static final String ACTION_POST_POLL_ANSWER = "ACTION_POST_POLL_ANSWER";
    public static final String ACTION_GET_POLL = "ACTION_GET_POLL";
    public static final String ACTION_GET_VIDEOS = "ACTION_GET_VIDEOS";
    public static final String ACTION_GET_YOUTUBE_VIDEOS = "ACTION_GET_YOUTUBE_VIDEOS";
    public static final String ACTION_SEARCH_CITIES = "ACTION_SEARCH_CITIES";
    public static final String ACTION_GET_TIME_TABLE = "ACTION_GET_TIME_TABLE";
    public static final String ACTION_GET_ABOUT = "ACTION_GET_ABOUT";
    public static final String ACTION_GET_MESSAGES = "ACTION_GET_MESSAGES";
    public static final String ACTION_GET_MESSAGE_CATS = "ACTION_GET_MESSAGE_CATS";
    public static final String ACTION_GET_MESSAGE = "ACTION_GET_MESSAGE";
    public static final String ACTION_GET_MESSAGE_IDS = "ACTION_GET_MESSAGE_IDS";
    public static final String ACTION_GET_TEAMS = "ACTION_GET_TEAMS";
    public static final String ACTION_GET_TEAM_AGENDA = "ACTION_GET_TEAM_AGENDA";
    public static final String ACTION_GET_TEAMS_MATCH_LOCATION = "ACTION_GET_TEAMS_MATCH_LOCATION";
    public static final String ACTION_GET_TEAM_MATCH_DETAILS = "ACTION_GET_TEAM_MATCH_DETAILS";
    public static final String ACTION_GET_TEAM_INFO = "ACTION_GET_TEAM_INFO";
    public static final String ACTION_GET_PODCAST_CATEGORIES = "ACTION_GET_PODCAST_CATEGORIES";
    public static final String ACTION_GET_PODCAST_ITEMS = "ACTION_GET_PODCAST_ITEMS";
    public static final String ACTION_GET_SPONSORS = "ACTION_GET_SPONSORS";
    public static final String ACTION_GET_IMAGE_CATEGORIES = "ACTION_GET_IMAGE_CATEGORIES";
    public static final String ACTION_POST_SHARE_IMAGE = "ACTION_POST_SHARE_IMAGE";
    public static final String ACTION_GET_MAGAZINE = "ACTION_GET_MAGAZINE";
    public static final String ACTION_GET_FILE = "ACTION_GET_FILE";

    /**
     * A missing page id reads as 0, so requests without a page are all counted under "page0".
     */
    public static final String EXTRA_KEY_PAGE_ID = "pageId";

    /**
     * Any value other than 2 or 4, including 3 or a missing extra, is sent as a GET.
     */
    public static final int REQUEST_TYPE_GET = 1;
    public static final int REQUEST_TYPE_POST = 2;
    public static final int REQUEST_TYPE_PUT = 3;
    public static final int REQUEST_TYPE_POST_MPART = 4;

    /**
     * Opened lazily in both onStartCommand and onHandleIntent, whichever runs first.
     */
    private SharedPreferences mPrefs;

    /**
     * The system creates services through the no-argument constructor; the name labels the worker
     * thread.
     */
    public HttpRequestService() {
        super(TAG);
    }

    public HttpRequestService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String requestAction = intent.getStringExtra(EXTRA_KEY_REQUEST_ACTION);

        if (mPrefs == null) {
            mPrefs = getSharedPreferences(HttpRequestService.PREFS_NAME, MODE_PRIVATE);
        }

        // Counts the request before it is queued. Two ACTION_GET_NEWS intents for page 7 give
        // ACTION_GET_NEWS = 2 and page7 = 2. commit writes synchronously, so callers checking for
        // running requests see the count at once.
        mPrefs.edit().putInt(requestAction, mPrefs.getInt(requestAction, 0) + 1).putInt("page" + intent.getIntExtra(EXTRA_KEY_PAGE_ID, 0), mPrefs.getInt("page" + intent.getIntExtra(EXTRA_KEY_PAGE_ID, 0), 0) + 1).commit();

        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Tell the receiver what type of response it's getting
        String requestAction = intent.getStringExtra(EXTRA_KEY_REQUEST_ACTION);
        Log.i(TAG, "requestAction: " + requestAction);

        String url = intent.getStringExtra(EXTRA_KEY_URL);
        String params = intent.getStringExtra(EXTRA_KEY_PARAMS);

        // Key for duplicate detection and the base of the request identifier. A null params
        // becomes the text "null" here.
        String urlAndParams = url + params;

        // params are left out of the log, they may hold credentials
        Log.i(TAG, "url: " + url);

        int pageId = intent.getIntExtra(EXTRA_KEY_PAGE_ID, 0);

        if (mPrefs == null) {
            mPrefs = getSharedPreferences(HttpRequestService.PREFS_NAME, MODE_PRIVATE);
        }

        // The same request is already being handled
        if (mPrefs.getBoolean(urlAndParams, false)) {
            // Duplicate of a request still in progress: undo this intent's count (2 becomes 1) and
            // return without any broadcast. Only the first request's response is delivered.
            mPrefs.edit()
                    .putInt(requestAction, mPrefs.getInt(requestAction, 0) - 1)
                    .putInt("page" + pageId, mPrefs.getInt("page" + pageId, 0) - 1)
                    .commit();
            return;
        } else
            mPrefs.edit().putBoolean(urlAndParams, true).commit();

        // A missing type means GET.
        int requestType = intent.getIntExtra(EXTRA_KEY_REQUEST_TYPE, REQUEST_TYPE_GET);

        HttpRequest request;

        // These values are broadcast if the request throws; receivers treat 0 as no connection.
        int statusCode = 0;
        String response = "";

        try {
            String hKey = "";
            String hValue = "";
            // A Cookie header is attached only to the two login actions, and only when the
            // application already holds a cookie.
            if (requestAction.equals(ACTION_POST_LOGIN) || requestAction.equals(ACTION_TEST_LOGIN)) {
                RalnovioApplication ralnovioApp = (RalnovioApplication) this.getApplication();
                String c = ralnovioApp.getCookieHeader();
                if (c != null) {
                    hKey = "Cookie";
                    hValue = c;
                }
            }
            switch (requestType) {
                case REQUEST_TYPE_POST: {
                    // An empty key means no header is added.
                    if (hKey.equals("")) {
                        request = HttpRequest.post(url);
                    } else {
                        request = HttpRequest.post(url).header(hKey, hValue);
                    }
                    // For a plain POST the params string is sent as the raw request body.
                    request.send(params);
                    break;
                }

                case REQUEST_TYPE_POST_MPART: {
                    if (hKey.equals("")) {
                        request = HttpRequest.post(url);
                    } else {
                        request = HttpRequest.post(url).header(hKey, hValue);
                    }

                    // Split all params
                    String[] paramarray = params.split("&");
                    // Each "name=value" pair in params becomes one multipart part.
                    for (int i = 0; i < paramarray.length; i++) {
                        String[] field = paramarray[i].split("=");
                        // add every split to the post
                        boolean isPicture = false;

                        // A field counts as a picture if its name is exactly "picture" or
                        // "picture_" followed by an integer. "picture_2" qualifies; "picture_x"
                        // fails parseInt and "pictures" splits into one piece, so neither does.
                        if (field[0].length() >= 7) {
                            if (field[0].substring(0, 7).equals("picture")) {
                                if (field[0].length() == 7) {
                                    // picture
                                    isPicture = true;
                                } else {
                                    String[] parts = field[0].split("_");
                                    if (parts.length == 2 && parts[0].equals("picture")) {
                                        try {
                                            Integer.parseInt(parts[1]);
                                            isPicture = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // A picture value is a local file path, sent as a file part with a content
                        // type guessed from the file name, e.g. ".jpg" gives image/jpeg. A pair
                        // without '=', or with more than one, such as "a=b=c", is sent with an
                        // empty value.
                        if (field.length == 2) {
                            if (isPicture) {
                                File f = new File(field[1]);
                                request.part(field[0], field[1], URLConnection.guessContentTypeFromName(f.getName()), f);
                            } else {
                                request.part(field[0], field[1]);
                            }
                        } else {
                            request.part(field[0], "");
                        }
                    }
                    break;
                }
                case REQUEST_TYPE_GET:
                default: {
                    // GET appends params as a query string, so url plus "id=3" becomes url plus
                    // "?id=3".
                    if (params != null) {
                        url += "?" + params;
                    }
                    if (hKey.equals("")) {
                        request = HttpRequest.get(url);
                    } else {
                        request = HttpRequest.get(url).header(hKey, hValue);
                    }

                    break;
                }
            }
            // Reading the code carries out the request and blocks this worker thread; the body is
            // read afterwards.
            statusCode = request.code();

            response = request.body();

            // For login actions only, a Set-Cookie header containing PHPSESSID is kept in the
            // application. The stored value is the connection's Set-Cookie field.
            if ((requestAction.equals(ACTION_POST_LOGIN) || requestAction.equals(ACTION_TEST_LOGIN))
                    && request.header("Set-Cookie") != null
                    && request.header("Set-Cookie").contains("PHPSESSID")) {
                RalnovioApplication ralnovioApp = (RalnovioApplication) this.getApplication();
                ralnovioApp.setCookieHeader(request.getConnection().getHeaderField("Set-Cookie"));
            }

        } catch (HttpRequest.HttpRequestException e) {
            // Connection failures are reported as status 0 with an empty body.
            statusCode = 0;
            response = "";
            e.printStackTrace();
        }

        Log.i(TAG, "response: " + response);
        Log.i(TAG, "statusCode: " + statusCode);

        Intent broadcastIntent = new Intent(BROADCAST_HTTP_RESPONSE);

        // Copying the incoming extras lets receivers see the action, the sub-app code and the page
        // id.
        broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(STATUS_CODE, statusCode);
        // The time suffix makes the identifier differ between repeats of the same request made at
        // different times, so later responses do not overwrite earlier ones.
        broadcastIntent.putExtra(REQUEST_IDENTIFIER, urlAndParams + System.currentTimeMillis());

        SharedPreferences.Editor edit = mPrefs.edit();

        // The response is stored under the request identifier; receivers read it from there
        edit.putString(broadcastIntent.getStringExtra(REQUEST_IDENTIFIER) + RESPONSE, response);

        // Clears the in-progress flag so the same request can run again.
        edit.remove(urlAndParams);

        // Lowers the counters and removes a key once it would reach 0: 2 becomes 1, and 1 is
        // removed, so finished actions and pages leave no entry.
        if (mPrefs.getInt(requestAction, 0) <= 1) {
            edit.remove(requestAction);
        } else {
            edit.putInt(requestAction, mPrefs.getInt(requestAction, 0) - 1);
        }
        if (mPrefs.getInt("page" + pageId, 0) <= 1) {
            edit.remove("page" + pageId);
        } else {
            edit.putInt("page" + pageId, mPrefs.getInt("page" + pageId, 0) - 1);
        }
        // A single synchronous commit stores the response and counters before the hand-off, so the
        // body is already readable when receivers look it up.
        edit.commit();

        // Delivery to receivers is left to the helper.
        HttpRequestServiceHelper.handleResponse((RalnovioApplication) this.getApplication(), broadcastIntent);
    }
}
