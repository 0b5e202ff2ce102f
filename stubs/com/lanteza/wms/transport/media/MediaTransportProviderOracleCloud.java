// Stand-in for the host's Oracle Cloud object-storage transport provider: makes each request a
// real HTTP request on the store its configuration names (path /bucket/object, parameters as the
// query), in its thread pool, and reports the object's status to its provider listeners. Process
// type 1 waits for the request to end. A header with a blank name cannot go on the wire and is
// left out.
package com.lanteza.wms.transport.media;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaTransportProviderOracleCloud implements IMediaTransportProvider
{
	public static final int PROCESS_TYPE_WAIT = 1;

	private IMediaTransportProviderConfiguration configuration = null;
	private boolean debug = false;
	private int threadPoolSize = 1;
	private int processType = 0;
	private ExecutorService threadPool = null;
	private List<IMediaTransportProviderListener> listeners = new CopyOnWriteArrayList<IMediaTransportProviderListener>();

	public String getTransportProviderName()
	{
		return "OracleCloud";
	}

	public void setTransportProviderConfiguration(IMediaTransportProviderConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setThreadPoolSize(int size)
	{
		threadPoolSize = size;
	}

	public void setTransportProcessType(int type)
	{
		processType = type;
	}

	public void init()
	{
		threadPool = Executors.newFixedThreadPool(threadPoolSize, task -> {
			Thread thread = new Thread(task, "MediaTransportProviderOracleCloud");
			thread.setDaemon(true);
			return thread;
		});
	}

	public boolean isReady()
	{
		return threadPool != null && configuration != null && configuration.isReady();
	}

	public void addProviderListener(IMediaTransportProviderListener listener)
	{
		listeners.add(listener);
	}

	public void transportObject(String method, String bucket, String objectName, byte[] data, Map<String, String> headers, Map<String, String> parameters)
	{
		Future<?> done = threadPool.submit(() -> {
			MediaTransportResponse response = request(method, bucket, objectName, data, headers, parameters);
			for (IMediaTransportProviderListener listener : listeners)
				listener.onTransportObjectStatus(response.success ? IMediaTransportProviderListener.COMPLETED : IMediaTransportProviderListener.FAILED, response, objectName);
		});
		if (processType == PROCESS_TYPE_WAIT)
			try
			{
				done.get();
			}
			catch (Exception e)
			{
			}
	}

	private MediaTransportResponse request(String method, String bucket, String objectName, byte[] data, Map<String, String> headers, Map<String, String> parameters)
	{
		MediaTransportResponse response = new MediaTransportResponse();
		try
		{
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> parameter : parameters.entrySet())
				query.append(query.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(parameter.getValue());
			String path = "/" + (bucket == null ? "" : bucket + "/") + (objectName == null ? "" : objectName.replaceFirst("^/+", ""));
			URI endpoint = new URI(configuration.getAttributeString("endpoint"));
			URI uri = new URI(endpoint.getScheme(), null, endpoint.getHost(), endpoint.getPort(), path, query.length() == 0 ? null : query.toString(), null);
			HttpURLConnection conn = (HttpURLConnection)uri.toURL().openConnection();
			conn.setRequestMethod(method);
			for (Map.Entry<String, String> header : headers.entrySet())
				if (header.getKey() != null && !header.getKey().isEmpty() && header.getValue() != null)
					conn.setRequestProperty(header.getKey(), header.getValue());
			if (data != null)
			{
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(data.length);
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(data);
				}
			}
			response.status = conn.getResponseCode();
			response.message = conn.getResponseMessage();
			response.success = response.status / 100 == 2;
			InputStream in = response.success ? conn.getInputStream() : conn.getErrorStream();
			if (in != null)
				try (InputStream stream = in)
				{
					response.body = stream.readAllBytes();
				}
		}
		catch (Exception e)
		{
			response.message = e.toString();
		}
		if (debug)
			System.err.println("MediaTransportProviderOracleCloud: " + method + " " + bucket + " " + objectName + " -> " + response.status + " " + response.message);
		return response;
	}
}
