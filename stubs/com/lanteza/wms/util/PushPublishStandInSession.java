// Stand-in for a push session of the host's own push protocols, started by
// PushPublishUtils.startSessionForStream: it sends nothing; it is connected from its start until
// it is disconnected, and says both on standard output.
package com.lanteza.wms.util;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;

import java.util.Map;

public class PushPublishStandInSession implements IPushPublishSession, IPushPublish
{
	private String streamName;
	private Map<String, String> config;
	private volatile boolean connected = false;

	public PushPublishStandInSession(String streamName, Map<String, String> config)
	{
		this.streamName = streamName;
		this.config = config;
	}

	public IPushPublish getPushPublishImpl()
	{
		return this;
	}

	public Map<String, String> getConfig()
	{
		return config;
	}

	public void connect()
	{
		connected = true;
		System.out.println("child session started: " + getContextStr() + " " + config);
	}

	public void disconnect(boolean dispose)
	{
		connected = false;
		System.out.println("child session stopped: " + getContextStr());
	}

	public int getConnectedState()
	{
		return connected ? 3 : 0;
	}

	public String getContextStr()
	{
		return streamName;
	}
}
