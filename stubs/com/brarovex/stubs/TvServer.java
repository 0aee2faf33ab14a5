// STAND-IN for the TV/PC server, not the real one: see the class comment below.
package com.brarovex.stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the TV/PC server program that cdclient controls. The real server is a device
 * program and is not rebuilt here. This one speaks the client's protocol on port 12340 from its
 * own state (its name, MAC, app list and one text field) and prints every packet it decodes.
 *
 * Alone: java stubs/com/brarovex/stubs/TvServer.java [--bind 127.0.0.2] [--name NAME] [--mac MAC]
 *        [--apps stubs/apps.jsonl] [--no-input] [--ime-action N]
 * then commands on standard input: add JSON | remove PACKAGE | focus | blur | drop | reset | quit.
 * In tests the same commands are its methods.
 */
public class TvServer
{
	public static final int PORT = 12340;

	/** Every decoded packet and event, in order. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** Whether it accepts text input (120) or refuses it (121). */
	public boolean acceptsInput = true;
	/** The IME action and input type it reports for its text field (code 2). */
	public int imeAction = 2;
	public int inputType = 1;
	/** Sessions started so far. */
	public volatile int sessions;

	private final String name;
	private final String mac;
	private final List<String> apps;
	private final StringBuilder text = new StringBuilder();
	private final ServerSocket server;
	private volatile Socket session;
	private DataOutputStream out;

