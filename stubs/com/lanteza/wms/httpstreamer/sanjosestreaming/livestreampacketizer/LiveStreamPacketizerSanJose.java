// Stand-in for the host's HDS live packetizer, with plain bodies: only the licensed HDS push reads
// it, and that push is refused by its licence check before it polls. It holds no chunks.
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class LiveStreamPacketizerSanJose implements ILiveStreamPacketizer
{
	private Object lock = new Object();
	private int playlistChunkCount;
	private int chunkDurationTarget;

	public LiveStreamPacketizerSanJose(int playlistChunkCount, int chunkDurationTarget)
	{
		this.playlistChunkCount = playlistChunkCount;
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public boolean isActive()
	{
		return true;
	}

	public Object getLock()
	{
		return lock;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public String getRandomSessionStr()
	{
		return "";
	}

	public boolean isCustomChunkId()
	{
		return false;
	}

	public int getCalculatedBitrate()
	{
		return -1;
	}

	public int getChunkCount()
	{
		return 0;
	}

	public int getFirstChunkId()
	{
		return -1;
	}

	public int getLastChunkId()
	{
		return -1;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(int chunkIndex)
	{
		return null;
	}

	public SanJoseTSHolder getMetaDataChunk()
	{
		return null;
	}
}
