// Stand-in for the host's logger factory.
package com.lanteza.wms.logging;

import com.lanteza.wms.application.IApplicationInstance;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls.getSimpleName());
	}

	public static WMSLogger getLoggerObj(Class<?> cls, IApplicationInstance appInstance)
	{
		return new WMSLogger(cls.getSimpleName() + " " + appInstance.getContextStr());
	}
}
