// Stand-in for the host's server singleton: its server-wide properties and its UDP port manager.
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;

public class Server
{
	private static final Server instance = new Server();
	private final WMSProperties properties = new WMSProperties();
	private UDPPortManager udpPortManager = new UDPPortManager(40000, 8);

	public static Server getInstance()
	{
		return instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}
}
