/*
 * Drives the app-selection screens under Robolectric with the portal that Run.portal() starts, and
 * checks each route by the activity it starts and by the code left in the "Prefs" preferences. The
 * helpers are used in a fixed order: select() starts AppSelectActivity; type(), choose() or tab()
 * change the screen and give it time; started() and opensStartOf() then read the next started
 * activity and code() reads the stored code. Tests with a qualifier run in a configuration
 * variant, and in three of them the launcher opens Search, ExtendedSearch or Login instead. The
 * last group checks rules and error paths: the three-character minimum, empty results, an unknown
 * code and a wrong admin password.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovio.http.HttpRequestServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fresh.mavie.R;

/** Finding an app and the other start screens. */
@RunWith(RobolectricTestRunner.class)
public class AppSelectionTest {

	/**
	 * The portal is started before the activity, so the requests AppSelectActivity sends while it
	 * starts can be answered; each caller gets a newly started activity.
	 */
	private static AppSelectActivity select() {
		Run.portal();
		// The explicit intent names the class itself, so Run.start builds exactly that activity.
		AppSelectActivity select = Run.start(AppSelectActivity.class, new Intent(Run.app(), AppSelectActivity.class));
		// a frame lays out what the answers filled in
		Run.pass(50);
		return select;
	}

	/** Taps a tab; the pager scrolls to its page as the screen draws. */
	private static void tab(AppSelectActivity select, int position) {
		// The tab is found through the action bar's own tab list, and the click goes to the text
		// shown on that tab.
		Run.click(select, select.getSupportActionBar().getTabAt(position).getText().toString());
		// The decor view is drawn into an off-screen bitmap of its own size; the drawing is what
		// lets the pager move, as the method's comment says.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen(select).getWidth(), screen(select).getHeight(), Bitmap.Config.ARGB_8888));
		// Thirty rounds of 30 ms, 900 ms in all, give the pager's scroll time to reach the tapped
		// page.
		for (int i = 0; i < 30; i++) {
			Run.pass(30);
			screen(select).draw(canvas);
		}
	}

