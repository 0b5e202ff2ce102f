// Stand-in for the host's push-publish helpers: entry map access.
package com.lanteza.wms.util;

import java.util.Map;

public class PushPublishUtils
{
	public static String removeMapString(Map<String, String> map, String key)
	{
		return map.remove(key);
	}

	public static String getMapString(Map<String, String> map, String key)
	{
		return map.get(key);
	}

	public static int getIntFromString(String str)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
