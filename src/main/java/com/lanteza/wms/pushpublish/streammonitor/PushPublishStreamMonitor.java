/*
 * Bridges an application instance's stream map to one client. init stores the instance and client,
 * start registers with the map and replays the streams already there, and the map's publish and
 * unpublish callbacks forward to the client. stop unregisters so that start can run again, and
 * destroy also drops the client, after which a late callback does nothing.
 */
package com.lanteza.wms.pushpublish.streammonitor;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Watches the streams of an application instance for its client: once started, it tells the
 * client of every stream already published and of each stream published or unpublished later,
 * until it is stopped.
 */
public class PushPublishStreamMonitor implements MediaStreamMap.IStreamListener
{
	private IApplicationInstance appInstance = null;
	/**
	 * volatile because the callbacks read it without taking the monitor's lock.
	 */
	private volatile IPushPublishStreamMonitorClient client = null;
	private MediaStreamMap streams = null;
	private boolean debugLog = false;

	public synchronized void init(IApplicationInstance appInstance, IPushPublishStreamMonitorClient client, boolean debugLog)
	{
		this.appInstance = appInstance;
		this.client = client;
		this.debugLog = debugLog;
	}

	public synchronized void start()
	{
		// Does nothing before init or while already started, so repeated start calls never
		// register twice.
		if (appInstance == null || streams != null)
			return;
		streams = appInstance.getStreams();
		// Registers before replaying the existing streams, so a stream published during the replay
		// still reaches the client.
		streams.addListener(this);
		for (IMediaStream stream : streams.getStreams())
			onPublish(stream);
	}

	public synchronized void stop()
	{
		if (streams != null)
			streams.removeListener(this);
		// Cleared even when already null, which marks the monitor as stopped.
		streams = null;
	}

	public synchronized void destroy()
	{
		stop();
		client = null;
		appInstance = null;
	}

	public void onPublish(IMediaStream stream)
	{
		// Reads the field once, so a concurrent destroy cannot null it between the check and the
		// call.
		IPushPublishStreamMonitorClient client = this.client;
		if (debugLog)
			WMSLoggerFactory.getLogger(getClass()).info("streamStart: " + stream.getName());
		if (client != null)
			client.streamStart(stream.getName(), stream);
	}

	public void onUnPublish(IMediaStream stream)
	{
		// Reads the field once, as onPublish does.
		IPushPublishStreamMonitorClient client = this.client;
		if (debugLog)
			WMSLoggerFactory.getLogger(getClass()).info("streamStop: " + stream.getName());
		if (client != null)
			client.streamStop(stream.getName(), stream);
	}
}
