package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowViewGroup;

import portal.Portal;

/** The tabbed route: Main as the system starts it after a login, with its tabs, menus and messages. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = { MainTest.RealTabHost.class, MainTest.RealTabSpec.class })
public class MainTest {

	/** Robolectric's own TabHost shadows keep tabs in a list and put no indicators in the TabWidget; these let the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Before
	public void setUp() {
		Run.portal();
		Portal.reset();
	}

	/** Logs into the app as SplashScreen does, then starts Main as the system does after it. */
	private static Main main(String code) {
		Run.home(code);
		Main main = Run.start(Main.class, new Intent(Run.app(), Main.class));
		// the right menu opens at the start; a tap on the content strip closes it
		main.getSlidingMenu().showContent();
		Run.settle();
		return main;
	}

	@Test
	public void tabsShowThePagesOfListedTypesAndSwitch() {
		Main main = main("ichthus");
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertNotNull(Run.find(tabs.getTabWidget(), "Nieuws"));
		assertNotNull(Run.find(tabs.getTabWidget(), "Sponsors"));
		assertNull(Run.find(tabs.getTabWidget(), "Gastenboek"));
		assertEquals(0, tabs.getCurrentTab());

		Run.click(main, "Sponsors");
		Run.waitFor(() -> Run.find(main.findViewById(android.R.id.tabcontent), "Bakkerij De Korenaar") != null);
	}
}
