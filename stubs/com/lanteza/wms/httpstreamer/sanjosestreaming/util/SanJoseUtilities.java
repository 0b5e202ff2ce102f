// Stand-in for the host's HDS helpers: the length of a string in a bootstrap box (its bytes and a terminating zero).
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

public class SanJoseUtilities
{
	public static int getABSTStringLength(String str)
	{
		return str.getBytes().length + 1;
	}
}
