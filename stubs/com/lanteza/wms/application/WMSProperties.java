// Stand-in for the host's property map with typed getters.
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	public String getPropertyStr(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		try
		{
			Object value = get(key);
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		try
		{
			Object value = get(key);
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	public String getPropertyStr(String key)
	{
		return getPropertyStr(key, null);
	}

	public void setProperty(String key, Object value)
	{
		put(key, value);
	}
}
