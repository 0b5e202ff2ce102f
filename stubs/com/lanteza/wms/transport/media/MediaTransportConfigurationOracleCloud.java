// Stand-in for the host's Oracle Cloud transport configuration: its attributes and properties.
// The object store is the stand-in one on this machine: init() takes its port from the system
// property "mediaTransport.port" (attribute "endpoint"); without it the configuration is not ready.
package com.lanteza.wms.transport.media;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class MediaTransportConfigurationOracleCloud implements IMediaTransportProviderConfiguration
{
	private boolean debug = false;
	private boolean ready = false;
	private WMSProperties properties = new WMSProperties();
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setAttributeInt(String name, int value)
	{
		attributes.put(name, value);
	}

	public String getAttributeString(String name)
	{
		Object value = attributes.get(name);
		return value == null ? null : value.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public void init()
	{
		String port = System.getProperty("mediaTransport.port");
		if (port != null)
			attributes.put("endpoint", "http://localhost:" + port.trim());
		ready = port != null;
		if (debug)
			System.err.println("MediaTransportConfigurationOracleCloud: endpoint " + attributes.get("endpoint"));
	}

	public boolean isReady()
	{
		return ready;
	}
}
