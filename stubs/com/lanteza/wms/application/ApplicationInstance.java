// Stand-in for the host's application instance: its name, properties, vhost, streams and the
// HTTP streamer application contexts registered on it.
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApplicationInstance implements IApplicationInstance
{
	private String appName;
	private String name;
	private IVHost vhost;
	private WMSProperties properties = new WMSProperties();
	private MediaStreamMap streams = new MediaStreamMap();
	private Map<String, Object> httpStreamerContexts = new LinkedHashMap<String, Object>();
	private int touchTimeout = 5000;
	private volatile long lastTouchTime = System.currentTimeMillis();

	public ApplicationInstance(IVHost vhost, String appName, String name)
	{
		this.vhost = vhost;
		this.appName = appName;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return () -> appName;
	}

	public String getContextStr()
	{
		return vhost.getName() + ":" + appName + "/" + name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void addHTTPStreamerApplicationContext(String name, Object context)
	{
		httpStreamerContexts.put(name, context);
	}

	/**
	 * The context registered under the name; a name that is not registered (the module's names
	 * are hidden, so blank) gets the first one registered.
	 */
	public Object getHTTPStreamerApplicationContext(String name, boolean create)
	{
		Object context = httpStreamerContexts.get(name);
		if (context == null && !httpStreamerContexts.isEmpty())
			context = httpStreamerContexts.values().iterator().next();
		return context;
	}

	/**
	 * Keeps the instance from being taken for idle: the host unloads an instance that nobody
	 * touched within its touch timeout.
	 */
	public void touch()
	{
		lastTouchTime = System.currentTimeMillis();
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return touchTimeout;
	}
}
