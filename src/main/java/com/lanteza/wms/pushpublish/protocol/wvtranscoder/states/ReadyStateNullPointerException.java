/*
 * Unchecked exception with no message that ReadyState catches around its timer and state calls.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class ReadyStateNullPointerException extends RuntimeException {
	public ReadyStateNullPointerException() {}
}
