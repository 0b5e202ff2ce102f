/*
 * Uploads and deletes files in a storage bucket through a proxy, using a replaceable auth token
 * that supplies request URIs. uploadFile first checks that the token is not about to expire.
 * resolveUploadUrl then gets a pre-signed URL, either fetched with a GET whose JSON reply holds
 * the URL and its expiry or reused from cachedUrl for wildcard tokens, and the bytes are PUT to
 * it. Uploaded keys that pass the optional suffix filter are kept in pendingDeletes, and shutdown
 * deletes them on a background thread. Errors during the HTTP work are caught and written into the
 * returned response's message.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.BucketProxyAuthToken;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BucketProxyRequestHandler
{
	/**
	 * logClassName starts every log line written by this class.
	 */
	private final static Class<BucketProxyRequestHandler> logClass = BucketProxyRequestHandler.class;
	private final static String logClassName = logClass.getSimpleName();

	private final HttpRequestHandler httpHandler;
	private final String instanceName;
	/**
	 * When true, only keys accepted by matchesSuffix are queued in pendingDeletes; when false,
	 * every successfully uploaded key is queued.
	 */
	private final boolean suffixFilter;
	private final boolean debugLogging;
	private final WMSLogger logger;

	// uploaded files that are removed from the bucket again on shutdown
	private final Set<String> pendingDeletes = ConcurrentHashMap.newKeySet();
	/**
	 * Set once by shutdown and read by upload threads. When set, it makes uploadFile skip the PUT,
	 * or delete the file at once if the PUT finished after shutdown began.
	 */
	private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

	/**
	 * In-flight GET for a wildcard pre-signed URL. fetchPreSignedUrl joins it instead of sending a
	 * second request, and clears it on every exit.
	 */
	private CompletableFuture<HttpResponse<String>> pendingRequest;
	/**
	 * Reused for every wildcard key until isExpiring reports it near expiry; it is not used for
	 * non-wildcard tokens.
	 */
	private PreSignedUrl cachedUrl;
	/**
	 * Null until updateAuthToken is called. While it is null, uploads and deletes only set a
	 * failure message and the getters return null.
	 */
	private BucketProxyAuthToken authToken;

	public BucketProxyRequestHandler(final IApplicationInstance appInstance, final HttpRequestHandler httpHandler, final String instanceName, final boolean suffixFilter, final boolean debugLogging)
	{
		this.httpHandler = httpHandler;
		this.instanceName = instanceName;
		this.suffixFilter = suffixFilter;
		this.debugLogging = debugLogging;
		this.logger = WMSLoggerFactory.getLoggerObj(logClass, appInstance);
	}

	/**
	 * Later uploads and deletes use the new token. cachedUrl is not cleared here, so a wildcard
	 * URL signed earlier stays in use until it nears expiry.
	 */
	public void updateAuthToken(final BucketProxyAuthToken authToken)
	{
		this.authToken = authToken;
	}

	/**
	 * Returns empty when there is no token or when fetchPreSignedUrl returns null. A non-200
	 * reply, bad JSON or a bad URI throws instead, and uploadFile's outer catch handles it.
	 */
	private Optional<URI> resolveUploadUrl(final String fileKey, final Map<String, String> fileHeaders)
	{
		if (this.authToken == null) return Optional.empty();

		if (this.authToken.isWildcardUploadUrl())
		{
			// a wildcard URL is signed once for the first path segment and reused for the rest of the key
			final int start = fileKey.startsWith("") ? 1 : 0;
			final int delimitIndex = fileKey.indexOf("", start);
			// wildcard is the part of the key from start up to end, where end is the first match
			// of the delimiter at or after start, or the key length if there is none. The part of
			// the key from end onward is appended to the signed URL below.
			final int end = delimitIndex == -1 ? fileKey.length() : delimitIndex;
			final String wildcard = fileKey.substring(start, end);
			// Refetches only when nothing is cached or the cached URL is expiring. A null result
			// leaves cachedUrl null, so the next call tries again.
			if (this.cachedUrl == null || this.cachedUrl.isExpiring()) this.cachedUrl = this.fetchPreSignedUrl(wildcard, fileHeaders);
			// URI.create throws IllegalArgumentException if the joined text is not a valid URI,
			// and uploadFile's outer catch takes it.
			if (this.cachedUrl != null) return Optional.of(URI.create(this.cachedUrl.url + fileKey.substring(end)));
		}
		else
		{
			// Non-wildcard tokens sign each key on its own, costing one GET per upload.
			final PreSignedUrl url = this.fetchPreSignedUrl(fileKey, fileHeaders);
			if (url != null) return Optional.of(URI.create(url.url));
		}
		return Optional.empty();
	}

	/**
	 * Sends a GET to the token's URI for the key and parses the JSON reply into a PreSignedUrl;
	 * getRequestUri gets false here, while deleteFile passes true. It returns null when either
	 * field is missing or not a string. Any status other than 200 throws WowzaVideoAuthException,
	 * and a JSON parse error is rethrown wrapped in RuntimeException.
	 */
	private PreSignedUrl fetchPreSignedUrl(final String fileKey, final Map<String, String> fileHeaders)
	{
		try
		{
			final CompletableFuture<HttpResponse<String>> requestFuture;
			// For wildcard tokens an already started request is joined rather than repeated.
			// pendingRequest is only ever set for wildcard tokens.
			if (this.authToken.isWildcardUploadUrl() && this.pendingRequest != null) requestFuture = this.pendingRequest;
			else
			{
				final URI requestUri = this.authToken.getRequestUri(fileKey, false);
				// Debug-only log of instance name, key, request URI and headers.
				if (this.debugLogging)
				{
					final int prefixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
					final String prefix = PushPublishWowzaCdnHandlerDecoder.copyValueOf(prefixKey * 2 % prefixKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 16), 645 / 106);
					final int infixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
					final String infix = PushPublishWowzaCdnHandlerDecoder.copyValueOf(infixKey * 4 % infixKey != 0 ? StringDecoderRtpBuffered.concat(103, "") : "", -63 - 53);
					final int suffixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
					this.logger.info(logClassName + prefix + this.instanceName + "" + fileKey + infix + requestUri + PushPublishWowzaCdnHandlerDecoder.copyValueOf(suffixKey * 2 % suffixKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 43), 362 / 120) + fileHeaders);
				}
				// getWithRetry returns a future, and the join below blocks the caller. If the
				// future fails, join throws CompletionException.
				requestFuture = this.httpHandler.getWithRetry(requestUri, fileHeaders);
				if (this.authToken.isWildcardUploadUrl()) this.pendingRequest = requestFuture;
			}

			final HttpResponse<String> response = requestFuture.join();
			// Only 200 is accepted; for example, 201 or 403 throw with that status and the reply
			// body.
			if (response.statusCode() != HttpURLConnection.HTTP_OK) throw new WowzaVideoAuthException(response.statusCode(), response.body());
			final ObjectMapper objectMapper = new ObjectMapper();
			try
			{
				final JsonNode rootNode = objectMapper.readTree(response.body());
				final int uploadKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
				// findPath searches the whole tree, at any depth, for the first field with the
				// given name. When the field is absent it returns a missing node rather than null,
				// which the isTextual check below rejects.
				final JsonNode uploadPath = rootNode.findPath(PushPublishWowzaCdnHandlerDecoder.copyValueOf(uploadKey * 2 % uploadKey != 0 ? StringDecoderRtpBuffered.concat(17, "") : "", -13 - 1));
				final int expiresKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
				final JsonNode expiresAt = rootNode.findPath(PushPublishWowzaCdnHandlerDecoder.copyValueOf(expiresKey * 4 % expiresKey == 0 ? "" : StringDecoderRtpBuffered.concat(119, ""), 61 * 5));
				if (!uploadPath.isTextual() || !expiresAt.isTextual()) return null;
				final PreSignedUrl url = new PreSignedUrl(uploadPath.textValue(), expiresAt.textValue());
				// Debug-only log of the key and the parsed URL, formatted by
				// PreSignedUrl.toString.
				if (this.debugLogging)
				{
					final int prefixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
					final String prefix = PushPublishWowzaCdnHandlerDecoder.copyValueOf(prefixKey * 4 % prefixKey != 0 ? PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 80) : "", 48 - 11);
					final int suffixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
					this.logger.info(logClassName + prefix + this.instanceName + fileKey + PushPublishWowzaCdnHandlerDecoder.copyValueOf(suffixKey * 5 % suffixKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 103), 34 - 2) + url);
				}
				return url;
			}
			catch (JsonProcessingException e)
			{
				throw new RuntimeException(e);
			}
		}
		finally
		{
			// Cleared even when an exception is thrown, so a failed shared request is not joined
			// again by the next call.
			this.pendingRequest = null;
		}
	}

	/**
	 * PUTs fileData to a pre-signed URL and reports the outcome in the returned response, blocking
	 * on both the URL fetch and the PUT. The upload runs only while a token is present and not
	 * about to expire. Otherwise, or when no URL can be resolved, only a message is set.
	 */
	public PushPublishCloudStorageControllerResponse uploadFile(final String fileKey, final byte[] fileData, final Map<String, String> fileHeaders)
	{
		final PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		try
		{
			if (this.authToken != null)
			{
				final int zoneKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
				// willBeExpired is given the current time in a fixed zone. A token close to expiry
				// skips the upload and falls through to the failure message below.
				if (!this.authToken.willBeExpired(ZonedDateTime.now(ZoneId.of(PushPublishWowzaCdnHandlerDecoder.copyValueOf(zoneKey * 3 % zoneKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 8), 69 + 5)))))
				{
					// With a URL the file is uploaded; without one, only a message is set and
					// success is left untouched.
					this.resolveUploadUrl(fileKey, fileHeaders).ifPresentOrElse(fileUrl ->
					{
						try
						{
							if (this.debugLogging)
							{
								final int prefixKey = StringDecoderRtpBuffered.concat();
								final String prefix = StringDecoderRtpBuffered.concat(46 + 114, prefixKey * 5 % prefixKey == 0 ? "" : StringDecoderRtpBuffered.concat(72, ""));
								final int suffixKey = StringDecoderRtpBuffered.concat();
								this.logger.info(logClassName + prefix + this.instanceName + fileKey + StringDecoderRtpBuffered.concat(101 + 77, suffixKey * 2 % suffixKey == 0 ? "" : StringDecoderRtpBuffered.concat(99, "")) + fileUrl);
							}
							// Once shutdown has begun, no PUT is sent and nothing is queued, but
							// the call is reported as successful with a message.
							if (this.shuttingDown.get())
							{
								response.success = true;
								final int messageKey = StringDecoderRtpBuffered.concat();
								response.message = StringDecoderRtpBuffered.concat(29 + 57, messageKey * 4 % messageKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 41));
								return;
							}
							// Blocks on the PUT. A failure lands in the catch below, which only
							// sets the message.
							final HttpResponse<String> httpResponse = this.httpHandler.putWithRetry(fileUrl, fileData, fileHeaders).join();
							if (this.debugLogging)
							{
								final int prefixKey = StringDecoderRtpBuffered.concat();
								final String prefix = StringDecoderRtpBuffered.concat(-40 - -8, prefixKey * 4 % prefixKey == 0 ? "" : StringDecoderRtpBuffered.concat(113, ""));
								final int statusKey = StringDecoderRtpBuffered.concat();
								final String statusLabel = StringDecoderRtpBuffered.concat(47 * 47, statusKey * 5 % statusKey != 0 ? PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 53) : "");
								final int statusCode = httpResponse.statusCode();
								final int bodyKey = StringDecoderRtpBuffered.concat();
								this.logger.info(logClassName + prefix + this.instanceName + fileKey + statusLabel + statusCode + StringDecoderRtpBuffered.concat(-8 - 52, bodyKey * 2 % bodyKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 121)) + httpResponse.body());
							}
							// Only 200 marks success and queues the key. Any other status is still
							// copied into status and message.
							if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK)
							{
								response.success = true;
								if (!this.suffixFilter || this.matchesSuffix(fileKey))
								{
									// Shutdown may have started during the PUT, after
									// deleteRemainingFiles took its snapshot. So the file is
									// deleted right away instead of being queued where nothing
									// would remove it.
									if (this.shuttingDown.get()) this.deleteFile(fileKey);
									else this.pendingDeletes.add(fileKey);
								}
							}
							response.status = httpResponse.statusCode();
							response.message = httpResponse.body();
						}
						catch (Exception e)
						{
							if (this.debugLogging)
							{
								final int prefixKey = StringDecoderRtpBuffered.concat();
								final String prefix = StringDecoderRtpBuffered.concat(475 / 109, prefixKey * 5 % prefixKey != 0 ? PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 109) : "");
								final int suffixKey = StringDecoderRtpBuffered.concat();
								this.logger.error(logClassName + prefix + this.instanceName + fileKey + StringDecoderRtpBuffered.concat(995 / 156, suffixKey * 4 % suffixKey == 0 ? "" : StringDecoderRtpBuffered.concat(87, "")), e);
							}
							response.message = e.getMessage();
						}
					}, () ->
					{
						final int messageKey = StringDecoderRtpBuffered.concat();
						response.message = StringDecoderRtpBuffered.concat(52 - 5, messageKey * 4 % messageKey != 0 ? PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 83) : "");
					});
					// Returning here means the token failure message below is set only when the
					// token is missing or about to expire.
					return response;
				}
			}

			final int messageKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
			// Reached when there is no token or it is about to expire.
			response.message = PushPublishWowzaCdnHandlerDecoder.copyValueOf(messageKey * 2 % messageKey != 0 ? PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 19) : "", 49 * 7);
		}
		catch (Exception e)
		{
			if (this.debugLogging)
			{
				final int prefixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
				final String prefix = PushPublishWowzaCdnHandlerDecoder.copyValueOf(prefixKey * 2 % prefixKey != 0 ? PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 47) : "", -55 - -27);
				final int suffixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
				this.logger.error(logClassName + prefix + this.instanceName + fileKey + PushPublishWowzaCdnHandlerDecoder.copyValueOf(suffixKey * 5 % suffixKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 102), 95 + 89), e);
			}
			// Covers errors from resolveUploadUrl, such as WowzaVideoAuthException,
			// CompletionException from join, a bad URI or an unparsable expiry.
			response.message = e.getMessage();
		}
		return response;
	}

	// only files with one of the tracked suffixes are queued for removal
	private boolean matchesSuffix(final String filename)
	{
		// Both suffixes are rebuilt on every call, and a key matches when it ends with either one.
		final String[] suffixes = new String[2];
		final int firstKey = StringDecoderRtpBuffered.concat();
		suffixes[0] = StringDecoderRtpBuffered.concat(59 - 35, firstKey * 3 % firstKey != 0 ? StringDecoderRtpBuffered.concat(91, "") : "");
		final int secondKey = StringDecoderRtpBuffered.concat();
		suffixes[1] = StringDecoderRtpBuffered.concat(110 - 101, secondKey * 2 % secondKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 97));
		return Arrays.stream(suffixes).anyMatch(filename::endsWith);
	}

	/**
	 * Sends a DELETE for the key and waits for it; any 2xx status counts as success, so 204 passes
	 * and 404 fails. On success the key is dropped from pendingDeletes. As in uploadFile, a
	 * missing or nearly expired token only sets a message.
	 */
	public PushPublishCloudStorageControllerResponse deleteFile(final String fileKey)
	{
		final PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		if (this.authToken != null)
		{
			final int zoneKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
			if (!this.authToken.willBeExpired(ZonedDateTime.now(ZoneId.of(PushPublishWowzaCdnHandlerDecoder.copyValueOf(zoneKey * 3 % zoneKey == 0 ? "" : StringDecoderRtpBuffered.concat(97, ""), 30 - 59)))))
			{
				try
				{
					final URI requestUri = this.authToken.getRequestUri(fileKey, true);
					if (this.debugLogging)
					{
						final int prefixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
						final String prefix = PushPublishWowzaCdnHandlerDecoder.copyValueOf(prefixKey * 2 % prefixKey != 0 ? StringDecoderRtpBuffered.concat(64, "") : "", 102 - 64);
						final int suffixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
						this.logger.info(logClassName + prefix + this.instanceName + fileKey + PushPublishWowzaCdnHandlerDecoder.copyValueOf(suffixKey * 5 % suffixKey == 0 ? "" : StringDecoderRtpBuffered.concat(118, ""), 1373 / 234) + requestUri);
					}
					// thenAccept fills in the response from the reply. join then blocks until it
					// has run, so response.success is already set when it is read below.
					this.httpHandler.deleteWithRetry(requestUri).thenAccept(httpResponse ->
					{
						if (this.debugLogging)
						{
							final int prefixKey = StringDecoderRtpBuffered.concat();
							final String prefix = StringDecoderRtpBuffered.concat(257 / 49, prefixKey * 4 % prefixKey != 0 ? PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 116) : "");
							final int statusKey = StringDecoderRtpBuffered.concat();
							final String statusLabel = StringDecoderRtpBuffered.concat(33 * 29, statusKey * 5 % statusKey != 0 ? StringDecoderRtpBuffered.concat(57, "") : "");
							final int statusCode = httpResponse.statusCode();
							final int bodyKey = StringDecoderRtpBuffered.concat();
							this.logger.info(logClassName + prefix + this.instanceName + fileKey + statusLabel + statusCode + StringDecoderRtpBuffered.concat(51 - 38, bodyKey * 4 % bodyKey != 0 ? StringDecoderRtpBuffered.concat(44, "") : "") + httpResponse.body());
						}
						response.status = httpResponse.statusCode();
						response.success = httpResponse.statusCode() >= 200 && httpResponse.statusCode() < 300;
					}).join();
					// The removal matters when deleteFile is called directly; inside
					// deleteRemainingFiles the set has already been cleared.
					if (response.success) this.pendingDeletes.remove(fileKey);
				}
				catch (Exception e)
				{
					response.message = e.getMessage();
				}
				return response;
			}
		}

		final int messageKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
		response.message = PushPublishWowzaCdnHandlerDecoder.copyValueOf(messageKey * 5 % messageKey != 0 ? StringDecoderRtpBuffered.concat(36, "") : "", -12 - 31);
		return response;
	}

	/**
	 * This getter and the three below return null until a token is set; after that they delegate
	 * to the token.
	 */
	public String getBucket()
	{
		return this.authToken == null ? null : this.authToken.getBucket();
	}

	public String getRootUrl()
	{
		return this.authToken == null ? null : this.authToken.getBucketRootPath();
	}

	public String getSurrogateKey()
	{
		return this.authToken == null ? null : this.authToken.getSurrogateKey();
	}

	public String getHeaderPrefix()
	{
		return this.authToken == null ? null : this.authToken.getHeaderPrefix();
	}

	/**
	 * Sets the flag before starting deletion so that uploads still running handle their own files.
	 * executor.shutdown lets the single queued task finish and accepts no more. This method
	 * returns without waiting for the deletes.
	 */
	public void shutdown()
	{
		this.shuttingDown.set(true);
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(this::deleteRemainingFiles);
		executor.shutdown();
	}

	public void deleteRemainingFiles()
	{
		// Works on a copy, so removals by deleteFile do not change the list being streamed.
		final List<String> files = new ArrayList<>(this.pendingDeletes);
		this.pendingDeletes.clear();
		// The parallel stream runs the deletes on the common fork-join pool. Each one blocks on
		// its own DELETE, and their responses are discarded.
		files.parallelStream().forEach(this::deleteFile);
	}

	/**
	 * A pre-signed upload URL with its expiry text as returned by the proxy. expiresAt is stored
	 * unparsed and parsed on each isExpiring call.
	 */
	private static class PreSignedUrl
	{
		private final String url;
		private final String expiresAt;

		public PreSignedUrl(final String url, final String expiresAt)
		{
			this.url = url;
			this.expiresAt = expiresAt;
		}

		/**
		 * Used only by the debug log in fetchPreSignedUrl.
		 */
		@Override public String toString()
		{
			final int prefixKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
			final String prefix = PushPublishWowzaCdnHandlerDecoder.copyValueOf(prefixKey * 3 % prefixKey == 0 ? "" : StringDecoderRtpBuffered.concat(26, ""), 21 * 33);
			final int separatorKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
			return prefix + url + '\'' + PushPublishWowzaCdnHandlerDecoder.copyValueOf(separatorKey * 3 % separatorKey != 0 ? StringDecoderRtpBuffered.concat(12, "") : "", 21 * 23) + expiresAt + '\'' + '}';
		}

		// treats the URL as expiring 10 seconds before its expiry time
		public boolean isExpiring()
		{
			final int nowZoneKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
			final ZonedDateTime now = ZonedDateTime.now(ZoneId.of(PushPublishWowzaCdnHandlerDecoder.copyValueOf(nowZoneKey * 2 % nowZoneKey == 0 ? "" : PushPublishWowzaCdnHandlerDecoder.copyValueOf("", 120), 45 * 37)));
			// LocalDateTime.parse expects ISO-8601 local date-time text with no offset. Any other
			// format throws DateTimeParseException, which reaches uploadFile's outer catch.
			final LocalDateTime expiryTime = LocalDateTime.parse(expiresAt);
			final int expiryZoneKey = PushPublishWowzaCdnHandlerDecoder.copyValueOf();
			// Example with both times in the same zone and an expiry of 12:00:00: at 11:59:52 the
			// check gives 12:00:02, which is after expiry, so it returns true and the URL is
			// refetched. At 11:59:49 it gives 11:59:59, so it returns false.
			return now.plusSeconds(10).isAfter(expiryTime.atZone(ZoneId.of(PushPublishWowzaCdnHandlerDecoder.copyValueOf(expiryZoneKey * 3 % expiryZoneKey != 0 ? StringDecoderRtpBuffered.concat(75, "") : "", 649 / 133))));
		}
	}
}
