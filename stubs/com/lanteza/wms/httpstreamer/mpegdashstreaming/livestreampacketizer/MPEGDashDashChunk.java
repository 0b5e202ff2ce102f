// Stand-in for the host's MPEG-DASH chunk: one segment file as one fragment, with its index,
// start time and duration in its timescale, and the time it was made.
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.Date;

public class MPEGDashDashChunk
{
	private long chunkIndex;
	private long timecode;
	private long duration;
	private long timescale;
	private Date creationDate = new Date();
	private PacketFragmentList fragments = new PacketFragmentList();

	public MPEGDashDashChunk(long chunkIndex, byte[] data, long timecode, long duration, long timescale)
	{
		this.chunkIndex = chunkIndex;
		this.timecode = timecode;
		this.duration = duration;
		this.timescale = timescale;
		fragments.addPacketFragment(new PacketFragment(data, 0, data.length));
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}
}
