package com.brarovex.cdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarovex.stubs.TvServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The side menu and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	private final Host host = new Host();
	/**
	 * Created inside the test rather than in a setup method, so tearDown expects the test to have
	 * set it.
	 */
	private TvServer tv;

	@After
	public void tearDown() throws Exception
	{
		host.stop();
		tv.close();
	}

	private SimpleSideDrawer drawer() throws Exception
	{
		// Read by reflection so the test holds the drawer object itself, to query isClosed and to
		// drive its scrolling by hand.
		return host.field("mSlidingMenu");
	}

	/** A short tap on the shown menu button, through the window as a finger gives it. */
	private void tapMenuButton() throws Exception
	{
		// The remote screen shows main_menu_bt and the server list shows serverlist_menu_bt, so
		// the lookup falls back to the second when the first is absent.
		View root = host.activity.getWindow().getDecorView();
		View button = root.findViewById(R.id.main_menu_bt);
		if(button == null)
			button = root.findViewById(R.id.serverlist_menu_bt);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// The touches are dispatched to the decor view at window coordinates 5 px inside the
		// button, so they pass through the window's hit testing as a finger's would, rather than
		// calling performClick on the button.
		Host.touch(root, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
		Host.touch(root, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
		settle();
	}

	/** Lets the drawer's slide run to its end, as drawing frames does. */
	private void settle() throws Exception
	{
		Host.idle(300);
		// No frames are drawn under this host, so computeScroll is called by hand to step the
		// drawer's scroll; isClosed is only read after these calls.
		drawer().computeScroll();
		drawer().computeScroll();
	}

	private View item(ListView menu, int pos)
	{
		// A null convertView makes the adapter build a fresh row, so the row reflects the menu's
		// current state, such as the server's address after connecting.
		return menu.getAdapter().getView(pos, null, menu);
	}

	private void choose(ListView menu, int pos) throws Exception
	{
		// Position and id are passed as the same value; settle follows because the chosen item may
		// move the drawer.
		menu.performItemClick(item(menu, pos), pos, pos);
		settle();
	}

	@Test
	public void menuOpensClosesAndRunsItsItems() throws Exception
	{
		// This server has no MAC; with Wi-Fi off, a search has no subnet to scan and ends at once.
		tv = new TvServer(RemoteTest.TV, "Living room", null, Host.apps());
		Host.wifi(null);
		RemoteActivity a = host.start((String)null).activity;
		ListView menu = (ListView)drawer().findViewById(R.id.menu_list);
		// Before any connection, the remote item (0) and the speed item (2) are disabled, and only
		// the server item (1) can be used.
		assertEquals(4, menu.getAdapter().getCount());
		assertFalse(item(menu, 0).findViewById(R.id.menu_item_name).isEnabled());
		assertFalse(item(menu, 2).findViewById(R.id.menu_item_name).isEnabled());
		assertTrue(item(menu, 1).findViewById(R.id.menu_item_name).isEnabled());

		// Each tap toggles the drawer: the first opens it and the second closes it again.
		tapMenuButton();
		assertFalse(drawer().isClosed());
		tapMenuButton();
		assertTrue(drawer().isClosed());

		// about shows the manifest's versionName
		tapMenuButton();
		choose(menu, 3);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.about_content, "1.0"),
				((TextView)about.findViewById(R.id.dialog_about_content)).getText().toString());
		// The middle button is the about dialog's only way out that the test uses.
		about.findViewById(R.id.dialog_btn_mid).performClick();
		assertFalse(about.isShowing());
		// After the about dialog the drawer is expected to be still open, so this tap is what
		// closes it.
		tapMenuButton();
		assertTrue(drawer().isClosed());

		// not connected, "server" searches (Wi-Fi off: at once, finding none)
		int toasts = ShadowToast.shownToastCount();
		tapMenuButton();
		choose(menu, 1);
		// Exactly one new toast is expected for the search that finds nothing.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(a.findViewById(R.id.no_server).isShown());

		((EditText)a.findViewById(R.id.ip_edit)).setText(RemoteTest.TV);
		// Connecting by typed address needs no search, so it works with Wi-Fi off.
		a.findViewById(R.id.ip_set_ok).performClick();
		host.connected(RemoteTest.TV);
		View server = item(menu, 1);
		// A typed connection has no server name, so the server row shows the IP both as address
		// and as name.
		assertEquals(a.getString(R.string.setting_server_ip, RemoteTest.TV),
				((TextView)server.findViewById(R.id.menu_item_ip)).getText().toString());
		assertEquals(a.getString(R.string.setting_server_name, RemoteTest.TV),
				((TextView)server.findViewById(R.id.menu_item_servername)).getText().toString());
		// Once connected, the remote item becomes enabled.
		assertTrue(item(menu, 0).findViewById(R.id.menu_item_name).isEnabled());

		// "server" shows the list, "remote" the remote again
		tapMenuButton();
		// While connected, item 1 shows the server list instead of searching, and item 0 brings
		// the remote pager back.
		choose(menu, 1);
		assertTrue(a.findViewById(android.R.id.list).isShown());
		tapMenuButton();
		choose(menu, 0);
		assertTrue(a.findViewById(R.id.viewpage).isShown());

		// pointer speed: Cancel keeps it, OK saves and applies it
		((Gallery)a.findViewById(R.id.gallery)).setSelection(1);
		// Selecting gallery index 1 moves the pager to the pointer page; the idle lets the page
		// switch run.
		Host.idle(200);
		View area = host.page("POINT").findViewById(R.id.point_toucharea);
		Host.touch(area, MotionEvent.ACTION_DOWN, 100, 50);
		Host.lift(area);
		// Before the speed changes, a touch at (100, 50) comes back at 1.5 times its position:
		// (150, 75).
		Host.logged(tv, "touch x=150 y=75");
		for(int button : new int[]{R.id.dialog_btn_left, R.id.dialog_btn_right})
		{
			tapMenuButton();
			choose(menu, 2);
			Dialog speed = ShadowDialog.getLatestDialog();
			((SeekBar)speed.findViewById(R.id.dialog_seekbar)).setProgress(button == R.id.dialog_btn_left ? 1 : 4);
			speed.findViewById(button).performClick();
			assertFalse(speed.isShowing());
			// The drawer stays open behind the dialog, so this tap closes it before the next
			// round.
			tapMenuButton();
		}
		// 4 here proves OK saved its value and Cancel's 1 was dropped; the default 2 is only the
		// fallback of getInt.
		assertEquals(4, a.getSharedPreferences("RCInfo", 0).getInt("SeekBar", 2));
		assertEquals(a.getString(R.string.setting_point_speed, "4"),
				((TextView)item(menu, 2).findViewById(R.id.menu_item_name)).getText().toString());
		// After OK, the same (100, 50) comes back at 2.5 times its position: (250, 125).
		Host.touch(area, MotionEvent.ACTION_MOVE, 100, 50);
		Host.touch(area, MotionEvent.ACTION_MOVE, 100, 50);
		Host.lift(area);
		Host.logged(tv, "touch x=250 y=125");
	}
}
