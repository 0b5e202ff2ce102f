// Stand-in for the host's HTTP writer: real HTTP POST/DELETE to the host and port it is given.
// A blank host (the module's hidden ingest domain) names this machine; the system property
// "httpByteWriter.port", when set, points every writer at that port on this machine (the stand-in origin).
package com.lanteza.io;

import com.lanteza.util.PacketFragmentList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class HTTPByteWriter
{
	private String host;
	private int port;
	private boolean debug;
	private int timeout = 10000;
	private int connectionTimeout = 10000;
	private int maxRetries = 0;
	private String userAgent = null;

	public HTTPByteWriter(String host, int port, boolean debug)
	{
		String portSetting = System.getProperty("httpByteWriter.port");
		this.host = (host == null || host.trim().isEmpty() || portSetting != null) ? "localhost" : host;
		this.port = portSetting != null ? Integer.parseInt(portSetting) : port;
		this.debug = debug;
	}

	public void setTimeout(int timeout)
	{
		if (timeout > 0)
			this.timeout = this.connectionTimeout = timeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		if (connectionTimeout > 0)
			this.connectionTimeout = connectionTimeout;
	}

	public void setReadWriteTimeout(int timeout)
	{
		if (timeout > 0)
			this.timeout = timeout;
	}

	/** How often a request that got no answer is tried again. */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public void setDebugOn(boolean debug)
	{
		this.debug = debug;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HTTPByteReaderResult write(String contentType, String path, PacketFragmentList body)
	{
		return request("POST", contentType, path, body.toByteArray());
	}

	public HTTPByteReaderResult write(String contentType, String path, String body)
	{
		return request("POST", contentType, path, body.getBytes(StandardCharsets.UTF_8));
	}

	public HTTPByteReaderResult delete(String path)
	{
		return request("DELETE", null, path, null);
	}

	public void close()
	{
	}

	private HTTPByteReaderResult request(String method, String contentType, String path, byte[] body)
	{
		HTTPByteReaderResult result = attempt(method, contentType, path, body);
		for (int retries = 1; result.status == 0 && retries <= maxRetries; retries++)
		{
			result = attempt(method, contentType, path, body);
			result.retries = retries;
		}
		return result;
	}

	private HTTPByteReaderResult attempt(String method, String contentType, String path, byte[] body)
	{
		HTTPByteReaderResult result = new HTTPByteReaderResult();
		try
		{
			URI uri = new URI("http", null, host, port, path.startsWith("/") ? path : "/" + path, null, null);
			HttpURLConnection conn = (HttpURLConnection)uri.toURL().openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(timeout);
			if (contentType != null && !contentType.isEmpty())
				conn.setRequestProperty("Content-Type", contentType);
			if (userAgent != null)
				conn.setRequestProperty("User-Agent", userAgent);
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(body);
				}
			}
			result.status = conn.getResponseCode();
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet())
				result.headerLength += (header.getKey() == null ? 0 : header.getKey().length()) + String.join(",", header.getValue()).length() + 4;
			InputStream in = result.status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null)
				try (InputStream stream = in)
				{
					stream.transferTo(data);
				}
			result.data = data.toByteArray();
			result.contentLength = result.data.length;
		}
		catch (Exception e)
		{
			result.status = 0;
		}
		if (debug)
			System.err.println("HTTPByteWriter: " + method + " " + path + " -> " + result.status);
		return result;
	}
}