	/** Listens on bind:12340 at once; mac may be null, apps holds one App JSON a string. */
	public TvServer(String bind, String name, String mac, List<String> apps) throws IOException
	{
		this.name = name;
		this.mac = mac;
		this.apps = Collections.synchronizedList(new ArrayList<String>(apps));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(bind, PORT));
		daemon(new Runnable() {
			public void run() { accept(); }
		});
	}

	public synchronized String text()
	{
		return text.toString();
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void log(String line)
	{
		log.add(line);
		System.out.println("[TvServer] " + line);
	}

	private void accept()
	{
		while(!server.isClosed())
		{
			try
			{
				final Socket s = server.accept();
				daemon(new Runnable() {
					public void run() { serve(s); }
				});
			}
			catch(IOException e)
			{
			}
		}
	}

	private void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			int first = in.read();
			byte[] b = new byte[first == 'S' ? 4 : 7];
			in.readFully(b);
			int w = (b[b.length - 4] & 0xff) << 8 | (b[b.length - 3] & 0xff);
			int h = (b[b.length - 2] & 0xff) << 8 | (b[b.length - 1] & 0xff);
			if(first != 'S')
			{
				// a search probe: four letters and the screen size, answered with the name
				log("probe " + (char)first + new String(b, 0, 3, StandardCharsets.US_ASCII) + " screen " + w + "x" + h);
				new DataOutputStream(s.getOutputStream()).writeUTF(name + ":" + PORT + (mac == null ? "" : ";" + mac));
				s.close();
				return;
			}
			log("session from " + s.getInetAddress().getHostAddress() + " screen " + w + "x" + h);
			synchronized(this)
			{
				session = s;
				out = new DataOutputStream(s.getOutputStream());
				sessions++;
			}
			send(-1);
			log("handshake reply " + in.readInt());
			send(acceptsInput ? 120 : 121);
			send(2, inputType, imeAction);
			while(true)
				packet(in);
		}
		catch(EOFException e)
		{
			log("session closed");
		}
		catch(IOException e)
		{
			log("connection ended: " + e.getMessage());
		}
	}

	private void packet(DataInputStream in) throws IOException
	{
		byte[] p = new byte[8];
		in.readFully(p);
		int type = p[0] & 0xff;
		if(type == 0x42 && p[3] == 2)
			log("touch x=" + ((p[1] & 0xff) << 8 | (p[2] & 0xff)) + " y=" + ((p[5] & 0xff) << 8 | (p[6] & 0xff)) + " sync=" + p[4]);
		else if(type == 0x42)
			log(String.format("key action=%d code=0x%02X", p[1], p[2] & 0xff));
		else if(type == 0x62 || type == 0x61)
		{
			String t = in.readUTF();
			synchronized(this)
			{
				if(type == 0x61)
					text.setLength(0);
				text.append(t);
			}
			log((type == 0x61 ? "replace \"" : "text v2 \"") + t + "\" field \"" + text() + "\"");
		}
		else if(type == 0x16)
		{
			int n = 1;
			while(n < 7 && p[n] != 0)
				n++;
			String c = new String(p, 1, n - 1, StandardCharsets.UTF_8);
			synchronized(this)
			{
				text.append(c);
			}
			log("text v1 \"" + c + "\" field \"" + text() + "\"");
		}
		else if(type == 99)
		{
			log("app list request");
			synchronized(this)
			{
				out.writeInt(101);
				for(String app : new ArrayList<String>(apps))
					out.writeUTF(app);
				out.writeUTF("{finish}");
				out.flush();
			}
		}
		else if(type == 100)
		{
			String component = in.readUTF();
			boolean known = find("componentNameFlattenToString", component) != null;
			log("open " + component + (known ? "" : " (not installed)"));
			if(known)
				send(10, component);
			else
				send(11);
		}
		else
			log("unknown packet " + java.util.Arrays.toString(p));
	}

	private synchronized void send(int... codes) throws IOException
	{
		for(int c : codes)
			out.writeInt(c);
		out.flush();
	}

	private synchronized void send(int code, String utf) throws IOException
	{
		out.writeInt(code);
		out.writeUTF(utf);
		out.flush();
	}

	private static String field(String json, String key)
	{
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private String find(String key, String value)
	{
		for(String app : new ArrayList<String>(apps))
			if(value.equals(field(app, key)))
				return app;
		return null;
	}

	/** Installs an app and tells the client (110). */
	public void addApp(String json) throws IOException
	{
		apps.add(json);
		log("added " + field(json, "packageName"));
		send(110, json);
	}

	/** Removes an app by package and tells the client (111). */
	public void removeApp(String pkg) throws IOException
	{
		apps.remove(find("packageName", pkg));
		log("removed " + pkg);
		send(111, pkg);
	}

	/** Its text field gains (1) or loses (0) the focus. */
	public void focus(boolean focused) throws IOException
	{
		log(focused ? "field focused" : "field gone");
		send(focused ? 1 : 0);
	}

	/** Ends the running session, as a server that goes away does. */
	public void dropSession() throws IOException
	{
		log("dropping the session");
		if(session != null)
			session.close();
	}

	/** Ends the running session with a reset (RST) instead of an orderly close. */
	public void resetSession() throws IOException
	{
		log("resetting the session");
		if(session != null)
		{
			session.setSoLinger(true, 0);
			session.close();
		}
	}

	public void close() throws IOException
	{
		server.close();
		if(session != null)
			session.close();
	}

	public static void main(String[] args) throws IOException
	{
		String bind = "127.0.0.2", name = "TvServer", mac = null;
		List<String> apps = new ArrayList<String>();
		boolean input = true;
		int ime = 2;
		for(int i = 0; i < args.length; i++)
		{
			if(args[i].equals("--bind")) bind = args[++i];
			else if(args[i].equals("--name")) name = args[++i];
			else if(args[i].equals("--mac")) mac = args[++i];
			else if(args[i].equals("--apps"))
			{
				for(String line : Files.readAllLines(Paths.get(args[++i])))
					if(line.trim().length() > 0)
						apps.add(line.trim());
			}
			else if(args[i].equals("--no-input")) input = false;
			else if(args[i].equals("--ime-action")) ime = Integer.parseInt(args[++i]);
		}
		TvServer tv = new TvServer(bind, name, mac, apps);
		tv.acceptsInput = input;
		tv.imeAction = ime;
		System.out.println("[TvServer] " + name + " listening on " + bind + ":" + PORT);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = stdin.readLine()) != null; )
		{
			String[] cmd = line.trim().split(" ", 2);
			try
			{
				if(cmd[0].equals("add")) tv.addApp(cmd[1]);
				else if(cmd[0].equals("remove")) tv.removeApp(cmd[1]);
				else if(cmd[0].equals("focus")) tv.focus(true);
				else if(cmd[0].equals("blur")) tv.focus(false);
				else if(cmd[0].equals("drop")) tv.dropSession();
				else if(cmd[0].equals("reset")) tv.resetSession();
				else if(cmd[0].equals("quit"))
				{
					tv.close();
					return;
				}
			}
			catch(IOException | RuntimeException e)
			{
				System.out.println("[TvServer] " + line + ": " + e);
			}
		}
		// no more input (started in the background): serve until killed
		try
		{
			Thread.currentThread().join();
		}
		catch(InterruptedException e)
		{
		}
	}
}
