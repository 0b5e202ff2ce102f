// Stand-in for the host's JSON utility: only the decoder names the module's hidden strings go through. No decoding: the text comes back unchanged.
package com.lanteza.util;

public class JSON
{
	public static String equals(String text, int key)
	{
		return text;
	}

	public static String indexOf(String text, int key)
	{
		return text;
	}
}
