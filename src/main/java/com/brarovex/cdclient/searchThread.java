/*
 * Probes one IP address on TCP port 12340 on its own thread and reports the result to a Handler.
 * It connects within five seconds, sends an eight-byte request carrying a point, reads one string
 * reply and posts HANDLER_FINDSERVER with the parsed name and last field. A reset, or an I/O
 * failure with no message, is reported as already connected or connected by others; all other
 * failures end the thread silently.
 */
package com.brarovex.cdclient;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class searchThread extends Thread{
	private String m_szIP;
	private Handler mHandler;
	private Socket conSocket;
	private Point m_Pt;
	
	public searchThread(String szIP, Handler handler, Point pt)
	{
		super("searchThread");
		m_szIP = szIP;
		mHandler = handler;
		m_Pt = pt;
	}
	@Override
	public void run()
	{
		try {
			// Resolving first means an unresolvable host falls to the outer catch and nothing is
			// posted.
			InetAddress sc_inet_addr = InetAddress.getByName(m_szIP);
			try{
				conSocket = new Socket();
				SocketAddress sc_addr = new InetSocketAddress(m_szIP, 12340);
				conSocket.connect(sc_addr, 5000);
				// a server that accepts but never answers ends the probe
				conSocket.setSoTimeout(5000);
				DataOutputStream outa = new DataOutputStream(conSocket.getOutputStream());
				DataInputStream ins = new DataInputStream(conSocket.getInputStream());
				// request: "BenQ" followed by the point's x and y as two bytes each
				byte buffer[] = new byte[8];
				buffer[0] = 'B';
				buffer[1] = 'e';
				buffer[2] = 'n';
				buffer[3] = 'Q';
				// Each coordinate goes high byte first, e.g. x=1080 gives 4 then 56.
				buffer[4] = (byte)(m_Pt.x/256);
				buffer[5] = (byte)(m_Pt.x%256);
				buffer[6] = (byte)(m_Pt.y/256);
				buffer[7] = (byte)(m_Pt.y%256);
				outa.write(buffer);
				outa.flush();

				// readUTF expects a two-byte length prefix followed by modified UTF-8.
				String reply = ins.readUTF();
				Log.e("Sam searchThread","hostname from server:"+reply);
				String name = "";
				String Mac = null;
				// For a reply "Room:x;AA", Mac is "AA" and name is "Room"; Mac stays null without
				// ';', and name is the whole reply without ':'.
				int index = reply.lastIndexOf(";");
				if(index != -1){Mac = reply.substring(index+1, reply.length());}
				index = reply.indexOf(":");
				if(index != -1){name = reply.substring(0,index);}
				else {name = reply;}

				Bundle data = new Bundle();
				data.putString("ServerIP", m_szIP);
				data.putString("ServerName", name);
				data.putString("ServerWifiMac", Mac);
				if(m_szIP.equals(ConnectToServer.getConnectedIP()) == true){data.putBoolean("ServerConnected", true);}
				else {data.putBoolean("ServerConnected", false);}
				Message msg = new Message();
				msg.what = ConnectToServer.HANDLER_FINDSERVER;
				msg.setData(data);
				mHandler.sendMessage(msg);
				ins.close();
				outa.close();
				if(conSocket != null){conSocket.close();}
			}catch (IOException e) {
				if(e.getMessage() == null ||
						e.getMessage().contains("ECONNRESET") == true)
				{
					// Matching the connected IP means this device holds the link.
					String conn_ip = ConnectToServer.getConnectedIP();
					if(conn_ip != null && m_szIP.equals(conn_ip) == true)
					{
						mHandler.sendEmptyMessage(ConnectToServer.HANDLER_ALREADY_CONNECT);
					}
					else
					{
						Message msg = new Message();
						msg.what = ConnectToServer.HANDLER_CONNECT_BYOTHERS;
						msg.arg1 = 0;
						msg.obj = m_szIP;
						mHandler.sendMessage(msg);
					}

					
				}
				// Closes the socket on every failure, reported or not.
				if(conSocket != null){conSocket.close();}
			}
		} catch (UnknownHostException e2) {
		} catch (IOException e3) {
		}
	}
}
