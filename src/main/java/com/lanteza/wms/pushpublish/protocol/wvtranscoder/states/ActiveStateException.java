/*
 * Unchecked exception with no message that ActiveState catches and ignores.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class ActiveStateException extends RuntimeException {}
