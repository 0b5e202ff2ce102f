/*
 * The query methods report whether a playlist exists and give its variant description and chunk
 * list path. updateAdaptiveGroupPlaylist returns content for a group name and the content passed
 * in, and the item methods track which source contexts belong to the group.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import java.util.List;

/**
 * An HLS push that can be a member of adaptive groups: the host asks it for its rendition's
 * playlist line and chunk list path, and has it send the group's playlist.
 */
public interface IPushPublishHTTPCupertinoAdaptiveGroup
{
	public boolean isPlaylistAvailable();
	public String getRenditionDescription();
	public String getPlaybackChunklistPath();
	public String updateAdaptiveGroupPlaylist(String groupName, String content);

	public void addAdaptiveGroupItem(String srcContextStr);
	public List<String> getAdaptiveGroupItems();
	public boolean isAdaptiveGroupMember(String srcContextStr);
	public boolean isInAdaptiveGroup();
}
