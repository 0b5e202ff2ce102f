/*
 * A public-field holder that the builder fills and its sendOutput reads. PushPublishHTTPCupertino
 * subclasses it to carry segments, media and master playlists, and deletes instead of these
 * fields.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch of new chunks, with the chunk lists and playlist built for them, queued by the
 * pusher and handed to sendOutput.
 */
public class PushPublishHTTPOutputItem
{
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String[] chunkLists = null;
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	public String playlistStrA = null;
	public String playlistStrB = null;

	public PushPublishHTTPOutputItem()
	{
	}

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
