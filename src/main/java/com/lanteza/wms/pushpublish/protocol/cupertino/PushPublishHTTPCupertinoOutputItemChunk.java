/*
 * Pairs an HLS chunk with a new, empty Cupertino playlist entry at construction and stores its
 * rendition in the inherited renditionIndex field.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HLS chunk to send, with its HLS playlist entry.
 */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		super(new PushPublishHTTPCupertinoPlaylistEntry());
		this.renditionIndex = renditionIndex;
	}
}
