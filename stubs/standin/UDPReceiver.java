// Stand-in destination for SRT: a UDP receiver on this machine (loopback only) that keeps the
// bytes of every datagram it gets, in order, and counts the datagrams.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPReceiver
{
	private DatagramSocket socket;
	private ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int datagramCount = 0;
	private Thread thread;

	public UDPReceiver() throws IOException
	{
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		thread = new Thread(this::receive, "UDPReceiver");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public synchronized byte[] getBytes()
	{
		return received.toByteArray();
	}

	public synchronized int getDatagramCount()
	{
		return datagramCount;
	}

	public void stop() throws InterruptedException
	{
		socket.close();
		thread.join();
	}

	private void receive()
	{
		byte[] buffer = new byte[65536];
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try
			{
				socket.receive(packet);
			}
			catch (IOException e)
			{
				return;
			}
			synchronized(this)
			{
				datagramCount++;
				received.write(buffer, 0, packet.getLength());
			}
		}
	}
}
