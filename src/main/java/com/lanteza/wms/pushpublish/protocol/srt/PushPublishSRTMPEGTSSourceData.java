/*
 * Turns the stream's HLS packetizer into a pull source for SRT. read() hands out slices of a held
 * chunk buffer and calls nextChunk() for a fresh copy once that buffer is used up. lastChunkId and
 * pending keep the position across calls, and a call that finds nothing new returns null without
 * losing its place.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.protocol.srt.SRTCallerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.nio.ByteBuffer;

/**
 * The source stream's MPEG-TS for an SRT caller session: the TS chunks of the stream's HLS
 * packetizer, each new one in order, handed on in pieces of at most the session's SRT payload
 * size.
 */
public class PushPublishSRTMPEGTSSourceData implements SRTDataSource
{
	public static final String PACKETIZER_NAME = "cupertinostreamingpacketizer";

	private String srcStreamName;
	private IApplicationInstance appInstance;
	private SRTCallerSession session;
	/**
	 * Id of the last chunk copied; -1 makes the first candidate 0, which the window's first id
	 * then raises.
	 */
	private int lastChunkId = -1;
	/**
	 * The part of the current chunk not yet handed out; its position marks the next byte to send.
	 */
	private ByteBuffer pending = null;

	public PushPublishSRTMPEGTSSourceData(String srcStreamName, IApplicationInstance appInstance, SRTCallerSession session)
	{
		this.srcStreamName = srcStreamName;
		this.appInstance = appInstance;
		this.session = session;
	}

	public ByteBuffer read()
	{
		// Loops rather than testing once, so a chunk with no bytes is skipped and the next one is
		// fetched.
		while (pending == null || !pending.hasRemaining())
		{
			pending = nextChunk();
			if (pending == null)
				return null;
		}
		// slice() shares pending's bytes from its position without copying, and the limit caps the
		// piece at one payload: with a 2500-byte chunk and a payload size of 1000, three calls
		// return 1000, 1000 and 500 bytes.
		ByteBuffer piece = pending.slice();
		piece.limit(Math.min(piece.remaining(), session.getContext().getPayloadSize()));
		// Moves pending past the bytes just handed out, so the next call starts where this piece
		// ends.
		pending.position(pending.position() + piece.limit());
		return piece;
	}

	/**
	 * The bytes of the packetizer's next chunk after the last one taken (or of its oldest one,
	 * if that one has left its window), or null when it has no new chunk.
	 */
	private ByteBuffer nextChunk()
	{
		// Looks the stream up by name on every call, so a missing stream or one with no HLS
		// packetizer yields null and leaves lastChunkId as it was.
		IMediaStream stream = appInstance.getStreams().getStream(srcStreamName);
		ILiveStreamPacketizer packetizer = (stream == null) ? null : stream.getLiveStreamPacketizer(PACKETIZER_NAME);
		if (!(packetizer instanceof LiveStreamPacketizerCupertino))
			return null;
		LiveStreamPacketizerCupertino cupertino = (LiveStreamPacketizerCupertino)packetizer;
		// Reads the window start, the chunk and its blocks under the packetizer's lock.
		synchronized(cupertino.getLock())
		{
			// Jumps to the window's first chunk when the next id has dropped out: lastChunkId 4
			// with first id 10 gives 10, skipping 5 to 9.
			int chunkId = Math.max(lastChunkId + 1, cupertino.getFirstChunkId());
			LiveStreamPacketizerCupertinoChunk chunk = cupertino.getChunkById(chunkId);
			if (chunk == null)
				return null;
			// Advanced only once a chunk is found, so an id not yet produced is asked for again on
			// the next call.
			lastChunkId = chunkId;
			ByteBuffer data = ByteBuffer.allocate(chunk.size());
			for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
				data.put(block.getBuffer(), block.getOffset(), block.getLen());
			// flip sets the limit to the bytes written and the position to 0, so read() slices
			// from the start.
			return data.flip();
		}
	}
}
