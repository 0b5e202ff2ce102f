// Stand-in for the host's video codec info: codec id and display size.
package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo
{
	private int codecId;
	private int displayWidth;
	private int displayHeight;

	public MediaCodecInfoVideo(int codecId, int displayWidth, int displayHeight)
	{
		this.codecId = codecId;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
}
