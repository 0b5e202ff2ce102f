// Stand-in for the host's growable byte buffer that HDS bootstrap boxes are written into; an
// atom's size is written back at its start.
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;

public class SanJoseRandomAccessBuffer
{
	private ByteArrayOutputStream out;
	private byte[] data = null;

	public SanJoseRandomAccessBuffer(int size)
	{
		out = new ByteArrayOutputStream(size);
	}

	public long getFilePointer()
	{
		return out.size();
	}

	public void write(int b)
	{
		out.write(b);
	}

	public void write(byte[] bytes)
	{
		out.write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		out.write(bytes, offset, len);
	}

	/** Writes the size of the atom that starts at the position, up to the end, at the position. */
	public void writeAtomSize(long position)
	{
		byte[] bytes = toArray();
		BufferUtils.longToByteArray(bytes.length - position, bytes, (int)position, 4);
		out.reset();
		out.write(bytes, 0, bytes.length);
	}

	public void close()
	{
		data = out.toByteArray();
	}

	public byte[] toArray()
	{
		return data != null ? data : out.toByteArray();
	}
}
