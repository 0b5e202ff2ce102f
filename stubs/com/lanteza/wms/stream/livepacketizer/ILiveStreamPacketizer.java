// Stand-in for the host's live stream packetizer interface.
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizer
{
	public boolean isActive();
}
