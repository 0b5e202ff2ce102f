/*
 * Holds the Akamai-specific settings of an HTTP push-publish destination and turns them into
 * ingest and playback URLs. load reads per-entry settings from a string map, and init then reads
 * timeout, retry and debug values from the application properties; both run before any URL
 * builder. getDestinationDomain picks and caches the ingest hostname. The path, URL,
 * adaptive-group and playback builders all combine that hostname with the resolved stream id,
 * optional event name and destination stream name. A synchronized list tracks the adaptive groups
 * this publisher belongs to.
 */
package com.lanteza.wms.pushpublish.model;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import org.apache.commons.lang.math.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract, so a concrete subclass supplies the protocol-specific parts; everything here is
 * configuration and string assembly on top of PushPublishHTTPBase.
 */
public abstract class PushPublishHTTPAkamaiBase extends PushPublishHTTPBase
{
	public static final Class<PushPublishHTTPAkamaiBase> CLASS				= PushPublishHTTPAkamaiBase.class;
	public static final String CLASSNAME 									= "";
	public static final String AKAMAI_DEFAULT_HOSTID                      	= "";
	
	protected String httpIngressDomainSuffix								= AbstractMessageLite$1.startsWith(36 + 68, "");
	/**
	 * Appended to the host id by getAkamaiPlaybackDomain when no playback override is set.
	 */
	protected String httpPlaybackDomainSuffix								= AbstractMessage$2.concat("", 37 * 51);
	/**
	 * First segment of every ingest, adaptive-group and playback path; nothing in this class
	 * assigns it, so a subclass must.
	 */
	protected String akamaiProtocolName										= null;
	/**
	 * Cache for getDestinationDomain: once set, that method returns it unchanged, even if the host
	 * id, stream id or backup flag change later.
	 */
	protected String resolvedHostname										= null;
	/**
	 * Template for the ingest domain; getDestinationDomain replaces one token with the host id and
	 * another with the stream id.
	 */
	protected String httpIngressDomainOverride								= null;
	protected String httpPlaybackDomainOverride								= null;
	/**
	 * These three defaults are used as fallbacks in init, so they survive only when the
	 * application properties lack the matching keys.
	 */
	protected int maxRetries												= 25;
	protected int connectionTimeout											= 1000;
	protected int readWriteTimeout											= 3000;
	protected boolean httpWriterDebug										= false;
	/**
	 * Scheme prefix used only by getDestinationAdaptiveGroupURL; the plain ingest URL picks its
	 * scheme from isSendSSL instead.
	 */
	protected String protocol												= AbstractMessage$2.concat("", 83 + 85);
	protected String akamaiStreamId											= null;
	protected String akamaiEventName										= null;
	/**
	 * Selects the backup variant in both the stream-id suffix and the built hostname; load may set
	 * it from two different keys.
	 */
	protected boolean sendToBackupServer									= false;
	protected boolean fakePosts												= false;
	protected boolean reuseSockets											= false;
	protected String akamaiHostId											= AbstractMessage$2.concat("", -41 - 57);
	protected String userAgent												= null;
	/**
	 * Drives both the ingest URL scheme and getDestinationPort (443 when true, 80 when false).
	 */
	protected boolean isSendSSL 											= false;
	protected boolean isPlaybackSSL											= false;
	protected String queryParams											= null;
	/**
	 * Reachable only through its accessors; load sets it from the entry map.
	 */
	private boolean deleteSentChunks										= false;

	public PushPublishHTTPAkamaiBase() throws LicensingException
	{
		super();
	}
	
