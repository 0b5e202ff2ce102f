// Stand-in destination: a small HTTP origin on this machine (loopback only). It stores what is
// POSTed or PUT under its path, serves it back on GET, removes it on DELETE, and keeps a log of
// every request it took. A GET on a folder path (ending in "/") lists the files under it as XML
// (<Objects><Key>name under the folder</Key>...</Objects>): a bucket's contents.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HTTPOrigin
{
	private HttpServer server;
	private Map<String, byte[]> files = Collections.synchronizedMap(new TreeMap<String, byte[]>());
	private List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public HTTPOrigin() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public Map<String, byte[]> getFiles()
	{
		return files;
	}

	/** Each request as "METHOD path size". */
	public List<String> getRequests()
	{
		synchronized(requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	public void stop()
	{
		server.stop(0);
	}

	private byte[] list(String folder)
	{
		StringBuilder xml = new StringBuilder("<Objects>");
		synchronized(files)
		{
			for (String name : files.keySet())
				if (name.startsWith(folder) && name.length() > folder.length())
					xml.append("<Key>").append(name.substring(folder.length())).append("</Key>");
		}
		return xml.append("</Objects>").toString().getBytes(StandardCharsets.UTF_8);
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
		if (method.equals("POST") || method.equals("PUT"))
			files.put(path, body);
		else if (method.equals("DELETE"))
			status = files.remove(path) == null ? 404 : 200;
		else if (method.equals("GET") && path.endsWith("/"))
			reply = list(path);
		else if (method.equals("GET"))
		{
			reply = files.get(path);
			if (reply == null)
			{
				status = 404;
				reply = new byte[0];
			}
		}
		else
			status = 405;
		requests.add(method + " " + path + " " + (method.equals("GET") ? reply.length : body.length) + " -> " + status);
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(reply);
		}
	}
}
