package com.brarovex.cdclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarovex.stubs.TvServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part in the tests: starting RemoteActivity as Android does, and waiting on it. */
class Host
{
	ActivityController<RemoteActivity> controller;
	RemoteActivity activity;

	/** Points the app's Wi-Fi fallback at a loopback address, or turns Wi-Fi off when null. */
	static void wifi(String ip) throws Exception
	{
		for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if(!ni.isLoopback() && ni.isUp())
				fail("run the tests inside `unshare -n` (README): interface " + ni.getName() + " is up");
		WifiManager wm = (WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(ip != null);
		if(ip != null)
		{
			byte[] a = InetAddress.getByName(ip).getAddress();
			DhcpInfo info = new DhcpInfo();
			info.ipAddress = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
			shadowOf(wm).setDhcpInfo(info);
		}
	}

	Host start(Intent intent)
	{
		controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
		activity = controller.get();
		return this;
	}

	/** Starts RemoteActivity from the launcher, with an "IP" extra when ip is not null. */
	Host start(String ip)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class);
		if(ip != null)
			intent.putExtra("IP", ip);
		return start(intent);
	}

	/** Waits until the remote screen shows the connection to ip. */
	void connected(String ip)
	{
		waitFor("the remote screen for " + ip, () -> activity.findViewById(R.id.viewpage) != null
				&& ip.equals(((TextView)activity.findViewById(R.id.connect_server)).getText().toString()));
		idle(100);
	}

	/** Waits until the stand-in has logged a line that starts with the given text. */
	static void logged(TvServer tv, String line)
	{
		waitFor("the stand-in to log " + line, () -> {
			synchronized(tv.log)
			{
				for(String l : tv.log)
					if(l.startsWith(line))
						return true;
			}
			return false;
		});
	}

	static List<String> apps() throws Exception
	{
		return Files.readAllLines(Paths.get("stubs/apps.jsonl"));
	}

	void stop()
	{
		if(controller != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		idle(200);
	}

	/** A part of RemoteActivity that is not in its window, such as the remote view's pager. */
	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception
	{
		Field f = RemoteActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(activity);
	}

	/** A static field of one of the app's classes, such as a page's shared view or image cache. */
	static Object staticField(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** One of the four embedded pages, as LocalActivityManager built it. */
	Activity page(String id) throws Exception
	{
		return this.<LocalActivityManager>field("mLocalActivityManager").getActivity(id);
	}

	/** Runs the main looper, its clock following real time, while other threads work. */
	static void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(20); } catch(InterruptedException e) {}
		} while(System.currentTimeMillis() < end);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle(20);
		}
	}

	/**
	 * The finger goes up on the pointer page; drawing fades its trail, which ends the trail's
	 * thread. Call it right after the touches, before any wait: under the host's frozen clock that
	 * thread posts redraws without pause while it lives.
	 */
	static void lift(View area)
	{
		touch(area, MotionEvent.ACTION_UP, 100, 50);
		area.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
	}

	static void touch(View v, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
