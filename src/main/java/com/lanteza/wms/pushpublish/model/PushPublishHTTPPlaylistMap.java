package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The destination playlists of one push, by rendition index, kept in the PushPublishContext so
 * that a session started again for the same stream goes on with them.
 */
public class PushPublishHTTPPlaylistMap
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	public long lastUpdate = -1;
	private Object builder = null;

	public Object getBuilder()
	{
		return builder;
	}

	public void setBuilder(Object builder)
	{
		this.builder = builder;
	}
}
