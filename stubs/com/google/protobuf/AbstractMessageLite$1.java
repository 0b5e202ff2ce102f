// Stand-in: a decoder name that the module's hidden strings go through. No decoding: the text comes back unchanged.
package com.google.protobuf;

public class AbstractMessageLite$1
{
	public static String startsWith(int key, String text)
	{
		return text;
	}
}
