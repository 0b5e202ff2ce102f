// Stand-in for a push session started by PushPublishUtils.startSessionForStream: of the host's own
// push protocols, it sends nothing and is connected from its start until it is disconnected; of a
// protocol class the config named, it runs that instance and, stopped, tells its counters. It says
// both on standard output.
package com.lanteza.wms.util;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;

import java.util.Map;

public class PushPublishStandInSession implements IPushPublishSession, IPushPublish
{
	private String streamName;
	private Map<String, String> config;
	private volatile boolean connected = false;
	private PushPublishBase impl;

	public PushPublishStandInSession(String streamName, Map<String, String> config, PushPublishBase impl)
	{
		this.streamName = streamName;
		this.config = config;
		this.impl = impl;
	}

	public IPushPublish getPushPublishImpl()
	{
		return this;
	}

	public void connect()
	{
		connected = true;
		if (impl != null)
			impl.connect();
		System.out.println("child session started: " + getContextStr() + " " + config);
	}

	public void disconnect(boolean dispose)
	{
		connected = false;
		if (impl != null)
		{
			impl.disconnect(dispose);
			System.out.println("child session " + impl.getClass().getSimpleName() + " " + impl.getContextStr() + ": messages attempted: " + impl.getMessagesAttemptedCount()
				+ ", failed: " + impl.getMessagesFailedCount() + ", out: " + impl.getMessagesOut() + " (" + impl.getBytesOut() + " bytes)");
		}
		System.out.println("child session stopped: " + getContextStr());
	}

	public int getConnectedState()
	{
		return impl != null ? impl.getConnectedState() : connected ? 3 : 0;
	}

	public String getContextStr()
	{
		return streamName;
	}
}
