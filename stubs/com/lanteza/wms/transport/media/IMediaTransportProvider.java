// Stand-in for the host's media transport provider: sends object requests to a storage service.
package com.lanteza.wms.transport.media;

import java.util.Map;

public interface IMediaTransportProvider
{
	public String getTransportProviderName();

	public void setTransportProviderConfiguration(IMediaTransportProviderConfiguration configuration);

	public void setDebug(boolean debug);

	public void setThreadPoolSize(int size);

	public void setTransportProcessType(int type);

	public void init();

	public boolean isReady();

	public void addProviderListener(IMediaTransportProviderListener listener);

	/**
	 * Sends a request on the object (objectName null: on the bucket itself); its status goes to
	 * the provider listeners.
	 */
	public void transportObject(String method, String bucket, String objectName, byte[] data, Map<String, String> headers, Map<String, String> parameters);
}
