package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fresh.mavie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import portal.Portal;

/** The dashboard route: Start's page icons open RalnovioPageActivity; favourite star, messages, push. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PageHostTest {

	@Before
	public void setUp() {
		Run.portal();
		Portal.reset();
	}

	@Test
	public void tappedIconShowsItsPageWhichRefreshesAndGoesBack() {
		Start start = Run.home("ichthus");
		Run.click(start, "Sponsors");
		RalnovioPageActivity page = Run.next();
		Run.waitFor(() -> Run.find(page.getWindow().getDecorView(), "Bakkerij De Korenaar") != null);
		assertEquals("Sponsors", page.getSupportActionBar().getTitle());
		assertNotNull(Run.find(page.getWindow().getDecorView(), "Fietshandel Van Dijk"));

		Activity back = Run.back();
		assertTrue(back instanceof Start);
	}

	@Test
	public void envelopeOpensCategoriesThenMessagesThenTheMessageMarkedRead() {
		Start start = Run.home("ichthus");
		shadowOf(start).clickMenuItem(R.id.action_messages);
		MessageActivity messages = Run.next();
		Run.waitFor(() -> Run.find(messages.getWindow().getDecorView(), "Jeugdwerk") != null);
		assertNotNull(Run.find(messages.getWindow().getDecorView(), "Algemeen"));

		Run.pass(1000); // the list settles before a finger taps it
		Run.click(messages, "Algemeen");
		Run.waitFor(() -> Run.find(messages.getWindow().getDecorView(), "Kerstnachtdienst") != null);
		assertNotNull(Run.find(messages.getWindow().getDecorView(), "Nieuwe website"));
		assertNull(Run.find(messages.getWindow().getDecorView(), "Kamp gaat door"));

		Run.click(messages, "Kerstnachtdienst");
		Run.waitFor(() -> html(messages) != null);
		assertTrue(html(messages).contains("<b>22.00 uur</b>"));
		assertTrue(((RalnovioApplication) Run.app()).readMessageIdsRead("ichthus").contains(502));
	}

	/** The HTML the message screen's WebView shows, or null. */
	private static String html(Activity activity) {
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
