// Stand-in for the host's server: its one instance and the server's UDP port manager.
package com.lanteza.wms.server;

public class Server
{
	private static final Server instance = new Server();

	private UDPPortManager udpPortManager = new UDPPortManager(40000, 8);

	public static Server getInstance()
	{
		return instance;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}
}
