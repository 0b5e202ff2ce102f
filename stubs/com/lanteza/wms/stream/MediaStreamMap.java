// Stand-in for the host's map of an application instance's streams.
// It tells its listeners of each stream published (added) or unpublished (removed).
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStreamMap
{
	private Map<String, IMediaStream> streams = new ConcurrentHashMap<String, IMediaStream>();
	private List<IStreamListener> listeners = new CopyOnWriteArrayList<IStreamListener>();

	/**
	 * Told of each stream published to (added) or unpublished from (removed) the map.
	 */
	public interface IStreamListener
	{
		public void onPublish(IMediaStream stream);
		public void onUnPublish(IMediaStream stream);
	}

	public IMediaStream getStream(String name)
	{
		return name == null ? null : streams.get(name);
	}

	public void addStream(IMediaStream stream)
	{
		streams.put(stream.getName(), stream);
		for (IStreamListener listener : listeners)
			listener.onPublish(stream);
	}

	public void removeStream(String name)
	{
		IMediaStream stream = streams.remove(name);
		if (stream != null)
			for (IStreamListener listener : listeners)
				listener.onUnPublish(stream);
	}

	public Collection<IMediaStream> getStreams()
	{
		return new ArrayList<IMediaStream>(streams.values());
	}

	public void addListener(IStreamListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IStreamListener listener)
	{
		listeners.remove(listener);
	}
}