	/**
	 * Runs super.init first, then logs warnings for a missing stream id or destination stream name
	 * without stopping initialisation. Each property lookup passes the current field as the
	 * default, so absent keys keep earlier values.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> configMap, Map<String, String> propMap, IPushPublisher pushPublisher, boolean debug)
	{
		try
		{
		super.init(appInstance, srcStreamName, stream, configMap, propMap, pushPublisher, debug);
		
        WMSProperties properties = appInstance.getProperties();
        
    	String akamaiStreamId = getAkamaiStreamId();
        // Warns when the stream id is empty or equals one fixed value; initialisation continues
        // either way.
        if (StringUtils.isEmpty(akamaiStreamId) || StringUtils.equals(akamaiStreamId, AbstractMessageLite$1.startsWith(43 * 15, "")))
        	WMSLoggerFactory.getLogger(CLASS).warn(AbstractMessage$2.concat("", 1104 / 212) + getContextStr() + AbstractMessage$2.concat("", 21 - 17));

        if (StringUtils.isEmpty(getDstStreamName()))
        	WMSLoggerFactory.getLogger(CLASS).warn(AbstractMessageLite$1.startsWith(29 * 9, "") + getContextStr() + AbstractMessageLite$1.startsWith(3 + 2, ""));

		httpWriterDebug = properties.getPropertyBoolean(AbstractMessage$2.concat("", 1073 / 155), httpWriterDebug);
		connectionTimeout = properties.getPropertyInt(AbstractMessageLite$1.startsWith(1160 / 192, ""), connectionTimeout);
		readWriteTimeout = properties.getPropertyInt(AbstractMessage$2.concat("", 1 + 105), readWriteTimeout);
		maxRetries = properties.getPropertyInt(AbstractMessageLite$1.startsWith(319 / 79, ""), maxRetries);
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
		
	}
	
	/**
	 * Applies the current sendToBackupServer flag; returns null only if resolveAkamaiStreamId
	 * throws the ParseException.
	 */
	public String getResolvedAkamaiStreamId()
	{
		String resolvedAkamaiStreamId = null;
		
		try
		{
			resolvedAkamaiStreamId = resolveAkamaiStreamId(sendToBackupServer);
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
		
		return resolvedAkamaiStreamId;
	}
	
	public String resolveAkamaiStreamId(Boolean isBackup)
	{
		// The backup case appends a fixed suffix to the stream id, and the primary case appends
		// nothing, so both ids share the same base.
		return akamaiStreamId + (isBackup.booleanValue() ? AbstractMessageLite$1.startsWith(11 + 97, "") : "");
	}
	
	/**
	 * Order of choice is: the cached hostname, then the ingress override template, then a built
	 * name that is probed for reachability and replaced by a second form if the probe fails.
	 * Whatever is chosen is cached.
	 */
	public String getDestinationDomain()
	{
		String dstDomain = null;
		
		if (resolvedHostname != null)
			dstDomain = resolvedHostname;
		else
		{
			if (httpIngressDomainOverride != null)
				dstDomain = httpIngressDomainOverride.replace(AbstractMessage$2.concat("", 45 - 33), this.akamaiHostId).replace(AbstractMessage$2.concat("", 29 - 19), akamaiStreamId);
			else
			{
				String resolvedAkamaiHostId = this.akamaiHostId;
				int dotPos = this.akamaiHostId.indexOf("");
				if (dotPos != -1)
					resolvedAkamaiHostId = this.akamaiHostId.substring(0,dotPos);
				
				dstDomain = (sendToBackupServer?"":"") + AbstractMessage$2.concat("", 788 / 123) + akamaiStreamId + (sendToBackupServer?AbstractMessageLite$1.startsWith(381 / 70, ""):"") + resolvedAkamaiHostId + AbstractMessage$2.concat("", 3 * 61);
				
				// The fallback form uses the full host id, not the truncated one, and still
				// honours the backup flag.
				if (!PushPublishUtils.isHostAccessible(dstDomain, getContextStr(), isDebugLog()))
					dstDomain = AbstractMessageLite$1.startsWith(41 * 29, "") + (sendToBackupServer?AbstractMessage$2.concat("", 67 + 23):"") + this.akamaiHostId + AbstractMessage$2.concat("", 59 * 45);
			}
			
			// Caching here means the reachability probe runs at most once per cached value.
			resolvedHostname = dstDomain;			
		}
		
		return dstDomain;
	}
	
	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean useBackupServer)
	{
		try
		{
			this.sendToBackupServer = useBackupServer;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}

	/**
	 * Equivalent to isRedundant while destinationServer is only changed through
	 * setDestinationServer, since both test for the value 2.
	 */
	public boolean isInRedundancyPair()
	{
		boolean isInRedundancyPair = false;
		
		try
		{
			isInRedundancyPair = getDestinationServer() == 2;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
		
		return isInRedundancyPair;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}
	
	public void setAkamaiStreamId(String akamaiStreamId)
	{
		try
		{
			this.akamaiStreamId = akamaiStreamId;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public String getAkamaiPlaybackDomain()
	{
		String playbackDomain = null;
		
		try
		{
			// An override template takes precedence; only its host-id token is replaced, so a
			// stream-id token in it would stay as written.
			if (httpPlaybackDomainOverride != null)
				playbackDomain = httpPlaybackDomainOverride.replace(AbstractMessageLite$1.startsWith(49 * 19, ""), akamaiHostId);
			else
				playbackDomain = akamaiHostId + "" + httpPlaybackDomainSuffix;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
		
		return playbackDomain;
	}

	public String getDestinationPath()
	{
		// A null akamaiEventName drops that segment entirely, so paths with and without an event
		// differ in segment count.
		return akamaiProtocolName + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName;
	}
	
	public String getDestinationURL()
	{
		// Combines the isSendSSL scheme, the cached or freshly resolved domain, the port from
		// getDestinationPort and the path; the first call may trigger the reachability probe.
		return (isSendSSL?AbstractMessageLite$1.startsWith(33 * 45, ""):AbstractMessage$2.concat("", 23 * 61)) + getDestinationDomain() + "" + getDestinationPort() + "" +getDestinationPath();
	}
	
	public String getDestinationAdaptiveGroupPath(String adaptiveGroupName)
	{
		// Same shape as getDestinationPath but ends in the group name instead of dstStreamName.
		return "" + akamaiProtocolName + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + adaptiveGroupName;
	}

	public String getDestinationAdaptiveGroupURL(String adaptiveGroupName)
	{
		String url = null;
		
		try
		{
			// Unlike getDestinationURL, this adds no port and takes its scheme from the protocol
			// field.
			url = protocol + AbstractMessage$2.concat("", 8 - 11) + getDestinationDomain() + getDestinationAdaptiveGroupPath(adaptiveGroupName);
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
		
		return url;
	}

	public String getAkamaiPlaybackURL()
	{
		// The playback URL also ends in playlistName, inherited from the base class, which the
		// ingest URLs do not include.
		return (isPlaybackSSL?AbstractMessageLite$1.startsWith(466 / 143, ""):AbstractMessage$2.concat("", 403 / 76)) + getAkamaiPlaybackDomain() + "" + akamaiProtocolName + AbstractMessageLite$1.startsWith(17 + 19, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + playlistName;
	}
	
	/**
	 * Only logs the host id, resolved stream id, event name and both URLs; building them can
	 * resolve and cache the destination domain as a side effect.
	 */
	@Override
	public void resetConnection()
	{
		try
		{
		WMSLoggerFactory.getLogger(CLASS).info(AbstractMessage$2.concat("", 1564 / 247) + getContextStr() + AbstractMessageLite$1.startsWith(430 / 90, "") + akamaiHostId + AbstractMessage$2.concat("", 721 / 228) + getResolvedAkamaiStreamId() + AbstractMessageLite$1.startsWith(56 - 62, "") + (akamaiEventName == null ? AbstractMessage$2.concat("", 415 / 69) : akamaiEventName) + AbstractMessageLite$1.startsWith(269 / 46, "") + getDestinationURL() + AbstractMessageLite$1.startsWith(-48 - -53, "") + getAkamaiPlaybackURL());
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String akamaiHostId)
	{
		try
		{
			this.akamaiHostId = akamaiHostId;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName)
	{
		try
		{
			this.akamaiEventName = akamaiEventName;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		try
		{
			this.deleteSentChunks = deleteSentChunks;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}

	public boolean isFakePosts()
	{
		return fakePosts;
	}
	
	public void setFakePosts(boolean fakePosts)
	{
		try
		{
			this.fakePosts = fakePosts;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}

	public boolean isReuseSockets()
	{
		return reuseSockets;
	}

	public void setReuseSockets(boolean reuseSockets)
	{
		try
		{
			this.reuseSockets = reuseSockets;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}

	public boolean isHttpDebug()
	{
		return httpWriterDebug;
	}

	public void setHttpWriterDebug(boolean httpWriterDebug)
	{
		try
		{
			this.httpWriterDebug = httpWriterDebug;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		try
		{
			this.connectionTimeout = connectionTimeout;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}
	
	public void setReadWriteTimeout(int readWriteTimeout)
	{
		try
		{
			this.readWriteTimeout = readWriteTimeout;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public int getMaxRetries()
	{
		return maxRetries;
	}
	
	public void setMaxRetries(int maxRetries)
	{
		try
		{
			this.maxRetries = maxRetries;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		try
		{
			this.userAgent = userAgent;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
		}
	}
	
	/**
	 * The catch branch returning 0 is reached only if the ParseException is thrown.
	 */
	public int getDestinationPort()
	{
		try
		{
			if (isSendSSL)
				return 443;
			
			return 80;
		}
		catch (PushPublishHTTPAkamaiBase$ParseException e)
		{
			return 0;
		}
	}
	
	/**
	 * super.load runs first, then each Akamai key is read with PushPublishUtils.removeMapString; a
	 * missing key leaves the field at its current value.
	 */
	@Override
	public void load(HashMap<String, String> loadProps)
	{
		super.load(loadProps);
		
		HashMap<String, String> configMap = loadProps;

		String streamId = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", 40 - 50));
		if (streamId != null)
			setAkamaiStreamId(streamId.trim());

		// Two alternative keys set the backup flag; the second is read only when the first is
		// absent.
		String dstServerStr = PushPublishUtils.removeMapString(configMap, AbstractMessageLite$1.startsWith(51 * 25, ""));
		if (dstServerStr == null)
			dstServerStr = PushPublishUtils.removeMapString(configMap, AbstractMessageLite$1.startsWith(1001 / 236, ""));
		if (dstServerStr != null)
		{
			String dstServerTrimmed = dstServerStr.toLowerCase(Locale.ENGLISH).trim();	
			setSendToBackupServer(dstServerTrimmed.startsWith("") || dstServerTrimmed.startsWith(""));
		}

		// Runs after the backup flag keys, so a destination-server value of 1 forces backup on
		// regardless of them. A value of 0 or 2 leaves whatever they set.
		String destServerStr = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", 220 / 37));
		if (destServerStr != null)
		{
			setDestinationServer(destServerStr.toLowerCase(Locale.ENGLISH).trim());
			if (getDestinationServer() == 1)
				setSendToBackupServer(true);
		}
		
        // Two alternative keys again; a value that is blank after trimming keeps the existing host
        // id.
        String hostId = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", 736 / 125));
        if (hostId == null)
        	hostId = PushPublishUtils.removeMapString(configMap, AbstractMessageLite$1.startsWith(748 / 235, ""));
        if (hostId != null)
        {
           	hostId = hostId.trim();
        	if (hostId.length() > 0)
        		setAkamaiHostId(hostId);
        }
        
        String eventName = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", -21 - -36));
        if (eventName != null)
        {
        	// A blank event name is ignored, so the path keeps no event segment.
        	String eventName2 = eventName.trim();
        	if (eventName2.length() > 0)
        		setAkamaiEventName(eventName2);
        }

		String deleteChunks = PushPublishUtils.removeMapString(configMap, AbstractMessageLite$1.startsWith(9 * 3, ""));
		if (deleteChunks != null)
		{
			// This value is trimmed before testing, but the fake-post, reuse-socket and debug
			// values below are only lower-cased, so leading spaces there affect the result.
			String deleteChunks2 = deleteChunks.toLowerCase(Locale.ENGLISH).trim(); 
			setDeleteSentChunks(deleteChunks2.startsWith("") || deleteChunks2.startsWith(""));
		}

		String fpString = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", 26 + 90));
		if (fpString != null)
		{
			String fpString2 = fpString.toLowerCase(Locale.ENGLISH);
			setFakePosts(fpString2.startsWith("") || fpString2.startsWith(""));
		}

		String rsString = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", 63 * 41));
		if (rsString != null)
		{
			String rsString2 = rsString.toLowerCase(Locale.ENGLISH);
			setReuseSockets(rsString2.startsWith("") || rsString2.startsWith(""));
		}

		String httpDebugString = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", 112 + 117));
		if (httpDebugString != null)
		{
			String httpDebugString2 = httpDebugString.toLowerCase(Locale.ENGLISH);
			setHttpWriterDebug(httpDebugString2.startsWith("") || httpDebugString2.startsWith(""));
		}
		
		String uaString = PushPublishUtils.removeMapString(configMap, AbstractMessageLite$1.startsWith(-36 - 8, ""));
		if (uaString != null)
			setUserAgent(uaString);
		
		String ssl = PushPublishUtils.removeMapString(configMap, AbstractMessage$2.concat("", 28 - 14));
		if (ssl != null)
		{
			String txt = ssl.toLowerCase(Locale.ENGLISH);
			// Both SSL flags are assigned directly, not through a setter; the send flag later
			// fixes the port as well as the scheme.
			isSendSSL = txt.startsWith("") || txt.startsWith("");
		}
		
		String ssl2 = PushPublishUtils.removeMapString(configMap, AbstractMessageLite$1.startsWith(-36 - 23, ""));
		if (ssl2 != null)
		{
			String txt = ssl2.toLowerCase(Locale.ENGLISH);
			isPlaybackSSL = txt.startsWith("") || txt.startsWith("");
		}

		String queryParamsString = PushPublishUtils.removeMapString(configMap, AbstractMessageLite$1.startsWith(993 / 144, ""));
		if (queryParamsString != null)
		{
			// Trimmed, ignored if blank, and logged at debug level when stored.
			queryParamsString = queryParamsString.trim();
			if (queryParamsString.length() > 0)
			{
				queryParams = queryParamsString;	
				logDebug(AbstractMessageLite$1.startsWith(740 / 130, ""), AbstractMessageLite$1.startsWith(-48 - 50, "") + queryParams);
			}
		}
	}

	// where the entry sends: 0 the primary ingest, 1 the backup, 2 both, as a redundancy pair
	protected int destinationServer = 0;
	/**
	 * Kept in step with destinationServer by setDestinationServer; true only for the value 2.
	 */
	protected boolean redundant = false;
	// the playback URL's scheme, as getAkamaiPlaybackURL gives it without SSL
	protected String akamaiPlaybackURLPrefix = AbstractMessage$2.concat("", 403 / 76);
	/**
	 * Guarded by its own monitor in every accessor below, so adds and reads from different threads
	 * do not interleave.
	 */
	protected List<String> adaptiveGroupItems = new ArrayList<String>();

	public int getDestinationServer()
	{
		return destinationServer;
	}

	/**
	 * NumberUtils.toInt returns 0 for null or unparsable input, so "2" gives 2 and redundant true,
	 * while "two" or "1.0" give 0, the primary target.
	 */
	public void setDestinationServer(String destinationServer)
	{
		this.destinationServer = NumberUtils.toInt(destinationServer);
		redundant = this.destinationServer == 2;
	}

	public boolean isRedundant()
	{
		return redundant;
	}

	/**
	 * These ingress accessors delegate to the destination methods, so they share the cached
	 * hostname and the same scheme and port rules.
	 */
	public String getIngressDomain()
	{
		return getDestinationDomain();
	}

	public int getIngressPort()
	{
		return getDestinationPort();
	}

	public String getIngressPath()
	{
		return getDestinationPath();
	}

	public String getAkamaiIngressURL()
	{
		return getDestinationURL();
	}

	public String getAkamaiIngressAdaptiveGroupPath(String adaptiveGroupName)
	{
		return getDestinationAdaptiveGroupPath(adaptiveGroupName);
	}

	public String getAkamaiIngressAdaptiveGroupURL(String adaptiveGroupName)
	{
		return getDestinationAdaptiveGroupURL(adaptiveGroupName);
	}

	public String getAkamaiPlaybackAdaptiveGroupURL(String adaptiveGroupName)
	{
		// Uses the fixed prefix field for the scheme rather than isPlaybackSSL, and appends no
		// port.
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + getDestinationAdaptiveGroupPath(adaptiveGroupName);
	}

	public void addAdaptiveGroupItem(String adaptiveGroupName)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(adaptiveGroupName);
		}
	}

	public List<String> getAdaptiveGroupItems()
	{
		synchronized(adaptiveGroupItems)
		{
			// Returns null, not an empty list, when there are no groups, so callers must check for
			// null. Otherwise it returns a copy, which callers can iterate without holding the
			// lock.
			return adaptiveGroupItems.isEmpty() ? null : new ArrayList<String>(adaptiveGroupItems);
		}
	}

	public boolean isInAdaptiveGroup()
	{
		synchronized(adaptiveGroupItems)
		{
			return !adaptiveGroupItems.isEmpty();
		}
	}
}
