// Stand-in for the host's Base64 utility: only the decoder names the module's hidden strings go through. No decoding: the text comes back unchanged.
package com.lanteza.util;

public class Base64
{
	public static String insert(int key, String text)
	{
		return text;
	}

	public static String copyValueOf(int key, String text)
	{
		return text;
	}

	/** Base64 text of the bytes, on one line (the options are not read). */
	public static String encodeBytes(byte[] bytes, int options)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static String encodeBytes(byte[] bytes, int offset, int len, int options)
	{
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, offset, offset + len));
	}
}
