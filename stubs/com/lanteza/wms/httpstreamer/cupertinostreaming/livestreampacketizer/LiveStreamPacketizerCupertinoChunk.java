// Stand-in for the host's HLS chunk: one segment file as one block, with its index and duration; as a
// media segment, its bytes hold audio and video (MPEG-TS).
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk implements IMediaSegment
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

	public PacketFragmentList getFragments()
	{
		PacketFragmentList fragments = new PacketFragmentList();
		for (LiveStreamingCupertinoBlock block : blockList)
			fragments.addPacketFragment(block);
		return fragments;
	}

	public boolean isAudioFragment()
	{
		return true;
	}

	public boolean isVideoFragment()
	{
		return true;
	}
}
