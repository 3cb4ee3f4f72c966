package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnovio.Run;

import fresh.mavie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6: the news and agenda pages, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class NewsAgendaTest {

	private static Activity page(String title) {
		Activity start = Run.home("ichthus");
		Run.click(start, title);
		return Run.next();
	}

	@Test
	public void newsListOpensAnItemAndTheDrawerHidesACategoryForGood() {
		Activity page = page("Nieuws");
		View root = page.getWindow().getDecorView();
		Run.waitFor(() -> Run.find(root, "Kerstnachtdienst") != null);

		Run.click(page, "Nieuwe predikant beroepen");
		assertNotNull(Run.find(root, "Nieuwe predikant beroepen"));
		ViewGroup article = (ViewGroup) page.findViewById(R.id.content_container2);
		WebView wv = (WebView) article.getChildAt(article.getChildCount() - 1);
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<b>ds. Jansen</b> het beroep") && html.contains("news1-e53935.png"));
		Run.back();

		shadowOf(page).clickMenuItem(R.id.action_settings);
		Run.settle();
		Run.click(page, "Jeugd");
		assertNull(Run.find(root, "Jeugdkamp 2027"));
		assertEquals("2,", page.getSharedPreferences("Prefs", 0).getString("unFavoriteNewsCatIds", ""));
	}
}
