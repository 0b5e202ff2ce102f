/*
 * playlistEntry is fixed at construction and the other public fields are set afterwards; chunk is
 * typed Object, so any packetizer chunk type fits.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * A packetizer chunk to send, the rendition it belongs to and its playlist entry.
 */
public class PushPublishHTTPOutputItemChunk
{
	public Object chunk = null;
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
	public boolean isCustomChunkId = false;

	public PushPublishHTTPOutputItemChunk(PushPublishHTTPPlaylistEntry playlistEntry)
	{
		this.playlistEntry = playlistEntry;
	}
}
