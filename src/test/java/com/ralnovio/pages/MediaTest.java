/*
 * Drives the media, album, magazine, spotlight, picture timeline and image share screens end to
 * end, starting each from the dashboard of the "ichthus" app and checking what the served content
 * shows. Two helpers recur throughout. `shown` picks the on-screen page out of a pager, and
 * `showsColour` waits until a decoded bitmap has a given pixel colour, which shows that the served
 * picture arrived. Tests that count or send pictures call `Portal.reset` first. `shareTwoPhotos`
 * builds the share screen with two real JPEG files and a favourite app, which both share tests
 * reuse.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.ralnovio.ImageShare;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.Run;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/** The media, album, magazine and picture pages and image sharing. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * Opens the dashboard of the "ichthus" app, taps the tile with that title and returns the
	 * activity that tap started.
	 */
	private static Activity page(String title) {
		Activity start = Run.home("ichthus");
		Run.click(start, title);
		return Run.next();
	}

	/** The shown pager page's view of that id (the pager keeps its neighbours laid out too). */
	private static View shown(Activity page, int id) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) page.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A ViewPager scrolls its whole content, so the child whose left edge equals the
			// current scroll offset is the one filling the screen. Its neighbours are laid out one
			// page width to either side.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i).findViewById(id);
			}
		}
		// This is reached when no child lines up with the scroll offset, for instance while a page
		// change is still animating.
		throw new AssertionError("no page shown");
	}

	@Test
	public void mediaGridOpensThePagerAnImageZoomsAVideoPlays() {
		Activity page = page("Foto's");
		GridView grid = (GridView) page.findViewById(R.id.mlist);
		// The grid holds three media items once the feed has loaded. Child 1 is a video and child
		// 0 is an image, as the overlay checks below show.
		Run.waitFor(() -> grid.getChildCount() == 3);
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.ivVideoOverlay).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.ivVideoOverlay).getVisibility());

		// The pager opens inside the same activity, so no `Run.next` is needed and `shown` looks
		// it up on `page`.
		Run.click(grid.getChildAt(0));
		assertEquals("Doopdienst", ((TextView) shown(page, R.id.title)).getText().toString());
		Run.click(shown(page, R.id.image));
		// Tapping the image starts a separate zoom screen.
		Activity zoom = Run.next();
		ImageViewTouch image = (ImageViewTouch) zoom.findViewById(R.id.image);
		// The matrix is only meaningful once the 96-pixel-wide served image has replaced any
		// placeholder, so the scale read next belongs to the real picture.
		Run.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 96);
		float[] before = new float[9];
		image.getImageMatrix().getValues(before);
		// a double tap zooms in
		long now = SystemClock.uptimeMillis();
		// Two down/up pairs at the same point, 100 ms apart, each lift 50 ms after its press. This
		// makes the gesture detector see a double tap rather than two single taps.
		for (int i = 0; i < 2; i++) {
			image.dispatchTouchEvent(MotionEvent.obtain(now + i * 100, now + i * 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(now + i * 100, now + i * 100 + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		float[] after = new float[9];
		image.getImageMatrix().getValues(after);
		// The double tap must exactly double the horizontal scale. For example, a fitted scale of
		// 5 becomes 10, within 0.01.
		assertEquals(2 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01f);
		Run.back();

		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) page.findViewById(R.id.viewpager);
		// With smoothScroll false the pager jumps straight to item 1. After one settle its scroll
		// offset matches that page's left edge and `shown` can find it.
		pager.setCurrentItem(1, false);
		Run.settle();
		assertEquals("Preek van zondag", ((TextView) shown(page, R.id.title)).getText().toString());
		Run.click(shown(page, R.id.image));
		Activity player = Run.next();
		// Item 1 is the video, so tapping its image starts the YouTube player instead of the zoom
		// screen, with the video's address as intent data.
		assertTrue(player instanceof OpenYouTubePlayerActivity);
		assertEquals("ytv://ichthus0612", player.getIntent().getDataString());
	}

	/** The grid shown. */
	private static GridView grid(View v) {
		// `isShown` is false if this view or any ancestor is not visible, so hidden grids left in
		// the hierarchy are skipped.
		if (v instanceof GridView && v.isShown()) {
			return (GridView) v;
		}
		// Depth-first search through the children, returning the first visible grid found. It
		// yields null when the tree has none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView found = grid(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens the album, taps the last photo of its grid and returns the album pager it opens. */
	private static Activity lastPhoto(Activity page, String album, int photos) {
		Run.click(page, album);
		// The grid is searched afresh each poll because the album's grid appears only after the
		// tap and its photos load asynchronously.
		Run.waitFor(() -> grid(page.getWindow().getDecorView()) != null && grid(page.getWindow().getDecorView()).getChildCount() == photos);
		GridView grid = grid(page.getWindow().getDecorView());
		// The last photo is at index photos - 1. With 3 photos that is child 2, and the pager's
		// counter must read "3 / 3".
		Run.click(grid.getChildAt(photos - 1));
		Activity pager = Run.next();
		assertNotNull(Run.find(pager.getWindow().getDecorView(), photos + " / " + photos));
		return pager;
	}

	/** Waits until the image shows the solid colour of the served picture. */
	private static void showsColour(ImageView image, int colour) {
		// Only pixel (5,5) is sampled. The served pictures are solid colours, so any pixel
		// identifies which picture was decoded.
		Run.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5) == colour);
	}

	@Test
	public void albumsOfEachSourceShowTheirPhotosAndOpenThePager() {
		// no images shared into the portal's own album yet
		Run.portal();
		// Clears what earlier tests shared, so the photo counts below are those the portal serves
		// by itself.
		Portal.reset();
		Activity page = page("Albums");
		View root = page.getWindow().getDecorView();
		Run.waitFor(() -> Run.find(root, "Orgelconcert") != null);
		// Kerstmarkt has 3 photos, Orgelconcert 2 and Gemeentekamp 2026 2. Each album's last photo
		// must show its own colour.
		showsColour((ImageView) shown(lastPhoto(page, "Kerstmarkt", 3), R.id.image), 0xff6a1b9a);
		// One back leaves the pager, the next leaves the album's grid, so the next album title can
		// be tapped on the same page.
		Run.back();
		Run.back();
		showsColour((ImageView) shown(lastPhoto(page, "Orgelconcert", 2), R.id.image), 0xff3949ab);
		Run.back();
		Run.back();
		showsColour((ImageView) shown(lastPhoto(page, "Gemeentekamp 2026", 2), R.id.image), 0xff8d6e63);
	}

	@Test
	public void magazineOpensPagesThroughAndZoomsOne() {
		Activity page = page("Kerkblad");
		Run.waitFor(() -> Run.find(page.getWindow().getDecorView(), "Kerkblad december 2026") != null);
		Run.click(page, "Kerkblad december 2026");
		Activity magazine = Run.next();
		// The magazine opens on its first of three pages.
		assertNotNull(Run.find(magazine.getWindow().getDecorView(), "1 / 3"));
		((android.support.v4.view.ViewPager) magazine.findViewById(R.id.viewpager)).setCurrentItem(1, false);
		// The jump to item 1 needs a settled frame before the counter reads "2 / 3" and `shown`
		// finds the second page.
		Run.settle();
		assertNotNull(Run.find(magazine.getWindow().getDecorView(), "2 / 3"));
		showsColour((ImageView) shown(magazine, R.id.image), 0xff43a047);

		Run.click(shown(magazine, R.id.image));
		Activity zoom = Run.next();
		ImageViewTouch image = (ImageViewTouch) zoom.findViewById(R.id.image);
		showsColour(image, 0xff43a047);
		// opened zoomed in: half again the fitted size
		Matrix fitted = new Matrix();
		// This is the scale a 96x96 picture gets when fitted and centred in the view. In a 480x800
		// view that is min(480/96, 800/96) = 5.
		fitted.setRectToRect(new RectF(0, 0, 96, 96), new RectF(0, 0, image.getWidth(), image.getHeight()), Matrix.ScaleToFit.CENTER);
		float[] fit = new float[9];
		float[] shown = new float[9];
		fitted.getValues(fit);
		image.getImageMatrix().getValues(shown);
		// The magazine zoom opens at 1.5 times the fitted scale, so in that example it would be
		// 7.5.
		assertEquals(1.5f * fit[Matrix.MSCALE_X], shown[Matrix.MSCALE_X], 0.01f);
	}

	@Test
	public void spotlightPhotoFromTheCameraIsSentAndKeptByThePortal() throws Exception {
		// a device with a camera; no pictures sent before
		shadowOf(Run.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The camera feature has to be declared before the page is built, since the page may check
		// it when it opens.
		Run.portal();
		Portal.reset();
		Activity page = page("Fotowedstrijd");
		// The spotlight picture served by the portal before any photo is sent.
		showsColour((ImageView) page.findViewById(R.id.picture), 0xffffb300);
		assertNotNull(Run.find(page.getWindow().getDecorView(), "Fotografeer licht in de donkere dagen."));
		Run.click(page, "Maak een foto");
		Activity camera = Run.next();

		// the system camera writes its photo where it was asked to, and answers OK
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		// The app hands photography to the system camera through an image-capture intent, started
		// for a result.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff2e7d32);
		// Plays the camera's part: a 64x48 JPEG is written to the file path the app put in
		// EXTRA_OUTPUT.
		try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// The result carries no data, so the app must read the photo from the output path it chose
		// itself.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		Run.settle();
		// A width of 64 proves the preview shows the written photo and not the served 0xffffb300
		// picture.
		assertEquals(64, ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.picture)).getDrawable()).getBitmap().getWidth());

		Run.click(camera, "Verstuur foto");
		// The screen finishes once the portal has accepted the upload, after which the success
		// toast is checked.
		Run.waitFor(() -> camera.isFinishing());
		assertEquals("Je foto is verzonden", ShadowToast.getTextOfLatestToast());

		// the spotlight page opened again shows the photo the portal kept
		Run.back();
		// The second back returns to the dashboard, whose tile is tapped to reload the spotlight
		// page from the portal.
		Activity start = Run.back();
		Run.click(start, "Fotowedstrijd");
		Activity again = Run.next();
		ImageView shown = (ImageView) again.findViewById(R.id.picture);
		// the JPEG sent may shift a colour a little
		Run.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
				&& Math.abs(Color.green(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10)) - 0x7d) < 4
				&& Math.abs(Color.red(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10)) - 0x2e) < 4);
	}

	@Test
	public void pictureTimelineShowsPostsWithImagesOpensThePagerAndThePicker() {
		Activity page = page("Fototijdlijn");
		View root = page.getWindow().getDecorView();
		Run.waitFor(() -> Run.find(root, "Sneeuw op het kerkplein") != null);
		// The author's name sits somewhere inside a post's row. Walking up the parents stops at
		// the first ancestor that contains the image strip, which is that post's row.
		View post = (View) Run.find(root, "Anna de Vries").getParent();
		while (post.findViewById(R.id.twview) == null) {
			post = (View) post.getParent();
		}
		// 1796112000 s: 1 December 2026
		TextView date = (TextView) post.findViewById(R.id.date);
		// The message is included so that a failure shows the date as rendered.
		assertTrue(date.getText().toString(), date.getText().toString().contains("2026"));
		ViewGroup strip = (ViewGroup) post.findViewById(R.id.twview);
		// The strip holds the post's two images once loaded.
		Run.waitFor(() -> strip.getChildCount() == 2);
		showsColour((ImageView) strip.getChildAt(1).findViewById(R.id.image), 0xffb0bec5);

		// the strip's item click, which a tap ends in: TwoWayView's own tap handling takes the
		// touches under Robolectric but never comes to it
		((AdapterView<?>) strip).performItemClick(strip.getChildAt(1), 1, 1);
		// The item click starts the pager as a new activity, which the settle lets run.
		Run.settle();
		Activity pager = Run.next();
		// The pager opens with a counter over the post's two images.
		assertNotNull(Run.find(pager.getWindow().getDecorView(), "1 / 2"));
		showsColour((ImageView) shown(pager, R.id.image), 0xff90caf9);
		Run.back();

		Run.click(page.findViewById(R.id.upload));
		Activity picker = Run.next();
		Run.click(picker, "Kies uit galerij");
		// Choosing from the gallery asks the system for image content through GET_CONTENT, started
		// for a result.
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/12");
		// The picked image comes back as the result intent's data URI.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		// The picker passes that same URI straight on to the share screen.
		Intent share = shadowOf(picker).getNextStartedActivity();
		assertEquals("com.ralnovio.ImageShare", share.getComponent().getClassName());
		assertEquals(chosen, share.getData());
	}

	/** Two photos on the device, shared to the app as the system's share does. */
	private static Activity shareTwoPhotos() throws Exception {
		// the app was added to the favourites by a login before
		Run.portal();
		Portal.reset();
		HttpRequestServiceHelper.logintoSubapp((RalnovioApplication) Run.app(), "ichthus", false, 0, true);
		Run.settle();
		ArrayList<Uri> photos = new ArrayList<Uri>();
		// The photos are real files under the device's DCIM folder, named by their colour in hex,
		// so the share screen reads actual JPEG bytes.
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		for (int colour : new int[] { 0xffd81b60, 0xff00897b }) {
			File f = new File(dcim, Integer.toHexString(colour) + ".jpg");
			// Each photo is 40x30 and one solid colour. Both the width and a colour channel are
			// checked later in the album.
			Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			photo.eraseColor(colour);
			try (FileOutputStream out = new FileOutputStream(f)) {
				photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			photos.add(Uri.fromFile(f));
		}
		// SEND_MULTIPLE with a list of stream URIs is how the system share sheet hands over
		// several images.
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
		Activity share = Run.start(ImageShare.class, send);
		// the screen asks for the categories on resume and again when the app is selected
		Run.waitFor(() -> ((Spinner) share.findViewById(R.id.spinCategory)).getCount() == 2
				&& !HttpRequestServiceHelper.isRequestingAction(Run.app(), "ACTION_GET_IMAGE_CATEGORIES"));
		// Lets queued work that follows the last category response run before the test touches the
		// screen.
		Run.pass(500);
		return share;
	}

	/**
	 * Tells whether the result mark on the grid cell at that position is visible and filled with
	 * the given colour. The mark must be a GradientDrawable.
	 */
	private static boolean marked(Activity share, int position, int colour) {
		// the next frame lays out what changed
		Run.settle();
		ImageView result = (ImageView) ((GridView) share.findViewById(R.id.gvImageContainer)).getChildAt(position).findViewById(R.id.ivResult);
		return result.isShown() && ((GradientDrawable) result.getDrawable()).getColor().getDefaultColor() == colour;
	}

	@Test
	public void sharedPhotosGoIntoTheChosenCategoryAndShowInItsAlbum() throws Exception {
		Activity share = shareTwoPhotos();
		// The favourite app and its first category are preselected, so sharing needs no spinner
		// choice here.
		assertEquals("Ichthus Zwolle", ((Spinner) share.findViewById(R.id.spinSubapp)).getSelectedItem().toString());
		assertEquals("Gemeentekamp 2026", ((Spinner) share.findViewById(R.id.spinCategory)).getSelectedItem().toString());
		((EditText) share.findViewById(R.id.etDescription)).setText("Kampvuur");
		Run.click(share, "Delen");
		Run.waitFor(() -> share.isFinishing());
		assertEquals("Pictures shared", ShadowToast.getTextOfLatestToast());
		// Both photos carry the 0xff2e7d32 mark. The refusal test below expects 0xffc62828 for
		// photos the portal refused.
		assertTrue(marked(share, 0, 0xff2e7d32) && marked(share, 1, 0xff2e7d32));

		// the album of that category now holds them after its own photos
		Activity page = page("Albums");
		Run.waitFor(() -> Run.find(page.getWindow().getDecorView(), "Gemeentekamp 2026") != null);
		// The album now holds 4 photos: its own 2 followed by the 2 shared ones.
		Activity pager = lastPhoto(page, "Gemeentekamp 2026", 4);
		ImageView image = (ImageView) shown(pager, R.id.image);
		// A width of 40 identifies one of the shared photos rather than the album's own picture.
		Run.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
		// The green channel of 0xff00897b is 0x89, so the last photo is the second one shared and
		// the order was kept. A margin of 3 allows for JPEG rounding.
		assertEquals(0x89, Color.green(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5)), 3);
	}

	@Test
	public void sharingBeforeAnyAppIsAFavouriteEndsWithAMessage() {
		Run.portal();
		// Without a login no app is a favourite, and the screen finishes while it starts.
		Activity share = Run.start(ImageShare.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
		assertTrue(share.isFinishing());
		assertEquals("No favorites founds. Please select a sub app first.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedSuggestionIsMarkedAndRetriedWithANewName() throws Exception {
		Activity share = shareTwoPhotos();
		// "Anders...": a new category, named as one that exists
		Spinner categories = (Spinner) share.findViewById(R.id.spinCategory);
		// Position 1 of the category spinner is the "Anders..." entry, which brings up the
		// free-text category field.
		categories.setSelection(1);
		Run.settle();
		((EditText) share.findViewById(R.id.etCategory)).setText("gemeentekamp 2026");
		// The portal compares the new name regardless of case and refuses it, which the dialog and
		// marks below show.
		Run.click(share, "Delen");
		Run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		// Both photos are marked 0xffc62828 as refused.
		assertTrue(marked(share, 0, 0xffc62828) && marked(share, 1, 0xffc62828));
		assertNotNull(Run.find(share.getWindow().getDecorView(), "Die categorie bestaat al: kies haar uit de lijst."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// a name of its own this time
		((EditText) share.findViewById(R.id.etCategory)).setText("Kerstmarkt 2026");
		// The same two photos are sent again under the new name, without re-adding them.
		Run.click(share, "Delen");
		Run.waitFor(() -> share.isFinishing());
		// This time both photos carry the accepted mark and the screen finishes.
		assertTrue(marked(share, 0, 0xff2e7d32) && marked(share, 1, 0xff2e7d32));
	}
}
