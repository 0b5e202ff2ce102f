/*
 * Builds each test's input on disk and runs it. In a fresh temporary directory it writes an entry
 * file, job.entry, and fills a segments folder. It then builds a PushPublishExample on the entry,
 * lets the caller's set-up step act on it, runs it over the folder, and returns it so that tests
 * can read its origin, log and counters.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Test helper: runs the example start on an entry text and on segment files it makes
 * (segment i holds 1000 + 100 * i bytes of value i).
 */
public class ExampleRuns
{
	public static PushPublishExample run(String entryText, int segmentCount) throws Exception
	{
		return run(entryText, segmentCount, example -> {});
	}

	/** With a set-up step of the host's on the example before it runs. */
	public static PushPublishExample run(String entryText, int segmentCount, Consumer<PushPublishExample> setUp) throws Exception
	{
		Path dir = Files.createTempDirectory("pushpublish");
		Path entryFile = dir.resolve("job.entry");
		Files.writeString(entryFile, entryText);
		Path segments = Files.createDirectories(dir.resolve("segments"));
		for (int i = 0; i < segmentCount; i++)
		{
			byte[] data = new byte[1000 + 100 * i];
			// (byte)i would wrap past 127, but the tests here use at most five segments.
			java.util.Arrays.fill(data, (byte)i);
			// Names are padded to three digits (seg000.ts, seg001.ts and so on), so they sort in
			// segment order up to 999.
			Files.write(segments.resolve(String.format("seg%03d.ts", i)), data);
		}
		PushPublishExample example = new PushPublishExample(entryFile);
		// The set-up step runs after construction and before run, so whatever it places on the
		// example is present for the whole run.
		setUp.accept(example);
		example.run(segments, 30000);
		return example;
	}
}
