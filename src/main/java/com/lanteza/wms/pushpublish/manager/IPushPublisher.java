/*
 * Entries are addressed by vhost, application name and entry name for reads and writes, while
 * enabling or disabling takes the entry name alone.
 */
package com.lanteza.wms.pushpublish.manager;

import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * The host's push-publish entry store: protocol classes read, rewrite and enable or disable
 * their own entry through it.
 */
public interface IPushPublisher
{
	public Map<String, String> readEntry(IVHost vhost, String appName, String entryName, boolean copy);
	public void writeEntry(IVHost vhost, String appName, String entryName, Map<String, String> entry);
	public void setEntryEnabled(String entryName, boolean enabled);
}
