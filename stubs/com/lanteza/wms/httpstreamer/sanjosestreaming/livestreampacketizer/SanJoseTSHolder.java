// Stand-in for the host's HDS tag holder: a slice of a byte buffer (the stream's metadata tag).
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseTSHolder
{
	private byte[] block;
	private int offset;
	private int len;

	public SanJoseTSHolder(byte[] block, int offset, int len)
	{
		this.block = block;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBlock()
	{
		return block;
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
