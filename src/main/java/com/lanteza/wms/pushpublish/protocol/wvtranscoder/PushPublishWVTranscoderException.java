/*
 * Unchecked exception type that the transcoder base class catches and discards throughout.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

public class PushPublishWVTranscoderException extends RuntimeException {

}
