/*
 * Drives the app's Twitter, video, YouTube and podcast pages under Robolectric. Each test opens a
 * page from the ichthus home screen, then checks the rows, links, intents, toasts or media state
 * it produces. The helpers work as a chain: page opens a page by its dashboard title, list finds
 * the visible list in the view tree, and rows reads one text view from each laid-out row of that
 * list. Native graphics mode is what lets the avatar test decode a bitmap and read its pixels.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnovio.Run;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The twitter, video, YouTube channel and podcast pages, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialMediaTest {

	private static Activity page(String title) {
		Activity start = Run.home("ichthus");
		Run.click(start, title);
		return Run.next();
	}

	/** The shown list of the page (pages below a sub-screen are hidden). */
	private static ListView list(View v) {
		// An invisible view hides its whole subtree, so a list left under a covering sub-screen is
		// never returned.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only a list with the id mlist is returned; any other list view is searched into like an
		// ordinary group.
		if (v instanceof ListView && v.getId() == R.id.mlist) {
			return (ListView) v;
		}
		// The instanceof test in the condition ends the loop at once for leaf views; the search is
		// depth-first, and the first visible match in child order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts the rows of the page's shown list show, top to bottom. */
	private static List<String> rows(Activity page, int textId) {
		// A visible mlist list must be on screen here, otherwise list is null.
		ListView list = list(page.getWindow().getDecorView());
		List<String> texts = new ArrayList<String>();
		// Only rows that are currently laid out are children of the list, so rows scrolled out of
		// view are not read.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(textId);
			// Rows without a view of that id are skipped rather than added as empty strings.
			if (tv != null) {
				texts.add(tv.getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void timelinesListOpensAHashtagSearchNewestFirstWithMentionsAndTagsLinked() {
		Activity page = page("Twitter");
		View root = page.getWindow().getDecorView();
		assertNotNull(Run.find(root, "Ichthus Zwolle"));
		assertNotNull(Run.find(root, "Gemeenteleden"));

		Run.click(page, "Kerst in Zwolle");
		List<String> tweets = rows(page, R.id.text);
		assertEquals("Het kerstrooster staat online: https://portal.example/files/haven.html #kerst", tweets.get(0));
		// the retweet shows the original text
		assertEquals("Voorbereiding kerstnachtdienst met @jeugdichthus #kerst", tweets.get(1));
		assertEquals("Kerstmarkt in de binnenstad #kerst #zwolle", tweets.get(2));
		// The adapter counts two entries besides the tweets, so its seven entries mean five
		// tweets, which is more than the laid-out rows checked above.
		assertEquals(5, list(root).getAdapter().getCount() - 2);
		TextView retweet = (TextView) Run.find(root, tweets.get(1));
		List<String> links = new ArrayList<String>();
		// Collects the URL of each link span over the whole text; mentions and hashtags each map
		// to a mobile twitter URL that keeps the @ or #.
		for (URLSpan link : ((Spanned) retweet.getText()).getSpans(0, retweet.length(), URLSpan.class)) {
			links.add(link.getURL());
		}
		assertEquals("[https://mobile.twitter.com/@jeugdichthus, https://mobile.twitter.com/#kerst]", links.toString());
	}

	@Test
	public void aSingleListTimelineOpensDirectlyWithTheMembersTweets() {
		Activity page = page("Gemeente tweets");
		// With a single list, the page goes straight to its tweets, so the timelines list is never
		// shown.
		assertNull(Run.find(page.getWindow().getDecorView(), "Gemeenteleden"));
		assertEquals("[Dank voor alle reacties op de preek van zondag., Jeugdavond vrijdag: kerststukjes maken #kerst, "
				+ "Voorbereiding kerstnachtdienst met @jeugdichthus #kerst]", rows(page, R.id.text).toString());
	}

	@Test
	public void anAccountShowsItsTweetsWithAvatarsAndATappedLinkOpensOutside() {
		Activity page = page("Tweets");
		List<String> tweets = rows(page, R.id.text);
		assertEquals(3, tweets.size());
		assertTrue(tweets.get(2), tweets.get(2).startsWith("Welkom in de adventsdienst"));
		// the retweet carries the avatar of its original author
		ListView list = list(page.getWindow().getDecorView());
		ImageView avatar = (ImageView) list.getChildAt(2).findViewById(R.id.thumbnail);
		// The avatar arrives asynchronously, so the test waits until the image view's drawable is
		// a decoded BitmapDrawable.
		Run.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// purple 6a1b9a (decoding may shift a channel by a few steps)
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x6a) < 8 && Math.abs(Color.green(pixel) - 0x1b) < 8
				&& Math.abs(Color.blue(pixel) - 0x9a) < 8);

		TextView first = (TextView) list.getChildAt(1).findViewById(R.id.text);
		URLSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), URLSpan.class);
		// URLSpan.onClick starts an ACTION_VIEW intent for its URL, which the shadow application
		// records instead of launching.
		links[0].onClick(first);
		Intent opened = shadowOf(Run.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://portal.example/files/haven.html", opened.getDataString());
	}

	@Test
	public void aLooseVideoGroupListsItsVideosAndPlaysTheTappedOne() {
		Activity page = page("Video");
		View root = page.getWindow().getDecorView();
		assertNotNull(Run.find(root, "Alle diensten"));
		assertNotNull(Run.find(root, "Preken 2026"));

		Run.click(page, "Liederen");
		// Title and text come from separate views of the same rows, so the two lists pair up by
		// index.
		assertEquals("[Ubi caritas, Psalm 23]", rows(page, R.id.title).toString());
		assertEquals("[Een lied uit Taizé., Het gemeentekoor zingt Psalm 23.]", rows(page, R.id.text).toString());

		Run.click(page, "Psalm 23");
		Activity player = Run.next();
		// The player gets a ytv URI built from the video id, and its screen shows that id with the
		// matching YouTube watch link.
		assertEquals("ytv://lied-psalm23", player.getIntent().getDataString());
		assertNotNull(Run.find(player.getWindow().getDecorView(), "Video lied-psalm23\nhttp://www.youtube.com/watch?v=lied-psalm23"));
	}

	@Test
	public void aChannelListsItsUploadsNewestFirstAndPlaysOne() {
		Activity page = page("YouTube");
		Run.click(page, "Jeugd Ichthus");
		assertEquals("[Jeugdavond december, Jeugdkamp 2026]", rows(page, R.id.title).toString());

		Run.click(page, "Jeugdkamp 2026");
		assertEquals("ytv://jeugd-kamp", Run.next().getIntent().getDataString());
	}

	@Test
	public void aPodcastEpisodePlaysPausesAndShowsItsProgress() {
		String url = "https://portal.example/files/ichthus/podcast.wav";
		// Registers the episode with the media player shadow, with a duration of 1860000 ms and no
		// preparation delay. 1860000 / 60000 = 31 minutes, which shows as 31:00 once the episode
		// opens.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1860000, 0));
		Activity page = page("Podcast");
		assertNotNull(Run.find(page.getWindow().getDecorView(), "Bijbelstudie"));
		Run.click(page, "Preken");
		assertEquals("[Troost, troost mijn volk, Bereid de weg]", rows(page, R.id.title).toString());

		Run.click(page, "Troost, troost mijn volk");
		View root = page.getWindow().getDecorView();
		assertNotNull(Run.find(root, "31:00"));
		View playpause = page.findViewById(R.id.playpause);
		assertEquals(View.VISIBLE, playpause.getVisibility());
		// The first click starts playback: after 5000 ms the time reads 0:05, and the seek bar,
		// counting in milliseconds, is at 5000 or more.
		playpause.performClick();
		Run.pass(5000);
		assertNotNull(Run.find(root, "0:05"));
		assertTrue(((SeekBar) page.findViewById(R.id.progress_bar)).getProgress() >= 5000);

		// The second click pauses, so another 3000 ms leave the time at 0:05 instead of 0:08.
		playpause.performClick();
		Run.pass(3000);
		assertNotNull(Run.find(root, "0:05"));
	}

	@Test
	public void anUnknownYoutubeUserGivesTheYoutubeError() {
		Activity page = page("YouTube");
		// Clears earlier toasts so the latest one comes from this tap on a channel whose user is
		// unknown.
		ShadowToast.reset();
		Run.click(page, "Oude kerk");
		assertEquals(page.getString(R.string.ytchannel_get_error), ShadowToast.getTextOfLatestToast());
	}
}
