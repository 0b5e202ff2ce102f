/*
 * Holds the link from a bootstrap entry to its packetizer chunk and its destination name, all
 * unset at first.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HDS fragment as it stands in the bootstrap: the packetizer chunk, its name at the
 * destination and, where the packetizer numbers chunks by time, that number (else -1).
 */
public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public LiveStreamPacketizerSanJoseChunk chunk = null;
	/**
	 * Stays -1 unless set, so readers must take -1 as having no time-based number.
	 */
	public long chunkListCustomId = -1;
	public String playlistChunkMediaName = null;
}
