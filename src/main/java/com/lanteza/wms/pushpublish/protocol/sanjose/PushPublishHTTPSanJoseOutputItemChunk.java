/*
 * Builds an HDS chunk whose parent class receives null for its playlist entry.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HDS chunk to send; its playlist entry is made when it is sent.
 */
public class PushPublishHTTPSanJoseOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPSanJoseOutputItemChunk()
	{
		super(null);
	}
}
