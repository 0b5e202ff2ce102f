/*
 * Turns file and bucket operations into blocking requests on the media transport. Each request
 * goes to the transport provider, and the calling thread waits on a queue until an answer is
 * offered or the timeout passes. Uploads first get a Content-Type header and a Cache-Control
 * header, chosen by whether the name ends in .m3u8. A subclass must set mediaTransportProvider;
 * without a ready provider, every request fails at once.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.media.IMediaTransportProvider;
import com.lanteza.wms.transport.media.IMediaTransportProviderConfiguration;
import com.lanteza.wms.transport.media.IMediaTransportResponse;
import com.lanteza.wms.transport.media.MediaTransport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Base of the cloud-storage controllers (the one the video cloud controller also extends): the
 * settings, logging and cache headers they share, and the requests a bucket takes through the
 * host's media transport. A request goes to the transport provider, which reports the object's
 * status to the controller's provider listener; that hands it to setResponseObject, and the
 * waiting request returns it as its response.
 */
public abstract class PushPublishCloudStorageControllerBase implements IPushPublishCloudStorageController
{
	/**
	 * Milliseconds a request waits for its answer. After that it returns an unsuccessful response
	 * saying there was no response.
	 */
	public static final long RESPONSE_TIMEOUT = 30000;

	protected final String CLASSNAME = getClass().getSimpleName();
	protected WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
	protected boolean debugLog = false;
	protected WMSProperties wmsProperties = null;
	protected String bucketName = null;
	protected Map<String, String> transportObjHeaders = new HashMap<String, String>();

	protected MediaTransport mediaTransport = null;
	protected IMediaTransportProvider mediaTransportProvider = null;
	protected IMediaTransportProviderConfiguration mediaTransportProviderConfig = null;

	/**
	 * Carries answers from the transport's side to the waiting request. Because transportRequest
	 * is synchronized, at most one request waits on it at a time.
	 */
	private BlockingQueue<IMediaTransportResponse> responses = new LinkedBlockingQueue<IMediaTransportResponse>();

	public void init(boolean debug)
	{
		debugLog = debug;
	}

	/**
	 * Reads bucketName and transportObjHeaders ("name: value" pairs separated by "|", sent with
	 * every object) from the properties.
	 */
	@Override
	public boolean init(WMSProperties props, boolean debug)
	{
		init(debug);
		wmsProperties = props;
		if (props != null)
		{
			bucketName = props.getPropertyStr("bucketName", bucketName);
			// For example, "x-a: 1|x-b: 2" gives two headers. A piece without a colon, or one
			// starting with a colon, is dropped, and names and values are trimmed. Headers from
			// repeated init calls accumulate, since the map is never cleared.
			for (String header : props.getPropertyStr("transportObjHeaders", "").split("\\|"))
			{
				int colon = header.indexOf(':');
				if (colon > 0)
					transportObjHeaders.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
		}
		// Always returns true, even when props is null.
		return true;
	}

	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String remoteFileName, PacketFragmentList fragmentList, String mimeType)
	{
		// A null fragment list is passed on as null data.
		return sendFile(remoteFileName, fragmentList == null ? null : fragmentList.toByteArray(), mimeType);
	}

	protected PushPublishCloudStorageControllerResponse sendFile(String remoteFileName, byte[] data, String mimeType, Map<String, String> headers, Map<String, String> parameters)
	{
		// headers must be mutable, since Content-Type and Cache-Control are written into it. An
		// empty or null mime type leaves any Content-Type already there.
		if (mimeType != null && !mimeType.isEmpty())
			headers.put("Content-Type", mimeType);
		// Seconds since 1970, handed to the cache-header methods; the ones in this class ignore
		// it.
		String epoch = String.valueOf(System.currentTimeMillis() / 1000);
		// Names ending in .m3u8 get the playlist cache header (max-age=1 by default). All other
		// names get the media header (max-age=86400 by default).
		if (remoteFileName.endsWith(".m3u8"))
			setCachePlayListHeaders(epoch, headers, wmsProperties);
		else
			setCacheMediaHeaders(epoch, headers, wmsProperties);
		return transportRequest("PUT", remoteFileName, data, headers, parameters);
	}

	protected PushPublishCloudStorageControllerResponse deleteFile(String remoteFileName, Map<String, String> headers, Map<String, String> parameters)
	{
		return transportRequest("DELETE", remoteFileName, null, headers, parameters);
	}

	/**
	 * Creates the bucket, sending the configuration body.
	 */
	protected PushPublishCloudStorageControllerResponse createBucket(String body, Map<String, String> headers, Map<String, String> parameters)
	{
		// body must not be null, because it is encoded as UTF-8 bytes.
		return makeBucketRequest(body.getBytes(StandardCharsets.UTF_8), "PUT", null, headers, parameters);
	}

	protected PushPublishCloudStorageControllerResponse deleteBucket(Map<String, String> headers, Map<String, String> parameters)
	{
		return makeBucketRequest(null, "DELETE", null, headers, parameters);
	}

