// Stand-in for the host's CMAF live packetizer: it serves the fMP4 files given to it (addSegment).
// A file with a moov box is an init segment: each of its tracks (trak: tkhd track id, hdlr "soun"
// for audio, else video) takes the file as its init. Any other file is the next chunk: each moof
// box with the mdat after it goes to the track its tfhd names. It keeps the last playlistChunkCount
// chunks of each track.
package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerCmaf implements ILiveStreamPacketizer
{
	private Object lock = new Object();
	private Map<Integer, Boolean> audioTracks = new HashMap<Integer, Boolean>();
	private List<Segment> audioChunks = new ArrayList<Segment>();
	private List<Segment> videoChunks = new ArrayList<Segment>();
	private Segment audioInit = null;
	private Segment videoInit = null;
	private int nextChunkId = 0;
	private int playlistChunkCount;
	private int chunkDurationTarget;

	public LiveStreamPacketizerCmaf(int playlistChunkCount, int chunkDurationTarget)
	{
		this.playlistChunkCount = playlistChunkCount;
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public void addSegment(byte[] data, long durationMs)
	{
		synchronized(lock)
		{
			int moov = box(data, 0, data.length, "moov");
			if (moov >= 0)
			{
				for (int trak = box(data, moov + 8, end(data, moov), "trak"); trak >= 0; trak = box(data, end(data, trak), end(data, moov), "trak"))
				{
					int tkhd = box(data, trak + 8, end(data, trak), "tkhd");
					int mdia = box(data, trak + 8, end(data, trak), "mdia");
					int hdlr = mdia < 0 ? -1 : box(data, mdia + 8, end(data, mdia), "hdlr");
					if (tkhd < 0 || hdlr < 0)
						continue;
					boolean audio = type(data, hdlr + 16).equals("soun");
					audioTracks.put(ByteBuffer.wrap(data).getInt(tkhd + (data[tkhd + 8] == 1 ? 28 : 20)), audio);
					Segment init = new Segment(-1, 0, data, 0, data.length, audio);
					if (audio)
						audioInit = init;
					else
						videoInit = init;
				}
				return;
			}
			int chunkId = nextChunkId++;
			for (int moof = box(data, 0, data.length, "moof"); moof >= 0; )
			{
				int traf = box(data, moof + 8, end(data, moof), "traf");
				int tfhd = traf < 0 ? -1 : box(data, traf + 8, end(data, traf), "tfhd");
				int mdat = box(data, end(data, moof), data.length, "mdat");
				if (tfhd < 0 || mdat < 0)
					break;
				Boolean audio = audioTracks.get(ByteBuffer.wrap(data).getInt(tfhd + 12));
				if (audio != null)
				{
					List<Segment> chunks = audio ? audioChunks : videoChunks;
					chunks.add(new Segment(chunkId, durationMs, data, moof, end(data, mdat) - moof, audio));
					while (chunks.size() > playlistChunkCount)
						chunks.remove(0);
				}
				moof = box(data, end(data, mdat), data.length, "moof");
			}
		}
	}

	/** Offset of the first box of the type among the sibling boxes in [from, to), or -1. */
	private static int box(byte[] data, int from, int to, String type)
	{
		for (int at = from; at >= 0 && at + 8 <= to; at = end(data, at))
		{
			if (type(data, at + 4).equals(type))
				return at;
			if (ByteBuffer.wrap(data).getInt(at) < 8)
				return -1;
		}
		return -1;
	}

	private static int end(byte[] data, int at)
	{
		int size = ByteBuffer.wrap(data).getInt(at);
		return size == 0 ? data.length : at + size;
	}

	private static String type(byte[] data, int at)
	{
		return at + 4 <= data.length ? new String(data, at, 4, StandardCharsets.ISO_8859_1) : "";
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

	public IMediaSegment getAudioInit()
	{
		return audioInit;
	}

	public IMediaSegment getVideoInit()
	{
		return videoInit;
	}

	public int getLastChunkId(boolean audio)
	{
		synchronized(lock)
		{
			List<Segment> chunks = audio ? audioChunks : videoChunks;
			return chunks.isEmpty() ? -1 : chunks.get(chunks.size() - 1).chunkId;
		}
	}

	public IMediaSegment getChunkById(boolean audio, int chunkId)
	{
		synchronized(lock)
		{
			for (Segment chunk : audio ? audioChunks : videoChunks)
				if (chunk.chunkId == chunkId)
					return chunk;
			return null;
		}
	}

	/** One track's init segment or chunk: a slice of a file. */
	static class Segment implements IMediaSegment
	{
		private int chunkId;
		private long duration;
		private PacketFragment fragment;
		private boolean audio;

		Segment(int chunkId, long duration, byte[] data, int offset, int len, boolean audio)
		{
			this.chunkId = chunkId;
			this.duration = duration;
			this.fragment = new PacketFragment(data, offset, len);
			this.audio = audio;
		}

		public PacketFragmentList getFragments()
		{
			PacketFragmentList fragments = new PacketFragmentList();
			fragments.addPacketFragment(fragment);
			return fragments;
		}

		public boolean isAudioFragment()
		{
			return audio;
		}

		public boolean isVideoFragment()
		{
			return !audio;
		}

		public long getDuration()
		{
			return duration;
		}
	}
}
