// Stand-in for the video cloud's storage bucket: an HTTP server on this machine (loopback only).
// A GET on /sign/<key> answers a pre-signed upload URL for the key, good for a minute, as JSON
// {"url": ..., "expiresAt": ...}; a PUT on /files/<key> stores the file, a DELETE removes it. It
// keeps a log of every request it took.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VideoCloudBucket
{
	private static VideoCloudBucket instance = null;

	private final HttpServer server;
	private final Map<String, byte[]> files = Collections.synchronizedMap(new TreeMap<String, byte[]>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized VideoCloudBucket getInstance() throws IOException
	{
		if (instance == null)
			instance = new VideoCloudBucket();
		return instance;
	}

	private VideoCloudBucket() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl()
	{
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public Map<String, byte[]> getFiles()
	{
		return files;
	}

	/** Each request as "METHOD path size -> status". */
	public List<String> getRequests()
	{
		synchronized(requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		try (InputStream in = exchange.getRequestBody())
		{
			body = in.readAllBytes();
		}
		int status = 200;
		byte[] reply = new byte[0];
		if (method.equals("GET") && path.startsWith("/sign/"))
			reply = new ObjectMapper().writeValueAsBytes(Map.of("url", getUrl() + "/files/" + path.substring(6),
					"expiresAt", LocalDateTime.now(ZoneOffset.UTC).plusMinutes(1).toString()));
		else if (method.equals("PUT") && path.startsWith("/files/"))
			files.put(path.substring(6), body);
		else if (method.equals("DELETE") && path.startsWith("/files/"))
			status = files.remove(path.substring(6)) == null ? 404 : 200;
		else
			status = 404;
		requests.add(method + " " + path + " " + body.length + " -> " + status);
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(reply);
		}
	}
}
