/*
 * Copies every key and value of a parameter map into a WMSProperties object, and logs each pair at
 * info level when debug is on.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;

public class PushPublishCloudStorageUtil
{
	/**
	 * Copies the push-publish entry's settings into the controller's properties.
	 */
	public static void loadControllerParams(Map<String, String> params, WMSProperties props, boolean debug)
	{
		for (Map.Entry<String, String> param : params.entrySet())
		{
			// Entries are copied in the map's iteration order, and the map itself is left
			// unchanged.
			props.setProperty(param.getKey(), param.getValue());
			if (debug)
				WMSLoggerFactory.getLogger(PushPublishCloudStorageUtil.class).info("loadControllerParams: " + param.getKey() + "=" + param.getValue());
		}
	}
}
