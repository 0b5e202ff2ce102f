/*
 * Shared state and configuration for a push-publish target tied to a live stream that is described
 * by a stream id, playback URI, embed code and player URL. The constructor reads the allowed
 * region list and the polling timings from server-wide properties. init then binds the application
 * instance, the publisher and the helper util, and derives the touch frequency from the instance
 * timeout. load takes the stream details and debug flags out of the entry parameters around a call
 * to the base class load, and saveEntry writes the current stream details back through the
 * publisher. Many of the remaining members are accessors that subclasses share.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public abstract class PushPublishWVTranscoder extends PushPublishBase {

    public static final Class<PushPublishWVTranscoder> CLASS;
    public static final String CLASSNAME;

    /**
     * Allowed region names read from a server property, trimmed and with blank pieces dropped.
     * They are set once in the constructor, and setTranscoderRegionStr validates and normalises a
     * requested region against them.
     */
    protected final String[] transcoderRegions;
    private static final String UNUSED_KEY = "";
    public static final String LIVE_STREAM_ID_KEY = "";
    public static final String PLAYBACK_URL_KEY = "";
    public static final String LIVE_STREAM_EMBED_CODE = "";
    public static final String LIVE_STREAM_PLAYER_URL = "";

    private static final String UNUSED_ENTRY_KEY = "";
    private static final String UNUSED_PROPERTY_KEY = "";
    private static final String UNUSED_PARAM_KEY = "";
    private static final String UNUSED_CONFIG_KEY = "";
    
    /**
     * Fallback timings, set in the static initializer and used when the properties or the instance
     * timeout give nothing usable.
     */
    private static int defaultPollingRetryTime;
    private static long defaultPollingTimeoutLapse;
    private static long defaultStreamWaitTimeout;
    private static long defaultAppInstanceTouchFreq;
	
    protected boolean httpDebugLog = false;

    protected String liveStreamId;
    protected String liveStreamEmbedCode;
    protected String liveStreamPlayerUrl;
    protected String transcoderRegion;
    protected String playbackUri;
    protected boolean debugLogChildren = false;
    protected boolean streamMonitorDebug = false;

    protected int aspectHeight = 0;
    protected int aspectWidth = 0;
    
    /**
     * Retry time and stream wait come from server properties, timeout lapse always starts at the
     * default, and touch frequency is set in init.
     */
    private long pollingRetryTime;
    private long pollingTimeoutLapse;
    private long streamWaitTimeout;
    private long appInstanceTouchFreq;
	
    /**
     * Held for subclasses; this class only stores and returns the child session and its
     * configuration.
     */
    private IPushPublishSession childSession = null;
    public HashMap<String, String> childSessionConfig;
	/**
	 * init sets this to the props argument, not to the entry map.
	 */
	protected Map<String, String> mapEntry = null;
	protected IPushPublisher pushPublisher;

	/**
	 * One helper per instance; init gives it the virtual host and the application instance.
	 */
	protected PushPublishWVTranscoderUtil myUtil = new PushPublishWVTranscoderUtil();

    static {
        CLASS = PushPublishWVTranscoder.class;
        CLASSNAME = CLASS.getSimpleName();
    	try {
        // The timeout lapse default is always what an instance starts with, because the
        // constructor reads no property for it.
        defaultPollingRetryTime = 15000;
        defaultPollingTimeoutLapse = 420000L;
        defaultStreamWaitTimeout = 300000L;
        defaultAppInstanceTouchFreq = 4800L;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}

    }
    public PushPublishWVTranscoder() throws LicensingException {
    	
        // Every instance reads the same server-wide properties, so all instances start with the
        // same region list and timings until a setter changes them.
        WMSProperties properties = Server.getInstance().getProperties();
        
        // Splits the region property, drops blank pieces and trims the rest before storing the
        // array.
        this.transcoderRegions = Arrays.stream(properties.getPropertyStr(StringDecoderRtpBuffered.concat(6, ""),
                StringDecoderRtpBuffered.concat(15, ""))
                .split("")).filter(Predicate.not(String::isBlank))
                .map(String::trim).toArray(String[]::new);
    	
    	// Property values replace the defaults when present; only retry time and stream wait are
    	// configurable here.
    	Long pollingRetryTime = properties.getPropertyLong(StringDecoderRtpBuffered.concat(85, ""), PushPublishWVTranscoder.defaultPollingRetryTime);
    	Long streamWaitTimeout = properties.getPropertyLong(StringDecoderRtpBuffered.concat(4, ""), PushPublishWVTranscoder.defaultStreamWaitTimeout);

    	setPollingRetryTime(pollingRetryTime);
    	setPollingTimeoutLapse(PushPublishWVTranscoder.defaultPollingTimeoutLapse);
    	setStreamWaitTimeout(streamWaitTimeout);

    }


	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> entryMap, Map<String, String> props, IPushPublisher pushPublisher, boolean debug) {
		this.mapEntry = props;
		this.pushPublisher = pushPublisher;
		super.init(appInstance, srcStreamName, stream, entryMap, props, pushPublisher, debug);

        // Points the helper at this instance's virtual host and application instance so that it
        // works in the right context.
        this.myUtil.setVHost(this.appInstance.getVHost());
        this.myUtil.setApplicationInstance(this.appInstance);

        // Ensure freq does not exceed timeout
        this.appInstanceTouchFreq = appInstance.getApplicationInstanceTouchTimeout() - 200;
        // Example: a 5000 timeout gives 4800, while a timeout of 200 or less gives zero or below
        // and falls back to the 4800 default.
        if (this.appInstanceTouchFreq <= 0)
        	this.appInstanceTouchFreq = PushPublishWVTranscoder.defaultAppInstanceTouchFreq;
        
    }

    @Override
	public void load(HashMap<String, String> params) {
    		
        // When params hold the marker key, the stored stream details and aspect dimensions are
        // taken from params and applied. Otherwise, entries with matching prefixes are copied into
        // myMap.
        if (params.containsKey(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 66))) {
		setTranscoderRegionStr(PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", -26)));

		setLiveStreamId(PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 3)));
		setPlaybackUri(PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 15)));
		setLiveStreamEmbedCode(PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 3)));
		setLiveStreamPlayerUrl(PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 118)));
		// The aspect setters ignore zero, so an absent or zero value keeps the current width or
		// height.
		this.setAspectWidth(PushPublishUtils.getIntFromString(PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 83))));
		this.setAspectHeight(PushPublishUtils.getIntFromString(PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 38))));
        } else {

		// Copy the matching entries into myMap without overwriting keys already present
        myMap.computeIfAbsent(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 57),
                key -> params.get(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 10)));

		params.entrySet().stream()
                .filter(entry -> {
			// Each prefix is tested against the lowercased key, so matching ignores case, but the
			// key stored in myMap keeps its original spelling.
			if ((entry.getKey().toLowerCase().startsWith(StringDecoderRtpBuffered.concat(63, ""))) || (entry.getKey().toLowerCase().startsWith(StringDecoderRtpBuffered.concat(-49, ""))) || (entry.getKey().toLowerCase().startsWith(StringDecoderRtpBuffered.concat(513, "")))) return true;
			return false;
		})
				.forEach(entry -> {
					try {
						// If the entry value is null, the lambda returns null and computeIfAbsent
						// records no mapping, so null parameters are skipped.
						this.myMap.computeIfAbsent(entry.getKey(), key -> {
							try {
								return entry.getValue();
							} catch (PushPublishWVTranscoderException e) {
							}
							return null;
						});
					} catch (PushPublishWVTranscoderException e) {
					}
				});

        }
		super.load(params);
    	String logString = null;
        // Each flag changes only when a non-empty value is given; any text other than true, in any
        // case, sets the flag false.
        logString = PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", -21)); 
        if (!StringUtils.isEmpty(logString))
        	this.debugLogChildren = Boolean.parseBoolean(logString.toLowerCase(Locale.ENGLISH));

        logString = PushPublishUtils.removeMapString(params, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 1035));
        if (!StringUtils.isEmpty(logString))
        	this.streamMonitorDebug = Boolean.parseBoolean(logString.toLowerCase(Locale.ENGLISH));

        
		
	}

    /**
     * Needs init to have run first, since it uses the publisher and the application instance.
     * Without a publisher it only logs a warning. An IOException from reading or writing the entry
     * reaches the caller.
     */
    public void saveEntry() throws IOException {
    	if (this.getPushPublisher() != null) {
    		// Load pushPublisher's copy
    	    Map<String, String> enabledEntry = null;
		// Starts from the publisher's stored entry and writes that same map back, so keys this
		// method does not touch are written back as read.
		enabledEntry = this.getPushPublisher().readEntry(this.getAppInstance().getVHost(), this.getAppInstance().getName(), this.getEntryName(), true);
		// get the current info from our entry
        if (this.getLiveStreamId() == null) {
        	enabledEntry.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 69), String.valueOf(false));
        }
        else {
        	enabledEntry.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 66), this.getLiveStreamId());
        	enabledEntry.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 120), this.getPlaybackUri());
        	enabledEntry.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 4), this.getLiveStreamEmbedCode());
        	enabledEntry.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 74), this.getLiveStreamPlayerUrl());
        }
		
		this.getPushPublisher().writeEntry(this.getAppInstance().getVHost(), this.getAppInstance().getName(), this.getEntryName(), enabledEntry);
    	}
    	else 
    		logWarn(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", -39), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 68));
    }

	@Override
	public long getMessagesAttemptedCount() {
		// Always reports 0 and logs the instance context at debug level; the retried and failed
		// counts below behave the same way.
		logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 413), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 783) + appInstance.getContextStr());
		return 0;
	}

	@Override
	public long getMessagesRetriedCount() {
		logDebug(StringDecoderRtpBuffered.concat(-25, ""), StringDecoderRtpBuffered.concat(47, "") + appInstance.getContextStr());
		return 0;
	}

	@Override
	public long getMessagesFailedCount() {
		logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 59), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 178) + appInstance.getContextStr());
		return 0;
	}

	@Override
	public String getContextStr() {
		// Joins the entry name and the source stream name around a fixed separator from the string
		// helper.
		return entryName + StringDecoderRtpBuffered.concat(11, "") + srcStreamName;                
	}

	public int getAspectWidth() {
		return aspectWidth;
	}

	public int getAspectHeight() {
		return aspectHeight;
	}

	public void setAspectHeight(int aspectHeight) {
		// Zero means no value and never overwrites; negative numbers are stored as given.
		if (aspectHeight != 0)
			this.aspectHeight = aspectHeight;
	}

	public void setAspectWidth(int aspectWidth) {
		if (aspectWidth != 0)
			this.aspectWidth = aspectWidth;
	}

    public void setEntryEnabled(boolean enabled) {
    	try {
    		// Enables or disables this entry by name through the publisher that init stored.
    		this.getPushPublisher().setEntryEnabled(getEntryName(), enabled);
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
    }
   
    @Override
    public void setDebugLog(boolean debugLog) {
    	try {
    		super.setDebugLog(debugLog);
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
    }
    
	/**
	 * Null leaves the setting unchanged; otherwise only the text true, in any case, enables debug
	 * logging. It calls the base setter directly rather than this class's override.
	 */
	private final void applyDebugLogSetting(String setting) {
		if (setting != null) {
			super.setDebugLog(Boolean.parseBoolean(setting.toLowerCase(Locale.ENGLISH)));
		}
	}
    
    public void setPlaybackUri(String playbackUri) {
    	// Empty input keeps the previous URI, whereas the other stream setters store whatever they
    	// are given.
    	if (!StringUtils.isEmpty(playbackUri)) {
    		this.playbackUri = playbackUri;
    	}
    }
	protected void setTranscoderRegionStr(String transcoderRegionStr) {
    	try {
        // An empty request leaves the current region untouched.
        if (!StringUtils.isEmpty(transcoderRegionStr)) {
    			
			// Trims the request, matches it against transcoderRegions ignoring case and stores the
			// configured spelling. For example, a configured RegionA with the input regiona gives
			// RegionA; no match stores null and logs an error.
			this.transcoderRegion = Arrays.stream(this.transcoderRegions).filter(transcoderRegionStr.trim()::equalsIgnoreCase).findAny().orElse(null);
            
            if (this.transcoderRegion == null)
            	logError(StringDecoderRtpBuffered.concat(1505, ""), StringDecoderRtpBuffered.concat(3, "") + transcoderRegionStr);
        }
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public String getLiveStreamId() {
		return liveStreamId;
	}

	public void setLiveStreamId(String liveStreamId) {
    	try {
		this.liveStreamId = liveStreamId;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public String getLiveStreamEmbedCode() {
		return liveStreamEmbedCode;
	}

	public void setLiveStreamEmbedCode(String liveStreamEmbedCode) {
    	try {
		this.liveStreamEmbedCode = liveStreamEmbedCode;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public String getLiveStreamPlayerUrl() {
		return liveStreamPlayerUrl;
	}

	public void setLiveStreamPlayerUrl(String liveStreamPlayerUrl) {
    	try {
		this.liveStreamPlayerUrl = liveStreamPlayerUrl;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public String getTranscoderRegion() {
		return transcoderRegion;
	}

	public void setTranscoderRegion(String transcoderRegion) {
    	try {
		this.transcoderRegion = transcoderRegion;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public String getPlaybackUri() {
		return playbackUri;
	}

	public boolean isHttpDebugLog() {
		return httpDebugLog;
	}

	public void setHttpDebugLog(boolean httpDebugLog) {
    	try {
		this.httpDebugLog = httpDebugLog;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public boolean isDebugLogChildren() {
		return debugLogChildren;
	}

	public void setDebugLogChildren(boolean debugLogChildren) {
    	try {
		this.debugLogChildren = debugLogChildren;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public boolean isStreamMonitorDebug() {
		return streamMonitorDebug;
	}

	public void setStreamMonitorDebug(boolean streamMonitorDebug) {
    	try {
		this.streamMonitorDebug = streamMonitorDebug;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public IPushPublishSession getChildSession() {
		return childSession;
	}

	public void setChildSession(IPushPublishSession childSession) {
    	try {
		this.childSession = childSession;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public HashMap<String, String> getChildSessionConfig() {
		return childSessionConfig;
	}

	public void setChildSessionConfig(HashMap<String, String> childSessionConfig) {
    	try {
		this.childSessionConfig = childSessionConfig;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public Map<String, String> getMapEntry() {
		return mapEntry;
	}

	public void setMapEntry(Map<String, String> mapEntry) {
    	try {
		this.mapEntry = mapEntry;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public PushPublishWVTranscoderUtil getMyUtil() {
		return myUtil;
	}

	public void setMyUtil(PushPublishWVTranscoderUtil myUtil) {
    	try {
		this.myUtil = myUtil;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}
	
	/**
	 * Returns the same field as isHttpDebugLog.
	 */
	public boolean getHttpDebugLog() {
		return httpDebugLog;
	}

	/**
	 * Returns the publisher set in init, or null before init has run.
	 */
	public IPushPublisher getPushPublisher() {
		return pushPublisher;
	}

	public long getPollingRetryTime() {
		return pollingRetryTime;
	}

	public void setPollingRetryTime(long pollingRetryTime) {
    	try {
		this.pollingRetryTime = pollingRetryTime;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public long getPollingTimeoutLapse() {
		return pollingTimeoutLapse;
	}

	/**
	 * Replaces the default timeout lapse that the constructor applied.
	 */
	public void setPollingTimeoutLapse(long pollingTimeoutLapse) {
    	try {
		this.pollingTimeoutLapse = pollingTimeoutLapse;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public long getStreamWaitTimeout() {
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(long streamWaitTimeout) {
    	try {
		this.streamWaitTimeout = streamWaitTimeout;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

	public long getAppInstanceTouchFreq() {
		return appInstanceTouchFreq;
	}

	/**
	 * Replaces the value that init derived from the instance timeout; a later init call recomputes
	 * it.
	 */
	public void setAppInstanceTouchFreq(long appInstanceTouchFreq) {
    	try {
		this.appInstanceTouchFreq = appInstanceTouchFreq;
    	}
    	catch (PushPublishWVTranscoderException e) {
    	}
	}

}
