// Stand-in for the host's string helpers.
package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static boolean equals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
