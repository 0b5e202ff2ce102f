// Stand-in for the host's push-publish helpers: entry map access.
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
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
	 * Starts a push session for the stream: of the protocol class the config names under "class"
	 * (created by name, inited with the config and connected, as the host does with an entry), else
	 * of the host's own protocols (a plain stand-in session). Null when the class can't be made.
	 */
	public static IPushPublishSession startSessionForStream(String streamName, IMediaStream stream, IApplicationInstance appInstance, int sessionType, Map<String, String> config, IPushPublisher pushPublisher, boolean debug)
	{
		PushPublishBase impl = null;
		String className = config.remove("class");
		try
		{
			if (className != null)
				impl = (PushPublishBase)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			System.out.println("child session not started: " + className + ": " + e);
			return null;
		}
		if (impl != null)
			impl.init(appInstance, streamName, stream, config, new HashMap<String, String>(), pushPublisher, debug);
		PushPublishStandInSession session = new PushPublishStandInSession(streamName, config, impl);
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
