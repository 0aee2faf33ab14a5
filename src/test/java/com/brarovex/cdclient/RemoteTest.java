package com.brarovex.cdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.stubs.TvServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Connecting by typed IP and by intent, the four pages, the title bar, page switching and exit,
 * against the TV server stand-in on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest
{
	/**
	 * Also used by MenuTest and SearchTest as the address of their main server.
	 */
	static final String TV = "127.0.0.2";
	private final Host host = new Host();
	private TvServer tv;

	@Before
	public void setUp() throws Exception
	{
		// With Wi-Fi off, a start without an IP searches nothing and shows the empty server list
		// at once.
		Host.wifi(null);
		// The MAC given here is what the server list shows for this server in SearchTest.
		tv = new TvServer(TV, "Living room", "00:11:22:33:44:55", Host.apps());
	}

	@After
	public void tearDown() throws Exception
	{
		host.stop();
		tv.close();
	}

	private NotificationManager notifications()
	{
		// Counts the connection notification: the tests expect one while connected and none after
		// leaving.
		return (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Starts with the IP on the launch intent and waits for the remote screen. */
	private RemoteActivity connect()
	{
		// start(TV) puts TV on the intent as the "IP" extra; connected waits up to 30 s for the
		// pager and the connect_server text to equal TV.
		host.start(TV).connected(TV);
		return host.activity;
	}

	private void show(int page)
	{
		((Gallery)host.activity.findViewById(R.id.gallery)).setSelection(page);
		Host.idle(200);
	}

	private void click(Activity page, int... ids)
	{
		// The ids are clicked in the given order, one performClick each, with no idling between
		// them.
		for(int id : ids)
			page.findViewById(id).performClick();
	}

	@Test
	public void typedIpConnectsOnPort12340() throws Exception
	{
		RemoteActivity a = host.start((String)null).activity;
		EditText ip = (EditText)a.findViewById(R.id.ip_edit);
		View ok = a.findViewById(R.id.ip_set_ok);
		// OK is enabled only while the field holds text: disabled when empty, enabled after
		// typing, and disabled again when cleared.
		assertFalse(ok.isEnabled());
		ip.setText(TV);
		assertTrue(ok.isEnabled());
		ip.setText("");
		assertFalse(ok.isEnabled());
		ip.setText(TV);
		ok.performClick();
		host.connected(TV);

		// The session and a handshake reply of 0 must both appear in the server's log before the
		// saved settings are checked.
		Host.logged(tv, "session from");
		Host.logged(tv, "handshake reply 0");
		SharedPreferences prefs = a.getSharedPreferences("RCInfo", 0);
		// The address, the port as the string "12340" and, lacking a server name, the address
		// again are stored under "RCInfo".
		assertEquals(TV, prefs.getString("ServerIP", ""));
		assertEquals("12340", prefs.getString("ServerPort", ""));
		assertEquals(TV, prefs.getString("ServerName", ""));
		assertEquals(1, shadowOf(notifications()).size());
		assertTrue(a.findViewById(R.id.viewpage).isShown());
	}

	@Test
	public void intentIpConnectsAndAgainOnlyShowsTheRemote() throws Exception
	{
		connect();
		// The same IP arriving again by a new intent while connected must not open a second
		// session; the remote screen stays shown.
		assertEquals(1, tv.sessions);
		host.controller.pause().newIntent(new Intent().putExtra("IP", TV)).resume();
		Host.idle(300);
		assertEquals(1, tv.sessions);
		assertTrue(host.activity.findViewById(R.id.viewpage).isShown());
	}

	@Test
	public void dpadKeysSendTheirPacketsOneAtATime() throws Exception
	{
		connect();
		Activity dpad = host.page("DPAD");
		// The eight codes below are expected in the same order as these clicks, each as a press
		// with action 0.
		click(dpad, R.id.dpad_up, R.id.dpad_ok, R.id.dpad_red, R.id.dpad_play_pause, R.id.dpad_num_1,
				R.id.dpad_num_0, R.id.dpad_volumeup, R.id.dpad_home);
		for(String code : new String[]{"0x67", "0x1C", "0xBE", "0xA4", "0x02", "0x0B", "0x73", "0xAC"})
			Host.logged(tv, "key action=0 code=" + code);

		View up = dpad.findViewById(R.id.dpad_up), ok = dpad.findViewById(R.id.dpad_ok);
		// While one key is held, the other keys are disabled and the held key stays enabled; its
		// release re-enables the others.
		Host.touch(up, MotionEvent.ACTION_DOWN, 10, 10);
		assertFalse(ok.isEnabled());
		assertFalse(dpad.findViewById(R.id.dpad_num_5).isEnabled());
		assertTrue(up.isEnabled());
		Host.touch(up, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(ok.isEnabled());
		assertTrue(dpad.findViewById(R.id.dpad_num_5).isEnabled());

		// the scroll arrows follow the scroll
		CustomScrollView scroll = (CustomScrollView)dpad.findViewById(R.id.dpad_scrollview);
		View top = dpad.findViewById(R.id.top_arrow), bottom = dpad.findViewById(R.id.bottom_arrow);
		// The arrows are checked with no idle after each scrollTo, so they must change within the
		// scroll callback itself. ScrollView clamps 100000 to its bottom, where only the top arrow
		// stays enabled.
		assertFalse(top.isEnabled());
		scroll.scrollTo(0, 50);
		assertTrue(top.isEnabled() && bottom.isEnabled());
		scroll.scrollTo(0, 100000);
		assertTrue(top.isEnabled() && !bottom.isEnabled());
		scroll.scrollTo(0, 0);
		assertTrue(!top.isEnabled() && bottom.isEnabled());
	}

	@Test
	public void padImagesAreDecodedAgainOnceTheirCacheIsCollected() throws Exception
	{
		// A first start and stop gives the page's five static SoftReferences values; clearing them
		// acts as the collector freeing the cached pad images.
		host.start((String)null);
		host.stop();
		for(String cache : new String[]{"mFourwaysBitmapSoft", "mUpFourwaysBitmapSoft", "mLeftFourwaysBitmapSoft",
				"mRightFourwaysBitmapSoft", "mDownFourwaysBitmapSoft"})
			((SoftReference<?>)Host.staticField(DpadActivity.class, cache)).clear();
		Activity dpad = host.start((String)null).page("DPAD");
		ImageView pad = (ImageView)dpad.findViewById(R.id.forways);
		View up = dpad.findViewById(R.id.dpad_up);
		// The pad image swaps on press and on release, and each swap must yield a decoded bitmap
		// although the caches were emptied.
		Host.touch(up, MotionEvent.ACTION_DOWN, 10, 10);
		assertNotNull(((BitmapDrawable)pad.getDrawable()).getBitmap());
		Host.touch(up, MotionEvent.ACTION_UP, 10, 10);
		assertNotNull(((BitmapDrawable)pad.getDrawable()).getBitmap());
	}

	@Test
	public void pointerSendsPositionsTimesSpeedAndItsKeys() throws Exception
	{
		connect();
		show(1);
		Activity point = host.page("POINT");
		View area = point.findViewById(R.id.point_toucharea);
		// A width over 150 px shows the page was laid out, so the touch at (100, 50) falls inside
		// the area.
		assertTrue(area.getWidth() > 150);
		// the finger goes down and up with no wait between: see Host.lift
		Host.touch(area, MotionEvent.ACTION_DOWN, 100, 50);
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		fingers[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 20; at[0].y = 40; at[1].x = 60; at[1].y = 80;
		// The action packs pointer index 1 into the action bits, so this event is the second
		// finger going down, with both fingers at (20, 40) and (60, 80).
		MotionEvent two = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
		area.dispatchTouchEvent(two);
		Host.lift(area);
		// Every position is logged at 1.5 times the touch: (100, 50) becomes (150, 75), (20, 40)
		// becomes (30, 60) and (60, 80) becomes (90, 120). The lift ends with two (0, 0) lines.
		Host.logged(tv, "touch x=150 y=75 sync=0");
		Host.logged(tv, "touch x=30 y=60 sync=2");
		Host.logged(tv, "touch x=90 y=120 sync=2");
		Host.logged(tv, "touch x=0 y=0 sync=0");
		Host.logged(tv, "touch x=0 y=0 sync=1");

		click(point, R.id.point_back, R.id.point_home, R.id.point_up, R.id.point_down);
		// These four codes are expected in the same order as the clicks above.
		for(String code : new String[]{"0x9E", "0xAC", "0x68", "0x6D"})
			Host.logged(tv, "key action=0 code=" + code);
	}

	@Test
	public void aTouchOnABrokenConnectionReconnects() throws Exception
	{
		connect();
		show(1);
		View area = host.page("POINT").findViewById(R.id.point_toucharea);
		// under this host the reset's message is none that the reader reconnects on: it just
		// ends, and only the touch's failed write tells
		tv.resetSession();
		// The idle gives the client's reader time to see the session end before the touch tries to
		// write.
		Host.idle(300);
		Host.touch(area, MotionEvent.ACTION_DOWN, 100, 50);
		Host.lift(area);
		// The reconnect is observed as a second session on the same server, after which the remote
		// screen must show the address again.
		Host.waitFor("a new session", () -> tv.sessions == 2);
		host.connected(TV);
	}

	@Test
	public void textPageSendsReplacesAndEnters() throws Exception
	{
		connect();
		show(2);
		Activity text = host.page("TEXT");
		// The enter button's label follows the IME action of the server's focused field.
		TextView enter = (TextView)text.findViewById(R.id.textcontrol_enter);
		// the stand-in reported its field with IME action 2 (go)
		Host.waitFor("the enter label", () -> enter.getText().toString().equals(text.getString(R.string.ime_action_go)));
		View send = text.findViewById(R.id.textcontrol_send);
		// Send stays disabled until the field holds text.
		assertFalse(send.isEnabled());
		EditText edit = (EditText)text.findViewById(R.id.textcontrol_edit);
		edit.setText("hello");
		assertTrue(send.isEnabled());
		send.performClick();
		Host.logged(tv, "text v2 \"hello\"");
		edit.setText("world");
		click(text, R.id.textcontrol_replace, R.id.textcontrol_enter);
		// Replace sends the field's text, and the enter button then sends code 0x1C; afterwards
		// the server's own text holds "world".
		Host.logged(tv, "replace \"world\" field \"world\"");
		Host.logged(tv, "key action=0 code=0x1C");
		assertEquals("world", tv.text());

		// When the server reports its field lost focus, send is disabled even though the edit
		// field still holds "world"; cleanedit then empties the field.
		tv.focus(false);
		Host.idle(300);
		assertFalse(send.isEnabled());
		click(text, R.id.textcontrol_cleanedit);
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void textRefusedByTheServerShowsAToast() throws Exception
	{
		// The server is set to refuse input before connecting, so the client learns it as part of
		// the session.
		tv.acceptsInput = false;
		connect();
		show(2);
		Activity text = host.page("TEXT");
		((EditText)text.findViewById(R.id.textcontrol_edit)).setText("hi");
		click(text, R.id.textcontrol_send);
		// The toast is checked with no idle after the click, so it must be shown within the click
		// itself.
		assertEquals(text.getString(R.string.textcontrol_not_support_input), ShadowToast.getTextOfLatestToast());
		Host.idle(300);
		// The log is checked after an idle, so that a late text line would be caught.
		assertFalse(tv.log.toString().contains("text v"));
	}

	@Test
	public void appPageListsOpensAddsAndRemovesApps() throws Exception
	{
		connect();
		show(3);
		// Opening page 3 makes the client ask for the app list; the grid then fills with the two
		// apps read from stubs/apps.jsonl.
		Host.logged(tv, "app list request");
		Activity apps = host.page("APP");
		GridView grid = (GridView)apps.findViewById(R.id.gridview);
		Host.waitFor("the app grid", () -> grid.getAdapter().getCount() == 2);
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("Player", ((TextView)first.findViewById(R.id.label)).getText().toString());
		// A non-null drawable shows the app's Base64 icon was decoded.
		assertNotNull(((ImageView)first.findViewById(R.id.icon)).getDrawable());

		// Position 0 opens the first app by its flattened component name, and the server's answer
		// produces the app_opened toast.
		grid.performItemClick(first, 0, 0);
		Host.logged(tv, "open org.example.player/.MainActivity");
		Host.waitFor("app_opened", () -> apps.getString(R.string.app_opened).equals(ShadowToast.getTextOfLatestToast()));

		// removed on the server just as it is tapped: the server refuses it, then the grid drops it
		tv.removeApp("org.example.browser");
		// Position 1 selects the second app, which the server has just dropped.
		grid.performItemClick(first, 1, 1);
		Host.logged(tv, "open org.example.browser/.Start (not installed)");
		Host.waitFor("app_open_failed", () -> apps.getString(R.string.app_open_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After the refused open, the grid drops the app; adding it back on the server brings the
		// count back to 2 without another tap.
		Host.waitFor("the removal", () -> grid.getAdapter().getCount() == 1);

		tv.addApp(Host.apps().get(1));
		Host.waitFor("the addition", () -> grid.getAdapter().getCount() == 2);
	}

	@Test
	public void appListThatNeverComesOffersARetry() throws Exception
	{
		try(ServerSocket silent = new ServerSocket())
		{
			// a server that shakes hands, then answers nothing
			silent.bind(new InetSocketAddress("127.0.0.4", TvServer.PORT));
			Thread server = new Thread(() -> {
				try(Socket s = silent.accept())
				{
					// After writing its one int, the thread reads until the client closes, so the
					// connection stays open but silent.
					new DataOutputStream(s.getOutputStream()).writeInt(-1);
					while(s.getInputStream().read() >= 0);
				}
				catch(IOException e) {}
			});
			// A daemon thread cannot keep the JVM alive if accept never returns; closing the
			// socket at the end of the try also ends the accept.
			server.setDaemon(true);
			server.start();
			host.start("127.0.0.4").connected("127.0.0.4");
			show(3);
			Activity apps = host.page("APP");
			TextView info = (TextView)apps.findViewById(R.id.info);
			View retry = apps.findViewById(R.id.retry);
			assertEquals(View.GONE, retry.getVisibility());
			// The looper's clock is advanced 5 s without real waiting, which is what brings the
			// app page to app_load_fail with retry shown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals(apps.getString(R.string.app_load_fail), info.getText().toString());
			assertEquals(View.VISIBLE, retry.getVisibility());
			// Retry switches back to app_loading and hides itself as soon as it is clicked.
			retry.performClick();
			assertEquals(apps.getString(R.string.app_loading), info.getText().toString());
			assertEquals(View.GONE, retry.getVisibility());
		}
	}

	@Test
	public void powerAndMuteSendTheirKeys() throws Exception
	{
		RemoteActivity a = connect();
		View power = a.findViewById(R.id.main_power_bt);
		// Power sends a press with action 0 on touch down and a release with action 1 on touch up;
		// each line is awaited before the next touch.
		Host.touch(power, MotionEvent.ACTION_DOWN, 5, 5);
		Host.logged(tv, "key action=0 code=0x8E");
		Host.touch(power, MotionEvent.ACTION_UP, 5, 5);
		Host.logged(tv, "key action=1 code=0x8E");
		// Mute is checked only for its press line with action 0.
		a.findViewById(R.id.main_mute_bt).performClick();
		Host.logged(tv, "key action=0 code=0x71");
	}

	@Test
	public void galleryAndPagerStayInStep() throws Exception
	{
		RemoteActivity a = connect();
		CustomViewPager pager = (CustomViewPager)a.findViewById(R.id.viewpage);
		Gallery gallery = (Gallery)a.findViewById(R.id.gallery);
		show(3);
		assertEquals(3, pager.getCurrentItem());
		// Waiting for the app list request also ensures page 3 has run its setup before the pager
		// moves.
		Host.logged(tv, "app list request");

		// The other direction: moving the pager moves the gallery's selection.
		pager.setCurrentItem(1);
		Host.idle(300);
		assertEquals(1, gallery.getSelectedItemPosition());
		click(host.page("POINT"), R.id.point_back);
		Host.logged(tv, "key action=0 code=0x9E");

		// a tab view handed back for another position shows that position's tab
		TabAdapter tabs = (TabAdapter)gallery.getAdapter();
		// The tab view built for position 0 is handed back as convertView for position 1 and must
		// be rebound to the pointer page's title.
		View tab = tabs.getView(1, tabs.getView(0, null, gallery), gallery);
		assertEquals(a.getString(R.string.pointcontrol_title), ((TextView)tab.findViewById(R.id.tab_title)).getText().toString());
	}

	@Test
	public void backWhileConnectedAsksBeforeLeaving() throws Exception
	{
		RemoteActivity a = connect();
		// onKeyDown is called directly with the back key, which shows the exit dialog while
		// connected.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		// The left button closes the dialog and keeps both the screen and the connection.
		exit.findViewById(R.id.dialog_btn_left).performClick();
		assertFalse(exit.isShowing());
		assertFalse(a.isFinishing());
		assertTrue(ConnectToServer.isConnect);

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The same dialog object is clicked after the second back press, so the activity is
		// expected to reuse one exit dialog.
		exit.findViewById(R.id.dialog_btn_right).performClick();
		assertTrue(a.isFinishing());
		host.stop();
		// Only after the activity is destroyed must the server log the session's end, the static
		// connection flag be cleared and the notification be gone.
		Host.logged(tv, "session closed");
		assertFalse(ConnectToServer.isConnect);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void startingAgainBeforeTheLeftScreenIsDestroyedAndALateHintDoNotCrash() throws Exception
	{
		RemoteActivity first = connect();
		// left, and started again before Android destroys the first screen
		first.finish();
		// Pausing without destroying leaves the first activity alive while a second Host starts
		// another one.
		host.controller.pause();
		Host again = new Host().start((String)null);
		// Both are then stopped, the first one last started before the second.
		host.stop();
		again.stop();
		// a late connect reaches the pointer page's hint after its view is gone
		PointActivity.setOutputStream();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
