// Stand-in for the host's byte buffer helpers: big-endian number writes.
package com.lanteza.util;

public class BufferUtils
{
	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)(value >> (8 * (len - 1 - i)));
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len);
	}
}
