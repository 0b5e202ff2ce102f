/*
 * Each round runs in a fixed order. createOutputItem locks the shared playlist map and updates the
 * window of every enabled rendition, then builds the master playlist from the media playlists it
 * produced, then releases the pending deletes. While it runs, the outputItem field carries the
 * round's item to the helper methods, so those helpers work only inside createOutputItem.
 * sendOutput later sends segments before the playlists that list them, and deletes last.
 * Subclasses supply the five send and delete calls and can withhold any segment or playlist
 * through the update*PlaybackURI hooks.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateStringReplacer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateSubstitutes;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ILiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.IntSupplier;

/**
 * HLS push built on the host's m3u8 model. The pusher polls the packetizer; on each new set of
 * chunks createOutputItem builds, per rendition, the media playlists (their segment windows kept
 * in the cross-session playlist map, old segments falling out past the playlist count) and the
 * master playlist (or the adaptive group's), lets the subclass set their playback URIs, and
 * sendOutput hands the new init and media segments, the playlists and the segments to delete to
 * the subclass's send and delete calls.
 */
public abstract class PushPublishHTTPCupertino extends PushPublishHTTPBase implements IPushPublishHTTPOutputBuilder
{
	/**
	 * Bit flags: renditions is their OR, and renditionIndexToRendition maps indexes 0, 1 and 2 to
	 * 1, 2 and 4.
	 */
	public static final int RENDITION_AUDIOVIDEO = 1;
	public static final int RENDITION_AUDIOONLY = 2;
	public static final int RENDITION_VIDEOONLY = 4;
	public static final String AUDIO_GROUP_ID = "audio";

	/**
	 * Set from the packetizer at the start of each createOutputItem; the helpers read it during
	 * the round.
	 */
	protected ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
	protected CupertinoTemplateStringReplacer cupertinoTemplateStringReplacer = new CupertinoTemplateStringReplacer();
	protected int chunkDurationTarget = 0;
	protected String profile = null;
	protected int minNumToSend = 1;			// segments a media playlist holds before it is sent
	protected int minNumToDelete = 1;		// segments out of the window before they are deleted
	/**
	 * Audio/video only by default; an entry value of 3 adds audio-only, and 7 enables all three.
	 */
	protected int renditions = RENDITION_AUDIOVIDEO;
	protected String adaptiveGroupName = null;
	protected boolean relativePlaylists = true;
	/**
	 * When false, connect drops the stored windows so segment numbering restarts; when true, a new
	 * session continues the previous media sequence.
	 */
	protected boolean playlistAcrossSessions = false;

	private PushPublishHTTPPusher pusher = null;
	/**
	 * Setting bit 28 makes the value nonzero with eight hex digits: positive values then start at
	 * 10000000, and negative ones already print as eight digits.
	 */
	private String randomSessionStr = Integer.toHexString(new Random().nextInt() | 0x10000000);
	private OutputItem outputItem = null;						// the item createOutputItem is building
	private String audioGroupId = null;							// audio group of the master being built
	/**
	 * The last init chunk info sent for each media cache key, compared by identity so that a new
	 * init segment is sent once; resetNewPacketizer clears it.
	 */
	private Map<Integer, Object> sentHeaders = new HashMap<Integer, Object>();
	/**
	 * Segments that left the window gather here across rounds until there are minNumToDelete of
	 * them.
	 */
	private List<MediaSegmentModel> segmentsToDelete = new ArrayList<MediaSegmentModel>();
	/**
	 * Starts true, so the session reports connected before its first round.
	 */
	private boolean connected = true;
	/**
	 * Both counters are raised in counted under the instance lock.
	 */
	private long messagesAttempted = 0;
	private long messagesFailed = 0;

