// STAND-IN for the maker's update server, not the real one: see the class comment below.
package com.brarovex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the maker's update server, which cannot be had. It holds one release (versionCode,
 * versionName and an APK file) and is reached as the JVM's HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=PORT), so CheckUpdate's own address stays as it is. It answers the check
 * request with 9906 and a download link when its release is newer than the versionCode the
 * client sends, with 1 when not, and serves the file at that link.
 *
 * Alone: java stubs/com/brarovex/stubs/UpdateServer.java PORT VERSION_CODE VERSION_NAME APK_FILE
 */
public class UpdateServer
{
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final int versionCode;
	private final String versionName;
	private final Path apk;

	/** Listens on 127.0.0.1:port (0 takes a free port) at once. */
	public UpdateServer(int port, int versionCode, String versionName, Path apk) throws IOException
	{
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	private void log(String line)
	{
		log.add(line);
		System.out.println("[UpdateServer] " + line);
	}

	private void answer(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		String query = x.getRequestURI().getRawQuery();
		byte[] body;
		int status = 200;
		if(path.endsWith("/" + apk.getFileName()))
		{
			log("download " + x.getRequestURI());
			body = Files.readAllBytes(apk);
		}
		else if("CheckAndroidVerInfo".equals(x.getRequestHeaders().getFirst("Action")) && query != null)
		{
			int clientCode = -1;
			for(String pair : query.split("&"))
				if(pair.startsWith("versionCode="))
					clientCode = Integer.parseInt(pair.substring(12));
			String link = "http://" + x.getRequestURI().getHost() + "/download/" + apk.getFileName();
			String json = versionCode > clientCode
					? "{\"ResultCode\": 9906, \"getUpdateList\": {\"downloadLink\": \"" + link + "\", \"versionName\": \""
						+ versionName + "\", \"versionCode\": " + versionCode + "}}"
					: "{\"ResultCode\": 1}";
			log("check " + query + " -> " + json);
			body = json.getBytes(StandardCharsets.UTF_8);
		}
		else
		{
			log("refused " + x.getRequestURI());
			status = 404;
			body = new byte[0];
		}
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try(OutputStream out = x.getResponseBody())
		{
			out.write(body);
		}
	}

	public void close()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], Paths.get(args[3]));
		System.out.println("[UpdateServer] release " + args[2] + " (" + args[1] + ") as proxy on 127.0.0.1:" + s.port());
	}
}
