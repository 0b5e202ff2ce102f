/*
 * Holds one chunk list entry's parts as public fields to be filled in after construction: the text
 * parts start null except the header, and the duration starts at 0.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HLS chunk list entry: the tags and lines that stand for one chunk.
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistHeader = "";
	public String playlistChunkDescription = null;
	public String playlistChunkMediaName = null;
	public double playlistDuration = 0;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
}
