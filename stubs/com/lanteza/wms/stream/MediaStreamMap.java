// Stand-in for the host's map of an application instance's streams.
package com.lanteza.wms.stream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStreamMap
{
	private Map<String, IMediaStream> streams = new ConcurrentHashMap<String, IMediaStream>();

	public IMediaStream getStream(String name)
	{
		return name == null ? null : streams.get(name);
	}

	public void addStream(IMediaStream stream)
	{
		streams.put(stream.getName(), stream);
	}

	public void removeStream(String name)
	{
		streams.remove(name);
	}
}
