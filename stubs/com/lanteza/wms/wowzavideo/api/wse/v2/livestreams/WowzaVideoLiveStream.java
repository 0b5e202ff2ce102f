// Stand-in for a live stream of the video cloud: its id, settings, state, playback URLs, hosted
// player page and source connection information, all made from its id and name.
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

import java.util.UUID;

public class WowzaVideoLiveStream
{
	private String id;
	private String name;
	private String region;
	private int aspectWidth;
	private int aspectHeight;
	private HostedPage hostedPage;
	private SourceConnectionInformation sourceConnectionInformation;
	WowzaVideoLiveStreamState state = WowzaVideoLiveStreamState.STOPPED;
	int statePolls = 0;

	/**
	 * The live stream's hosted player page.
	 */
	public static class HostedPage
	{
		private String url;

		public HostedPage(String url)
		{
			this.url = url;
		}

		public String getUrl()
		{
			return url;
		}
	}

	public WowzaVideoLiveStream(String id, String name, String region, int aspectWidth, int aspectHeight)
	{
		this.id = id;
		this.name = name;
		this.region = region;
		this.aspectWidth = aspectWidth;
		this.aspectHeight = aspectHeight;
		this.hostedPage = new HostedPage("http://localhost/players/" + id);
		this.sourceConnectionInformation = new SourceConnectionInformation("rtmp://localhost/app-" + id, name + "-" + id, "user-" + id, UUID.randomUUID().toString(), false);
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

	public void setAspect(int aspectWidth, int aspectHeight)
	{
		this.aspectWidth = aspectWidth;
		this.aspectHeight = aspectHeight;
	}

	public String getHlsPlayback()
	{
		return "http://localhost/hls/" + id + "/playlist.m3u8";
	}

	public String getLiveStreamEmbedCode()
	{
		return "<iframe width=\"" + aspectWidth + "\" height=\"" + aspectHeight + "\" src=\"" + hostedPage.getUrl() + "\"></iframe>";
	}

	public HostedPage getHostedPage()
	{
		return hostedPage;
	}

	public SourceConnectionInformation getSourceConnectionInformation()
	{
		return sourceConnectionInformation;
	}

	public WowzaVideoLiveStreamState getState()
	{
		return state;
	}
}
