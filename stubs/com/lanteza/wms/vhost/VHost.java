// Stand-in for the host's virtual host: a handler thread pool and the push-publish context.
package com.lanteza.wms.vhost;

import com.lanteza.wms.pushpublish.model.PushPublishContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VHost implements IVHost
{
	private String name;
	private ExecutorService handlerThreadPool = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});
	private PushPublishContext pushPublishContext = new PushPublishContext();

	public VHost(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public ExecutorService getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}
}
