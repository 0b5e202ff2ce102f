/*
 * The lifecycle calls that the host and PushPublishGroupManager make on every protocol instance,
 * plus a context string for logs.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * A running push-publish protocol instance, as the host and group entries see it.
 */
public interface IPushPublish
{
	public void connect();
	public void disconnect(boolean dispose);
	public int getConnectedState();
	public String getContextStr();
}
