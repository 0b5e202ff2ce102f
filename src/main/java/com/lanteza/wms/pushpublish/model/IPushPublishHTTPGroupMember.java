package com.lanteza.wms.pushpublish.model;

/**
 * A member of a push-publish group playlist, as a profile util's createGroupPlaylist takes it.
 */
public interface IPushPublishHTTPGroupMember
{
}
