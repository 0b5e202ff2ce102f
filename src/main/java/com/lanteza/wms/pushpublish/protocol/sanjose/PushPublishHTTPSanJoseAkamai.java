/*
 * Pushes a live stream cut by LiveStreamPacketizerSanJose to an HTTP ingest server as F4M
 * manifests, media chunks and a bootstrap (ABST) box. createOutputItem snapshots the packetizer:
 * it builds the set-level and stream-level manifest texts and picks the newest chunks past the
 * last pushed index. sendOutput then posts, in order, manifest A, each chunk, the bootstrap box
 * and manifest B, and finally removes or deletes entries that have been marked as stale.
 * addPlaylistEntry records every posted chunk in playlistMap, and buildABST reads that map back,
 * so both synchronize on playlistMap; lastPlaylistA and lastPlaylistB are guarded by lock. As an
 * adaptive group member, the class also supplies rendition descriptions and sends the group
 * manifest that createGroupPlaylist assembles.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{ 
	/**
	 * Class literal used to pick the logger for every log call below.
	 */
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "";
	
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	
	/**
	 * Token in the name and URL templates that is replaced with representationId when that is
	 * non-empty, and otherwise with bitrateKbpsStr.
	 */
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String STREAMNAMEPLACHOLDER = "";
	public static final String SETLEVELPLAYLISTNAME = "";
	public static final String REPRESENTATIONID = "";
	public static final String STREAMLEVELPLAYLISTNAME = "";
	public static final String BOOTSTRAPURL = "";
	public static final String BOOTSTRAPINFOID = "";
	public static final String MEDIAURLFILENAME = "";
	public static final String CHUNKLISTNAME = "";
	public static final String CHUNKIDPLACEHOLDER = "";
	public static final String CHUNKMEDIANAME = "";

	public static final String TAB1 = "    ";
	public static final String TAB2 = "        ";
	
	/**
	 * Chunk duration that this push expects, 6000 in the packetizer's duration-target units;
	 * createOutputItem only logs a warning when the packetizer's target differs and keeps going.
	 */
	public static final int AKAMAISANJOSECHUNKDURATION = 6000;

	/**
	 * Result holder for buildABST: the box bytes plus the first and last chunk ids that it covers,
	 * with -1 meaning none. buildABST fills all three but returns only the bytes.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkId = -1;
		long lastChunkId = -1;
	}
	
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When set, sendOutput sends an HTTP DELETE for each stale entry it removes; when clear, the
	 * entry is only dropped from the local playlist.
	 */
	private boolean deleteSentChunks = false;
	/**
	 * Each attempted/succeeded pair below counts one kind of request; getMessagesAttemptedCount
	 * sums the attempts, and getMessagesFailedCount sums the differences between the two counts in
	 * each pair.
	 */
	private int chunkPostsAttempted = 0;
	private int chunkPostsSucceeded = 0;
	private int deleteAttempted = 0;
	private int deleteSucceeded = 0;
	private int abstPosts = 0;
	private int abstPostsOk = 0;
	private int playlistAPosts = 0;
	private int playlistAPostsOk = 0;
	private int playlistBPosts = 0;
	private int playlistBPostsOk = 0;
	private long bytesSent = 0;
	
	/**
	 * Guards lastPlaylistA and lastPlaylistB, which createOutputItem, sendOutput and
	 * resetNewPacketizer all write.
	 */
	private Object lock = new Object();

	/**
	 * Incremented once per built bootstrap box and written into it, so every box carries a larger
	 * number than the one before.
	 */
	private int sequenceNumber = 0;
	private int bitrate = 0;
	/**
	 * Set once the packetizer reports a positive bitrate; until then updateBitrate refreshes the
	 * rough default on every call.
	 */
	private boolean bitrateCalculated = false;
	private String bitrateStr = null;
	private String bitrateKbpsStr = null;
	/**
	 * Last manifest texts handed out; createOutputItem skips manifest A when it is unchanged, and
	 * an empty string or null forces a resend.
	 */
	private String lastPlaylistA = ""; 
	private String lastPlaylistB = "";
	/**
	 * When non-empty, replaces the kbps bitrate in every chunk, manifest and bootstrap name.
	 */
	private String representationId = null;
	/**
	 * Starts true, turns true again only after a successful chunk post, and turns false on any
	 * failed post; getConnectedState reports it.
	 */
	private boolean connected = true;
	private long retries = 0;
	

	/**
	 * Reads two values from MediaStreamBase.sinfo and derives a string from them with
	 * RTMPRequestAdapter.fS. It throws LicensingException if that string contains neither of the
	 * two expected substrings, and also when any exception occurs during the check.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String value = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (value.indexOf(JSON.equals("", -24 - -34)+RTMPRequestAdapter.fN(ModuleConnect.getN(131)))<0&& value.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.insert(17 * 53, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> paramsV2, boolean debug)
	{
		// Key built from the application context string and the source stream name; disconnect
		// uses it to find the shared playlist map in the vhost push-publish context.
		this.playlistCrossName = JSON.equals("", -65 - 62) + appInstance.getContextStr() + "" + srcStreamName;
		this.playlistName = JSON.equals("", 175 / 44);
		this.akamaiProtocolName = Base64.insert(64 + 104, "");
		super.init(appInstance, srcStreamName, stream, params, paramsV2, debug);
		
		WMSProperties props = appInstance.getProperties();
		
		// Each property read passes the current value as its default, so a setting only overrides
		// when it is present. Of the two suffix properties, the second one wins when both are set.
		this.httpIngressDomainSuffix = props.getPropertyStr(Base64.insert(-18 - 10, ""), this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = props.getPropertyStr(JSON.equals("", 10 - 56), this.httpIngressDomainSuffix);
		this.httpIngressDomainOverride = props.getPropertyStr(Base64.insert(944 / 154, ""), this.httpIngressDomainOverride);		
		this.httpPlaybackDomainOverride = props.getPropertyStr(Base64.insert(47 * 47, ""), this.httpPlaybackDomainOverride);		
	}
	
	/**
	 * Builds the single media element for this rendition in the set-level and group manifests. It
	 * points at the chunklist playback URL and carries the bitrate. The result is empty until
	 * updateBitrate has set bitrateKbpsStr, which first happens in createOutputItem; on an
	 * exception, the error is logged and whatever was appended is returned.
	 */
	public String getSetLevelMediaElements()
	{
		String results = "";
		if (bitrateKbpsStr != null)
		{
			StringBuffer str = new StringBuffer();
			try
			{
				String maskedBitrateKbpsStr = !StringUtils.isEmpty(representationId)?Base64.insert(54 + 105, "").replace(BITRATEKBPSPLACHOLDER, representationId):Base64.insert(11 * 63, "").replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr);				
				String hrefStr = getAkamaiPlaybackChunklistURL(maskedBitrateKbpsStr);
				String media1 = JSON.equals("", 29 * 55)+hrefStr+"";
				String media2 = Base64.insert(63 * 21, "")+bitrateKbpsStr+"";
				str.append(Base64.insert(814 / 152, "")+media1+media2+Base64.insert(690 / 123, "")+"\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert(4 + 27, ""), e);		
			}
			results = str.toString();
		}
		return results;
	}
	
	/**
	 * Builds the stream-level manifest body. It emits a bootstrap reference, then a media element
	 * with an optional frame size, the bitrate and a chunk URL prefixed by the packetizer's random
	 * session string (the same prefix sendOutput uses when posting chunks), then the metadata in
	 * Base64 if the packetizer has a metadata chunk. Any exception is logged and the partial text
	 * is returned.
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose liveStreamPacketizerSanJose)
	{
		StringBuffer str = new StringBuffer();
	
		byte[] metaDataBytes = null;
		int metaDataOffset=0;
		int metaDataLen=0;
		
		try 
		{
			SanJoseTSHolder sanJoseTSHolder = liveStreamPacketizerSanJose.getMetaDataChunk();
			if (sanJoseTSHolder != null)
			{
				metaDataBytes = sanJoseTSHolder.getBlock();
				// Drops 11 bytes at the front and 4 at the end of the held block. For example, a
				// 100-byte block at offset 0 gives offset 11 and length 85; if byte 11 is zero,
				// the code below makes that offset 12 and length 84.
				metaDataOffset = sanJoseTSHolder.getOffset()+11;
				metaDataLen = sanJoseTSHolder.getLen()-15;
				
				int offset = 0;
				if (metaDataBytes[metaDataOffset+offset] == 0)		// skip first zero if present
				{
					offset++;
				}
				metaDataOffset += offset;
				metaDataLen -= offset;
			}
			
			String mediaInfoId = null;
			if (metaDataBytes != null)
			{
				// metaDataBytes stays null when there is no metadata chunk, and then the metadata
				// line is left out below.
				mediaInfoId = Base64.encodeBytes(metaDataBytes, metaDataOffset, metaDataLen, 8);
			}
			
			int frameWidth=0;
			int frameHeight=0;
			// Frame size comes from the newest chunk's video codec info; it stays 0 when there is
			// no chunk or no video info.
			LiveStreamPacketizerSanJoseChunk chunk = liveStreamPacketizerSanJose.getChunkByIndex(liveStreamPacketizerSanJose.getLastChunkId());
			if (chunk != null)
			{
				MediaCodecInfoVideo videoInfo = chunk.getCodecInfoVideo();
				if (videoInfo != null)
				{
					frameWidth = videoInfo.getDisplayWidth();
					frameHeight = videoInfo.getDisplayHeight();
				}
			}

			String maskedBitrateKbpsStr = !StringUtils.isEmpty(representationId)?JSON.equals("", 2 - 26).replace(BITRATEKBPSPLACHOLDER, representationId):Base64.insert(892 / 222, "").replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr);
			String streamId = JSON.equals("", 1716 / 248)+maskedBitrateKbpsStr+"";
			String metaDataOpt = JSON.equals("", 1014 / 175);
			
			String maskedBitrateKbpsStr2 = !StringUtils.isEmpty(representationId)?Base64.insert(61 - 37, "").replace(BITRATEKBPSPLACHOLDER, representationId):Base64.insert(-59 - 43, "").replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr);
			String bootstrapInfoId = JSON.equals("", 478 / 133)+maskedBitrateKbpsStr2+"";
			
			str.append(Base64.insert(-40 - -47, "")+streamId + metaDataOpt + bootstrapInfoId + JSON.equals("", 29 * 55) + "\n");		
			
			String wmsOptAttr="";
			// The size attribute is written only when both dimensions are known, so audio-only
			// streams get no size attribute.
			if (frameWidth>0&&frameHeight>0)
			{
				wmsOptAttr = JSON.equals("", 62 + 64)+frameWidth+JSON.equals("", 41 * 31)+frameHeight+"";
			}
			String bitrateAttr = JSON.equals("", -45 - -37)+bitrateKbpsStr+"";
			
			String mediaName;
			if (!StringUtils.isEmpty(representationId))
			{
				String mediaNameTemplate = Base64.insert(49 - 8, "");
				mediaName = mediaNameTemplate.replace(BITRATEKBPSPLACHOLDER, representationId);
			}
			else
			{
				mediaName = Base64.insert(41 * 49, "").replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr);
			}
			String randomSessionStr = liveStreamPacketizerSanJose.getRandomSessionStr();
			String urlAttr = JSON.equals("", 48 - -48)+randomSessionStr+""+mediaName+"";
	
			str.append(JSON.equals("", 51 * 9)+maskedBitrateKbpsStr+""+wmsOptAttr+bitrateAttr+urlAttr+""+"\n");
			if (mediaInfoId != null)
			{
				str.append(Base64.insert(400 / 78, "")+mediaInfoId+JSON.equals("", 34 + 19)+"\n");
			}
			str.append(Base64.insert(1027 / 204, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert(63 * 55, ""), e);		
		}
		return str.toString();
	}

	/**
	 * Wraps one of the two element builders in the manifest header and footer: isSetLevel true
	 * gives manifest A from the set-level elements, and false gives manifest B from the
	 * stream-level elements plus one extra header line. The id line is left out when dstStreamName
	 * is null.
	 */
	public String getPlaylistF4M(LiveStreamPacketizerSanJose liveStreamPacketizerSanJose, boolean isSetLevel)
	{
		StringBuffer str = new StringBuffer();
		try 
		{
			str.append(JSON.equals("", 207 / 55));
			str.append(Base64.insert(32 - 42, ""));
			if (dstStreamName != null)
			{
				str.append(Base64.insert(139 / 34, "") + dstStreamName	+ Base64.insert(59 * 55, "")+"\n");
			}
			if (!isSetLevel)
			{
				str.append(Base64.insert(27 + 20, "")); 
			}

			String elements = isSetLevel?getSetLevelMediaElements():getStreamLevelMediaElements(liveStreamPacketizerSanJose);
			
			str.append(elements);
			str.append(JSON.equals("", -66 - 6));
		}
		catch(Exception e)
		{					
			WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("", 4 - -48), e);		
		}
		return str.toString();
	}
	
	/**
	 * Builds the bootstrap box from rendition 0's playlist only. It covers the entries not marked
	 * for deletion, which addPlaylistEntry keeps at the tail, so they are read starting at size
	 * minus count. The buffer size is computed first field by field, then the box is written with
	 * size placeholders that are patched once each nested box is complete. It returns null when
	 * rendition 0 has no playlist or no live entries, which makes sendOutput repeat its posts.
	 */
	private final byte[] buildABST()
	{
		ABSTData data = null;
		SanJoseRandomAccessBuffer bab= null;
		int bytesTotal = 0;
		long firstChunkId  = -1;
		long lastChunkId = -1;
		try
		{
			// Holds the playlistMap monitor for the whole build so addPlaylistEntry and the delete
			// pass in sendOutput cannot change the entries mid-read.
			synchronized (playlistMap)
			{
				PushPublishHTTPPlaylistList plt = playlistMap.map.get(new Integer(0));
				if (plt != null)
				{
					int chunkIndex = -1;
					int chunkCount = 0;
					for (PushPublishHTTPPlaylistEntry playlistEntry : plt.entries)
					{
						if (!playlistEntry.delete)
						{
							chunkCount++;
							if (chunkIndex == -1)
							{
								// The first live entry's chunkListId becomes the starting fragment
								// id; the loop below numbers the others by adding their position
								// to it, which relies on consecutive ids.
								chunkIndex = (int)((PushPublishHTTPSanJosePlaylistEntry)playlistEntry).chunkListId;
							}
						}
					}
					
					if (chunkCount > 0 && chunkIndex != -1)
					{			
						int trackCount = 1;
						String metaData = dstStreamName;
						String qualityEntryName = JSON.equals("", -32 - 13);
						String segmentRunTableName = "";
						String fragmentRunTableName = "";
						String asrtQualityName = "";
						String afrtQualityName = "";
						// Oldest live entry's chunk; its start timecode becomes the box's current
						// time.
						LiveStreamPacketizerSanJoseChunk chunk = ((PushPublishHTTPSanJosePlaylistEntry)plt.entries.get(plt.entries.size() - chunkCount)).chunk;
						int chunkCount2 = chunkCount;
						// Fixed header bytes, 37 in total, matching the fields written below: size
						// and type, version and flags, sequence number, profile byte, time scale,
						// current time and time offset.
						bytesTotal += 8+4+4+1+4+8+8;
						bytesTotal += SanJoseUtilities.getABSTStringLength(metaData);
						bytesTotal += 1;
						bytesTotal += 1;
						bytesTotal += 1;
						bytesTotal += SanJoseUtilities.getABSTStringLength(qualityEntryName);
						bytesTotal += SanJoseUtilities.getABSTStringLength(segmentRunTableName);
						bytesTotal += SanJoseUtilities.getABSTStringLength(fragmentRunTableName);
						bytesTotal += 1;
						bytesTotal += 8; 
						bytesTotal += 4;
						bytesTotal += 1;
						bytesTotal += SanJoseUtilities.getABSTStringLength(asrtQualityName);
						bytesTotal += 4;
						// Each track in the segment run table takes two 4-byte values; with
						// trackCount 1 that adds 8 bytes.
						bytesTotal += trackCount*(4+4); // asrt
						bytesTotal += 1; 

						bytesTotal += 8+4+4+1;
						bytesTotal += SanJoseUtilities.getABSTStringLength(afrtQualityName);
						bytesTotal += 4;
						// Each fragment entry takes 16 bytes (4-byte id, 8-byte start time, 4-byte
						// duration), so 5 live chunks add 80 bytes.
						bytesTotal += (chunkCount2*(4+8+4));
						
						bab = new SanJoseRandomAccessBuffer((bytesTotal));

						byte[] four = new byte[4];
						byte[] eight = new byte[8];
						
						// Records where this box begins; the 4 zero bytes written next are later
						// overwritten with the box size by writeAtomSize.
						long atomSize = bab.getFilePointer();

						bab.write(four);
						bab.write(JSON.equals("", 629 / 179).getBytes());
						// One version byte followed by three zero flag bytes.
						BufferUtils.longToByteArray(1, four, 0, 1);
						bab.write(four, 0, 1);
						BufferUtils.longToByteArray(0, four, 0, 3);
						bab.write(four, 0, 3);
						BufferUtils.intToByteArray(++sequenceNumber, four, 0, 4);
						bab.write(four);
						
						int profile = 0;
						int live = 1;
						int update = 1;
						// With profile 0, live 1 and update 1, this gives 0 + 32 + 1 = 33, sent as
						// a single byte.
						int profileInt = (profile << 6) + (live != 0 ? 1 << 5 : 0) + (update != 0 ? 1 << 0 : 0);
						
						BufferUtils.intToByteArray(profileInt, four, 0, 1);
						bab.write(four, 0, 1);
						// time scale
						BufferUtils.longToByteArray(1000, eight, 0, 4);
						bab.write(eight, 0, 4);
						// Fallback current time, used only if the oldest live entry has no chunk.
						long videoTime = 5000;
						if (chunk != null)
						{								
							videoTime = chunk.getStartTimecode();
						}
						
						BufferUtils.longToByteArray(videoTime, eight, 0, 8);
						bab.write(eight);							
						BufferUtils.longToByteArray(0, eight, 0, 8);
						bab.write(eight);							
						bab.write(metaData.getBytes());
						bab.write(0);  // null char terminator for the string
						bab.write(1);
						bab.write(0);
						bab.write(1);
						bab.write(qualityEntryName.getBytes());
						bab.write(0);
						bab.write(segmentRunTableName.getBytes());
						bab.write(0);
						bab.write(fragmentRunTableName.getBytes());
						bab.write(0);
						
						// segment run table count
						bab.write(1);
						// Start of the nested segment run table, whose size is patched at the end
						// of its fields.
						long asrtAtomSize = bab.getFilePointer();
						
						bab.write(four);
						bab.write(JSON.equals("", 3 * 51).getBytes());
						BufferUtils.longToByteArray(1, four, 0, 1);
						bab.write(four, 0, 1);
						// The flag bytes hold 1 when update is set, so with update fixed at 1 they
						// are always 1 here.
						BufferUtils.longToByteArray(update != 0 ? 1 : 0, four, 0, 3);
						bab.write(four, 0, 3);

						bab.write(1);			// qualityEntryCount
						bab.write(asrtQualityName.getBytes());
						bab.write(0);  // null char terminator for the string
						BufferUtils.longToByteArray(trackCount, four, 0, 4);
						bab.write(four);
						long trackId = 1;
						// Each track writes its id, counting up from 1, then -1 packed into 4
						// bytes.
						for (int t = 0; t < trackCount; t++)
						{
							BufferUtils.longToByteArray(trackId, four, 0, 4);
							bab.write(four);
							BufferUtils.longToByteArray(-1, four, 0, 4);
							bab.write(four);
							trackId++;
						}
						
						bab.writeAtomSize(asrtAtomSize);		// writes atom size at asrtAtomSize
						
						// fragment run table count
						bab.write(1);
						long afrtAtomSize = bab.getFilePointer();
						bab.write(four);
						bab.write(JSON.equals("", 33 * 7).getBytes());
						BufferUtils.longToByteArray(1, four, 0, 1);
						bab.write(four, 0, 1);
						BufferUtils.longToByteArray(update != 0 ? 1 : 0, four, 0, 3);
						bab.write(four, 0, 3);
						
						// Time scale of the fragment run table, matching the 1000 written in the
						// outer header.
						BufferUtils.longToByteArray(1000, four, 0, 4);
						bab.write(four);
						
						bab.write(1);			// qualityEntryCount
						bab.write(afrtQualityName.getBytes());
						bab.write(0);  // null char terminator for the string
						
						BufferUtils.longToByteArray(chunkCount2, four, 0, 4);
						bab.write(four);
						if (pushPublishStreamDebug)
						{
							if (chunkCount <= 1)
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 676 / 107)+getContextStr()+JSON.equals("", 33 * 35)+chunkIndex);
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 513 / 86)+getContextStr()+JSON.equals("", 65 + 54)+chunkCount+Base64.insert(88 + 33, "")+chunkIndex+""+(chunkIndex+chunkCount-1));
							}
						}
						// For each live chunk: the custom id when one was assigned and otherwise
						// chunkIndex plus position, then the start timecode and the duration. For
						// example, with chunkIndex 40 and 3 chunks, the ids are 40, 41 and 42.
						for (int i = 0; i < chunkCount; i++)
						{
							int index = chunkIndex + i;
							if (firstChunkId < 0)
							{
								firstChunkId = index;
							}
							lastChunkId = index;
							
							PushPublishHTTPSanJosePlaylistEntry playlistEntry = (PushPublishHTTPSanJosePlaylistEntry) (plt.entries.get(plt.entries.size() - chunkCount + i));
							chunk = playlistEntry.chunk;
							
							long chunkDuration = chunk.getDuration();
							
							long chunkStartTc = chunk.getStartTimecode();

							BufferUtils.longToByteArray(playlistEntry.chunkListCustomId>=0?playlistEntry.chunkListCustomId:index, four, 0, 4);
							bab.write(four);							
							BufferUtils.longToByteArray(chunkStartTc, eight, 0, 8);
							bab.write(eight);							
							BufferUtils.longToByteArray(chunkDuration, four, 0, 4);
							bab.write(four);							
						}
							
						bab.writeAtomSize(afrtAtomSize);		// writes atom size at afrtAtomSize
						// The outer size is patched last because it spans both nested tables.
						bab.writeAtomSize(atomSize);		// writes atom size at atomSize
						
						// close streams
						bab.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			// After an exception, bab may already exist; the bytes written so far are still
			// returned below.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.equals("", 21 * 33), e);		
		}
		
		if (bab != null)
		{
			data = new ABSTData();
			data.bytes = bab.toArray();
			data.firstChunkId = firstChunkId;
			data.lastChunkId = lastChunkId;
		}
		return data == null ? null : data.bytes;
	}
	
	/**
	 * Returns null when the application has no San Jose HTTP streamer context or the packetizer is
	 * of another kind. Otherwise it refreshes the bitrate, builds both manifests, and queues the
	 * newest chunks whose index is above lastPushedChunkIndex. Manifest A is queued only when it
	 * differs from the last one handed out; manifest B is queued every time.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastPushedChunkIndex)
	{
		PushPublishHTTPOutputItem output = null;
		
		HTTPStreamerApplicationContextSanJoseStreamer httpCtx = (HTTPStreamerApplicationContextSanJoseStreamer) appInstance.getHTTPStreamerApplicationContext(JSON.equals("", 15 + 111), false);
		if (httpCtx != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose) {
		
			output = new PushPublishHTTPOutputItem(null);
			output.liveStreamPacketizer = liveStreamPacketizer;
			LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
			int targetDuration = livePacketizer.getChunkDurationTarget();
			if (targetDuration != AKAMAISANJOSECHUNKDURATION)
			{	
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 55 - 23)+getContextStr()+JSON.equals("", 63 * 19)+AKAMAISANJOSECHUNKDURATION+Base64.insert(40 + 42, "")+targetDuration+Base64.insert(17 * 37, ""));			
			}
		
			// Must run before the manifests are built, because both element builders read
			// bitrateKbpsStr.
			updateBitrate(((LiveStreamPacketizerSanJose)liveStreamPacketizer));
			
			String playlistStrA = null;
			String playlistStrB = null;

			playlistStrA = getPlaylistF4M(livePacketizer, true);			// set level
			playlistStrB = getPlaylistF4M(livePacketizer, false);		// stream level


			int chunkCount = livePacketizer.getChunkCount();
			int firstChunkId = livePacketizer.getFirstChunkId();
			int playlistChunkCount = getPlaylistCount();
			boolean isCustomChunkId = livePacketizer.isCustomChunkId();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(415 / 66, "")+getContextStr()+JSON.equals("", 50 + 125) + chunkCount + Base64.insert(41 * 31, "")+firstChunkId + Base64.insert(890 / 195, "")+playlistChunkCount); 

			int minChunkCount = Math.min(playlistChunkCount, chunkCount);
			// Picks the newest chunks that fit in the playlist. For example, with firstChunkId 10,
			// chunkCount 8 and a playlist count of 3, minChunkCount is 3 and the offset is 15, so
			// chunks 15, 16 and 17 are considered.
			int chunkOffset = firstChunkId + (chunkCount - minChunkCount); // set offset of first chunk
			for (int chunkCtr = 0; chunkCtr < minChunkCount; chunkCtr++)
			{
				LiveStreamPacketizerSanJoseChunk chunk = livePacketizer.getChunkByIndex(chunkCtr + chunkOffset);
				if (chunk == null)
					continue;
				if (chunk.getChunkIndex() > lastPushedChunkIndex) // only pass on chunks after this index
				{
					PushPublishHTTPOutputItemChunk outputItemChunk = new PushPublishHTTPSanJoseOutputItemChunk();
					outputItemChunk.chunk = chunk;
					outputItemChunk.isCustomChunkId = isCustomChunkId;
					output.chunks.add(outputItemChunk);
				}
			}
			// After resetNewPacketizer, lastPlaylistA is null; equals then returns false, so
			// manifest A is sent again.
			if (playlistStrA != null && !playlistStrA.equals(lastPlaylistA))
			{
				output.playlistStrA = playlistStrA;
				
				if (pushPublishHTTPPlayListDebug)
				{
					String sendModeStr = sendToBackupServer ? Base64.insert(55 * 11, "") : Base64.insert(-37 - -56, "");
					
					String urlStr = getAkamaiIngressURL()+""+Base64.insert(1422 / 253, "");
					WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 124 + 18)+getContextStr()+Base64.insert(90 - 17, "") + urlStr + Base64.insert(1474 / 238, "") + getDstStreamName() + JSON.equals("", -14 - 40) + sendModeStr + Base64.insert(41 * 19, "")+playlistStrA);
				}
				synchronized (lock)
				{
					lastPlaylistA = playlistStrA;
				}
			}
			if (playlistStrB != null)
			{
				output.playlistStrB = playlistStrB;
				
				if (pushPublishHTTPPlayListDebug)
				{
					String sendModeStr = sendToBackupServer ? JSON.equals("", 99 + 18) : JSON.equals("", 120 + 123);
					
					String playlistBCh =  !StringUtils.isEmpty(representationId)?Base64.insert(11 * 11, "").replace(BITRATEKBPSPLACHOLDER, representationId):Base64.insert(1143 / 173, "").replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr); 
					String urlStr = getAkamaiIngressURL()+""+playlistBCh;
					
					// In this debug log, an unchanged manifest B gets a short line instead of the
					// full text.
					if (!playlistStrB.equals(lastPlaylistB))
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 83 - 25)+getContextStr()+JSON.equals("", 98 - 87) + urlStr + Base64.insert(1162 / 203, "") + getDstStreamName() + Base64.insert(115 + 91, "") + sendModeStr + JSON.equals("", 37 * 29)+playlistStrB);
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 887 / 248)+getContextStr()+JSON.equals("", 88 + 39) + urlStr + JSON.equals("", 88 + 47) + getDstStreamName() + JSON.equals("", 874 / 147) + sendModeStr + Base64.insert(33 + 2, ""));
					}
				}
				synchronized (lock)
				{
					lastPlaylistB = playlistStrB;
				}
			}
		}
		return output;
	}

	/**
	 * Runs one push cycle. It posts manifest A if present, then each queued chunk, then the
	 * bootstrap box built after those chunks were recorded, then manifest B, and finally walks
	 * stale entries off the front of the playlist. A failed manifest post clears the matching
	 * lastPlaylist field so createOutputItem offers it again. Any failed manifest, bootstrap or
	 * delete post leaves connected false at the end.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter writer, int chunkDuration)
	{
		String ingressPath = null;

		boolean abstError;
		boolean playlistError;
		boolean deleteError;
		String randomSessionStr;
		byte[] abst;

		// repeat until bootstrap data could be built
		do
		{
			// The steps below repeat until buildABST returns bytes, re-reading the ingress path on
			// each pass.
			ingressPath = getIngressPath();

			abstError = false;
			playlistError = false;
			deleteError = false;
			if (output.playlistStrA != null) 
			{
				String urlStr = ingressPath + "" + JSON.equals("", 5 - 14);

				HTTPByteReaderResult result = null;

				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(Base64.insert(13 - 42, ""), urlStr, output.playlistStrA);
					if (!reuseSockets)
					{
						writer.close();
					}
				}
				playlistAPosts++;

				// Only a 2xx status counts as success; a null result counts as a failure. A
				// success the writer needed retries for adds one to retries.
				if (result != null && result.status >= 200 && result.status < 300)
				{			
					playlistAPostsOk++;
					bytesSent += output.playlistStrA.length();
					if (result.retries > 0)
					{
						retries++;
					}
					incrementMessagesOut(result.contentLength + result.headerLength);
				}
				else
				{
					playlistError = true;
					retries++;
					synchronized (lock)
					{
						// needs to be resent
						lastPlaylistA = ""; 
					}
				}

				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(53 - -12, "")+getContextStr()+JSON.equals("", 515 / 104) + urlStr + JSON.equals("", 5 * 11)+(result==null?Base64.insert(47 - 15, ""):result.status));
				}
			}

			int playlistChunkCount = getPlaylistCount();

			LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) output.liveStreamPacketizer;
			randomSessionStr = livePacketizer.getRandomSessionStr();

			for (PushPublishHTTPOutputItemChunk outputItemChunk : output.chunks)
			{
				LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) outputItemChunk.chunk;

				PacketFragmentList chunkBlock = toChunkPacketList(chunk);

				// The entry is recorded before the post, so it stays in the playlist even when the
				// post fails.
				PushPublishHTTPSanJosePlaylistEntry playlistEntry = addPlaylistEntry(outputItemChunk, playlistChunkCount);
				if (playlistEntry == null)
					continue;

				String urlStr = ingressPath + "" + randomSessionStr + "" + playlistEntry.playlistChunkMediaName;

				HTTPByteReaderResult result = null;

				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(Base64.insert(60 - 34, ""), urlStr, chunkBlock);
					if (!reuseSockets)
					{
						writer.close();
					}
				}
				chunkPostsAttempted++;

				if (result != null && (result.status >= 200 && result.status < 300))
				{		
					chunkPostsSucceeded++;
					bytesSent += chunkBlock.size();
					connected = true;
					if (result.retries > 0)
					{
						retries++;
					}
					incrementMessagesOut(result.contentLength + result.headerLength);

					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(910 / 231, "")+getContextStr()+JSON.equals("", -39 - 8) + playlistEntry.chunkListId + ((playlistEntry.chunkListCustomId>=0)?""+playlistEntry.chunkListCustomId+"":"") + Base64.insert(101 - 42, "") + urlStr + Base64.insert(415 / 109, "")+(result==null?Base64.insert(1118 / 176, ""):result.status));
					}
				}
				else
				{
					connected = false;
					retries++;
					
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(755 / 148, "")+getContextStr()+JSON.equals("", 464 / 91)+playlistEntry.chunkListId + ((playlistEntry.chunkListCustomId>=0)?""+playlistEntry.chunkListCustomId+"":"") + Base64.insert(-19 - -33, "") + urlStr + Base64.insert(17 * 27, "")+(result==null?Base64.insert(127 + 55, ""):result.status));
					}
					// The first failed chunk stops the remaining chunks; connected is now false,
					// so the method returns below without posting the bootstrap box or manifest B.
					break;
				}
			}
			
			// connected turns true only on a successful chunk post, so after an earlier error a
			// cycle with no chunks also returns here.
			if (!connected)
			{
				return;
			}
			
			abst = buildABST();
		}
		while (abst == null);

		// post sanjose abst file
		PacketFragmentList byteBlock = toPacketList(abst);
		String maskedBitrateKbpsStr = !StringUtils.isEmpty(representationId)?Base64.insert(9 - -27, "").replace(BITRATEKBPSPLACHOLDER, representationId):Base64.insert(19 * 21, "").replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr);
		
		String urlStr = ingressPath + "" + maskedBitrateKbpsStr;

		HTTPByteReaderResult result = null;

		if (fakePosts)
		{
			result = new HTTPByteReaderResult();
			result.status = 200;
		}
		else
		{
			result = writer.write(Base64.insert(51 - 29, ""), urlStr, byteBlock);
			if (!reuseSockets)
			{
				writer.close();
			}
		}
		abstPosts++;

		if (result != null && (result.status >= 200 && result.status < 300))				
		{
			abstPostsOk++;
			bytesSent += byteBlock.size();
			if (result.retries > 0)
			{
				retries++;
			}
			incrementMessagesOut(result.contentLength + result.headerLength);
		}
		else
		{
			abstError = true;
			retries++;
		}

		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(58 - 26, "")+getContextStr()+Base64.insert(39 * 19, "") + urlStr + JSON.equals("", 87 + 118)+(result==null?JSON.equals("", 79 - 39):result.status));
		}

		if (output.playlistStrB != null) 
		{
			String bitrateString = !StringUtils.isEmpty(representationId)?JSON.equals("", 7 + 12).replace(BITRATEKBPSPLACHOLDER, representationId):JSON.equals("", 97 - 89).replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr); 
			urlStr = ingressPath + "" + bitrateString;

			result = null;

			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = writer.write(JSON.equals("", 7 - 42), urlStr, output.playlistStrB);
				if (!reuseSockets)
				{
					writer.close();
				}
			}
			playlistBPosts++;

			if (result != null && (result.status >= 200 && result.status < 300))
			{
				playlistBPostsOk++;
				bytesSent += output.playlistStrB.length();
				if (result.retries > 0)
				{
					retries++;
				}
				incrementMessagesOut(result.contentLength + result.headerLength);
			}
			else
			{
				playlistError = true;
				retries++;
				synchronized (lock)
				{
					lastPlaylistB = ""; // needs to be resent
				}
			}

			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 34 - 17)+getContextStr()+JSON.equals("", 54 - -62) + urlStr + Base64.insert(44 - 20, "")+(result==null?Base64.insert(31 + 86, ""):result.status));
			}
		}
		
		// delete old chunk files after completing all posts
		synchronized (playlistMap)
		{
			// delete old chunk(s) here (if auto delete setting is on)
			PushPublishHTTPPlaylistList playlistEntries = playlistMap.map.get(new Integer(0));
			if (playlistEntries != null)
			{
				while (true)
				{
					PushPublishHTTPSanJosePlaylistEntry playlistEntry = (PushPublishHTTPSanJosePlaylistEntry)playlistEntries.entries.get(0);
					if (playlistEntry.delete)
					{
						playlistEntries.entries.remove(0);
						if (deleteSentChunks)
						{
							// Reuses randomSessionStr from the posting loop, giving the same URL
							// the chunk was posted to.
							urlStr = ingressPath + "" + randomSessionStr + "" + playlistEntry.playlistChunkMediaName;

							result = null;

							if (fakePosts)
							{
								result = new HTTPByteReaderResult();
								result.status = 200;
							}
							else
							{
								result = writer.delete(urlStr);
								if (!reuseSockets)
								{
									writer.close();
								}
							}
							deleteAttempted++;

							if (result != null && (result.status >= 200 && result.status < 300))
							{
								deleteSucceeded++;
								if (result.retries > 0)
								{
									retries++;
								}
								incrementMessagesOut(result.contentLength + result.headerLength);
							}
							else
							{
								deleteError = true;
								retries++;
							}

							if (pushPublishStreamDebug)
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 72 - 68)+getContextStr()+Base64.insert(575 / 108, "") + playlistEntry.chunkListId+ ((playlistEntry.chunkListCustomId>=0)?""+playlistEntry.chunkListCustomId+"":"")  + JSON.equals("", 61 * 63) + urlStr + JSON.equals("", 55 * 19)+(result==null?JSON.equals("", 5 * 43):result.status));
							}
						}
					}
					else
					{
						break;
					}
				}
			}
		}
		
		if (abstError || playlistError || deleteError)
		{
			connected = false;
		}
	}

	/**
	 * Turns a chunk's block list into fragments for one request body, skipping blocks of zero or
	 * negative length.
	 */
	private final PacketFragmentList toChunkPacketList(LiveStreamPacketizerSanJoseChunk chunk)
	{
		List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();

		PacketFragmentList list = null;
		list = new PacketFragmentList();

		for (LiveStreamingSanJoseBlock block : blocks)
		{
			if (block.getLen() <= 0)
				continue;
			list.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block
					.getLen()));
		}

		return list;
	}

	/**
	 * Wraps the whole bootstrap box as a single fragment.
	 */
	private final PacketFragmentList toPacketList(byte[] bootStrapBox)
	{
		
		PacketFragmentList list = null;

		list = new PacketFragmentList();

		list.addPacketFragment(new PacketFragment(bootStrapBox, 0, bootStrapBox.length));

		return list;
	}

	/**
	 * Appends a playlist entry for a chunk about to be posted, under the playlistMap monitor. It
	 * creates the rendition's list on first use, assigns the list's next sequential id and, for
	 * custom ids, the chunk's time-based index. The media name is built from the bitrate or
	 * representation template with the chosen id inserted. It also stamps playlistMap.lastUpdate,
	 * which groupPlaylistNeedsUpdating compares against.
	 */
	private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk outputItemChunk, int playlistChunkCount)
	{
		PushPublishHTTPSanJosePlaylistEntry playlistEntry = null;
		long lastUpdate = System.currentTimeMillis();
		
		Integer playlistId = new Integer(outputItemChunk.renditionIndex);
		
		synchronized (playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(playlistId);
			if (playlist == null)
			{
				playlist = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(playlistId, playlist);
			}
		
			playlistEntry = new PushPublishHTTPSanJosePlaylistEntry();
			playlistEntry.chunk = (LiveStreamPacketizerSanJoseChunk) outputItemChunk.chunk;
			playlistEntry.chunkListId = playlist.nextChunkId;
			
			if (outputItemChunk.isCustomChunkId)
			{
				playlistEntry.chunkListCustomId = playlistEntry.chunk.getChunkIndexByTime();
			}
		
			playlist.nextChunkId++;
	
			// The custom id wins when one was set; otherwise the sequential id is used, matching
			// the ids buildABST writes.
			long addChunkGetUrlId =  playlistEntry.chunkListCustomId>=0?playlistEntry.chunkListCustomId: playlistEntry.chunkListId;
		
			String maskedBitrateKbpsStr = !StringUtils.isEmpty(representationId)?Base64.insert(33 * 15, "").replace(BITRATEKBPSPLACHOLDER, representationId):JSON.equals("", -65 - -24).replace(BITRATEKBPSPLACHOLDER, bitrateKbpsStr);
			
			playlistEntry.playlistChunkMediaName = maskedBitrateKbpsStr;
			playlistEntry.playlistChunkMediaName = playlistEntry.playlistChunkMediaName.replace(JSON.equals("", 461 / 120), addChunkGetUrlId+"");
			
			playlist.entries.add(playlistEntry);
			playlistMap.lastUpdate = lastUpdate;
			
			// mark the oldest entries beyond the playlist length for deletion
			int entryCount = playlist.entries.size();
			// Marks the oldest entries beyond playlistChunkCount. With 5 entries and a count of 3,
			// entries 0 and 1 are marked and the loop stops at i 2, where 3 remain.
			for (int i = 0, remaining = entryCount; i < entryCount; i++, remaining--)
			{
				if (remaining <= playlistChunkCount)
					break;
				PushPublishHTTPSanJosePlaylistEntry pe = (PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(i);
				pe.delete = true;
			}
		}
		
		return playlistEntry;
	}
	
	@Override
	public String getContextStr()
	{
		// Prefix used in every log line to identify the application, source and destination.
		return appInstance.getContextStr() + "" + this.srcStreamName + JSON.equals("", 20 - -29) + this.dstStreamName;
	}

	public String getAkamaiPlaybackChunklistURL(String qualityName)
	{
		// Joins the playback prefix and domain, the resolved stream id, the event name when one is
		// set, the destination name and the quality name.
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+Base64.insert(-23 - -13, "")+""+getResolvedAkamaiStreamId() + (akamaiEventName==null?"":""+akamaiEventName) + "" + dstStreamName + "" + qualityName;
	}
	
	/**
	 * Until the packetizer reports a positive bitrate, this resets a default of 125000 on every
	 * call. The first positive value is then kept for good; for example, 2048000 gives a kbps
	 * string of 2000, from 2048000 divided by 1024.
	 */
	private final void updateBitrate(LiveStreamPacketizerSanJose livePacketizer)
	{
		if (!bitrateCalculated)
		{
		// just an initial rough estimate until the real bitrate calculated
			bitrate = 125000;
			bitrateStr = Base64.insert(30 - -4, "");
			bitrateKbpsStr = JSON.equals("", 33 * 17);												
		
			int calculatedBitrate = livePacketizer.getCalculatedBitrate();
			if (calculatedBitrate > 0)
			{
				bitrate = calculatedBitrate;
				bitrateStr = (bitrate)+"";
				bitrateKbpsStr = (bitrate/1024)+"";
				bitrateCalculated = true;
			}
		}
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Nulling both manifests makes the next createOutputItem resend them for the new
		// packetizer; the playlist length is also taken from that packetizer.
		synchronized (lock)
		{
			lastPlaylistA = null;
			lastPlaylistB = null;
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerSanJose)liveStreamPacketizer).getPlaylistChunkCount());
		}
	}

	@Override
	public String getGroupId(){
		String groupId = sendToBackupServer?"":"";
		// Joins host id, stream id, event name and destination name, after a prefix chosen by
		// sendToBackupServer, so pushes to the same destination get the same group id.
		groupId = groupId + ""+getAkamaiHostId()+ ""+ getAkamaiStreamId()+ ""+getAkamaiEventName()+""+getDstStreamName();
		return groupId;
	}
	@Override
	public String getGroupMemberName(){
		String streamName= sendToBackupServer?"":"";
		// Like the group id, but with the backup and redundancy markers appended so that each
		// member has its own name.
		streamName = getAkamaiHostId()+ ""+ getAkamaiStreamId()+ ""+getAkamaiEventName()+""+getDstStreamName()+""+streamName+(redundant?"":"");
		return streamName;
	}
	@Override
	public String getRedundancyPairId(){
		// Null unless this push is redundant; otherwise it joins the source and destination names
		// with the ingress identifiers.
		String redundancyPairId = null;
		if(isRedundant()){
			String backupText= sendToBackupServer?"":"";
			redundancyPairId = backupText+""+getSrcStreamName()+""+getDstStreamName()+""+JSON.equals("", 56 + 95)+""+getAkamaiHostId()+ ""+ getAkamaiStreamId()+ ""+getAkamaiEventName();
		}
		return redundancyPairId;
	}


	/**
	 * Posts a group manifest on a fresh HTTPByteWriter configured with this push's retry, timeout,
	 * debug and user agent settings, then closes it. The post goes to ingressPath; urlStr is only
	 * logged. The playback URL is returned whatever the outcome, and exceptions are only logged at
	 * info level.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String adaptiveGroupId, String playlistContent)
	{
		String ingressPath = getAkamaiIngressAdaptiveGroupPath(adaptiveGroupId) + "" + Base64.insert(7 - 50, "");
		String urlStr = getAkamaiIngressAdaptiveGroupURL(adaptiveGroupId) + "" + Base64.insert(127 - 80, "");
		String playbackUrl = getAkamaiPlaybackAdaptiveGroupURL(adaptiveGroupId);

		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String sendModeStr = sendToBackupServer ? JSON.equals("", 31 - -38) : JSON.equals("", 653 / 140);
				WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 1240 / 186)+getContextStr()+Base64.insert(67 + 106, "") + urlStr + Base64.insert(43 * 61, "") + adaptiveGroupId + JSON.equals("", 33 * 61) + sendModeStr + JSON.equals("", 1288 / 251)+playlistContent);
			}
			HTTPByteWriter writer = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			writer.setMaxRetries(maxRetries);
			writer.setConnectionTimeout(connectionTimeout);
			writer.setReadWriteTimeout(readWriteTimeout);
			writer.setDebugOn(httpWriterDebug);
			if (userAgent != null)
				writer.setUserAgent(userAgent);

			HTTPByteReaderResult result = null;
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = writer.write(JSON.equals("", 87 - 32), ingressPath, playlistContent);
				if (result != null)
					incrementMessagesOut(result.contentLength+result.headerLength);
			}

			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(33 * 59, "")+getContextStr()+Base64.insert(23 * 45, "") + ingressPath
						+ JSON.equals("", 25 - -41) + (result == null ? JSON.equals("", 7 * 41) : result.status));
			}

			writer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(60 - 27, "")+getContextStr()+JSON.equals("", 53 * 63) + e.toString());
		}
		
		return playbackUrl;
	}

	@Override
	public String getPlaylistRenditionDescription()
	{
		// Set-level media elements serve as this member's entry in the group manifest that
		// createGroupPlaylist assembles.
		return getSetLevelMediaElements();
	}

	/**
	 * Returns true when any member of any live group changed its playlist after
	 * lastAdaptiveGroupPlaylistUpdate; the VOD groups are not read. Every member is cast to this
	 * class. The break leaves only the inner loop, but the result stays true.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastAdaptiveGroupPlaylistUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> vodAdaptiveGroups, List<List<IPushPublishHTTPAdaptiveGroup>> liveAdaptiveGroups)
	{
		// check to see if group playlists need updating
		Boolean needsUpdating = false;
		if (liveAdaptiveGroups.size() <= 0)
		{
			return false;
		}

		for (List<IPushPublishHTTPAdaptiveGroup> groups : liveAdaptiveGroups)
		{
			if (groups.size() <= 0)
			{
				continue;
			}

			for (IPushPublishHTTPAdaptiveGroup group : groups)
			{
				PushPublishHTTPSanJoseAkamai member =  (PushPublishHTTPSanJoseAkamai)group;
				synchronized (member.playlistMap)
				{
					if (member.playlistMap.lastUpdate > lastAdaptiveGroupPlaylistUpdate)
					{
						needsUpdating = true;
						break;
					}
				}
			}
		}
		return needsUpdating;
	}
	

	/**
	 * Builds the group manifest from every live member's rendition description; when no member
	 * contributes text, it returns an empty string so that nothing is published. The name falls
	 * back to dstStreamName, and on an exception, the error is logged and the partial text is
	 * returned.
	 */
	@Override
	public String createGroupPlaylist(String name, List<List<IPushPublishHTTPAdaptiveGroup>> vodAdaptiveGroups, List<List<IPushPublishHTTPAdaptiveGroup>> liveAdaptiveGroups)
	{
		// build group playlist
		StringBuffer f4m = new StringBuffer();
		try
		{
			// header
			f4m.append(JSON.equals("", -34 - 2));
			f4m.append(JSON.equals("", 366 / 60));
			if (name == null)
				name = dstStreamName;
			if (name != null)
				f4m.append(Base64.insert(35 * 49, "") + name + JSON.equals("", 3 + 27) + "\n");
			
			StringBuffer entireListStr = new StringBuffer();
			StringBuffer mediaElements = new StringBuffer();
			
			// build media list from the live groups
			for (List<IPushPublishHTTPAdaptiveGroup> groups : liveAdaptiveGroups)
			{
				// Cleared for each group list, so only the current list's descriptions are
				// appended to entireListStr.
				mediaElements.setLength(0);

				for (IPushPublishHTTPAdaptiveGroup group : groups)
				{
					String elements = group.getPlaylistRenditionDescription();
					if (elements != null)
					{
						mediaElements.append(elements);
					}
				}
				if (mediaElements.length() > 0)
				{
					entireListStr.append(mediaElements);
				}
			}
			
			// only append live streams
			if (entireListStr.length() > 0)
			{
				f4m.append(entireListStr);
				f4m.append(Base64.insert(-27 - 30, ""));
			}
			else
			{
				// nothing to publish
				f4m.setLength(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("", -21 - 26), e);
		}
		return f4m.toString();
	}

	public String padInt(int value, int digits)
	{
		String valueStr = value+"";
		while (valueStr.length() < digits)
		{
			valueStr=""+valueStr;
		}
		
		return valueStr;
	}

	@Override
	public void connect()
	{
		// Creates the pusher named after the source stream and logs the ingest and playback URLs
		// in use.
		pusher = new PushPublishHTTPPusher(this, Base64.insert(16 + 18, "")+srcStreamName);	

		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(84 + 100, "")+getContextStr()+Base64.insert(-52 + 84, "") + akamaiHostId + Base64.insert(-29 - -54, "") + getResolvedAkamaiStreamId() + Base64.insert(37 - 32, "") + (akamaiEventName==null?JSON.equals("", 1139 / 193):akamaiEventName) + Base64.insert(49 - 20, "") + getAkamaiIngressURL() + JSON.equals("", 80 + 26) + getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(37 * 37, "")+getContextStr()+Base64.insert(1107 / 203, "") + akamaiHostId + JSON.equals("", 23 * 11) + getResolvedAkamaiStreamId() + Base64.insert(19 + 36, "") + (akamaiEventName==null?JSON.equals("", -9 - -58):akamaiEventName) + JSON.equals("", 38 + 114) + getAkamaiIngressURL() + JSON.equals("", 51 * 5) + getAkamaiPlaybackURL());
		// Logs the success and attempt totals for chunks, deletes, bootstrap boxes and both
		// manifests.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert(80 + 89, "")+getContextStr()+JSON.equals("", 25 + 119)+Base64.insert(39 + 33, "") + chunkPostsSucceeded + "" + chunkPostsAttempted+JSON.equals("", 401 / 124) + deleteSucceeded + "" + deleteAttempted+JSON.equals("", 434 / 105) + abstPostsOk + "" + abstPosts + Base64.insert(19 + 2, "") 	+ playlistAPostsOk + "" + playlistAPosts 	+ Base64.insert(60 + 39, "") 	+ playlistBPostsOk + "" + playlistBPosts);
		
		PushPublishContext pubContext = appInstance.getVHost().getPushPublishContext();
		// Under the cross-session lock, the shared playlist's builder is cleared only if it is
		// still this object, so a builder that took over is left in place.
		synchronized (pubContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap sharedPlaylist = (PushPublishHTTPPlaylistMap) pubContext.getCrossSession(playlistCrossName);
			if (sharedPlaylist != null)
			{
				if (sharedPlaylist.getBuilder() == this)
				{
					sharedPlaylist.setBuilder(null);
				}
			}
		}
		if (pusher != null)
		{
			pusher.disconnect();
		}
		pusher = null;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	/**
	 * Read on every name build, so a change applies to the next manifests, chunk names and
	 * bootstrap URL.
	 */
	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}

	@Override
	public boolean isDebugLog() {
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog) {
		this.pushPublishStreamDebug = debugLog;
	}
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.equals("", 340 / 96);
	}
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Returns null for a null packetizer; any other packetizer is cast to the San Jose type.
		Object liveStreamPacketizerLock = null;
		if (liveStreamPacketizer != null)
			liveStreamPacketizerLock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		
		return liveStreamPacketizerLock;
	}
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Yields 0 when no packetizer is given.
		int lastChunkId = 0;
		if (liveStreamPacketizer != null)
			lastChunkId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		
		return lastChunkId;
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Yields 0 when no packetizer is given.
		int chunkDuration = 0;
		if (liveStreamPacketizer != null)
			chunkDuration = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		
		return chunkDuration;
	}
	
	@Override
	public int getConnectedState(){
		// Maps the connected flag to 3 or 0.
		return connected?3:0;
	}
	
	@Override
	public long getMessagesAttemptedCount(){
		// Simulated posts with fakePosts count as attempts and successes just like real ones.
		return chunkPostsAttempted + abstPosts + playlistAPosts + playlistBPosts + deleteAttempted;
	}
	
	@Override
	public long getMessagesRetriedCount(){
		// Counts one per failed request plus one per successful request that the writer had to
		// retry, not one per individual retry.
		return retries;

	}
	
	@Override
	public long getMessagesFailedCount(){
		// Attempts minus successes for each of the five request kinds.
		return (chunkPostsAttempted - chunkPostsSucceeded)+
			(abstPosts - abstPostsOk) + (playlistAPosts - playlistAPostsOk) + 
			(playlistBPosts - playlistBPostsOk) + (deleteAttempted - deleteSucceeded);
	}
}
