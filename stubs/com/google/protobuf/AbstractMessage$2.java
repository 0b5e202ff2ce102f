// Stand-in: a decoder name that the module's hidden strings go through. No decoding: the text comes back unchanged.
package com.google.protobuf;

public class AbstractMessage$2
{
	public static String concat(String text, int key)
	{
		return text;
	}
}