	/** The activity the app starts next, checked to be of the given class. */
	private static Intent started(Class<? extends Activity> cls) {
		// Waits until any activity has been started; peekNextStartedActivity leaves the intent
		// queued, so opensStartOf can still take it with Run.next().
		Run.waitFor(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		Intent i = shadowOf(Run.app()).peekNextStartedActivity();
		// Only the component's class name is compared, because the started intent carries the
		// component and not a class object.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The app the user is logged into now, after a tap opened its Start screen. */
	private static String opensStartOf() {
		// Checks the intent first and then that Run.next() really builds a Start from it; the code
		// is read only once Start is running.
		started(Start.class);
		assertTrue(Run.next() instanceof Start);
		return code();
	}

	private static String code() {
		// Default "NoCode" when nothing is stored; favoritesTabShowsLoggedInAppsAndLogsInOnTap
		// writes the same value to clear the code before its second login.
		return Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");
	}

	private static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * The text is set directly, without key events; Run.settle() lets the work the change started
	 * finish before the frame.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		Run.settle();
		// a frame lays out what the answer filled in
		Run.pass(50);
	}

	/** Picks an item of a spinner; the screen searches again. */
	private static void choose(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Two 50 ms passes rather than one, so both the new search after the selection and the
		// layout of its results get time.
		Run.pass(50);
		Run.pass(50);
	}

	private static View dialog() {
		// The latest dialog's decor view, for finding texts inside it; a test that calls this
		// before any dialog was shown gets a NullPointerException.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	// ---- jobs ----

	@Test
	public void searchInTheAppSelectionAndTapAResultOpensThatApp() {
		AppSelectActivity select = select();
		type(select, R.id.search, "overijssel");
		// Each title is the assertion message, so a failure names the app that was not found.
		for (String title : new String[] { "Ichthus Zwolle", "De Haven", "Het Kompas" }) {
			assertNotNull(title, Run.find(screen(select), title));
		}
		Run.click(select, "De Haven");
		// The tapped row's app is logged into, so the stored code becomes "haven".
		assertEquals("haven", opensStartOf());
	}

	@Test
	@Config(qualifiers = "+b+qad")
	public void withoutAHomeScreenTheLauncherOpensSearchWhichOpensMain() {
		// No code is stored, and in this variant the launcher screen is Search.
		Search search = Run.home(null);
		type(search, R.id.search, "kerk");
		// The term does not match every app: the "haven" app has no row here.
		assertNull(Run.find(screen(search), "De Haven"));
		Run.click(search, "Ichthus Zwolle");
		// In this variant the tap leads to Main, not Start, and the code is stored by then.
		started(Main.class);
		assertEquals("ichthus", code());
		Main main = Run.next();
		// Waits until Main's tab widget shows a tab title, after it has loaded the app it logged
		// into.
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabs), "Nieuws") != null);
	}

	@Test
	@Config(qualifiers = "+b+qae")
	public void theLauncherOpensExtendedSearchWhichFindsAppsAndOpensMain() {
		ExtendedSearch search = Run.home(null);
		// The trailing space is typed as well; the extended search still finds the "haven" app.
		type(search, R.id.search, "jachthaven kampen ");
		Run.click(search, "De Haven");
		started(Main.class);
		assertEquals("haven", code());
	}

	@Test
	public void aReplacedAppAsksFirstThenOpens() {
		AppSelectActivity select = select();
		type(select, R.id.search, "school");
		// No on one replaced app, then Yes on another: the one tapped last opens
		Run.click(select, "De Regenboog");
		// No on the first question leaves that app closed and starts nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Run.settle();
		Run.click(select, "Het Kompas");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(select.getString(R.string.search_app_not_available_title), shadowOf(ask).getTitle());
		// While the second question is open no activity has started yet.
		assertNull(shadowOf(Run.app()).peekNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		assertEquals("kompas", opensStartOf());
	}

	@Test
	@Config(qualifiers = "+b+qaf")
	public void theLauncherOpensLoginWhichChecksATypedCodeAndOpensTheApp() {
		Login login = Run.home(null);
		// In the login variant typing alone checks nothing: the search button sends the typed
		// code, and the matching app then appears as a row.
		type(login, R.id.search, "ichthus2024");
		login.findViewById(R.id.btn_search).performClick();
		Run.settle();
		Run.click(login, "Ichthus Zwolle");
		started(Main.class);
		assertEquals("ichthus", code());
	}

	@Test
	@Config(qualifiers = "b+qac")
	public void codeCheckInTheAppSelectionOfALoginBuild() {
		AppSelectActivity select = select();
		type(select, R.id.search, "ichthus2024");
		select.findViewById(R.id.btn_search).performClick();
		Run.pass(50);
		Run.click(select, "Ichthus Zwolle");
		assertEquals("ichthus", opensStartOf());
	}

	@Test
	@Config(qualifiers = "b+qaa")
	public void letsGoFindsAppsAroundTheChosenCityWithinTheRadiusPaidOrFree() {
		AppSelectActivity select = select();
		AutoCompleteTextView city = (AutoCompleteTextView) select.findViewById(R.id.searchAutoComplete);
		type(select, R.id.searchAutoComplete, "Zwol");
		// the field filters the cities the portal gave on its own thread
		Run.waitFor(() -> city.getAdapter().getCount() > 0);
		city.showDropDown();
		Run.pass(50);
		// the user taps the city in the field's dropdown
		ListView cities = shadowOf(Run.app()).getLatestListPopupWindow().getListView();
		View row = Run.find(cities, "Zwolle");
		// The row's position is taken from the list itself, so the click reports the same position
		// a finger would.
		cities.performItemClick(row, cities.getPositionForView(row), 0);
		Run.settle();
		Run.pass(50);
		// Picking the city writes its full name into the field.
		assertEquals("Zwolle", city.getText().toString());
		// 50 km, preselected: all three
		assertNotNull(Run.find(screen(select), "Het Kompas"));
		// Radius position 2 leaves out the "kompas" app but keeps the "ichthus" one.
		choose(select, R.id.radius_spinner, 2);
		assertNull(Run.find(screen(select), "Het Kompas"));
		assertNotNull(Run.find(screen(select), "Ichthus Zwolle"));
		// Position 2 of the paid/free spinner then drops the "ichthus" app too, so the "haven" app
		// stays to be tapped.
		choose(select, R.id.paidfree_spinner, 2);
		assertNull(Run.find(screen(select), "Ichthus Zwolle"));
		Run.click(select, "De Haven");
		assertEquals("haven", opensStartOf());
	}

	@Test
	@Config(qualifiers = "b+qab")
	public void hotspotSearchFindsAppsAndOpensOne() {
		AppSelectActivity select = select();
		type(select, R.id.searchAutoComplete, "jachthaven");
		// The hotspot term matches only some apps: the "ichthus" app is not listed.
		assertNull(Run.find(screen(select), "Ichthus Zwolle"));
		Run.click(select, "De Haven");
		assertEquals("haven", opensStartOf());
	}

	@Test
	public void categoriesLeadToSubCategoriesThenAppsThenStart() {
		AppSelectActivity select = select();
		// The categories show on the first screen without any input.
		assertNotNull(Run.find(screen(select), "Scholen"));
		// A category tap starts a SearchCategoryActivity titled with the category's name.
		Run.click(select, "Kerken");
		SearchCategoryActivity kerken = Run.next();
		Run.pass(50);
		assertEquals("Kerken", kerken.getSupportActionBar().getTitle());
		assertNotNull(Run.find(screen(kerken), "Kerken in Kampen"));
		// A subcategory starts another SearchCategoryActivity, which lists the apps.
		Run.click(kerken, "Kerken in Zwolle");
		SearchCategoryActivity zwolle = Run.next();
		Run.pass(50);
		Run.click(zwolle, "Ichthus Zwolle");
		assertEquals("ichthus", opensStartOf());
	}

	@Test
	public void nearMeListsTheNearestAppFirstAndOpensIt() {
		Run.portal();
		// Permission and an enabled GPS provider are set before the activity starts, so the "near
		// me" tab can read a location as soon as it opens.
		shadowOf(Run.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) Run.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location kampen = new Location(LocationManager.GPS_PROVIDER);
		kampen.setLatitude(52.556);
		kampen.setLongitude(5.915);
		// The simulated fix lies in Kampen; the expected order below is by distance from it.
		shadowOf(lm).simulateLocation(kampen);

		AppSelectActivity select = select();
		tab(select, 1);
		// from Kampen: De Haven (Kampen), Ichthus Zwolle (13 km), Het Kompas (Deventer, 36 km)
		View row = Run.find(screen(select), "Ichthus Zwolle");
		// Climbs from the title view to the row whose parent is the ListView, so the list is found
		// without knowing its id.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		String[] expected = { "De Haven", "Ichthus Zwolle", "Het Kompas" };
		// getChildAt counts the rows shown from the top, so the three titles are checked in
		// display order.
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		Run.click(select, "De Haven");
		assertEquals("haven", opensStartOf());
	}

	@Test
	public void nearMeWithTheGpsOffAsksToTurnItOn() {
		LocationManager lm = (LocationManager) Run.app().getSystemService(Context.LOCATION_SERVICE);
		// The provider is switched off before the activity starts; select() starts the portal
		// itself.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppSelectActivity select = select();
		tab(select, 1);
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS not available", shadowOf(gps).getTitle());
		// The positive button of the GPS question starts the system's location settings.
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		// getNextStartedActivity takes the intent off the queue, unlike peekNextStartedActivity.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Run.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void suggestionsTabListsThePortalsSuggestionsAndOpensOne() {
		AppSelectActivity select = select();
		// Tab 2 lists the portal's suggestions.
		tab(select, 2);
		assertNotNull(Run.find(screen(select), "Het Kompas"));
		Run.click(select, "De Haven");
		assertEquals("haven", opensStartOf());
	}

	@Test
	public void deepLinkLogsIntoItsCode() {
		Run.portal();
		// The code "haven" is the path of the deep link.
		Run.start(ParseDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mijnclub://logincode/haven")));
		// The link activity hands on to AppSelectActivity, which Run.next() has to build before
		// Start can follow.
		started(AppSelectActivity.class);
		Run.next();
		assertEquals("haven", opensStartOf());
	}

	@Test
	public void favoritesTabShowsLoggedInAppsAndLogsInOnTap() {
		Run.portal();
		// The "logincode" extra logs in without a tap; that login puts the app on the favourites
		// tab.
		Run.start(AppSelectActivity.class, new Intent(Run.app(), AppSelectActivity.class).putExtra("logincode", "ichthus"));
		opensStartOf();
		// The stored code is reset, so the final check sees the code written by the favourite's
		// tap and not the one left by the first login.
		Run.app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", "NoCode").commit();
		// Back returns to the same AppSelectActivity that started Start.
		AppSelectActivity select = (AppSelectActivity) Run.back();
		tab(select, 3);
		TextView name = (TextView) Run.find(screen(select), "Ichthus Zwolle");
		// The logo sits in the same row as the name; a drawable shows the favourite's logo has
		// been loaded.
		ImageView logo = (ImageView) ((View) name.getParent()).findViewById(R.id.logo);
		assertNotNull(logo.getDrawable());
		Run.click(select, "Ichthus Zwolle");
		assertEquals("ichthus", opensStartOf());
	}

	@Test
	public void adminShowsTheAppTestsTheLoginAndBackLogsOut() {
		Run.home("ichthus");
		RalnovioApplication app = (RalnovioApplication) Run.app();
		// Run.settle() lets the answer to the admin login arrive before the cookie is checked.
		HttpRequestServiceHelper.adminLogin(app, "ichthus", 100, "beheer", "vis-2024");
		Run.settle();
		// The session cookie in the application's header is the sign the login succeeded.
		assertTrue(app.getCookieHeader().contains("PHPSESSID"));

		Admin admin = Run.start(Admin.class, new Intent(app, Admin.class));
		assertNotNull(((ImageView) admin.findViewById(R.id.logo)).getDrawable());
		boolean tested = false;
		// Admin tests the login while it starts; one broadcast with action ACTION_TEST_LOGIN and
		// status 200 must be among all those sent.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			tested |= "ACTION_TEST_LOGIN".equals(b.getStringExtra("broadcastAction")) && b.getIntExtra("STATUS_CODE", 0) == 200;
		}
		assertTrue(tested);

		// The back control logs out: the cookie header is cleared, a toast says so and Admin
		// finishes.
		admin.findViewById(R.id.backcontainer).performClick();
		assertNull(app.getCookieHeader());
		assertEquals(app.getString(R.string.admin_logged_out), ShadowToast.getTextOfLatestToast());
		assertTrue(admin.isFinishing());
	}

	@Test
	public void settingsAboutAndPreferencesShowTheirContent() {
		Settings settings = Run.start(Settings.class, new Intent(Run.app(), Settings.class));
		// No code is logged into in this test, and the logout row is gone.
		assertEquals(View.GONE, settings.findViewById(R.id.logout).getVisibility());
		settings.findViewById(R.id.about).performClick();
		About about = Run.next();
		assertTrue(((TextView) about.findViewById(R.id.abouttext)).getText().toString().contains("info@example.com"));

		Preferences preferences = Run.start(Preferences.class, new Intent(Run.app(), Preferences.class));
		Run.pass(50);
		assertNotNull(Run.find(screen(preferences), preferences.getString(R.string.preferences_notifications)));
	}

	@Test
	public void latestMessagePopupShowsTheAppsNewestMessage() {
		Run.portal();
		Run.start(AlertDialogActivity.class, new Intent(Run.app(), AlertDialogActivity.class).putExtra("code", "ichthus").putExtra("apptitle", "Ichthus Zwolle"));
		// The dialog fills in once the portal's answer arrives, so the test waits for the message
		// title.
		Run.waitFor(() -> Run.find(dialog(), "Gemeenteavond") != null);
		assertNotNull(Run.find(dialog(), "Dinsdag is de gemeenteavond in de kerkzaal."));
		assertNotNull(Run.find(dialog(), "Ichthus Zwolle"));
	}

	// ---- rules and error paths ----

	@Test
	public void fewerThanThreeCharactersSendNoSearch() {
		AppSelectActivity select = select();
		// With the spaces the text has four characters, but only two once trimmed; the hint shows
		// and no search broadcast is sent, so the minimum of three counts the trimmed text.
		type(select, R.id.search, " ov ");
		assertNotNull(Run.find(screen(select), select.getString(R.string.leftmenu_search_min_characters)));
		assertTrue(shadowOf(Run.app()).getBroadcastIntents().stream().noneMatch(b -> "ACTION_SEARCH_SUBAPPS".equals(b.getStringExtra("broadcastAction"))));
	}

	@Test
	public void searchWithoutMatchesSaysSo() {
		AppSelectActivity select = select();
		// A term no app matches shows the no-results text instead of an empty list.
		type(select, R.id.search, "voetbal");
		assertNotNull(Run.find(screen(select), select.getString(R.string.leftmenu_search_no_results)));
	}

	@Test
	public void codeThePortalDoesNotKnowGivesAToastAndStays() {
		Run.portal();
		Run.start(AppSelectActivity.class, new Intent(Run.app(), AppSelectActivity.class).putExtra("logincode", "onbekend"));
		// An unknown "logincode" ends with a toast, and no activity is started.
		assertEquals(Run.app().getString(R.string.app_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Run.app()).peekNextStartedActivity());
	}

	@Test
	public void aCategoryOfTypeAppLogsInAtOnce() {
		AppSelectActivity select = select();
		// This category holds an app directly, so its row logs in instead of opening
		// subcategories.
		Run.click(select, "Recreatie");
		SearchCategoryActivity recreatie = Run.next();
		Run.pass(50);
		Run.click(recreatie, "Jachthaven De Haven");
		assertEquals("haven", opensStartOf());
	}

	@Test
	public void wrongAdminPasswordIsRefused() {
		Run.portal();
		RalnovioApplication app = (RalnovioApplication) Run.app();
		// A wrong password leaves the application without a cookie header.
		HttpRequestServiceHelper.adminLogin(app, "ichthus", 100, "beheer", "fout");
		Run.settle();
		assertNull(app.getCookieHeader());
	}
}
