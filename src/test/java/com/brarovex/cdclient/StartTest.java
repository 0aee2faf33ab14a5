/*
 * Checks the first screen of RemoteActivity under two display configurations. A shared routine
 * starts the app with no saved server and waits for the search to end. It then checks the
 * search-done toast and the no-server hint, and that the pager and the gallery each hold four
 * entries in DPAD, POINT, TEXT, APP order.
 */
package com.brarovex.cdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start, in both layout sets. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own Host, which tearDown
	 * stops afterwards.
	 */
	private final Host host = new Host();

	@After
	public void tearDown()
	{
		host.stop();
	}

	private void startsOnServerList() throws Exception
	{
		Host.wifi(null);
		RemoteActivity a = host.start((String)null).activity;
		View list = a.findViewById(android.R.id.list);
		assertTrue(list.isShown());
		// no saved server: a search runs (Wi-Fi off here finds no LAN) and ends with the hint
		Host.waitFor("the search's end", () -> a.findViewById(R.id.server_retry).isEnabled());
		Host.idle(100);
		assertEquals(a.getString(R.string.search_done), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_server).getVisibility());

		CustomViewPager pager = host.field("mViewPager");
		assertEquals(4, pager.getAdapter().getCount());
		assertSame(DpadActivity.class, host.page("DPAD").getClass());
		assertSame(PointActivity.class, host.page("POINT").getClass());
		assertSame(TextEditActivity.class, host.page("TEXT").getClass());
		assertSame(AppListActivity.class, host.page("APP").getClass());
		assertTrue(host.page("DPAD").findViewById(R.id.dpad_up) != null);
		Gallery gallery = host.field("mGallery");
		assertEquals(4, gallery.getAdapter().getCount());
		// Index 3 is the fourth tab, the one for the APP page, so its title must be the
		// app-control string.
		assertEquals(a.getString(R.string.appcontrol_title),
				((TextView)gallery.getAdapter().getView(3, null, gallery).findViewById(R.id.tab_title)).getText().toString());
	}

	@Test
	public void startsOnTheServerListWithFourPages() throws Exception
	{
		startsOnServerList();
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp")
	public void hardwareKeyLayoutsOpenBetween854And1280Pixels() throws Exception
	{
		// Guards the premise: the qualifier must give 960 pixels of height, inside the 854 to 1280
		// range the test name targets, or the shared routine would not run against that layout
		// set.
		assertEquals(960, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels);
		startsOnServerList();
	}
}
