/*
 * Runs a push-publish group that sends a source stream to a remote stream target and serves its
 * files through a bucket proxy. load sorts the incoming map into group settings and child
 * parameters. When a marker key is present, it creates or refreshes the target, fetches an auth
 * token, fills the child parameters from the playback URL, starts a BucketProxyRequestHandler and
 * saves the outcome back to the group's stored entry. After setup, connect refreshes the token
 * every two seconds. disconnect unregisters and shuts down the proxy. streamStop and streamStart
 * schedule or cancel a delayed cleanup of leftover files.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.group.PushPublishGroupManager;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.BucketProxyAuthToken;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.StreamTargetRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.WowzaVideoStreamTarget;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class PushPublishWowzaCdnHandler extends PushPublishGroupManager
{
	public static final String STREAM_TARGET_ID_KEY = "";
	public static final String PLAYBACK_URL_KEY = "";
	private static final String placeholderKeyOne = "";
	private static final String placeholderKeyTwo = "";
	
	/**
	 * Region chosen by setRegionStr: one of the configured regions, or null after a failed match.
	 * It is passed to createWvStreamTarget only when a new target is made.
	 */
	private String regionStr;
	/**
	 * Set when target setup or a token refresh fails. saveEntry then writes a false flag instead
	 * of the target details, and getConnectedState reports 0 while there are no child sessions.
	 */
	private boolean failed = false;
	
	/**
	 * Allowed region names, fixed at construction from a server-wide property.
	 */
	private final String[] regions;
	/**
	 * Null means load must create a new target; a value restored from the saved entry makes load
	 * refresh that target instead.
	 */
	private String streamTargetId;
	private String playbackUri;
	
	private HttpRequestHandler httpHandler;
	private StreamTargetRequestHandler streamTargetHandler;
	private BucketProxyAuthToken bucketProxyAuthToken;
	private BucketProxyRequestHandler bucketProxyHandler;
	
	/**
	 * Pending cleanup scheduled by streamStop. Only streamStart resets it to null, so it stays set
	 * after the task has run.
	 */
	private Future<?> deleteFuture;
	private boolean httpDebugLog = false;
	/**
	 * Milliseconds. The cleanup delay in streamStop is twice this, so the default gives 240000 ms.
	 */
	private long playlistTimeout = 120000L;
	
	public PushPublishWowzaCdnHandler() throws LicensingException
	{
		super();
		
		// Server-wide properties, unlike the application properties used by startBucketProxy and
		// disconnect.
		WMSProperties props = Server.getInstance().getProperties();
		
		// randomKey returns 1 to 75, so key * n % key is zero for every such key, and each of
		// these ternaries takes its zero branch on every run.
		int nameKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		String propName = PushPublishWowzaCdnHandlerStringDecoder.decode(nameKey * 5 % nameKey != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 36)
				: "", 65 + 65);
		int defaultKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		// Blank pieces of the property value are dropped and the rest trimmed, so setRegionStr
		// compares against bare names.
		regions = Arrays.stream(props.getPropertyStr(propName,
				PushPublishWowzaCdnHandlerStringDecoder.decode(defaultKey * 3 % defaultKey == 0
						? ""
						: StringDecoderRtpBuffered.decode(76, ""), 266 / 54))
				.split(""))
				.filter(Predicate.not(String::isBlank))
				.map(String::trim)
				.toArray(String[]::new);
	}
	
	/**
	 * Reads the group's stored entry, records either the target details or a failure flag, and
	 * writes it back. It is called after setup in load and after a failed refresh in
	 * refreshAuthToken.
	 */
	private void saveEntry() throws IOException
	{
		try
		{
		// With no publisher there is nowhere to store the entry, so it only warns and returns.
		if (pushPublisher == null)
		{
			int warnKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			String warnName = PushPublishWowzaCdnHandlerStringDecoder.decode(warnKey * 5 % warnKey == 0 ? ""
					: StringDecoderRtpBuffered.decode(32, ""), 878 / 209);
			int warnMsgKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			logWarn(warnName, PushPublishWowzaCdnHandlerStringDecoder.decode(warnMsgKey * 3 % warnMsgKey == 0
					? ""
					: PushPublishWowzaCdnHandlerStringDecoder.decode("", 33), 29 * 21));
			return;
		}
		
		Map params = pushPublisher.readEntry(appInstance.getVHost(), appInstance.getName(), entryName, true);
		
		// Target details are saved only after a successful setup. A failure, or a target that was
		// never obtained, stores a false flag so later loads can see it.
		if (!failed && streamTargetId != null)
		{
			int idKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			params.put(PushPublishWowzaCdnHandlerStringDecoder.decode(idKey * 3 % idKey == 0
					? ""
					: PushPublishWowzaCdnHandlerStringDecoder.decode("", 31), 386 / 56), streamTargetId);
			int urlKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			params.put(PushPublishWowzaCdnHandlerStringDecoder.decode(urlKey * 3 % urlKey == 0
					? "" : StringDecoderRtpBuffered.decode(15, ""), -31 - -59), playbackUri);
		}
		else
		{
			int flagKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			params.put(PushPublishWowzaCdnHandlerStringDecoder.decode(flagKey * 2 % flagKey == 0 ? ""
					: StringDecoderRtpBuffered.decode(5, ""), 18 - -11), String.valueOf(false));
		}
		
		pushPublisher.writeEntry(appInstance.getVHost(), appInstance.getName(), entryName, params);
		}
		catch(ParseException e)
		{
			
		}
	}
	
	/**
	 * Delegates unchanged to the parent, discarding a ParseException.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String groupName, IMediaStream srcStream, Map<String, String> myMap, Map<String, String> childParams,
			IPushPublisher pushPublisher, boolean isDebugLog)
	{
		try
		{
		super.init(appInstance, groupName, srcStream, myMap, childParams, pushPublisher, isDebugLog);
		}
		catch(ParseException e)
		{
			
		}
	}

	/**
	 * The order matters: the setters run before super.load, and both run before the target setup,
	 * which reads streamTargetId, regionStr and httpDebugLog.
	 */
	@Override
	public void load(HashMap<String, String> map)
	{
		int checkKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		// Present when the map carries saved target settings. They are read here, and all but the
		// playlist timeout are removed, so super.load does not receive them.
		if (map.containsKey(PushPublishWowzaCdnHandlerStringDecoder.decode(checkKey * 4 % checkKey != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 57)
				: "", 53 * 3)))
		{
			int timeoutKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			// getMapString leaves the timeout in the map, while the removeMapString calls below
			// take their keys out.
			setPlaylistTimeout(PushPublishUtils.getMapString(map,
					PushPublishWowzaCdnHandlerStringDecoder.decode(timeoutKey * 4 % timeoutKey != 0
							? StringDecoderRtpBuffered.decode(106, "") : "", 27 * 39)));
			int targetIdKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			setStreamTargetId(PushPublishUtils.removeMapString(map,
					PushPublishWowzaCdnHandlerStringDecoder.decode(targetIdKey * 4 % targetIdKey != 0
							? StringDecoderRtpBuffered.decode(21, "")
							: "", 572 / 108)));
			int playbackKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			setPlaybackUri(PushPublishUtils.removeMapString(map,
					PushPublishWowzaCdnHandlerStringDecoder.decode(playbackKey * 3 % playbackKey == 0
							? "" : PushPublishWowzaCdnHandlerStringDecoder.decode("", 80),
							59 * 35)));
			int regionKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			setRegionStr(PushPublishUtils.removeMapString(map,
					PushPublishWowzaCdnHandlerStringDecoder.decode(regionKey * 3 % regionKey != 0
							? StringDecoderRtpBuffered.decode(51, "") : "", -55 - 47)));
			int debugLogKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			setHttpDebugLog(PushPublishUtils.removeMapString(map,
					PushPublishWowzaCdnHandlerStringDecoder.decode(debugLogKey * 4 % debugLogKey != 0
							? StringDecoderRtpBuffered.decode(40, "") : "",
							1096 / 226)));
		}
		else
		{
			int gatingKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			// Without saved settings, one value is copied into myMap only if myMap has no entry
			// for it yet.
			myMap.computeIfAbsent(PushPublishWowzaCdnHandlerStringDecoder.decode(gatingKey * 5 % gatingKey != 0
					? StringDecoderRtpBuffered.decode(86, "") : "", 33 * 59), k ->
			{
				int mapKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
				return map.get(PushPublishWowzaCdnHandlerStringDecoder.decode(mapKey * 2 % mapKey != 0
						? StringDecoderRtpBuffered.decode(3, "")
						: "", 615 / 102));
			});
			
			// Entries whose lower-cased keys start with any of three prefixes are copied into
			// myMap. Existing myMap values win, because computeIfAbsent never overwrites.
			map.entrySet().stream().
					filter(e ->
					{
						int prefixKey = StringDecoderRtpBuffered.randomKey();
						if (!e.getKey().toLowerCase().startsWith(StringDecoderRtpBuffered.decode(63 * 29,
								prefixKey * 4 % prefixKey == 0 ? ""
										: StringDecoderRtpBuffered.decode(47, ""))))
						{
							int prefixKey2 = StringDecoderRtpBuffered.randomKey();
							if (!e.getKey().toLowerCase().startsWith(StringDecoderRtpBuffered.decode(59 - 41,
									prefixKey2 * 3 % prefixKey2 != 0 ? StringDecoderRtpBuffered.decode(88, "")
											: "")))
							{
								int prefixKey3 = StringDecoderRtpBuffered.randomKey();
								if (!e.getKey().toLowerCase().startsWith(StringDecoderRtpBuffered.decode(89 + 103,
										prefixKey3 * 5 % prefixKey3 != 0
												? PushPublishWowzaCdnHandlerStringDecoder.decode("", 24) : "")))
								{
									return false;
								}
							}
						}
						return true;
					}).
					forEach(e -> {
						try
						{
						myMap.computeIfAbsent(e.getKey(), k -> {
							try
							{
							return e.getValue();
							}
							catch(ParseException ex)
							{
								
							}

							return null;
						});
						}
						catch(ParseException exe)
						{
							
						}
					});
		}
		
		super.load(map);
		
		try
		{
			int cdnKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			// A second marker key decides whether this map sets up a target; otherwise the else
			// branch only moves child parameters.
			if (map.containsKey(PushPublishWowzaCdnHandlerStringDecoder.decode(cdnKey * 3 % cdnKey == 0
					? ""
					: PushPublishWowzaCdnHandlerStringDecoder.decode("", 89), 25 * 7)))
			{
				try
				{
					// Built after setHttpDebugLog has run, so the handlers pick up the flag from
					// this same map.
					httpHandler = new HttpRequestHandler(appInstance, entryName, httpDebugLog);
					streamTargetHandler = new StreamTargetRequestHandler(appInstance, httpHandler, httpDebugLog);
					WowzaVideoStreamTarget streamTarget;

					// A null id creates a fresh target in regionStr; a saved id refreshes the
					// existing target.
					if (streamTargetId == null)
					{
						streamTarget = streamTargetHandler.createWvStreamTarget(entryName, regionStr);
					}
					else
					{
						streamTarget = streamTargetHandler.refreshWvStreamTarget(streamTargetId);
					}

					// A null result keeps any id and URL restored earlier in this load, so a
					// refresh can fall back to saved values.
					if (streamTarget != null)
					{
						streamTargetId = streamTarget.getId();
						playbackUri = streamTarget.getPlaybackUrl();
					}

					// Both values are needed by populateChildParams and startBucketProxy. Throwing
					// status 400 routes a missing value into the catch below, which marks the
					// group failed.
					if (streamTargetId == null || playbackUri == null)
					{
						int errorKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
						String errorMsg = PushPublishWowzaCdnHandlerStringDecoder.decode(errorKey * 3 % errorKey != 0
								? PushPublishWowzaCdnHandlerStringDecoder.decode("", 98)
								: "", 19 * 55);
						String targetId = streamTargetId;
						int separatorKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
						String separator = separatorKey * 2 % separatorKey == 0 ? ""
								: PushPublishWowzaCdnHandlerStringDecoder.decode("", 50);
						throw new WowzaVideoAuthException(400,
								errorMsg + targetId
										+ PushPublishWowzaCdnHandlerStringDecoder.decode(separator, 51 - 13) + playbackUri);
					}

					// The token must be fetched first: populateChildParams reads its uptime id and
					// stream name, and startBucketProxy hands it to the proxy.
					bucketProxyAuthToken = streamTargetHandler.getBucketProxyAuthToken(streamTargetId);
					populateChildParams();
					startBucketProxy();
				}
				catch (WowzaVideoAuthException e)
				{
					int logKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
					String logName = PushPublishWowzaCdnHandlerStringDecoder.decode(logKey * 3 % logKey == 0 ? ""
							: PushPublishWowzaCdnHandlerStringDecoder.decode("", 89), 23 + 87);
					int messageKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
					String message = PushPublishWowzaCdnHandlerStringDecoder.decode(messageKey * 4 % messageKey == 0
							? ""
							: StringDecoderRtpBuffered.decode(5, ""), 6 + 54);
					int status = e.getStatus();
					int statusKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
					logError(logName, message + status
							+ PushPublishWowzaCdnHandlerStringDecoder.decode(statusKey * 5 % statusKey == 0
									? ""
									: PushPublishWowzaCdnHandlerStringDecoder.decode("", 100), 19 - -20)
							+ e.getMessage());
					// Clearing execute stops connect from scheduling token refreshes for a group
					// whose setup failed.
					failed = true;
					execute = false;
				}
				catch (Exception e)
				{
					int logKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
					logError(PushPublishWowzaCdnHandlerStringDecoder.decode(logKey * 2 % logKey != 0
							? PushPublishWowzaCdnHandlerStringDecoder.decode("", 57) : "", 624 / 168), e.getMessage());
					failed = true;
					execute = false;
				}

				// Runs after both success and failure, so the entry always reflects this attempt.
				// An IOException here falls to the outer catch.
				saveEntry();
			}
			else
			{
				// Entries whose lower-cased keys start with either of two prefixes are copied into
				// childParams. Their values in map become null, but the keys themselves stay in
				// the map.
				map.replaceAll((k, v) ->
				{
					int prefixKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
					if (!k.toLowerCase().startsWith(PushPublishWowzaCdnHandlerStringDecoder.decode(prefixKey * 3 % prefixKey != 0
							? StringDecoderRtpBuffered.decode(43, "") : "", 224 / 44)))
					{
						int prefixKey2 = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
						if (!k.toLowerCase().startsWith(PushPublishWowzaCdnHandlerStringDecoder.decode(prefixKey2 * 3 % prefixKey2 != 0
								? PushPublishWowzaCdnHandlerStringDecoder.decode("", 11)
								: "", 267 / 42)))
						{
							return v;
						}
					}
					
					childParams.put(k, v);
					return null;
				});
			}
		}
		catch (Exception e)
		{  
			int logKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			logError(PushPublishWowzaCdnHandlerStringDecoder.decode(logKey * 3 % logKey != 0
					? StringDecoderRtpBuffered.decode(96, "") : "", 1223 / 175), e.getMessage());
			// Also reached on IOException from saveEntry, or on any error in the key checks, so
			// the group still ends failed and inactive.
			failed = true;
			execute = false;
		}
	}
	
	/**
	 * Creates the proxy for the current target and registers it as an application property named
	 * by a prefix plus streamTargetId. disconnect removes a property built the same way.
	 */
	private final void startBucketProxy()
	{
		int flagKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		String flagName = PushPublishWowzaCdnHandlerStringDecoder.decode(flagKey * 3 % flagKey == 0
				? "" : PushPublishWowzaCdnHandlerStringDecoder.decode("", 112),
				57 + 77);
		int defaultKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		// Boolean.parseBoolean gives true only for "true" in any case; any other value, including
		// the default, gives false.
		boolean restIngestOnlyFlag = Boolean.parseBoolean(myMap.getOrDefault(flagName,
				PushPublishWowzaCdnHandlerStringDecoder.decode(defaultKey * 3 % defaultKey == 0 ? ""
						: PushPublishWowzaCdnHandlerStringDecoder.decode("", 93), 19 * 3)));
		
		bucketProxyHandler = new BucketProxyRequestHandler(appInstance, httpHandler, streamTargetId, restIngestOnlyFlag, isDebugLog());
		// Seeds the proxy with the token fetched in load; refreshAuthToken replaces it later.
		bucketProxyHandler.updateAuthToken(bucketProxyAuthToken);
		
		WMSProperties props = appInstance.getProperties();
		int propKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		props.setProperty(PushPublishWowzaCdnHandlerStringDecoder.decode(propKey * 4 % propKey == 0
				? "" : StringDecoderRtpBuffered.decode(99, ""), 41 * 31) + streamTargetId, bucketProxyHandler);
	}
	
	/**
	 * A malformed playbackUri throws here. So does a path that splits into fewer than two pieces,
	 * which raises an index error. Both are caught by load's catch(Exception) and mark the group
	 * failed.
	 */
	private final void populateChildParams() throws MalformedURLException
	{
		URL playbackUrl = new URL(playbackUri);
		int hostKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		childParams.put(PushPublishWowzaCdnHandlerStringDecoder.decode(hostKey * 3 % hostKey == 0
				? ""
				: PushPublishWowzaCdnHandlerStringDecoder.decode("", 115), 81 - 45), playbackUrl.getHost());
		
		String[] uriParts = playbackUrl.getPath().split("");
		int pathKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		childParams.put(PushPublishWowzaCdnHandlerStringDecoder.decode(pathKey * 5 % pathKey != 0
				? StringDecoderRtpBuffered.decode(125, "")
				: "", 7 - 9), uriParts[1]);
		int targetIdKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		childParams.put(PushPublishWowzaCdnHandlerStringDecoder.decode(targetIdKey * 2 % targetIdKey != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 81)
				: "", 117 - 67), streamTargetId);
		int uptimeKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		childParams.put(PushPublishWowzaCdnHandlerStringDecoder.decode(uptimeKey * 2 % uptimeKey != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 38) : "", 619 / 145),
				bucketProxyAuthToken.getUptimeId());

		// Replaces the group name with the stream name carried by the auth token.
		groupName = bucketProxyAuthToken.getStreamName();
	}

	@Override
	public void connect()
	{
		// The timer is scheduled only when setup succeeded. super.connect runs outside the lock in
		// every case.
		synchronized (lock)
		{
			if (execute)
			{
				// The first refresh comes 2000 ms after connect and then every 2000 ms. Each run
				// checks execute again, so clearing it stops the refreshes without cancelling the
				// task.
				updateTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						if (execute)
						{
							try
							{
								refreshAuthToken();
							}
							catch (IOException e)
							{
								// IOException can only come from saveEntry after a failed refresh;
								// it is logged and the timer keeps running.
								int errorKey = StringDecoderRtpBuffered.randomKey();
								logError(StringDecoderRtpBuffered.decode(-4 - 8,
										errorKey * 3 % errorKey != 0
												? PushPublishWowzaCdnHandlerStringDecoder.decode("", 47) : ""), e);
							}
						}
					}
				}, 2000L, 2000L);
				
				int nameKey = StringDecoderRtpBuffered.randomKey();
				String logName = StringDecoderRtpBuffered.decode(21 + 39,
						nameKey * 3 % nameKey != 0
								? StringDecoderRtpBuffered.decode(25, "")
								: "");
				int messageDecodeKey = 626 / 100;
				int messageKey = StringDecoderRtpBuffered.randomKey();
				logInfo(logName, StringDecoderRtpBuffered.decode(messageDecodeKey,
						messageKey * 2 % messageKey == 0 ? ""
								: PushPublishWowzaCdnHandlerStringDecoder.decode("", 47)) + playbackUri);
			}
		}
		
		super.connect();
	}

	@Override
	public void disconnect(boolean connectFail)
	{
		// Unregisters the proxy before shutting it down. When setup never got that far, it only
		// logs a debug line with the application name.
		int propKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
		appInstance.getProperties().remove(PushPublishWowzaCdnHandlerStringDecoder.decode(propKey * 2 % propKey != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 25)
				: "", 49 * 23) + streamTargetId);
		
		if (bucketProxyHandler != null)
		{
			bucketProxyHandler.shutdown();
		}
		else
		{
			int nameKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			String logName = PushPublishWowzaCdnHandlerStringDecoder.decode(nameKey * 4 % nameKey != 0
					? StringDecoderRtpBuffered.decode(20, "") : "", 35 - -59);
			String appName = appInstance.getName();
			int messageKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			logDebug(logName, appName + PushPublishWowzaCdnHandlerStringDecoder.decode(messageKey * 5 % messageKey != 0
					? PushPublishWowzaCdnHandlerStringDecoder.decode("", 66)
					: "", 50 + 27));
		}
		
		super.disconnect(connectFail);
	}

	@Override
	public void streamStart(String streamName, IMediaStream stream)
	{
		super.streamStart(streamName, stream);

		// A child stream has come back, so the pending cleanup is cancelled, interrupting it if it
		// is already running.
		if (!childStreams.isEmpty() && deleteFuture != null)
		{
			deleteFuture.cancel(true);
			deleteFuture = null;
		}
	}

	@Override
	public void streamStop(String streamName, IMediaStream stream)
	{
		super.streamStop(streamName, stream);
		
		// Schedules cleanup only when the last child stream has stopped, none is pending and a
		// proxy exists. With the default timeout, deleteRemainingFiles runs 240000 ms later.
		if (childStreams.isEmpty() && deleteFuture == null && bucketProxyHandler != null)
		{
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			deleteFuture = executor.schedule(() ->
			{
				try
				{
					bucketProxyHandler.deleteRemainingFiles();
				}
				catch (ParseException e)
				{
					
				}
			}, playlistTimeout * 2L, TimeUnit.MILLISECONDS);
			// Shutting down right after scheduling still lets the delayed task run; the executor's
			// thread ends after it.
			executor.shutdown();
		}
	}
	
	@Override
	public int getConnectedState()
	{
		// With child sessions the parent's state is returned unchanged. With none, failure reports
		// 0 and anything else reports 1.
		int state = super.getConnectedState();
		
		if (childSessions.isEmpty())
		{
			if (failed)
			{
				state = 0;
			}
			else
			{
				state = 1;
			}
		}
		
		return state;
	}
	
	/**
	 * Called every two seconds from the timer set in connect. An auth error marks the group
	 * failed, disconnects it and saves the failure flag. A null token disconnects without marking
	 * failure. Any other token is handed to the running proxy.
	 */
	private final void refreshAuthToken() throws IOException
	{
		BucketProxyAuthToken authToken = null;
		
		try
		{
			authToken = streamTargetHandler.getBucketProxyAuthToken(streamTargetId);
		}
		catch(WowzaVideoAuthException e)
		{
			int nameKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			String logName = PushPublishWowzaCdnHandlerStringDecoder.decode(nameKey * 5 % nameKey == 0
					? ""
					: PushPublishWowzaCdnHandlerStringDecoder.decode("", 15),
					39 * 9);
			int messageKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			String message = PushPublishWowzaCdnHandlerStringDecoder.decode(messageKey * 2 % messageKey != 0
					? StringDecoderRtpBuffered.decode(19, "") : "", -23 - -28);
			int status = e.getStatus();
			int statusKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
			logWarn(logName, message + status + PushPublishWowzaCdnHandlerStringDecoder.decode(statusKey * 4 % statusKey != 0
					? PushPublishWowzaCdnHandlerStringDecoder.decode("", 117)
					: "", 51 * 27) + e.getMessage());
			failed = true;
			disconnect(true);
			saveEntry();
			return;
		}
		
		if (authToken == null)
			disconnect(true);
		else
			bucketProxyHandler.updateAuthToken(authToken);
	}

	/**
	 * An empty or non-numeric value keeps the current timeout: "abc" leaves 120000, while "30000"
	 * sets 30000.
	 */
	protected void setPlaylistTimeout(String mls)
	{
		if (!StringUtils.isEmpty(mls))
		{
			try
			{
				playlistTimeout = Long.parseLong(mls);
			}
			catch (NumberFormatException ignore)
			{}
		}
	}
	
	/**
	 * An empty value keeps the current id, which is null unless set before.
	 */
	protected void setStreamTargetId(String strmTgtId)
	{
		if (!StringUtils.isEmpty(strmTgtId))
		{
			this.streamTargetId = strmTgtId;
		}
	}
	
	/**
	 * An empty value keeps the current URI.
	 */
	protected void setPlaybackUri(String uri)
	{
		if (!StringUtils.isEmpty(uri))
		{
			this.playbackUri = uri;
		}
	}
	
	/**
	 * Matching ignores case and surrounding spaces but stores the configured spelling, so " West "
	 * stores "west" when "west" is configured. With no match, any earlier region is overwritten
	 * with null and an error is logged.
	 */
	protected void setRegionStr(String region)
	{
		if (!StringUtils.isEmpty(region))
		{
			regionStr = Arrays.stream(this.regions).filter(region.trim()::equalsIgnoreCase).findAny().orElse(null);
			
			if (regionStr == null)
			{
				int nameKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
				String logName = PushPublishWowzaCdnHandlerStringDecoder.decode(nameKey * 4 % nameKey == 0 ? ""
						: StringDecoderRtpBuffered.decode(34, ""), 980 / 178);
				int messageKey = PushPublishWowzaCdnHandlerStringDecoder.randomKey();
				logError(logName, PushPublishWowzaCdnHandlerStringDecoder.decode(messageKey * 3 % messageKey == 0
						? ""
						: PushPublishWowzaCdnHandlerStringDecoder.decode("", 67),
						-9 - 25) + region);
			}
		}
	}
	
	/**
	 * Anything other than "true" in any case turns HTTP debug logging off; an empty value leaves
	 * it unchanged.
	 */
	protected void setHttpDebugLog(String httpDebugLog)
	{
		if (!StringUtils.isEmpty(httpDebugLog))
		{
			this.httpDebugLog = Boolean.parseBoolean(httpDebugLog);
		}
	}
}
