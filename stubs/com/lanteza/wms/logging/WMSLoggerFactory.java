// Stand-in for the host's logger factory.
package com.lanteza.wms.logging;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls.getSimpleName());
	}
}
