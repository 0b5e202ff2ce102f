// Stand-in for the host's video cloud stream-target API: a plain in-memory cloud service. It
// keeps the stream targets it creates; their playback URLs and bucket-proxy tokens point at the
// stand-in bucket on this machine (standin.VideoCloudBucket), started with the first target.
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;
import standin.VideoCloudBucket;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StreamTargetRequestHandler
{
	public static final long TOKEN_LIFETIME = 3600;

	private static final Map<String, WowzaVideoStreamTarget> streamTargets = new ConcurrentHashMap<String, WowzaVideoStreamTarget>();

	public StreamTargetRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpHandler, boolean debug)
	{
	}

	public WowzaVideoStreamTarget createWvStreamTarget(String name, String region) throws IOException
	{
		String id = UUID.randomUUID().toString().substring(0, 8);
		WowzaVideoStreamTarget target = new WowzaVideoStreamTarget(id, name, region,
				VideoCloudBucket.getInstance().getUrl() + "/files/" + id + "/" + name + "/playlist.m3u8");
		streamTargets.put(id, target);
		return target;
	}

	public WowzaVideoStreamTarget refreshWvStreamTarget(String id)
	{
		return streamTargets.get(id);
	}

	public BucketProxyAuthToken getBucketProxyAuthToken(String id) throws IOException
	{
		WowzaVideoStreamTarget target = streamTargets.get(id);
		if (target == null)
			throw new WowzaVideoAuthException(404, "no stream target " + id);
		return new BucketProxyAuthToken(VideoCloudBucket.getInstance().getUrl(), "streamtargets", "/" + id, target.getName(),
				UUID.randomUUID().toString().substring(0, 8), ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(TOKEN_LIFETIME));
	}
}
