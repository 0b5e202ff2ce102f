package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

/*
 * Unchecked exception caught by the guarded setters of PushPublishWVTranscoderUtil.
 */
public class PushPublishWVTranscoderUtilFailure extends RuntimeException{}
