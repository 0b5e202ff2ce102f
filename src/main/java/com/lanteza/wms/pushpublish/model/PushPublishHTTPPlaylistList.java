/*
 * A plain holder; nextChunkId, the discontinuity flag and bitrate start at zero or false and are
 * set by the code that builds the playlist.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one rendition's destination playlist, oldest first.
 */
public class PushPublishHTTPPlaylistList
{
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	public long nextChunkId = 0;
	public boolean markEntryAsDiscontinuity = false;
	public long bitrate = 0;
}
