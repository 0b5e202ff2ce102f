// Stand-in for the host's adapter that shows a CMAF packetizer as an HLS packetizer: packetizer
// rendition 1 is the audio track, 2 the video track; the init segments are the CMAF ones, each
// served in its own track's format only.
package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ILiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;

public class CmafCupertinoPacketizerAdapter implements ILiveStreamPacketizerCupertino
{
	private LiveStreamPacketizerCmaf packetizer;

	public CmafCupertinoPacketizerAdapter(LiveStreamPacketizerCmaf packetizer)
	{
		this.packetizer = packetizer;
	}

	public boolean isActive()
	{
		return packetizer.isActive();
	}

	public Object getLock()
	{
		return packetizer.getLock();
	}

	public int getLastChunkId(int rendition)
	{
		return rendition == 1 || rendition == 2 ? packetizer.getLastChunkId(rendition == 1) : -1;
	}

	public IMediaSegment getChunkById(int rendition, int chunkId)
	{
		return rendition == 1 || rendition == 2 ? packetizer.getChunkById(rendition == 1, chunkId) : null;
	}

	public IMediaSegment getAudioInit(SegmentFormat format)
	{
		return format == SegmentFormat.CMAF_AUDIO ? packetizer.getAudioInit() : null;
	}

	public IMediaSegment getVideoInit(SegmentFormat format)
	{
		return format == SegmentFormat.CMAF_VIDEO ? packetizer.getVideoInit() : null;
	}

	public int getChunkDurationTarget()
	{
		return packetizer.getChunkDurationTarget();
	}

	public int getPlaylistChunkCount()
	{
		return packetizer.getPlaylistChunkCount();
	}
}
