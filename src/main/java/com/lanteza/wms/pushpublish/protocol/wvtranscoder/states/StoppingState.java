/*
 * Shuts the transcoder side down. On entry it logs, asks the handler to stop the transcoder
 * instance, then disables the entry. A later connect restarts the cycle by moving the handler to
 * InitState and passing the connect on to it.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.protocol.rtpBuffered.PushPublishRTPBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;

public class StoppingState extends WVTranscoderHandlerState {

	public StoppingState(PushPublishWVTranscoderHandler pushPublishWVTranscoderHandler) {
		super(pushPublishWVTranscoderHandler);
	}

	@Override
	public void connect() {
		try {
            this.handler.setState(new InitState(handler));
            // Calls connect on the state the handler now holds, so the same connect request is
            // handled by the InitState just set.
            this.handler.getState().connect();
        } catch (StoppingStateIOException thisShouldNeverHappen) {
            return;
        }
	}

	@Override
	public int getConnectedState() {
			// Reports the same value as ReadyState.
			return 1;
	}

	@Override
	public void startState() {
		// Overrides without calling super.startState, so the base debug line for entering a state
		// is not written here.
		int seed = PushPublishRTPBufferedStringDecoder.seed();
		String logText = PushPublishRTPBufferedStringDecoder.decode(1339 / 202,
				seed * 5 % seed != 0 ? PushPublishRTPBufferedStringDecoder.decode(108, "") : "");
		seed = PushPublishRTPBufferedStringDecoder.seed();
		this.handler.logInfo(logText, PushPublishRTPBufferedStringDecoder.decode(49 * 13,
				seed * 2 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.decode("", 1)));
		this.handler.stopTranscoderInstance();
		this.handler.setEntryEnabled(false);
	}
}
