/*
 * Unchecked exception with no message, caught around the state switch in StoppingState.connect.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class StoppingStateIOException extends RuntimeException {
	public StoppingStateIOException() {}
}
