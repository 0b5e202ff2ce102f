// Stand-in for the host's HLS chunk: one segment file as one block, with its index and duration.
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex;
	private long duration;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex, byte[] data, long duration)
	{
		this.chunkIndex = chunkIndex;
		this.duration = duration;
		blockList.add(new LiveStreamingCupertinoBlock(data, 0, data.length));
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexForPlaylist()
	{
		return chunkIndex;
	}

	public long getDuration()
	{
		return duration;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public int size()
	{
		int size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
		return size;
	}
}
