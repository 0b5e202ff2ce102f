// Stand-in for the host's HDS block: a slice of a byte buffer.
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class LiveStreamingSanJoseBlock
{
	private byte[] buffer;
	private int offset;
	private int len;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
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
