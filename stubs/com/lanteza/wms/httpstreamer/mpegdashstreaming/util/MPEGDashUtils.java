// Stand-in for the host's MPEG-DASH helpers: manifest durations, codec names, frame rate and
// aspect ratio text, and a PSSH box for a DRM system.
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

public class MPEGDashUtils
{
	/** An ISO 8601 duration, e.g. PT1M30.5S. */
	public static String millisToDurationStr(long millis)
	{
		return Duration.ofMillis(millis).toString();
	}

	/** 7 is H.264, 12 H.265. */
	public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo codecInfo)
	{
		return codecId == 7 ? "avc1" : codecId == 12 ? "hev1" : null;
	}

	/** 1 is AC-3, 10 AAC. */
	public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio codecInfo)
	{
		return codecId == 1 ? "ac-3" : codecId == 10 ? "mp4a.40.2" : null;
	}

	/** A whole frame rate as is, any other as a fraction of 1000. */
	public static String frameRateToFrString(double frameRate)
	{
		return frameRate == Math.rint(frameRate) ? String.valueOf((long)frameRate) : Math.round(frameRate * 1000) + "/1000";
	}

	/** The picture aspect ratio, e.g. 16:9; null for an unknown size. */
	public static String frameSizeToArString(int width, int height)
	{
		if (width <= 0 || height <= 0)
			return null;
		int a = width, b = height;
		while (b != 0)
		{
			int t = a % b;
			a = b;
			b = t;
		}
		return (width / a) + ":" + (height / a);
	}

	/** A version 0 PSSH box for the DRM system, without data. */
	public static byte[] createPSSHBox(CencInfo cencInfo, ICencDRMInfo drmInfo)
	{
		UUID systemId = UUID.fromString(drmInfo.getSystemId());
		ByteBuffer box = ByteBuffer.allocate(32);
		box.putInt(32).put("pssh".getBytes(StandardCharsets.US_ASCII)).putInt(0);
		box.putLong(systemId.getMostSignificantBits()).putLong(systemId.getLeastSignificantBits()).putInt(0);
		return box.array();
	}
}
