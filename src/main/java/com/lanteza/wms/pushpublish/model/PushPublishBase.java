/*
 * Holds the state that every protocol shares: the application instance, source stream, entry store
 * and map, source and destination names, host, port and reconnect wait, plus message and byte
 * counters and the last error code. The 7-argument init keeps the host's entry map and passes
 * copies onward. load then consumes the keys it knows from the copy, so a subclass override that
 * calls super.load first sees only the keys that remain. The log helpers prefix every message with
 * the application/source/destination context string.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every push-publish protocol class. The host creates the class by name and calls
 * init (which stores the context and loads a mutable copy of the entry map), connect, and
 * disconnect(boolean).
 */
public abstract class PushPublishBase implements IPushPublish
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IPushPublisher pushPublisher = null;
	/**
	 * The host's original entry map rather than the copy that load consumes. The 7-argument init
	 * sets it, or the 6-argument one does when it is called directly.
	 */
	protected Map<String, String> myMap = null;

	protected String entryName = null;
	protected String srcStreamName = null;
	protected String dstStreamName = null;
	protected String hostname = null;
	/**
	 * -1 until the entry sets a port.
	 */
	protected int port = -1;
	/**
	 * 3000 until an entry's reconnectWaitTime replaces it.
	 */
	protected long reconnectWaitTime = 3000;

	protected int pushPublishType = 0;
	protected String implementation = null;
	protected boolean pushPublishStreamDebug = false;

	/**
	 * incrementMessagesOut writes these counters under the instance lock, and the getters read
	 * them without it.
	 */
	private long messagesOut = 0;
	private long bytesOut = 0;
	private int lastError = 0;

	public PushPublishBase() throws LicensingException
	{
	}

	/**
	 * The host's call: keeps the entry store and hands on to the 6-argument form, which
	 * protocol classes override.
	 */
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> entryMap, Map<String, String> props, IPushPublisher pushPublisher, boolean debug)
	{
		this.pushPublisher = pushPublisher;
		this.myMap = entryMap;
		// Copies are passed so that load can remove keys without changing the host's entry map or
		// props.
		init(appInstance, srcStreamName, stream, new HashMap<String, String>(entryMap), new HashMap<String, String>(props), debug);
	}

	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> entryMap, HashMap<String, String> props, boolean debug)
	{
		this.appInstance = appInstance;
		this.srcStreamName = srcStreamName;
		// The destination defaults to the source name, and load replaces it with the entry's
		// streamName when that is non-blank.
		this.dstStreamName = srcStreamName;
		this.stream = stream;
		// myMap is null here only when the 6-argument init is called directly; the given map then
		// becomes myMap.
		if (myMap == null)
			myMap = entryMap;
		// load runs last so that overrides can rely on appInstance and the stream names already
		// being set, as PushPublishHTTPBase.load does with appInstance.
		load(entryMap);
	}

	/**
	 * Reads the base settings from the entry map, removing what it takes.
	 */
	public void load(HashMap<String, String> params)
	{
		// Each removeMapString call takes its key out of params, so the keys left afterwards are
		// the ones that no load level read.
		String value = PushPublishUtils.removeMapString(params, "entryName");
		if (value != null)
			entryName = value.trim();

		// A blank streamName is ignored and the source name stays as the destination; otherwise a
		// value such as ' out1 ' becomes 'out1'.
		value = PushPublishUtils.removeMapString(params, "streamName");
		if (value != null && value.trim().length() > 0)
			dstStreamName = value.trim();

		value = PushPublishUtils.removeMapString(params, "host");
		if (value != null)
			hostname = value.trim();

		value = PushPublishUtils.removeMapString(params, "port");
		if (value != null)
			port = PushPublishUtils.getIntFromString(value);

		value = PushPublishUtils.removeMapString(params, "reconnectWaitTime");
		if (value != null)
			reconnectWaitTime = PushPublishUtils.getIntFromString(value);

		value = PushPublishUtils.removeMapString(params, "debugLog");
		// Boolean.parseBoolean ignores case and yields false for anything but 'true', so a
		// misspelt value turns debug off.
		if (value != null)
			setDebugLog(Boolean.parseBoolean(value.trim()));
	}

	public abstract void connect();

	public void disconnect()
	{
	}

	/**
	 * Subclasses that override the no-argument disconnect are reached through this method, with
	 * the dispose flag ignored.
	 */
	public void disconnect(boolean dispose)
	{
		disconnect();
	}

	public abstract void resetConnection();

	/**
	 * The counters and state below are those of a class that counts nothing itself: protocol
	 * classes override them with their own.
	 */
	public int getConnectedState()
	{
		return 0;
	}

	public long getMessagesAttemptedCount()
	{
		return messagesOut;
	}

	public long getMessagesRetriedCount()
	{
		return 0;
	}

	public long getMessagesFailedCount()
	{
		return 0;
	}

	public String getContextStr()
	{
		// With an application context X, source 'cam' and destination 'out', this gives
		// 'X/cam/out'. init must have set appInstance first, or this throws NullPointerException.
		return appInstance.getContextStr() + "/" + srcStreamName + "/" + dstStreamName;
	}

	public String resolveHostName()
	{
		try
		{
			// Any lookup failure, including an unknown host, falls back to the configured name
			// unchanged; a null hostname resolves to the loopback address.
			return InetAddress.getByName(hostname).getHostAddress();
		}
		catch (Exception e)
		{
			return hostname;
		}
	}

	public void incrementMessagesOut(long bytes)
	{
		// Both counters change under the same lock, so they stay consistent with each other.
		synchronized(this)
		{
			messagesOut++;
			bytesOut += bytes;
		}
	}

	public long getMessagesOut()
	{
		return messagesOut;
	}

	public long getBytesOut()
	{
		return bytesOut;
	}

	public void error(int errorCode)
	{
		// Only the latest code is kept; earlier codes are overwritten.
		lastError = errorCode;
	}

	public int getLastError()
	{
		return lastError;
	}

	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IMediaStream getSrcStream()
	{
		return stream;
	}

	public void setSrcStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public IPushPublisher getPushPublisher()
	{
		return pushPublisher;
	}

	public String getEntryName()
	{
		return entryName;
	}

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void logDebug(String name, String message)
	{
		// The context string is built only when debug is on, but the caller has already built its
		// message.
		if (isDebugLog())
			WMSLoggerFactory.getLogger(getClass()).info(name + getContextStr() + message);
	}

	public void logInfo(String name, String message)
	{
		// Messages are name, context and message joined with no separator, so callers end the name
		// with their own, as in 'connect: '.
		WMSLoggerFactory.getLogger(getClass()).info(name + getContextStr() + message);
	}

	public void logWarn(String name, String message)
	{
		WMSLoggerFactory.getLogger(getClass()).warn(name + getContextStr() + message);
	}

	public void logError(String name, String message)
	{
		WMSLoggerFactory.getLogger(getClass()).error(name + getContextStr() + message);
	}

	public void logError(String name, Throwable e)
	{
		// The throwable is handed to the logger as its own argument rather than joined into the
		// text.
		WMSLoggerFactory.getLogger(getClass()).error(name + getContextStr(), e);
	}
}
