// Stand-in for the host's m3u8 media segment: its URI, duration (seconds), bytes and source chunk.
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.util.PacketFragmentList;

import java.net.URI;

public class MediaSegmentModel
{
	private URI uri;
	private double duration;
	private PacketFragmentList fragmentList;
	private Object chunkInfoCupertino;

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}

	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public Object getChunkInfoCupertino()
	{
		return chunkInfoCupertino;
	}

	public void setChunkInfoCupertino(Object chunkInfoCupertino)
	{
		this.chunkInfoCupertino = chunkInfoCupertino;
	}
}
