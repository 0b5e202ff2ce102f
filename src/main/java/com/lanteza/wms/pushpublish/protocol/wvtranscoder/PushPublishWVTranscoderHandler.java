/*
 * Runs the Wowza Video transcoder work for one push publish entry by handing events to a swappable
 * state object. Start and stop events for the entry's own source stream go to the current state.
 * connect installs a fresh stream monitor and an InitState, then connects through that state.
 * disconnect tears the monitor down and, when auto restart is disabled, moves to StoppingState and
 * disables the entry. All state reads and swaps share one lock, and init must run first because it
 * builds the HTTP and live-streams request handlers that stopTranscoderInstance uses.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.InitState;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.StoppingState;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.WVTranscoderHandlerState;
import com.lanteza.wms.pushpublish.streammonitor.IPushPublishStreamMonitorClient;
import com.lanteza.wms.pushpublish.streammonitor.PushPublishStreamMonitor;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoApiException;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStream;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStreamState;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

/**
 * Each instance is responsible for the WVTranscoder work of one push publish entry,
 * delegating to its current handler state.
 */
public class PushPublishWVTranscoderHandler extends PushPublishWVTranscoder implements IPushPublishStreamMonitorClient
{
	/**
	 * Guards transcoderState for getState and setState, and is handed out by getStateLock so
	 * states can synchronize with transitions.
	 */
	private final Object stateLock = new Object();
	
	/**
	 * Null until the first setState, which connect performs with an InitState.
	 */
	private WVTranscoderHandlerState transcoderState;
	
	/**
	 * Built in init around httpRequestHandler and replaceable through setLiveStreamsApiHandler.
	 */
	private LiveStreamsRequestHandler liveStreamsRequestHandler = null;
    private HttpRequestHandler  httpRequestHandler = null;
    
    /**
     * Replaced on every connect and set to null by disconnect, so getStreamMonitor can return null
     * between the two.
     */
    protected PushPublishStreamMonitor streamMonitor = new PushPublishStreamMonitor();
    
