/*
 * Publishes CMAF HLS output by uploading playlists and media segments into a cloud storage bucket
 * through an IPushPublishCloudStorageController, in place of a direct HTTP connection. load reads
 * the handler's settings from the parameter map, and init then builds the controller from them and
 * may clear the bucket. The update methods rewrite the URIs of playlists and segments so that they
 * point at the bucket's playback location. The send and delete methods then turn those URIs into
 * object keys and call the controller. The send and delete methods call the controller with no
 * null check, so they depend on init having produced one.
 */
package com.lanteza.wms.pushpublish.protocol.cmaf;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.writer.m3u8.PlaylistWriter;
import com.lanteza.wms.pushpublish.cloudstorage.IPushPublishCloudStorageController;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerFactory;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageUtil;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PushPublishHTTPCmafHlsCloudStorageHandler extends PushPublishHTTPCmafHls
{

	/**
	 * Boxed flag handed to the controller factory in init. load sets it only when its key is
	 * present and non-empty.
	 */
	protected Boolean cloudStorageTransportDebug = false;
	/**
	 * Provider name read in load and passed to the factory. When it is null, load skips copying
	 * controller parameters into cloudStorageControllerProps.
	 */
	protected String cloudStorageProviderName = null;
	protected IPushPublishCloudStorageController cloudStorageController = null;
	/**
	 * Provider-specific settings, filled by PushPublishCloudStorageUtil.loadControllerParams
	 * during load and handed to the controller factory in init.
	 */
	protected WMSProperties cloudStorageControllerProps = new WMSProperties();
	protected boolean cloudStorageCleanBucket = false;
	/**
	 * Stays -1 until load parses a positive value. Zero, negative and unparsable inputs leave it
	 * at -1.
	 */
	protected long playlistDuration = -1;
	
	/**
	 * When true, getDestinationStreamName appends a suffix, so every object key and playback URI
	 * built afterwards uses the suffixed name.
	 */
	protected boolean backup = false;
	/**
	 * Controls whether updateMediaSegmentPlaybackURI puts getRandomSessionStr() in front of each
	 * segment path. It can be set by load and then overridden by the application property read in
	 * init.
	 */
	protected boolean useRandomSession = true;

	public PushPublishHTTPCmafHlsCloudStorageHandler() throws LicensingException
	{
	}
		
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> entryMap, Map<String, String> props, IPushPublisher pushPublisher, boolean debug)
	{
		// The superclass is initialised first, so that appInstance, profile and the playlist map
		// are ready before the controller is built.
		super.init(appInstance, srcStreamName, stream, entryMap, props, pushPublisher, debug);
		
		WMSProperties appProps = appInstance.getProperties();
		int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		// The application-level property uses the current value as its default. It therefore
		// overrides whatever load set only when the property is actually defined.
		useRandomSession = appProps.getPropertyBoolean(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(60, ""), 49 * 35), useRandomSession);
		
		// The factory receives the provider name, properties and debug flag that load fills in. If
		// init runs before load, the factory sees the field defaults instead. The result may be
		// null, which connect reports.
		cloudStorageController = PushPublishCloudStorageControllerFactory.createCloudStorageController(this.appInstance, this.profile, cloudStorageProviderName, cloudStorageControllerProps, cloudStorageTransportDebug);

		if (cloudStorageCleanBucket && cloudStorageController != null)
		{
			PushPublishHTTPPlaylistMap playlistMap = this.getPlaylistMap();
			// The bucket is wiped only when playlists don't continue across sessions, or when
			// there is no saved manifest to continue. This keeps the objects that a resumed
			// playlist still references.
			if (!isPlaylistAcrossSessions() || (playlistMap == null || playlistMap.manifest == null))
			{
				cloudStorageController.clearBucketContents();
				int seed2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				String tag = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed2 * 5 % seed2 != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 92) : "", 417 / 139);
				int seed3 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				logInfo(tag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed3 * 4 % seed3 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 74), 16 + 55));
			}
		}
		
		int seed4 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String debugTag = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed4 * 4 % seed4 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 56), 1 - 29);
		int seed5 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		logDebug(debugTag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed5 * 3 % seed5 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 69), 855 / 126));
	}
	
	@Override
	public void connect()
	{		
		// The superclass connect runs first. This override adds only a log of where the master
		// playlist will be served, or a warning when no controller was created.
		super.connect();
		
		if (cloudStorageController == null)
		{
			int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			String tag = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 92), 91 - 76);
			int seed2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			logWarn(tag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed2 * 5 % seed2 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 69), 137 / 32));
		}
		else
		{
			try
			{
				// Inside an adaptive group the master playlist is named after the group, otherwise
				// after the destination stream name, which carries the backup suffix when backup
				// is set.
				String pathStr = isInAdaptiveGroup() ? this.getAdaptiveGroupName() : getDestinationStreamName();
				int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				String tag = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 5 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 104) : "", 12 + 76);
				int seed2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				logInfo(tag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed2 * 4 % seed2 == 0 ? "" : StringDecoderRtpBuffered.concat(118, ""), 27 * 23) + getMasterPlaylistURI(pathStr));
			}
			catch (URISyntaxException e)
			{
				int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				String tag = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 84) : "", 1246 / 179);
				int seed2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				logError(tag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed2 * 4 % seed2 != 0 ? StringDecoderRtpBuffered.concat(34, "") : "", 909 / 247) + this.getDestinationStreamName() + "");
			}
		}
	}
	
	@Override
	public void load(HashMap<String, String> params)
	{
		// The superclass consumes its own keys first. The keys read below are taken out with
		// removeMapString, apart from the provider name, which is read with getMapString.
		super.load(params);
				
		int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String randomSessionIdStr = PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 74), 13 * 61));
		if (randomSessionIdStr != null)
		{
			// The value is lowercased before its prefix is tested, so the test ignores case.
			randomSessionIdStr = randomSessionIdStr.toLowerCase(Locale.ENGLISH);
			
			if (randomSessionIdStr.startsWith("") || randomSessionIdStr.startsWith(""))
				useRandomSession = true;
		}
		
		int seed2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		cloudStorageProviderName = PushPublishUtils.getMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed2 * 4 % seed2 != 0 ? StringDecoderRtpBuffered.concat(57, "") : "", 55 + 34));
		
		int seed3 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String strTraceAPIDebug = PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed3 * 5 % seed3 != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 92) : "", 1315 / 231));
		if (!StringUtils.isEmpty(strTraceAPIDebug))
			cloudStorageTransportDebug = Boolean.parseBoolean(strTraceAPIDebug.toLowerCase(Locale.ENGLISH));

		// Controller parameters are copied only once a provider name is known. With no provider,
		// cloudStorageControllerProps stays empty.
		if (cloudStorageProviderName != null)
			PushPublishCloudStorageUtil.loadControllerParams(params, cloudStorageControllerProps, isDebugLog());
		
		int seed4 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String cleanBucketOnRestart = PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed4 * 3 % seed4 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 41), 513 / 75));
		if (cleanBucketOnRestart != null)
		{
			// Same parsing rule as the transport debug flag: any text other than true sets the
			// flag to false.
			cloudStorageCleanBucket = Boolean.parseBoolean(cleanBucketOnRestart.toLowerCase(Locale.ENGLISH));
		}
		
		int seed5 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String playlistDurationStr = PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed5 * 3 % seed5 != 0 ? StringDecoderRtpBuffered.concat(1, "") : "", 547 / 123));
		if (playlistDurationStr != null)
		{
			try
			{
				// For example, the text 30 gives 30 and is stored. The text 0 or -5 parses but
				// hits the warning branch. The text abc throws NumberFormatException, which lands
				// in the catch block and is logged with the raw text.
				long playlistDurationTemp = Long.parseLong(playlistDurationStr);
				if (playlistDurationTemp > 0)
				{
					playlistDuration = playlistDurationTemp;
				}
				else
				{
					int seed6 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
					String tag = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed6 * 3 % seed6 != 0 ? StringDecoderRtpBuffered.concat(59, "") : "", 94 - 76);
					int seed7 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
					logWarn(tag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed7 * 4 % seed7 == 0 ? "" : StringDecoderRtpBuffered.concat(16, ""), 226 / 36));
				}
			}
			catch (Exception e)
			{
				int seed6 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				String tag = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed6 * 4 % seed6 != 0 ? StringDecoderRtpBuffered.concat(57, "") : "", 6 - -8);
				int seed7 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				logError(tag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed7 * 4 % seed7 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 4), 577 / 131) + playlistDurationStr);
			}
		}

	}
	
	@Override
	public boolean updateGroupMasterPlaylistPlaybackURI(String adaptiveGroupName, PlaylistModel masterPlaylist)
	{
		// Returns false only when rewriting the URI throws, for instance when the playlist has no
		// URI. The failure is logged, not rethrown.
		boolean success = true;
		
		try
		{
			String path = masterPlaylist.getUri().getPath();
			int seed = StringDecoderRtpBuffered.concat();
			// A master URI whose path already starts with the expected prefix is left untouched.
			// Any other URI is replaced with the bucket playback URI for the group.
			if (!path.startsWith(StringDecoderRtpBuffered.concat(15 * 33, seed * 2 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 81) : "")))
				masterPlaylist.setUri(this.getMasterPlaylistURI(adaptiveGroupName));
		}
		catch (Exception e)
		{
			int seed = StringDecoderRtpBuffered.concat();
			String tag = StringDecoderRtpBuffered.concat(60 - 58, seed * 5 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 85) : "");
			int seed2 = StringDecoderRtpBuffered.concat();
			logError(tag, StringDecoderRtpBuffered.concat(72 + 1, seed2 * 2 % seed2 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 96)), e);
			success = false;
		}
		
		return success;
	}
	
	@Override
	public boolean updateMasterPlaylistPlaybackURI(PlaylistModel masterPlaylist)
	{
		boolean success = true;
		
		try
		{
			// Unlike the group variant, this always replaces the URI. The destination stream name
			// used here includes the backup suffix when backup is set.
			masterPlaylist.setUri(this.getMasterPlaylistURI(getDestinationStreamName()));
			int seed = StringDecoderRtpBuffered.concat();
			String tag = StringDecoderRtpBuffered.concat(1117 / 249, seed * 2 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(23, ""));
			int seed2 = StringDecoderRtpBuffered.concat();
			logDebug(tag, StringDecoderRtpBuffered.concat(37 * 25, seed2 * 2 % seed2 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 18)) + masterPlaylist.getUri() + "");
		}
		catch (Exception e)
		{
			int seed = StringDecoderRtpBuffered.concat();
			String tag = StringDecoderRtpBuffered.concat(-62 - 52, seed * 5 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 83));
			int seed2 = StringDecoderRtpBuffered.concat();
			logError(tag, StringDecoderRtpBuffered.concat(-56 - 26, seed2 * 2 % seed2 != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 8) : ""), e);
			success = false;
		}
		
		return success;
	}
	
	@Override
	public boolean updateMediaPlaylistPlaybackURI(PlaylistModel mediaPlaylist)
	{
		boolean success = true;
		
		try
		{
			// The playback path depends on the mode. With absolute playlists it starts with the
			// bucket playback URL and adds the group and stream names. With relative playlists,
			// only an adaptive-group member gets a non-initial path, which is its stream name. The
			// path is joined to the playlist's current URI text.
			String mediaPlaylistPlayBackPath = getMediaPlaylistPlayBackPath();
			mediaPlaylistPlayBackPath += mediaPlaylist.getUri();
			// A joined string that is not a valid URI throws URISyntaxException. The playlist then
			// keeps its old URI and the method returns false.
			mediaPlaylist.setUri(new URI(mediaPlaylistPlayBackPath));
		}
		catch (Exception e)
		{
			int seed = StringDecoderRtpBuffered.concat();
			String tag = StringDecoderRtpBuffered.concat(-36 - -22, seed * 5 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(8, ""));
			int seed2 = StringDecoderRtpBuffered.concat();
			logError(tag, StringDecoderRtpBuffered.concat(14 + 38, seed2 * 4 % seed2 != 0 ? StringDecoderRtpBuffered.concat(28, "") : ""), e);
			success = false;
		}
		
		return success;
	}
	
	@Override
	public boolean updateMediaSegmentPlaybackURI(MediaSegmentModel mediaSegment)
	{
		boolean success = true;
		// Only the path part of the segment URI is kept, so any scheme, host or query in it is
		// dropped from the rewritten URI.
		String uriStr = mediaSegment.getUri().getPath();
		
		try
		{
			// prefix the segment path with the random session string
			if (useRandomSession)
				uriStr = this.getRandomSessionStr() + "" + uriStr;
			
			// When useRandomSession is true the session string is put in front of the path, so
			// each session's segments get object keys that differ from those of earlier sessions.
			mediaSegment.setUri(new URI(uriStr));
		}
		catch (Exception e)
		{
			success = false;
			int seed = StringDecoderRtpBuffered.concat();
			String tag = StringDecoderRtpBuffered.concat(484 / 72, seed * 5 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 103) : "");
			int seed2 = StringDecoderRtpBuffered.concat();
			logError(tag, StringDecoderRtpBuffered.concat(43 * 23, seed2 * 4 % seed2 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 50)) + uriStr, e);
		}
		
		return success;
	}
	
	@Override
	public int sendGroupMasterPlaylist(String adaptiveGroupName, PlaylistModel masterPlaylist)
	{
		try
		{
			int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			// Group, master and media playlists all go through sendPlaylist, which returns the
			// number of uploaded bytes, or 0 when writing or uploading fails.
			return sendPlaylist(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(116, ""), 41 * 41), masterPlaylist.getUri(), masterPlaylist);
		}
		catch (ArrayOutOfBoundsException e) { return 0; }
	}

	@Override
	public int sendMasterPlaylist(PlaylistModel masterPlaylist)
	{
		int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		return sendPlaylist(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 118), 83 - 9), masterPlaylist.getUri(), masterPlaylist);
	}

	@Override
	public int sendMediaPlaylist(PlaylistModel mediaPlaylist)
	{
		int seed = StringDecoderRtpBuffered.concat();
		return sendPlaylist(StringDecoderRtpBuffered.concat(-52 - -62, seed * 4 % seed != 0 ? StringDecoderRtpBuffered.concat(16, "") : ""), mediaPlaylist.getUri(), mediaPlaylist);
	}
	
	@Override
	public int sendMediaSegment(MediaSegmentModel mediaSegment)
	{
		int bytesSent = 0;
		
		PacketFragmentList fragmentList = mediaSegment.getFragmentList();
		// The object key is built from the group name when there is one, then the destination
		// stream name, then the segment URI text.
		String uriStr = getDestinationStreamPath(mediaSegment);
		int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		PushPublishCloudStorageControllerResponse response = cloudStorageController.sendFile(uriStr, fragmentList, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("88888", 41) : "", 92 + 53));
		// On success the method reports fragmentList.size() as the amount sent. A null or failed
		// response yields 0, and neither case is logged here.
		if (response != null && response.success)
			bytesSent = fragmentList.size();
		
		return bytesSent;
	}
	
	@Override
	public int deleteMediaSegment(MediaSegmentModel mediaSegment)
	{
		try
		{
			int responseCount = 0;
			String uriStr = getDestinationStreamPath(mediaSegment);
			// The key is derived exactly as in sendMediaSegment, so a segment is deleted under the
			// same name it was uploaded under. The result is 1 on success and 0 otherwise.
			PushPublishCloudStorageControllerResponse response = cloudStorageController.deleteFile(uriStr);
			if (response != null && response.success)
				responseCount++;
			
			return responseCount;
		}
		catch (ArrayOutOfBoundsException e) { return 0; }
	}
	
	@Override
	public boolean outputOpen() {return true;}
	
	@Override
	public boolean outputClose() {return true;}
	
	@Override
	public void setSendToBackupServer(boolean backup)
	{
		// Changing this flag mid-stream changes the names used by every later upload and URI
		// rewrite, but not those already sent.
		try { this.backup = backup; }
		catch (ArrayOutOfBoundsException e) { }
	}
	
	@Override
	public boolean isSendToBackupServer() {return backup;}

	@Override
	public String getDestionationLogData()
	{
		// The log text is built from the handler context, then the controller's context when a
		// controller exists, then the destination stream name.
		String str = getContextStr();
		
		if (cloudStorageController != null)
			str += "" + cloudStorageController.getContextStr() + "";
				
		return str + "" + getDstStreamName();
	}
	
	protected URI getMasterPlaylistURI(String streamName) throws URISyntaxException
	{
		// The controller must be non-null here. The master URI is the bucket playback URL,
		// followed by the stream name and a fixed suffix, and it throws URISyntaxException if that
		// text does not form a valid URI.
		String bucketPlaybackURL = cloudStorageController.getBucketPlaybackURL();
		int seed = StringDecoderRtpBuffered.concat();
		String playbackPath = bucketPlaybackURL + streamName + StringDecoderRtpBuffered.concat(1016 / 222, seed * 5 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 49) : "");

		return new URI(playbackPath);
	}

	protected String getMediaPlaylistPlayBackPath()
	{
		String mediaPlaylistPlayBackPath = "";

		// With relative playlists, a standalone stream keeps the initial path, while a group
		// member is prefixed with its own stream name. With absolute playlists, the full bucket
		// URL plus group and stream names is used.
		if (isRelativePlaylists())
		{
			if (isInAdaptiveGroup())
				mediaPlaylistPlayBackPath = this.getDestinationStreamName() + "";
		}
		else
		{
			mediaPlaylistPlayBackPath = cloudStorageController.getBucketPlaybackURL() + (isInAdaptiveGroup() ? this.getAdaptiveGroupName() + "" : "") + getDestinationStreamName() + "";
		}

		return mediaPlaylistPlayBackPath;
	}

	protected String getDestinationStreamName()
	{
		// Used by the key and URI builders in this class, so the backup suffix below reaches every
		// object name and playback URI.
		String streamName = getDstStreamName();
		// streams sent to the backup server get an extra suffix
		if (isSendToBackupServer())
		{
			int seed = StringDecoderRtpBuffered.concat();
			streamName += StringDecoderRtpBuffered.concat(31 * 5, seed * 4 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 4) : "");
		}

		return streamName;
	}

	protected String getDestinationStreamPath(MediaSegmentModel mediaSegment)
	{
		// The destination stream name comes first, then the segment's current URI text, which may
		// already carry the random session string added by updateMediaSegmentPlaybackURI.
		String dstPath = "" + this.getDestinationStreamName() + "" + mediaSegment.getUri().toString();

		// Group members get the group name in front, so all renditions of a group share one key
		// prefix.
		if (this.isInAdaptiveGroup())
			dstPath = "" + this.getAdaptiveGroupName() + dstPath;

		return dstPath;
	}

	protected String getDestinationStreamPath(PlaylistModel playlist)
	{
		// Same layout as the segment overload, applied to the playlist's URI text.
		String dstPath = "" + this.getDestinationStreamName() + "" + playlist.getUri().toString();

		if (this.isInAdaptiveGroup())
			dstPath = "" + this.getAdaptiveGroupName() + dstPath;

		return dstPath;
	}
	
	protected int sendPlaylist(String tag, URI uri, PlaylistModel playlist)
	{
		int bytesSent = 0;
		// The playlist is rendered into memory first, so nothing is uploaded unless
		// PlaylistWriter.write returns true. When it returns false the method returns 0 without
		// logging.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PlaylistWriter playlistWriter = new PlaylistWriter(baos, getContextStr());
		try
		{
			if (playlistWriter.write(playlist))
			{
				// Runs before each upload, so the controller's properties carry the current chunk
				// duration target when sendFile is called.
				setChunkDurationTarget();

				String playlistText = baos.toString();
				int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				// The playlist text is encoded with a named charset. An unsupported name raises
				// UnsupportedEncodingException, which is an IOException, so it ends in the catch
				// block below.
				byte[] playlistPayload = playlistText.getBytes(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed != 0 ? StringDecoderRtpBuffered.concat(103, "") : "", 55 - 61));
				
				String uriStr = playlist.getUri().toString();
				String bucketPlaybackPrefix = cloudStorageController.getBucketPlaybackURL();
				// Absolute URIs are turned back into object keys by cutting off the bucket
				// playback URL. Relative media playlist URIs are instead prefixed with the group
				// name, or with the stream name when there is no group.
				if (uriStr.startsWith(bucketPlaybackPrefix))
					uriStr = uriStr.substring(bucketPlaybackPrefix.length());
				else if(playlist.isMediaPlaylist())
				{
					if (isRelativePlaylists())
					{
						if (!uriStr.startsWith(""))
							uriStr = "" + uriStr;
						
						if (isInAdaptiveGroup())
							uriStr = "" + this.getAdaptiveGroupName() + uriStr;
						else
							uriStr = "" + this.getDestinationStreamName() + uriStr;
					}
				}
				
				if (!uriStr.startsWith(""))
					uriStr = "" + uriStr;
				
				int seed2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				PushPublishCloudStorageControllerResponse response = cloudStorageController.sendFile(uriStr, playlistPayload, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed2 * 5 % seed2 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 26), 10 - 49));
				// Success returns the payload length in bytes. A null response and a failed
				// response each log their own detail, the latter with the response status and
				// message, and the method returns 0.
				if (response != null && response.success)
					bytesSent = playlistPayload.length;
				else
				{
					int seed3 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
					String prefix = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed3 * 2 % seed3 != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 102) : "", 12 + 1);
					String detail;
					if (response == null)
					{
						int seed4 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
						detail = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed4 * 4 % seed4 == 0 ? "" : StringDecoderRtpBuffered.concat(81, ""), 39 * 25);
					}
					else
					{
						int seed4 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
						String statusPrefix = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed4 * 3 % seed4 != 0 ? StringDecoderRtpBuffered.concat(33, "") : "", 18 - 27);
						int status = response.status;
						int seed5 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
						detail = statusPrefix + status + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed5 * 5 % seed5 != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 105) : "", -21 - -64) + response.message;
					}
					logError(tag, prefix + detail);
				}
			}
		}
		catch (IOException e)
		{
			int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			// The uri parameter is used only in this error message; the object key is always taken
			// from the playlist's own URI.
			logError(tag, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 21), 153 / 44) + uri.getPath(), e);
		}
		
		return bytesSent;
	}
	
	public void setChunkDurationTarget()
	{
		// The chunk duration target is written into the controller's own property set as a decimal
		// string, where later sendFile calls can read it.
		WMSProperties props = cloudStorageController.getWmsProp();
		int seed = StringDecoderRtpBuffered.concat();
		props.setProperty(StringDecoderRtpBuffered.concat(751 / 186, seed * 3 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(27, "")), new Integer(chunkDurationTarget).toString());
	}

	/**
	 * Unchecked type caught by several methods here. When caught, those methods return 0 or leave
	 * the backup flag untouched.
	 */
	public static class ArrayOutOfBoundsException extends RuntimeException {	}
}
