/*
 * Receives each stream both by name and as the stream object; the monitor passes stream.getName()
 * as the name.
 */
package com.lanteza.wms.pushpublish.streammonitor;

import com.lanteza.wms.stream.IMediaStream;

/**
 * What PushPublishStreamMonitor tells: a stream of the watched application instance was
 * published (or was there when the monitor started) or was unpublished.
 */
public interface IPushPublishStreamMonitorClient
{
	public void streamStart(String streamName, IMediaStream stream);
	public void streamStop(String streamName, IMediaStream stream);
}
