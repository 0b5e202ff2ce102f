/*
 * Pushes HLS playlists and segments to cloud storage through the superclass, adding values to the
 * cloud storage controller's properties along the way. init reads the playlist window length. load
 * may attach a bucket proxy handler before the superclass loads. getPlaylistCount caps the
 * playlist length by that window, and sendMediaPlaylist uses the capped count to record total and
 * chunk durations. getDstStreamName names the destination after the video's shorter side when the
 * codec config gives a size.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.StringUtils;
import com.lanteza.video.pushpublish.protocol.cupertino.PushPublishVideoHTTPCupertinoCloudStorageHandler;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.BucketProxyRequestHandler;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Map;

public class PushPublishHTTPCupertinoWowzaVideoHandler extends PushPublishVideoHTTPCupertinoCloudStorageHandler
{

	/**
	 * Default playlist window in milliseconds: 28,800,000 ms is eight hours.
	 */
	private static final int defaultWindowMs = 28800000;
	/**
	 * Stays at the default until init reads the application property.
	 */
	private int windowMs = defaultWindowMs;
	/**
	 * Cached once a positive size is found, so the codec config is parsed only until it yields a
	 * size.
	 */
	private String resolutionStreamName;

	public PushPublishHTTPCupertinoWowzaVideoHandler() throws LicensingException
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> entryMap, Map<String, String> props, IPushPublisher pushPublisher, boolean debug)
	{
		// The superclass runs first, so its setup is done before the window is read.
		super.init(appInstance, srcStreamName, stream, entryMap, props, pushPublisher, debug);

		WMSProperties appProps = appInstance.getProperties();
		int concatSeed = StringDecoderRtpBuffered.concat();
		// Falls back to defaultWindowMs when the application property is absent.
		windowMs = appProps.getPropertyInt(StringDecoderRtpBuffered.concat(1077 / 194, (concatSeed * 5) % concatSeed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 9) : ""), defaultWindowMs);
	}

	@Override
	public void load(HashMap<String, String> storageConfig)
	{
		try
		{
			int nameSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			String streamTargetId = PushPublishUtils.getMapString(storageConfig, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((nameSeed * 5) % nameSeed != 0 ? StringDecoderRtpBuffered.concat(109, "") : "", -9 - -60));
			// With no stream target id, nothing is added and only the superclass load runs.
			if (!StringUtils.isEmpty(streamTargetId))
			{
				// Look up the bucket proxy handler registered for this stream target
				WMSProperties appProps = appInstance.getProperties();
				int lookupSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				// The application property key is a decoded prefix followed by the stream target
				// id.
				BucketProxyRequestHandler bucketWrapper = (BucketProxyRequestHandler) appProps.getProperty(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((lookupSeed * 4) % lookupSeed == 0 ? "" : StringDecoderRtpBuffered.concat(66, ""), 57 * 39) + streamTargetId);
				if (bucketWrapper != null)
				{
					int propSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
					// Stored before super.load so the handler is already in the controller
					// properties during that call.
					cloudStorageControllerProps.setProperty(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((propSeed * 2) % propSeed == 0 ? "" : StringDecoderRtpBuffered.concat(68, ""), 11 * 27), bucketWrapper);
				}
			}

			super.load(storageConfig);
		}
		catch (ArrayOutOfBoundsException e)
		{
		}
	}

	public String getDstStreamName()
	{
		if (resolutionStreamName == null && srcStream != null)
		{
			// Uses the codec config in effect at the stream's latest timecode; the low nibble of
			// the packet's first byte is passed as the codec id.
			AMFPacket packet = srcStream.getVideoCodecConfigPacket(srcStream.getMaxTimecode());
			if (packet != null)
			{
				MediaCodecInfoVideo codecVideo = new MediaCodecInfoVideo(packet.getData(), packet.getFirstByte() & 0x0F);
				int videoW = codecVideo.getVideoWidth();
				if (videoW == 0)
					videoW = codecVideo.getDisplayWidth();

				int videoH = codecVideo.getVideoHeight();
				if (videoH == 0)
					videoH = codecVideo.getDisplayHeight();

				// The shorter side names the stream, for example 1920x1080 gives "1080". If one
				// side is zero, the other is used. If both are zero, nothing is cached and
				// dstStreamName is returned.
				int videoSize = Math.min(videoW, videoH);
				if (videoSize == 0)
					videoSize = Math.max(videoW, videoH);

				if (videoSize > 0)
					resolutionStreamName = "" + videoSize;
			}
		}

		if (resolutionStreamName != null)
			return resolutionStreamName;
		
		return dstStreamName;
	}

	@Override
	public int deleteMediaSegment(MediaSegmentModel segmentInfo)
	{
		try
		{
			return super.deleteMediaSegment(segmentInfo);
		}
		catch (ArrayOutOfBoundsException e)
		{
		}

		// Reached only when the nested exception is thrown, in which case the delete reports 0.
		return 0;
	}

	@Override
	public int sendMediaPlaylist(PlaylistModel m3u8Info)
	{
		WMSProperties cloudProps = cloudStorageController.getWmsProp();
		// Set the playlist duration properties only once
		int keySeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		if (!cloudProps.containsKey(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((keySeed * 4) % keySeed == 0 ? "" : StringDecoderRtpBuffered.concat(35, ""), 25 * 43)))
		{
			int numChunks = getPlaylistCount();
			// Integer seconds: 2880 chunks with a 10000 ms target give 2880 * 10 = 28800. A 6500
			// ms target truncates to 6 s per chunk.
			int totalDuration = numChunks * (chunkDurationTarget / 1000);

			int totalSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			cloudProps.setProperty(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((totalSeed * 5) % totalSeed == 0 ? "" : StringDecoderRtpBuffered.concat(76, ""), 49 + 34), String.valueOf(totalDuration));
			int windowSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			cloudProps.setProperty(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((windowSeed * 4) % windowSeed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 120), 676 / 108), String.valueOf(totalDuration));
			int chunkSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			cloudProps.setProperty(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((chunkSeed * 5) % chunkSeed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 55), 75 + 84), String.valueOf(chunkDurationTarget / 1000));
		}

		return super.sendMediaPlaylist(m3u8Info);
	}

	@Override
	public int sendMediaSegment(MediaSegmentModel segmentInfo)
	{
		// Uses the segment's own duration when its Cupertino chunk info exists, otherwise the
		// target duration.
		long chunkDuration = chunkDurationTarget;
		IMediaSegment chunkInfo = (IMediaSegment) segmentInfo.getChunkInfoCupertino();
		if (chunkInfo != null)
			chunkDuration = chunkInfo.getDuration();

		WMSProperties cloudProps = cloudStorageController.getWmsProp();
		int durationSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		// Set before delegating, so the value is in place during the superclass send.
		cloudProps.setProperty(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((durationSeed * 4) % durationSeed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 50), 1022 / 155), chunkDuration);

		return super.sendMediaSegment(segmentInfo);
	}

	@Override
	public int getPlaylistCount()
	{
		int currentCount = super.getPlaylistCount();

		// With the default window and a 10000 ms target the cap is 2880; a 6000 ms target gives
		// 4800. A non-positive target is treated as 10000 ms, which avoids dividing by zero.
		int maxCount = windowMs / (chunkDurationTarget > 0 ? chunkDurationTarget : 10000);
		// A superclass count of -1 is also replaced by the cap.
		if (currentCount == -1 || currentCount > maxCount)
			currentCount = maxCount;

		return currentCount;
	}

	/**
	 * A plain RuntimeException with no members. The catch blocks in load and deleteMediaSegment
	 * catch only this type.
	 */
	@SuppressWarnings("serial")
	public static class ArrayOutOfBoundsException extends RuntimeException
	{

	}
}
