// Stand-in for the host's push-publish helpers: entry map access.
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class PushPublishUtils
{
	public static String removeMapString(Map<String, String> map, String key)
	{
		return map.remove(key);
	}

	public static String getMapString(Map<String, String> map, String key)
	{
		return map.get(key);
	}

	public static int getIntFromString(String str)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Starts a push session of the host's own protocols for the stream (a plain stand-in session).
	 */
	public static IPushPublishSession startSessionForStream(String streamName, IMediaStream stream, IApplicationInstance appInstance, int sessionType, Map<String, String> config, IPushPublisher pushPublisher, boolean debug)
	{
		PushPublishStandInSession session = new PushPublishStandInSession(streamName, config);
		session.connect();
		return session;
	}

	/**
	 * Whether the host can be reached. The stand-in looks nothing up off this machine: only a name
	 * of this machine (localhost, a loopback address) is reachable.
	 */
	public static boolean isHostAccessible(String host, String contextStr, boolean debug)
	{
		return host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("::1"));
	}
}
