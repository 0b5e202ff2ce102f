/*
 * Pushes a source stream to a remote SRT endpoint as the calling side. load reads SRT options from
 * the configuration into a context builder. init finishes that builder with the local port, remote
 * address and logging context, validates it, and creates the caller session plus a data source
 * bound to that session. connect and disconnect then drive the session, and session events and
 * push-publish create/destroy events are relayed to registered listeners through a snapshot of the
 * listener list. load must run before init, because init uses the builder that load creates.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.SRTCallerSession;
import com.lanteza.wms.protocol.srt.SRTInternalNotifier;
import com.lanteza.wms.protocol.srt.SRTSessionIO;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.model.SRTInvalidConfigurationException;
import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushPublishSRT extends PushPublishBase implements SRTInternalNotifier, IPushPublishSessionNotify {
	public static final Class<PushPublishSRT> CLASS = PushPublishSRT.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Assembled in init, so it is still null when load hands it to createContextBuilder.
	 */
	private String loggingContext;									// context string for logging

	private final List<IPushPublishSRTNotify> listeners = new ArrayList<IPushPublishSRTNotify>();
	private SRTDataSource dataSource = null;						// source of data packets
	private String sessionName;
	private SRTCallerSession callerSession;
	
	/**
	 * -1 means no port pair is held; init acquires a pair and disconnect releases it and resets
	 * this to -1.
	 */
	private int localUdpPort = -1;									// for SRTContext
	private boolean active = true;
	/**
	 * When true, no caller session or data source exists and the port pair has already been
	 * released, so connect and disconnect skip all work.
	 */
	private boolean configFailed = false;							// set after a non-recoverable config failure
	/**
	 * Created in load, then completed and built in init; it stays null if init runs before load.
	 */
	private SRTContext.SRTContextBuilder contextBuilder = null;

	public PushPublishSRT() throws LicensingException {
		super();

		pushPublishType = 6;
		setImplementation(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 53 + 54));
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream mediaStream, Map<String, String> configProps, Map<String, String> streamProps, IPushPublisher mgr, boolean debug) {
		super.init(appInstance, srcStreamName, mediaStream, configProps, streamProps, mgr, debug);
		
		// build the session name
		sessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + srcStreamName + "" + entryName;

		// assemble the logging context
		loggingContext = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 564/118) + sessionName + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", -24-31) + hostname + "" + port + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", -52-59);
		
		// grab a local UDP port (used in SRTContext)
		localUdpPort = Server.getInstance().getUDPPortManager().acquireUDPPortPair();

		// Start the config build for the SRTContext.
		contextBuilder.setLocalAddress(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 53*41), localUdpPort);
		// Together with the local address set just before, this overrides the values passed to
		// createContextBuilder in load, where localUdpPort was still -1 and loggingContext was
		// still null.
		contextBuilder.setRemoteAddress(resolveHostName(), port);
		contextBuilder.setLoggingContext(loggingContext);
		
		// The context is built before validation, so a recoverable failure still leaves a usable
		// context for the session below.
		SRTContext context = contextBuilder.build();
		
		// fire the validation routine
		try {
			context.validate();
		} catch (SRTInvalidConfigurationException e) {
			// Recoverable problems are only logged as a warning, and init goes on to create the
			// session with the context as built.
			if (e.isRecoverableException()) {
				WMSLoggerFactory.getLogger(getClass()).warn(e.getMessage());
			} else {
				// A non-recoverable problem marks the publisher failed and returns the UDP port
				// pair acquired above, so a publisher that will never connect does not keep it.
				configFailed = true;
				WMSLoggerFactory.getLogger(getClass()).error(e.getMessage());
				Server.getInstance().getUDPPortManager().releaseUDPPortPair(localUdpPort);
			}
		}
		
		if (!configFailed) {
			// Passing this as the notifier routes the session's connect, disconnect and data
			// events to the relay methods below.
			callerSession = new SRTCallerSession(context, reconnectWaitTime, this, sessionName, isDebugLog());
			// connect later hands this source to callerSession.connect.
			dataSource = new PushPublishSRTMPEGTSSourceData(getSrcStreamName(), this.appInstance, callerSession);
		}
	}
	
	/**
	 * Each option is applied only when its key is present, and a few only when positive. Because
	 * contextBuilder is created here, load must precede init. After the SRT keys are read, the map
	 * goes to the base class load.
	 */
	@Override
	public void load(HashMap<String, String> configProps) {
		String propStr = null;

		// create the context builder
		contextBuilder = SRTContext.SRTContextBuilder.createContextBuilder(StringDecoderRtpBuffered.concat(41*57, ""), localUdpPort, resolveHostName(), port, loggingContext, true);

		// passphrase
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(25*25, ""));
		// The passphrase is passed to the builder exactly as read, with no length check here.
		if (propStr != null) {
			contextBuilder.setPassphrase(propStr);
		}
		
		// key length
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(550/146, ""));
		if (propStr != null) {
			int keyLength = PushPublishUtils.getIntFromString(propStr);
			// A value above 32 is divided by 8 using integer division, so 128 becomes 16 and 256
			// becomes 32. Values from 1 to 32 pass unchanged.
			if (keyLength > 32) {
				keyLength = keyLength / 8;
			}
			// A zero or negative result leaves the builder's key length as it was.
			if (keyLength > 0) {
				contextBuilder.setKeylength(keyLength);
			}
		}
		
		// latency
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(-47 - -55, ""));
		// The second key is read only when the first is absent. If both are present, only the
		// first is used.
		if (propStr == null) {
			propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(89+56, ""));
		}
		if (propStr != null) {
			int latencyInt = PushPublishUtils.getIntFromString(propStr);
			// Only a positive latency is applied, so 0 keeps the builder's value.
			if (latencyInt > 0) {
				contextBuilder.setLatency(latencyInt);
			}
		}
		
		// too-late packet drop
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(688/108, ""));
		// The same first-key-then-fallback lookup as for latency.
		if (propStr == null) {
			propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(393/94, ""));
		}
		if (propStr != null) {
			// Boolean.parseBoolean returns true only for "true" in any letter case, so a present
			// but misspelled value turns the option off rather than leaving it unset.
			contextBuilder.setTooLatePacketDrop(Boolean.parseBoolean(propStr));
		}

		// TSBD mode
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(63*5, ""));
		if (propStr != null) {
			contextBuilder.setTSBDMode(Boolean.parseBoolean(propStr));
		}
		
		// send buffer size
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(-27 - -59, ""));
		if (propStr != null) {
			// From here on, integer options are passed through without a range check, including
			// zero or negative values.
			contextBuilder.setSendBufferSize(PushPublishUtils.getIntFromString(propStr));
		}

		// UDP send buffer size
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(531/133, ""));
		if (propStr != null) {
			contextBuilder.setSendBufferSizeUDP(PushPublishUtils.getIntFromString(propStr));
		}

		// max segment size
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(897/140, ""));
		if (propStr != null) {
			contextBuilder.setMaxSegmentSize(PushPublishUtils.getIntFromString(propStr));
		}
		
		// flight flag size
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(705/147, ""));
		if (propStr != null) {
			contextBuilder.setFlightFlagSize(PushPublishUtils.getIntFromString(propStr));
		}

		// max bandwidth
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(38 - -9, ""));
		if (propStr != null) {
			contextBuilder.setMaxBandwidth(PushPublishUtils.getIntFromString(propStr));
		}
		
		// input bandwidth
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(15*27, ""));
		if (propStr != null) {
			contextBuilder.setInputBandwidth(PushPublishUtils.getIntFromString(propStr));
		}
		
		// overhead bandwidth
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(82+26, ""));
		if (propStr != null) {
			contextBuilder.setOverheadBandwidth(PushPublishUtils.getIntFromString(propStr));
		}

		// time to live
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(671/206, "") );
		if (propStr != null) {
			contextBuilder.setIpTtl(PushPublishUtils.getIntFromString(propStr));
		}
		
		// IP type of service
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(9-62, "") );
		if (propStr != null) {
			contextBuilder.setIpTypeOfService(PushPublishUtils.getIntFromString(propStr));
		}
		
		// conn timeout
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(53*23, ""));
		if (propStr != null) {
			contextBuilder.setConnectionTimeout(PushPublishUtils.getIntFromString(propStr));
		}
		
		// stream ID
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(54 - -1, ""));
		if (propStr != null) {
			contextBuilder.setStreamId(propStr);
		}
		
		// payload
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(359/114, ""));
		if (propStr != null) {
			contextBuilder.setPayloadSize(PushPublishUtils.getIntFromString(propStr));
		}
		
		// key refresh rate
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(63*3, ""));
		if (propStr != null) {
			contextBuilder.setKeyRefreshRate(PushPublishUtils.getIntFromString(propStr));
		}
		
		// Key Announce Rate
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(54+27, ""));
		if (propStr != null) {
			contextBuilder.setKeyAnnounce(PushPublishUtils.getIntFromString(propStr));
		}
		
		// set Peer Idle Timeout
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(-34-45, ""));
		if (propStr != null) {
			contextBuilder.setPeerIdleTimeout(PushPublishUtils.getIntFromString(propStr));
		}
		
		// set the print count of stats
		propStr = PushPublishUtils.removeMapString(configProps, StringDecoderRtpBuffered.concat(383/60, ""));
		if (propStr != null) {
			contextBuilder.setTimesToPrintStats(PushPublishUtils.getIntFromString(propStr));
		}
		
		// call / return to parent
		super.load(configProps);
	}
	
	/**
	 * Does nothing when configuration failed, since callerSession and dataSource were never
	 * created.
	 */
	@Override
	public void connect() {
		if (!configFailed) {
			callerSession.connect(dataSource);
		}
	}
	
	/**
	 * Releases the port pair, disconnects the session and tells listeners this publisher is
	 * destroyed. After a config failure it does nothing, because init already released the port.
	 */
	@Override
	public void disconnect(boolean dispose) {
		if (!configFailed) {
			// return the UDP port pair back to the pool
			Server.getInstance().getUDPPortManager().releaseUDPPortPair(localUdpPort);
			callerSession.disconnect();
			// Marks that no port pair is held any longer.
			localUdpPort = -1;
			
			// notify the listeners
			List<IPushPublishSRTNotify> list = getListeners();
			for (IPushPublishSRTNotify listener : list) {
				listener.onPushPublisherSessionDestroy(this);
			}
		}
	}
	
	/**
	 * Returns entryName, not the longer loggingContext built in init.
	 */
	@Override
	public String getContextStr() {
		return entryName;
	}

	@Override
	public void resetConnection() {
	}

	@Override
	public long getMessagesAttemptedCount() {
		// The result is 0 when there is no session, for example after a config failure, or when
		// the session has no statistics yet.
		SRTNativeTraceStats tempStats = (callerSession == null) ? null : callerSession.getSRTStatistics();
		return (tempStats == null) ? 0 :  tempStats.pktSent;
	}

	@Override
	public long getMessagesRetriedCount() {
		SRTNativeTraceStats tempStats = (callerSession == null) ? null : callerSession.getSRTStatistics();
		// Same null handling as getMessagesAttemptedCount, reading the total retransmitted packet
		// count.
		return (tempStats == null) ? 0 : tempStats.pktRetransTotal;
	}

	@Override
	public long getMessagesFailedCount() {
		SRTNativeTraceStats tempStats = (callerSession == null) ? null : callerSession.getSRTStatistics();
		// Same null handling, reading the send-side loss count.
		return (tempStats == null) ? 0 :  tempStats.pktSndLoss;
	}

	@Override
	public int getConnectedState() {
		// Gives 3 only when a session exists and reports connected, and 0 in every other case.
		if (callerSession == null) {
            return 0;
        }
        return (callerSession.isConnected())? 3 : 0;
	}
	
