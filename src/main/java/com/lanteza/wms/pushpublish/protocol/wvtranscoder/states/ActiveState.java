/*
 * Runs while the source stream is republished through a child push-publish session. startState
 * opens that session from the handler's child config and stores it on the handler,
 * getConnectedState reads its publisher, and endState disconnects it.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

public class ActiveState extends WVTranscoderHandlerState {

	private IApplicationInstance appInstance;

	public ActiveState(PushPublishWVTranscoderHandler handler) {
		super(handler);

		this.appInstance = handler.getAppInstance();
	}

	@Override
	public void startState() {
		IMediaStream srcStream = this.handler.getSrcStream();
		// With no child config no session is opened, so the handler keeps whatever child session
		// it already had.
		if (this.handler.childSessionConfig != null) {
			IPushPublishSession session;
			session = PushPublishUtils.startSessionForStream(srcStream.getName(), srcStream, this.appInstance,
					0, this.handler.childSessionConfig, this.handler.getPushPublisher(),
					this.handler.isDebugLog());
			this.handler.setChildSession(session);
		}
	}

	@Override
	public int getConnectedState() {
		try {
			IPushPublishSession session = this.handler.getChildSession();
			// Returns 3 only when a child session exists and its publisher reports a nonzero
			// state; otherwise it returns 0.
			if (session == null || session.getPushPublishImpl().getConnectedState() == 0) {
				return 0;
			}
			return 3;
		} catch (ActiveStateException e) {
			return 0;
		}
	}

	@Override
	public void streamStop() {
		try {
			// A stream stop moves the handler back to ReadyState, and an ActiveStateException from
			// the switch is ignored.
			this.handler.setState(new ReadyState(this.handler));
		} catch (ActiveStateException t) {
		}
	}
	
	@Override
	public void endState() {
		IPushPublishSession childSession = this.handler.getChildSession();
		if(childSession != null) {
			IPushPublish publish = childSession.getPushPublishImpl();
			// The child session stays set on the handler after this disconnect.
			if(publish != null)
				publish.disconnect(false);
		}
	}
}
