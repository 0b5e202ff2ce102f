/*
 * Runs the MPEG-DASH handler over generated segments and reads back both the origin's request log
 * and the files it stored. The first file acts as the init segment. The test matches each segment
 * to its POST by size, then compares the end of the stored manifest with the paths of the init
 * segment and the newest WINDOW media segments, and checks which paths were deleted. A second test
 * adds an adaptive group and checks the group manifest.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PushPublishHTTPMPEGDashAkamaiTest
{
	private static final String ENTRY = "class=" + PushPublishHTTPMPEGDashAkamai.class.getName() + "\npacketizer=mpegdash\nstreamName=out\ndeleteSentChunks=true\n";
	private static final int WINDOW = PushPublishExample.PLAYLIST_CHUNK_COUNT;

	/** The file stored at the origin under the path that ends with the name. */
	private static String stored(PushPublishExample run, String name)
	{
		// Takes the first stored file whose path ends with name, in the map's iteration order.
		// When none matches it gives an empty string, so the assertions fail on content instead of
		// on a null.
		return run.origin.getFiles().entrySet().stream().filter(file -> file.getKey().endsWith(name)).map(file -> new String(file.getValue())).findFirst().orElse("");
	}

	/** The last count lines of the manifest. */
	private static List<String> lastLines(String manifest, int count)
	{
		List<String> lines = Arrays.stream(manifest.split("\n")).filter(line -> !line.isEmpty()).collect(Collectors.toList());
		// Empty lines are dropped first. Math.max keeps the start at zero when the manifest has
		// fewer lines than asked for; for example, 2 lines with a count of 4 gives both lines.
		return lines.subList(Math.max(0, lines.size() - count), lines.size());
	}

	@Test
	public void pushesInitAndMediaSegmentsAndTheManifestAndDeletesOldSegments() throws Exception
	{
		PushPublishExample run = ExampleRuns.run(ENTRY, 5);
		List<String> requests = run.origin.getRequests();

		// the first file is the init segment, the others media segments: each reaches the origin whole
		List<String> segmentPaths = new java.util.ArrayList<String>();
		for (int i = 0; i < 5; i++)
		{
			String size = " " + (1000 + 100 * i) + " -> 200";
			// Segment sizes differ by 100, so the size and status at the end of a POST record pick
			// out one segment. Its path is the record's second space-separated field.
			String request = requests.stream().filter(r -> r.startsWith("POST") && r.endsWith(size)).findFirst().orElse(null);
			assertTrue(requests.toString(), request != null);
			segmentPaths.add(request.split(" ")[1]);
		}
		// the manifest names the init segment and then the media segments in the window, in order
		List<String> listed = lastLines(stored(run, "out"), WINDOW + 1);
		List<String> window = segmentPaths.subList(5 - WINDOW, 5);
		assertTrue(listed.toString(), segmentPaths.get(0).endsWith(listed.get(0)));
		for (int i = 0; i < WINDOW; i++)
			assertTrue(listed + " " + window, window.get(i).endsWith(listed.get(i + 1)) && !listed.get(0).equals(listed.get(i + 1)));
		// media segments that fell out of the window are deleted
		List<String> deletes = requests.stream().filter(r -> r.startsWith("DELETE")).map(r -> r.split(" ")[1]).collect(Collectors.toList());
		// Only media segments that left the window are deleted, oldest first, and the init segment
		// at index 0 never is; with WINDOW 3 the list holds just segment 1.
		assertEquals(segmentPaths.subList(1, 5 - WINDOW), deletes);

		assertEquals(requests.size(), run.pushPublish.getMessagesAttemptedCount());
		assertEquals(0, run.pushPublish.getMessagesFailedCount());
		assertEquals(3, run.pushPublish.getConnectedState());
	}

	@Test
	public void sendsTheGroupManifestForAnEntryThatNamesAGroup() throws Exception
	{
		PushPublishExample run = ExampleRuns.run(ENTRY + "adaptiveGroup=grp\n", 3);

		String groupManifest = stored(run, "grp");
		// The group manifest must describe its member with an avc1 codec and a width of 1280.
		assertTrue(run.origin.getRequests().toString(), groupManifest.contains("avc1") && groupManifest.contains("1280"));
		// the group's one member: the same segments as the stream's own manifest
		assertEquals(lastLines(stored(run, "out"), 3), lastLines(groupManifest, 3));
		// The first log line must end with the group name.
		assertTrue(run.log.toString(), run.log.get(0).endsWith("grp"));
	}
}
