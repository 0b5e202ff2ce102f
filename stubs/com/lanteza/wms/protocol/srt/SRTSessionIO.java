// Stand-in for the host SRT library's session I/O. The SRT protocol is not rebuilt: the session's
// socket is a plain UDP socket bound to the context's local address and port and connected to
// its remote address and port (no handshake, encryption or retransmission); each piece written
// is one datagram, counted in the session's trace statistics.
package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public abstract class SRTSessionIO
{
	protected SRTContext context;
	protected DatagramSocket socket = null;
	protected SRTNativeTraceStats stats = new SRTNativeTraceStats();

	protected SRTSessionIO(SRTContext context)
	{
		this.context = context;
	}

	public SRTContext getContext()
	{
		return context;
	}

	public SRTNativeTraceStats getSRTStatistics()
	{
		return stats;
	}

	protected void open() throws IOException
	{
		DatagramSocket newSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(context.getLocalAddress()), context.getLocalPort()));
		try
		{
			if (context.getSendBufferSizeUDP() > 0)
				newSocket.setSendBufferSize(context.getSendBufferSizeUDP());
			if (context.getIpTypeOfService() > 0)
				newSocket.setTrafficClass(context.getIpTypeOfService());
			newSocket.connect(InetAddress.getByName(context.getRemoteAddress()), context.getRemotePort());
		}
		catch (IOException | RuntimeException e)
		{
			newSocket.close();
			throw e;
		}
		socket = newSocket;
	}

	/**
	 * Sends the data as one datagram; false (and counted lost) when it could not be sent.
	 */
	protected boolean write(ByteBuffer data)
	{
		byte[] bytes = new byte[data.remaining()];
		data.duplicate().get(bytes);
		try
		{
			socket.send(new DatagramPacket(bytes, bytes.length));
			stats.pktSent++;
			return true;
		}
		catch (IOException e)
		{
			stats.pktSndLoss++;
			return false;
		}
	}

	protected void close()
	{
		if (socket != null)
			socket.close();
		socket = null;
	}
}
