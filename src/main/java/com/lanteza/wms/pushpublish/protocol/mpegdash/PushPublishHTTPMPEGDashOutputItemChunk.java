/*
 * Marks an MPEG-DASH chunk with its track type and init-segment flag through public fields, while
 * the parent class receives null for the playlist entry.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An MPEG-DASH chunk to send: its track type (VIDEO or AUDIO) and whether it is the track's init
 * segment. Its playlist entry is made when it is sent.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Starts as NONE; callers set it to a track type.
	 */
	public int type = PushPublishHTTPMPEGDashAkamai.NONE;
	public boolean isInitSegment = false;

	public PushPublishHTTPMPEGDashOutputItemChunk()
	{
		super(null);
	}
}
