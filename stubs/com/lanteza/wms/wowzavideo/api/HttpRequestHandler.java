// Stand-in for the host's video cloud API HTTP client: real HTTP through java.net.http; a request
// that cannot connect or gets a 5xx answer is tried again (up to TRIES times, waiting a little more
// each time).
package com.lanteza.wms.wowzavideo.api;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class HttpRequestHandler
{
	public static final int TRIES = 3;

	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private final WMSLogger logger = WMSLoggerFactory.getLogger(HttpRequestHandler.class);
	private final String name;
	private final boolean debug;

	public HttpRequestHandler(IApplicationInstance appInstance, String name, boolean debug)
	{
		this.name = appInstance.getContextStr() + "/" + name;
		this.debug = debug;
	}

	public CompletableFuture<HttpResponse<String>> getWithRetry(URI uri, Map<String, String> headers)
	{
		return sendWithRetry(request(uri, headers).GET().build(), 1);
	}

	public CompletableFuture<HttpResponse<String>> putWithRetry(URI uri, byte[] data, Map<String, String> headers)
	{
		return sendWithRetry(request(uri, headers).PUT(HttpRequest.BodyPublishers.ofByteArray(data)).build(), 1);
	}

	public CompletableFuture<HttpResponse<String>> deleteWithRetry(URI uri)
	{
		return sendWithRetry(request(uri, null).DELETE().build(), 1);
	}

	private HttpRequest.Builder request(URI uri, Map<String, String> headers)
	{
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10));
		if (headers != null)
			headers.forEach(builder::header);
		return builder;
	}

	private CompletableFuture<HttpResponse<String>> sendWithRetry(HttpRequest request, int attempt)
	{
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, error) ->
		{
			if (debug)
				logger.info(name + " " + request.method() + " " + request.uri() + " try " + attempt + ": " + (error == null ? response.statusCode() : error));
			if (attempt >= TRIES || (error == null && response.statusCode() < 500))
				return error == null ? CompletableFuture.completedFuture(response) : CompletableFuture.<HttpResponse<String>>failedFuture(error);
			return CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(200L * attempt, TimeUnit.MILLISECONDS))
					.thenCompose(v -> sendWithRetry(request, attempt + 1));
		}).thenCompose(f -> f);
	}
}
