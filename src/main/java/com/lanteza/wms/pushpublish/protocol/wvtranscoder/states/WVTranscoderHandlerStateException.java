/*
 * Unchecked exception type with only the implicit constructor, so it carries no message or cause.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class WVTranscoderHandlerStateException extends RuntimeException {}
