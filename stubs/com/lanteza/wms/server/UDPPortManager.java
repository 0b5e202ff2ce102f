// Stand-in for the host server's UDP port manager: hands out pairs of local UDP ports (an even
// port and the next one) from a small range, each pair free on this machine's loopback when
// handed out, and -1 when no pair is left; takes pairs back.
package com.lanteza.wms.server;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	private int firstPort;
	private int pairCount;
	private Set<Integer> inUse = new HashSet<Integer>();

	public UDPPortManager(int firstPort, int pairCount)
	{
		this.firstPort = firstPort;
		this.pairCount = pairCount;
	}

	public synchronized int acquireUDPPortPair()
	{
		for (int port = firstPort; port < firstPort + 2 * pairCount; port += 2)
		{
			if (!inUse.contains(port) && isFree(port) && isFree(port + 1))
			{
				inUse.add(port);
				return port;
			}
		}
		return -1;
	}

	public synchronized void releaseUDPPortPair(int port)
	{
		inUse.remove(port);
	}

	private static boolean isFree(int port)
	{
		try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress()))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
