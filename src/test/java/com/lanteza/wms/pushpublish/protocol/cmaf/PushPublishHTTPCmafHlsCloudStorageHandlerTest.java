/*
 * Builds a small fragmented MP4 stream byte by byte and runs the CMAF HLS cloud-storage handler
 * over it through PushPublishExample. The stream is an init segment whose moov holds a video track
 * (id 1) and an audio track (id 2), plus four media segments that each carry one video fragment
 * and one audio fragment. The box helpers nest size-prefixed boxes so that track ids and handler
 * types sit at their standard offsets. The test first checks that every send failed and nothing
 * reached the origin. It then reads the handler's playlist map to check that the media was still
 * split into one window per track, each headed by its own track's init segment.
 */
package com.lanteza.wms.pushpublish.protocol.cmaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertino;
import example.PushPublishExample;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class PushPublishHTTPCmafHlsCloudStorageHandlerTest
{
	/**
	 * Lays out one ISO BMFF box: a four-byte size, the type as four ISO-8859-1 bytes, then the
	 * parts in order. The size is known only once everything is written, so four zero bytes hold
	 * its place and the total length is then written over them as a big-endian int, which is
	 * ByteBuffer's default order. For example, an mdat around 301 data bytes comes out as 309
	 * bytes with 309 in its size field. A type that is not exactly four characters would shift
	 * every later field.
	 */
	private static byte[] box(String type, byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[4]);
		out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
		for (byte[] part : parts)
			out.writeBytes(part);
		byte[] box = out.toByteArray();
		ByteBuffer.wrap(box).putInt(box.length);
		return box;
	}

	/**
	 * Builds a trak with just enough for the track to be identified. Its version-0 tkhd holds the
	 * track id at payload offset 12, after the flags word and the two time fields. Its mdia/hdlr
	 * holds the handler type at payload offset 8, after the flags word and the pre-defined field.
	 * All other bytes stay zero.
	 */
	private static byte[] trak(int trackId, String handler)
	{
		byte[] tkhd = ByteBuffer.allocate(84).putInt(12, trackId).array();
		byte[] hdlr = ByteBuffer.allocate(24).put(8, handler.getBytes(StandardCharsets.ISO_8859_1)).array();
		return box("trak", box("tkhd", tkhd), box("mdia", box("hdlr", hdlr)));
	}

	/**
	 * Builds one fragment for a track: a moof whose traf/tfhd names the track id at payload offset
	 * 4, after the flags word, followed by an mdat of size bytes all equal to value. The buffer is
	 * sized exactly, because the mdat adds an 8-byte header. For example, fragment(2, 304, 4) is a
	 * 32-byte moof (the 8-byte tfhd payload inside three 8-byte headers) plus a 312-byte mdat, 344
	 * bytes in all.
	 */
	private static byte[] fragment(int trackId, int size, int value)
	{
		byte[] data = new byte[size];
		Arrays.fill(data, (byte)value);
		byte[] moof = box("moof", box("traf", box("tfhd", ByteBuffer.allocate(8).putInt(4, trackId).array())));
		return ByteBuffer.allocate(moof.length + size + 8).put(moof).put(box("mdat", data)).array();
	}

	@Test
	public void buildsTheAudioAndVideoWindowsAndEndsWithoutAControllerAtTheBlankProviderKey() throws Exception
	{
		Path dir = Files.createTempDirectory("cmaf");
		// The entry picks the handler under test by class name, the cmaf packetizer and the output
		// stream name out.
		Path entry = Files.writeString(dir.resolve("job.entry"), "class=" + PushPublishHTTPCmafHlsCloudStorageHandler.class.getName() + "\npacketizer=cmaf\nstreamName=out\n=OracleCloud\n");
		Path segments = Files.createDirectories(dir.resolve("segments"));
		// seg0.mp4 is the init segment. Track 1 is declared video and track 2 audio, which is the
		// reverse of the keys the playlist map uses below.
		Files.write(segments.resolve("seg0.mp4"), box("moov", trak(1, "vide"), trak(2, "soun")));
		for (int i = 1; i <= 4; i++)
		{
			// Media segment i (1 to 4) holds a 2000 + i byte video fragment followed by a 300 + i
			// byte audio fragment, both filled with i. Every fragment therefore has its own size
			// per track and per segment.
			byte[] video = fragment(1, 2000 + i, i), audio = fragment(2, 300 + i, i);
			Files.write(segments.resolve("seg" + i + ".m4s"), ByteBuffer.allocate(video.length + audio.length).put(video).put(audio).array());
		}
		PushPublishExample run = new PushPublishExample(entry);
		run.run(segments, 30000);

		// the provider name's key is blank and the random-session key (blank too) takes it first:
		// no controller, so nothing reaches the store and every send fails
		assertTrue(run.origin.getRequests().toString(), run.origin.getRequests().isEmpty());
		// Requiring at least one attempt shows that sends were tried rather than skipped, and the
		// next check shows that every one of them was counted as failed.
		assertTrue(run.pushPublish.getMessagesAttemptedCount() > 0);
		assertEquals(run.pushPublish.getMessagesAttemptedCount(), run.pushPublish.getMessagesFailedCount());
		assertEquals(0, run.pushPublish.getConnectedState());

		// up to there: the audio (key 1) and video (key 2) windows hold the last playlist-count
		// chunks of their track, named under the session's random string
		PushPublishHTTPPlaylistMap playlistMap = ((PushPublishHTTPCupertino)run.pushPublish).getPlaylistMap();
		String session = ((PushPublishHTTPCupertino)run.pushPublish).getRandomSessionStr();
		for (int key = 1; key <= 2; key++)
		{
			PlaylistModel window = playlistMap.manifest.get(key);
			// Four media segments went in and each window keeps the last PLAYLIST_CHUNK_COUNT of
			// them, so its media sequence is the number that fell out; with a count of 3 it is 1.
			assertEquals(4 - PushPublishExample.PLAYLIST_CHUNK_COUNT, window.getMediaSequence());
			assertEquals(PushPublishExample.PLAYLIST_CHUNK_COUNT, window.getSegments().size());
			for (MediaSegmentModel segment : window.getSegments())
			{
				assertTrue(segment.getUri().toString().startsWith(session));
				// Key 1 must hold only audio fragments and key 2 only video, so the keys run
				// opposite to the track ids.
				assertEquals(key == 1, ((IMediaSegment)segment.getChunkInfoCupertino()).isAudioFragment());
			}
			int lastChunk = 4;
			// Index 2 is the newest chunk only when the window holds three. Its fragment-list size
			// must equal the full moof plus mdat of that track's fragment in chunk 4: 344 for
			// audio, and 2044 for video (a 32-byte moof plus a 2012-byte mdat).
			assertEquals(fragment(key == 1 ? 2 : 1, key == 1 ? 300 + lastChunk : 2000 + lastChunk, lastChunk).length, window.getSegments().get(2).getFragmentList().size());
			// the window's header is its own track's init segment
			MediaSegmentModel header = ((PushPublishHTTPCmafHls)run.pushPublish).getHeaderSegment(key);
			assertEquals(key == 1, ((IMediaSegment)header.getChunkInfoCupertino()).isAudioFragment());
		}
	}
}
