package com.brarovex.cdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.stubs.TvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The server search, connecting from the list, the saved server, failure and reconnect. The search
 * scans the /24 of the Wi-Fi address that Host.wifi sets, 127.0.0.12 here, so only the stand-ins on
 * 127.0.0.2 and 127.0.0.3 answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	/**
	 * Its /24 holds both server addresses, so the search reaches them.
	 */
	static final String LAN = "127.0.0.12";
	private final Host host = new Host();
	private TvServer tv;

	@Before
	public void setUp() throws Exception
	{
		tv = new TvServer(RemoteTest.TV, "Living room", "00:11:22:33:44:55", Host.apps());
	}

	@After
	public void tearDown() throws Exception
	{
		host.stop();
		tv.close();
	}

	/** The server list, kept while the remote screen shows. */
	private ListView list;

	/**
	 * Rows are built fresh from the adapter. The address is matched at the end of the wifiIP text
	 * after a space. Null means no row yet, which waitFor polls on.
	 */
	private View row(String ip)
	{
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if(((TextView)row.findViewById(R.id.serverip)).getText().toString().endsWith(" " + ip))
				return row;
		}
		return null;
	}

	private void searchEnds(View retry)
	{
		// Retry is disabled while a search runs, so its enabling marks the end; the idle lets the
		// final toast and visibility changes land.
		Host.waitFor("the search's end", () -> retry.isEnabled());
		Host.idle(300);
	}

	private String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	@Test
	public void retrySearchListsEachAnsweringServer() throws Exception
	{
		// This server has no MAC, so its row hides the MAC line.
		TvServer bedroom = new TvServer("127.0.0.3", "Bedroom", null, Host.apps());
		try
		{
			// Wi-Fi is off at start so the start-up search ends at once; only the retry below
			// scans LAN.
			Host.wifi(null);
			RemoteActivity a = host.start((String)null).activity;
			Host.wifi(LAN);
			View retry = a.findViewById(R.id.server_retry);
			list = (ListView)a.findViewById(android.R.id.list);
			retry.performClick();
			assertFalse(retry.isEnabled());
			assertEquals(View.VISIBLE, a.findViewById(R.id.loading_dialog).getVisibility());
			searchEnds(retry);
			assertEquals(a.getString(R.string.search_done), ShadowToast.getTextOfLatestToast());
			assertEquals(View.INVISIBLE, a.findViewById(R.id.loading_dialog).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.no_server).getVisibility());
			assertEquals(2, list.getAdapter().getCount());

			View living = row(RemoteTest.TV), bed = row("127.0.0.3");
			assertEquals("Living room", text(living, R.id.servername));
			assertEquals(a.getString(R.string.wifiMAC, "00:11:22:33:44:55"), text(living, R.id.servermac));
			assertEquals(View.VISIBLE, living.findViewById(R.id.servermac).getVisibility());
			assertEquals("Bedroom", text(bed, R.id.servername));
			assertEquals(a.getString(R.string.wifiIP, "127.0.0.3"), text(bed, R.id.serverip));
			assertEquals(View.GONE, bed.findViewById(R.id.servermac).getVisibility());
			// Neither server is connected yet, so no row shows the connected icon.
			assertEquals(View.GONE, bed.findViewById(R.id.serverconnecticon).getVisibility());
			Host.logged(bedroom, "probe");
		}
		finally
		{
			bedroom.close();
		}
	}

	@Test
	public void tappingARowStopsTheSearchAndConnects() throws Exception
	{
		Host.wifi(LAN);
		RemoteActivity a = host.start((String)null).activity;
		View retry = a.findViewById(R.id.server_retry);
		list = (ListView)a.findViewById(android.R.id.list);
		// no saved server: the start searched, and the scan begins ten below our own address
		Host.waitFor("the first row", () -> row(RemoteTest.TV) != null);
		// The search is still running when the first row appears.
		assertFalse(retry.isEnabled());
		long tapped = System.currentTimeMillis();
		int toasts = ShadowToast.shownToastCount();
		// The tap connects to the first row while the scan continues, which the row's message must
		// stop.
		list.performItemClick(row(RemoteTest.TV), 0, 0);
		host.connected(RemoteTest.TV);
		searchEnds(retry);
		// message 6 stopped the scan early, with its toast before search_done's
		assertTrue(System.currentTimeMillis() - tapped < 8000);
		// Two toasts are expected after the tap: the stop's toast and search_done.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// Unlike a typed connection, one made from the list saves the server's own name.
		assertEquals("Living room", a.getSharedPreferences("RCInfo", 0).getString("ServerName", ""));

		// a new search marks the connected server; tapping it only shows the remote
		retry.performClick();
		searchEnds(retry);
		View connected = row(RemoteTest.TV);
		assertEquals(View.VISIBLE, connected.findViewById(R.id.serverconnecticon).getVisibility());
		list.performItemClick(connected, 0, 0);
		Host.idle(300);
		assertTrue(a.findViewById(R.id.viewpage).isShown());
		// The second tap opens no new session.
		assertEquals(1, tv.sessions);
	}

	@Test
	public void savedServerReconnectsWithoutSearching() throws Exception
	{
		Host.wifi(LAN);
		// These saved settings have the same shape as those a typed connection stores in
		// RemoteTest.
		RuntimeEnvironment.getApplication().getSharedPreferences("RCInfo", 0).edit()
				.putString("ServerIP", RemoteTest.TV).putString("ServerPort", "12340")
				.putString("ServerName", "Living room").commit();
		host.start((String)null).connected(RemoteTest.TV);
		Host.idle(500);
		// After 500 ms of running, the log must hold no probe, so the start connected without a
		// search.
		assertFalse(tv.log.toString().contains("probe"));
	}

	private Dialog shownDialog()
	{
		// Waits until the latest dialog exists and is showing, then returns it.
		Host.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void failedConnectOffersCancelAndRetry() throws Exception
	{
		Host.wifi(null);
		RemoteActivity a = host.start((String)null).activity;
		((EditText)a.findViewById(R.id.ip_edit)).setText("127.0.0.9");
		for(int button : new int[]{R.id.dialog_btn_left, R.id.dialog_btn_right})
		{
			a.findViewById(R.id.ip_set_ok).performClick();
			Dialog failed = shownDialog();
			// The failure dialog has a dialog_result text holding connect_fail.
			assertEquals(a.getString(R.string.connect_fail), text(failed.getWindow().getDecorView(), R.id.dialog_result));
			int toasts = ShadowToast.shownToastCount();
			failed.findViewById(button).performClick();
			Host.idle(300);
			assertFalse(failed.isShowing());
			// Retry searches again; Cancel only closes
			assertEquals(button == R.id.dialog_btn_right ? toasts + 1 : toasts, ShadowToast.shownToastCount());
		}
		// The last toast comes from the search that Retry started; with Wi-Fi off it ends at once.
		assertEquals(a.getString(R.string.search_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void droppedSessionReconnectsThenAsks() throws Exception
	{
		Host.wifi(null);
		host.start(RemoteTest.TV).connected(RemoteTest.TV);
		// After the dropped session, the client reconnects on its own, seen as a second session on
		// the same server.
		tv.dropSession();
		Host.waitFor("a new session", () -> tv.sessions == 2);
		host.connected(RemoteTest.TV);

		for(int button : new int[]{R.id.dialog_btn_right, R.id.dialog_btn_left})
		{
			// the server stays away: ten tries, then the reconnect dialog
			tv.close();
			Dialog ask = shownDialog();
			// The reconnect dialog has no dialog_result view, which tells it from the connect
			// failure dialog.
			assertNull(ask.findViewById(R.id.dialog_result));
			// A new server is started before the click, so Retry (right) has something to reach;
			// tearDown closes whichever server is current.
			tv = new TvServer(RemoteTest.TV, "Living room", null, Host.apps());
			ask.findViewById(button).performClick();
			if(button == R.id.dialog_btn_right)
			{
				Host.logged(tv, "handshake reply 0");
				host.connected(RemoteTest.TV);
			}
		}
		// Cancel (left) closes the screen instead of reconnecting, so the last server sees no
		// session.
		assertTrue(host.activity.isFinishing());
		assertEquals(0, tv.sessions);
	}
}