	public PushPublishHTTPCupertino() throws LicensingException
	{
		super();
		playlistName = "playlist.m3u8";
	}

	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);

		String value = PushPublishUtils.removeMapString(params, "profile");
		if (value != null)
			profile = value.trim();

		value = PushPublishUtils.removeMapString(params, "renditions");
		if (value != null && PushPublishUtils.getIntFromString(value) > 0)
			renditions = PushPublishUtils.getIntFromString(value);

		value = PushPublishUtils.removeMapString(params, "adaptiveGroupName");
		if (value != null && value.trim().length() > 0)
			adaptiveGroupName = value.trim();

		value = PushPublishUtils.removeMapString(params, "relativePlaylists");
		if (value != null)
			relativePlaylists = Boolean.parseBoolean(value.trim());

		value = PushPublishUtils.removeMapString(params, "playlistAcrossSessions");
		if (value != null)
			playlistAcrossSessions = Boolean.parseBoolean(value.trim());
	}

	@Override
	public void connect()
	{
		// a session that does not go on with the stored playlists starts new ones
		if (!playlistAcrossSessions)
		{
			// Locked on the map because other sessions sharing this cross-session map may be
			// inside createOutputItem.
			synchronized(playlistMap)
			{
				playlistMap.manifest = null;
			}
		}
		// A fresh pusher on each connect, named after the source stream.
		pusher = new PushPublishHTTPPusher(this, "PushPublishHTTPCupertino-" + srcStreamName);
		WMSLoggerFactory.getLogger(getClass()).info("connect: " + getDestionationLogData());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(getClass()).info("disconnect: " + getDestionationLogData());
		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		synchronized(context.getCrossSessionLock())
		{
			// Only the session that holds the builder role gives it up, so another session
			// disconnecting leaves the holder's role alone.
			if (playlistMap.getBuilder() == this)
				playlistMap.setBuilder(null);
		}
		// The null check covers a disconnect without a prior connect, and a second disconnect.
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	@Override
	public void resetConnection()
	{
		WMSLoggerFactory.getLogger(getClass()).info("resetConnection: " + getDestionationLogData());
	}

	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int lastChunkId)
	{
		// Stored in a field because prepareMediaPlaylist and the master playlist helpers read it.
		// A packetizer of another type gives null, and the round produces no item.
		liveStreamPacketizerCupertino = getLiveStreamPacketizerCupertino(packetizer);
		HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", false);
		if (liveStreamPacketizerCupertino == null || ctx == null)
			return null;

		chunkDurationTarget = liveStreamPacketizerCupertino.getChunkDurationTarget();
		// lastChunkId is the chunk the caller handled last. newChunkId is the lowest last chunk
		// over the enabled renditions, so every rendition has chunks up to it.
		OutputItem item = outputItem = new OutputItem(lastChunkId, getLastChunkId(packetizer));
		try
		{
			// Held across all windows so that another session sharing this map sees each round
			// whole.
			synchronized(playlistMap)
			{
				if (playlistMap.manifest == null)
					playlistMap.manifest = new TreeMap<Integer, PlaylistModel>();
				// Indexes 0, 1 and 2 map to flags 1, 2 and 4, so with renditions set to 3 only
				// indexes 0 and 1 are built.
				for (int index = 0; index < 3; index++)
				{
					if (isRendition(renditionIndexToRendition(index)))
						item.mediaPlaylists.putAll(getMediaPlaylists(index, toPlaylistModel(getMediaPlaylistStr(index)), ctx, chunkDurationTarget));
				}
				playlistMap.lastUpdate = System.currentTimeMillis();
			}

			// There is no master playlist while no media playlist has reached minNumToSend.
			if (!item.mediaPlaylists.isEmpty())
			{
				PlaylistModel masterPlaylist = new PlaylistModel(false);
				PlaylistModel iframesModel = new PlaylistModel(false);
				// Reset every round, so a variant gets an AUDIO attribute only if addAudioMediaTag
				// ran earlier in the same round.
				audioGroupId = null;
				for (Integer mediaCacheKey : item.mediaPlaylists.keySet())
					addPlaylistToMasterPlaylist(mediaCacheKey, ctx, masterPlaylist, iframesModel);
				// I-frame tags go after all the variant tags.
				masterPlaylist.getTags().addAll(iframesModel.getTags());

				if (isInAdaptiveGroup())
				{
					masterPlaylist = getGroupMasterPlaylist(masterPlaylist);
					// A false return from the hook leaves masterPlaylist null, so sendOutput sends
					// no master this round.
					item.masterPlaylist = updateGroupMasterPlaylistPlaybackURI(adaptiveGroupName, masterPlaylist) ? masterPlaylist : null;
				}
				else
				{
					masterPlaylist.setUri(new URI(playlistName));
					item.masterPlaylist = updateMasterPlaylistPlaybackURI(masterPlaylist) ? masterPlaylist : null;
				}
			}

			// Example: with minNumToDelete at 2 and one pending segment, nothing is deleted; the
			// next eviction brings a second, and both go.
			if (segmentsToDelete.size() >= minNumToDelete)
			{
				item.deletes.addAll(segmentsToDelete);
				segmentsToDelete.clear();
			}
		}
		catch (URISyntaxException e)
		{
			logError("createOutputItem: ", e);
		}
		finally
		{
			// Cleared even on error, so the helpers cannot add to a finished item.
			outputItem = null;
		}

		// null when the round found nothing new to send or delete; a master alone never makes an
		// item, because it exists only alongside media playlists.
		return item.segments.isEmpty() && item.mediaPlaylists.isEmpty() && item.deletes.isEmpty() ? null : item;
	}

	/**
	 * The playlist that a source playlist's header tags make (the tags before its first segment,
	 * less the ones the writer makes from the window).
	 */
	private final PlaylistModel toPlaylistModel(String playlistStr)
	{
		PlaylistModel playlistModel = new PlaylistModel(true);
		// A null source gives a playlist with no tags.
		for (String line : playlistStr == null ? new String[0] : playlistStr.split("\n"))
		{
			line = line.trim();
			// Header tags end at the first segment line.
			if (line.startsWith("#EXTINF"))
				break;
			// TARGETDURATION, MEDIA-SEQUENCE and MAP are skipped because prepareMediaPlaylist sets
			// the target duration, sequence and header segment itself; lines that are not EXT-X,
			// such as #EXTM3U, are skipped too.
			if (!line.startsWith("#EXT-X-") || line.startsWith("#EXT-X-TARGETDURATION") || line.startsWith("#EXT-X-MEDIA-SEQUENCE") || line.startsWith("#EXT-X-MAP"))
				continue;
			int colon = line.indexOf(':');
			// Example: '#EXT-X-VERSION:3' gives tag name 'EXT-X-VERSION' and value '3', and
			// '#EXT-X-ENDLIST', having no colon, gets a null value.
			playlistModel.getTags().add(new TagModel(line.substring(1, colon < 0 ? line.length() : colon), colon < 0 ? null : line.substring(colon + 1)));
		}
		return playlistModel;
	}

	/**
	 * The media playlists of a rendition, by media cache key.
	 */
	protected Map<Integer, PlaylistModel> getMediaPlaylists(int mediaCacheKey, PlaylistModel playlistModel, HTTPStreamerApplicationContextCupertinoStreamer ctx, int chunkDurationTarget) throws URISyntaxException
	{
		// A map lets subclasses return several playlists for one rendition; this one returns at
		// most one, and an empty map when prepareMediaPlaylist gives null.
		Map<Integer, PlaylistModel> playlists = new HashMap<Integer, PlaylistModel>();
		PlaylistModel mediaPlaylist = prepareMediaPlaylist(playlistModel, ctx, chunkDurationTarget, mediaCacheKey, renditionIndexToRendition(mediaCacheKey));
		if (mediaPlaylist != null)
			playlists.put(mediaCacheKey, mediaPlaylist);
		return playlists;
	}

	/**
	 * Adds the packetizer's new chunks of the rendition to the media playlist's window (new init
	 * segment and new segments to send; segments past the playlist count to delete) and returns
	 * the playlist to send, or null while it holds fewer than minNumToSend segments.
	 */
	protected PlaylistModel prepareMediaPlaylist(PlaylistModel playlistModel, HTTPStreamerApplicationContextCupertinoStreamer ctx, int chunkDurationTarget, int mediaCacheKey, int rendition) throws URISyntaxException
	{
		// The window persists in the shared map across rounds, and across sessions when
		// playlistAcrossSessions is on; the caller holds the map's lock.
		PlaylistModel window = playlistMap.manifest.get(mediaCacheKey);
		if (window == null)
			playlistMap.manifest.put(mediaCacheKey, window = new PlaylistModel(true));

		MediaSegmentModel headerSegment = getHeaderSegment(mediaCacheKey);
		// The header is queued once for each new init chunk, before this round's media segments,
		// so in sendOutput segments follow their init segment.
		if (headerSegment != null && sentHeaders.get(mediaCacheKey) != headerSegment.getChunkInfoCupertino())
		{
			sentHeaders.put(mediaCacheKey, headerSegment.getChunkInfoCupertino());
			outputItem.segments.add(headerSegment);
		}

		// At least 1, so a zero or unset count still keeps one segment.
		int playlistCount = Math.max(getPlaylistCount(), 1);
		int packetizerRendition = renditionToPacketizerRendition(rendition);
		// Starts after the last handled chunk but no earlier than the last playlistCount chunks.
		// With lastChunkId 10, newChunkId 20 and a count of 3, chunks 18 to 20 are taken; with
		// lastChunkId 19, only chunk 20.
		for (int chunkId = Math.max(outputItem.lastChunkId + 1, outputItem.newChunkId - playlistCount + 1); chunkId <= outputItem.newChunkId; chunkId++)
		{
			IMediaSegment chunk = liveStreamPacketizerCupertino.getChunkById(packetizerRendition, chunkId);
			if (chunk == null)
				continue;
			MediaSegmentModel segment = createMediaSegmentModel();
			// Segments are numbered by media sequence plus window size: with sequence 5 and 3
			// segments, the next on key 0 is media0_8.ts, or media0_8.m4s when an init segment
			// exists.
			segment.setUri(new URI("media" + mediaCacheKey + "_" + (window.getMediaSequence() + window.getSegments().size()) + (headerSegment == null ? ".ts" : ".m4s")));
			segment.setDuration(chunk.getDuration() / 1000.0);
			segment.setFragmentList(chunk.getFragments());
			segment.setChunkInfoCupertino(chunk);
			// A false return drops the segment from both the window and the send list.
			if (!updateMediaSegmentPlaybackURI(segment))
				continue;
			window.getSegments().add(segment);
			outputItem.segments.add(segment);
		}

		// The oldest segments leave first, and each raises the media sequence by one so names keep
		// counting. With a count of 3, five segments and sequence 0, two leave and the sequence
		// becomes 2.
		while (window.getSegments().size() > playlistCount)
		{
			segmentsToDelete.add(window.getSegments().remove(0));
			window.setMediaSequence(window.getMediaSequence() + 1);
		}

		// The window stays updated and kept even when no playlist is returned.
		if (window.getSegments().size() < minNumToSend)
			return null;

		// A new playlist each round with its own segment list, so later changes to the window's
		// list do not alter a playlist already queued.
		PlaylistModel mediaPlaylist = new PlaylistModel(true);
		mediaPlaylist.getTags().addAll(playlistModel.getTags());
		mediaPlaylist.getSegments().addAll(window.getSegments());
		mediaPlaylist.setMediaSequence(window.getMediaSequence());
		mediaPlaylist.setHeaderSegment(headerSegment);
		// Rounds milliseconds up to whole seconds, then raises the value to the longest segment: a
		// target of 6000 with a 6.2 s segment gives 7.
		int targetDuration = (chunkDurationTarget + 999) / 1000;
		for (MediaSegmentModel segment : window.getSegments())
			targetDuration = Math.max(targetDuration, (int)Math.ceil(segment.getDuration()));
		mediaPlaylist.setTargetDuration(targetDuration);
		// Example: key 1 gives chunklist1.m3u8.
		mediaPlaylist.setUri(new URI("chunklist" + mediaCacheKey + ".m3u8"));

		return updateMediaPlaylistPlaybackURI(mediaPlaylist) ? mediaPlaylist : null;
	}

	/**
	 * The rendition's init segment; none for MPEG-TS.
	 */
	protected MediaSegmentModel getHeaderSegment(int mediaCacheKey) throws URISyntaxException
	{
		return null;
	}

	protected MediaSegmentModel createMediaSegmentModel()
	{
		return new MediaSegmentModel();
	}

	/**
	 * The source playlist whose header tags the media playlist carries; none here.
	 */
	protected String getMediaPlaylistStr(int mediaCacheKey)
	{
		return null;
	}

	protected CupertinoTemplateSubstitutes determinePlaylistSubstitutes(int rendition)
	{
		return new CupertinoTemplateSubstitutes();
	}

	protected void addPlaylistToMasterPlaylist(int mediaCacheKey, HTTPStreamerApplicationContextCupertinoStreamer ctx, PlaylistModel masterPlaylistModel, PlaylistModel iframesModel)
	{
		// Uses the same index-to-flag mapping as the round's loop, so the tag comes from this
		// key's media playlist.
		TagModel streamInf = createStreamInfTag(renditionIndexToRendition(mediaCacheKey), ctx, liveStreamPacketizerCupertino);
		if (streamInf != null)
			masterPlaylistModel.getTags().add(streamInf);
	}

	/**
	 * The variant entry of the rendition's media playlist; a variant with video plays the audio
	 * group once the master playlist has one.
	 */
	protected TagModel createStreamInfTag(int rendition, HTTPStreamerApplicationContextCupertinoStreamer ctx, ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino)
	{
		// Turns the flag back into the index, which is the media cache key; RENDITION_AUDIOONLY,
		// 2, gives key 1.
		PlaylistModel mediaPlaylist = outputItem.mediaPlaylists.get(renditionToPacketizerRendition(rendition));
		if (mediaPlaylist == null)
			return null;

		long bandwidth = getBandwidth(mediaPlaylist);
		String audio = "";
		PlaylistModel audioPlaylist = outputItem.mediaPlaylists.get(renditionToPacketizerRendition(RENDITION_AUDIOONLY));
		// The audio-only variant never points at its own group.
		if (audioGroupId != null && rendition != RENDITION_AUDIOONLY && audioPlaylist != null)
		{
			// A variant that plays the audio group advertises its own bandwidth plus the audio
			// bandwidth.
			bandwidth += getBandwidth(audioPlaylist);
			audio = ",AUDIO=\"" + audioGroupId + "\"";
		}
		if (bandwidth <= 0)
			bandwidth = rendition == RENDITION_AUDIOONLY ? ctx.getDefaultAudioBitrate() : ctx.getDefaultVideoBitrate();

		// Example: 2000000 with an audio group gives BANDWIDTH=2000000,AUDIO="audio".
		TagModel streamInf = new TagModel("EXT-X-STREAM-INF", "BANDWIDTH=" + bandwidth + audio);
		streamInf.setUri(mediaPlaylist.getUri());
		return streamInf;
	}

	/**
	 * Adds the audio media playlist to the master playlist as its audio group.
	 */
	protected void addAudioMediaTag(PlaylistModel masterPlaylistModel, PlaylistModel iframesModel)
	{
		PlaylistModel audioPlaylist = outputItem.mediaPlaylists.get(renditionToPacketizerRendition(RENDITION_AUDIOONLY));
		if (audioPlaylist == null)
			return;
		audioGroupId = AUDIO_GROUP_ID;
		masterPlaylistModel.getTags().add(new TagModel("EXT-X-MEDIA", "TYPE=AUDIO,GROUP-ID=\"" + audioGroupId + "\",NAME=\"" + audioGroupId + "\",DEFAULT=YES,AUTOSELECT=YES,URI=\"" + audioPlaylist.getUri() + "\""));
	}

	/** Peak bits per second of the playlist's segments. */
	private final long getBandwidth(PlaylistModel playlist)
	{
		long bandwidth = 0;
		for (MediaSegmentModel segment : playlist.getSegments())
		{
			if (segment.getDuration() > 0)
				bandwidth = Math.max(bandwidth, (long)(segment.getFragmentList().size() * 8 / segment.getDuration()));
		}
		return bandwidth;
	}

	/**
	 * The adaptive group's master playlist: the variants of every member, this one's as given.
	 */
	@SuppressWarnings("unchecked")
	private final PlaylistModel getGroupMasterPlaylist(PlaylistModel masterPlaylist) throws URISyntaxException
	{
		PlaylistModel groupMasterPlaylist = new PlaylistModel(false);
		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		synchronized(context.getCrossSessionLock())
		{
			// Keyed by application context and group name, so every member push in the same
			// application and group shares one entry.
			String name = "adaptiveGroup:" + appInstance.getContextStr() + "/" + adaptiveGroupName;
			Map<String, List<TagModel>> members = (Map<String, List<TagModel>>)context.getCrossSession(name);
			if (members == null)
				context.putCrossSession(name, members = new TreeMap<String, List<TagModel>>());
			// Replaces this member's previous variants with this round's.
			members.put(getDstStreamName(), masterPlaylist.getTags());
			for (List<TagModel> tags : members.values())
				groupMasterPlaylist.getTags().addAll(tags);
		}
		// Uses the same playlistName as a single master playlist.
		groupMasterPlaylist.setUri(new URI(playlistName));
		return groupMasterPlaylist;
	}

	/**
	 * Subclasses set playback URIs in these hooks, and returning false withholds that master,
	 * media playlist or segment.
	 */
	public boolean updateGroupMasterPlaylistPlaybackURI(String adaptiveGroupName, PlaylistModel masterPlaylist)
	{
		return true;
	}

	public boolean updateMasterPlaylistPlaybackURI(PlaylistModel masterPlaylist)
	{
		return true;
	}

	public boolean updateMediaPlaylistPlaybackURI(PlaylistModel mediaPlaylist)
	{
		return true;
	}

	public boolean updateMediaSegmentPlaybackURI(MediaSegmentModel mediaSegment)
	{
		return true;
	}

	/**
	 * Each send or delete returns a positive number on success, which for sends is counted as
	 * bytes out; zero or less counts as a failure.
	 */
	public abstract int sendGroupMasterPlaylist(String adaptiveGroupName, PlaylistModel masterPlaylist);

	public abstract int sendMasterPlaylist(PlaylistModel masterPlaylist);

	public abstract int sendMediaPlaylist(PlaylistModel mediaPlaylist);

	public abstract int sendMediaSegment(MediaSegmentModel mediaSegment);

	public abstract int deleteMediaSegment(MediaSegmentModel mediaSegment);

	@Override
	public boolean outputOpen()
	{
		// There is nothing to open: sendOutput receives a null writer and delivery is left to the
		// abstract send calls.
		return true;
	}

	@Override
	public void outputSend(PushPublishHTTPOutputItem item, int timeout)
	{
		try
		{
			// The timeout is not passed on, and the writer passed is null.
			sendOutput(item, null, chunksPerDir);
		}
		catch (Exception e)
		{
			logError("outputSend: ", e);
		}
	}

	@Override
	public boolean outputClose()
	{
		return true;
	}

	/**
	 * Sends the item's segments, then its media playlists and master playlist, then deletes the
	 * segments that fell out of the window. Each send or delete that does not succeed (or throws)
	 * is a failed message and leaves the session not connected until a round goes through.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter writer, int chunksPerDir)
	{
		// The cast requires items made by this class's createOutputItem.
		OutputItem output = (OutputItem)item;
		boolean success = true;
		for (MediaSegmentModel segment : output.segments)
			success &= counted(() -> sendMediaSegment(segment), true);
		for (PlaylistModel mediaPlaylist : output.mediaPlaylists.values())
			success &= counted(() -> sendMediaPlaylist(mediaPlaylist), true);
		if (output.masterPlaylist != null)
			success &= counted(() -> isInAdaptiveGroup() ? sendGroupMasterPlaylist(adaptiveGroupName, output.masterPlaylist) : sendMasterPlaylist(output.masterPlaylist), true);
		for (MediaSegmentModel segment : output.deletes)
			success &= counted(() -> deleteMediaSegment(segment), false);
		// One failure in a round reports the session as not connected until a round succeeds
		// entirely.
		connected = success;
	}

	private final boolean counted(IntSupplier call, boolean bytes)
	{
		int result = 0;
		try
		{
			// A RuntimeException is logged and leaves result at 0, so it counts as a failure;
			// IntSupplier cannot throw checked exceptions.
			result = call.getAsInt();
		}
		catch (RuntimeException e)
		{
			logError("sendOutput: ", e);
		}
		// The same instance lock that incrementMessagesOut uses.
		synchronized(this)
		{
			messagesAttempted++;
			if (result <= 0)
				messagesFailed++;
		}
		if (result > 0)
			incrementMessagesOut(bytes ? result : 0);
		return result > 0;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return "cupertinostreamingpacketizer";
	}

	protected ILiveStreamPacketizerCupertino getLiveStreamPacketizerCupertino(ILiveStreamPacketizer packetizer)
	{
		return packetizer instanceof ILiveStreamPacketizerCupertino ? (ILiveStreamPacketizerCupertino)packetizer : null;
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino = getLiveStreamPacketizerCupertino(packetizer);
		// null for a packetizer of another type.
		return liveStreamPacketizerCupertino == null ? null : liveStreamPacketizerCupertino.getLock();
	}

	/**
	 * The last chunk id that every rendition sent has; -1 while one has none.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int chunkId = -1;
		ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino = getLiveStreamPacketizerCupertino(packetizer);
		// Steps through flags 1, 2 and 4, skipping disabled ones; a packetizer of another type
		// skips the loop and gives -1.
		for (int rendition = RENDITION_AUDIOVIDEO; liveStreamPacketizerCupertino != null && rendition <= RENDITION_VIDEOONLY; rendition <<= 1)
		{
			if (!isRendition(rendition))
				continue;
			int renditionChunkId = liveStreamPacketizerCupertino.getLastChunkId(renditionToPacketizerRendition(rendition));
			// Keeps the minimum so that no rendition is asked for a chunk it lacks: last ids 20
			// and 18 give 18.
			chunkId = chunkId < 0 ? renditionChunkId : Math.min(chunkId, renditionChunkId);
		}
		return chunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino = getLiveStreamPacketizerCupertino(packetizer);
		return liveStreamPacketizerCupertino == null ? 0 : liveStreamPacketizerCupertino.getChunkDurationTarget();
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino = getLiveStreamPacketizerCupertino(packetizer);
		if (liveStreamPacketizerCupertino == null)
			return;
		chunkDurationTarget = liveStreamPacketizerCupertino.getChunkDurationTarget();
		// The entry's playlistCount wins over the packetizer's when the entry set one.
		setPlaylistCountFromPacketizer(liveStreamPacketizerCupertino.getPlaylistChunkCount());
		// Forgets the sent init segments, so the new packetizer's init segments are sent again.
		sentHeaders.clear();
	}

	public boolean isRendition(int rendition)
	{
		return (renditions & rendition) != 0;
	}

	/** Rendition flag (RENDITION_XXX) of a rendition index. */
	public int renditionIndexToRendition(int index)
	{
		// Index 0, 1 and 2 give 1, 2 and 4.
		return 1 << index;
	}

	/** The packetizer's rendition (0 audio/video, 1 audio, 2 video) of a rendition flag. */
	public int renditionToPacketizerRendition(int rendition)
	{
		// The inverse of renditionIndexToRendition for single flags: 4 gives 2, while a combined
		// value such as 3 gives 0.
		return Integer.numberOfTrailingZeros(rendition);
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public boolean isRelativePlaylists()
	{
		return relativePlaylists;
	}

	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	public PushPublishHTTPPlaylistMap getPlaylistMap()
	{
		return playlistMap;
	}

	public boolean isInAdaptiveGroup()
	{
		return adaptiveGroupName != null;
	}

	public String getAdaptiveGroupName()
	{
		return adaptiveGroupName;
	}

	public void setSendToBackupServer(boolean backup)
	{
	}

	public boolean isSendToBackupServer()
	{
		// Always false in this class, since setSendToBackupServer stores nothing.
		return false;
	}

	public String getDestionationLogData()
	{
		return getContextStr();
	}

	@Override
	public String getIngressDomain()
	{
		return hostname;
	}

	@Override
	public String getIngressPath()
	{
		return dstStreamName;
	}

	@Override
	public int getIngressPort()
	{
		return port;
	}

	@Override
	public int getConnectedState()
	{
		// Reflects only the most recent sendOutput round.
		return connected ? 3 : 0;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		return messagesAttempted;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}

	@Override
	public long getMessagesFailedCount()
	{
		return messagesFailed;
	}

	public void logError(String name, String message, Throwable e)
	{
		WMSLoggerFactory.getLogger(getClass()).error(name + getContextStr() + message, e);
	}

	/**
	 * One round's output: new segments (init segments first), media playlists by media cache key,
	 * the master playlist, and the segments to delete.
	 */
	static class OutputItem extends PushPublishHTTPOutputItem
	{
		/**
		 * The chunk id handled before this round; newChunkId is the lowest last chunk id across
		 * the enabled renditions.
		 */
		int lastChunkId;
		int newChunkId;
		List<MediaSegmentModel> segments = new ArrayList<MediaSegmentModel>();
		/**
		 * A TreeMap keeps media cache keys ascending, so variants and playlist sends follow
		 * rendition index order.
		 */
		Map<Integer, PlaylistModel> mediaPlaylists = new TreeMap<Integer, PlaylistModel>();
		PlaylistModel masterPlaylist = null;
		List<MediaSegmentModel> deletes = new ArrayList<MediaSegmentModel>();

		OutputItem(int lastChunkId, int newChunkId)
		{
			this.lastChunkId = lastChunkId;
			this.newChunkId = newChunkId;
		}
	}
}
