// Stand-in for the host's HLS live packetizer: it serves the segment files given to it (addChunk)
// as its chunks, keeps the last playlistChunkCount of them, and builds its chunk list from them.
// It does not demux: the audio-only and video-only renditions are not offered (null); as an
// ILiveStreamPacketizerCupertino its chunks are packetizer rendition 0 (audio/video), without init
// segments (MPEG-TS).
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class LiveStreamPacketizerCupertino implements ILiveStreamPacketizerCupertino
{
	private Object lock = new Object();
	private List<LiveStreamPacketizerCupertinoChunk> chunks = new ArrayList<LiveStreamPacketizerCupertinoChunk>();
	private int nextChunkId = 0;
	private int playlistChunkCount;
	private int chunkDurationTarget;
	private long bitratePeak = -1;
	private String randomSessionStr = UUID.randomUUID().toString().substring(0, 8);

	public LiveStreamPacketizerCupertino(int playlistChunkCount, int chunkDurationTarget)
	{
		this.playlistChunkCount = playlistChunkCount;
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public void addChunk(byte[] data, long durationMs)
	{
		synchronized(lock)
		{
			chunks.add(new LiveStreamPacketizerCupertinoChunk(nextChunkId++, data, durationMs));
			while (chunks.size() > playlistChunkCount)
				chunks.remove(0);
			if (durationMs > 0)
				bitratePeak = Math.max(bitratePeak, data.length * 8000L / durationMs);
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

	public int getLastChunkId()
	{
		synchronized(lock)
		{
			return chunks.isEmpty() ? -1 : chunks.get(chunks.size() - 1).getChunkIndex();
		}
	}

	public int getLastChunkId(int rendition)
	{
		return rendition == 0 ? getLastChunkId() : -1;
	}

	public IMediaSegment getChunkById(int rendition, int chunkId)
	{
		return rendition == 0 ? getChunkById(chunkId) : null;
	}

	public IMediaSegment getAudioInit(SegmentFormat format)
	{
		return null;
	}

	public IMediaSegment getVideoInit(SegmentFormat format)
	{
		return null;
	}

	public int getFirstChunkId()
	{
		synchronized(lock)
		{
			return chunks.isEmpty() ? -1 : chunks.get(0).getChunkIndex();
		}
	}

	public int getChunkCount()
	{
		synchronized(lock)
		{
			return chunks.size();
		}
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public boolean isEmptyPlaylist()
	{
		return getChunkCount() == 0;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public long getCalculatedBitratePeak()
	{
		return bitratePeak;
	}

	public long getCalculatedAudioBitratePeak()
	{
		return -1;
	}

	public Object getPlaylistLock()
	{
		return lock;
	}

	/** The mean bitrate of the chunks it holds; -1 without chunks. */
	public long getCalculatedBitrate()
	{
		synchronized(lock)
		{
			long bytes = 0, duration = 0;
			for (LiveStreamPacketizerCupertinoChunk chunk : chunks)
			{
				bytes += chunk.size();
				duration += chunk.getDuration();
			}
			return duration > 0 ? bytes * 8000 / duration : -1;
		}
	}

	public long getCalculatedAudioBitrate()
	{
		return -1;
	}

	public String getResolutionStr()
	{
		return null;
	}

	public String getCodecsStr(int codecStringFormatId)
	{
		return null;
	}

	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return null;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId)
	{
		synchronized(lock)
		{
			for (LiveStreamPacketizerCupertinoChunk chunk : chunks)
				if (chunk.getChunkIndex() == chunkId)
					return chunk;
			return null;
		}
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId)
	{
		return null;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int chunkId)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			if (chunks.isEmpty())
				return null;
			long maxDuration = 0;
			for (LiveStreamPacketizerCupertinoChunk chunk : chunks)
				maxDuration = Math.max(maxDuration, chunk.getDuration());
			StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
			playlist.append("#EXT-X-TARGETDURATION:").append((maxDuration + 999) / 1000).append('\n');
			playlist.append("#EXT-X-MEDIA-SEQUENCE:").append(chunks.get(0).getChunkIndexForPlaylist()).append('\n');
			for (LiveStreamPacketizerCupertinoChunk chunk : chunks)
			{
				playlist.append(String.format(Locale.ENGLISH, "#EXTINF:%.3f,\n", chunk.getDuration() / 1000.0));
				playlist.append("media_").append(randomSessionStr).append('_').append(chunk.getChunkIndexForPlaylist()).append(".ts\n");
			}
			return playlist.toString();
		}
	}

	public String getPlaylistAudioStr()
	{
		return null;
	}

	public String getPlaylistVideoStr()
	{
		return null;
	}
}
