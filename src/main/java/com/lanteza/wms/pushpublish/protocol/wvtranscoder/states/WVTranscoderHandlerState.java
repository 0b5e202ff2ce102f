/*
 * Base for the transcoder handler's states, each bound to the handler whose events it receives.
 * Every event has a default that only writes a debug line ending in the concrete class's simple
 * name. A subclass therefore overrides just the events it acts on and lets the rest fall through
 * to logging. Only getConnectedState must be supplied by each subclass. Overrides that skip super
 * drop those debug lines, as ReadyState does for startState and endState and StoppingState does
 * for startState.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.protocol.rtpBuffered.PushPublishRTPBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.stream.IMediaStream;

public abstract class WVTranscoderHandlerState {
	/**
	 * Set once in the constructor and left protected so that subclasses call the handler's
	 * logging, state and stream methods directly.
	 */
	protected PushPublishWVTranscoderHandler handler;

	public WVTranscoderHandlerState(PushPublishWVTranscoderHandler pushPublishWVTranscoderHandler) {
		this.handler = pushPublishWVTranscoderHandler;
	}

	public void startState() {
		int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		String logText = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 5 % seed != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 45) : "", 200 / 34);
		seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		this.handler.logDebug(logText, PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
				? PushPublishRTPBufferedStringDecoder.decode(47, "") : "", 1182 / 207)
				+ this.getClass().getSimpleName());
	}

	public void endState() {
		int seed = PushPublishRTPBufferedStringDecoder.seed();
		String logText = PushPublishRTPBufferedStringDecoder.decode(-27 - -43,
				seed * 5 % seed == 0 ? "" : PushPublishRTPBufferedStringDecoder.decode(63, ""));
		seed = PushPublishRTPBufferedStringDecoder.seed();
		this.handler.logDebug(logText, PushPublishRTPBufferedStringDecoder.decode(-35 - -64,
				seed * 5 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.decode("", 62))
				+ this.getClass().getSimpleName());
	}

	/**
	 * No default, so each state must declare its value; ReadyState and StoppingState both return
	 * 1.
	 */
	public abstract int getConnectedState();

	public void init() {
		int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		String logText = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 24) : "", 59 * 11);
		seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		this.handler.logDebug(logText, PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 5 % seed == 0 ? ""
				: PushPublishWowzaCdnHandlerStringDecoder.decode("", 67), 492 / 116)
				+ this.getClass().getSimpleName());
	}

	/**
	 * The default ignores the stream it is given, so a state that does not override this leaves
	 * the handler's source stream untouched.
	 */
	public void streamStart(IMediaStream stream) {
		int seed = PushPublishRTPBufferedStringDecoder.seed();
		String logText = PushPublishRTPBufferedStringDecoder.decode(37 - 15,
				seed * 2 % seed != 0 ? PushPublishRTPBufferedStringDecoder.decode(32, "") : "");
		seed = PushPublishRTPBufferedStringDecoder.seed();
		this.handler.logDebug(logText, PushPublishRTPBufferedStringDecoder.decode(30 - -44,
				seed * 2 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.decode("", 105) : "")
				+ this.getClass().getSimpleName());
	}

	/**
	 * Neither ReadyState nor StoppingState overrides this, so a stream stop in those states only
	 * logs.
	 */
	public void streamStop() {
		int seed = PushPublishRTPBufferedStringDecoder.seed();
		String logText = PushPublishRTPBufferedStringDecoder.decode(-20 - -27,
				seed * 4 % seed == 0 ? "" : PushPublishRTPBufferedStringDecoder.decode(73, ""));
		seed = PushPublishRTPBufferedStringDecoder.seed();
		this.handler.logDebug(logText, PushPublishRTPBufferedStringDecoder.decode(-49 - -5,
				seed * 5 % seed == 0 ? "" : PushPublishRTPBufferedStringDecoder.decode(45, ""))
				+ this.getClass().getSimpleName());
	}

	/**
	 * Log-only default. ReadyState overrides it to build the child session config, and
	 * StoppingState overrides it to restart through InitState.
	 */
	public void connect() {
		int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		String logText = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed == 0 ? ""
				: PushPublishRTPBufferedStringDecoder.decode(8, ""), -8 - -26);
		seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		this.handler.logDebug(logText, PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 2 % seed == 0 ? ""
				: PushPublishRTPBufferedStringDecoder.decode(114, ""), -21 - 54)
				+ this.getClass().getSimpleName());
	}

	/**
	 * Not overridden by ReadyState or StoppingState, so a disconnect in either state only writes
	 * this debug line.
	 */
	public void disconnect() {
		int seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		String logText = PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed == 0 ? ""
				: PushPublishRTPBufferedStringDecoder.decode(46, ""), -43 - -64);
		seed = PushPublishWowzaCdnHandlerStringDecoder.seed();
		this.handler.logDebug(logText, PushPublishWowzaCdnHandlerStringDecoder.decode(seed * 4 % seed != 0
				? PushPublishWowzaCdnHandlerStringDecoder.decode("", 77) : "", 21 * 9)
				+ this.getClass().getSimpleName());
	}
}
