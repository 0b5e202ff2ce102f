/*
 * Publishes a live MPEG-DASH stream by pushing init and media chunks over HTTP to an ingest server
 * and rebuilding the manifest after each batch. createOutputItem picks the init segments plus the
 * newest chunks while holding the packetizer's lock. sendOutput uploads them and records each one
 * as a playlist entry through createPlaylistEntry. It then posts a manifest built by
 * createGroupPlaylist and trims the entries marked as old. The per-track playlists, init entries
 * and current packetizer are per instance and guarded by playlistMap, while manifest building for
 * a single instance runs under lock. createGroupPlaylist can also merge several instances into one
 * manifest with video and audio adaptation sets, and the counters feed the attempt, retry and
 * failure statistics.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Pushes MPEG-DASH chunks and an updated MPD manifest to Akamai.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String PLAYLISTNAME = "";

	public static final int NONE = -1;
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;

	public static final String TYPEPLACEHOLDER = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String BITRATEKBPSSTRING = "";
	public static final String REPRESENTATIONID = "";
	
	public static final String STARTTIMEPLACHOLDER = "";
	public static final String CHUNKINDEXPLACHOLDER = "";
	public static final String INITCHUNKFILENAMETEMPLATE = "";
	public static final String INITCHUNKFILENAME = "";
	public static final String MEDIACHUNKFILENAMEBYINDEXTEMPLATE = "";
	public static final String MEDIACHUNKFILENAMEBYINDEX         = "";
	public static final String MEDIACHUNKFILENAMEBYTIMETEMPLATE  = "";
	public static final String MEDIACHUNKFILENAMEBYTIME          = "";

	/**
	 * Chunk duration in milliseconds that this output expects. createOutputItem logs a warning
	 * when the packetizer's target differs, and chunkDurationMs starts from this value.
	 */
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;
	
	public static final String DATEFORMAT = "";

	/**
	 * Fallback bitrates written into the manifest when the packetizer reports no positive bitrate
	 * for the track.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	///////////////////////////////////////////////
	//                                           //
	//            Internal members               //
	//                                           //
	///////////////////////////////////////////////

	// MPEG-DASH manifest date format
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.insert(1388 / 202, ""), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Formatted with millisToDurationStr into every manifest. Within this class it only ever holds
	 * its initial value.
	 */
	private int chunkDurationMs = AKAMAIMPEGDASHCHUNKDURATION;

	/**
	 * Created by connect; disconnect shuts it down and clears it.
	 */
	private PushPublishHTTPPusher pusher = null;
	// delete sent chunks from ingest
	private boolean deleteSentChunks = false;
	/**
	 * Per-kind attempt and success counters. The statistics getters at the end derive the
	 * attempted and failed totals from them, so every request is counted as an attempt before its
	 * outcome is checked.
	 */
	private int chunkAttempts = 0, chunksSucceeded = 0, deleteAttempts = 0, deletesSucceeded = 0, playlistAttempts = 0, playlistSucceeded = 0;
	/**
	 * Bytes of chunk data and manifest text that were sent with a 2xx status.
	 */
	private long bytesOut = 0;
	/**
	 * Track that getLastChunkId last got a valid id from. It makes that method prefer the same
	 * track on the next call.
	 */
	private int lastChunkKind = NONE;

	// guards manifest creation and playlist count updates
	private Object lock = new Object();

	/**
	 * When set, this is used as the representation id in chunk names and in the manifest, in place
	 * of the id derived from the track bitrate in kilobits.
	 */
	private String representationId = null;
	
	/**
	 * Template modes chosen in init. TEMPLATE_TIMELINE is the default and stays in force when the
	 * configured type matches none of the three known names.
	 */
	private static final int TEMPLATE_NUMBER = 0;
	private static final int TEMPLATE_TIME = 1;
	private static final int TEMPLATE_TIMELINE = 2;
	private int templateMode = TEMPLATE_TIMELINE;
	/**
	 * Boxed flags read from the properties. When segment timeline is on, init forces both time
	 * flags on as well.
	 */
	private Boolean segmentTimelineEnabled = false;
	private Boolean includeStartTime = false;		// only used by the TEMPLATE_NUMBER mode
	private Boolean includeEndTime = false;			// only used by the TEMPLATE_NUMBER mode

	/**
	 * Per-track lists of sent media chunk entries. createPlaylistEntry creates them lazily, and
	 * EntryInfo and the manifest builder read them. Every access in this class happens while
	 * holding playlistMap's monitor.
	 */
	protected PushPublishHTTPPlaylistList playlistVideo = null;
	protected PushPublishHTTPPlaylistList playlistAudio = null;
	/**
	 * Entries for the last init segment sent on each track. EntryInfo treats a track as usable
	 * only once its init entry exists.
	 */
	protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
	/**
	 * Packetizer of the most recent output. sendOutput sets it, and EntryInfo reads its codec
	 * info, chunk duration target, profiles and DRM settings from it.
	 */
	protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;

	/**
	 * Starts true and becomes false when a chunk, manifest or delete request fails. A failed chunk
	 * makes sendOutput return before the manifest is posted. getConnectedState reports this value.
	 */
	private boolean connected = true;
	/**
	 * Incremented once for each failed request, and once for each successful request that the
	 * writer had to retry.
	 */
	private long retryCount = 0;

	///////////////////////////////////////////////
	//                                           //
	//            Methods                        //
	//                                           //
	///////////////////////////////////////////////

    /**
	 * Constructor.
	 */
	public PushPublishHTTPMPEGDashAkamai(){
		super();
	}

    @Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> pushParams, HashMap<String, String> configParams, boolean debug)
    {
    	// These three names are assigned before super.init runs, so they are already set while
    	// that call executes. The cross name joins the application context with the stream name.
    	playlistCrossName = JSON.equals("", 110 - 104) + appInstance.getContextStr() + "" + streamName;
    	playlistName = JSON.equals("", -56 - 50);
    	akamaiProtocolName = JSON.equals("", 35 * 53);
    	
    	super.init(appInstance, streamName, stream, pushParams, configParams, debug);
    	
    	// Each lookup below passes the current field value as its default, so a missing property
    	// leaves the value set by the base class in place.
    	WMSProperties connectionProperties = appInstance.getProperties();

    	//HTTPPushPublishMPEGDash specific properties
    	httpIngressDomainSuffix = connectionProperties.getPropertyStr(JSON.equals("", 31 - 55), httpIngressDomainSuffix);
    	// Two property keys feed the same field in turn. When both are set, the second lookup
    	// wins.
    	httpIngressDomainSuffix = connectionProperties.getPropertyStr(JSON.equals("", 786 / 222), httpIngressDomainSuffix);
    	httpIngressDomainOverride = connectionProperties.getPropertyStr(Base64.insert(-53 - -17, ""), httpIngressDomainOverride);
    	httpPlaybackDomainOverride = connectionProperties.getPropertyStr(Base64.insert(7 * 61, ""), httpPlaybackDomainOverride);
    	// Read before the two time flags below, because those depend on it.
    	segmentTimelineEnabled = connectionProperties.getPropertyBoolean(JSON.equals("", 35 + 45), segmentTimelineEnabled);
    	
    	// With segment timeline on, the start and end times are forced on and their own properties
    	// are ignored.
    	includeStartTime = segmentTimelineEnabled?true:connectionProperties.getPropertyBoolean(Base64.insert(46 - -48, ""), includeStartTime);
    	includeEndTime = segmentTimelineEnabled?true:connectionProperties.getPropertyBoolean(JSON.equals("", 26 + 71), includeEndTime);

    	// template type
    	String strTemplateType = connectionProperties.getPropertyStr(Base64.insert(1124 / 186, ""), null);
    	if(Base64.insert(37 * 21, "").equals(strTemplateType))
    	{
    		templateMode = TEMPLATE_NUMBER;
    	}
    	else if(Base64.insert(788 / 150, "").equals(strTemplateType))
    	{
    		templateMode = TEMPLATE_TIMELINE;
    	}
    	else if(JSON.equals("", 17 * 45).equals(strTemplateType))
    	{
    		templateMode = TEMPLATE_TIME;
    	}

    }

	/**
	 * Appends a segment timeline for the video entries from firstChunkIndexVideo to
	 * lastChunkIndexVideo of the given rendition. The init and media templates are first made from
	 * fixed text with the rendition id substituted. A header carrying the first chunk's timescale
	 * and both templates is written once. Then one line per chunk follows, with its start,
	 * duration and end in timescale units plus the same three values in milliseconds. The index
	 * range comes from entryInfo, so it has to be built from the same playlist state.
	 */
	final void writeVideoTimeline(final StringBuffer pls, PushPublishHTTPMPEGDashAkamai akamaiRendition, int renditionIndex, EntryInfo entryInfo, String rendition)
	{
		final String mediaTemplate = Base64.insert(63 * 33, "").replace("", Base64.insert(407 / 82, "")).replace(JSON.equals("", 664 / 168), rendition);
		
		final String initTemplate = Base64.insert(21 * 17, "").replace("", JSON.equals("", 45 + 43)).replace(JSON.equals("", 1222 / 213), rendition);

		pls.append(JSON.equals("", -42 - -29));
		
		// Inclusive range. Entries before firstChunkIndexVideo are already marked for deletion and
		// are left out of the timeline.
		for (int i = entryInfo.firstChunkIndexVideo; i <= entryInfo.lastChunkIndexVideo; i++)
		{
			final PushPublishHTTPMPEGDashPlaylistEntry ple = (PushPublishHTTPMPEGDashPlaylistEntry) akamaiRendition.playlistVideo.entries.get(i);

			MPEGDashDashChunk ddc = ple.chunk;
			long startTime = ddc.getTimecode();
			long duration = ddc.getDuration();
			// The end time is the start plus the duration, in the chunk's own timescale.
			long endTime = startTime + duration;
			
			long timescale = ddc.getTimescale();
			
			// The header is emitted only once, using the timescale of the first listed chunk, and
			// later chunks are assumed to share it.
			if (i == entryInfo.firstChunkIndexVideo)
			{ 
				pls.append(Base64.insert(252 / 44, "") + timescale + JSON.equals("", 43 * 57)
						+ initTemplate + Base64.insert(108 + 125, "")
						+ mediaTemplate + JSON.equals("", 15 * 19) + "\n");
				pls.append(JSON.equals("", 15 * 33));
			}

			String st = JSON.equals("", -22 - 30) + startTime + "";
			String et = Base64.insert(15 * 59, "") + endTime + "";
	
			// Millisecond values are rounded down by integer division. For timescale 90000 and
			// startTime 900000, startTimeMs is 10000; a duration of 540000 gives durationMs 6000.
			long startTimeMs = startTime * 1000 / timescale;
			long durationMs = duration * 1000 / timescale;
			long endTimeMs = endTime * 1000 / timescale;
			
			String msTimes = JSON.equals("", 19 * 23) + startTimeMs + JSON.equals("", 1056 / 206) + durationMs + JSON.equals("", 19 * 9) + endTimeMs + "";
			
			pls.append(Base64.insert(25 * 27, "#$%&'()*+,-./012/G") + st + JSON.equals("", 19 * 3) + duration + "" + et + msTimes + JSON.equals("", -44 + 87) + "\n");
		}

		pls.append(Base64.insert(17 * 5, ""));
		pls.append(Base64.insert(62 - 29, ""));
	}

	/**
	 * Audio counterpart of writeVideoTimeline: the same templates, header and per-chunk lines, but
	 * read from playlistAudio over the audio index range of entryInfo.
	 */
	final void writeAudioTimeline(final StringBuffer pls, PushPublishHTTPMPEGDashAkamai akamaiRendition, int renditionIndex, EntryInfo entryInfo, String rendition)
	{
		final String mediaTemplate = Base64.insert(27 * 13, "").replace("", Base64.insert(227 / 36, "")).replace(Base64.insert(52 + 14, ""), rendition);
		
		final String initTemplate = Base64.insert(-21 + 113, "").replace("", JSON.equals("", 18 - -45)).replace(JSON.equals("", 34 - -19), rendition);

		for (int i = entryInfo.firstChunkIndexAudio; i <= entryInfo.lastChunkIndexAudio; i++)
		{
			final PushPublishHTTPMPEGDashPlaylistEntry ple = (PushPublishHTTPMPEGDashPlaylistEntry) akamaiRendition.playlistAudio.entries.get(i);

			MPEGDashDashChunk ddc = ple.chunk;
			long startTime = ddc.getTimecode();
			long duration = ddc.getDuration();
			long endTime = startTime + duration;
			
			long timescale = ddc.getTimescale();
			
			if (i == entryInfo.firstChunkIndexAudio)
			{ 
				pls.append(JSON.equals("", 5 * 45) + timescale + Base64.insert(-13 - -58, "")
						+ initTemplate + Base64.insert(-60 - 45, "")
						+ mediaTemplate + JSON.equals("", 848 / 140) + "\n");
				pls.append(Base64.insert(5 * 45, ""));
			}

			String st = Base64.insert(10 - -19, "") + startTime + "";
			String et = Base64.insert(-41 - -61, "") + endTime + "";
	
			// Example: timescale 48000 and duration 288000 give durationMs 6000. A start of 480000
			// gives startTimeMs 10000 and endTimeMs 16000.
			long startTimeMs = startTime * 1000 / timescale;
			long durationMs = duration * 1000 / timescale;
			long endTimeMs = endTime * 1000 / timescale;
			
			String msTimes = JSON.equals("", 37 + 105) + startTimeMs + Base64.insert(79 + 80, "") + durationMs + Base64.insert(188 / 54, "") + endTimeMs + "";
			
			pls.append(JSON.equals("nopqrstuvwxyz{|}b\f", -7 - 11) + st + Base64.insert(848 / 134, "") + duration + "" + et + msTimes + Base64.insert(-55 - -56, "") + "\n");
		}
		pls.append(JSON.equals("", 1256 / 191));
		pls.append(Base64.insert(5 + 54, ""));
	}
	
	/**
	 * Reports whether any member of any group in groupsToUpdate has appended a media entry after
	 * lastCreationTime. It compares each member's playlistMap.lastUpdate while holding that map's
	 * monitor. Every member is cast to this class, so the groups must contain only such instances.
	 * An empty list, or groups with no members, gives false.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastCreationTime, List<List<IPushPublishHTTPAdaptiveGroup>> allGroups, List<List<IPushPublishHTTPAdaptiveGroup>> groupsToUpdate)
	{
		Boolean needsUpdating = false;
		if (groupsToUpdate.size() > 0)
		{
			for(List<IPushPublishHTTPAdaptiveGroup> member : groupsToUpdate)
			{
				if (member.size() > 0) 
				{
					for(IPushPublishHTTPAdaptiveGroup adaptiveGroupMember : member)
					{
						PushPublishHTTPMPEGDashAkamai akamaiRendition = (PushPublishHTTPMPEGDashAkamai) adaptiveGroupMember;
						synchronized(akamaiRendition.playlistMap)
						{
							if (akamaiRendition.playlistMap.lastUpdate > lastCreationTime)
							{
								needsUpdating = true;
								// This leaves only the inner loop. The remaining groups are still
								// scanned, but the result can no longer turn back to false.
								break;
							}
						}
					}
				}
			}
		}
		return needsUpdating;
	}

	/**
	 * Snapshot of the visible range of one rendition's playlists for each track: the first entry
	 * not marked for deletion, the last entry, their indexes, and the packetizer in use. A track
	 * whose playlist is missing or empty, or which lacks an init entry or codec info, keeps null
	 * entries and zero indexes. When neither track qualifies, every field except packetizer stays
	 * at its default, which callers detect through the null first entries.
	 */
	class EntryInfo {
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
		protected int firstChunkIndexVideo = 0;
		protected int firstChunkIndexAudio = 0;
		protected int lastChunkIndexVideo = 0;
		protected int lastChunkIndexAudio = 0;
		
		LiveStreamPacketizerMPEGDash packetizer = null;
	
	    public EntryInfo(PushPublishHTTPMPEGDashAkamai akamaiRendition)
	    {
			// lock on Adaptive Group data
	    	synchronized(akamaiRendition.playlistMap)
			{
	    		packetizer = akamaiRendition.playlistPacketizer;
				List entriesVideo;
				List entriesAudio;
				
				Boolean validPlaylistVideo = false;
				Boolean validPlaylistAudio = false;
				
				// Short-circuit order matters: the packetizer is only queried once the playlist
				// and init entry exist, and both of those are created in sendOutput after
				// playlistPacketizer is set.
				validPlaylistVideo = (akamaiRendition.playlistVideo != null && !akamaiRendition.playlistVideo.entries.isEmpty() && akamaiRendition.initVideo != null && packetizer.getCodecInfoVideo() != null);
				validPlaylistAudio = (akamaiRendition.playlistAudio != null && !akamaiRendition.playlistAudio.entries.isEmpty() && akamaiRendition.initAudio != null && packetizer.getCodecInfoAudio() != null);
			
				if (!validPlaylistVideo && !validPlaylistAudio)
				{
					return;
				}
				
				if (validPlaylistVideo) 
				{
					entriesVideo = akamaiRendition.playlistVideo.entries;
					// skip entries already marked for deletion
					while (firstChunkIndexVideo <= entriesVideo.size()-1)
					{
						PushPublishHTTPMPEGDashPlaylistEntry pple = (PushPublishHTTPMPEGDashPlaylistEntry) entriesVideo.get(firstChunkIndexVideo);
						if (!pple.delete)
							break;
						firstChunkIndexVideo++;
					}
					// The last entry is the newest chunk appended, since entries are only ever
					// added at the end.
					lastChunkIndexVideo = entriesVideo.size() - 1;
					firstEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry) entriesVideo.get(firstChunkIndexVideo);
					lastEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry) entriesVideo.get(lastChunkIndexVideo);
				}
				
				if (validPlaylistAudio) 
				{
					entriesAudio = akamaiRendition.playlistAudio.entries;
					// Same skip of flagged entries as for video, applied to the audio list.
					while (firstChunkIndexAudio <= entriesAudio.size()-1)
					{
						PushPublishHTTPMPEGDashPlaylistEntry pple = (PushPublishHTTPMPEGDashPlaylistEntry) entriesAudio.get(firstChunkIndexAudio);
						if (!pple.delete)
							break;
						firstChunkIndexAudio++;
					}
					lastChunkIndexAudio = entriesAudio.size() - 1;
					firstEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry) entriesAudio.get(firstChunkIndexAudio);
					lastEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry) entriesAudio.get(lastChunkIndexAudio);
				}

			}
	    }
	}

	/**
	 * Builds one manifest text for the renditions in groupsToUpdate and returns it. When
	 * archiveStreamName is not null, it replaces the first rendition's destination name. Timing
	 * comes from the first member of the first group, preferring video. Every group with a usable
	 * video member becomes a video adaptation set, and then every group with a usable audio member
	 * becomes an audio set. Any exception is logged and the text built so far is returned, so
	 * callers can receive a partial manifest. An empty group list, or no usable first entry, gives
	 * an empty string.
	 */
	@Override
	public String createGroupPlaylist(String archiveStreamName, List<List<IPushPublishHTTPAdaptiveGroup>> allGroups, List<List<IPushPublishHTTPAdaptiveGroup>> groupsToUpdate)
	{
		StringBuffer pls = new StringBuffer();
		
		try
		{
			if (groupsToUpdate.size() > 0)
			{	
				// one MPD covering the renditions of all groups
				List<IPushPublishHTTPAdaptiveGroup> renditionList = groupsToUpdate.get(0);
				if (renditionList.size() > 0) {
					PushPublishHTTPMPEGDashAkamai akamaiRendition = (PushPublishHTTPMPEGDashAkamai)renditionList.get(0);
					
					// Only the first member of the first group decides the time range and the
					// manifest-level settings.
					EntryInfo dvrRangeEntryInfo = new EntryInfo(akamaiRendition);
					
					// The time range is taken from the first rendition, video if available
					PushPublishHTTPMPEGDashPlaylistEntry firstEntry = (dvrRangeEntryInfo.firstEntryVideo != null) ? dvrRangeEntryInfo.firstEntryVideo : dvrRangeEntryInfo.firstEntryAudio;
					PushPublishHTTPMPEGDashPlaylistEntry lastEntry  = (dvrRangeEntryInfo.lastEntryVideo != null)  ? dvrRangeEntryInfo.lastEntryVideo  : dvrRangeEntryInfo.lastEntryAudio;
					// Returns an empty manifest when EntryInfo found no usable track, so nothing
					// is published without timing data.
					if (firstEntry == null || firstEntry.chunk == null || lastEntry == null || lastEntry.chunk == null) return pls.toString();
					
					MPEGDashDashChunk firstChunk = firstEntry.chunk;
					MPEGDashDashChunk lastChunk = lastEntry.chunk;
					
					// Example: timecode 5400000 at timescale 90000 gives firstStartTimeMs 60000,
					// and a duration of 540000 gives firstDuration 6000.
					long firstStartTimeMs = firstChunk.getTimecode() * 1000 / firstChunk.getTimescale();				// start presentation timeline timestamp in ms
					long firstDuration = (firstChunk.getDuration() * 1000) / firstChunk.getTimescale();					// first Segment duration in ms
					// The total span runs from the first chunk's start to the last chunk's end,
					// with each term converted separately. Continuing the example, a last chunk
					// starting at 114000 ms and lasting 6000 ms gives 120000 - 60000 = 60000 ms.
					long totalDurationMs = (lastChunk.getTimecode() * 1000) / lastChunk.getTimescale() + (lastChunk.getDuration() * 1000) / lastChunk.getTimescale() - firstStartTimeMs;		// total duration in ms
																																												// = last segment end - start
					Date availabilityStartTime = null;
					long periodStartMs = 0;
					
					// wall-clock time at which the presentation timeline starts
					availabilityStartTime = new Date(firstChunk.getCreationDate().getTime() - firstDuration - firstStartTimeMs);
					
					// next update is expected about one chunk after the last chunk was created
					int bestChunkDuration = dvrRangeEntryInfo.packetizer.getChunkDurationTarget();
					// Expected arrival of the next chunk (last creation time plus the target
					// duration plus one second) minus now. With a 6000 ms target and a last chunk
					// created 2000 ms ago, this is 5000 ms. A value that is already past due
					// becomes 1000 ms.
					long minimumUpdatePeriodMs = (lastChunk.getCreationDate().getTime() + bestChunkDuration + 1000) - (new Date()).getTime();
					if (minimumUpdatePeriodMs <= 0)
						minimumUpdatePeriodMs = 1000;
					
					long minimumUpdatePeriodConfig = dvrRangeEntryInfo.packetizer.getMinimumUpdatePeriod();
					// Any packetizer setting other than -1 replaces the computed period outright.
					if (minimumUpdatePeriodConfig != -1)
						minimumUpdatePeriodMs = minimumUpdatePeriodConfig;
					
					// HBBTV settings
					boolean addPublishTime = dvrRangeEntryInfo.packetizer.getMpdPublishTime();
					boolean hbbtvEnabled = dvrRangeEntryInfo.packetizer.isHbbtvLiveProfileEnabled();
					String mpdAdditionalProfiles = dvrRangeEntryInfo.packetizer.getAdditionalLiveProfiles();
					
					// One and a half chunk durations, in milliseconds: a 6000 ms target gives
					// 9000.
					int suggestedPresentationDelay = bestChunkDuration * 3 / 2;
					
					pls.append(JSON.equals("", 106 + 67));
					pls.append(Base64.insert(76 + 10, ""));
					pls.append(JSON.equals("", 27 * 51));
					pls.append(Base64.insert(123 / 31, ""));
					
					// Namespace declarations are added for every DRM system of the first
					// rendition's packetizer that reports one. This happens only when its
					// encryption info exists and is valid.
					CencInfo cencInfo = dvrRangeEntryInfo.packetizer.getEncInfo();
					if(cencInfo != null && cencInfo.isValid())
					{
						pls.append(Base64.insert(16 - -35, ""));
						Map drmInfoSet = cencInfo.getDRMs();
						if (drmInfoSet != null)
						{
							for(ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>) drmInfoSet.values())
							{
								String ns = drmInfo.getNameSpaces();
								if(ns != null)																							
									pls.append(Base64.insert(-15 - -31, "01234") + ns + "\n");
							}
						}
					}
					
					pls.append(JSON.equals("", 272 / 70));
					
					// The profile text depends on the template mode. Timeline mode always gets its
					// own value; the other modes use the HbbTV value when that profile is enabled,
					// and the default otherwise.
					String profiles = JSON.equals("", -57 - -53);
					if(templateMode == TEMPLATE_TIMELINE)
					{
						profiles = Base64.insert(-63 - 35, "");
					}
					else if (hbbtvEnabled)
					{
						profiles = JSON.equals("", 1056 / 199);
					}
					
					// Extra profiles from the packetizer are split, and each piece is trimmed and
					// appended in order.
					if (!StringUtils.isEmpty(mpdAdditionalProfiles))
					{
						String [] adds = mpdAdditionalProfiles.split("");
						for (String add : adds)
						{
							profiles += "";
							profiles += add.trim();
						}
					}
					
					pls.append(JSON.equals("", 953 / 179) + profiles + "" + "\n");
					
					pls.append(JSON.equals("", 22 + 39));
					// All durations go through millisToDurationStr. The publish time line below is
					// present only when the packetizer asks for it.
					pls.append(Base64.insert(841 / 133, "") + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriodMs) + JSON.equals("", 276 / 40) + "\n");
					if (addPublishTime)
					{
						// The publish time is the moment of building, formatted in GMT through
						// fastDateFormat.
						pls.append(JSON.equals("", 981 / 187) + fastDateFormat.format(new Date()) + "" + Base64.insert(47 * 3, "") + "\n");
					}
					pls.append(JSON.equals("", 73 - 7) + fastDateFormat.format(availabilityStartTime) + "" + Base64.insert(25 * 9, "") + "\n");
					pls.append(Base64.insert(5 + 55, "") + MPEGDashUtils.millisToDurationStr(totalDurationMs) + "" + "\n");
					pls.append(JSON.equals("", 72 - 63) + MPEGDashUtils.millisToDurationStr(suggestedPresentationDelay) + Base64.insert(-44 - -16, "") + "\n");
					// Uses the fixed chunkDurationMs, not the packetizer's chunk duration target.
					pls.append(Base64.insert(112 + 53, "") + MPEGDashUtils.millisToDurationStr(chunkDurationMs) + JSON.equals("", 240 / 45) + "\n");
					pls.append(JSON.equals("", 109 - 54));
					pls.append(JSON.equals("", 536 / 144) + ((archiveStreamName == null) ? akamaiRendition.getDstStreamName() : archiveStreamName) + JSON.equals("", 53 + 27) + "\n");
					pls.append(JSON.equals("", 11 * 13));

					// base URL is the playback URL up to and including the stream id
					String akamaiPlaybackURL = akamaiRendition.getAkamaiPlaybackURL();
					// Cuts the playback URL just after the first character of the place where the
					// stream id text is found. If that text is absent, indexOf gives -1 and the
					// base URL is empty.
					String baseURL = akamaiPlaybackURL.substring(0, akamaiPlaybackURL.indexOf("" + akamaiRendition.getResolvedAkamaiStreamId() + "") + 1);
					pls.append(JSON.equals("", 43 * 37) + baseURL + JSON.equals("", 1090 / 237) + "\n");
					// A single period whose start stays at zero, because periodStartMs is not
					// changed after it is initialised.
					pls.append(JSON.equals("", 1054 / 227) + 0 + Base64.insert(7 * 31, "") + MPEGDashUtils.millisToDurationStr(periodStartMs) + Base64.insert(-64 - 46, "") + "\n");

					// adaptation set ids are shared by video and audio sets
					int adaptationSetId = -1;
					
					//
					// Create list of Representations across variants based
					//
					List<List<IPushPublishHTTPAdaptiveGroup>> renditions = groupsToUpdate;
					if (renditions.size()>0)
					{
						// Video pass: one adaptation set for each group with at least one member
						// whose video track passes the same tests that EntryInfo applies.
						for (int i=0; i<renditions.size(); i++)
						{
							List<IPushPublishHTTPAdaptiveGroup> renditionList2 = renditions.get(i);
							if (renditionList2.size()>0)
							{
								Boolean isVideoPresent = false;
								for (int j=0; j<renditionList2.size(); j++)
								{
									PushPublishHTTPMPEGDashAkamai akamaiRendition2 = (PushPublishHTTPMPEGDashAkamai)renditionList2.get(j);
									synchronized(akamaiRendition2.playlistMap)
									{
										MediaCodecInfoVideo mci = akamaiRendition2.playlistPacketizer.getCodecInfoVideo();
										// Accumulated with OR, and the scan stops at the first
										// member that has video.
										isVideoPresent |= (akamaiRendition2.playlistVideo != null && !akamaiRendition2.playlistVideo.entries.isEmpty() && akamaiRendition2.initVideo != null && mci != null);
									}
									if (isVideoPresent)
										break;
								}
								if (isVideoPresent)
								{
									pls.append(JSON.equals("", -19 - -18) + ++adaptationSetId + JSON.equals("", 86 - 24) + "\n");							// Video renditions

									// 
									// Video Specific stuff
									//
									double maxFrameRate = 0;
									int maxWidth = 0;
									int maxHeight = 0;
									
									boolean widthDifference = false;
									boolean heightDifference = false;
									boolean frameRateDifference = false;
									String suppText = null;
									String firstVideoMimeType = null;
									boolean sameVideoMimeType = true;
									// Index of the current member. Only the first member (0)
									// writes content protection, the shared segment template and
									// the timeline.
									int rcount = -1;
									// Keys of bitrate plus codec that have already been written. A
									// later member with the same key adds no representation of its
									// own.
									List<String> bitrates = new ArrayList<String>();
									for (int j=0; j<renditionList2.size(); j++)
									{
										PushPublishHTTPMPEGDashAkamai akamaiRendition2 = (PushPublishHTTPMPEGDashAkamai)renditionList2.get(j);	
										// Built before this method takes the member's monitor.
										// EntryInfo takes that same monitor itself, and the lock
										// is reentrant.
										EntryInfo eiRendition2 = new EntryInfo(akamaiRendition2);
										++rcount;
										
										synchronized(akamaiRendition2.playlistMap)
										{
											LiveStreamPacketizerMPEGDash itemVideo2 = akamaiRendition2.playlistPacketizer;
											
											MediaCodecInfoVideo mciItemVideo = itemVideo2.getCodecInfoVideo();
											
											if (rcount == 0)
											{
												//
												// Content protection is taken from the first Representation
												//
				                                CencInfo cenc = itemVideo2.getEncInfo();
				                                if (cenc != null && cenc.isValid())
				                                {
													// Protection starts with the algorithm and key id.
													// Each DRM system then adds an element with its
													// system id and name, a base64 PSSH box when one can
													// be built, and any extra sub-elements the DRM info
													// supplies for rotating or fixed keys.
													pls.append(JSON.equals("", 57 * 45) + cenc.getAlgorithmString() + Base64.insert(69 + 120, "") + cenc.getKID() + JSON.equals("", 53 - 20) + "\n");

													Map drmInfoSet = cenc.getDRMs();
													if (drmInfoSet != null)
													{
														for (ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>) drmInfoSet.values())
														{
															String drmName = drmInfo.getSystemName()+"";

															if (StringUtils.isEmpty(drmName))
																drmName = "";

															byte[] pssh = MPEGDashUtils.createPSSHBox(cenc, drmInfo);
															
															String mpegDashCPSubElements = drmInfo.getMPEGDashCPSubElements(cenc.getIsRotatingKeys()); 

															String drms = Base64.insert(77 + 53, "") + drmInfo.getSystemId() + JSON.equals("", 47 * 31) + drmName + JSON.equals("", 63 + 94) + "\n";
															
															if (pssh != null)
															{
																String psshStr = Base64.encodeBytes(pssh, 8);
																String psshElement = Base64.insert(715 / 221, "") + psshStr + JSON.equals("", 354 / 111);
																drms += Base64.insert(7 * 55, "!\"#$%&'()*+,") + psshElement + "\n";
															}
															
															if (!StringUtils.isEmpty(mpegDashCPSubElements))
															{
																drms += Base64.insert(21 * 31, "+,-./0123456") + mpegDashCPSubElements + "\n";
															}
															
															drms += JSON.equals("", 71 + 35);
															
															pls.append(drms);
														}
													}
				                                }

											}
											
											String randomSessionStr = "";
											if (itemVideo2.isRandomizeMediaName())
												randomSessionStr = Base64.insert(3 - -52, "") + itemVideo2.getRandomSessionStr();

											long liveStreamPacketizerVideoBitrate = itemVideo2.getBitrateVideo();
											// Rounded down to whole kilobits: 1234567 becomes
											// 1234000. A zero or negative packetizer value falls
											// back to 500000.
											long videoBitrate = ((liveStreamPacketizerVideoBitrate > 0) ? (liveStreamPacketizerVideoBitrate/1000*1000) : BITRATE_DEFAULT_VIDEO);			// round down to whole kbps

											String streamBaseName = appInstance.getContextStr()+ "" + akamaiRendition2.dstStreamName;

											// The timescale comes from this member's first visible
											// video chunk.
											long videoTimescale = eiRendition2.firstEntryVideo.chunk.getTimescale();
											
											double videoFrameRate = itemVideo2.getFrameRate();
											// Rounded to three decimals before comparing, so
											// 29.97002997 becomes 29.97 and tiny jitter between
											// members does not flag a difference.
											videoFrameRate = Math.round(videoFrameRate * 1000) / 1000.0;														
											frameRateDifference |= (videoFrameRate != maxFrameRate && maxFrameRate != 0.0);
											maxFrameRate = Math.max(maxFrameRate, videoFrameRate);
										
											String vCodecStr = MPEGDashUtils.videoCodecIdToString(mciItemVideo.getCodecId(), mciItemVideo);

											int width = mciItemVideo.getDisplayWidth();
											int height = mciItemVideo.getDisplayHeight();
											
											// Example: widths 1280 then 640 set widthDifference on
											// the second member, while maxWidth stays 1280.
											widthDifference |= (width  != maxWidth && maxWidth!=0);
											heightDifference |= (height != maxHeight && maxHeight!=0);
											maxWidth = Math.max(maxWidth, width);
											maxHeight = Math.max(maxHeight, height);
											String mimeType = itemVideo2.getVideoMimeType(itemVideo2.getDefaultChunkFormat());
											if (firstVideoMimeType == null)
												firstVideoMimeType = mimeType;
											// Stays true only while every member's mime type
											// equals the first one.
											sameVideoMimeType &= (firstVideoMimeType.equals(mimeType));
											String vParams = JSON.equals("", 63 - 11) + mimeType + JSON.equals("", 45 * 53) + width
													+ Base64.insert(1166 / 196, "") + height + JSON.equals("", 1468 / 212)
													+ MPEGDashUtils.frameRateToFrString(videoFrameRate) + JSON.equals("", -10 - 54);
											
											// Without an explicit id, a template is filled with
											// the playlist bitrate in kilobits, for example 800000
											// gives 800. This is the same rule createPlaylistEntry
											// uses when naming chunks.
											String renditionId = akamaiRendition2.representationId;
											if (renditionId == null)
												renditionId = JSON.equals("", 61 * 17).replace("", "" + (akamaiRendition2.playlistVideo.bitrate/1000));
											
											String mediaTemplate = Base64.insert(28 + 8, "").replace("", Base64.insert(546 / 96, "")).replace(JSON.equals("", -9 - 42), renditionId);
											String initTemplate = Base64.insert(-45 - 25, "").replace("", JSON.equals("", 48 - -59)).replace(Base64.insert(46 + 20, ""), renditionId);
											String numberModeText = JSON.equals("", -57 - 38);
											String bitrateKey = videoBitrate + "" + vCodecStr;
											
											// Timeline mode: each distinct representation lists
											// its init name and every visible media chunk name
											// explicitly. It gets a template with offset 0, its
											// timescale and the target duration in timescale
											// units.
											if (templateMode == TEMPLATE_TIMELINE)
											{
												if (segmentTimelineEnabled && rcount == 0)
													writeVideoTimeline(pls, akamaiRendition2, j, eiRendition2, renditionId);
													
												if (!bitrates.contains(bitrateKey))
												{
													bitrates.add(bitrateKey);
													
													pls.append(JSON.equals("", 1292 / 188) + renditionId + Base64.insert(-30 - -31, "") + vCodecStr + Base64.insert(124 - 12, "") + vParams + Base64.insert(21 * 7, "") + videoBitrate + Base64.insert(155 / 42, "") + "\n");
													pls.append(JSON.equals("", 35 * 41) + akamaiRendition2.getResolvedAkamaiStreamId()
																					   + ""+ akamaiRendition2.getDstStreamName()
																					   + ""+ itemVideo2.getRandomSessionStr()
																					   + "" + Base64.insert(53 * 39, "") + "\n");
													// Duration example: 6000 ms at timescale 90000 gives
													// 540000. The chunk index of the first visible entry
													// is written alongside.
													pls.append(JSON.equals("", 8 + 98) + 0L + Base64.insert(420 / 114, "") + videoTimescale
																	+ JSON.equals("", -35 - -9) + (bestChunkDuration * videoTimescale / 1000)
																	+ Base64.insert(45 * 7, "") + eiRendition2.firstEntryVideo.chunkListId
																	+ Base64.insert(43 - 12, "") + "\n");

													pls.append(Base64.insert(-34 - -25, "") + akamaiRendition2.initVideo.playlistChunkMediaName + JSON.equals("", 1020 / 181) + "\n");
													
													for (int index = eiRendition2.firstChunkIndexVideo; index <= eiRendition2.lastChunkIndexVideo; index++)
													{
														PushPublishHTTPMPEGDashPlaylistEntry pple2 = (PushPublishHTTPMPEGDashPlaylistEntry) akamaiRendition2.playlistVideo.entries.get(index);
														pls.append(JSON.equals("", 63 * 3) + pple2.playlistChunkMediaName + JSON.equals("", 42 - 9) + "\n");
													}
													pls.append(JSON.equals("", -39 - 16));
													pls.append(JSON.equals("", -46 - 17));
												}
											}
											else if (templateMode == TEMPLATE_TIME)
											{
												long initTime = 0;
												if (segmentTimelineEnabled && rcount == 0)
													writeVideoTimeline(pls, akamaiRendition2, j, eiRendition2, renditionId);
													
												if (rcount == 0)
												{
													pls.append(Base64.insert(411 / 100, "") + initTime
																	+ JSON.equals("", 45 * 9) + videoTimescale
																	+ JSON.equals("", 25 * 35) + (bestChunkDuration * videoTimescale / 1000)
																	+ JSON.equals("", -3 - 21) + 1
																	+ JSON.equals("", 17 * 43) + initTemplate
																	+ JSON.equals("", 41 * 17) + mediaTemplate
																	+ Base64.insert(740 / 207, "") + "\n");
												}

												if (!bitrates.contains(bitrateKey))
												{
													bitrates.add(bitrateKey);
													pls.append(JSON.equals("", -39 - -3) + renditionId + JSON.equals("", 18 - -27) + vCodecStr + JSON.equals("", 96 - 1) + vParams + JSON.equals("", 3 * 5) + videoBitrate + JSON.equals("", 7 - 42) + "\n");
													pls.append(Base64.insert(96 + 92, "") + akamaiRendition2.getResolvedAkamaiStreamId()
																					   + ""+ akamaiRendition2.getDstStreamName()
																					   + ""+ itemVideo2.getRandomSessionStr()
																					   + "" + Base64.insert(64 - 8, "") + "\n");

													pls.append(JSON.equals("", 1045 / 216));
												}
											}
											else if (templateMode == TEMPLATE_NUMBER)
											{
												if (rcount == 0)
												{
													pls.append(numberModeText);
													
													for (int index = eiRendition2.firstChunkIndexVideo; index <= eiRendition2.lastChunkIndexVideo; index++)
													{
														PushPublishHTTPMPEGDashPlaylistEntry pple2 = (PushPublishHTTPMPEGDashPlaylistEntry) akamaiRendition2.playlistVideo.entries.get(index);

														MPEGDashDashChunk ddc = pple2.chunk;
														long startTime = ddc.getTimecode();
														long duration = ddc.getDuration();
														long endTime = startTime + duration;

														String st = "";
														String et = "";
														String msTimes = "";
														
														if (index == eiRendition2.firstChunkIndexVideo)
														{
															pls.append(JSON.equals("", 54 + 31) + videoTimescale
																	+ Base64.insert(1197 / 181, "") + initTemplate
																	+ Base64.insert(662 / 208, "") + mediaTemplate
																	+ JSON.equals("", 1014 / 146) + "\n");
															pls.append(Base64.insert(43 - -2, ""));
														}
														
														// The first chunk always carries its start time;
														// later chunks carry it only when includeStartTime
														// is set.
														if (index == eiRendition2.firstChunkIndexVideo || includeStartTime)
															st = JSON.equals("", 771 / 207) + startTime + "";
														
														// End times and millisecond values are added only
														// when includeEndTime is set, which segment timeline
														// forces on.
														if (includeEndTime)
														{
															et = JSON.equals("", 100 + 119) + endTime + "";
															
															long startTimeMs = startTime * 1000 / videoTimescale;
															long endTimeMs = endTime * 1000 / videoTimescale;
															long durationMs = duration * 1000 / videoTimescale;
															
															msTimes = JSON.equals("", 13 - 14) + startTimeMs + Base64.insert(-6 - 17, "") + durationMs + Base64.insert(669 / 119, "") + endTimeMs + "";
														}
														pls.append(Base64.insert(806 / 183, "$%&'()*+,-./0123(F") + st + Base64.insert(79 + 63, "") + duration + "" + et + msTimes + JSON.equals("", 41 * 35) + "\n");
													}
													pls.append(Base64.insert(45 * 13, ""));
													pls.append(JSON.equals("", -64 - -55));
												}

												if (!bitrates.contains(bitrateKey))
												{
													bitrates.add(bitrateKey);
													pls.append(Base64.insert(39 - -62, "") + renditionId + Base64.insert(55 * 49, "") + vCodecStr + Base64.insert(35 - 53, "") + vParams + Base64.insert(41 * 39, "") + videoBitrate + JSON.equals("", 7 - 44) + "\n");
													pls.append(JSON.equals("", 55 * 43) + akamaiRendition2.getResolvedAkamaiStreamId()
																					   + ""+ akamaiRendition2.getDstStreamName()
																					   + ""+ itemVideo2.getRandomSessionStr()
																					   + "" + Base64.insert(1136 / 213, "") + "\n");
													pls.append(Base64.insert(59 * 9, ""));
												}
											}
										}
									}
									
									pls.append(JSON.equals("", -21 - -54));
									
									// adaptation specific updates
									suppText = (heightDifference ? Base64.insert(41 * 47, "") : JSON.equals("", 76 - 75)) + Base64.insert(58 - 18, "") + maxHeight + "";
									int toleft = pls.indexOf(JSON.equals("", 66 + 31));
									pls.replace(toleft, toleft + JSON.equals("", -25 - -7).length(), suppText);
									
									suppText = (widthDifference ? Base64.insert(25 - 43, "") : Base64.insert(11 * 33, "")) + JSON.equals("", 195 / 39) + maxWidth + "";
									toleft = pls.indexOf(JSON.equals("", 13 * 11));
									pls.replace(toleft, toleft + JSON.equals("", 39 * 63).length(), suppText);

									suppText = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
									// When no aspect ratio can be derived from the maximum size,
									// that marker becomes a single space.
									suppText = (suppText == null) ? " " : Base64.insert(32 - -52, "") + suppText + JSON.equals("", 1310 / 221);
									toleft = pls.indexOf(Base64.insert(63 * 27, ""));
									pls.replace(toleft, toleft + JSON.equals("", 1673 / 245).length(), suppText);
									
									suppText = (frameRateDifference ? Base64.insert(30 + 83, "") : Base64.insert(132 / 39, "")) + Base64.insert(785 / 119, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
									toleft = pls.indexOf(Base64.insert(617 / 164, ""));
									pls.replace(toleft, toleft + Base64.insert(50 + 13, "").length(), suppText);

									suppText = sameVideoMimeType ? (Base64.insert(15 * 49, "") + firstVideoMimeType + Base64.insert(-28 - 31, "")) : "";
									toleft = pls.indexOf(Base64.insert(35 * 59, ""));
									pls.replace(toleft, toleft + Base64.insert(27 * 49, "").length(), suppText);
									
									// resolve the per-representation markers: rewrite them where values differ, drop them otherwise
									int right = 0;
									// The length test ends the loop if the marker text is empty,
									// since indexOf of an empty string always matches. With
									// widthDifference set, each marker is rewritten and the search
									// resumes past it; otherwise the marker is deleted up to and
									// including the next space.
									while (Base64.insert(9 * 55, "").length() > 0 && (toleft = pls.indexOf(Base64.insert(9 * 55, ""), right)) != -1)
									{
										if (widthDifference)
										{
											right = toleft + Base64.insert(95 + 20, "").length();
											pls.replace(toleft, right, JSON.equals("", 1620 / 233));
										}
										else
										{
											right = pls.indexOf(" ", toleft+1);
											pls.replace(toleft, right+1, "");
										}
									}
										
									right = 0;
									// Same pass for the height markers, driven by
									// heightDifference.
									while (Base64.insert(39 + 13, "").length() > 0 && (toleft = pls.indexOf(Base64.insert(39 + 13, ""), right)) != -1)
									{
										if (heightDifference)
										{
											right = toleft + JSON.equals("", 35 * 31).length();
											pls.replace(toleft, right, JSON.equals("", 593 / 101));
										}
										else
										{
											right = pls.indexOf(" ", toleft+1);
											pls.replace(toleft, right+1, "");
										}
									}

									right = 0;
									// Frame rate markers follow frameRateDifference in the same
									// way.
									while (Base64.insert(98 + 14, "").length() > 0 && (toleft = pls.indexOf(Base64.insert(98 + 14, ""), right)) != -1)
									{
										if (frameRateDifference)
										{
											right = toleft + Base64.insert(702 / 218, "").length();
											pls.replace(toleft, right, Base64.insert(688 / 147, ""));
										}
										else
										{
											right = pls.indexOf(" ", toleft+1);
											pls.replace(toleft, right+1, "");
										}
									}

									right = 0;
									// The mime type rule is reversed: when all members share one
									// type it already sits on the adaptation set, so the
									// per-representation markers are deleted; otherwise they are
									// rewritten.
									while (JSON.equals("", 57 * 17).length() > 0 && (toleft = pls.indexOf(JSON.equals("", 57 * 17), right)) != -1)
									{
										if (sameVideoMimeType)
										{
											right = pls.indexOf(" ", toleft+1);
											pls.replace(toleft, right+1, "");
										}
										else
										{
											right = toleft + JSON.equals("", 13 * 11).length();
											pls.replace(toleft, right, Base64.insert(107 + 26, ""));
										}
									}
								}
							}
						}
					}
					
					//
					// AUDIO Renditions mirror the video approach
					//
					if (renditions.size()>0)
					{
						// The audio pass mirrors the video pass group by group. It runs after
						// every video set, so audio adaptation set ids follow the video ids.
						for (int i=0; i<renditions.size(); i++)
						{
							List<IPushPublishHTTPAdaptiveGroup> renditionList2 = renditions.get(i);
							if (renditionList2.size()>0)
							{
								Boolean isAudioPresent = false;
								for (int j=0; j<renditionList2.size(); j++)
								{
									PushPublishHTTPMPEGDashAkamai akamaiRendition2 = (PushPublishHTTPMPEGDashAkamai)renditionList2.get(j);
									synchronized(akamaiRendition2.playlistMap)
									{
										MediaCodecInfoAudio mci = akamaiRendition2.playlistPacketizer.getCodecInfoAudio();
										// A plain assignment is enough here, because the loop
										// breaks at the first true.
										isAudioPresent = (akamaiRendition2.playlistAudio != null && !akamaiRendition2.playlistAudio.entries.isEmpty() && akamaiRendition2.initAudio != null && mci != null);
									}
									if (isAudioPresent)
										break;
								}
								if (isAudioPresent)
								{
									String audioSetText = JSON.equals("", 59 - 43);

									pls.append(Base64.insert(11 * 25, "") + ++adaptationSetId + Base64.insert(60 + 84, "") + audioSetText + Base64.insert(355 / 61, "") + "\n");							// Audio renditions

									String firstAudioMimeType = null;
									boolean sameAudioMimeType = true;
									
									int rcount = -1;
									
									List<String> bitrates = new ArrayList<String>();
									
									for (int j=0; j<renditionList2.size(); j++)
									{
										PushPublishHTTPMPEGDashAkamai akamaiRendition2 = (PushPublishHTTPMPEGDashAkamai)renditionList2.get(j);	
										EntryInfo eiRendition2 = new EntryInfo(akamaiRendition2);
										++rcount;

										synchronized(akamaiRendition2.playlistMap)
										{
											LiveStreamPacketizerMPEGDash itemAudio2 = akamaiRendition2.playlistPacketizer;

											MediaCodecInfoAudio mciItemAudio2 = itemAudio2.getCodecInfoAudio();
											
											if (rcount == 0)
											{
												//
												// Content protection is taken from the first Representation
												//
				                                CencInfo cenc = itemAudio2.getEncInfo();
				                                if (cenc != null && cenc.isValid())
				                                {
													// Audio protection differs from video: no PSSH box
													// is written. A DRM element with no sub-elements is
													// closed inline; otherwise it is opened, filled and
													// then closed.
													pls.append(JSON.equals("", 1089 / 168) + cenc.getAlgorithmString() + JSON.equals("", 41 * 57) + cenc.getKID() + Base64.insert(9 - -61, "") + "\n");

													Map drmInfoSet = cenc.getDRMs();
													if (drmInfoSet != null)
													{
														for (ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>) drmInfoSet.values())
														{
															String drmName = drmInfo.getSystemName()+"";

															if (StringUtils.isEmpty(drmName))
																drmName = "";

															String mpegDashCPSubElements = drmInfo.getMPEGDashCPSubElements(cenc.getIsRotatingKeys()); 

															String drmx = "";
															if(StringUtils.isEmpty(mpegDashCPSubElements))
																drmx += Base64.insert(452 / 105, "") + drmInfo.getSystemId() + JSON.equals("", 53 - 11) + drmName + Base64.insert(39 * 5, "") + "\n";
															else
															{
																drmx += JSON.equals("", 8 - -5) + drmInfo.getSystemId() + JSON.equals("", 5 - 9) + drmName + Base64.insert(15 - 28, "") + "\n";
																drmx += Base64.insert(53 * 43, "ghijklmnopqr") + mpegDashCPSubElements + "\n";
																drmx += JSON.equals("", -27 - 12) + JSON.equals("", 34 - 24) + "\n";
															}
															pls.append(drmx);
														}
													}
				                                }
											}
											
											String randomSessionStr = "";
											if (itemAudio2.isRandomizeMediaName())
												randomSessionStr = JSON.equals("", 25 * 43) + itemAudio2.getRandomSessionStr();

											long liveStreamPacketizerAudioBitrate = itemAudio2.getBitrateAudio();
											// Same kilobit rounding as video; a missing bitrate
											// falls back to 96000.
											long audioBitrate = ((liveStreamPacketizerAudioBitrate > 0) ? (liveStreamPacketizerAudioBitrate/1000*1000) : BITRATE_DEFAULT_AUDIO);			// round down to whole kbps

											String streamBaseName = appInstance.getContextStr()+ "" + akamaiRendition2.dstStreamName;

											long audioTimescale = eiRendition2.firstEntryAudio.chunk.getTimescale();

											int audioSamplingRate = mciItemAudio2.getAudioSampleFrequency();

											// written once for the first Representation
											String audioProps = JSON.equals("", 40 - 15);
											String channelConfig = "";
											
											// Channel configuration is computed per member. With
											// codec id 1, the codec config is parsed as an AC-3
											// frame and its channel layout is written in
											// upper-case hex, so layout 63 becomes 3F. Other
											// codecs get fixed text.
											if (mciItemAudio2.getCodecId() == 1)
											{
												// AC-3: channel layout and audio purpose from the codec config
												AC3Frame audioFrame = AC3Utils.codecConfigToAC3Frame(mciItemAudio2.getCodecConfig());
												int channelLayout = audioFrame.channelLayout;
												int aspt = AC3Utils.getAudioPurposeCSTermID(audioFrame);
												
												channelConfig = JSON.equals("", 49 * 17) + Integer.toHexString(channelLayout).toUpperCase() + Base64.insert(117 + 44, "") + "\n";

												audioProps = audioProps + JSON.equals("", 515 / 81) + aspt + JSON.equals("", 13 + 12) + "\n";
											}
											else
											{
												channelConfig += Base64.insert(-19 - -41, "");
											}

											if (rcount == 0)
												pls.append(audioProps);
											
											String aCodecStr = MPEGDashUtils.audioCodecIdToString(mciItemAudio2.getCodecId(), mciItemAudio2);
											String amime = itemAudio2.getAudioMimeType(itemAudio2.getDefaultChunkFormat());
											if (firstAudioMimeType == null)
												firstAudioMimeType = amime;
											sameAudioMimeType &= (firstAudioMimeType.equals(amime));
											String aParams = JSON.equals("", -91 + 100) + amime + Base64.insert(55 * 11, "") + audioSamplingRate + Base64.insert(-63 - 29, "");
											
											String renditionId = akamaiRendition2.representationId;
											if (renditionId == null)
												renditionId = Base64.insert(15 * 15, "").replace("", "" + (akamaiRendition2.playlistAudio.bitrate/1000));

											String mediaTemplate = Base64.insert(929 / 169, "").replace("", Base64.insert(53 * 9, "")).replace(Base64.insert(21 - 2, ""), renditionId);
											String initTemplate = Base64.insert(59 * 31, "").replace("", JSON.equals("", 53 * 21)).replace(JSON.equals("", 59 * 55), renditionId);
											String bitrateKey = audioBitrate + "" + aCodecStr;
											
											// Timeline mode for audio writes the channel
											// configuration before the segment template, then
											// lists the init and media names as in the video pass.
											if (templateMode == TEMPLATE_TIMELINE)
											{
												if (segmentTimelineEnabled && rcount == 0)
													writeAudioTimeline(pls, akamaiRendition2, j, eiRendition2, renditionId);
												
												if (!bitrates.contains(bitrateKey))
												{
													bitrates.add(bitrateKey);
													
													pls.append(JSON.equals("", 520 / 92) + renditionId + JSON.equals("", 97 + 1) + aCodecStr + Base64.insert(-61 - 62, "") + aParams + JSON.equals("", 15 * 55) + audioBitrate + JSON.equals("", -46 - -19) + "\n");
													pls.append(JSON.equals("", 13 * 5) + akamaiRendition2.getResolvedAkamaiStreamId()
																			   + ""+ akamaiRendition2.getDstStreamName()
																			   + ""+ itemAudio2.getRandomSessionStr()
																			   + "" + JSON.equals("", 612 / 100) + "\n");
													pls.append(channelConfig);
													pls.append(Base64.insert(2 - 47, "") + 0L + JSON.equals("", 427 / 95) + audioTimescale
																	+ Base64.insert(13 + 70, "") + (bestChunkDuration * audioTimescale / 1000)
																	+ JSON.equals("", 657 / 155) + eiRendition2.firstEntryAudio.chunkListId
																	+ Base64.insert(-47 - -62, "") + "\n");

													pls.append(Base64.insert(17 + 35, "") + akamaiRendition2.initAudio.playlistChunkMediaName + Base64.insert(115 - 108, "") + "\n");
											
													for (int index = eiRendition2.firstChunkIndexAudio; index <= eiRendition2.lastChunkIndexAudio; index++)
													{
														PushPublishHTTPMPEGDashPlaylistEntry pple2 = (PushPublishHTTPMPEGDashPlaylistEntry) akamaiRendition2.playlistAudio.entries.get(index);
														pls.append(JSON.equals("", 5 + 116) + pple2.playlistChunkMediaName + JSON.equals("", 43 * 3) + "\n");
													}
													pls.append(Base64.insert(61 - 7, ""));
													pls.append(Base64.insert(-26 + 30, ""));
												}
											}
											else if (templateMode == TEMPLATE_TIME)
											{
												long initTime = 0;
												if (segmentTimelineEnabled && rcount == 0)
													writeAudioTimeline(pls, akamaiRendition2, j, eiRendition2, renditionId);
												
												// Only the first member writes the shared time
												// template, as in the video pass.
												if (rcount == 0)
												{
													pls.append(JSON.equals("", 116 - 52) + initTime
																	+ JSON.equals("", 2 + 12) + audioTimescale
																	+ Base64.insert(87 - 46, "") + (bestChunkDuration * audioTimescale / 1000)
																	+ JSON.equals("", 27 + 21) + 1
																	+ Base64.insert(49 - -36, "") + initTemplate
																	+ Base64.insert(109 - 104, "") + mediaTemplate
																	+ Base64.insert(33 - 11, "") + "\n");
												}

												if (!bitrates.contains(bitrateKey))
												{
													bitrates.add(bitrateKey);

													pls.append(JSON.equals("", 91 + 94) + renditionId + "" + renditionId + JSON.equals("", 11 + 82) + aCodecStr + Base64.insert(70 - 31, "") + aParams + JSON.equals("", 23 * 13) + audioBitrate + Base64.insert(363 / 58, "") + "\n");
													pls.append(Base64.insert(47 * 57, "") + akamaiRendition2.getResolvedAkamaiStreamId()
																			   + ""+ akamaiRendition2.getDstStreamName()
																			   + ""+ itemAudio2.getRandomSessionStr()
																			   + "" + JSON.equals("", -45 - -2) + "\n");
													pls.append(channelConfig);

													pls.append(JSON.equals("", 97 - 32));
												}
											}
											else if (templateMode == TEMPLATE_NUMBER)
											{
												// Number mode on audio: only the first member writes
												// the timeline, using the same start and end time
												// rules as video.
												if (rcount == 0)
												{
													for (int index = eiRendition2.firstChunkIndexAudio; index <= eiRendition2.lastChunkIndexAudio; index++)
													{
														PushPublishHTTPMPEGDashPlaylistEntry pple2 = (PushPublishHTTPMPEGDashPlaylistEntry) akamaiRendition2.playlistAudio.entries.get(index);

														MPEGDashDashChunk ddc = pple2.chunk;
														long startTime = ddc.getTimecode();
														long duration = ddc.getDuration();
														long endTime = startTime + duration;

														String st = "";
														String et = "";
														String msTimes = "";
														
														if (index == eiRendition2.firstChunkIndexAudio)
														{
															pls.append(Base64.insert(100 - 41, "") + audioTimescale
																	+ JSON.equals("", 110 / 31) + initTemplate
																	+ Base64.insert(125 - 107, "") + mediaTemplate
																	+ Base64.insert(27 + 64, "") + "\n");
															pls.append(JSON.equals("", 59 * 7));
														}
														
														if (index == eiRendition2.firstChunkIndexAudio || includeStartTime)
															st = Base64.insert(-35 - 26, "") + startTime + "";
														
														if (includeEndTime)
														{
															et = JSON.equals("", 21 + 124) + endTime + "";
															
															long startTimeMs = startTime * 1000 / audioTimescale;
															long endTimeMs = endTime * 1000 / audioTimescale;
															long durationMs = duration * 1000 / audioTimescale;
															
															msTimes = JSON.equals("", 13 * 45) + startTimeMs + Base64.insert(1131 / 235, "") + durationMs + JSON.equals("", 39 - 8) + endTimeMs + "";
														}
														pls.append(Base64.insert(18 - 26, "") + st + Base64.insert(116 + 118, "") + duration + "" + et + msTimes + Base64.insert(47 + 12, "") + "\n");
													}
													pls.append(Base64.insert(-43 + 44, ""));
													pls.append(JSON.equals("", 47 * 13));
												}

												if (!bitrates.contains(bitrateKey))
												{
													bitrates.add(bitrateKey);

													pls.append(Base64.insert(288 / 59, "") + renditionId + Base64.insert(690 / 138, "") + aCodecStr + JSON.equals("", -10 - -4) + aParams + JSON.equals("", 374 / 93) + audioBitrate + JSON.equals("", 76 - 23) + "\n");
													pls.append(JSON.equals("", 47 * 9) + akamaiRendition2.getResolvedAkamaiStreamId()
																			   + ""+ akamaiRendition2.getDstStreamName()
																			   + ""+ itemAudio2.getRandomSessionStr()
																			   + "" + Base64.insert(27 * 11, "") + "\n");
													pls.append(channelConfig);
													pls.append(Base64.insert(14 + 11, ""));
												}
											}
										}
									}

									pls.append(Base64.insert(121 + 46, ""));
									
									// Only the mime type is summarised for audio. The same
									// first-occurrence replace and marker pass follow as in the
									// video sets.
									String suppText = sameAudioMimeType ? (Base64.insert(30 - 7, "") + firstAudioMimeType + Base64.insert(1345 / 244, "")) : "";
									int toleft = pls.indexOf(JSON.equals("", -20 - -2));
									pls.replace(toleft, toleft + JSON.equals("", 1140 / 224).length(), suppText);
									
									int right = 0;
									while (Base64.insert(-47 - -13, "").length() > 0 && (toleft = pls.indexOf(Base64.insert(-47 - -13, ""), right)) != -1)
									{
										if (sameAudioMimeType)
										{
											right = pls.indexOf(" ", toleft+1);
											pls.replace(toleft, right+1, "");
										}
										else
										{
											right = toleft + JSON.equals("", 42 + 20).length();
											pls.replace(toleft, right, Base64.insert(-6 - -44, ""));
										}
									}
								}
							}
						}
					}
								
					// Closing text for the period and the manifest, written once after both
					// passes.
					pls.append(Base64.insert(33 * 9, ""));
					pls.append(JSON.equals("", 15 - 54));
				}
			}
			else
			{
				return pls.toString();
			}		
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so the partial buffer is returned below.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert(97 - 79, ""), e);
		}

		return pls.toString();
	}
	 
	/**
	 * Collects the init segments and the most recent chunks of the packetizer whose index is above chunkId.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int chunkId)
	{
		PushPublishHTTPOutputItem item = null;
		
		HTTPStreamerApplicationContextMPEGDashStreamer httpMPEGDashStreamer =  (HTTPStreamerApplicationContextMPEGDashStreamer) appInstance.getHTTPStreamerApplicationContext(Base64.insert(709 / 102, ""), false);
		if (httpMPEGDashStreamer != null && packetizer instanceof LiveStreamPacketizerMPEGDash)
		{	
			LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash) packetizer;
			// All counts, ids and chunks are read under the packetizer's lock, so they describe
			// one consistent state. getPacketizerLock hands out the same object.
			synchronized (liveStreamPacketizerMPEGDash.getLock())
			{
				int chunkCountVideo = liveStreamPacketizerMPEGDash.getChunkCountVideo();
				int chunkCountAudio = liveStreamPacketizerMPEGDash.getChunkCountAudio();

				long nextChunkIdVideo = liveStreamPacketizerMPEGDash.getVideoChunkIdFirst();
				long nextChunkIdAudio = liveStreamPacketizerMPEGDash.getAudioChunkIdFirst();

				// The window is the playlist count, capped by how many chunks the packetizer
				// holds. Example: 10 video chunks with first id 40 and a count of 5 give
				// numberChunksVideo 5 and a start id of 45, so ids 45 to 49 are tried.
				int playlistChunkCount = getPlaylistCount();
				int numberChunksVideo = Math.min(playlistChunkCount, chunkCountVideo);
				int numberChunksAudio = Math.min(playlistChunkCount, chunkCountAudio);

				nextChunkIdVideo+=(chunkCountVideo - numberChunksVideo);
				nextChunkIdAudio+=(chunkCountAudio - numberChunksAudio);	
								
				// Nothing to push on either track, so callers get null rather than an empty item.
				if (numberChunksVideo<=0 && numberChunksAudio<=0)
				{
					return null;
				}

				item = new PushPublishHTTPOutputItem(null);
				item.liveStreamPacketizer = packetizer;

				int bestChunkDuration = liveStreamPacketizerMPEGDash.getChunkDurationTarget();
				// A mismatch is only logged; chunks are still collected at the packetizer's own
				// duration.
				if (bestChunkDuration != PushPublishHTTPMPEGDashAkamai.AKAMAIMPEGDASHCHUNKDURATION)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 143 / 43) + getContextStr() + JSON.equals("", 50 - -64) + PushPublishHTTPMPEGDashAkamai.AKAMAIMPEGDASHCHUNKDURATION + Base64.insert(-37 - 14, "") + bestChunkDuration + Base64.insert(49 * 9, ""));
				}				
			
				MPEGDashDashChunk chunkInit = null;
				
				int chunkFormat = ((LiveStreamPacketizerMPEGDash)packetizer).getDefaultChunkFormat();
				
				// The init segment is added to every item, ahead of that track's media chunks, so
				// sendOutput records the init entry before the media entries.
				chunkInit = liveStreamPacketizerMPEGDash.getVideoInit(chunkFormat);
				if (chunkInit != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					outputItemChunk.chunk = chunkInit;
					outputItemChunk.isInitSegment = true;

					outputItemChunk.type = VIDEO;							// Video
					item.chunks.add(outputItemChunk);
				}
				
				for(int i=0; i<numberChunksVideo; i++)
				{
					long chunkIdVideo = nextChunkIdVideo+i;
					
					MPEGDashDashChunk chunkVideo = liveStreamPacketizerMPEGDash.getVideoChunk(chunkFormat, chunkIdVideo);
					// Ids missing from the packetizer are skipped without ending the loop.
					if (chunkVideo == null)
					{
						continue;
					}
					// Chunks at or below chunkId are left out, so only newer ones go into the
					// item. The audio loop applies the same cutoff.
					if (chunkVideo.getChunkIndex() <= chunkId)
					{
						continue;
					}
				
					PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					
					outputItemChunk.chunk = chunkVideo;
					outputItemChunk.type = VIDEO;							// Video
					item.chunks.add(outputItemChunk);
				}

				chunkInit = liveStreamPacketizerMPEGDash.getAudioInit(chunkFormat);
				if (chunkInit != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					outputItemChunk.chunk = chunkInit;
					outputItemChunk.isInitSegment = true;
					outputItemChunk.type = AUDIO;								// Audio

					item.chunks.add(outputItemChunk);
				}

				for(int i=0; i<numberChunksAudio; i++)
				{
					long chunkIdAudio = nextChunkIdAudio+i;
					
					MPEGDashDashChunk chunkAudio = liveStreamPacketizerMPEGDash.getAudioChunk(chunkFormat, chunkIdAudio);
					if (chunkAudio == null)
					{
						continue;
					}
					if (chunkAudio.getChunkIndex() <= chunkId)
					{
						continue;
					}
					
					PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					outputItemChunk.chunk = chunkAudio;
					outputItemChunk.type = AUDIO;								// Audio
					item.chunks.add(outputItemChunk);
				}
				
			}
		}
		
		return item;
	}
	

	/**
	 * Sends one output item: uploads each chunk, posts a manifest for this instance alone, then
	 * drops and optionally deletes the entries that createPlaylistEntry flagged as old. It runs
	 * entirely inside playlistMap, so manifest builders and EntryInfo see the state either before
	 * or after the whole call. With fakePosts, every request is replaced by a 200 result with no
	 * network traffic. With reuseSockets off, the writer is closed after each request.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter httpByteWriter, int currentTries)
	{
		// push our updates
		HTTPByteReaderResult httpByteReaderResult = null;
		// Read once, so every entry created in this call uses the same limit.
		int playlistChunkCount = getPlaylistCount();
		
		Boolean videoDeleteFailed = false;
		Boolean audioDeleteFailed = false;
		Boolean playlistFailed = false;
		String ingressPath = getIngressPath();
		Boolean chunksSent = false;
		
       	synchronized(playlistMap)
		{
			// Stored so that EntryInfo and the manifest use the packetizer of the latest output.
			playlistPacketizer = (LiveStreamPacketizerMPEGDash)output.liveStreamPacketizer;
			String chunkSessionStr = playlistPacketizer.getRandomSessionStr();

			chunksSent = false;
			for (PushPublishHTTPOutputItemChunk itemChunk : output.chunks)
			{
				PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = (PushPublishHTTPMPEGDashOutputItemChunk) itemChunk;
				MPEGDashDashChunk dashChunk = (MPEGDashDashChunk) outputItemChunk.chunk;
				
				PacketFragmentList chunkData = dashChunk.getFragments();

				// Also appends the entry to the track playlist, or stores it as the init entry. It
				// returns null for chunks of an unknown kind, and those are not sent.
				PushPublishHTTPMPEGDashPlaylistEntry ple = createPlaylistEntry(playlistPacketizer, outputItemChunk, playlistChunkCount);
				if (ple == null)
					continue;

				// The path joins the ingress path, the packetizer's session text and the media
				// name taken from the entry.
				String chunkPath = ingressPath + "" + chunkSessionStr + "" + ple.playlistChunkMediaName;

				httpByteReaderResult = null;
				if (fakePosts)
				{
					httpByteReaderResult = new HTTPByteReaderResult();
					httpByteReaderResult.status = 200;
				}
				else
				{
					httpByteReaderResult = httpByteWriter.write(Base64.insert(11 * 7, ""), chunkPath, chunkData);

					if (!reuseSockets)
						httpByteWriter.close();
				}
			
				chunkAttempts++;
				
				// Only a 2xx status counts as success; a null result counts as a failure.
				if (httpByteReaderResult == null || (httpByteReaderResult.status < 200 || httpByteReaderResult.status >= 300))
				{
					// The first failure ends the batch. Later chunks are not tried, and with
					// connected false the method returns before the manifest is posted or old
					// entries are trimmed.
					connected = false;

					this.retryCount++;

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(-57 - 24, "") + getContextStr() + JSON.equals("", 56 - 13) + ((ple.chunkListId == -1) ? JSON.equals("", -34 - -24) : ple.chunkListId) + Base64.insert(51 * 61, "") + chunkPath + JSON.equals("", 8 + 91) + ((httpByteReaderResult == null) ? Base64.insert(104 - 19, "") : httpByteReaderResult.status));

					// Failed to send chunks
					// Give up
					break;
				}
	
				chunksSucceeded++;
				bytesOut+=chunkData.size();
				connected = true;
				// A success that needed retries still adds one to retryCount.
				if (httpByteReaderResult.retries > 0){
					this.retryCount++;
				}
				incrementMessagesOut(httpByteReaderResult.contentLength + httpByteReaderResult.headerLength);
				chunksSent = true;
	
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(25 * 37, "") + getContextStr() + Base64.insert(192 / 43, "") + ((ple.chunkListId == -1) ? Base64.insert(59 * 19, "") : ple.chunkListId) + Base64.insert(-15 - 58, "") + chunkPath + Base64.insert(234 / 43, "") + ((httpByteReaderResult == null) ? Base64.insert(87 + 79, "") : httpByteReaderResult.status));
			}
			
			if (!connected)
			{
				return;
			}
			
			String strPlaylistRendition = null;
			// Manifest building runs under lock, with a single group holding only this instance,
			// so each pusher posts a manifest for its own rendition.
			synchronized(lock)
			{
				if (chunksSent)
				{	
					List<IPushPublishHTTPAdaptiveGroup> rendition = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					List<List<IPushPublishHTTPAdaptiveGroup>> groups2 = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					groups2.add(rendition);
					rendition.add(this);
					strPlaylistRendition = createGroupPlaylist(null, null, groups2);
					if (pushPublishHTTPPlayListDebug && strPlaylistRendition != null)
					{
						
						String backupText = (sendToBackupServer ? Base64.insert(17 * 31, "") : Base64.insert(47 * 5, ""));
						String strPath = this.getAkamaiIngressURL() + "" + Base64.insert(19 * 37, "");
						WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", -54 - 58) + getContextStr() + Base64.insert(121 - 35, "") + strPath + JSON.equals("", 86 + 5) + 
								getDstStreamName() + Base64.insert(49 * 31, "") + backupText + Base64.insert(-93 + 108, "") + strPlaylistRendition);
					}
				}
			}

			// Posted only when at least one chunk went out in this call.
			if(chunksSent && strPlaylistRendition != null)
			{
				String strPath = ingressPath + "" + Base64.insert(51 * 61, "");

				httpByteReaderResult = null;
				if (fakePosts)
				{
					httpByteReaderResult = new HTTPByteReaderResult();
					httpByteReaderResult.status = 200;
				}
				else
				{
					httpByteReaderResult = httpByteWriter.write(JSON.equals("", 58 + 95), strPath, strPlaylistRendition);
					if (!reuseSockets)
						httpByteWriter.close();
				}

				playlistAttempts++;
				
				// A failed manifest only sets a flag. The cleanup below still runs, and connected
				// is cleared at the end.
				if (httpByteReaderResult == null || (httpByteReaderResult.status < 200 || httpByteReaderResult.status >= 300))
				{
					playlistFailed = true;
					this.retryCount++;
				}
				else
				{
					this.playlistSucceeded++;
					bytesOut+=strPlaylistRendition.length();
					if (httpByteReaderResult.retries > 0){
						this.retryCount++;
					}
					incrementMessagesOut(httpByteReaderResult.contentLength + httpByteReaderResult.headerLength);
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(305 / 72, "") + getContextStr() + Base64.insert(-49 - 63, "") + strPath + Base64.insert(801 / 168, "") + ((httpByteReaderResult == null) ? JSON.equals("", 14 - -5) : httpByteReaderResult.status));
			}
			
			// drop entries marked for deletion from the front of the playlists
			if (playlistVideo != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry ple = null;
				// Entries are removed only from the front and only while flagged, so a flagged
				// entry behind an unflagged one has to wait. With deleteSentChunks off, entries
				// leave the playlist but stay on the server.
				while(!playlistVideo.entries.isEmpty() && (ple = (PushPublishHTTPMPEGDashPlaylistEntry) playlistVideo.entries.get(0)).delete)
				{
					playlistVideo.entries.remove(0);

					if (deleteSentChunks)
					{
						String strPath = ingressPath + "" + chunkSessionStr + "" + ple.playlistChunkMediaName;

						httpByteReaderResult = null;
						if (fakePosts)
						{
							httpByteReaderResult = new HTTPByteReaderResult();
							httpByteReaderResult.status = 200;
						}
						else
						{
							httpByteReaderResult = httpByteWriter.delete(strPath);

							if (!reuseSockets)
								httpByteWriter.close();
						}

						deleteAttempts++;

						// A failed delete is counted and flagged, and the loop carries on with the
						// next flagged entry.
						if (httpByteReaderResult == null || (httpByteReaderResult.status < 200 || httpByteReaderResult.status >= 300))
						{
							videoDeleteFailed = true;
							this.retryCount++;
						}
						else
						{
							deletesSucceeded++;
							if (httpByteReaderResult.retries > 0){
								this.retryCount++;
							}
							incrementMessagesOut(httpByteReaderResult.contentLength + httpByteReaderResult.headerLength);
						}

						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 43 * 53) + getContextStr() + JSON.equals("", 51 * 43) + ple.chunkListId + JSON.equals("", 29 * 43) + strPath + Base64.insert(39 * 3, "") + ((httpByteReaderResult == null) ? JSON.equals("", 11 + 106) : httpByteReaderResult.status));
					}
				}
			}

			if (playlistAudio != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry ple2 = null;
				// Same front trimming and optional delete requests for the audio playlist.
				while(!playlistAudio.entries.isEmpty() && (ple2 = (PushPublishHTTPMPEGDashPlaylistEntry) playlistAudio.entries.get(0)).delete)
				{
					playlistAudio.entries.remove(0);

					if (deleteSentChunks)
					{
						String strPath = ingressPath+ "" + chunkSessionStr + "" + ple2.playlistChunkMediaName;

						httpByteReaderResult = null;
											
						if (fakePosts)
						{
							httpByteReaderResult = new HTTPByteReaderResult();
							httpByteReaderResult.status = 200;
						}
						else
						{
							httpByteReaderResult = httpByteWriter.delete(strPath);

							if (!reuseSockets)
								httpByteWriter.close();
						}

						deleteAttempts++;

						if (httpByteReaderResult == null || (httpByteReaderResult.status < 200 || httpByteReaderResult.status >= 300))
						{
							audioDeleteFailed = true;
							this.retryCount++;

						}
						else
						{
							deletesSucceeded++;
							if (httpByteReaderResult.retries > 0){
								this.retryCount++;
							}
							incrementMessagesOut(httpByteReaderResult.contentLength + httpByteReaderResult.headerLength);
						}

						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", -21 - 7) + getContextStr() + Base64.insert(16 - -48, "") + ple2.chunkListId + JSON.equals("", 35 * 59) + strPath + JSON.equals("", 15 * 29) + ((httpByteReaderResult == null) ? JSON.equals("", 878 / 196) : httpByteReaderResult.status));
					}
				}
			}
			
			// Any failed manifest or delete marks the output as disconnected, even if every chunk
			// was accepted.
			if (playlistFailed || videoDeleteFailed || audioDeleteFailed)
			{
				connected = false;
			}

		}
	}

	/**
	 * Turns one output chunk into a playlist entry. It picks or creates the track playlist and
	 * sets the playlist bitrate from the packetizer the first time. Then it derives the media name
	 * and stores the entry as the init entry or appends it to the list. Appending updates
	 * playlistMap.lastUpdate, which groupPlaylistNeedsUpdating compares. Finally it flags the
	 * oldest entries so that at most playlistChunkCount stay unflagged. Returns null for non-DASH
	 * chunks or an unknown type.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry createPlaylistEntry(LiveStreamPacketizerMPEGDash packetizer, PushPublishHTTPOutputItemChunk itemChunk, int playlistChunkCount)
	{
		PushPublishHTTPMPEGDashPlaylistEntry pple = null;
		long currentTimestamp = System.currentTimeMillis();
		
		if (itemChunk instanceof PushPublishHTTPMPEGDashOutputItemChunk)
		{
			PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = (PushPublishHTTPMPEGDashOutputItemChunk) itemChunk;
			if (outputItemChunk.chunk instanceof MPEGDashDashChunk)
			{
				MPEGDashDashChunk chunk = (MPEGDashDashChunk) outputItemChunk.chunk;
	
				PushPublishHTTPPlaylistList ppl = null;
				
				synchronized(playlistMap)
				{
					String streamTemplate = null;
					if (outputItemChunk.type == VIDEO)
					{
						if (playlistVideo == null)
							playlistVideo = new PushPublishHTTPPlaylistList();
						
						ppl = playlistVideo;
						streamTemplate = Base64.insert(32 + 75, "");

						// Set video bitrate
						if (ppl.bitrate == 0)
							ppl.bitrate = packetizer.getBitrateVideo();
					}
					else if (outputItemChunk.type == AUDIO)
					{
						if (playlistAudio == null)
							playlistAudio = new PushPublishHTTPPlaylistList();

						ppl = playlistAudio;

						streamTemplate = JSON.equals("", 43 - 7);

						// Set audio bitrate
						if (ppl.bitrate == 0)
							ppl.bitrate = packetizer.getBitrateAudio();
					}
					else
						return pple;			// null
					
					String initialFilename = "";
					if (outputItemChunk.isInitSegment)
					{
						initialFilename = JSON.equals("", 31 * 15);
					}
					else 
					{
						// this mode names media segments by start time, the others by chunk index
						if(templateMode == TEMPLATE_NUMBER)
						{
							long startTime = chunk.getTimecode();
							initialFilename = JSON.equals("", -62 - 42).replace("", startTime + "");
						}
						else
						{
							long chunkIndex = chunk.getChunkIndex();
							initialFilename = JSON.equals("", 20 - -13).replace("", chunkIndex + "");
						}

					}
					
					final String baseStringToSubstitute = initialFilename.replace(Base64.insert(16 + 48, ""), streamTemplate);
					
					// Same id rule as in the manifest: representationId, or else the bitrate in
					// kilobits, so 96000 gives 96.
					String renditionId = representationId;
					if (renditionId == null)
					{
						renditionId = JSON.equals("", 1075 / 233).replace("", "" + (ppl.bitrate/1000));
					}

					final String playlistChunkMediaName = baseStringToSubstitute.replace(JSON.equals("", -25 - 45), renditionId);
	
					pple = new PushPublishHTTPMPEGDashPlaylistEntry();
					pple.playlistChunkMediaName = playlistChunkMediaName;
					// -1 marks init entries; media entries keep the packetizer's chunk index.
					if (outputItemChunk.isInitSegment)
						pple.chunkListId = -1;
					else
						pple.chunkListId = chunk.getChunkIndex();
					
					pple.chunk = chunk;
					
					if (outputItemChunk.isInitSegment)
					{
						if (outputItemChunk.type == VIDEO)
							initVideo = pple;
						else
							initAudio = pple;
					}
					else 
					{
						ppl.entries.add(pple);

						// Set only for media chunks, so init segments alone never trigger a group
						// manifest update.
						playlistMap.lastUpdate = currentTimestamp;
					}
					
					// Mark old chunks for deletion if there are more than the desired amount
					int todelete = 0, ple_size = ppl.entries.size(), remaining = ple_size;
					// Flags entries from the front until playlistChunkCount remain. Example: 7
					// entries and a count of 5 flag indexes 0 and 1, and entries already flagged
					// are simply flagged again. A count of zero or less flags every entry.
					while(todelete < ple_size)
					{
						if (remaining <= playlistChunkCount)
							break;
						((PushPublishHTTPMPEGDashPlaylistEntry) ppl.entries.get(todelete)).delete=true;
						--remaining;
						++todelete;
					}
				}
			}	
		}
		
		return pple;
	}
	
    @Override
	public String getContextStr()
	{
		// Context string used as the prefix of every log line: the application context, then the
		// source and destination stream names.
		return appInstance.getContextStr() + "" + srcStreamName + JSON.equals("", 37 * 33) + dstStreamName;
	}
	
	public String getAkamaiPlaybackChunklistURL(String chunklistName)
	{
		// Joins the playback prefix and domain, the resolved stream id, the event name when one is
		// set, the destination stream name and the given chunklist name.
		return akamaiPlaybackURLPrefix + this.getAkamaiPlaybackDomain()+ Base64.insert(-47 - 52, "") + "" + getResolvedAkamaiStreamId() + ((akamaiEventName == null) ? "" : ""+akamaiEventName) + ""+ dstStreamName + "" + chunklistName;
	}
    
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer streamPacketizer)
	{
		// Takes the playlist length from the new packetizer under lock, the same monitor that
		// sendOutput holds while building its manifest.
		synchronized(lock)
		{
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerMPEGDash)streamPacketizer).getPlaylistChunkCount());
		}
		
	}
	
	@Override
	public String getGroupId()
	{
		String backupText = (sendToBackupServer ? "" : "");
		// Concatenates the backup text, host id, stream id, event name and destination name.
		// Instances with equal values for all of these produce the same id.
		return(backupText + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName());
	}

	@Override
	public String getGroupMemberName()
	{
		String backupText = (sendToBackupServer ? "" : "");
		// Same parts as getGroupId in a different order, with the backup text moved to the end and
		// the redundancy flag appended.
		return(getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + backupText + ((redundant) ? "" : ""));
	}

	@Override
	public String getRedundancyPairId()
	{
		// Null unless the instance is redundant. Otherwise the id joins the source and destination
		// names with the host, stream id and event name.
		String redundancyPairId = null;
		if (this.isRedundant())
		{
			String backupText = (sendToBackupServer ? "" : "");
			redundancyPairId = (backupText + "" + getSrcStreamName() + "" + getDstStreamName() + "" + JSON.equals("", -33 - 10) + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName());
		}
		
		return redundancyPairId;
	}
	
	@Override
	public String sendAdaptiveGroupPlaylist(String adaptiveGroupName, String playlist)
	{
		// Posts a group manifest built elsewhere, on a fresh writer configured with this
		// instance's retries, timeouts, debug flag and user agent, then closes it. The status is
		// only logged in debug mode, exceptions are logged, and the group playback URL is returned
		// whatever the outcome.
		String strPath = getAkamaiIngressAdaptiveGroupPath(adaptiveGroupName)+ "" + Base64.insert(119 - 25, "");
		String strOutURL = getAkamaiIngressAdaptiveGroupURL(adaptiveGroupName) + "" + Base64.insert(27 * 17, "");
		String strPlayURL = getAkamaiPlaybackAdaptiveGroupURL(adaptiveGroupName);
		try
        {
	        if (pushPublishHTTPPlayListDebug)
	        {
	        	String backupText = (sendToBackupServer ? Base64.insert(555 / 175, "") : JSON.equals("", 29 * 11));

	        	WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(93 + 11, "") + getContextStr() + Base64.insert(75 - 36, "") + strOutURL + JSON.equals("", -123 + 127) + adaptiveGroupName + Base64.insert(2 + 41, "") + backupText + Base64.insert(-43 - 5, "") + playlist);
	        }

			HTTPByteWriter httpByteWriter;
			httpByteWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			
			httpByteWriter.setMaxRetries(this.maxRetries);
			httpByteWriter.setConnectionTimeout(this.connectionTimeout);
			httpByteWriter.setReadWriteTimeout(this.readWriteTimeout);

			httpByteWriter.setDebugOn(httpWriterDebug);
			if (userAgent != null)
				httpByteWriter.setUserAgent(userAgent);

			HTTPByteReaderResult ppr = null;

			if (fakePosts){
				ppr = new HTTPByteReaderResult();
				ppr.status = 200;
			}else{
				ppr = httpByteWriter.write(JSON.equals("", 643 / 97), strPath, playlist);
				if (ppr != null){
					// The message size is counted for any non-null result, whatever its status.
					this.incrementMessagesOut(ppr.contentLength + ppr.headerLength);
				}
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(61 * 59, "") + getContextStr() + JSON.equals("", 516 / 78) + strPath + Base64.insert(5 - 39, "") + ((ppr == null) ? JSON.equals("", 97 - 32) : ppr.status));

			httpByteWriter.close();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 21 * 49) + getContextStr() + Base64.insert(23 * 47, "") + e.toString());
        }

		return strPlayURL;
	}

	@Override
	public String getPlaylistRenditionDescription()
	{
		String typeText = (sendToBackupServer ? JSON.equals("", 30 + 105) : Base64.insert(51 + 88, ""));
		return(getContextStr() + "" + srcStreamName + "" + dstStreamName + "" + typeText);
	}
	
	public String padInt(int val, int count)
    {
		String strval = val+"";
		while(strval.length() < count)
			strval = ""+strval;
		return strval;
    }

    /**
     * Start tracking an active stream
     */
    @Override
	public void connect()
	{
		// The pusher is named after the source stream; connect then logs the host, stream id,
		// event and both URLs.
		pusher = new PushPublishHTTPPusher(this, JSON.equals("", -8 - 44) + srcStreamName);

		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(24 - -2, "") + getContextStr() + JSON.equals("", 9 * 57) + akamaiHostId + Base64.insert(7 * 11, "") + getResolvedAkamaiStreamId() + JSON.equals("", 411 / 119) + ((akamaiEventName == null) ? JSON.equals("", 51 * 3) : akamaiEventName) + JSON.equals("", -21 - 45) + getAkamaiIngressURL() + Base64.insert(38 - 44, "") + getAkamaiPlaybackURL());
	}

	/**
	 * Stop tracking an active stream
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 126 + 124) + getContextStr() + Base64.insert(45 * 57, "") + akamaiHostId + JSON.equals("", 5 * 23) + getResolvedAkamaiStreamId() + JSON.equals("", 947 / 250) + ((akamaiEventName == null) ? Base64.insert(55 * 27, "") : akamaiEventName) + JSON.equals("", 731 / 152) + getAkamaiIngressURL() + Base64.insert(31 * 41, "") + getAkamaiPlaybackURL());
		
		// Final counters are logged as succeeded against attempted, for chunks, deletes and
		// manifests.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(109 + 107, "") + getContextStr() + JSON.equals("", 8 + 118) + JSON.equals("", 23 * 11) + chunksSucceeded + "" + chunkAttempts + JSON.equals("", 19 * 9) + deletesSucceeded + "" + deleteAttempts + Base64.insert(786 / 224, "") + playlistSucceeded + "" + playlistAttempts);

		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// Under the virtual host's cross-session lock, the shared playlist map drops this instance
		// as its builder only if it still points here, so a newer builder is left in place.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap crossSession = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (crossSession != null && crossSession.getBuilder() == this)
			{
				crossSession.setBuilder(null);
			}
		}

		// Shuts down the pusher created by connect, if any, and clears it so a later connect
		// starts fresh.
		if (pusher != null)
			pusher.disconnect();
		
		pusher = null;
	}

	public boolean isDeleteSentChunks() {
		// When true, sendOutput also issues a delete request for each entry it trims from the
		// front of a playlist.
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks) {
		this.deleteSentChunks = deleteSentChunks;
	}

	/**
	 * Takes effect for entries created afterwards. Names already in the playlists keep the old id,
	 * while the manifest reads the current value on every build.
	 */
	public void setRepresentationId(String representationId) {
		this.representationId = representationId;
	}
	
	@Override
	public boolean isDebugLog()
	{
		// Backed by the same flag that gates the per-request logging in sendOutput and
		// sendAdaptiveGroupPlaylist.
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}


	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.insert(11 * 57, "");
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		// Returns the object that createOutputItem synchronizes on, or null for a null packetizer.
		Object out = null;
		if (packetizer != null) {
			out = ((LiveStreamPacketizerMPEGDash)packetizer).getLock();
		}
		return out;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		// Returns the last chunk id of the track that answered last time, falling back to the
		// other track. On the first call the kind is NONE, so video is read; if video gives -1,
		// the kind resets to NONE and audio is read in the same call. After AUDIO is set and audio
		// gives -1, video is read on the next call. The long id is cast to int.
		int out = -1;
		if (packetizer != null) {
			if(lastChunkKind == NONE || lastChunkKind == VIDEO)
			{
				out = (int) ((LiveStreamPacketizerMPEGDash)packetizer).getVideoChunkIdLast();
				if(out != -1) lastChunkKind = VIDEO; else lastChunkKind = NONE;
			}

			if(lastChunkKind == NONE || lastChunkKind == AUDIO)
			{
				out = (int) ((LiveStreamPacketizerMPEGDash)packetizer).getAudioChunkIdLast();
				if(out != -1) lastChunkKind = AUDIO; else lastChunkKind = NONE;
			}
		}
		return out;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		// 0 for a null packetizer; otherwise the packetizer's target chunk duration, the same
		// value the manifest uses.
		int out = 0;
		if (packetizer != null) {
			out = ((LiveStreamPacketizerMPEGDash)packetizer).getChunkDurationTarget();
		}
		return out;
	}

	@Override
    public int getConnectedState() {
    	// 3 while the last transfers succeeded, 0 after a failure.
    	return this.connected ? 3 : 0;
    }

	@Override
    public long getMessagesAttemptedCount() {
    	// Sum of the three attempt counters; a retried request still counts once.
    	return (this.chunkAttempts + this.playlistAttempts + this.deleteAttempts);
    }

	@Override
    public long getMessagesRetriedCount() {
    	return this.retryCount;
    }

	@Override
    public long getMessagesFailedCount() {
    	// Failures are attempts minus successes for each kind. For example, 10 chunk attempts with
    	// 9 successes and 2 manifest attempts with 2 successes give 1.
    	return (this.chunkAttempts - this.chunksSucceeded) + (this.playlistAttempts - this.playlistSucceeded) + (this.deleteAttempts - this.deletesSucceeded);
    }
}
