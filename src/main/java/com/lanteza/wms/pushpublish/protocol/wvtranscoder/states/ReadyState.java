/*
 * Waits, once the transcoder entry is ready, for a source stream to arrive. startState arms a
 * one-shot timer task that moves the handler to StoppingState after the stream wait timeout, plus
 * a repeating task from the handler that touches the app instance, and endState cancels both.
 * connect fetches the live stream's details through the handler's live-streams API handler and
 * turns them into a string map stored on the handler as childSessionConfig. It starts the stream
 * monitor only when that map was built. streamStart hands the stream to the handler and switches
 * it to ActiveState.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.PushPublishRTPBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.SourceConnectionInformation;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStream;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadyState extends WVTranscoderHandlerState {
    /**
     * Delay in milliseconds for the stop task, since that is what Timer.schedule takes. It is
     * copied from the handler once at construction, so later changes on the handler do not reach
     * this state.
     */
    private long streamWaitTimeout;
    /**
     * One Timer per state object. It runs both scheduled tasks on its own background thread, so
     * the stop task's setState call happens off the thread that entered this state.
     */
    protected Timer timer = new Timer();
    /**
     * Cached at construction. It supplies the context string for the connect log and is passed to
     * the stream monitor's init.
     */
    private IApplicationInstance appInstance;

    public ReadyState(PushPublishWVTranscoderHandler pushPublishWVTranscoderHandler) {
        super(pushPublishWVTranscoderHandler);
        this.streamWaitTimeout = pushPublishWVTranscoderHandler.getStreamWaitTimeout();
        this.appInstance = pushPublishWVTranscoderHandler.getAppInstance();
    }

    // Switches to StoppingState when no source stream has started before the wait timeout.
    private final TimerTask createStopTask() {
    	try {
            return new TimerTask() {
                @Override
                public void run() {
                    int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
                    String logText = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                            ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 13) : "", 51 * 39);
                    seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
                    handler.logWarn(logText,
                            PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 3 % seed == 0
                            ? "" : PushPublishRTPBufferedStringDecoder.decode(19, ""), 59 * 39));
                    // Runs on the timer thread, and only when endState has not cancelled the timer
                    // before the timeout.
                    handler.setState(new StoppingState(handler));
                }
            };
        } catch (ReadyStateNullPointerException thisShouldNeverHappen) {
            return null;
        }
    }

    @Override
    public void startState() {
    	try {
            long appInstanceTouchFreq = this.handler.getAppInstanceTouchFreq();
            // One-shot task. For example, a timeout of 30000 moves the handler to StoppingState 30
            // s after this state starts unless the timer is cancelled first. A negative timeout
            // makes schedule throw IllegalArgumentException.
            this.timer.schedule(this.createStopTask(), this.streamWaitTimeout);
            // Runs the touch task at once (delay 0), then repeatedly with appInstanceTouchFreq ms
            // between runs. A period of zero or less is rejected by Timer.schedule with
            // IllegalArgumentException.
            this.timer.schedule(this.handler.touchInstance(), 0L, appInstanceTouchFreq);
        } catch (ReadyStateNullPointerException thisShouldNeverHappen) {
            return;
        }
    }

    @Override
    public void endState() {
		try {
            // Cancelling drops both the pending stop task and the touch task. A cancelled Timer
            // throws IllegalStateException on any later schedule, so startState cannot be rerun on
            // this object; a fresh ReadyState brings a fresh Timer.
            this.timer.cancel();
        } catch (ReadyStateNullPointerException thisShouldNeverHappen) {
            return;
        }
    }

    @Override
    public void connect() {
    	LiveStreamsRequestHandler wseConnector = this.handler.getLiveStreamsApiHandler();

        try {
            // Can throw JsonProcessingException, which the catch below turns into an error log and
            // a null config.
            WowzaVideoLiveStream wseStream = wseConnector.getLiveStreamInfo(this.handler.getLiveStreamId());
            // Null when the stream has no source connection information, as
            // buildChildSessionConfig returns null in that case.
            this.handler.childSessionConfig = this.buildChildSessionConfig(wseStream);
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            String logText = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 43) : "", 63 * 5);
            seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            this.handler.logInfo(logText,
                    PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed == 0 ? ""
                    : PushPublishWowzaCdnHandlerStringDecoder.decode("", 96), 28 + 83)
                    + this.appInstance.getContextStr());
            // The monitor is initialised even when the config is null, but it is started only when
            // a config exists.
            this.handler.getStreamMonitor().init(this.appInstance, this.handler, false);
            if (this.handler.childSessionConfig != null) {
                this.handler.getStreamMonitor().start();
            }
        } catch (JsonProcessingException e) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            this.handler.logError(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 3 % seed == 0
                    ? "" : PushPublishWowzaCdnHandlerStringDecoder.decode("", 24), 43 * 51), e);
            // Clearing the config means a failed fetch leaves no map from an earlier connect
            // behind. On this path the monitor is neither initialised nor started.
            this.handler.childSessionConfig = null;
        }
    }

    /**
     * Builds the map in three steps: the entry name with a suffix appended, two fixed key/value
     * pairs, then the source connection fields. When the stream lacks source connection
     * information, it logs an error and returns null, dropping the partly filled map.
     */
    public HashMap<String, String> buildChildSessionConfig(WowzaVideoLiveStream wseStream) {
        HashMap childSessionConfig = new HashMap();
        int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
        String entryNameKey = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 3 % seed != 0
                ? PushPublishRTPBufferedStringDecoder.decode(46, "") : "", 3 - 8);
        String entryName = this.handler.getEntryName();
        seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
        childSessionConfig.put(entryNameKey,
                entryName + PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 3 % seed == 0 ? ""
                : PushPublishWowzaCdnHandlerStringDecoder.decode("", 90), 220 / 59));
        seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
        String fixedValueKey = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 5 % seed != 0
                ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 34) : "", 1232 / 232);
        seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
        childSessionConfig.put(fixedValueKey,
                PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 3 % seed != 0
                ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 108) : "", 998 / 226));
        seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
        fixedValueKey = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                ? PushPublishRTPBufferedStringDecoder.decode(60, "") : "", 47 * 61);
        seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
        childSessionConfig.put(fixedValueKey,
                PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                ? PushPublishRTPBufferedStringDecoder.decode(34, "") : "", 119 - 73));
        // The null check is needed because addConnectionInfo dereferences the connection object
        // for every field.
        if (wseStream.getSourceConnectionInformation() != null) {
            this.addConnectionInfo(childSessionConfig, wseStream.getSourceConnectionInformation());
        } else {
            seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            String logText = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed == 0
                    ? "" : PushPublishWowzaCdnHandlerStringDecoder.decode("", 82), 41 * 17);
            seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            this.handler.logError(logText,
                    PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 5) : "", 115 + 104));
            return null;
        }

        return childSessionConfig;
    }

    /**
     * Copies each connection field only when it is non-null, so an absent field leaves no key
     * rather than a null value. The primary server is parsed by extractDataFromRTMPLink before the
     * full link is stored under its own key.
     */
    private final void addConnectionInfo(HashMap<String, String> childSessionConfig,
                                         SourceConnectionInformation conn) {
        if (conn.getPrimaryServer() != null) {
            conn.getPrimaryServer();
            this.extractDataFromRTMPLink(conn.getPrimaryServer(), childSessionConfig);
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            childSessionConfig.put(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed != 0
                    ? PushPublishRTPBufferedStringDecoder.decode(114, "") : "", 1138 / 205),
                    conn.getPrimaryServer());
        }

        if (conn.getUsername() != null) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            childSessionConfig.put(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 3 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 51) : "", 25 * 19),
                    conn.getUsername());
        }

        if (conn.getPassword() != null) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            childSessionConfig.put(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed == 0 ? ""
                    : PushPublishRTPBufferedStringDecoder.decode(45, ""), 265 / 38),
                    conn.getPassword());
        }

        if (conn.getStreamName() != null) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            childSessionConfig.put(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 3 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 62) : "", 45 * 3),
                    conn.getStreamName());
        }

    	// The getter returns a Boolean object, hence the null test. toString stores it as "true"
    	// or "false".
    	if (conn.isDisableAuthentication() != null) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            childSessionConfig.put(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed != 0
                    ? PushPublishRTPBufferedStringDecoder.decode(53, "") : "", 49 - -33),
                    conn.isDisableAuthentication().toString());
        }
    }

    /**
     * Does nothing for a null link or for one that lacks the decoded prefix; otherwise it adds up
     * to one regex-derived entry plus token entries to the given map.
     */
    public void extractDataFromRTMPLink(String rtmpLink, HashMap<String, String> childSessionConfig) {
    	if (rtmpLink != null) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
            if (rtmpLink.startsWith(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed != 0
                    ? PushPublishRTPBufferedStringDecoder.decode(115, "") : "", 43 * 63))) {

                seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
                // matches() requires the whole link to fit the pattern. Capture group 1 is stored
                // only on such a full match; a partial match adds nothing.
                Matcher matcher = Pattern.compile(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                        ? PushPublishRTPBufferedStringDecoder.decode(40, "") : "", 52 + 123)).matcher(rtmpLink);
                if (matcher.matches()) {
                    seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
                    childSessionConfig.put(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                            ? PushPublishRTPBufferedStringDecoder.decode(108, "") : "", 670 / 112),
                            matcher.group(1));
                }

                // Splitting on the empty pattern yields one string per character. Each token
                // tested below is therefore a single character, and a matching token is written
                // under the same key, so the last match wins.
                for (String token : rtmpLink.split("")) {
                    seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
                    if (token.startsWith(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
                            ? PushPublishRTPBufferedStringDecoder.decode(24, "") : "", 33 * 55))) {
                        seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
                        childSessionConfig.put(PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed == 0
                                ? "" : PushPublishRTPBufferedStringDecoder.decode(101, ""), 632 / 190), token);
                    }
                }
            }
        }

    }

    @Override
    public void streamStart(IMediaStream stream) {
    	 try {
             // The stream is recorded before the state change so that ActiveState finds it on the
             // handler when it takes over.
             this.handler.setSrcStream(stream);
             this.handler.setState(new ActiveState(handler));
         } catch (ReadyStateNullPointerException thisShouldNeverHappen) {
             return;
         }
    }

    @Override
    public int getConnectedState() {
        // Reports the same value as StoppingState.
        return 1;
    }
}
