package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

/*
 * Unchecked exception caught by the guarded methods of PushPublishWVTranscoderUtilBase.
 */
public class PushPublishWVTranscoderUtilBaseFailure extends RuntimeException{}
