package com.brarovex.cdclient;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): Robolectric as the host launches RemoteActivity as Android does, with an
 * "IP" extra when -Dip is given (-Dwifi gives the Wi-Fi address whose /24 a search scans), runs
 * the main looper for -Dseconds, prints what the screen shows and saves it as target/screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		Host.wifi(System.getProperty("wifi"));
		Host host = new Host().start(System.getProperty("ip"));
		Host.idle(Long.parseLong(System.getProperty("seconds", "10")) * 1000);
		RemoteActivity a = host.activity;
		View pager = a.findViewById(R.id.viewpage);
		if(pager != null)
		{
			System.out.println("screen: remote, page " + ((CustomViewPager)pager).getCurrentItem());
			System.out.println("connected to: " + ((TextView)a.findViewById(R.id.connect_server)).getText());
		}
		else
		{
			ListView list = (ListView)a.findViewById(android.R.id.list);
			System.out.println("screen: server list, " + list.getAdapter().getCount() + " servers");
			for(int i = 0; i < list.getAdapter().getCount(); i++)
			{
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + text(row, R.id.servername) + " | " + text(row, R.id.serverip) + " | "
						+ text(row, R.id.servermac) + (row.findViewById(R.id.serverconnecticon).isShown() ? " | connected" : ""));
			}
			if(a.findViewById(R.id.no_server).isShown())
				System.out.println("  " + text(a.getWindow().getDecorView(), R.id.no_server));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(dialog != null && dialog.isShowing())
			System.out.println("dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
		View root = a.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try(FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
		host.stop();
	}

	private static String text(View v, int id)
	{
		TextView t = (TextView)v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
	}
}
