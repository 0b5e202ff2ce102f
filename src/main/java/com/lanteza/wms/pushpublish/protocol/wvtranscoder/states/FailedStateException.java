/*
 * Unchecked exception with no message or fields.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class FailedStateException extends RuntimeException {}
