// Stand-in for the host's HLS streamer settings of an application.
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class HTTPStreamerApplicationContextCupertinoStreamer
{
	private int extXVersion = 3;
	private int codecStringFormatId = 0;
	private int defaultVideoBitrate = 1000000;
	private int defaultAudioBitrate = 128000;
	private int playlistProgramId = -1;

	public int getExtXVersion()
	{
		return extXVersion;
	}

	public int getCodecStringFormatId()
	{
		return codecStringFormatId;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public int getPlaylistProgramId()
	{
		return playlistProgramId;
	}
}
