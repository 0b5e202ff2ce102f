/*
 * Shared between sessions through PushPublishContext, so callers lock on the map itself before
 * changing manifest, as PushPublishHTTPCupertino does.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The destination playlists of one push, by rendition index, kept in the PushPublishContext so
 * that a session started again for the same stream goes on with them.
 */
public class PushPublishHTTPPlaylistMap
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	/**
	 * -1 until a first update; PushPublishHTTPCupertino stores System.currentTimeMillis here every
	 * round.
	 */
	public long lastUpdate = -1;
	// the media playlists (segment windows) of an m3u8-model push, by media cache key
	public Map<Integer, PlaylistModel> manifest = null;
	/**
	 * PushPublishHTTPBase sets this on load when it is empty, and PushPublishHTTPCupertino clears
	 * it on disconnect only when it holds the role.
	 */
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
