/*
 * Opens a TCP connection to a remote server in the background, sends the device's screen size,
 * then runs a reader thread that decodes integer message codes from the server into broadcasts,
 * handler messages, a status-bar notification and saved preferences. The socket, streams, reader
 * thread, handler, context and the isConnect and isSupportInput flags are all static, so every
 * instance and every caller of the static methods shares one connection. The order is:
 * onPreExecute closes any previous connection, doInBackground connects and starts the reader, and
 * onPostExecute reports only failure. Success is reported only when the server sends the -1
 * handshake. closeStreams and writeFailed lock on the class and reset the shared state, and a lost
 * connection is passed to the handler as HANDLER_RECONNECT after 1500 ms.
 */
package com.brarovex.cdclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brarovex.remote.object.App;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ConnectToServer extends AsyncTask<String, String, Boolean>
{
	/**
	 * Connects to the server with the given IP address, port and server name,
	 * sends this device's screen size and starts a thread that reads
	 * the server's messages. Connection state changes are reported to the handler.
	 */

	// handler message codes
	public final static int HANDLER_RECONNECT		= 0;
	/**
	 * Of these codes, this class itself sends only HANDLER_RECONNECT, HANDLER_CONNECT_SUCCESS,
	 * HANDLER_CONNECT_FAILED and HANDLER_CONNECT_BYOTHERS.
	 */
	public final static int HANDLER_CONNECT_SUCCESS = 1;
	public final static int HANDLER_CONNECT_FAILED	= 2;
	public final static int HANDLER_SEARCH_DONE		= 3;
	public final static int HANDLER_NO_INTERNET		= 4;
	public final static int HANDLER_FINDSERVER		= 5;
	public final static int HANDLER_INTERRUPTSEARCHING	= 6;
	public final static int HANDLER_ALREADY_CONNECT	= 7;
	public final static int HANDLER_CONNECT_BYOTHERS	= 8;
	
	/**
	 * Static and overwritten by each constructor, so the reader thread and writeFailed post to the
	 * handler of the most recently built instance.
	 */
	private static Handler mHandler;
	private static Context mContext;
	/**
	 * One shared socket, null whenever closeStreams has run.
	 */
	private static Socket mServerSocket;
	private static Thread mReaderThread;
	/**
	 * Becomes true only on the server's first -1 code after a connect; closeStreams sets it back
	 * to false.
	 */
	public static boolean isConnect = false;
	/**
	 * -1 means not yet known, 1 means the server sent 120, and 0 means it sent 121; it is reset to
	 * -1 on disconnect.
	 */
	public static int isSupportInput = -1;
	private static SharedPreferences mSharedPreferences;
	
	private final static boolean DEBUG = true;
	private final static String TAG = "Nick ConnectToServer";
	/**
	 * Raw socket stream, also handed to other code by getOutputStream, and wrapped by
	 * mDataOStoServer.
	 */
	private static OutputStream mOStoServer;
	private static DataInputStream  mDataISfromServer;
	private static DataOutputStream mDataOStoServer;

	private static NotificationManager mNotificationManager = null;
	/**
	 * Id of the connected notification; the FLAG_NO_CLEAR notification is removed only through
	 * cancelAll.
	 */
	private final int SHOWNOTIFICATION = 1001;

	public ConnectToServer(Context ctx, Handler h)
	{
		mHandler = h;
		mContext = ctx;
		mSharedPreferences = mContext.getSharedPreferences("RCInfo", Context.MODE_PRIVATE);
		
		mNotificationManager = (NotificationManager)
			mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// class / var to store last connect's information
	private String mLastConnectIP;
	/**
	 * These are per instance, while the connection is static. The IP is set before connecting,
	 * port and name only after the screen size is written, and all three are saved to preferences
	 * when the -1 handshake arrives.
	 */
	private String mLastConnectPort;
	private String mLastConnectName;

	/**
	 * Returns null until doInBackground has run on this instance.
	 */
	public String getLastConnectIP()
	{
		return mLastConnectIP;
	}

	/**
	 * Fetches the socket's stream the first time it is asked for and caches it. Returns null with
	 * no socket. After closeStreams the cached stream is closed and cleared, so callers must fetch
	 * it again after a reconnect.
	 */
	public static OutputStream getOutputStream() throws IOException
	{
		if(mServerSocket != null)
		{
			if(mOStoServer == null)
			{
				mOStoServer = mServerSocket.getOutputStream();
			}
			return mOStoServer;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the remote end's address text, or null when there is no socket or no address.
	 */
	public static String getConnectedIP()
	{
		String IP = null;
		if(mServerSocket != null)
		{
			InetAddress address = mServerSocket.getInetAddress();
            if(address != null)
            {
            	IP = address.getHostAddress();
            }
		}
		return IP;
	}

	/**
	 * Closes data input, data output, raw output and then the socket. If any close throws, the
	 * rest of the try block is skipped, but the reader, flag and notification resets below still
	 * run.
	 */
	public static synchronized void  closeStreams()
	{
		if(DEBUG) Log.e(TAG, "closeStreams");
		try
		{
			if(mServerSocket != null)
			{
				if(mDataISfromServer != null)
				{
					mDataISfromServer.close();
					mDataISfromServer=null;
				}
				if(mDataOStoServer != null)
				{
					mDataOStoServer.close();
					mDataOStoServer=null;
				}
				if(mOStoServer != null)
				{
					mOStoServer.close();
					mOStoServer=null;
				}
				mServerSocket.close();
			}
			mServerSocket=null;
		}
		catch (IOException e)
		{
		}

		// A blocked readInt is released by the socket close above, which makes it throw; the
		// reference is then dropped.
		if(mReaderThread != null && mReaderThread.isAlive())
			mReaderThread.interrupt();
		mReaderThread = null;

		// reset state for disconnection
		isConnect = false;
		isSupportInput = -1;

		if(mNotificationManager != null)
		{
			// Removes the connected notification along with any others this app posted.
			mNotificationManager.cancelAll();
		}
	}

	/**
	 * A write to the server failed: handled as the reader handles a lost connection, once. The
	 * reconnect hands the pages a new stream.
	 */
	public static synchronized void writeFailed()
	{
		// The guard means only the first failed write after a handshake schedules a reconnect,
		// because closeStreams clears isConnect before any later caller gets the lock.
		if(isConnect == true)
		{
			closeStreams();
			mHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT, 1500);
		}
	}

	@Override
	protected void onPreExecute()
	{
		// Runs before doInBackground, so the static fields are free before the new socket is
		// stored in them.
		closeStreams();
	}

	@Override
	protected Boolean doInBackground(String... variable)
	{
		// The arguments are host, port as a decimal string, and server name. parseInt runs outside
		// the try, so a port that is not a number is not turned into FALSE.
		mLastConnectIP = variable[0];
		SocketAddress sc_addr = new InetSocketAddress(variable[0],Integer.parseInt(variable[1]));

		try
		// connect to the server passing the IP(variable[0])&&port(variable[1])
		{
			mServerSocket = new Socket();
			// low-delay type of service
			mServerSocket.setTrafficClass(0x10);
			mServerSocket.setTcpNoDelay(true);
			mServerSocket.setPerformancePreferences(0, 2, 1);	// latency 2, bandwidth 1
			
			//set connection time-out
			mServerSocket.connect(sc_addr, 10000);

			mOStoServer       = mServerSocket.getOutputStream();
			mDataOStoServer   = new DataOutputStream(mOStoServer);
			mDataISfromServer   = new DataInputStream(mServerSocket.getInputStream());
			Point m_Pt = getScreenSize();
			// 'S' followed by width and height, each as two bytes
			byte Buffer[] = {83, (byte)(m_Pt.x/256), (byte)(m_Pt.x%256), (byte)(m_Pt.y/256), (byte)(m_Pt.y%256)};
			mDataOStoServer.write(Buffer);
			mDataOStoServer.flush();
			// Version "1" is stored on every connect; the reader raises it to "2" on any code
			// above 100.
			mSharedPreferences.edit().putString("ServerVersion", "1").commit();
			mLastConnectPort = variable[1];
			mLastConnectName = variable[2];
			// The reader starts only after all streams exist, so its first readInt has a stream to
			// read from.
			mReaderThread = new Thread(readServerMessages);
			mReaderThread.start();
		}
		catch(UnknownHostException e)
		{
			// Both failures give FALSE, which onPostExecute turns into HANDLER_CONNECT_FAILED.
			return Boolean.FALSE;
		}
		catch(IOException e)
		{
			return Boolean.FALSE;
		}
		// TRUE means only that the socket is open and the reader is running; isConnect stays false
		// until the -1 handshake.
		return Boolean.TRUE;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if(result == false)
		{
			isConnect = false;

			Message msg = new Message();
			msg.what = HANDLER_CONNECT_FAILED;
			// Carries the IP of this attempt, or null if doInBackground never set it.
			msg.obj = mLastConnectIP;	//obj for popup dialog
			mHandler.sendMessage(msg);
		}
	}

	// thread that always waits for messages from the server
	private Runnable readServerMessages = new Runnable()
	{
		// Each pass reads one big-endian int code and then that code's payload. Strings arrive
		// through readUTF, with a 2-byte length followed by modified UTF-8.
		public void run()
		{
			Looper.prepare();
			while (true)
			{
				// Reset every pass, so when readInt itself fails the catch sees 0. It keeps the
				// code when a payload read fails.
				int nCode=0;
				try
				{
					nCode = mDataISfromServer.readInt();
					// Any code above 100, including 120, 121 and codes not handled below, marks
					// the server as version "2" before the switch.
					if(nCode > 100)
					{
						mSharedPreferences.edit().putString("ServerVersion", "2").commit();
					}
					switch(nCode)
					{
					case 0:
						//(client:  read -> 0, disable keyboard) (server: write ->0, begin)
						Log.e("CloudRemote ConnectToServer", "Hide");
						Intent intent_hide = new Intent(TextEditActivity.INTENT_EDIT_CHANGE);
						intent_hide.putExtra(TextEditActivity.FLAG_CAN_EDIT, false);
						mContext.sendBroadcast(intent_hide);
						break;
					case 1://(client: read -> 1, enable keyboard) (server: write ->1, begin)
						Log.e("CloudRemote ConnectToServer", "Show");
						Intent intent_show = new Intent(TextEditActivity.INTENT_EDIT_CHANGE);
						intent_show.putExtra(TextEditActivity.FLAG_CAN_EDIT, true);
						mContext.sendBroadcast(intent_show);
						break;
					case 2://(client: read -> 2, enable keyboard) (server: write ->2,begin)
						// followed by input type and input option
						int inputType = mDataISfromServer.readInt();
						int inputOption = mDataISfromServer.readInt();
						Intent intent_edit = new Intent(TextEditActivity.INTENT_EDIT_CHANGE);
						intent_edit.putExtra(TextEditActivity.FLAG_CAN_EDIT, true);
						intent_edit.putExtra(TextEditActivity.FLAG_INPUT_TYPE, inputType);
						intent_edit.putExtra(TextEditActivity.FLAG_INPUT_OPTION, inputOption);
						mContext.sendBroadcast(intent_edit);
						break;
					case 10:
						// (Client : Read App ComponentName)
						// (Server : Write App ComponentName)
						// App is started.
						String cn = mDataISfromServer.readUTF();
						Intent intent_app_opened = new Intent(AppListActivity.INTENT_APP_OPENED);
						intent_app_opened.putExtra(AppListActivity.INTENT_EXTRA_NAME_COMPONENTNAME, cn);
						mContext.sendBroadcast(intent_app_opened);
						break;
					case 11:
						// (Server: write(11))
						// (Client: read(11))
						// App open is canceled.
						Intent intent_app_open_failed = new Intent(AppListActivity.INTENT_APP_OPEN_FAILED);
						mContext.sendBroadcast(intent_app_open_failed);
						break;
					case 101://(client: read -> 101, get app list begin)
						Intent intent_app_add = new Intent(AppListActivity.INTENT_APP_ADD);
						intent_app_add.putExtra(AppListActivity.INTENT_EXTRA_NAME_FLAG, 1);
						mContext.sendBroadcast(intent_app_add);
						// Flag 1 before and flag 2 after mark the start and end of a full list;
						// each line in between is one App in JSON.
						while(true)
						{
							String app_json = mDataISfromServer.readUTF();
							// The end marker is matched exactly, so any other text, including an
							// empty string, is parsed as JSON.
							if("{finish}".equals(app_json))
							{
								break;
							}

							Gson gson        = new Gson();
							App receiveApp   = gson.fromJson(app_json, App.class);
							Intent intent_add = new Intent(AppListActivity.INTENT_APP_ADD);
							intent_add.putExtra(AppListActivity.INTENT_EXTRA_NAME_APP, receiveApp);

							mContext.sendBroadcast(intent_add);
						}
						if(DEBUG) Log.d(TAG, "get AppList finished");
						Intent intent_app_add_2 = new Intent(AppListActivity.INTENT_APP_ADD);
						intent_app_add_2.putExtra(AppListActivity.INTENT_EXTRA_NAME_FLAG, 2);
						mContext.sendBroadcast(intent_app_add_2);
						break;
					case 110:
						//Receive add application
						String app_json = mDataISfromServer.readUTF();
						Gson gson        = new Gson();
						App receiveApp   = gson.fromJson(app_json, App.class);
						Intent intent_add = new Intent(AppListActivity.INTENT_APP_ADD_ONE);
						intent_add.putExtra(AppListActivity.INTENT_EXTRA_NAME_APP, receiveApp);
						mContext.sendBroadcast(intent_add);
						break;
					case 111:
						//Receive remove application
						String pkg = mDataISfromServer.readUTF();
						// An empty package name sends no broadcast.
						if(pkg!=null && !"".equals(pkg))
						{
							Intent intent_del = new Intent(AppListActivity.INTENT_APP_DEL);
							intent_del.putExtra(AppListActivity.INTENT_EXTRA_NAME_APP_PKG, pkg);
							mContext.sendBroadcast(intent_del);
						}
						break;
					case -2:
						// connected by others: close and stop reading
						String conn_ip = getConnectedIP();
						closeStreams();
						isConnect = false;
						Message msg_connect_by_others = new Message();
						msg_connect_by_others.what = HANDLER_CONNECT_BYOTHERS;
						msg_connect_by_others.arg1 = 1;
						msg_connect_by_others.obj = conn_ip;
						mHandler.sendMessage(msg_connect_by_others);
						// Returns instead of breaking, so the thread ends and no reconnect is
						// scheduled for this code.
						return;
					case -1:
						// server handshake: reply 0 and mark as connected
						mDataOStoServer.writeInt(0);
						if(isConnect == false)
						{
							isConnect = true;
							//save the information of the server connected last time
							mSharedPreferences.edit().putString("ServerIP", mLastConnectIP).commit();
							mSharedPreferences.edit().putString("ServerPort", mLastConnectPort).commit();
							mSharedPreferences.edit().putString("ServerName", mLastConnectName).commit();
	
							mHandler.sendEmptyMessage(HANDLER_CONNECT_SUCCESS);

							// Show notification in status bar
							{
								CharSequence tickerText = mContext.getString(R.string.PCM_connected);
								CharSequence contentTitle = tickerText;
								CharSequence contentText = mLastConnectIP;
								Notification notif = new Notification(R.drawable.icon, tickerText,
									System.currentTimeMillis());
								// The user cannot swipe the notification away; it goes only when
								// closeStreams or the reader's catch calls cancelAll.
								notif.flags |= Notification.FLAG_NO_CLEAR;
								notif.setLatestEventInfo(mContext, contentTitle, contentText,
									PendingIntent.getActivity(mContext, 0,
									new Intent(mContext, RemoteActivity.class), 0));
								mNotificationManager.notify(SHOWNOTIFICATION, notif);
							}
						}
						break;
					case 120:
						// server supports keyboard input
						isSupportInput = 1;
						break;
					case 121:
						// server does not support keyboard input
						isSupportInput = 0;
						break;
					// Unknown codes are skipped and no payload is read for them.
					default:
						break;
					}
				}
				catch(IOException e)
				{
					if(DEBUG) Log.d(TAG, "readServerMessages catch IOException: " + e.toString());

					if(mNotificationManager != null)
					{
						mNotificationManager.cancelAll();
					}

					// A failure with no message schedules a reconnect unless the last code read
					// was -2.
					if(e.getMessage() == null)
					{
						if(nCode != -2)
						{
							closeStreams();
							mHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT, 1500);
						}
					}
					else if(e.getMessage().contains("timed out") ||
						e.getMessage().contains("ECONNRESET") ||
						e.getMessage().contains("Connection reset by peer"))
					{
						// connection lost: reconnect if a network is available, otherwise report failure
						if(isConnected())
						{
							closeStreams();
							mHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT, 1500);
						}
						else
						{
							// Posted with no obj, unlike the failure from onPostExecute.
							mHandler.sendEmptyMessage(HANDLER_CONNECT_FAILED);
							closeStreams();
						}
					}
					else if(e instanceof EOFException)
					{
						// InputStream end
						Log.e("ConnectToServer", "EOFException:" + e.getLocalizedMessage());
						// Keeps looping and reads again on the same stream.
						continue;
					}
					// Any other IOException ends the thread and sends the handler no message.
					break;
				}
			}
		}
	};

	// get this device's screen size
	private Point getScreenSize()
	{
		// Width and height in pixels of the default display.
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();
		return size;
	}

	/**
	 * Returns true whenever an active network is reported, without checking whether that network
	 * is connected right now.
	 */
	private boolean isConnected()
	{
		boolean connected = false;
		ConnectivityManager mCM;
		mCM = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(mCM != null)
		{
			NetworkInfo info = mCM.getActiveNetworkInfo();
			if(info != null)
			{
				connected=true;
			}
		}
		return connected;
	}
}
