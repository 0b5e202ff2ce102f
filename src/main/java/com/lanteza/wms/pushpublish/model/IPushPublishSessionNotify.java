/*
 * Both callbacks receive the stream name, the media stream and the session, so a listener can key
 * its own state by stream name.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told by the host when a push-publish session for a stream is created or destroyed.
 */
public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String streamName, IMediaStream mediaStream, IPushPublishSession pushPublishSession);
	public void onPushPublishSessionDestroy(String streamName, IMediaStream mediaStream, IPushPublishSession pushPublishSession);
}