    public PushPublishWVTranscoderHandler() throws LicensingException
    {
    	super();
    }
    
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> parentEntryMap, Map<String, String> childEntryMap, IPushPublisher pushPublisher, boolean debug)
	{
		super.init(appInstance, srcStreamName, stream, parentEntryMap, childEntryMap, pushPublisher, debug);
    	
    	// HTTP-level debug logging needs both httpDebugLog and debugLogChildren, while the
    	// live-streams handler below uses httpDebugLog alone.
    	httpRequestHandler = new HttpRequestHandler(this.getAppInstance(), this.getEntryName(), httpDebugLog && debugLogChildren);
    	// Gets the handler reference from this point, so a later setHttpRequestHandler changes
    	// only the field and not the handler this object already holds.
    	liveStreamsRequestHandler = new LiveStreamsRequestHandler(this.getAppInstance(), httpRequestHandler, httpDebugLog);
    	

    	this.pushPublisher = pushPublisher;
	}
	
	
	/**
	 * Gets called once per stream.  Checks whether the started stream matches the source stream
	 * of this entry and, if so, passes it on to the current state.
	 */
	public void streamStart(String streamName, IMediaStream stream)
    {
        // Events for any other stream name are ignored.
        if (matchesStream(myMap, streamName))
        {
            getState().streamStart(stream);
            int check = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String logContext = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check * 5 % check != 0 ? StringDecoderRtpBuffered.concat(29, "") : "", 50);
            int check1 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String logPrefix = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check1 * 3 % check1 != 0 ? StringDecoderRtpBuffered.concat(38, "") : "", 59);
            int check2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            // The debug line combines the stream name with the current state's toString after the
            // state has handled the start.
            logDebug(logContext, logPrefix+streamName+PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check2 * 4 % check2 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 113), 3)+getState().toString());
        }
    }
	
	/**
	 * The returned task calls touch on the application instance each time it runs, and skips the
	 * call while getAppInstance returns null; the caller does the scheduling.
	 */
	public TimerTask touchInstance()
    {
    	try
    	{
    		return new TimerTask() {
    			public void run()
    			{
    				IApplicationInstance instance = getAppInstance();
    				if(instance != null)
    				{
    					instance.touch();
    				}
    			}
    		};
    	}
    	catch(PushPublishWVTranscoderHandlerFailure e)
    	{
    		return null;
    	}
    }
	
	/**
	 * Called when the WVTranscoder for this wvTranscoder entry is to be shut down.
	 */
	public void disconnect()
	{
		try
        {
            // A plain disconnect is a full shutdown, so auto restart is disabled.
            disconnect(true);
        }
        catch(PushPublishWVTranscoderHandlerFailure e)
        {
        }
	}
	
	public void disconnect(boolean disableAutoRestart)
	{
		// The state disconnects before the monitor is torn down.
		getState().disconnect();
		
		if(streamMonitor != null)
		{
			streamMonitor.destroy();
			streamMonitor.stop();
		}
		// Cleared so the old monitor is never reused; connect creates a new one.
		streamMonitor = null;
		
		// Only a full shutdown switches to StoppingState and disables the entry; resetConnection
		// passes false so the entry stays enabled.
		if(disableAutoRestart == true)
		{
			setState(new StoppingState(this));
			setEntryEnabled(false);
		}
	}
	
	public void resetConnection()
	{
		int check = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String logContext = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check * 5 % check == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 64), 1575);
		int check1 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		logDebug(logContext, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check1 * 5 % check1 == 0 ? "" : StringDecoderRtpBuffered.concat(31, ""), 129)+appInstance.getContextStr());
		// Keeps the entry enabled, then connect replaces the state with a new InitState and a new
		// monitor.
		disconnect(false);
		connect();
	}
	
	/**
	 * Gets called once per stream stop.  Checks whether the stopped stream matches the source stream
	 * of this entry and, if so, notifies the current state.
	 */
	public void streamStop(String streamName, IMediaStream stream)
    {
        if (matchesStream(myMap, streamName))
        {
        	getState().streamStop();
        }
    	
    }
	
	/**
     * Utility method for checking a stream name to see if it matches the stream we are expecting
     * 
     * @param p entry map holding the source stream settings
     * @param streamName name of the stream to check
     * @return true if the stream name matches the entry's source stream
     */
    private final boolean matchesStream(Map<String, String> p, String streamName)
    {
    	// The app name read below is used only in the debug log; the match itself is an exact,
    	// case-sensitive comparison of the stream name.
    	boolean match = false;
    	
        int check = StringDecoderRtpBuffered.concat();
        String appName = p.get(StringDecoderRtpBuffered.concat(112, check * 3 % check != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 113) : ""));
        int check1 = StringDecoderRtpBuffered.concat();
        String inStreamName = p.get(StringDecoderRtpBuffered.concat(2145, check1 * 2 % check1 == 0 ? "" : StringDecoderRtpBuffered.concat(120, "")));

        boolean bDebugLog = false;
        int check2 = StringDecoderRtpBuffered.concat();
        if (p.containsKey(StringDecoderRtpBuffered.concat(3, check2 * 4 % check2 != 0 ? StringDecoderRtpBuffered.concat(80, "") : "")))
        {
        	int check3 = StringDecoderRtpBuffered.concat();
        	// Boolean.parseBoolean is true only for "true" in any case, so any other value leaves
        	// debug logging off.
        	bDebugLog = Boolean.parseBoolean(p.get(StringDecoderRtpBuffered.concat(153, check3 * 4 % check3 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 67))).toLowerCase(Locale.ENGLISH));
        }

        // When the map has no stream-name value, inStreamName is null and equals returns false, so
        // nothing matches.
        if (streamName.equals(inStreamName))
        {
        	match = true;
        	
        	if (bDebugLog)
        	{
        		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        		int check3 = StringDecoderRtpBuffered.concat();
        		String appNameLabel = StringDecoderRtpBuffered.concat(28, check3 * 3 % check3 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 66));
        		int check4 = StringDecoderRtpBuffered.concat();
        		String streamNameLabel = StringDecoderRtpBuffered.concat(174, check4 * 5 % check4 != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 104) : "");
        		int check5 = StringDecoderRtpBuffered.concat();
        		logger.info(CLASSNAME+appNameLabel+appName+streamNameLabel+streamName+StringDecoderRtpBuffered.concat(459, check5 * 2 % check5 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 41)));
        	}
        }
        
    	return match;
    }
    
    /**
	 * Returns the current handler state.
	 */
	public WVTranscoderHandlerState getState()
	{
		synchronized (stateLock)
		{
			return transcoderState;			
		}
	}

	/**
	 * Ends the current handler state and starts the given one.
	 */
	public void setState(WVTranscoderHandlerState state)
	{
		// Ending the old state, assigning the new one and starting it all happen under the lock,
		// so getState waits until startState has returned. Passing null ends the current state and
		// leaves none running.
		synchronized (stateLock)
		{
			if (this.transcoderState != null)
			{
				this.transcoderState.endState();
			}
			this.transcoderState = state;
			if (this.transcoderState != null)
			{
				this.transcoderState.startState();
			}	
		}
	}
	
	@Override
	public void connect()
	{
		// The monitor is created before the state so the InitState can find it through
		// getStreamMonitor.
		streamMonitor = new PushPublishStreamMonitor();
		setState(new InitState(this));
        try
        {
        	// Failures are logged, not rethrown, and whatever state was last set stays in place.
        	getState().connect();
        }
        catch(WowzaVideoApiException e)
        {
        	int check = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        	String logContext = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check * 3 % check != 0 ? StringDecoderRtpBuffered.concat(32, "") : "", 117);
        	int check1 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        	String logPrefix = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check1 * 5 % check1 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 35), 58);
        	int status = e.getStatus();
        	int check2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        	// API failures log the HTTP status followed by the message; other exceptions below log
        	// only the message.
        	logError(logContext, logPrefix+status+PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check2 * 3 % check2 != 0 ? StringDecoderRtpBuffered.concat(22, "") : "", 3)+e.getMessage());
        }
        catch(Exception e)
        {
        	int check = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        	logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(check * 4 % check == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 93), 4), e.getMessage());
        }
	}
    
	
	/**
     * Sends a stop request for the current Wowza Video Live Stream transcoder instance
     * if present.
     * 
     * @return WowzaVideoLiveStreamState the stopped state of the current wowza video live stream transcoder instance
     */
	public WowzaVideoLiveStreamState stopTranscoderInstance() 
	{
		// Without a live stream id, no API call is made and null is returned after an error is
		// logged.
		if (this.liveStreamId == null)
    	{
    		int check = StringDecoderRtpBuffered.concat();
    		String logContext = StringDecoderRtpBuffered.concat(1581, check * 3 % check != 0 ? StringDecoderRtpBuffered.concat(79, "") : "");
    		int check1 = StringDecoderRtpBuffered.concat();
    		logError(logContext, StringDecoderRtpBuffered.concat(5, check1 * 3 % check1 == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 105)));
    		return null;
    	}
		WowzaVideoLiveStreamState state = null;
	    // Tell Wowza Video to stop the transcoder instance
	    try
	    {
	    	// The current state is queried first and a stop is sent only when it is neither
	    	// STOPPED nor STOPPING. For example, STOPPING is returned as read, while any other
	    	// state returns the result of stopLiveStream.
	    	state = liveStreamsRequestHandler.getLiveStreamState(this.liveStreamId);
	        if (!WowzaVideoLiveStreamState.STOPPED.equals(state) && !WowzaVideoLiveStreamState.STOPPING.equals(state))
	        {
	        	state = liveStreamsRequestHandler.stopLiveStream(this.liveStreamId);
	        }
	    }
	    catch (Exception e)
	    {
	    	int check = StringDecoderRtpBuffered.concat();
	    	logError(StringDecoderRtpBuffered.concat(5, check * 2 % check != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 103) : ""), e);    	
	    }
	    return state;
	}
	
	/**
	 * Compares the HLS playback URI, the embed code and the hosted page URL with their cached
	 * values using null-safe Objects.equals, and saves the entry once if any of them changed. A
	 * null hosted page leaves the cached player URL as it is. If only the embed code differs, one
	 * field is updated and saveEntry runs once.
	 */
	public void updateLiveStreamInfo(WowzaVideoLiveStream liveStream) throws IOException
	{
		try
		{
			boolean write = false;
	    	if(!Objects.equals(liveStream.getHlsPlayback(), this.playbackUri))
	    	{
	    		this.playbackUri = liveStream.getHlsPlayback();
	    		write = true;
	    	}
	    	if(!Objects.equals(liveStream.getLiveStreamEmbedCode(), this.liveStreamEmbedCode))
	    	{
	    		this.liveStreamEmbedCode = liveStream.getLiveStreamEmbedCode();
	    		write = true;
	    	}
	    	if(liveStream.getHostedPage() != null)
	    	{
		    	if(!Objects.equals(liveStream.getHostedPage().getUrl(), this.liveStreamPlayerUrl))
		    	{
		    		this.liveStreamPlayerUrl = liveStream.getHostedPage().getUrl();
		    		write = true;
		    	}
	    	}
	    	
	    	if(write == true)
	    	{
	    		this.saveEntry();
	    	}
		}
		catch(PushPublishWVTranscoderHandlerFailure e)
		{
	    }
	}
	
	public Object getStateLock() 
	{
		return stateLock;
	}

	public LiveStreamsRequestHandler getLiveStreamsApiHandler() 
	{
		return liveStreamsRequestHandler;
	}

	public void setLiveStreamsApiHandler(LiveStreamsRequestHandler liveStreamsApiHandler)
	{
		try
		{
			this.liveStreamsRequestHandler = liveStreamsApiHandler;
		}
		catch(PushPublishWVTranscoderHandlerFailure e)
		{
	    }
	}

	public HttpRequestHandler getHttpRequestHandler()
	{
		return httpRequestHandler;
	}

	public void setHttpRequestHandler(HttpRequestHandler httpRequestHandler) 
	{
		try
		{
			this.httpRequestHandler = httpRequestHandler;
		}
		catch(PushPublishWVTranscoderHandlerFailure e)
		{
	    }
	}

	/**
	 * Defers to the current state and reports 0 if that call does not return a value.
	 */
	@Override
	public int getConnectedState() 
	{
		int retVal = 0;
		
		try
		{
			retVal = getState().getConnectedState();
		}
		catch(PushPublishWVTranscoderHandlerFailure e)
		{
	    }
		
		return retVal;
	}

	public PushPublishStreamMonitor getStreamMonitor()
	{
		return streamMonitor;
	}

}