// Internal methods

	private final List<IPushPublishSRTNotify> getListeners() {
		// The copy is made under the lock so listener callbacks run outside it. A listener added
		// during dispatch is first seen on the next event, and iteration cannot hit a
		// ConcurrentModificationException.
		synchronized(listeners) {
			return new ArrayList<IPushPublishSRTNotify>(listeners);
		}		
	}
	
	
// listener notification
	
	public void addListener(IPushPublishSRTNotify listener) {
		// Duplicates are not checked, so a listener added twice receives every event twice.
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Like the other relay methods, this forwards to each listener in registration order, using a
	 * snapshot taken at call time.
	 */
	public void onConnectStart(SRTSessionIO srtSession) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onConnectStart(srtSession);
		}
		
	}

	public void onConnectSuccess(SRTSessionIO srtSession) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onConnectSuccess(srtSession);
		}
	}

	public void onConnectFailure(SRTSessionIO srtSession) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onConnectFailure(srtSession);
		}
	}

	public void onDisconnect(SRTSessionIO srtSession) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onDisconnect(srtSession);
		}
	}

// Data methods
	/**
	 * Passes data read from the session on to the listeners.
	 */
	public void onDataRead(SRTSessionIO session, ByteBuffer data) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			// Every listener receives the same ByteBuffer object, so any position or limit change
			// made by one listener is seen by the next.
			listener.onDataRead(session, data);
		}
	}

	public void onDataReadTimeout(SRTSessionIO session, long duration) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onDataReadTimeout(session, duration);
		}
	}

	public void onDataWriteFailure(SRTSessionIO session) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onDataWriteFailure(session);
		}
	}

// IPushPublishSessionNotify methods

	@Override
	public void onPushPublishSessionCreate(String streamName, IMediaStream mediaStream, IPushPublishSession pushPublishSession) {
		// The stream, media stream and session arguments are not used, and listeners receive this
		// publisher instead.
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onPushPublisherSessionCreate(this);
		}
	}

	@Override
	public void onPushPublishSessionDestroy(String streamName, IMediaStream mediaStream, IPushPublishSession pushPublishSession) {
		List<IPushPublishSRTNotify> list = getListeners();
		for (IPushPublishSRTNotify listener : list) {
			listener.onPushPublisherSessionDestroy(this);
		}
	}

}
