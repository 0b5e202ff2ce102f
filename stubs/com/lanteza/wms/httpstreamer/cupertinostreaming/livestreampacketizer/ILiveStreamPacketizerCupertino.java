// Stand-in for the host's HLS packetizer interface: chunks by packetizer rendition (0 audio/video,
// 1 audio, 2 video) and the init segments of the tracks.
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface ILiveStreamPacketizerCupertino extends ILiveStreamPacketizer
{
	public Object getLock();
	public int getLastChunkId(int rendition);
	public IMediaSegment getChunkById(int rendition, int chunkId);
	public IMediaSegment getAudioInit(SegmentFormat format);
	public IMediaSegment getVideoInit(SegmentFormat format);
	public int getChunkDurationTarget();
	public int getPlaylistChunkCount();
}
