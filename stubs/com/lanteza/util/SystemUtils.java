// Stand-in for the host's system helpers: the GMT time zone.
package com.lanteza.util;

import java.util.TimeZone;

public class SystemUtils
{
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
}
