/*
 * Keeps one child push session for each stream whose name begins with the source stream name, with
 * every map guarded by one lock. streamStart copies the stored child parameters and swaps the
 * source prefix of the destination name for the group name. It then starts a session through
 * PushPublishUtils. streamStop and disconnect tear sessions down, and once disconnect clears
 * execute, streamStart does nothing. The group reports the lowest connected state among its
 * children.
 */
package com.lanteza.wms.pushpublish.group;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * A push-publish entry that runs a group of child push sessions: one for each stream of the group
 * (the entry's source stream and the streams named after it) while it runs. The host tells the
 * group when a stream starts and stops; each child session is started through the host's
 * PushPublishUtils.startSessionForStream with the child parameters, publishing under the group
 * name.
 */
public abstract class PushPublishGroupManager extends PushPublishBase
{
	/**
	 * Guards childStreams, childSessions and the execute check; every method that touches the maps
	 * holds it.
	 */
	protected final Object lock = new Object();
	/**
	 * Cleared once by disconnect and never set back, so a disconnected group starts no further
	 * children.
	 */
	protected volatile boolean execute = true;
	/**
	 * Created as a daemon timer through the true argument; disconnect cancels it, and a cancelled
	 * Timer cannot be scheduled again.
	 */
	protected Timer updateTimer = new Timer(true);

	protected String groupName = null;
	protected Map<String, String> childParams = new HashMap<String, String>();
	protected Map<String, IMediaStream> childStreams = new HashMap<String, IMediaStream>();
	protected Map<String, IPushPublishSession> childSessions = new HashMap<String, IPushPublishSession>();

	public PushPublishGroupManager() throws LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String groupName, IMediaStream srcStream, Map<String, String> myMap, Map<String, String> childParams,
			IPushPublisher pushPublisher, boolean isDebugLog)
	{
		this.groupName = groupName;
		// The child parameters are copied here because the base class passes only a copy of them
		// on to the 6-argument init and keeps no reference to them.
		this.childParams.putAll(childParams);
		super.init(appInstance, groupName, srcStream, myMap, childParams, pushPublisher, isDebugLog);
	}

	/**
	 * Child sessions start with their streams (streamStart).
	 */
	@Override
	public void connect()
	{
	}

	@Override
	public void disconnect(boolean dispose)
	{
		synchronized (lock)
		{
			// Cleared before the children are torn down, so a streamStart waiting on the lock
			// returns without starting a new child.
			execute = false;
			updateTimer.cancel();
			for (IPushPublishSession session : childSessions.values())
				session.getPushPublishImpl().disconnect(dispose);
			childSessions.clear();
			childStreams.clear();
		}
		super.disconnect(dispose);
	}

	/**
	 * A stream of the group started: starts its child session, publishing under the group name
	 * (with what the stream's name adds to the source stream's name).
	 */
	public void streamStart(String streamName, IMediaStream stream)
	{
		synchronized (lock)
		{
			// Skips streams outside the group, whose names lack the source prefix, and streams
			// that already have a session, so a repeated start event creates no duplicate.
			if (!execute || !streamName.startsWith(srcStreamName) || childSessions.containsKey(streamName))
				return;
			Map<String, String> config = new HashMap<String, String>(childParams);
			// Example: with source 'cam' and group 'grp', stream 'cam_720p' publishes as
			// 'grp_720p', and the source stream itself publishes as just 'grp'.
			config.put("streamName", groupName + streamName.substring(srcStreamName.length()));
			IPushPublishSession session = PushPublishUtils.startSessionForStream(streamName, stream, appInstance, 0, config, pushPublisher, isDebugLog());
			childStreams.put(streamName, stream);
			// The stream is recorded even when no session started, but only a non-null session is
			// stored, so a later start event for the same name tries again.
			if (session != null)
				childSessions.put(streamName, session);
		}
	}

	public void streamStop(String streamName, IMediaStream stream)
	{
		synchronized (lock)
		{
			childStreams.remove(streamName);
			// Removing first and disconnecting afterwards makes a stop for an unknown name a
			// no-op; a stopped child is always disposed.
			IPushPublishSession session = childSessions.remove(streamName);
			if (session != null)
				session.getPushPublishImpl().disconnect(true);
		}
	}

	@Override
	public void resetConnection()
	{
		synchronized (lock)
		{
			for (IPushPublishSession session : childSessions.values())
			{
				// Each child is reconnected in turn while the lock is held, without being
				// disposed.
				session.getPushPublishImpl().disconnect(false);
				session.getPushPublishImpl().connect();
			}
		}
	}

	/**
	 * The lowest connected state of the child sessions; 0 without any.
	 */
	@Override
	public int getConnectedState()
	{
		synchronized (lock)
		{
			// 3 serves as the ceiling for the minimum. For example, children at 3 and 1 give 1,
			// and no children give 0.
			int state = childSessions.isEmpty() ? 0 : 3;
			for (IPushPublishSession session : childSessions.values())
				state = Math.min(state, session.getPushPublishImpl().getConnectedState());
			return state;
		}
	}

	// the group sends nothing itself: its child sessions do
	@Override
	public long getMessagesAttemptedCount()
	{
		return 0;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}

	@Override
	public long getMessagesFailedCount()
	{
		return 0;
	}
}
