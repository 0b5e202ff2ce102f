/*
 * Pushes one live stream's HLS-style output to a remote HTTP ingest point as chunk uploads,
 * per-rendition chunklists and a variant playlist. createOutputItem reads the current Cupertino
 * packetizer for each enabled rendition and builds an output item: the rewritten chunk list text,
 * one parsed playlist entry for each chunk newer than lastChunkId, and the variant playlist when
 * it has changed. sendOutput then POSTs each chunk, records its entry in the shared playlistMap
 * through addEntry, rebuilds and POSTs each rendition chunklist, POSTs the playlist, and prunes
 * entries marked for deletion. playlistMap is guarded by synchronizing on it, and the cached
 * playlist and bitrate peaks by lock. connect must run before getRenditionDescription, which reads
 * the pusher that connect creates.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PushPublishHTTPCupertinoHandler extends PushPublishHTTPBase implements IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoHandler> CLASS = PushPublishHTTPCupertinoHandler.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	/**
	 * Digit width handed to padInt when the directory index is appended to chunk directory names
	 * in sendOutput.
	 */
	public static final int DIRINDEXPADDING = 8;
	
	/**
	 * Created in connect, disconnected and cleared in disconnect; getRenditionDescription asks it
	 * for the last packetizer.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * Bitmask of RENDITION_* flags; bit i enables rendition index i in createOutputItem. The
	 * default enables audio/video only, and load replaces it only when the option it parses yields
	 * a non-zero mask.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	
	/**
	 * Counts successful chunk POSTs in the current directory; when it reaches chunksPerDir,
	 * sendOutput resets it and advances dirIndex, so each directory holds at most chunksPerDir
	 * chunks.
	 */
	private int chunkCountInDir = 0;
	private int dirIndex = 0;
	/**
	 * When true, entries pruned from playlistMap in sendOutput are also removed from the ingest
	 * point with an HTTP DELETE.
	 */
	private boolean deleteSentChunks = false;
	
	// debug counters:
	private int counterPostChunkAttempts = 0;				// number of POST chunk requests attempted
	private int counterPostChunkSuccess = 0;				// number of POST chunk successful responses
	
	private int counterDeleteChunkAttempts = 0;				// number of DELETE chunk requests attempted
	private int counterDeleteChunkSuccess = 0;				// number of DELETE chunk successful responses
	
	private int counterPostChunklistAttempts = 0;			// number of POST chunklist requests attempted
	private int counterPostChunklistSuccess = 0;			// number of POST chunklist successful responses
	
	private int counterPostPlaylistAttempts = 0;			// number of POST playlist requests attempted
	private int counterPostPlaylistSuccess = 0;				// number of POST playlist successful responses
	
	/**
	 * Adds only body sizes, and only after 2xx responses; header bytes go to incrementMessagesOut
	 * but are not counted here.
	 */
	private long bytesSent = 0;								// number of bytes sent
	
	/**
	 * Guards the two bitrate peaks, bitrateSampleCount and lastPlaylistStr, which
	 * createOutputItem, sendOutput, buildStreamInfo and resetNewPacketizer touch.
	 */
	private Object lock = new Object();						// calculated bitrate peak lock
	/**
	 * -1 means not yet captured. createOutputItem fills both peaks from the packetizer once
	 * bitrateSampleCount reaches 3, and they then stay fixed until resetNewPacketizer sets them
	 * back to -1.
	 */
	private long calculatedVideoBitratePeak = -1;
	private long calculatedAudioBitratePeak = -1;
	private int bitrateSampleCount = 0;						// number of bitrate samples for peak
	
	/**
	 * Cleared by a failed chunk POST, or after a round whose chunklist, playlist or delete request
	 * failed; set again by the next successful chunk POST. While it is false, sendOutput sends no
	 * chunklists or playlist and prunes nothing.
	 */
	private boolean connected = true;						// TRUE if connection is not interrupted
	/**
	 * Rises once for each successful message whose result reports retries and once for each failed
	 * message, so it counts both cases.
	 */
	private long messagesRetried = 0;						// number of messages retried
	
	/**
	 * Last variant playlist text handed to an output item. createOutputItem sets playlistStrA only
	 * when the new text differs from this. A failed playlist POST and resetNewPacketizer clear it
	 * so the cached copy cannot hold back a later send.
	 */
	private String lastPlaylistStr = "";

	/**
	 * Each rendition index serves as a bit position in renditions, a slot in chunkLists and
	 * CHUNKLISTNAMES, and a key in playlistMap.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO		= 0;	// index for audio/video data chunk lists
	public static final int RENDITIONINDEX_AUDIOONLY		= 1;	// index for audio data chunk list
	public static final int RENDITIONINDEX_VIDEOONLY		= 2;	// index for video data chunk list
	public static final int RENDITIONINDEX_KEYFRAMEONLY		= 3;	// index for key frame chunk list
	public static final int RENDITIONINDEX_COUNT			= 4;	// number of data renditions

	/**
	 * Flag values are 1 << index, giving 1, 2, 4 and 8; renditionToIndex maps a single flag back
	 * to its index.
	 */
	public static final int RENDITION_AUDIOVIDEO		= 1 << RENDITIONINDEX_AUDIOVIDEO;	// flag to indicate Audio/Video data chunk lists requested
	public static final int RENDITION_AUDIOONLY			= 1 << RENDITIONINDEX_AUDIOONLY;	// flag to indicate if Audio only data chunk lists requested
	public static final int RENDITION_VIDEOONLY			= 1 << RENDITIONINDEX_VIDEOONLY;	// flag to indicate if Video only data chunk lists requested
	public static final int RENDITION_KEYFRAMEONLY		= 1 << RENDITIONINDEX_KEYFRAMEONLY;	// flag to indicate if key frame only chunk lists requested
	
	public static final String CUPERTINO_PLAYLISTENTRY_KEY 			= "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY	= "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP 			= "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE 		= "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM 			= "";
	
	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION	= "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE		= "";

	/**
	 * Ingress URL parts. getIngressURL joins prefix, domain and getIngressPath, and getIngressPath
	 * appends dstStreamName to the path.
	 */
	protected String ingressURLPrefix = JSON.equals("", 14 + 41);
	protected String ingressDomain = Base64.insert(23 + 39, "");
	protected String ingressPath = Base64.insert(35 - -60, "");

	/**
	 * Playback URL parts, used for the chunklist URLs in the variant playlist and in connect and
	 * disconnect logging.
	 */
	protected String playbackURLPrefix = Base64.insert(47 * 37, "");
	protected String playbackDomain = Base64.insert(59 * 27, "");
	protected String playbackPath = JSON.equals("", 5 * 55);

	public static final String PLAYLISTNAME = "";
	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";
	/**
	 * Chunklist file names indexed by rendition index. The same name forms both the ingress upload
	 * URL in sendOutput and the playback URL written into the variant playlist.
	 */
	public static final String[] CHUNKLISTNAMES = { JSON.equals("", 825 / 149), JSON.equals("", 1429 / 208), Base64.insert(-9 - 63, ""), JSON.equals("", 1673 / 241) };

	@Override
	public void init(IApplicationInstance appInstance, String szSrcStreamName, IMediaStream stream, HashMap<String,String> entryMap, HashMap<String, String> props, boolean debug)
	{
		// playlistCrossName combines the application context and source stream name; disconnect
		// uses it to find the shared cross-session playlist map. Both names are assigned before
		// super.init runs.
		playlistCrossName = JSON.equals("", 41 - 21) + appInstance.getContextStr() + "" + szSrcStreamName;
		playlistName = Base64.insert(318 / 52, "");

		httpWriterDebug = true;				// turn on to enable POST/DELETE message debug logging

		super.init(appInstance, szSrcStreamName, stream, entryMap, props, debug);
	
		// An application property can override the default playlist name, and the current name is
		// the fallback when the property is absent.
		playlistName = appInstance.getProperties().getPropertyStr(Base64.insert(21 * 35, ""), playlistName);
	}
	
	@Override
	public void load(HashMap<String, String> params)
	{
		// Base parameters load first; the renditions option is then taken from params through
		// removeMapString.
		super.load(params);
		
		String renditionsStr = PushPublishUtils.removeMapString(params, Base64.insert(63 * 13, ""));
		// Nothing changes when the option is missing, empty or blank, so renditions keeps its
		// current mask.
		if (renditionsStr != null && renditionsStr.length() > 0 && renditionsStr.toLowerCase(Locale.ENGLISH).trim().length() > 0)
		{
			renditionsStr = renditionsStr.toLowerCase(Locale.ENGLISH).trim();
			this.setRenditionsStr(renditionsStr);
			String[] renditionArr = renditionsStr.replace("", "").split("");
			// A local mask that shadows the field; it is written to the field only if at least one
			// flag matched.
			int renditions = 0;
			for (int i=0; i<renditionArr.length; i++)
			{
				// Blank tokens are skipped. One token can match several prefix checks and then
				// adds every matching flag.
				String rendition = renditionArr[i].trim();
				if (rendition.length() <= 0)
					continue;
				
				// Each flag accepts either of two prefixes. No check sets the key-frame flag, so
				// load can enable only the audio/video, audio-only and video-only renditions.
				if (rendition.startsWith(JSON.equals("", 1207 / 192)) || rendition.startsWith(Base64.insert(38 - -21, "")))
				{
					renditions |= RENDITION_AUDIOVIDEO;
				}

				if (rendition.startsWith(Base64.insert(473 / 104, "")) || rendition.startsWith(Base64.insert(-37 - -8, "")))
				{
					renditions |= RENDITION_AUDIOONLY;
				}

				if (rendition.startsWith(JSON.equals("", 17 * 7)) || rendition.startsWith(JSON.equals("", 325 / 49)))
				{
					renditions |= RENDITION_VIDEOONLY;
				}
				
			}
			// A token list that matches nothing yields 0 and leaves the previous mask in place.
			if (renditions > 0)
				this.setRenditions(renditions);
		}
	}
	
	/**
	 * Used to create chunk list and playlist strings that are used to send upstream (to the CDN).
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer originalPacketizer, int lastChunkId)
	{
		// Stays null, and null is returned, when there is no Cupertino streamer context or the
		// packetizer is not a LiveStreamPacketizerCupertino; callers must handle a null item.
		PushPublishHTTPOutputItem output = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer applicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.equals("", 13 + 112), false);
		if (applicationContext != null && originalPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			// One chunk list slot per rendition index. Slots for disabled or skipped renditions
			// stay null, and sendOutput splits only the non-null ones.
			output = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			output.liveStreamPacketizer = originalPacketizer;
	
			LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)originalPacketizer;
			
			// get bitrate peak from the packetizer after a certain amount of chunks have passed:
			synchronized(lock)
			{
				// Counts calls since the last reset. The peaks are read on the third call or
				// later, and again on later calls while the packetizer still reports a negative
				// video peak.
				bitrateSampleCount++;
				if (bitrateSampleCount >= 3 && calculatedVideoBitratePeak < 0)
				{
					calculatedVideoBitratePeak = liveStreamPacketizer.getCalculatedBitratePeak();
					calculatedAudioBitratePeak = liveStreamPacketizer.getCalculatedAudioBitratePeak();
				}
			}

			// Accumulates the variant playlist: a fixed prefix, an optional version line, then a
			// stream info line and a chunklist URL for each enabled rendition.
			StringBuffer strbuf = new StringBuffer();
			strbuf.append(JSON.equals("", -40 - -19));

			// build prefix, ext-x-version, and variant playlist entries:
			
			int nExtXVersion = applicationContext.getExtXVersion();
			// The version line is written only for a positive version; zero or a negative value
			// omits it.
			if (nExtXVersion > 0)
				strbuf.append(JSON.equals("", 35 * 63).replace("", nExtXVersion + "") + "\n");

			for (int i = 0; i < RENDITIONINDEX_COUNT; i++ )
			{
				// Tests bit i of the mask. For renditions = 3, indexes 0 and 1 pass and indexes 2
				// and 3 are skipped.
				if ((renditions & (1 << i)) == (1 << i))
				{
					String currentPlaylistStr = null;
					String extraStr = "";

					// add variant playlist entries:
					String strStreamInfo = buildStreamInfo(1 << i, applicationContext, liveStreamPacketizer);
					// buildStreamInfo returns null while the packetizer playlist is empty. The
					// rendition then gets no variant entry, but its chunks are still gathered.
					if (strbuf != null && strStreamInfo != null)
					{
						strbuf.append(strStreamInfo + "\n");
						strbuf.append(getPlaybackChunklistURL(1 << i) + "\n");
					}
					
					// get chunklist string for current rendition:
					switch (i)
					{
						// Selects the chunk list text for the rendition. The key-frame index
						// reaches default, and its continue skips to the next rendition, so that
						// rendition yields at most a variant entry and no chunks.
						case RENDITIONINDEX_AUDIOVIDEO:
							currentPlaylistStr = liveStreamPacketizer.getPlaylistStr();
							break;
						case RENDITIONINDEX_AUDIOONLY:
							currentPlaylistStr = liveStreamPacketizer.getPlaylistAudioStr();
							extraStr = Base64.insert(75 + 77, "");
							break;
						case RENDITIONINDEX_VIDEOONLY:
							currentPlaylistStr = liveStreamPacketizer.getPlaylistVideoStr();
							extraStr = Base64.insert(1392 / 232, "");
							break;
						default:
							continue;
					}
					// If the packetizer has no chunk list text for this rendition yet, no chunks
					// are gathered for it.
					if (currentPlaylistStr == null)
						continue;

					// do any necessary chunk list string replacements here:
					String sendPlaylistStr =  currentPlaylistStr.replace(JSON.equals("", 55 + 82), "").replace(JSON.equals("", -19 - -43), "");
					sendPlaylistStr = sendPlaylistStr.replace(Base64.insert(74 - 70, ""), "");
					sendPlaylistStr = sendPlaylistStr.replace(Base64.insert(1617 / 251, ""), "");
					sendPlaylistStr = sendPlaylistStr.replace(JSON.equals("", 39 - 35), "");
					sendPlaylistStr = sendPlaylistStr.replace(Base64.insert(55 - 7, ""), "");
			        sendPlaylistStr = sendPlaylistStr.replace(JSON.equals("", 39 - -36), extraStr);
					sendPlaylistStr = sendPlaylistStr.replace(JSON.equals("", 624 / 144), "");
					sendPlaylistStr = sendPlaylistStr.replace(Base64.insert(60 - -14, ""), "");
					sendPlaylistStr = sendPlaylistStr.replace(Base64.insert(96 + 18, ""), "");
			        sendPlaylistStr = sendPlaylistStr.replace(Base64.insert(87 - 55, ""), "");
			        sendPlaylistStr = sendPlaylistStr.replace(Base64.insert(789 / 190, ""), "");
					
					// Stored after the rewrite; sendOutput searches these same lines for each
					// chunk's URI.
					output.chunkLists[i] = sendPlaylistStr;
					
					// calculate the playlist chunk entries that we want to send:
					String[] chunkListLines = sendPlaylistStr.split("\n");

					int nTotalChunkCount = liveStreamPacketizer.getChunkCount();
					int nFirstChunkIndex = liveStreamPacketizer.getFirstChunkId();
					// Sends the smallest of the packetizer playlist length, the configured
					// playlist count and the chunks held. Example: 3, 5 and 10 give 3, and with
					// first id 100 the start is 100 + 10 - 3 = 107, so chunks 107, 108 and 109 are
					// considered.
					int chunkSendCount = Math.min(Math.min(liveStreamPacketizer.getPlaylistChunkCount(), getPlaylistCount()), nTotalChunkCount);

					// build array of chunk entries to send:
					int chunkIndexToSend = nFirstChunkIndex + nTotalChunkCount - chunkSendCount;
					for(int j=0; j<chunkSendCount; j++)
					{
						LiveStreamPacketizerCupertinoChunk chunk = null;
						
						int cupertinoChunkIndex = chunkIndexToSend + j;
						switch (i)
						{
							case RENDITIONINDEX_AUDIOVIDEO:
								chunk = (LiveStreamPacketizerCupertinoChunk)liveStreamPacketizer.getChunkById(cupertinoChunkIndex);
								break;
							case RENDITIONINDEX_AUDIOONLY:
								chunk = (LiveStreamPacketizerCupertinoChunk)liveStreamPacketizer.getChunkAudioById(cupertinoChunkIndex);
								break;
							case RENDITIONINDEX_VIDEOONLY:
								chunk = (LiveStreamPacketizerCupertinoChunk)liveStreamPacketizer.getChunkVideoById(cupertinoChunkIndex);
								break;
							default:
								continue;
						}
						
						if (chunk != null)
						{
							// The packetizer returned a chunk with a different index than
							// requested; the mismatch is logged and the chunk skipped.
							if (cupertinoChunkIndex != chunk.getChunkIndex())
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("", 5 * 53) + getContextStr() + JSON.equals("", 81 - 43) + cupertinoChunkIndex + "" + chunk.getChunkIndex() + "");
								continue;
							}
								
							// Chunks at or below lastChunkId were handled by an earlier output
							// item and are not sent again.
							if (chunk != null && cupertinoChunkIndex > lastChunkId)
							{
								PushPublishHTTPOutputItemChunk pushPublishHTTPOutputItemChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
								String chunkListEntryKey = null;
								String chunkListEntryDiscont = null;
								String chunkListEntryMap = null;
								String chunkListEntryByteRange = null;
								String chunkListEntry = null;
								String chunkListMediaName = null;
								String playlistHeader = "";
								
								// find chunk entry that matches chunk id, capture tag values that apply, and capture entry & mediaName strings:
								boolean bHeader = true;
								double chunkDuration = 0;
								// Playlist sequence number that the matching item line must
								// contain.
								long chunkListSequence = chunk.getChunkIndexForPlaylist();
								for(int k=0; k<chunkListLines.length; k++)
								{
									String line = chunkListLines[k];
									
									// save any tag lines before the segment tag as the playlist header
									// that belongs to the current segment
									if (bHeader)
									{
										if (isSegmentTag(line))
										{
											bHeader = false;
										}
										else
										{
											if (playlistHeader.length() > 0)
												playlistHeader += "\n";											
											playlistHeader += line;
										}
									}

							        // Each tag kind keeps the last matching line seen before the
							        // chunk's item line, so a later tag of the same kind replaces
							        // an earlier one.
							        if (line.startsWith(JSON.equals("", 100 + 32)))
							        	chunkListEntryKey = line;
							        if (line.startsWith(JSON.equals("", 21 * 39)))
							        	chunkListEntryDiscont = line;
							        if (line.startsWith(JSON.equals("", 55 * 55)))
							        	chunkListEntryMap = line;
							        if (line.startsWith(Base64.insert(-19 - 53, "")))
							        	chunkListEntryByteRange = line;
							        
							        // associate chunk entry and valid tags with chunk:
							        if (line.startsWith(JSON.equals("", 55 * 23)) && line.indexOf("" + chunkListSequence + "") >= 0)
							        {
							        	// A match on the first line has no preceding description,
							        	// so both strings stay null and the chunk is logged as an
							        	// error.
							        	if (k > 0)
							        	{
							        		chunkListEntry = chunkListLines[k-1];
								        	chunkListMediaName = chunkListLines[k];
								        	
							        		// The duration is the text after the first marker, cut
							        		// at the second marker when present, and parsed as a
							        		// double. A parse failure leaves chunkDuration at 0.
							        		int infoTimeDurationIdx = chunkListEntry.indexOf("");
								        	if (infoTimeDurationIdx >= 0) {
								        		String infoTimeDurationStr = chunkListEntry.substring(infoTimeDurationIdx + 1);
										        int infoTimeDurationEndIdx = infoTimeDurationStr.indexOf("");
								        		
										        if(infoTimeDurationEndIdx >= 0)
										        	infoTimeDurationStr=infoTimeDurationStr.substring(0, infoTimeDurationEndIdx);
										        
										        try
										        {
										        	chunkDuration = Double.parseDouble(infoTimeDurationStr);
										        }
										        catch(Exception e) {}
								        	}
							        	}

										break;
							        }
							        
							        // A line with this prefix clears all four captured tags, so
							        // only tags seen after the last such line stay attached to the
							        // chunk.
							        if (line.startsWith(Base64.insert(176 / 43, "")))
							        {
							        	chunkListEntryKey = null;
							        	chunkListEntryDiscont = null;
							        	chunkListEntryMap = null;
							        	chunkListEntryByteRange = null;
							        }
								}

								// The entry is copied into the output chunk only when both
								// description and media name were found. Otherwise the error log
								// includes the whole rewritten chunk list and the chunk is
								// dropped.
								if (chunkListEntry != null && chunkListMediaName != null)
								{
									// save the entry, medianame, and matching tag info:
									pushPublishHTTPOutputItemChunk.chunk = chunk;
									pushPublishHTTPOutputItemChunk.renditionIndex = i;
									PushPublishHTTPCupertinoPlaylistEntry entry = (PushPublishHTTPCupertinoPlaylistEntry)pushPublishHTTPOutputItemChunk.playlistEntry;
									entry.playlistChunkDescription = chunkListEntry;
									entry.playlistChunkMediaName = chunkListMediaName;
									entry.playlistDuration = chunkDuration;
									entry.playlistChunkKey = chunkListEntryKey;
									entry.playlistChunkDiscontinuity = chunkListEntryDiscont;
									entry.playlistChunkMap = chunkListEntryMap;
									entry.playlistChunkByteRange = chunkListEntryByteRange;
									entry.playlistHeader = playlistHeader;
									entry.chunkListId = chunkListSequence;

									output.chunks.add(pushPublishHTTPOutputItemChunk);
								}
								else
								{
									WMSLoggerFactory.getLogger(CLASS).error(Base64.insert(39 * 3, "") + getContextStr() + JSON.equals("", 107 + 17) + chunkListSequence + JSON.equals("", 59 * 61) + sendPlaylistStr);
								}
							}
						}
					}
		
					
				}
			}
			
			String playlistStr = strbuf.toString();
			
			synchronized(lock)
			{
				// Unchanged playlist text is not attached, so sendOutput sees no playlist for this
				// item and skips the playlist POST.
				if (!StringUtils.equals(playlistStr, lastPlaylistStr))
				{
					if (pushPublishHTTPPlayListDebug)
					{
						String playlistURL = ingressURLPrefix + getIngressDomain() + getIngressPath()+ "" + playlistName;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 39 - 26)+getContextStr()+Base64.insert(14 + 99, "")+playlistURL+Base64.insert(15 + 81, "")+getDstStreamName()+Base64.insert(63 - 35, "")+playlistStr);
					}
					output.playlistStrA = playlistStr;
					lastPlaylistStr = playlistStr;
				}
			}
		}
		
		return(output);
	}

	/**
	 * Used to transmit chunk list and playlist strings upstream (to the CDN).
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter writer, int chunksPerDir)
	{
		// Chunklist, playlist and delete failures are gathered in these flags and cleared
		// connected only after all three phases have run.
		boolean bPlaylistFailed = false;
		boolean bChunklistFailed = false;
		boolean bDeleteFailed = false;
		
		// split chunk lists into lines:
		String mediaFiles[][] = new String[RENDITIONINDEX_COUNT][];
		for (int i = 0; i < RENDITIONINDEX_COUNT; i++ )
		{
			if (output.chunkLists[i] != null)
				mediaFiles[i] = output.chunkLists[i].split("\n");
		}
	
		String ingressPath = getIngressPath();

		int nMaxPlaylistEntries = this.getPlaylistCount();
		
		// The packetizer's random session string prefixes each directory name, together with the
		// padded directory index.
		String ingestId = ((LiveStreamPacketizerCupertino)output.liveStreamPacketizer).getRandomSessionStr();

		// iterate through list of chunks for this output item, and add each to the playlist:
		for (PushPublishHTTPOutputItemChunk pushPublishHTTPOutputItemChunk:output.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)pushPublishHTTPOutputItemChunk.chunk;
			
			// build URL based on contents of chunk list (one chunklist per rendition):
			PacketFragmentList buff = buildPacketFragments(chunk);
			// Fallback entry built from the chunk's playlist index. It is replaced by the first
			// line of this rendition's chunk list that contains the chunk's URI text.
			String chunkListEntry = JSON.equals("", 30 + 93) + chunk.getChunkIndexForPlaylist() + JSON.equals("", 7 * 7);
			String currentURI = "" + chunk.getChunkIndexForPlaylist() + "";
			for (int j=0; j<mediaFiles[pushPublishHTTPOutputItemChunk.renditionIndex].length; j++)
			{
				String possibleEntry = mediaFiles[pushPublishHTTPOutputItemChunk.renditionIndex][j];
				if (possibleEntry.indexOf(currentURI) >= 0)
				{
					chunkListEntry = possibleEntry;
					break;
				}				
			}
			// compute directory to store the chunk files, build name of chunk list file, and the chunk file itself:
			String dirPath = ingressPath + "" + ingestId + "" + padInt(dirIndex, DIRINDEXPADDING);
			String dirName = ingestId + "" + padInt(dirIndex, DIRINDEXPADDING);
			String chunkURL = dirPath + "" + chunkListEntry;

			// addEntry appends the entry to playlistMap before the POST, so it is listed even if
			// the upload then fails. addEntry returns the entry it was given, so chunkURL becomes
			// ingressPath plus the rewritten media name, which already includes dirName.
			PushPublishHTTPCupertinoPlaylistEntry playlistEntry = addEntry(pushPublishHTTPOutputItemChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)pushPublishHTTPOutputItemChunk.playlistEntry, dirName, nMaxPlaylistEntries);
			if(playlistEntry != null)
			{
				chunkURL = ingressPath + "" + playlistEntry.playlistChunkMediaName;
			}
			
			Object errorHandler = null;
			HTTPByteReaderResult writeResult = null;
			
			// With fakePosts set, no request is made and a 200 result is made up, so counters and
			// state move as on a real success.
			if (fakePosts)
			{
				writeResult = new HTTPByteReaderResult();
				writeResult.status = 200;
			}
			else
			{
				writeResult = writer.write(JSON.equals("", 175 / 39), chunkURL, buff);
				// Without socket reuse, the writer is closed after every request.
				if (!reuseSockets)
					writer.close();
			}
			counterPostChunkAttempts++;
				
			// Only 2xx statuses count as success; a null result or any other status takes the
			// failure branch.
			if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
			{
				counterPostChunkSuccess++;

				int bytesOut = buff.size();
				bytesSent += bytesOut;
				connected = true;
				
				if (writeResult.retries > 0)
					messagesRetried++;

				// Reported size is body bytes plus the response's header length.
				incrementMessagesOut(bytesOut + writeResult.headerLength);
				
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(117 + 95, "") + getContextStr() + Base64.insert(18 - 39, "") + renditionName(pushPublishHTTPOutputItemChunk.renditionIndex) + Base64.insert(18 - 38, "") + chunk.getChunkIndex() + JSON.equals("", 881 / 207) + chunkURL + Base64.insert(47 * 53, "") + ((writeResult == null) ? Base64.insert(102 - 15, "") : Integer.valueOf(writeResult.status)));
				
				// check for end of directory:
				chunkCountInDir++;
				if (chunkCountInDir >= chunksPerDir)
				{
					chunkCountInDir = 0;
					dirIndex++;
				}
			}
			else
			{
				// The first chunk failure sets connected to false and breaks, so the rest of this
				// item's chunks are not sent and the chunklist, playlist and pruning phase is
				// skipped.
				connected = false;
				messagesRetried++;
				
				
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(33 * 55, "") + getContextStr() + JSON.equals("", 415 / 92) + renditionName(pushPublishHTTPOutputItemChunk.renditionIndex) + Base64.insert(1128 / 201, "") + chunk.getChunkIndex() + JSON.equals("", 33 - -58) + chunkURL + Base64.insert(18 - 13, "") + ((writeResult == null) ? JSON.equals("", -25 - 13) : Integer.valueOf(writeResult.status)));

				break;
			}
		}

		if (connected)
		{
			// build chunklists for all code paths that require it:
			for(int i=0; i<RENDITIONINDEX_COUNT; i++)
			{
				// buildChunklist returns null for renditions that have no entry list in
				// playlistMap yet, so only renditions that have received entries are uploaded.
				String chunkList = buildChunklist(i);
				if (chunkList != null)
				{
					String chunkListURL = ingressPath + "" + CHUNKLISTNAMES[i];
					
					Object errorHandler = null;
					HTTPByteReaderResult writeResult = null;
					
					if (fakePosts)
					{
						writeResult = new HTTPByteReaderResult();
						writeResult.status = 200;
					}
					else
					{
						writeResult = writer.write(JSON.equals("", 287 / 50), chunkListURL, chunkList);
						if (!reuseSockets)
							writer.close();
					}
					counterPostChunklistAttempts++;

					if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
					{
						counterPostChunklistSuccess++;
						
						int bytesOut = chunkList.length();
						bytesSent += bytesOut;

						if (writeResult.retries > 0)
							messagesRetried++;

						incrementMessagesOut(bytesOut + writeResult.headerLength);
					}
					else
					{
						// A chunklist failure does not stop the loop; the remaining renditions and
						// the playlist are still tried.
						bChunklistFailed = true;
						messagesRetried++;
					}
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(66 + 5, "") + getContextStr() + Base64.insert(57 * 59, "") + renditionName(i) + Base64.insert(45 * 37, "") + chunkListURL + Base64.insert(51 + 67, "") + ((writeResult == null) ? JSON.equals("", 71 - 8) : Integer.valueOf(writeResult.status)));
				}
			}
			
			// send playlist:
			if (output.playlistStrA != null)
			{
				String playlistURL = ingressPath + "" + playlistName;
				
				Object errorHandler = null;
				HTTPByteReaderResult writeResult = null; 

				if (fakePosts)
				{
					writeResult = new HTTPByteReaderResult();
					writeResult.status = 200;
				}
				else
				{
					writeResult = writer.write(Base64.insert(46 + 102, ""), playlistURL, output.playlistStrA);
					if (!reuseSockets)
						writer.close();
				}
				counterPostPlaylistAttempts++;

				if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
				{
					counterPostPlaylistSuccess++;

					int bytesOut = output.playlistStrA.length();
					bytesSent += bytesOut;

					if (writeResult.retries > 0)
						messagesRetried++;

					incrementMessagesOut(bytesOut + writeResult.headerLength);
				}
				else
				{
					bPlaylistFailed = true;
					messagesRetried++;

					// make sure we resend playlist next time:
					synchronized(lock)
					{
						// Clearing the cache means the next playlist built will not be held back
						// as unchanged.
						lastPlaylistStr = "";
					}
				}
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 580 / 147) + getContextStr() + JSON.equals("", 55 + 74) + playlistURL + Base64.insert(74 + 104, "") + ((writeResult == null) ? JSON.equals("", 41 * 49) : Integer.valueOf(writeResult.status)));
			}
			
			// remove chunks from dstMap that are marked for deletion:
			synchronized(playlistMap)
			{
				HTTPByteReaderResult writeResult = null;
				for(int i=0; i<RENDITIONINDEX_COUNT; i++)
				{
					Integer key = new Integer(i);
					PushPublishHTTPPlaylistList entries = playlistMap.map.get(key);
					if (entries != null)
					{
						for(;;)
						{
							PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(0);
							if (playlistEntry.delete)
							{
								entries.entries.remove(0);
								
								if (deleteSentChunks)
								{
									// The media name already holds the directory prefix set by
									// addEntry, so this addresses the uploaded chunk file.
									String deleteURL = ingressPath + "" + playlistEntry.playlistChunkMediaName;
									
									Object errorHandler = null;
									
									if (fakePosts)
									{
										writeResult = new HTTPByteReaderResult();
										writeResult.status = 200;
									}
									else
									{
										writeResult = writer.delete(deleteURL);
										if (!reuseSockets)
											writer.close();
									}
									counterDeleteChunkAttempts++;
									if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
									{
										counterDeleteChunkSuccess++;
										
										if (writeResult.retries > 0)
												messagesRetried++;

										incrementMessagesOut(writeResult.contentLength+writeResult.headerLength);
									}
									else
									{
										bDeleteFailed = true;
										messagesRetried++;
									}
									
									if (pushPublishStreamDebug)
										WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 237 / 37) + getContextStr() + Base64.insert(-38 - -6, "") + renditionName(i) + Base64.insert(18 + 11, "") + deleteURL + JSON.equals("", 59 * 45) + ((writeResult == null) ? JSON.equals("", 48 + 57) : Integer.valueOf(writeResult.status)));
								}
							}
							else
							{
								break;
							}
						}
					}
				}
			}
			
			// connected stays true only if every chunklist, playlist and delete request in this
			// round succeeded.
			if (bChunklistFailed || bPlaylistFailed || bDeleteFailed)
				connected = false;
		}
	}

	/**
	 * Wraps each block's buffer, offset and length in a PacketFragment, in block order; blocks
	 * with zero or negative length are skipped. The list's size is the byte count that sendOutput
	 * records.
	 */
	private final PacketFragmentList buildPacketFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
    	List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
    	
    	PushPublishHTTPPlaylistList playlistList = null;
    	
    	PacketFragmentList packetFragments = new PacketFragmentList();
	
		// build array of packet fragments
		for(LiveStreamingCupertinoBlock block:blockList)
		{
			if(block.getLen() <= 0)
				continue;

	    	PacketFragment fragment = new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen());
	    	
	    	packetFragments.addPacketFragment(fragment);
		}
		
		return(packetFragments);
	}

	/**
	 * Build chunklist string from the playlist entries of the given rendition.
	 */
	private final String buildChunklist(int index)
	{
		// Returns null when playlistMap has no list for this rendition; otherwise the text is
		// assembled while holding playlistMap's monitor.
		String chunkListStrA = null;
		
		Integer key = new Integer(index);
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(key);
			if (playlistList == null)
				return null;
	
			chunkListStrA = "";
				
			int count = 0;
			for (PushPublishHTTPCupertinoPlaylistEntry entry:(List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlistList.entries)
			{
				if (entry.delete)
					continue;
	
				// The header comes from the first entry not marked for deletion, which is the
				// entry addEntry rewrote with the current target duration and sequence values.
				if(chunkListStrA.length() <= 0)
				{
					chunkListStrA += entry.playlistHeader + "\n";
			}
	
	       		double chunkDuration = 0;
	        	String chunkDescriptionStrA = null;
	        	String chunkDataFileNameStrA = null;
	        	String chunkDiscontinuityStrA = null;
	        	String chunkDataKeyStrA = null;
	        	String chunkDataMapStrA = null;
	        	String chunkDataByteRangeStrA = null;
	        	
	        	// per-chunk tags:
	            if ( count > 0 && (entry.playlistChunkDiscontinuity != null) )
	            	chunkListStrA += entry.playlistChunkDiscontinuity + "\n";
	      	if (entry.playlistChunkKey != null)
	      		chunkListStrA += entry.playlistChunkKey + "\n";
	      	if (entry.playlistChunkMap != null)
	      		chunkListStrA += entry.playlistChunkMap + "\n";
	      	if (entry.playlistChunkByteRange != null)
	      		chunkListStrA += entry.playlistChunkByteRange + "\n";
	      	
	      	// chunk media name:
	      	if (entry.playlistChunkDescription != null)
	      		chunkListStrA += entry.playlistChunkDescription + "\n";
	      	if (entry.playlistChunkMediaName != null)
	      		chunkListStrA += entry.playlistChunkMediaName + "\n";					
				
				count++;
			}
		}
		
		return(chunkListStrA);
	}
	
	/*
	 * Resets entry: puts in a random directory string, puts in new chunklist id, and updates chunk counter.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addEntry(int index, PushPublishHTTPCupertinoPlaylistEntry entryNew, String dirName, int playlistCount)
	{
		PushPublishHTTPCupertinoPlaylistEntry entryToSend = null;
		
		long now = System.currentTimeMillis();
		
		Integer key = new Integer(index);
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList entries = playlistMap.map.get(key);
			// The first entry for a rendition creates its list, and from then on buildChunklist
			// returns text for that rendition.
			if (entries == null)
			{
				entries = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(key, entries);
			}
			
			// add the entry to the list for this key:
			entries.entries.add(entryNew);
			playlistMap.lastUpdate = now;
			
			if (pushPublishStreamDebug && entryNew.chunkListId != entries.nextChunkId)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 38 - 16) + getContextStr() + JSON.equals("", 228 / 35) + entryNew.chunkListId + "" + entries.nextChunkId);

		 	// update name with new sequence id:
		 	entryNew.playlistChunkMediaName = dirName + "" +  entryNew.playlistChunkMediaName.replace("" + entryNew.chunkListId + "", "" + entries.nextChunkId + "");

		 	// make sure mediaSequnceCode is correct:
			entryNew.chunkListId = entries.nextChunkId;
			entries.nextChunkId++;
			
			// A pending discontinuity mark on the list is consumed by exactly one new entry, which
			// gets a discontinuity line.
			if(entries.markEntryAsDiscontinuity)
			{
				entries.markEntryAsDiscontinuity = false;
				entryNew.playlistChunkDiscontinuity = Base64.insert(225 / 53, "");
			}

			entryToSend = entryNew;
			
			// Marks the oldest entries until at most playlistCount remain unmarked. Example: with
			// 6 entries and a count of 4, indexes 0 and 1 are marked. Entries marked earlier but
			// not yet pruned still use up part of this count.
			int listSize = entries.entries.size();
			int count = listSize;
			for(int i=0; i<listSize; i++)
			{
				if (count <= playlistCount)
					break;
				
				PushPublishHTTPCupertinoPlaylistEntry entryTemp = (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(i);
				entryTemp.delete = true;
				
				// if item being deleted has a key value, make sure the next item contains it:
				if (entryTemp.playlistChunkKey != null)
				{
					// A key line on a dropped entry moves to the next entry if that entry has
					// none, so the first remaining entry still carries a key.
					PushPublishHTTPCupertinoPlaylistEntry nextEntry = (i+1 < listSize) ? (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(i+1) : null;
					if (nextEntry != null && nextEntry.playlistChunkKey == null)
						nextEntry.playlistChunkKey = entryTemp.playlistChunkKey;
				}
		
				count--;
			}
			
			// update sequence and target duration headers:
			double maxChunkDuration = 0;
			PushPublishHTTPCupertinoPlaylistEntry headerEntry = null;
			
			for (PushPublishHTTPCupertinoPlaylistEntry entryTemp:(List<PushPublishHTTPCupertinoPlaylistEntry>)(List)entries.entries)
			{
				if (entryTemp.delete)
					continue;
				
				// Durations are rounded up before taking the maximum. Example: 5.2, 6.0 and 4.9
				// give 6, 6 and 5, so the target duration is 6.
				double playlistDuration = Math.ceil(entryTemp.playlistDuration);
				if (playlistDuration > maxChunkDuration)
					maxChunkDuration = playlistDuration;
				
				if (headerEntry == null)
					headerEntry = entryTemp;
			}
			
			String[] playlistHeaders = headerEntry.playlistHeader.split("\n");
			String playlistHeaderStr = "";
			for (int j=0; j<playlistHeaders.length; j++)
			{
				String header = playlistHeaders[j];
				
				// One header prefix is rewritten with the integer target duration, and another
				// with the chunkListId of the first live entry, so the sequence header matches the
				// first chunk the chunklist lists.
				if (header.startsWith(JSON.equals("", 46 + 76)))
				{
					header =  JSON.equals("", 1357 / 213) + (int)maxChunkDuration;
				}
				
				if (header.startsWith(Base64.insert(-33 - -63, "")))
				{
					header = JSON.equals("", 22 + 99) + headerEntry.chunkListId ;
				}
				
				if (playlistHeaderStr.length() > 0)
					playlistHeaderStr += "\n";
				
				playlistHeaderStr += header;
			}
			
			headerEntry.playlistHeader = playlistHeaderStr;
		}

		return(entryToSend);
	}
	
	/**
	 * Returns true when the line starts with any of six fixed prefixes; createOutputItem stops
	 * collecting header lines at the first such line.
	 */
	private final boolean isSegmentTag(String line)
	{
		if (line.startsWith(JSON.equals("", 46 + 52)))
			return true;
			
		if (line.startsWith(Base64.insert(-31 - -55, "")))
			return true;
		
		if (line.startsWith(Base64.insert(93 + 62, "")))
			return true;

		if (line.startsWith(JSON.equals("", -37 - -15)))
			return true;

		if (line.startsWith(JSON.equals("", 46 - -23)))
			return true;

		if (line.startsWith(Base64.insert(670 / 105, "")))
			return true;
				
		return false;
	}
	
	@Override
	public String getContextStr()
	{
		// Logging context: the application context followed by the source and destination stream
		// names.
		return(appInstance.getContextStr() + "" + srcStreamName + JSON.equals("", 291 / 54) + dstStreamName);
	}
	
	@Override
	public String getIngressDomain()
	{
		return(ingressDomain);
	}
	
	@Override
	public String getIngressPath() {
		// Appends the destination stream name to the configured base path. Every chunk, chunklist
		// and delete URL starts with this.
		return(ingressPath+""+dstStreamName);
	}
	
	public String getPlaybackDomain()
	{
		return(playbackDomain);
	}
	
	public String getPlaybackPath() {
		return(playbackPath+""+dstStreamName);
	}
	
	public String getIngressURL()
	{
		return(ingressURLPrefix + getIngressDomain() + getIngressPath());
	}
	
	public String getPlaybackURL()
	{
		return(playbackURLPrefix + getPlaybackDomain() + getPlaybackPath() +""+playlistName);
	}
	
	/**
	 * Maps a single RENDITION_* flag to its index; any other value, including a combined mask,
	 * gives -1. createOutputItem passes only single flags of the form 1 << i.
	 */
	private final int renditionToIndex(int renditionMask)
	{
		int index = -1;
		
		switch(renditionMask)
		{
			case RENDITION_AUDIOVIDEO:
				index = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				index = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				index = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				index = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}

		return(index);
	}

	public String getPlaybackChunklistURL(int bit)
	{
		// Returns null for zero or negative input.
		if (bit > 0)
		{
			int index = renditionToIndex(bit);
			return(playbackURLPrefix + getPlaybackDomain() + getPlaybackPath() + ""+CHUNKLISTNAMES[index]);
		}
		
		return(null);
	}

	/**
	 * Resets the cached playlist and bitrate peak state for a new packetizer.
	 * 
	 * @param liveStreamPacketizer
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Called for a new packetizer: clears the cached playlist and bitrate peaks so sampling
		// starts over, and takes the playlist length from the new packetizer.
		synchronized(lock)
		{
			lastPlaylistStr = "";
			calculatedVideoBitratePeak = -1;
			calculatedAudioBitratePeak = -1;
			bitrateSampleCount = 0;

			setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistChunkCount());
		}
	}
	
	/**
	 * Used to add stream info metadata to the playlist.
	 * 
	 * @param renditionTypeBitmask	type bitmask
	 */
	public String getRenditionDescription(int renditionTypeBitmask)
	{
		// Returns null for a zero mask, when the pusher has no last packetizer, or when the
		// Cupertino streamer context is missing.
		if (renditionTypeBitmask != 0)
		{
			LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
			if (liveStreamPacketizer != null)
			{
				HTTPStreamerApplicationContextCupertinoStreamer applicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.equals("", 23 - 18), false);
				if (applicationContext != null)
				{
					return(buildStreamInfo(renditionTypeBitmask, applicationContext, liveStreamPacketizer));
				}
			}
		}

		return(null);
	}
	
	/**
	 * Builds the stream info entry for a rendition (RENDITION_XXX flag). Returns null while the
	 * packetizer playlist is empty.
	 */
	private final String buildStreamInfo(int rendition, HTTPStreamerApplicationContextCupertinoStreamer applicationContext, LiveStreamPacketizerCupertino liveStreamPacketizer)
	{
		String resolution = null;
		String codecs = null;
		String extra = "";

		// An empty packetizer playlist means no stream info yet, and createOutputItem then omits
		// that rendition's variant entry.
		boolean bPlaylistReady = !liveStreamPacketizer.isEmptyPlaylist();
		
		if (!bPlaylistReady)
			return(null);
		
		int codecStringFormatId = applicationContext.getCodecStringFormatId();
		int videoBitrate = applicationContext.getDefaultVideoBitrate();
		int audioBitrate = applicationContext.getDefaultAudioBitrate();
		int playlistProgramId = applicationContext.getPlaylistProgramId();
		
		String bps = null;
		
		// build stream info metadata:
		switch (rendition)
		{
			case RENDITION_AUDIOVIDEO:
				resolution = liveStreamPacketizer.getResolutionStr();
				codecs = liveStreamPacketizer.getCodecsStr(codecStringFormatId);
				
				long bitrate = -1;
				// Bitrate falls back in steps: the cached peak, then the packetizer's current
				// peak, then the configured default. Example: cached -1, packetizer 0 and default
				// 800000 give 800000.
				synchronized(lock)		// can be invoked by many threads - make sure it's synchronized: 
				{
					bitrate = calculatedVideoBitratePeak;
				}
				if (bitrate <= 0)
					bitrate = liveStreamPacketizer.getCalculatedBitratePeak();
				if (bitrate <= 0)
					bitrate = videoBitrate;
				bps = bitrate + "";
				break;
			
			case RENDITION_AUDIOONLY:
				codecs = liveStreamPacketizer.getCodecsAudioStr(codecStringFormatId);
				
				bitrate = -1;
				synchronized(lock)
				{
					bitrate = calculatedAudioBitratePeak;
				}
				if (bitrate <= 0)
					bitrate = liveStreamPacketizer.getCalculatedAudioBitratePeak();
				if (bitrate <= 0)
					bitrate = audioBitrate;
				bps = bitrate + "";
				break;
			
			// The video-only case sets no codecs, resolution or bitrate, so only the fixed parts
			// and the optional program id are filled in.
			case RENDITION_VIDEOONLY:
				break;
		}
	        
	        String strCodecs = "";
	        if (codecs != null)
	        	strCodecs = JSON.equals("", 172 / 39) + codecs + "";
	        
	        String strRes = "";
	        if (resolution != null)
	        	strRes = Base64.insert(978 / 192, "") + resolution;
	        
	        String strProgramId = "";
	        // The program id is added only when it is zero or more; a negative id leaves it out.
	        if (playlistProgramId >= 0)
                strProgramId = Base64.insert(753 / 180, "") + playlistProgramId + "";
	        
	        return(JSON.equals("", 254 / 46) + strProgramId + JSON.equals("", 49 * 41) + bps + strCodecs + strRes + extra);
	}
	
	public String padInt(int n, int numDigits)
	{
		// Decimal text of n, used for directory names together with DIRINDEXPADDING.
		String x = n + "";
		String pad = "";
		
		while(x.length() < numDigits && pad.length() > 0)
			x = pad + x;
		
		return(x);
	}

	@Override
	public void connect()
	{
		// Creates the pusher named after the source stream and logs the ingress and playback URLs.
		pusher = new PushPublishHTTPPusher(this, JSON.equals("", -4 - 61) + srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(55 * 23, "") + getContextStr() + Base64.insert(-40 - 63, "") + getIngressURL() + JSON.equals("", 1195 / 242) + getPlaybackURL());
	}
	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(8 - 50, "") + getContextStr() + Base64.insert(258 / 62, "") + getIngressURL() + Base64.insert(41 * 15, "") + getPlaybackURL());
		// Logs success and attempt counts for chunk POSTs, chunk DELETEs, chunklist POSTs and
		// playlist POSTs.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(43 * 33, "") + getContextStr() + Base64.insert(73 + 40, "") + Base64.insert(29 + 81, "") + counterPostChunkSuccess + "" + counterPostChunkAttempts + Base64.insert(209 / 37, "")+counterDeleteChunkSuccess +""+counterDeleteChunkAttempts + Base64.insert(113 - 112, "") +counterPostChunklistSuccess + "" + counterPostChunklistAttempts + Base64.insert(57 * 29, "")+counterPostPlaylistSuccess + "" + counterPostPlaylistAttempts);
				
		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		// The shared playlist map is looked up under the cross-session lock. Its builder is
		// cleared only if it is this instance, so another handler's registration is left in place.
		synchronized(context.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap)context.getCrossSession(playlistCrossName);
			if (playlistMap != null)
			{
				if (playlistMap.getBuilder() == this)		// only delete the builder if this instance created it:
					playlistMap.setBuilder(null);
			}
		}

		// The pusher is disconnected and dropped, so getRenditionDescription cannot be used until
		// connect runs again.
		if (pusher != null)
			pusher.disconnect();
		
		pusher = null;
	}
	
	/**
	 * Used for debugging only.
	 * 
	 * @param renditionIndex
	 * @return
	 */
	private final String renditionName(int renditionIndex)
	{
		String strRet = Base64.insert(53 - 7, "");
		switch (renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				strRet = JSON.equals("", 21 * 41);
				break;
			case RENDITIONINDEX_AUDIOONLY:
				strRet = JSON.equals("", 729 / 208);
				break;
			case RENDITIONINDEX_VIDEOONLY:
				strRet = Base64.insert(26 + 8, "");
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				strRet = JSON.equals("", 12 - -30);
				break;
		}
		return strRet;
	}

	public int getRenditions() {
		return renditions;
	}

	public void setRenditions(int renditions) {
		this.renditions = renditions;
	}

	public boolean isDeleteSentChunks() {
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks) {
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		return(pushPublishStreamDebug);
	}
	
	@Override
	public void setDebugLog(boolean debug)
	{
		this.pushPublishStreamDebug = debug;
	}

	public String getRenditionsStr() 
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr) 
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts() 
	{
		return counterPostChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess() 
	{
		return counterPostChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts() 
	{
		return counterDeleteChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess() 
	{
		return counterDeleteChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts() 
	{
		return counterPostChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess() 
	{
		return counterPostChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts() 
	{
		return counterPostPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess() 
	{
		return counterPostPlaylistSuccess;
	}

	public long getBytesSent() 
	{
		return bytesSent;
	}
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return(Base64.insert(9 * 31, ""));
	}
	
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		Object lock = null;
		
		// A null packetizer gives a null lock; any other packetizer is cast to the Cupertino type.
		if (packetizer != null)
			lock = ((LiveStreamPacketizerCupertino)packetizer).getLock();
		
		return(lock);
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int lastChunkIndex = 0;
		
		// A null packetizer gives 0.
		if (packetizer != null)
			lastChunkIndex = ((LiveStreamPacketizerCupertino)packetizer).getLastChunkId();
		
		return(lastChunkIndex);
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		int chunkDurationTarget = 0;
		
		if (packetizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerCupertino)packetizer).getChunkDurationTarget();
		
		return(chunkDurationTarget);
	}
	
	@Override
	public int getConnectedState()
	{
		// Connected maps to state 3 and disconnected to 0.
		return(connected ? 3 : 0);
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Sum of the four attempt counters, each rising once per request made or faked.
		return(counterPostChunkAttempts + counterPostChunklistAttempts + counterPostPlaylistAttempts + counterDeleteChunkAttempts);
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return(messagesRetried);
	}
	
	@Override
	public long getMessagesFailedCount()
	{
		// Failures are attempts minus successes for each of the four request kinds.
		return((counterPostChunkAttempts - counterPostChunkSuccess) + (counterPostChunklistAttempts - counterPostChunklistSuccess) + (counterPostPlaylistAttempts - counterPostPlaylistSuccess) + (counterDeleteChunkAttempts - counterDeleteChunkSuccess));
	}

	@Override
	public void resetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(496 / 73, "") + getContextStr() + Base64.insert(786 / 211, "") + getIngressURL() + JSON.equals("", -49 - -11) + getPlaybackURL());
	}
	
	
	@Override
	public int getIngressPort()
	{
		// Fixed at port 80 whatever the URL prefix holds.
		return 80;
	}
}
