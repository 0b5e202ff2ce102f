// Stand-in for the host SRT library's session context and its builder: holds an SRT session's
// settings, and validates them (the SRT rules on ports, passphrase, key length, payload size and
// stream id): a setting the session cannot run with fails it for good; one it can run without
// (no local port: it binds any free one; a key length without a passphrase: not used) is
// recoverable. The stand-in session uses the addresses, the payload size, the peer idle timeout
// (as its read timeout), the UDP send buffer size and the type of service; it holds the rest.
package com.lanteza.wms.protocol.srt.model;

public class SRTContext
{
	public static final int MAX_PAYLOAD_SIZE = 1456;

	private String localAddress;
	private int localPort;
	private String remoteAddress;
	private int remotePort;
	private boolean caller;
	private String passphrase = null;
	private int keyLength = 0;
	private int latency = 120;
	private boolean tooLatePacketDrop = true;
	private boolean tsbdMode = true;
	private int sendBufferSize = 0;
	private int sendBufferSizeUDP = 0;
	private int maxSegmentSize = 0;
	private int flightFlagSize = 0;
	private int maxBandwidth = 0;
	private int inputBandwidth = 0;
	private int overheadBandwidth = 0;
	private int ipTtl = 0;
	private int ipTypeOfService = 0;
	private int connectionTimeout = 0;
	private String streamId = null;
	private int payloadSize = 1316;
	private int keyRefreshRate = 0;
	private int keyAnnounce = 0;
	private int peerIdleTimeout = 5000;
	private int timesToPrintStats = 0;
	private String loggingContext = null;

	public void validate() throws SRTInvalidConfigurationException
	{
		if (remotePort < 1 || remotePort > 65535)
			throw new SRTInvalidConfigurationException(loggingContext + " remote port out of range: " + remotePort, false);
		if (passphrase != null && passphrase.length() > 0 && (passphrase.length() < 10 || passphrase.length() > 79))
			throw new SRTInvalidConfigurationException(loggingContext + " passphrase must be 10 to 79 characters long", false);
		if (keyLength != 0 && keyLength != 16 && keyLength != 24 && keyLength != 32)
			throw new SRTInvalidConfigurationException(loggingContext + " key length must be 16, 24 or 32: " + keyLength, false);
		if (payloadSize < 1 || payloadSize > MAX_PAYLOAD_SIZE)
			throw new SRTInvalidConfigurationException(loggingContext + " payload size out of range: " + payloadSize, false);
		if (streamId != null && streamId.length() > 512)
			throw new SRTInvalidConfigurationException(loggingContext + " stream id longer than 512 characters", false);
		if (localPort < 1 || localPort > 65535)
			throw new SRTInvalidConfigurationException(loggingContext + " no local port (" + localPort + "): binding any free port", true);
		if (keyLength != 0 && (passphrase == null || passphrase.length() == 0))
			throw new SRTInvalidConfigurationException(loggingContext + " key length without a passphrase: not used", true);
	}

	public String getLocalAddress()
	{
		return localAddress;
	}

	/**
	 * The local port, or 0 (any free port) when it has none in range.
	 */
	public int getLocalPort()
	{
		return (localPort < 1 || localPort > 65535) ? 0 : localPort;
	}

	public String getRemoteAddress()
	{
		return remoteAddress;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public int getPayloadSize()
	{
		return payloadSize;
	}

	public int getPeerIdleTimeout()
	{
		return peerIdleTimeout;
	}

	public int getSendBufferSizeUDP()
	{
		return sendBufferSizeUDP;
	}

	public int getIpTypeOfService()
	{
		return ipTypeOfService;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public static class SRTContextBuilder
	{
		private SRTContext context = new SRTContext();

		public static SRTContextBuilder createContextBuilder(String localAddress, int localPort, String remoteAddress, int remotePort, String loggingContext, boolean caller)
		{
			SRTContextBuilder builder = new SRTContextBuilder();
			builder.setLocalAddress(localAddress, localPort);
			builder.setRemoteAddress(remoteAddress, remotePort);
			builder.setLoggingContext(loggingContext);
			builder.context.caller = caller;
			return builder;
		}

		public SRTContext build()
		{
			return context;
		}

		public void setLocalAddress(String localAddress, int localPort)
		{
			context.localAddress = localAddress;
			context.localPort = localPort;
		}

		public void setRemoteAddress(String remoteAddress, int remotePort)
		{
			context.remoteAddress = remoteAddress;
			context.remotePort = remotePort;
		}

		public void setPassphrase(String passphrase)
		{
			context.passphrase = passphrase;
		}

		public void setKeylength(int keyLength)
		{
			context.keyLength = keyLength;
		}

		public void setLatency(int latency)
		{
			context.latency = latency;
		}

		public void setTooLatePacketDrop(boolean tooLatePacketDrop)
		{
			context.tooLatePacketDrop = tooLatePacketDrop;
		}

		public void setTSBDMode(boolean tsbdMode)
		{
			context.tsbdMode = tsbdMode;
		}

		public void setSendBufferSize(int sendBufferSize)
		{
			context.sendBufferSize = sendBufferSize;
		}

		public void setSendBufferSizeUDP(int sendBufferSizeUDP)
		{
			context.sendBufferSizeUDP = sendBufferSizeUDP;
		}

		public void setMaxSegmentSize(int maxSegmentSize)
		{
			context.maxSegmentSize = maxSegmentSize;
		}

		public void setFlightFlagSize(int flightFlagSize)
		{
			context.flightFlagSize = flightFlagSize;
		}

		public void setMaxBandwidth(int maxBandwidth)
		{
			context.maxBandwidth = maxBandwidth;
		}

		public void setInputBandwidth(int inputBandwidth)
		{
			context.inputBandwidth = inputBandwidth;
		}

		public void setOverheadBandwidth(int overheadBandwidth)
		{
			context.overheadBandwidth = overheadBandwidth;
		}

		public void setIpTtl(int ipTtl)
		{
			context.ipTtl = ipTtl;
		}

		public void setIpTypeOfService(int ipTypeOfService)
		{
			context.ipTypeOfService = ipTypeOfService;
		}

		public void setConnectionTimeout(int connectionTimeout)
		{
			context.connectionTimeout = connectionTimeout;
		}

		public void setStreamId(String streamId)
		{
			context.streamId = streamId;
		}

		public void setPayloadSize(int payloadSize)
		{
			context.payloadSize = payloadSize;
		}

		public void setKeyRefreshRate(int keyRefreshRate)
		{
			context.keyRefreshRate = keyRefreshRate;
		}

		public void setKeyAnnounce(int keyAnnounce)
		{
			context.keyAnnounce = keyAnnounce;
		}

		public void setPeerIdleTimeout(int peerIdleTimeout)
		{
			context.peerIdleTimeout = peerIdleTimeout;
		}

		public void setTimesToPrintStats(int timesToPrintStats)
		{
			context.timesToPrintStats = timesToPrintStats;
		}

		public void setLoggingContext(String loggingContext)
		{
			context.loggingContext = loggingContext;
		}
	}
}
