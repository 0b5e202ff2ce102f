// Stand-in for the host's video cloud stream target, as the stand-in cloud service keeps it.
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

public class WowzaVideoStreamTarget
{
	private final String id;
	private final String name;
	private final String region;
	private final String playbackUrl;

	public WowzaVideoStreamTarget(String id, String name, String region, String playbackUrl)
	{
		this.id = id;
		this.name = name;
		this.region = region;
		this.playbackUrl = playbackUrl;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getRegion()
	{
		return region;
	}

	public String getPlaybackUrl()
	{
		return playbackUrl;
	}
}