	protected PushPublishCloudStorageControllerResponse getBucketContents(Map<String, String> headers, Map<String, String> parameters)
	{
		return makeBucketRequest(null, "GET", null, headers, parameters);
	}

	/**
	 * A request on the bucket itself, or on its resource when one is named.
	 */
	protected PushPublishCloudStorageControllerResponse makeBucketRequest(byte[] data, String method, String resource, Map<String, String> headers, Map<String, String> parameters)
	{
		// A null resource addresses the bucket itself rather than an object in it.
		return transportRequest(method, resource, data, headers, parameters);
	}

	/**
	 * Deletes every file the bucket's listing names.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse clearBucketContents()
	{
		// A failed listing, or one with no body, is returned as is, and nothing is deleted.
		PushPublishCloudStorageControllerResponse response = getBucketContents();
		if (response == null || !response.success || response.data == null)
			return response;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser refuses any DOCTYPE declaration, so a listing that carries one ends in
			// the error response below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The text of every Key element, at any depth, is taken as a file name to delete.
			NodeList keys = factory.newDocumentBuilder().parse(new ByteArrayInputStream((byte[])response.data)).getElementsByTagName("Key");
			for (int i = 0; i < keys.getLength(); i++)
			{
				PushPublishCloudStorageControllerResponse deleted = deleteFile(keys.item(i).getTextContent());
				// The result stays the listing's response unless a delete fails. It then becomes
				// the last failed delete, and the later deletes still run.
				if (deleted == null || !deleted.success)
					response = deleted;
			}
		}
		catch (Exception e)
		{
			logError("clearBucketContents", e.toString(), e);
			// A parse or parser setup error produces a new response whose message is the exception
			// text.
			response = new PushPublishCloudStorageControllerResponse();
			response.message = e.toString();
		}
		return response;
	}

	protected synchronized PushPublishCloudStorageControllerResponse transportRequest(String method, String objectName, byte[] data, Map<String, String> headers, Map<String, String> parameters)
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		if (mediaTransportProvider == null || !mediaTransportProvider.isReady())
		{
			response.message = "no media transport provider";
			logError("transportRequest", response.message + ": " + method + " " + objectName);
			return response;
		}
		// Drops any answer still queued from an earlier request before sending this one.
		responses.clear();
		mediaTransportProvider.transportObject(method, bucketName, objectName, data, headers, parameters);
		IMediaTransportResponse responseObject = null;
		try
		{
			// An interrupt ends the wait early and restores the thread's interrupt flag. The
			// request then reports no response.
			responseObject = responses.poll(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		if (responseObject == null)
		{
			response.message = "no response: " + method + " " + objectName;
			return response;
		}
		// data is the body from the transport's success data, under DATA_BODY.
		response.success = responseObject.getSuccess();
		response.status = responseObject.getStatus();
		response.message = responseObject.getBasicMessage();
		response.data = responseObject.getSuccessData(IMediaTransportResponse.DATA_BODY);
		return response;
	}

	/**
	 * Takes the transport's answer to the waiting request.
	 */
	protected void setResponseObject(IMediaTransportResponse transportResponse)
	{
		// Never blocks, since a LinkedBlockingQueue made without a capacity has no practical
		// bound.
		responses.offer(transportResponse);
	}

	protected String getMediaCacheHeader(String contentType, WMSProperties props)
	{
		// Read from the properties on each upload, so a changed value applies to the next send.
		// For example, mediaCacheMaxAge=600 gives max-age=600.
		return "max-age=" + props.getPropertyInt("mediaCacheMaxAge", 86400);
	}

	protected String getPlaylistCacheHeader(String contentType, WMSProperties props)
	{
		return "max-age=" + props.getPropertyInt("playlistCacheMaxAge", 1);
	}

	protected void setCacheMediaHeaders(String defaultEpoch, Map<String, String> headers, WMSProperties transportObjProperties)
	{
		headers.put("Cache-Control", getMediaCacheHeader(headers.get("Content-Type"), transportObjProperties));
	}

	protected void setCachePlayListHeaders(String defaultEpoch, Map<String, String> headers, WMSProperties transportObjProperties)
	{
		headers.put("Cache-Control", getPlaylistCacheHeader(headers.get("Content-Type"), transportObjProperties));
	}

	@Override
	public String getContextStr()
	{
		// The bucket name serves as the controller's context string.
		return bucketName;
	}

	@Override
	public WMSProperties getWmsProp()
	{
		return wmsProperties;
	}

	protected void logDebug(String method, String message)
	{
		// Debug messages are logged at info level, and only when debug was set at init.
		if (debugLog)
			logger.info(method + ": " + message);
	}

	protected void logError(String method, String message)
	{
		logger.error(method + ": " + message);
	}

	protected void logError(String method, String message, Exception e)
	{
		logger.error(method + ": " + message, e);
	}
}
