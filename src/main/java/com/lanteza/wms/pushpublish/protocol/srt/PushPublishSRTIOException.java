/*
 * Unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

@SuppressWarnings("serial")
public class PushPublishSRTIOException extends RuntimeException {
}
