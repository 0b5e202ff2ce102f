/*
 * Groups callbacks into three sets: connection events and data-transfer events each receive the
 * SRT session involved, while the last pair receives the PushPublishSRT whose session is created
 * or destroyed.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

import com.lanteza.wms.protocol.srt.SRTSessionIO;

import java.nio.ByteBuffer;

/**
 * Listener of an SRT push-publish entry (PushPublishSRT.addListener): its SRT session's events
 * and the entry's push-publish session being created and destroyed.
 */
public interface IPushPublishSRTNotify
{
	public void onConnectStart(SRTSessionIO srtSession);
	public void onConnectSuccess(SRTSessionIO srtSession);
	public void onConnectFailure(SRTSessionIO srtSession);
	public void onDisconnect(SRTSessionIO srtSession);

	public void onDataRead(SRTSessionIO srtSession, ByteBuffer data);
	public void onDataReadTimeout(SRTSessionIO srtSession, long duration);
	public void onDataWriteFailure(SRTSessionIO srtSession);

	/**
	 * Receives the publisher rather than an SRT session, since these concern the push-publish
	 * session.
	 */
	public void onPushPublisherSessionCreate(PushPublishSRT pushPublisher);
	public void onPushPublisherSessionDestroy(PushPublishSRT pushPublisher);
}
