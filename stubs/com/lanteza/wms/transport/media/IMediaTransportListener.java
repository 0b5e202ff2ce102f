// Stand-in for the host's media transport listener: told when a provider is added or removed.
package com.lanteza.wms.transport.media;

public interface IMediaTransportListener
{
	public void onTransportProviderAdd(IMediaTransportProvider transportProvider);

	public void onTransportProviderRemove(IMediaTransportProvider transportProvider);
}
