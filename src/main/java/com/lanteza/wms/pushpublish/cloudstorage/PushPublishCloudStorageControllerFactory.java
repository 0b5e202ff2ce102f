package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PushPublishCloudStorageControllerFactory
{
	/**
	 * Creates the controller for the provider (the controller class of this package named
	 * PushPublishCloudStorageController + providerName) and inits it with the properties; null
	 * when there is no provider, no such controller, or its init fails.
	 */
	public static IPushPublishCloudStorageController createCloudStorageController(IApplicationInstance appInstance, String profile, String providerName, WMSProperties props, boolean debug)
	{
		if (providerName == null)
			return null;
		String context = (appInstance == null ? "" : appInstance.getContextStr()) + "[" + profile + "]";
		try
		{
			Class<?> controllerClass = Class.forName(PushPublishCloudStorageControllerFactory.class.getPackageName() + ".PushPublishCloudStorageController" + providerName);
			if (IPushPublishCloudStorageController.class.isAssignableFrom(controllerClass))
			{
				IPushPublishCloudStorageController controller = (IPushPublishCloudStorageController)controllerClass.getDeclaredConstructor().newInstance();
				if (controller.init(props, debug))
					return controller;
				WMSLoggerFactory.getLogger(PushPublishCloudStorageControllerFactory.class).error("createCloudStorageController" + context + ": init failed: " + providerName);
				return null;
			}
		}
		catch (ReflectiveOperationException e)
		{
		}
		WMSLoggerFactory.getLogger(PushPublishCloudStorageControllerFactory.class).error("createCloudStorageController" + context + ": no controller for provider: " + providerName);
		return null;
	}
}
