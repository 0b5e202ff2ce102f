/*
 * Two public fields that start at zero and false and are set by whatever code builds the playlist.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * One sent chunk as it stands in a destination playlist; marked for deletion once it falls out
 * of the playlist window.
 */
public class PushPublishHTTPPlaylistEntry
{
	public long chunkListId = 0;
	public boolean delete = false;
}
