/*
 * Runs the update check end to end against UpdateServer, which the app reaches through the JVM's
 * HTTP proxy properties. startWithRelease gives the server a release code and waits until the
 * check arrives with versionCode=1. One test follows a newer release through the dialog, the
 * DownloadManager request and the completion broadcast. The other expects no dialog.
 */
package com.brarovex.cdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.brarovex.stubs.UpdateServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against the update server stand-in, reached as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	private final Host host = new Host();
	private UpdateServer update;

	@After
	public void tearDown()
	{
		host.stop();
		update.close();
		// The proxy properties are JVM-wide, so if they stayed set, later HTTP requests in the
		// same JVM would go to this server's port after it has been stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts the app with the stand-in holding a release of the given versionCode. */
	private void startWithRelease(int versionCode) throws Exception
	{
		Path apk = Paths.get("target", "release.apk");
		// Only the file name matters to the server, which serves any path ending in it and builds
		// the download link from it.
		Files.write(apk, "not an APK of this app".getBytes());
		// Port 0 makes the server take a free port, which port() then reports for the proxy
		// property.
		update = new UpdateServer(0, versionCode, "9.9", apk);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(update.port()));
		Host.wifi(null);
		host.start((String)null);
		// With the client at 1, a release of 2 passes the server's versionCode > clientCode test
		// and gets 9906 with a link, while a release of 1 gets ResultCode 1.
		Host.waitFor("the update check", () -> update.log.toString().contains("check packageName=com.brarovex.cdclient&versionCode=1"));
		Host.idle(1500);
	}

	@Test
	public void newerReleaseOffersTheDownloadAndChecksItsSignature() throws Exception
	{
		startWithRelease(2);
		Host.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.new_update), shadowOf(dialog).getMessage().toString());
		assertEquals(app.getString(R.string.UPDATE), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		DownloadManager dm = (DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		// Request ids are not known in advance, so the loop counts up from 0 to the first id that
		// has a request. The count check above makes sure exactly one exists, so the loop ends.
		long id = 0;
		while(shadowOf(dm).getRequest(id) == null)
			id++;
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		String link = shadowOf(request).getUri().toString();
		// UpdateServer builds this link from the host of the proxied request plus /download/ and
		// the APK name, so fetching it goes back through the same proxy.
		assertEquals("http://update.example/download/release.apk", link);

		// the host's part: DownloadManager fetches the link to the destination and reports it
		try(InputStream in = new URL(link).openStream())
		{
			Path to = Paths.get(shadowOf(request).getDestination().getPath());
			Files.createDirectories(to.getParent());
			Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
		}
		assertTrue(update.log.toString().contains("download http://update.example/download/release.apk"));
		// True here and false after the broadcast shows that the app's completion receiver
		// unregistered once it handled this download id.
		assertTrue(waitsForDownloads(app));
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.idle(300);
		// the receiver looked the file up and let it go: not this app signed with the same key, no installer
		assertFalse(waitsForDownloads(app));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static boolean waitsForDownloads(Application app)
	{
		return shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Test
	public void releaseThatIsNotNewerShowsNoDialog() throws Exception
	{
		startWithRelease(1);
		assertTrue(update.log.toString().contains("{\"ResultCode\": 1}"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
