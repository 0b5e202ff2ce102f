/*
 * Unchecked exception with no message that InitState catches and ignores around scheduling, thread
 * start and state switches.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class InitStateException extends RuntimeException {}
