/*
 * Drives one push-publish class end to end against local endpoints. The constructor parses the
 * entry file into the public fields, and run builds the stream and its packetizer, creates and
 * connects the publisher, feeds the segments at chunk pace, then tears everything down. print
 * reads what run left in those fields, so it must come after run. When the class is refused for
 * licensing, run only records refusal, and print reports just that.
 */
package example;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.LiveStreamPacketizerCmaf;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.pushpublish.group.PushPublishGroupManager;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.srt.PushPublishSRT;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.VHost;
import standin.HTTPOrigin;
import standin.UDPReceiver;
import standin.VideoCloudBucket;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The example start: does the host's part for one push-publish entry. It reads the entry file
 * (one key=value a line: "class" names the protocol class, "sourceStream" the stream and
 * "packetizer" the kind of packetizer the stream feeds; every other line is the entry map),
 * builds the stand-in vhost, application instance and stream, starts the stand-in destination,
 * creates the protocol class by name, calls init and connect, serves the segment files as the
 * packetizer's chunks (one per chunk duration), disconnects, and prints what the destination
 * received and the publisher's counters.
 */
public class PushPublishExample
{
	/**
	 * Milliseconds. It is both the duration given with each chunk and the sleep between feeds, so
	 * segments arrive at real-time pace. With the default 60-second limit, about 60 segments are
	 * fed at most.
	 */
	public static final int CHUNK_DURATION = 1000;
	public static final int PLAYLIST_CHUNK_COUNT = 3;
	// the stream's video codec config, as the host would have read it: H.264 (codec id 7), baseline, 1280x720
	public static final byte[] VIDEO_CODEC_CONFIG = HexFormat.of().parseHex("1700000000" + "0142c01fffe10009" + "6742c01fda014016e4" + "01000468ce3c80");

	/**
	 * Entry lines that are not special keys, kept in file order. This is the map the publisher is
	 * given and the one filed in publisher.
	 */
	public final Map<String, String> entry = new LinkedHashMap<String, String>();
	/**
	 * Filled only from a childEntry line. When it is non-empty, run also sets up the video cloud
	 * bucket and print reports on it.
	 */
	public final Map<String, String> childParams = new LinkedHashMap<String, String>();
	/**
	 * Must come from a class line before run, because run loads the publisher class by this name.
	 * Without that line it stays null and Class.forName fails.
	 */
	public String className = null;
	public String sourceStream = "myStream";
	public String packetizerKind = "cupertino";

