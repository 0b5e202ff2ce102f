/*
 * Declares what a push-publish destination exposes when it belongs to an adaptive group or
 * redundancy pair: group and pair identifiers, member items, and methods that build and send group
 * playlists made of nested lists of members.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	/**
	 * Returns a boxed Boolean, so an implementation can also return null.
	 */
	public Boolean groupPlaylistNeedsUpdating(long lastStreamUpdateTime, List<List<IPushPublishHTTPAdaptiveGroup>> oldPlaylist, List<List<IPushPublishHTTPAdaptiveGroup>> newPlaylist);
	public String createGroupPlaylist(String streamName, List<List<IPushPublishHTTPAdaptiveGroup>> playlist, List<List<IPushPublishHTTPAdaptiveGroup>> oldAdaptiveGroupPlaylist);
	public String getPlaylistRenditionDescription();
	public String sendAdaptiveGroupPlaylist(String adaptiveGroupName, String playlist);
	
	/**
	 * Items accumulate here and are read back through getAdaptiveGroupItems.
	 */
	public void addAdaptiveGroupItem(String item);
	public List<String> getAdaptiveGroupItems();
	
	public boolean isInAdaptiveGroup();
	public boolean isInRedundancyPair();
	public boolean isSendToBackupServer();
	
	public String getGroupId();
	public String getGroupMemberName();
	public String getRedundancyPairId();
	public String getSrcStreamName();
	public String getDstStreamName();
}
