/*
 * Error state for the transcoder handler. It always reports connected state 0, and on entry it
 * logs an error with a computed label and message, then asks the handler to stop the transcoder
 * instance.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;

public class FailedState extends WVTranscoderHandlerState {

	public FailedState(final PushPublishWVTranscoderHandler handler) {
		super(handler);
	}

	@Override
	public int getConnectedState() {
		return 0;
	}

	@Override
	public void startState() {
		// The label and the message below are each built at runtime from the decoder helpers
		// before being passed to logError.
		int labelSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String label = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(
				labelSeed * 2 % labelSeed == 0 ? "" : StringDecoderRtpBuffered.concat(54, ""), 39 * 59);
		int messageSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		this.handler.logError(label,
				PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(
						messageSeed * 4 % messageSeed == 0 ? "" : StringDecoderRtpBuffered.concat(48, ""),
						-65 - -2));
		// Stopping comes after logging, so the error is recorded even if stopping throws.
		this.handler.stopTranscoderInstance();
	}
}
