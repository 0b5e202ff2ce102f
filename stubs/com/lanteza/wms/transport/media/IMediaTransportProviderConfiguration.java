// Stand-in for the host's transport provider configuration: attributes, properties, readiness.
package com.lanteza.wms.transport.media;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaTransportProviderConfiguration
{
	public void setDebug(boolean debug);

	public void setAttributeInt(String name, int value);

	public String getAttributeString(String name);

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);

	public void init();

	public boolean isReady();
}
