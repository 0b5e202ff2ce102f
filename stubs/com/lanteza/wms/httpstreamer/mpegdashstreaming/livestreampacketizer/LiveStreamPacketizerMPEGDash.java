// Stand-in for the host's MPEG-DASH live packetizer, video only: of the segment files given to it
// (addChunk), the first is the video init chunk and every later one a media chunk; it keeps the
// last playlistChunkCount media chunks and reckons the video bitrate from them. It does not demux:
// the video codec info and frame rate are the ones it is made with; it has no audio track and no DRM.
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LiveStreamPacketizerMPEGDash implements ILiveStreamPacketizer
{
	public static final long VIDEO_TIMESCALE = 90000;

	private Object lock = new Object();
	private MPEGDashDashChunk videoInit = null;
	private List<MPEGDashDashChunk> videoChunks = new ArrayList<MPEGDashDashChunk>();
	private long nextChunkIndex = 1;
	private long nextTimecode = 0;
	private int playlistChunkCount;
	private int chunkDurationTarget;
	private MediaCodecInfoVideo codecInfoVideo;
	private double frameRate;
	private String randomSessionStr = UUID.randomUUID().toString().substring(0, 8);

	public LiveStreamPacketizerMPEGDash(int playlistChunkCount, int chunkDurationTarget, MediaCodecInfoVideo codecInfoVideo, double frameRate)
	{
		this.playlistChunkCount = playlistChunkCount;
		this.chunkDurationTarget = chunkDurationTarget;
		this.codecInfoVideo = codecInfoVideo;
		this.frameRate = frameRate;
	}

	public void addChunk(byte[] data, long durationMs)
	{
		synchronized(lock)
		{
			if (videoInit == null)
			{
				videoInit = new MPEGDashDashChunk(-1, data, 0, 0, VIDEO_TIMESCALE);
				return;
			}
			long duration = durationMs * VIDEO_TIMESCALE / 1000;
			videoChunks.add(new MPEGDashDashChunk(nextChunkIndex++, data, nextTimecode, duration, VIDEO_TIMESCALE));
			nextTimecode += duration;
			while (videoChunks.size() > playlistChunkCount)
				videoChunks.remove(0);
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		return true;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public long getMinimumUpdatePeriod()
	{
		return -1;
	}

	public boolean getMpdPublishTime()
	{
		return false;
	}

	public boolean isHbbtvLiveProfileEnabled()
	{
		return false;
	}

	public String getAdditionalLiveProfiles()
	{
		return null;
	}

	public CencInfo getEncInfo()
	{
		return null;
	}

	public boolean isRandomizeMediaName()
	{
		return false;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public int getDefaultChunkFormat()
	{
		return 0;
	}

	public String getVideoMimeType(int chunkFormat)
	{
		return "video/mp4";
	}

	public String getAudioMimeType(int chunkFormat)
	{
		return "audio/mp4";
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return null;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			long bytes = 0, duration = 0;
			for (MPEGDashDashChunk chunk : videoChunks)
			{
				bytes += chunk.getFragments().size();
				duration += chunk.getDuration();
			}
			return duration == 0 ? 0 : bytes * 8 * VIDEO_TIMESCALE / duration;
		}
	}

	public long getBitrateAudio()
	{
		return 0;
	}

	public int getChunkCountVideo()
	{
		synchronized(lock)
		{
			return videoChunks.size();
		}
	}

	public int getChunkCountAudio()
	{
		return 0;
	}

	public long getVideoChunkIdFirst()
	{
		synchronized(lock)
		{
			return videoChunks.isEmpty() ? -1 : videoChunks.get(0).getChunkIndex();
		}
	}

	public long getVideoChunkIdLast()
	{
		synchronized(lock)
		{
			return videoChunks.isEmpty() ? -1 : videoChunks.get(videoChunks.size() - 1).getChunkIndex();
		}
	}

	public long getAudioChunkIdFirst()
	{
		return -1;
	}

	public long getAudioChunkIdLast()
	{
		return -1;
	}

	public MPEGDashDashChunk getVideoInit(int chunkFormat)
	{
		synchronized(lock)
		{
			return videoInit;
		}
	}

	public MPEGDashDashChunk getAudioInit(int chunkFormat)
	{
		return null;
	}

	public MPEGDashDashChunk getVideoChunk(int chunkFormat, long chunkId)
	{
		synchronized(lock)
		{
			for (MPEGDashDashChunk chunk : videoChunks)
				if (chunk.getChunkIndex() == chunkId)
					return chunk;
			return null;
		}
	}

	public MPEGDashDashChunk getAudioChunk(int chunkFormat, long chunkId)
	{
		return null;
	}
}
