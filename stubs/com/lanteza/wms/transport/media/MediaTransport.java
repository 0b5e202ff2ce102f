// Stand-in for the host's media transport: holds the transport listeners and tells them of each
// provider added.
package com.lanteza.wms.transport.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaTransport
{
	private boolean debug = false;
	private List<IMediaTransportListener> listeners = new CopyOnWriteArrayList<IMediaTransportListener>();

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void init()
	{
	}

	public void addTransportListener(IMediaTransportListener listener)
	{
		listeners.add(listener);
	}

	public void addTransportProvider(IMediaTransportProvider provider)
	{
		if (debug)
			System.err.println("MediaTransport: provider added: " + provider.getTransportProviderName());
		for (IMediaTransportListener listener : listeners)
			listener.onTransportProviderAdd(provider);
	}
}
