/*
 * Maps names to arbitrary objects under one lock. getCrossSessionLock exposes that lock so a
 * caller can make a lookup and an insert one step, as PushPublishHTTPBase.load does. Reading an
 * entry that implements IPushPublishCrossSession and reports itself invalid removes the entry and
 * returns null.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Cross-session store held by the vhost: state that outlives one push session, by name.
 */
public class PushPublishContext
{
	private Object crossSessionLock = new Object();
	private Map<String, Object> crossSessions = new HashMap<String, Object>();

	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}

	public Object getCrossSession(String name)
	{
		synchronized(crossSessionLock)
		{
			Object crossSession = crossSessions.get(name);
			if (crossSession instanceof IPushPublishCrossSession && !((IPushPublishCrossSession)crossSession).isSessionValid())
			{
				crossSessions.remove(name);
				crossSession = null;
			}
			return crossSession;
		}
	}

	public void putCrossSession(String name, Object crossSession)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(name, crossSession);
		}
	}
}
