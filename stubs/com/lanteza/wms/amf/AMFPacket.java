// Stand-in for the host's media packet: its bytes (of a video packet, the first byte holds the frame
// type and the codec id) and its timecode.
package com.lanteza.wms.amf;

public class AMFPacket
{
	private byte[] data;
	private long timecode;

	public AMFPacket(byte[] data, long timecode)
	{
		this.data = data;
		this.timecode = timecode;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		return data.length == 0 ? 0 : data[0] & 0xFF;
	}

	public long getAbsTimecode()
	{
		return timecode;
	}
}
