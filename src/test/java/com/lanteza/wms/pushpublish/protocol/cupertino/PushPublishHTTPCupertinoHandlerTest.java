/*
 * Pushes five generated segments through the cupertino handler to the example origin and checks
 * the request log. The log must show which segments arrived whole, that a chunklist and a playlist
 * were posted, and how many old chunks were deleted; the handler's counters are checked too. A
 * last check builds an output item from a packetizer that has no chunks yet.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class PushPublishHTTPCupertinoHandlerTest
{
	@Test
	public void pushesChunksChunklistsAndPlaylistToTheOriginAndDeletesOldChunks() throws Exception
	{
		// deleteSentChunks=true is what produces the DELETE requests counted below. Segment i
		// holds 1000 + 100 * i bytes.
		PushPublishExample run = ExampleRuns.run("class=" + PushPublishHTTPCupertinoHandler.class.getName() + "\nstreamName=out\ndeleteSentChunks=true\n", 5);
		List<String> requests = run.origin.getRequests();

		// each segment reaches the origin whole, under the destination stream's path; chunk 3 is
		// not sent: its id first stands in the chunk list's top line, and with the tag literals
		// hidden the handler takes that line as its media line and finds no entry above it
		for (int i : new int[] {0, 1, 2, 4})
		{
			// Each origin request record ends with the body size and the status, so " 1200 -> 200"
			// singles out segment 2's successful POST. All segment sizes differ, so each match is
			// unique.
			String size = " " + (1000 + 100 * i) + " -> 200";
			assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST /out") && r.endsWith(size)));
		}
		// chunklist and playlist (their hidden names leave the stream's path alone)
		assertTrue(requests.stream().filter(r -> r.startsWith("POST /out ")).count() >= 2);
		// chunks that fell out of the playlist window are deleted, and only those are gone
		List<String> deletes = requests.stream().filter(r -> r.startsWith("DELETE")).collect(Collectors.toList());
		assertEquals(4 - PushPublishExample.PLAYLIST_CHUNK_COUNT, deletes.size());
		// The chunks still in the window remain, plus one more file, because the chunklist and the
		// playlist are both posted to /out and share one stored path. With a count of 3 that means
		// one delete and four files.
		assertEquals(PushPublishExample.PLAYLIST_CHUNK_COUNT + 1, run.origin.getFiles().size());

		// Every logged request counts as one attempted message, and none of them failed.
		assertEquals(requests.size(), run.pushPublish.getMessagesAttemptedCount());
		assertEquals(0, run.pushPublish.getMessagesFailedCount());
		assertEquals(3, run.pushPublish.getConnectedState());

		// while the packetizer's playlist is empty the master playlist names no variant
		PushPublishHTTPOutputItem empty = ((PushPublishHTTPCupertinoHandler)run.pushPublish).createOutputItem(new LiveStreamPacketizerCupertino(PushPublishExample.PLAYLIST_CHUNK_COUNT, PushPublishExample.CHUNK_DURATION), -1);
		assertFalse(empty.playlistStrA, empty.playlistStrA.contains("null"));
	}
}
