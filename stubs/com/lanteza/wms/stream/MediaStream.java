// Stand-in for the host's media stream: a name (always open), the live packetizers fed from it and
// its video codec config.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStream implements IMediaStream
{
	private String name;
	private Map<String, ILiveStreamPacketizer> packetizers = new LinkedHashMap<String, ILiveStreamPacketizer>();
	private AMFPacket videoCodecConfig = null;
	private long maxTimecode = 0;

	public MediaStream(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean isOpen()
	{
		return true;
	}

	public void addLiveStreamPacketizer(String name, ILiveStreamPacketizer packetizer)
	{
		packetizers.put(name, packetizer);
	}

	/**
	 * The packetizer registered under the name; a name that is not registered (the module's
	 * names are hidden, so blank) gets the first one registered.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		ILiveStreamPacketizer packetizer = packetizers.get(name);
		if (packetizer == null && !packetizers.isEmpty())
			packetizer = packetizers.values().iterator().next();
		return packetizer;
	}

	/**
	 * The host reads the video codec config from the stream's packets; the example gives it.
	 */
	public void setVideoCodecConfigPacket(AMFPacket packet)
	{
		videoCodecConfig = packet;
		maxTimecode = Math.max(maxTimecode, packet.getAbsTimecode());
	}

	/**
	 * The video codec config in force at the timecode; null before the stream had one.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoCodecConfig != null && videoCodecConfig.getAbsTimecode() <= timecode ? videoCodecConfig : null;
	}

	public long getMaxTimecode()
	{
		return maxTimecode;
	}
}
