/*
 * Groups the calls into source and destination names, packetizer access, an output cycle of
 * outputOpen, outputSend and outputClose, the ingest target, and debug and error reporting.
 * createOutputItem receives the last chunk id already handled. sendOutput is where an
 * implementation delivers an item; PushPublishHTTPBase calls it from its own outputSend.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * What PushPublishHTTPPusher asks of the protocol class it polls for and sends with.
 */
public interface IPushPublishHTTPOutputBuilder
{
	public IApplicationInstance getAppInstance();
	public String getSrcStreamName();
	public String getDstStreamName();
	public String getLiveStreamPacketizerName();

	public Object getPacketizerLock(ILiveStreamPacketizer packetizer);
	public int getLastChunkId(ILiveStreamPacketizer packetizer);
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer);
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer);
	/**
	 * An implementation may return null when nothing new is ready, as PushPublishHTTPCupertino
	 * does.
	 */
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int lastChunkId);

	public boolean outputOpen();
	public void outputSend(PushPublishHTTPOutputItem item, int timeout);
	public boolean outputClose();
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter writer, int chunksPerDir);

	public String getIngressDomain();
	public String getIngressPath();
	public int getIngressPort();

	public boolean isDebugLog();
	public void setDebugLog(boolean debugLog);
	public void error(int errorCode);
}
