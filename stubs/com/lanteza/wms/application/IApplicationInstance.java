// Stand-in for the host's application instance interface: the members the module calls.
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public String getName();
	public IApplication getApplication();
	public String getContextStr();
	public WMSProperties getProperties();
	public IVHost getVHost();
	public MediaStreamMap getStreams();
	public Object getHTTPStreamerApplicationContext(String name, boolean create);
	public void touch();
	public int getApplicationInstanceTouchTimeout();
}
