/*
 * Checked exception whose message InitState's polling thread logs before switching to FailedState.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class CreatingLiveStreamTimeoutException extends Exception {

	public CreatingLiveStreamTimeoutException(String msg) {
		super(msg);
	}
}