	public VHost vhost = new VHost("_defaultVHost_");
	public ApplicationInstance appInstance = new ApplicationInstance(vhost, "live", "_definst_");
	public MediaStream stream = null;
	public HTTPOrigin origin = null;
	public UDPReceiver receiver = null;
	public VideoCloudBucket bucket = null;
	public ExampleSRTListener srtListener = null;
	/**
	 * The entry store the publisher reads from and writes back to. run adds this entry to it
	 * before calling init.
	 */
	public ExamplePushPublisher publisher = new ExamplePushPublisher();
	public PushPublishBase pushPublish = null;
	/**
	 * Non-null only when the publisher's constructor threw a LicensingException. In that case
	 * pushPublish stays null and print reports nothing else.
	 */
	public String refusal = null;
	/**
	 * Lines gathered during run for print: the group's connected state and the group manifest.
	 */
	public List<String> log = new ArrayList<String>();

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: PushPublishExample <entry file> <segment folder> [seconds]");
			System.exit(2);
		}
		PushPublishExample example = new PushPublishExample(Paths.get(args[0]));
		// The optional third argument is in seconds. For example, 5 becomes a 5000 ms limit, and
		// the default is 60000 ms.
		example.run(Paths.get(args[1]), (args.length > 2 ? Long.parseLong(args[2]) : 60) * 1000L);
		example.print(System.out);
		System.exit(0);
	}

	public PushPublishExample(Path entryFile) throws IOException
	{
		// Blank lines and # lines are skipped. A line without '=' becomes a key with an empty
		// value. Keys and values are trimmed, so "port = receiver" reads as port=receiver.
		for (String line : Files.readAllLines(entryFile))
		{
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			String key = eq < 0 ? line.trim() : line.substring(0, eq).trim();
			String value = eq < 0 ? "" : line.substring(eq + 1).trim();
			// Special keys set fields rather than entry values, and a repeated key keeps its last
			// value. A key such as server.x=y sets server property x: the seven characters of
			// "server." are stripped.
			if (key.equals("class"))
				className = value;
			else if (key.equals("sourceStream"))
				sourceStream = value;
			else if (key.equals("packetizer"))
				packetizerKind = value;
			else if (key.equals("childEntry"))
			{
				// a group entry's child entry: its lines (and its class) are the group's child parameters
				PushPublishExample child = new PushPublishExample(entryFile.resolveSibling(value));
				// The child file is parsed by a full recursive construction, so its own server.
				// lines take effect too. The child's own childEntry lines end up in the child's
				// childParams, not in these.
				childParams.putAll(child.entry);
				// Null when the child file has no class line.
				childParams.put("class", child.className);
			}
			else if (key.startsWith("server."))
				Server.getInstance().getProperties().setProperty(key.substring(7), value);
			else
				entry.put(key, value);
		}
	}

	/**
	 * Runs the entry on the segment files, until they are used up or the time limit passes.
	 */
	public void run(Path segmentFolder, long timeLimit) throws Exception
	{
		// All segments are read into memory first. They are sorted by path, so feed order is name
		// order; for example, seg10 comes before seg2.
		List<byte[]> segments = new ArrayList<byte[]>();
		try (Stream<Path> files = Files.list(segmentFolder))
		{
			// Subfolders and other non-regular files are left out.
			for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
				segments.add(Files.readAllBytes(file));
		}

		// The origin, and with it its port, exists before the publisher class is created. Both
		// system properties below are set to that port before then.
		origin = new HTTPOrigin();
		// a group entry with a child entry: the child pushes to the video cloud's bucket
		if (!childParams.isEmpty())
			bucket = VideoCloudBucket.getInstance();
		System.setProperty("httpByteWriter.port", String.valueOf(origin.getPort()));
		System.setProperty("mediaTransport.port", String.valueOf(origin.getPort()));
		// "port=receiver" in the entry file: the entry points at the UDP receiver (SRT)
		if ("receiver".equals(entry.get("port")))
		{
			// The entry's port=receiver is replaced by the receiver's real port number, so the
			// publisher's entry holds a number.
			receiver = new UDPReceiver();
			entry.put("port", String.valueOf(receiver.getPort()));
		}

		stream = new MediaStream(sourceStream);
		stream.setVideoCodecConfigPacket(new AMFPacket(VIDEO_CODEC_CONFIG, 0));
		Consumer<byte[]> feeder = setUpPacketizer();
		// The stream is added to the application only after its codec config and packetizer are in
		// place.
		appInstance.getStreams().addStream(stream);

		try
		{
			// A constructor exception arrives wrapped in InvocationTargetException. Only a
			// LicensingException cause becomes a refusal; any other cause is rethrown.
			pushPublish = (PushPublishBase)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (InvocationTargetException e)
		{
			if (!(e.getCause() instanceof LicensingException))
				throw e;
			refusal = e.getCause().toString();
			// The origin is stopped here because the refusal returns before the teardown at the
			// end of run.
			origin.stop();
			return;
		}

		// The listener is added before init and connect, so it counts the connect events as well.
		if (pushPublish instanceof PushPublishSRT)
			((PushPublishSRT)pushPublish).addListener(srtListener = new ExampleSRTListener());

		// Without an entryName line, the entry is filed under the class name.
		String entryName = entry.getOrDefault("entryName", className);
		publisher.addEntry(entryName, entry);
		// The publisher gets a fresh copy of childParams, so its changes leave the parsed child
		// parameters as they were.
		pushPublish.init(appInstance, sourceStream, stream, entry, new HashMap<String, String>(childParams), publisher, false);
		// A session-notify publisher is told of the session with a supplier that returns the
		// publisher itself.
		if (pushPublish instanceof IPushPublishSessionNotify)
			((IPushPublishSessionNotify)pushPublish).onPushPublishSessionCreate(sourceStream, stream, () -> pushPublish);
		// A group manager is told the stream started only after connect.
		pushPublish.connect();
		if (pushPublish instanceof PushPublishGroupManager)
			((PushPublishGroupManager)pushPublish).streamStart(sourceStream, stream);

		// The limit is checked before each feed. The sleep after the last feed can therefore run
		// up to one chunk duration past the limit.
		long end = System.currentTimeMillis() + timeLimit;
		for (byte[] segment : segments)
		{
			if (System.currentTimeMillis() >= end)
				break;
			feeder.accept(segment);
			Thread.sleep(CHUNK_DURATION);
		}
		if (pushPublish instanceof PushPublishGroupManager)
		{
			// Logged before streamStop, while the group still sees the stream running.
			log.add("connected state while the stream ran: " + pushPublish.getConnectedState());
			((PushPublishGroupManager)pushPublish).streamStop(sourceStream, stream);
		}
		// Waits up to two chunk durations (2000 ms) for the last sends, but never past the limit.
		// For example, with 500 ms left it waits 500 ms, and with the limit already passed it
		// waits 0.
		Thread.sleep(Math.max(0, Math.min(2L * CHUNK_DURATION, end - System.currentTimeMillis())));
		// The group playlist goes out after the last segment and before the stream is removed.
		sendGroupPlaylist(entry.get("adaptiveGroup"));

		// the source stream ends: the host unpublishes it
		appInstance.getStreams().removeStream(sourceStream);
		// Teardown order: the stream is removed first, then the publisher disconnects, then the
		// endpoints stop.
		pushPublish.disconnect(true);
		origin.stop();
		if (receiver != null)
			receiver.stop();
	}

	/**
	 * The host's part for an entry that names an adaptive group (its only member here): asks the
	 * member whether the group manifest needs updating, has it build the manifest and send it.
	 */
	private void sendGroupPlaylist(String groupName)
	{
		// Does nothing without an adaptiveGroup line, or when the publisher is not an
		// adaptive-group member.
		if (groupName == null || !(pushPublish instanceof IPushPublishHTTPAdaptiveGroup))
			return;
		IPushPublishHTTPAdaptiveGroup member = (IPushPublishHTTPAdaptiveGroup)pushPublish;
		member.addAdaptiveGroupItem(groupName);
		// A group holding one list with this member alone, passed for both group arguments.
		List<List<IPushPublishHTTPAdaptiveGroup>> groups = List.of(List.of(member));
		if (!member.groupPlaylistNeedsUpdating(-1, groups, groups))
			return;
		String manifest = member.createGroupPlaylist(null, groups, groups);
		// Logs the manifest length and whatever the send returns as the playback URL.
		log.add("group manifest (" + manifest.length() + " chars) sent, playback URL: " + member.sendAdaptiveGroupPlaylist(groupName, manifest));
		log.add(manifest);
	}

	/**
	 * Registers the stream's packetizer and its streamer context; returns what feeds it a chunk.
	 */
	private Consumer<byte[]> setUpPacketizer()
	{
		// Any unknown kind falls through to default, so it behaves as cupertino.
		switch (packetizerKind)
		{
			case "cmaf":
				LiveStreamPacketizerCmaf cmaf = new LiveStreamPacketizerCmaf(PLAYLIST_CHUNK_COUNT, CHUNK_DURATION);
				stream.addLiveStreamPacketizer("cmafstreamingpacketizer", cmaf);
				appInstance.addHTTPStreamerApplicationContext("cupertinostreaming", new HTTPStreamerApplicationContextCupertinoStreamer());
				// CMAF is fed through addSegment, while Cupertino and DASH are fed through
				// addChunk. Each is given the same CHUNK_DURATION.
				return segment -> cmaf.addSegment(segment, CHUNK_DURATION);
			case "mpegdash":
				// video only: H.264 (codec id 7), 1280x720 at 30 fps, as the host would have read it from the stream
				LiveStreamPacketizerMPEGDash dash = new LiveStreamPacketizerMPEGDash(PLAYLIST_CHUNK_COUNT, CHUNK_DURATION, new MediaCodecInfoVideo(7, 1280, 720), 30);
				stream.addLiveStreamPacketizer("mpegdashstreamingpacketizer", dash);
				appInstance.addHTTPStreamerApplicationContext("mpegdashstreaming", new HTTPStreamerApplicationContextMPEGDashStreamer());
				return segment -> dash.addChunk(segment, CHUNK_DURATION);
			case "sanjose":
				// only the licensed HDS push reads it, and that is refused before it polls: not fed
				stream.addLiveStreamPacketizer("sanjosestreamingpacketizer", new LiveStreamPacketizerSanJose(PLAYLIST_CHUNK_COUNT, CHUNK_DURATION));
				appInstance.addHTTPStreamerApplicationContext("sanjosestreaming", new HTTPStreamerApplicationContextSanJoseStreamer());
				// The feeder drops every segment, so the loop in run only paces time.
				return segment -> {};
			case "cupertino":
			default:
				LiveStreamPacketizerCupertino cupertino = new LiveStreamPacketizerCupertino(PLAYLIST_CHUNK_COUNT, CHUNK_DURATION);
				stream.addLiveStreamPacketizer("cupertinostreamingpacketizer", cupertino);
				appInstance.addHTTPStreamerApplicationContext("cupertinostreaming", new HTTPStreamerApplicationContextCupertinoStreamer());
				return segment -> cupertino.addChunk(segment, CHUNK_DURATION);
		}
	}

	/**
	 * Must follow run, since it dereferences origin and pushPublish. pushPublish is null only
	 * after a refusal, and that case is handled first.
	 */
	public void print(PrintStream out)
	{
		if (refusal != null)
		{
			out.println("refused: " + refusal);
			return;
		}
		out.println("destination received:");
		for (String request : origin.getRequests())
			out.println("  " + request);
		out.println("destination holds:");
		// Each file is listed by name with its size in bytes; the content is not printed.
		for (Map.Entry<String, byte[]> file : origin.getFiles().entrySet())
			out.println("  " + file.getKey() + " " + file.getValue().length);
		if (bucket != null)
		{
			out.println("video cloud bucket received:");
			for (String request : bucket.getRequests())
				out.println("  " + request);
			out.println("video cloud bucket holds:");
			for (Map.Entry<String, byte[]> file : bucket.getFiles().entrySet())
				out.println("  " + file.getKey() + " " + file.getValue().length);
		}
		if (receiver != null)
			out.println("UDP receiver got: " + receiver.getDatagramCount() + " datagrams, " + receiver.getBytes().length + " bytes");
		if (srtListener != null)
			out.println("listeners told: " + srtListener.getCounts());
		for (String line : log)
			out.println(line);
		out.println("messages attempted: " + pushPublish.getMessagesAttemptedCount()
			+ ", retried: " + pushPublish.getMessagesRetriedCount()
			+ ", failed: " + pushPublish.getMessagesFailedCount()
			+ ", out: " + pushPublish.getMessagesOut() + " (" + pushPublish.getBytesOut() + " bytes)");
		out.println("connected state: " + pushPublish.getConnectedState());
	}
}
