// Stand-in for the host's media stream interface: the members the module calls.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStream
{
	public String getName();
	public boolean isOpen();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public long getMaxTimecode();
}
