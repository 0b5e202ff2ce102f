package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

/*
 * Unchecked exception type belonging to PushPublishWVTranscoderResponse.
 */
public class PushPublishWVTranscoderResponseFailure extends RuntimeException{}
