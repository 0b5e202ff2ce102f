// Stand-in for the host's HDS chunk: one segment file as one block, with its index, start time and
// duration in milliseconds. Only the licensed HDS push reads it, and that is refused before it polls.
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex;
	private long startTimecode;
	private long duration;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex, byte[] data, long startTimecode, long duration)
	{
		this.chunkIndex = chunkIndex;
		this.startTimecode = startTimecode;
		this.duration = duration;
		blockList.add(new LiveStreamingSanJoseBlock(data, 0, data.length));
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return startTimecode / Math.max(1, duration);
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return null;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}
}
