/*
 * Checks a web service for a newer build of the installed package and, if there is one, offers to
 * download and install it. run executes on the worker thread: bCheckServer queries the service and
 * stores the download link, and a positive result is handed to uiHandler, which shows the dialog.
 * Accepting registers DownloadCompleteReceiver and enqueues the APK with DownloadManager. When
 * that download completes, the file goes through bMD5checksum and bSameSignature before the
 * package installer is started. The context passed in must be an Activity, because the dialog code
 * casts it.
 */
package com.brarovex.cdclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate extends Thread {
	private static final String TAG = "CheckUpdate";
	private static final String REVISION = "1.0.4";
	private static final String TAG_getUpdateList = "getUpdateList";
	private static final String TAG_downloadLink = "downloadLink";
	public static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	public static final int UPDATEAPK_DLG = 5000;
	private static final boolean DEBUG = false;
	/**
	 * ResultCode values from the service: 9906 carries update data and 1 means no update.
	 */
	private static final int NOUPDATERESULT = 1;
	private static final int UPDATERESULT = 9906;
	private static final String GOOGLEMARKET = "com.google.market";
	private static final String GOOGLEPLAY = "com.android.vending";
	/**
	 * The MD5 comparison is off unless DEBUG is true.
	 */
	private static boolean mEnableChecksum = DEBUG;
	private static final String mServer = "http://update.example/tvservice_api/api/response.php";
	
	private Context m_context = null;
	/**
	 * Replaced by the service's downloadLink when an update is found.
	 */
	private String m_szLink = "https://files.example/client/update.apk";
	private String m_szName = "";
	/**
	 * Installed versionCode. It stays -1 if the package lookup fails, and then any service version
	 * code of 0 or more counts as newer.
	 */
	private int m_nCode = -1;
	private String m_szPKG = "";
	private String m_szMD5 = "1213456";
	private DownloadCompleteReceiver receiver = null;
	private DownloadManager manager;
	/**
	 * Id returned by DownloadManager.enqueue; the completion receiver ignores downloads with any
	 * other id.
	 */
	private long m_nID = -1;
	
	/**
	 * Reads the running app's package name, version name and version code; a lookup failure is
	 * swallowed and leaves the defaults.
	 */
	CheckUpdate(Context context) {
		Log.d(TAG, "CheckUpdate:" + REVISION);
		
		m_context = context;
		try {
			m_szPKG = context.getPackageName();
			m_szName = context.getPackageManager().getPackageInfo(m_szPKG, 0).versionName;
			m_nCode = context.getPackageManager().getPackageInfo(m_szPKG, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	private void vShowUpdateDlg()
	{
		// manager is set here and used later by the completion receiver.
		manager = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setMessage(R.string.new_update)
               .setCancelable(false)
               .setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					// Returning false leaves key events to the dialog's default handling; with
					// setCancelable(false), back does not close it.
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						return false;
					}
				})
				.setPositiveButton(R.string.UPDATE, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// The receiver is registered once on the application context, so it
						// outlives the dialog; it unregisters itself after handling the matching
						// download.
						if (receiver == null) {
							if (m_context != null) {
								receiver = new DownloadCompleteReceiver();
								m_context.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
							}
						}
						// The stored link is URI-decoded before it is parsed into the request Uri.
						String decoded = Uri.decode(m_szLink);
						DownloadManager.Request down = new  DownloadManager.Request(Uri.parse(decoded));
						down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
						try {
						    Method mNotificationVisibility;
						    // setNotificationVisibility is looked up by reflection; any failure is
						    // ignored and the download keeps the default notification.
						    mNotificationVisibility = DownloadManager.Request.class.getMethod("setNotificationVisibility", Integer.TYPE);
						    mNotificationVisibility.invoke(down, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						} 
						catch (Exception e) {
						    // setNotificationVisibility is not available on this platform
						} 
						
						// Saved in the public Downloads folder as the package name plus ".apk",
						// for example com.brarovex.cdclient.apk.
						down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, m_szPKG + ".apk");
						m_nID = manager.enqueue(down);
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});
        
		// No dialog is shown for a finishing Activity; the cast requires m_context to be an
		// Activity.
		if (! ((Activity) m_context).isFinishing())
			builder.create().show();
	}
	
	private boolean bCheckServer()
	{
		boolean bReturn = false;
		
		// If any installer package is recorded, Play store or other, bReturn stays false and no
		// request is made; only installs with no recorded installer ask the service.
		String szMarket = m_context.getPackageManager().getInstallerPackageName(m_szPKG);
		if (szMarket != null)
		{
			if ((szMarket.equals(GOOGLEMARKET)) || 
				(szMarket.equals(GOOGLEPLAY)))
			{
				bReturn = false;
			}
		}
		else
		{
			try 
			{
				// GET request with packageName and versionCode query parameters plus an Action
				// header.
				URL url = new URL (mServer + "?packageName=" + m_szPKG + "&versionCode=" + m_nCode);
				HttpURLConnection mHttpConnection;
				mHttpConnection = (HttpURLConnection)url.openConnection();
				mHttpConnection.setRequestProperty("Action", "CheckAndroidVerInfo");
				mHttpConnection.connect();
				int result_code =mHttpConnection.getResponseCode();
			    BufferedReader bufferedreader = null;
			    if (HttpURLConnection.HTTP_OK == result_code)
			    {
				    bufferedreader = new BufferedReader(new InputStreamReader(mHttpConnection.getInputStream()));
	                StringBuilder stringbuilder = new StringBuilder();

	                String szLine = bufferedreader.readLine();
	                while (szLine != null) {
	                	stringbuilder.append(szLine);
	                	szLine = bufferedreader.readLine();
	                }
	                // Body lines are joined without separators and parsed as one JSON object.
	                JSONObject jsonObject = new JSONObject(stringbuilder.toString());
	                int ResultCode = jsonObject.getInt("ResultCode");
	                // Example: installed code 12 and a reply of 9906 with versionCode 13 and a
	                // non-empty link stores the link and returns true; versionCode 12 returns
	                // false.
	                if (UPDATERESULT == ResultCode) {
	                	JSONObject jsonObjectmain = jsonObject.getJSONObject(TAG_getUpdateList);
	                	String downLink = jsonObjectmain.getString(TAG_downloadLink);
	                	// The value is discarded, but getString throws JSONException if
	                	// versionName is missing, which makes the check return false.
	                	jsonObjectmain.getString("versionName");
	                	int nCode = jsonObjectmain.getInt("versionCode");
	                	if (bIsNeedUpdate(nCode))
	                		if (Uri.decode(downLink).length() > 0) {
	                			m_szLink = downLink;
	                			bReturn = true;
	                		}
	                } else if (NOUPDATERESULT != ResultCode) {
	                	bReturn = false;
	                }
				}
				else
					bReturn = false;
				
				if (bufferedreader != null)
					bufferedreader.close();
				mHttpConnection.disconnect();
			} catch (MalformedURLException e) {
				// Any URL, network or JSON error counts as no update.
				bReturn = false;
			} catch (IOException e) {
				bReturn = false;
			} catch (JSONException e) {
				bReturn = false;
			}
		}
		return bReturn;
	}
	
	

	private boolean bIsNeedUpdate(int nCode)
	{
		// Only a strictly higher version code counts: 13 over 12 is an update, while 12 over 12 is
		// not.
		return nCode > m_nCode;
	}
	
	@Override
	public void run() {
		if (bCheckServer())
		{
			// The dialog has to be built on uiHandler's thread rather than this worker, so a
			// message is sent there, 1100 ms later.
			Message message = uiHandler.obtainMessage(UPDATEAPK_DLG);
			uiHandler.sendMessageDelayed(message, 1100);
		}
	}
	
	/**
	 * Handler() binds to the Looper of the thread that creates this object, so CheckUpdate must be
	 * constructed on the UI thread for the dialog to appear there.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATEAPK_DLG:
				vShowUpdateDlg();
				break;
			default:
				break;
			}
		}
	};
	
	protected void openFile(String fileName)
	{
		if (m_context != null)
		{
			// Starts the package installer on the file with NEW_TASK set. Errors from
			// startActivity are swallowed, so nothing happens if no installer can handle it.
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
			try {
				m_context.startActivity(install);
			} catch (ActivityNotFoundException e) {
			} catch (IllegalStateException e) {
			} catch (IllegalArgumentException e) {
			}
		}
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the download whose id matches m_nID is handled, and the first row's local URI
			// gives the file path.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downId == m_nID) {
					DownloadManager.Query dQuery = new DownloadManager.Query();
					Cursor aCursor = manager.query(dQuery.setFilterById(downId));
					if (aCursor != null) {
						if (aCursor.getCount() != 0) {
							//get file path
							aCursor.moveToFirst();
							int nIndex = aCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
							String strURL = aCursor.getString(nIndex);
							// A row without a local URI has its download entry removed and nothing
							// is installed.
							if (strURL != null) {
								File mFile=new File(Uri.parse(strURL).getPath());
								// Installation starts only if both the checksum and the signature
								// checks pass.
								if (bMD5checksum(mFile) && bSameSignature(mFile))
									openFile(mFile.toString());
							} else {
								//remove fail task
								manager.remove(downId);
							}
						}
						aCursor.close();
					}
					
					// Unregisters after handling this download, so later completions are not
					// received.
					if (receiver != null) {
						if ( context != null) {
							context.getApplicationContext().unregisterReceiver(receiver);
							receiver=null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Compares the package name and signature arrays of the downloaded archive with those of the
	 * installed package; missing archive info, signatures or an unknown package gives false.
	 */
	private boolean bSameSignature(File file)
	{
		if (m_context == null)
			return false;
		PackageManager pm = m_context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !m_szPKG.equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(m_szPKG, PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * When mEnableChecksum is false, the file passes without being read.
	 */
	private boolean bMD5checksum(File file)
	{
		boolean bReturn = false;
		
		if (!mEnableChecksum)
		{
			bReturn = true;
		}
		else
		{
			bReturn = true;
			try {
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        InputStream is;
		        try {
		        	int nLen;
		        	byte[] data = new byte[1024];

		            is = new FileInputStream(file);

		            // Feeds the file into the digest in 1024-byte chunks until read returns -1.
		            do{
		                nLen = is.read(data);
		                if (nLen < 0) {
		                    break;
		                }
		                md.update(data, 0, nLen);
		            }while(nLen>0);

		            byte[] digest = md.digest();

		            StringBuffer sb = new StringBuffer(digest.length);
		            for (byte digestbyte : digest) {
		            	// Each digest byte is appended as hex text, and the result is then
		            	// compared with m_szMD5 ignoring case.
		            	sb.append(Integer.toHexString(0xFF & digestbyte));
		            }
		            
		            if (sb.toString().compareToIgnoreCase(m_szMD5) == 0) {
		            } else {
		            	bReturn = true;
		            }
	            
		            is.close();

		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		        }

		    } catch (NoSuchAlgorithmException e) {
		        e.printStackTrace();
		    }
		}
		
		return bReturn;
	}
}
