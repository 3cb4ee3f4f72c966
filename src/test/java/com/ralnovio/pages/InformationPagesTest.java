/*
 * Opens the information and form pages from Start and checks what each shows and sends. Each test
 * starts with the portal reset by setUp, opens its page through open(), which goes through
 * Run.home with the code "ichthus", taps the page's title and starts the activity the tap asked
 * for. Checks go by visible text through Run.find, by Robolectric shadows (the WebView's last URL,
 * the latest toast, started activity intents) and, for the forms, by reading the portal's own JSON
 * back over HTTP. The counting tests expect zero before they send anything, so they depend on the
 * reset before each test.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.ralnovio.Run;
import com.ralnovio.SearchCategoryActivity;
import com.ralnovio.Start;

import fresh.mavie.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/**
 * The information and form pages of the Ichthus app, each opened by tapping its icon on Start.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationPagesTest {

	@Before
	public void setUp() {
		Run.portal();
		// Run.portal comes first so there is a running portal to reset.
		Portal.reset();
	}

	/** Start, then the page whose icon is tapped there. */
	private static Activity open(String title) {
		Activity start = Run.home("ichthus");
		Run.click(start, title);
		// Starts the page activity the tap on Start asked for; it fails when the tap started none.
		Activity page = Run.next();
		// the page's answer reaches it as time passes
		Run.pass(20);
		return page;
	}

	private static void shows(Activity a, String text) {
		// The failure message names the text that was not found.
		assertNotNull("shows " + text, Run.find(a.getWindow().getDecorView(), text));
	}

	/** What the portal answers a page's GET, as any client of it would read it. */
	private static JSONObject portal(String endpoint, int pageId) throws Exception {
		// Built as the page's GET: endpoint, then v=1, the code and the page id; "reservation"
		// with 306 gives .../reservation?v=1&code=ichthus&pageid=306. The whole body is read as
		// UTF-8 JSON, and the stream is closed either way.
		try (InputStream in = new URL("https://portal.example/appportal/example/" + endpoint + "?v=1&code=ichthus&pageid=" + pageId).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void webPagesLoadTheUrlThePortalGives() {
		String[][] pages = { { "Website", "website" }, { "Facebook", "facebook" }, { "Activiteiten", "activiteiten" }, { "Winkel", "winkel" } };
		// Each round goes through home again, so each page opens on a fresh Start on top of Run's
		// activity stack.
		for (String[] page : pages) {
			WebView web = open(page[0]).findViewById(R.id.webview);
			assertEquals("https://portal.example/files/ichthus/" + page[1] + ".html", shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void voucherShowsItsContent() {
		Activity page = open("Voucher");
		shows(page, "Koffie cadeau");
		shows(page, "Eén gratis kop koffie na de dienst.");
		shows(page, "Geldig tot en met 31 december.");
	}

	@Test
	public void reservationIsSentAndKept() throws Exception {
		Activity page = open("Plaats reserveren");
		shows(page, "Reserveer een plek voor de kerstnachtdienst.");
		((EditText) page.findViewById(R.id.phone)).setText("06 1234 5678");
		((EditText) page.findViewById(R.id.email)).setText("jan@example.nl");
		((ScrollView) page.findViewById(R.id.options)).fullScroll(View.FOCUS_DOWN);
		// The options were scrolled to the bottom just above, so the button lies under the point
		// the tap hits.
		Run.click(page, "Reserveren");
		shows(page, "Bedankt! Je reservering is verstuurd.");
		// Exactly one reservation reached page 306.
		assertEquals(1, portal("reservation", 306).getInt("reservations"));
	}

	@Test
	public void reservationWithoutPhoneIsNotSent() throws Exception {
		Activity page = open("Plaats reserveren");
		((EditText) page.findViewById(R.id.email)).setText("jan@example.nl");
		((ScrollView) page.findViewById(R.id.options)).fullScroll(View.FOCUS_DOWN);
		Run.click(page, "Reserveren");
		// Without a phone number the form shows a toast and an error on the phone field, and the
		// portal's count stays 0.
		assertEquals("Het formulier is niet volledig ingevuld.", ShadowToast.getTextOfLatestToast());
		assertEquals("Vul je telefoonnummer in.", String.valueOf(((EditText) page.findViewById(R.id.phone)).getError()));
		assertEquals(0, portal("reservation", 306).getInt("reservations"));
	}

	@Test
	public void pollAnswerIsCountedThenTheAnsweredViewShows() throws Exception {
		Activity page = open("Poll");
		shows(page, "Welke dienst bezoek je het liefst?");
		Run.click(page, "Avonddienst");
		Run.click(page, "Versturen");
		shows(page, "Bedankt, je antwoord is verstuurd.");
		// After tapping Avonddienst, the second entry of the results counts one answer.
		assertEquals(1, portal("poll", 307).getJSONArray("results").getJSONObject(1).getInt("count"));
		// Back closes the poll; opening it again from a new Start shows the answered view, so the
		// answer is remembered.
		Run.back();
		shows(open("Poll"), "Je hebt deze poll al beantwoord. Bedankt!");
	}

	@Test
	public void menuShowsCategoriesThenItemsWithPrices() {
		Activity page = open("Menukaart");
		shows(page, "Gebak");
		// Tapping a category replaces the category list with its items, each with a description
		// and a price.
		Run.click(page, "Dranken");
		shows(page, "Koffie");
		shows(page, "Vers gezet");
		shows(page, "€ 1,50");
	}

	@Test
	public void timetableOpensTheChosenTimetable() {
		Activity page = open("Roosters");
		shows(page, "Doordeweeks");
		Run.click(page, "Zondag");
		WebView web = page.findViewById(R.id.webview);
		// The chosen timetable's file is what the WebView loads.
		assertEquals("https://portal.example/files/ichthus/rooster-zondag.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aboutShowsTitleTextImageAndItems() {
		Activity page = open("Over ons");
		shows(page, "Over Ichthus");
		shows(page, "Ichthus is een gemeente in het hart van Zwolle.");
		shows(page, "Kerkdiensten");
		shows(page, "Clubs voor alle leeftijden.");
		ImageView image = page.findViewById(R.id.image);
		// The image loads on another thread, so this waits in real time.
		Run.waitFor(() -> image.getDrawable() != null);
		// after the refresh button each of the two items still shows once
		shadowOf(page).clickMenuItem(R.id.action_refresh);
		// Runs the refresh that the menu tap started and delivers its answer.
		Run.settle();
		// Still two children, so refreshing replaces the items instead of adding them again.
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.itemcontainer)).getChildCount());
	}

	@Test
	public void searchShowsCategoriesAndFindsAnAppThatOpensOnStart() {
		Activity page = open("Apps zoeken");
		shows(page, "Scholen");
		Run.click(page, "Kerken");
		SearchCategoryActivity kerken = Run.next();
		// Lets 50 ms pass for the category page's answer.
		Run.pass(50);
		shows(kerken, "Kerken in Zwolle");
		// Back finishes the category page and returns the search page beneath it.
		page = Run.back();
		((EditText) page.findViewById(R.id.search)).setText("jachthaven");
		Run.pass(50);
		// After the typed query has had 50 ms, an app that does not match is no longer listed.
		assertNull(Run.find(page.getWindow().getDecorView(), "Ichthus Zwolle"));
		Run.click(page, "De Haven");
		assertTrue(Run.next() instanceof Start);
		// Choosing an app opens Start and stores that app's code as the one used from now on.
		assertEquals("haven", Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null));
	}

	@Test
	public void contactItemsCallAndMailAndTheGeocodedMarkerRoutes() {
		Activity page = open("Contact");
		shows(page, "Kerkelijk bureau");
		shows(page, "Bankrekening NL00 BANK 0123 4567 89");
		Run.click(page, "038 123 4567");
		// getNextStartedActivity also takes the intent off the queue, so the next check sees the
		// mail intent.
		assertEquals("tel", shadowOf(Run.app()).getNextStartedActivity().getData().getScheme());
		Run.click(page, "info@ichthus.example");
		assertEquals("mailto:info@ichthus.example", shadowOf(Run.app()).getNextStartedActivity().getDataString());
		// the geocoded marker drops in once the map has zoomed in; a tap on it asks for a route
		Run.pass(8000);
		MapView map = page.findViewById(R.id.map);
		// The projection gives the marker's pixel inside the map; adding the map's offset in the
		// window gives the point to touch.
		Point marker = map.getMap().getProjection().toScreenLocation(new LatLng(52.5079, 6.1013));
		int[] at = new int[2];
		map.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// No view stands for the marker, so down and up are dispatched by hand at that point
		// instead of through Run.click.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + marker.x, at[1] + marker.y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, at[0] + marker.x, at[1] + marker.y, 0));
		// The route intent's data holds "ll=" followed by latitude and longitude;
		// "…ll=52.5079,6.1013" splits into "52.5079" and "6.1013".
		String[] route = shadowOf(Run.app()).getNextStartedActivity().getDataString().split("ll=")[1].split(",");
		assertEquals(52.5079, Double.parseDouble(route[0]), 1e-4);
		assertEquals(6.1013, Double.parseDouble(route[1]), 1e-4);
	}

	@Test
	public void documentsListByCategoryAndOneIsDownloaded() {
		Activity page = open("Documenten");
		shows(page, "Jaarverslagen");
		Run.click(page, "Nieuwsbrieven");
		Run.click(page, "Nieuwsbrief december");
		DownloadManager downloads = (DownloadManager) Run.app().getSystemService(Context.DOWNLOAD_SERVICE);
		// An empty query matches every download; the first row must be the tapped document.
		Cursor download = downloads.query(new DownloadManager.Query());
		assertTrue(download.moveToFirst());
		assertEquals("https://portal.example/files/ichthus/nieuwsbrief-december.pdf", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
	}

	@Test
	public void webPageWithoutUrlSaysSo() {
		Activity page = open("Nieuwe website");
		shows(page, "Voor deze pagina is geen webadres ingesteld.");
		// With no address the WebView is gone and only the message shows.
		assertEquals(View.GONE, page.findViewById(R.id.webview).getVisibility());
	}

	@Test
	public void pollWithoutAChoiceSendsNothing() throws Exception {
		Activity page = open("Poll");
		Run.click(page, "Versturen");
		// The options still show, so sending without a choice leaves the form open.
		shows(page, "Ochtenddienst");
		JSONArray results = portal("poll", 307).getJSONArray("results");
		// No result was counted.
		for (int i = 0; i < results.length(); i++) {
			assertEquals(0, results.getJSONObject(i).getInt("count"));
		}
	}
}
