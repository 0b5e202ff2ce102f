/*
 * Hooks around an entry's life: onReadEntry, onWriteEntry with the entry and the config it is
 * written into, onDeleteEntry and validateEntry, plus isParent on a config map. The set methods
 * give the helper the vhost, application name and application instance it works in.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

/**
 * A protocol profile's helper that the host calls when it reads, writes, validates or deletes a
 * push-publish entry of that profile, and when it builds a group playlist for its members.
 */
public interface IPushPublishProfileUtil
{
	public void onWriteEntry(Map<String, String> entryMap, Map<String, String> configMap);
	public void onReadEntry(Map<String, String> entryMap);
	public void onDeleteEntry(Map<String, String> entryMap);
	/**
	 * Members arrive as a list of lists, and the result is a single ManifestModel for the whole
	 * group.
	 */
	public ManifestModel createGroupPlaylist(String playlistPrefix, List<List<IPushPublishHTTPGroupMember>> memberList, List<List<IPushPublishHTTPGroupMember>> mediaLists, IApplicationInstance appInstance, String origDir, WMSProperties destDir);
	public boolean validateEntry(Map<String, String> entryMap);
	public boolean isParent(Map<String, String> configMap);
	public void setVHost(IVHost vhost);
	public void setApplicationName(String name);
	public void setApplicationInstance(IApplicationInstance appInstance);
}
