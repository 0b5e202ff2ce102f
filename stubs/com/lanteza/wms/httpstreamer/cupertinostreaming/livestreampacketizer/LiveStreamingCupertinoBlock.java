// Stand-in for the host's HLS chunk block: a slice of the chunk's bytes.
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamingCupertinoBlock
{
	private byte[] buffer;
	private int offset;
	private int len;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
