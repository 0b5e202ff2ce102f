// Stand-in for the host's virtual host interface: the members the module calls.
package com.lanteza.wms.vhost;

import com.lanteza.wms.pushpublish.model.PushPublishContext;

import java.util.concurrent.ExecutorService;

public interface IVHost
{
	public String getName();
	public ExecutorService getHandlerThreadPool();
	public PushPublishContext getPushPublishContext();
}
