/*
 * load takes the HTTP keys, then finds or creates this push's PushPublishHTTPPlaylistMap in the
 * vhost context. Sessions under the same cross name therefore share playlists, and the first to
 * arrive becomes their builder. The output cycle creates an HTTPByteWriter on open, sets its
 * timeout and calls sendOutput on each send, and closes it on close. sendOutput does nothing here,
 * so a subclass must override it for output to go anywhere.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

/**
 * Base of the HTTP push protocols: the state their output builders read (playlist name and its
 * cross-session map, playlist count, debug flags, fake posts, socket reuse) and the output
 * runner's open/send/close through an HTTPByteWriter to the ingress domain and port.
 */
public abstract class PushPublishHTTPBase extends PushPublishBase
{
	protected String playlistName = null;
	protected String playlistCrossName = null;
	protected PushPublishHTTPPlaylistMap playlistMap = null;
	protected int playlistCount = 0;
	/**
	 * Passed on to sendOutput as chunksPerDir; no key in load sets it.
	 */
	protected int chunksPerDir = 100;

	protected boolean pushPublishHTTPPlayListDebug = false;
	protected boolean httpWriterDebug = false;
	protected boolean fakePosts = false;
	protected boolean reuseSockets = false;

	/**
	 * Exists only between outputOpen and outputClose; an outputSend before outputOpen throws
	 * NullPointerException, which its catch logs.
	 */
	private HTTPByteWriter writer = null;

	public PushPublishHTTPBase() throws LicensingException
	{
		super();
	}

	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);

		String value = PushPublishUtils.removeMapString(params, "playlistCount");
		if (value != null)
			playlistCount = PushPublishUtils.getIntFromString(value);

		value = PushPublishUtils.removeMapString(params, "deleteSentChunks");
		if (value != null)
			setDeleteSentChunks(Boolean.parseBoolean(value.trim()));

		value = PushPublishUtils.removeMapString(params, "playlistDebug");
		if (value != null)
			pushPublishHTTPPlayListDebug = Boolean.parseBoolean(value.trim());

		// the destination playlists live in the vhost's cross-session store, by playlistCrossName
		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		// Without a playlistCrossName the context string is the key, so a new session for the same
		// application, source and destination finds the previous session's playlists.
		String crossName = playlistCrossName == null ? getContextStr() : playlistCrossName;
		// The lock makes lookup and insert one step, so two sessions loading at once share one map
		// instead of each storing its own.
		synchronized(context.getCrossSessionLock())
		{
			playlistMap = (PushPublishHTTPPlaylistMap)context.getCrossSession(crossName);
			if (playlistMap == null)
			{
				playlistMap = new PushPublishHTTPPlaylistMap();
				context.putCrossSession(crossName, playlistMap);
			}
			// Only the first session becomes the builder; a later session leaves the role alone
			// while another holds it.
			if (playlistMap.getBuilder() == null)
				playlistMap.setBuilder(this);
		}
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
	}

	/**
	 * The entry's host and port, unless the protocol class names its own ingest.
	 */
	public String getIngressDomain()
	{
		return hostname;
	}

	public int getIngressPort()
	{
		return port;
	}

	/**
	 * Output builders send an item here; a class that sends through its own runner sends nothing.
	 */
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter writer, int chunksPerDir)
	{
	}

	public boolean outputOpen()
	{
		// Each open makes a new writer aimed at getIngressDomain and getIngressPort, so a subclass
		// that overrides those changes where the output goes.
		writer = new HTTPByteWriter(getIngressDomain(), getIngressPort(), httpWriterDebug);
		return true;
	}

	public void outputSend(PushPublishHTTPOutputItem item, int timeout)
	{
		try
		{
			writer.setTimeout(timeout);
			sendOutput(item, writer, chunksPerDir);
		}
		catch (Exception e)
		{
			// Exceptions are logged rather than rethrown, so one failed send does not stop the
			// caller's next send.
			WMSLoggerFactory.getLogger(getClass()).error(getContextStr(), e);
		}
	}

	public boolean outputClose()
	{
		if (writer != null)
			writer.close();
		writer = null;
		return true;
	}

	/**
	 * The packetizer's playlist length, unless the entry set its own.
	 */
	public void setPlaylistCountFromPacketizer(int packetizerPlaylistCount)
	{
		// Example: an entry playlistCount of 0 and a packetizer count of 3 give 3, while an entry
		// value of 5 stays 5.
		if (playlistCount <= 0)
			playlistCount = packetizerPlaylistCount;
	}

	public int getPlaylistCount()
	{
		return playlistCount;
	}
}
