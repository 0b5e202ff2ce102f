// Stand-in for the host's server singleton: only its server-wide properties.
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;

public class Server
{
	private static final Server instance = new Server();

	private WMSProperties properties = new WMSProperties();

	public static Server getInstance()
	{
		return instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
