/*
 * Ties a manifest entry to the packetizer chunk it came from and to the media name used at the
 * destination; both start null until set.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An MPEG-DASH segment as it stands in the manifest: the packetizer chunk and its name at the
 * destination (chunkListId -1 for an init segment).
 */
public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistChunkMediaName = null;
	public MPEGDashDashChunk chunk = null;
}
