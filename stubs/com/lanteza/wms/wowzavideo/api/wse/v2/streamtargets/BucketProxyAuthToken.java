// Stand-in for the host's bucket-proxy auth token of a video cloud stream target: where the
// target's files go in the stand-in bucket (standin.VideoCloudBucket) and until when the token
// holds. Upload request URIs ask the bucket for a pre-signed URL; delete URIs name the file.
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import java.net.URI;
import java.time.ZonedDateTime;

public class BucketProxyAuthToken
{
	private final String bucketUrl;
	private final String bucket;
	private final String rootPath;
	private final String streamName;
	private final String uptimeId;
	private final ZonedDateTime expiresAt;

	public BucketProxyAuthToken(String bucketUrl, String bucket, String rootPath, String streamName, String uptimeId, ZonedDateTime expiresAt)
	{
		this.bucketUrl = bucketUrl;
		this.bucket = bucket;
		this.rootPath = rootPath;
		this.streamName = streamName;
		this.uptimeId = uptimeId;
		this.expiresAt = expiresAt;
	}

	public boolean isWildcardUploadUrl()
	{
		return false;
	}

	public URI getRequestUri(String fileKey, boolean delete)
	{
		return URI.create(bucketUrl + (delete ? "/files" : "/sign") + rootPath + "/" + fileKey);
	}

	public boolean willBeExpired(ZonedDateTime time)
	{
		return !time.isBefore(expiresAt);
	}

	public String getBucket()
	{
		return bucket;
	}

	public String getBucketRootPath()
	{
		return rootPath;
	}

	public String getSurrogateKey()
	{
		return bucket + rootPath;
	}

	public String getHeaderPrefix()
	{
		return "x-" + bucket + "-meta-";
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getUptimeId()
	{
		return uptimeId;
	}
}
